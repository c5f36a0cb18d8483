package com.lorrovex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Languages picker: one title row per text-to-speech engine, followed by a row per language the
 * engine offers. Rows in GIVEN_LIST start checked; OK returns the checked languages in RESULT_LIST.
 */
public class MultiChoiceRVActivity extends AppCompatActivity {
    /**
     * Read from GIVEN_LIST. It is matched with equals against the languages built in addLanguages.
     */
    List<AudioFiles.Language> givenList;
    List<MultiChoiceAdapter.ChoiceItem> items = new ArrayList<>();
    // Same positions as items; null at an engine's title row.
    List<AudioFiles.Language> languages = new ArrayList<>();
    /**
     * Every engine bound by loadEngine, kept so onDestroy can shut each one down.
     */
    List<TextToSpeech> engines = new ArrayList<>();
    MultiChoiceAdapter adapter;
    /**
     * Created in onCreate, so the retries of addLanguages run on the main thread with the adapter.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_multi_choice_rv);
            givenList = (List<AudioFiles.Language>) getIntent().getSerializableExtra("MultiChoiceRVActivity.GIVEN_LIST");
            // The mode is 12 when the extra is absent.
            int choiceMode = getIntent().getIntExtra("com.lorrovex.MULTI_PICKER_REQUEST_CODE", 12);
            handler = new Handler();

            RecyclerView recyclerView = findViewById(R.id.rv_items);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // The adapter starts empty. Each engine appends its rows when it reports languages, so
            // engines appear in the order they finish init, not in getEngines() order.
            adapter = new MultiChoiceAdapter(items, choiceMode);
            recyclerView.setAdapter(adapter);

            findViewById(R.id.btn_ok).setOnClickListener(new SafeCallbacks.ClickHandler() {
                @Override
                public void handleClick(View v) {
                    // languages holds the same positions as items, so a checked row at index i
                    // yields languages.get(i).
                    ArrayList<AudioFiles.Language> checked = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++)
                        if (items.get(i).checked)
                            checked.add(languages.get(i));
                    setResult(RESULT_OK, new Intent().putExtra("MultiChoiceRVActivity.RESULT_LIST", checked));
                    finish();
                }
            });

            // getEngines() needs an instance but no bound engine; this one only lists them.
            TextToSpeech lister = new TextToSpeech(this, null);
            List<TextToSpeech.EngineInfo> engineInfos = lister.getEngines();
            // This instance only lists the engines and is shut down at once. The engines used are
            // bound one by one in loadEngine.
            lister.shutdown();
            for (TextToSpeech.EngineInfo engineInfo : engineInfos)
                loadEngine(engineInfo);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    private void loadEngine(final TextToSpeech.EngineInfo engineInfo) {
        // One-element array so the init listener can reach the instance; tts[0] is set once the
        // constructor returns.
        final TextToSpeech[] tts = new TextToSpeech[1];
        tts[0] = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                try {
                    // An engine that fails to init adds no rows, not even its title row.
                    if (status == TextToSpeech.SUCCESS)
                        addLanguages(engineInfo, tts[0]);
                } catch (Exception ex) {
                    Logger.logError(ex);
                }
            }
        }, engineInfo.name);
        // The engine is added before init completes, so onDestroy also shuts down engines still
        // initialising.
        engines.add(tts[0]);
    }

    /**
     * An engine may report its languages only some time after init, so an empty set is asked
     * again every 500 ms while the screen is open.
     */
    private void addLanguages(final TextToSpeech.EngineInfo engineInfo, final TextToSpeech tts) {
        // Ends the 500 ms retry loop once the screen is gone, since onDestroy has shut the engines
        // down.
        if (isDestroyed())
            return;
        Set<Locale> locales = tts.getAvailableLanguages();
        if (locales == null || locales.isEmpty()) {
            handler.postDelayed(new SafeCallbacks.MessageTask() {
                @Override
                public void runSafely() {
                    addLanguages(engineInfo, tts);
                }
            }, 500);
            return;
        }

        // Sorted with Logger.collator on display names, the text the rows show.
        List<Locale> sorted = new ArrayList<>(locales);
        Collections.sort(sorted, new Comparator<Locale>() {
            @Override
            public int compare(Locale l1, Locale l2) {
                return Logger.collator.compare(l1.getDisplayName(), l2.getDisplayName());
            }
        });

        // Engine title row, never pre-checked. Its languages entry is null to keep positions
        // aligned.
        items.add(new MultiChoiceAdapter.ChoiceItem("MultiChoiceRVActivity.ID_UI_LINE", engineInfo.label, false));
        languages.add(null);
        for (Locale locale : sorted) {
            // Language code and country as PlayablesSettingsFragment stores them, so equals matches.
            AudioFiles.Language language = new AudioFiles.Language(locale.getDisplayName(), engineInfo.name,
                    Logger.getLanguageCode(locale.getLanguage()), locale.getCountry());
            // The id joins engine name and locale, so one locale offered by two engines gives two
            // distinct rows.
            items.add(new MultiChoiceAdapter.ChoiceItem(engineInfo.name + ":" + locale, locale.getDisplayName(),
                    givenList.contains(language)));
            languages.add(language);
        }
        // Rows are only appended, but the whole list is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        try {
            for (TextToSpeech tts : engines)
                tts.shutdown();
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            super.onDestroy();
        }
    }
}
