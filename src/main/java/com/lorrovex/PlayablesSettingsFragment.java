/*
 * Builds and drives the voice-playback and text-to-speech settings panel. createView inflates the
 * layout and binds the controls either to numbered host actions or to the shared TtsSettings
 * object, then starts a TextToSpeech instance and calls refresh. The TTS init callback fills in a
 * default engine and voice when none is stored. Until ttsReady and langsLoaded are set, the
 * enable-state updaters keep the engine and language rows greyed. The engine, language and
 * candidate-language pickers write back into the same settings, and an engine change restarts TTS
 * through initTts. onActivityResult and onRequestPermissionsResult finish the candidate-list and
 * storage-permission round trips, and onDestroy applies the chosen locale before TTS is shut down.
 */
package com.lorrovex;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

////////////////////////////////////////////////////////////////////////////
// Descripcion: Represents the content of the Playables Settings view
////////////////////////////////////////////////////////////////////////////
public class PlayablesSettingsFragment extends SettingsSection
    {
    /**============================================ Data ======================================================*/
    private ViewGroup rootView;

    /** State */
    private boolean enabled = true;
    /**
     * Advanced on each empty language poll in updateLanguageLabel. Its value modulo 5 sets how
     * many extra dots follow the loading text, so the label cycles between one and five dots.
     */
    private int loadingDots = 0;
    private Activity activity;
    /**
     * Captured once from host.getTtsSettings(); the listeners below write user choices straight
     * into this object.
     */
    private AudioFiles.TtsSettings settings;
    /**
     * Supplies the TtsSettings and holds the numbered actions that the playback checkboxes add,
     * remove and query.
     */
    private ChatChannelInfo host;
    /**
     * new Handler() binds to the Looper of the constructing thread, so this fragment must be built
     * on a thread that has one. It re-runs updateLanguageLabel every 500 ms while the engine
     * reports no languages.
     */
    private Handler handler;

    /** Views*/
    private CheckBox playVoiceCheck;
    /**
     * Shown only while ttsCheck is checked; see updateTtsVisibility.
     */
    private Group ttsGroup;
    /**
     * The manual language views, shown only when TTS is on and auto-detect is off.
     */
    private Group ttsLangsGroup;
    private TextView autoLangTitle;
    private TextView autoLangContent;
    private Switch autoLangSwitch;
    private TextView engineTitle;
    private TextView engineContent;
    private TextView langTitle;
    private TextView langContent;
    private CheckBox ttsCheck;
    private CheckBox readSenderCheck;
    private CheckBox readSenderOnlyIfCheck;
    private CheckBox readGroupCheck;
    private CheckBox readMessageCheck;
    private CheckBox cutRepeatEmojisCheck;
    private TextView readAtMostText;
    private TextView wordsText;
    private Spinner wordsSpinner;

    /** Text to Speech*/
    private TextToSpeech tts = null;
    /**
     * Cleared by initTts and set by a successful init callback; gates the engine and language rows
     * in updateTtsEnabledState.
     */
    private boolean ttsReady;
    /**
     * Set once getAvailableLanguages returns a non-empty set. The language rows need it as well as
     * ttsReady.
     */
    private boolean langsLoaded;
    /**
     * Latches to true once MessagePanel.showMessage reports success, so refresh shows the panel at most
     * once per fragment instance.
     */
    private boolean messagesShown;


    /**=========================================== Events ====================================================*/
    public PlayablesSettingsFragment(Activity in_activity, ChatChannelInfo in_host)
        {
        activity= in_activity;
        handler = new Handler();
        host= in_host;
        settings= host.getTtsSettings();
        }
    @Override
    public ViewGroup createView(ViewGroup container)
        {
        // The view is inflated with attachToRoot false, so the caller adds the returned view. If
        // any lookup or binding throws, the error is logged and rootView is still returned, partly
        // bound, or null if inflation itself failed.
        try
            {
            rootView= (ViewGroup) activity.getLayoutInflater().inflate(R.layout.playables_setts, container, false);

            playVoiceCheck= rootView.findViewById(R.id.chk_play_voice);
            ttsCheck= rootView.findViewById(R.id.chk_texttospeach);
            ttsGroup= rootView.findViewById(R.id.grp_tts_views);
            ttsLangsGroup= rootView.findViewById(R.id.grp_tts_langs_views);
            autoLangSwitch= rootView.findViewById(R.id.swi_auto_lang);
            autoLangTitle= rootView.findViewById(R.id.tv_autolang_tit);
            autoLangContent= rootView.findViewById(R.id.tv_autolang_cont);
            engineTitle= rootView.findViewById(R.id.tv_engine_tit);
            engineContent= rootView.findViewById(R.id.tv_engine_cont);
            langTitle= rootView.findViewById(R.id.tv_lang_tit);
            langContent= rootView.findViewById(R.id.tv_lang_cont);
            readSenderCheck= rootView.findViewById(R.id.chk_read_sender);
            readSenderOnlyIfCheck= rootView.findViewById(R.id.chk_read_sender_onlyif);
            readGroupCheck= rootView.findViewById(R.id.chk_read_group);
            readMessageCheck= rootView.findViewById(R.id.chk_read_message);
            readAtMostText = rootView.findViewById(R.id.tv_read_at_most);
            wordsText = rootView.findViewById(R.id.tv_words);
            wordsSpinner= rootView.findViewById(R.id.spi_words);
            cutRepeatEmojisCheck= rootView.findViewById(R.id.chk_cut_rep_emojis);

            // playVoiceCheck
            playVoiceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean value)
                    {
                    try
                        {
                        // Checking requires QueueCleaner.isAllowed(). Otherwise the box is
                        // reverted, action 4 is removed and storage permission is requested;
                        // onRequestPermissionsResult re-checks the box on a grant. The revert
                        // re-enters this listener with false, which removes action 4 once more.
                        if (value)
                            if (QueueCleaner.isAllowed())
                                host.addAction(4);
                            else
                                {
                                playVoiceCheck.setChecked(false);
                                host.removeAction(4);
                                requestStoragePermission();
                                }
                        else
                            host.removeAction(4);
                        }
                    catch (Exception e){Logger.logError(e);}
                    }
                });
            // Below API 24 the voice-playback option is hidden, and its checked state is never
            // loaded from the host.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                playVoiceCheck.setVisibility(View.GONE);
                }
            else
                {
                playVoiceCheck.setChecked(host.hasAction(4));
                }

            // ttsCheck
            ttsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean value)
                    {
                    try
                        {
                        if (value)
                            host.addAction(2);
                        else
                            host.removeAction(2);
                        // Runs after every toggle so the TTS views follow the new state.
                        updateTtsVisibility();
                        }
                    catch (Exception e){Logger.logError(e);}
                    }
                });
            // The listener is attached first, so when the stored state is checked this call fires
            // it, re-adding action 2 and showing the TTS views. An unchecked restore changes no
            // state and so does not fire the listener.
            ttsCheck.setChecked(host.hasAction(2));

            // autoLangSwitch
            autoLangSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean value){
                    try
                        {
                        settings.autoDetect= value;
                        updateTtsVisibility();
                        }
                    catch (Exception e){Logger.logError(e);}
                    }
                });
            // This follows the same listener-then-restore order as ttsCheck: a stored true fires
            // the listener, which writes autoDetect back and updates visibility.
            autoLangSwitch.setChecked(settings.autoDetect);

            // MultiChoice handlers
            SafeCallbacks.ClickHandler multiHandler = new SafeCallbacks.ClickHandler()
                {
                @Override
                public void handleClick(View v) {PlayablesSettingsFragment.this.openMultiChoice(v);}
                };
            autoLangTitle.setOnClickListener(multiHandler);
            autoLangContent.setOnClickListener(multiHandler);
            // Fills the candidate-language summary from the stored list before any TTS engine
            // exists.
            updateCandidateLanguagesText();

            // Engine handler
            SafeCallbacks.ClickHandler pickEngHandler= new SafeCallbacks.ClickHandler()
                {
                @Override
                public void handleClick(View v) {PlayablesSettingsFragment.this.pickEngine(v);}
                };
            engineTitle.setOnClickListener(pickEngHandler);
            engineContent.setOnClickListener(pickEngHandler);
            // This icon opens the system text-to-speech settings through openTtsSettings.
            View btn= rootView.findViewById(R.id.img_tts_setts);
            btn.setOnClickListener(new SafeCallbacks.ClickHandler()
                {
                @Override
                public void handleClick(View v){  PlayablesSettingsFragment.this.openTtsSettings(v);}
                });

            // Language handler
            SafeCallbacks.ClickHandler pickLangHandler= new SafeCallbacks.ClickHandler()
                {
                @Override
                public void handleClick(View v) {PlayablesSettingsFragment.this.pickLanguage(v);}
                };
            langTitle.setOnClickListener(pickLangHandler);
            langContent.setOnClickListener(pickLangHandler);
            // Tapping the "needs language" text opens a dialog suggesting extra voice engines.
            rootView.findViewById(R.id.tv_needs_lang).setOnClickListener(new SafeCallbacks.ClickHandler()
                {
                @Override
                public void handleClick(View v) {PlayablesSettingsFragment.this.showMoreLangs(v);}
                });

            // readSenderCheck
            readSenderCheck.setChecked(settings.speakHeader);
            // Attached after the initial setChecked, so restoring the state does not write back.
            // speakHeader also gates readSenderOnlyIfCheck through updateReadOptionsState.
            readSenderCheck.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean value)
                    {
                    settings.speakHeader= value;
                    updateReadOptionsState();
                    }
                });
            // readSenderOnlyIfCheck
            readSenderOnlyIfCheck.setChecked(settings.speakHeaderIfUnread);
            readSenderOnlyIfCheck.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean value)
                    {
                    settings.speakHeaderIfUnread= value;
                    }
                });
            // readGroupCheck
            readGroupCheck.setChecked(settings.speakName);
            readGroupCheck.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean value)
                    {
                    settings.speakName= value;
                    }
                });
            // readMessageCheck
            readMessageCheck.setChecked(settings.splitLongText);
            // splitLongText gates the word-limit label, spinner, words label and emoji checkbox,
            // so a change re-evaluates their enabled state.
            readMessageCheck.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean value)
                    {
                    settings.splitLongText= value;
                    updateReadOptionsState();
                    }
                });
            // wordsSpinner
            List<String> categories = new ArrayList<>();
            // Ten choices from 20 to 200 in steps of 20. Position i stands for (i+1)*20 words.
            categories.add("20");
            categories.add("40");
            categories.add("60");
            categories.add("80");
            categories.add("100");
            categories.add("120");
            categories.add("140");
            categories.add("160");
            categories.add("180");
            categories.add("200");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_dropdown_item, categories);
            wordsSpinner.setAdapter(dataAdapter);
            // maxWords is mapped back to a position by maxWords/20-1; for example, 60 gives 2 and
            // 200 gives 9. Passing false skips the selection animation.
            wordsSpinner.setSelection((settings.maxWords/20)-1, false);
            wordsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                    {
                    int newValue = (position+1)*20;
                    // Returns early when the position maps to the value already stored, so a
                    // selection callback for the current value, such as position 2 with maxWords
                    // 60, leaves settings untouched.
                    if (newValue==settings.maxWords) return;
                    settings.maxWords= newValue;
                    }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
                });
            // cutRepeatEmojisCheck
            cutRepeatEmojisCheck.setChecked(settings.removeSeparators);
            // Writes removeSeparators. The state refresh that follows re-applies the read-option
            // gating.
            cutRepeatEmojisCheck.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean value)
                    {
                    settings.removeSeparators = value;
                    updateReadOptionsState();
                    }
                });

            // initTts runs before refresh. It resets ttsReady and langsLoaded and shows loading
            // labels, so refresh greys the engine and language rows until the asynchronous init
            // callback completes.
            initTts();
            refresh();
            }
        catch (Exception e){Logger.logError(e);}

        return rootView;
        }
    /**
     * Chooses one of three layouts. With TTS off, everything is hidden, including the
     * auto-language row. With TTS on and auto-detect set, the auto-language row shows. With TTS on
     * and auto-detect clear, the manual language group shows instead.
     */
    private void updateTtsVisibility()
        {
        boolean visible= ttsCheck.isChecked();
        ttsGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible)
            {
            ttsLangsGroup.setVisibility(View.GONE);
            autoLangTitle.setVisibility(View.GONE);
            autoLangContent.setVisibility(View.GONE);
            }
        else if (settings.autoDetect)
            {
            ttsLangsGroup.setVisibility(View.GONE);
            autoLangTitle.setVisibility(View.VISIBLE);
            autoLangContent.setVisibility(View.VISIBLE);
            }
        else
            {
            ttsLangsGroup.setVisibility(View.VISIBLE);
            autoLangTitle.setVisibility(View.GONE);
            autoLangContent.setVisibility(View.GONE);
            }
        }
    /**
     * Re-applies the enable states on every call, then shows the message panel at most once. The
     * panel is skipped unless logging is enabled or NotificationUtils.isTrialWithinDays(activity,
     * 5) holds.
     */
    @Override
    public void refresh()
        {
        refreshState();

        if (messagesShown) return;
        if (!(com.lorrovex.Logger.loggingEnabled) &&  !NotificationUtils.isTrialWithinDays(activity, 5))
            return;
        // pstate stays 0 unless purchaseState is 1, where an ended trial selects 1004 over 1003.
        // Enabled logging forces 1003 in every case.
        int pstate= 0;
        if (NotificationUtils.purchaseState==1)
            {
            boolean trialEnded= NotificationUtils.isTrialEndedAt(activity, System.currentTimeMillis());
            pstate= trialEnded ? 1004 : 1003;
            }
        if (com.lorrovex.Logger.loggingEnabled)
            pstate= 1003;

        // messagesShown takes showMessage's result, so a false return lets the next refresh try
        // again. Only the positive button acts, starting the purchase flow.
        messagesShown= MessagePanel.showMessage(activity
                , rootView.findViewById(R.id.lay_msgs_container)
                , pstate
                , new MessagePanel.DialogCallback()
                        {
                        @Override
                        public void onNegativeClick() {}

                        @Override
                        public void onPositiveClick()
                            { NotificationUtils.launchPurchaseFlow(activity, false, false); }

                        @Override
                        public void onCheckChanged() {}

                        @Override
                        public void onDismiss() {}
                        }
                , null
                , "");

        }
    /**
     * Recomputes both enable groups from the current flags and settings without touching
     * visibility or labels.
     */
    private void refreshState()
        {
        updateTtsEnabledState();
        updateReadOptionsState();
        }

    /**================================= Text to Speech ===========================================*/
    private void initTts()
        {
        // Re-run after each engine change. The flags are reset and the rows greyed first, then the
        // previous engine is shut down, so updateEngineLabel sees tts as null and shows loading
        // texts. Only then is a new instance created for settings.defaultLanguage.engine.
        ttsReady= false;
        langsLoaded= false;
        updateTtsEnabledState();
        shutdownTts();
        updateEngineLabel();
        tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener()
            {
            @Override
            public void onInit(int status)
                {
                try {
                    // On an init failure this shuts TTS down, finishes the host activity and
                    // throws. The catch just below logs the exception, so the throw only ends this
                    // callback.
                    if (status != TextToSpeech.SUCCESS)
                        {
                        PlayablesSettingsFragment.this.shutdownTts();
                        PlayablesSettingsFragment.this.activity.finish();
                        throw new RuntimeException("PlayablesSettsFragment TTS: Initilization Failed!");
                        }
                    // When no engine is stored, the engine's default engine becomes
                    // defaultLanguage.engine. If a default voice exists, its locale's display
                    // name, language code and country are stored too. An empty candidate list is
                    // then seeded with a Logger.deepCopy of defaultLanguage rather than the same
                    // object.
                    if (settings.defaultLanguage.engine.isEmpty())
                        {
                        settings.defaultLanguage.engine = tts.getDefaultEngine();
                        Voice defaultVoice = tts.getDefaultVoice();
                        if (defaultVoice != null)
                            {
                            settings.defaultLanguage.displayName = defaultVoice.getLocale().getDisplayName();
                            settings.defaultLanguage.language= Logger.getLanguageCode(defaultVoice.getLocale().getLanguage());
                            settings.defaultLanguage.country = defaultVoice.getLocale().getCountry();
                            if (settings.candidateLanguages.isEmpty())
                                {
                                settings.candidateLanguages.add((AudioFiles.Language) Logger.deepCopy(settings.defaultLanguage));
                                updateCandidateLanguagesText();
                                }
                            }
                        }
                    // The labels are refreshed before ttsReady is set, and then the enable state
                    // is recomputed with the new flag.
                    updateEngineLabel();
                    ttsReady = true;
                    updateTtsEnabledState();
                    } catch (Exception e) {Logger.logError(e);}
                }
            }, settings.defaultLanguage.engine);
        }
    /**
     * With no engine it shows loading text. Otherwise it labels the engine whose name matches the
     * stored one, keeps the previous text if none matches, and then updates the language label.
     */
    private void updateEngineLabel()
        {
        if (tts==null)
            {
            engineContent.setText(activity.getString(R.string.dialog_LoadingDDD));
            langContent.setText("- - -");
            return;
            }
        List<TextToSpeech.EngineInfo> engines= tts.getEngines();
        for (TextToSpeech.EngineInfo engineInfo: engines)
            if (engineInfo.name.equals(settings.defaultLanguage.engine))
                {engineContent.setText(engineInfo.label); break;}
        updateLanguageLabel();
        }
    private void updateLanguageLabel()
        {
        if (tts==null) return;

        Set<Locale> locales = tts.getAvailableLanguages();
        if (locales==null || locales.isEmpty())
            {
            // Languages not available yet: show an animated loading text and retry
            String txt = activity.getString(R.string.dialog_Loading) + ".";
            // For example, after the third empty poll loadingDots is 3, which gives the base text
            // plus four dots; at 5 it wraps back to a single dot.
            loadingDots++;
            for (int i = 0; i < loadingDots % 5; i++)
                txt += ".";
            langContent.setText(txt);
            // Polls every 500 ms with no retry limit. Each retry re-enters this method, which
            // returns at once if tts has since become null.
            handler.postDelayed(new SafeCallbacks.MessageTask()
                {
                @Override
                public void runSafely()
                    { PlayablesSettingsFragment.this.updateLanguageLabel(); }
                }, 500);
            }
        else
            {
            // A locale matches when Logger.getLanguageCode of its language equals the stored
            // language and its country matches exactly, the same test pickLanguage uses. With no
            // match the placeholder stays.
            langsLoaded= true;
            langContent.setText("- - -");
            for (Locale locale : locales)
                if (settings.defaultLanguage.language.equals(Logger.getLanguageCode(locale.getLanguage())) && 
                        locale.getCountry().equals(settings.defaultLanguage.country))
                    {langContent.setText(locale.getDisplayName());  break;}
            }
        updateTtsEnabledState();
        }
    /**
     * Engine rows need enabled and ttsReady; language rows also need langsLoaded. Disabled rows
     * are drawn at half alpha as well as being disabled.
     */
    private void updateTtsEnabledState()
        {
        boolean engineEnabled = enabled && ttsReady;
        float alpha= (engineEnabled ? 1f : .5f);
        engineTitle.setEnabled(engineEnabled);
        engineTitle.setAlpha(alpha);
        engineContent.setEnabled(engineEnabled);
        engineContent.setAlpha(alpha);
        boolean langsEnabled = enabled && ttsReady && langsLoaded;
        alpha= (langsEnabled ? 1f : .5f);
        langTitle.setEnabled(langsEnabled);
        langTitle.setAlpha(alpha);
        langContent.setEnabled(langsEnabled);
        langContent.setAlpha(alpha);

        }
    /**
     * Reads the list through host.getTtsSettings() rather than the cached settings field, and
     * shortens it with Logger.abbreviateArray at a limit of 100.
     */
    private void updateCandidateLanguagesText()
        {
        if (host.getTtsSettings().candidateLanguages.isEmpty())
            autoLangContent.setText("- - - - -");
        else
            autoLangContent.setText(Logger.abbreviateArray(host.getTtsSettings().candidateLanguages.toArray(), 100));
        }
    /**
     * speakHeader gates the only-if-unread option. splitLongText gates the word-limit label,
     * spinner, words label and emoji checkbox together, all at half alpha when off.
     */
    private void updateReadOptionsState ()
        {
        boolean readSenderOnlyIf= enabled && settings.speakHeader;
        float alpha= (readSenderOnlyIf ? 1f : .5f);
        readSenderOnlyIfCheck.setEnabled(readSenderOnlyIf);
        readSenderOnlyIfCheck.setAlpha(alpha);

        boolean splitLongText = enabled && settings.splitLongText;
        alpha= (splitLongText ? 1f : .5f);
        readAtMostText.setEnabled(splitLongText);
        readAtMostText.setAlpha(alpha);
        wordsSpinner.setEnabled(splitLongText);
        wordsSpinner.setAlpha(alpha);
        wordsText.setEnabled(splitLongText);
        wordsText.setAlpha(alpha);
        cutRepeatEmojisCheck.setEnabled(splitLongText);
        cutRepeatEmojisCheck.setAlpha(alpha);
        }

    /**================================ Event handlers ===========================================*/
    public void openMultiChoice(final View v)
        {
        try{
            Intent intent = new Intent(activity, MultiChoiceRVActivity.class);
            intent.putExtra("MultiChoiceRVActivity.GIVEN_LIST", (Serializable) host.getTtsSettings().candidateLanguages);
            intent.putExtra("com.lorrovex.MULTI_PICKER_REQUEST_CODE", 12);
            activity.startActivityForResult(intent, 12);
           }
        catch (Exception e) { Logger.logError(e); }
        }
    /**
     * Preselects the stored engine, or position 0 if none matches. Choosing an engine clears the
     * stored language and country and restarts TTS through initTts. Because the engine is then
     * set, the init callback does not fill in a default voice, so the language stays cleared until
     * one is picked.
     */
    public void pickEngine(final View v)
        {
        try {
            if (tts == null) return;
            final List<TextToSpeech.EngineInfo> engines = tts.getEngines();
            CharSequence[] items = new CharSequence[engines.size()];
            int checkedItem= 0;
            for (int i = 0; i < engines.size(); i++)
                {
                items[i] = engines.get(i).label;
                if (engines.get(i).name.equals(settings.defaultLanguage.engine))
                    checkedItem= i;
                }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.playab_actv_Text_to_speach_Engine);
            builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int item)
                    {
                    try
                        {
                        settings.defaultLanguage.engine = engines.get(item).name;
                        settings.defaultLanguage.language= "";
                        settings.defaultLanguage.country= "";
                        initTts();
                        dialog.dismiss();
                        }
                    catch (Exception e){Logger.logError(e);}
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
            }
        catch (Exception e){Logger.logError(e);}
        }
    /**
     * Opens the system text-to-speech settings through the action string, and NEW_TASK starts it
     * in a separate task. If no activity handles the action, startActivity throws and the catch
     * logs it.
     */
    public void openTtsSettings(final View v)
        {
        try
            {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            }
        catch (Exception e){Logger.logError(e);}
        }
    /**
     * Builds an HTML message from the localized text followed by six store links to third-party
     * voice engines. Each link sits in its own paragraph, and empty paragraphs separate them.
     */
    public void showMoreLangs(final View v)
        {
        try{
            String title= activity.getString(R.string.playab_actv_More_langs_tit);
            String url1= "https://play.google.com/store/apps/details?id=es.codefactory.vocalizertts";
            String url_VocalizerTTS= "<a href=\"" + url1 + "\">Vocalizer TTS</a>";
            String url2= "https://play.google.com/store/apps/details?id=com.acapelagroup.android.tts";
            String url_AcapelaTTS= "<a href=\"" + url2 + "\">Acapela TTS</a>";
            String url3= "https://play.google.com/store/apps/developer?id=CereProc+Text-to-Speech";
            String url_CereProctts= "<a href=\"" + url3 + "\">CereProc Text-to-Speech</a>";
            String url4= "https://play.google.com/store/apps/details?id=es.codefactory.eloquencetts";
            String url_EloquenceTTS= "<a href=\"" + url4 + "\">Eloquence Text-To-Speech</a>";
            String url5= "https://play.google.com/store/apps/details?id=org.hear2read.indic";
            String url_Hear2readTTS= "<a href=\"" + url5 + "\">Hear2Read Indic TTS</a>";
            String url6= "https://play.google.com/store/apps/details?id=org.bacl.android.speechlab2g";
            String url_Bulgarian= "<a href=\"" + url6 + "\">SpeechLab 2.0(Bulgarian)</a>";
            String message= activity.getString(R.string.playab_actv_More_langs_txt);
            message= "<p>" + message + "\n\n<p></p>"
                    + "<p>" + url_VocalizerTTS + "</p>"
                    + "<p></p>"
                    + "<p>" + url_AcapelaTTS + "</p>"
                    + "<p></p>"
                    + "<p>" + url_CereProctts + "</p>"
                    + "<p></p>"
                    + "<p>" + url_EloquenceTTS + "</p>"
                    + "<p></p>"
                    + "<p>" + url_Hear2readTTS + "</p>"
                    + "<p></p>"
                    + "<p>" + url_Bulgarian + "</p>"
                    + "</p>";

            // Html.fromHtml turns the anchors into clickable spans. The movement method is set
            // only after show(), because the message TextView can be found only once the dialog is
            // shown; without it, taps on the links do nothing.
            AlertDialog dialog= new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(Html.fromHtml(message))
                    .create();
            dialog.show();
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        catch (Exception e){Logger.logError(e);}
        }
    /**
     * Lists the engine's available languages, sorted by display name with Logger.collator, and
     * preselects the stored language and country. If the engine returns no set, copying it throws
     * and the catch logs it. A choice is mapped back by display name, and only its language code
     * and country are stored.
     */
    public void pickLanguage(final View v)
        {
        try
            {
            if (tts==null) return;
            final List<Locale> locales = new ArrayList<>(tts.getAvailableLanguages());
            Collections.sort(locales, new Comparator<Locale>()
                {
                @Override
                public int compare(Locale l1, Locale l2)
                    { return compareLocales(l1, l2); }
                // Compares by display name under Logger.collator, so ordering follows that
                // collator's locale rules rather than raw character codes.
                public int compareLocales(Locale obj1, Locale obj2)
                    { return Logger.collator.compare(obj1.getDisplayName(), obj2.getDisplayName()); }
                });
            CharSequence[] items = new CharSequence[locales.size()];
            int checkedItem= 0;
            int i=0;
            for (Locale locale : locales)
                {
                items[i] = locale.getDisplayName();
                if (settings.defaultLanguage.language.equals(Logger.getLanguageCode(locale.getLanguage())) &&
                        locale.getCountry().equals(settings.defaultLanguage.country))
                    checkedItem= i;
                i++;
                }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.playab_actv_Language);
            builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int item)
                    {
                    try
                        {
                        // Takes the first locale whose display name equals the chosen item, so two
                        // locales with the same name resolve to the earlier one in sorted order.
                        for (Locale locale: locales)
                            if (locale.getDisplayName().contentEquals(items[item]))
                                {
                                settings.defaultLanguage.language= Logger.getLanguageCode(locale.getLanguage());
                                settings.defaultLanguage.country = locale.getCountry();
                                break;
                                }
                        // updateEngineLabel also calls updateLanguageLabel, so both labels reflect
                        // the new choice.
                        updateEngineLabel();
                        dialog.dismiss();
                        }
                    catch (Exception e){Logger.logError(e);}
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
            }
        catch (Exception e){Logger.logError(e);}
        }

    /**==================================== Request Storage Permission ==================================*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // Only successful results are handled. For request 12 the returned list replaces the
        // candidate list in the host's settings without any element check, and the summary is
        // redrawn.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode==12)
            try{
                List langs = (List) data.getSerializableExtra("MultiChoiceRVActivity.RESULT_LIST");
                host.getTtsSettings().candidateLanguages= langs;
                updateCandidateLanguagesText();
                }
            catch (Exception e){ Logger.logError(e); }

        }
    /**
     * The request code is wrapped by encodeRequestCode(120), so onRequestPermissionsResult can
     * recognise it through isOwnRequest and decodeRequestCode.
     */
    public void requestStoragePermission()
        {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0])
                , encodeRequestCode(120));
        }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        // Ignores requests owned by others and any code other than 120. On a grant the box is
        // checked, which runs its listener; that listener adds action 4 only if
        // QueueCleaner.isAllowed() now passes. A denial leaves the box unchecked.
        if (!isOwnRequest(requestCode)) return;
        if (decodeRequestCode(requestCode) != 120)
            return;

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            playVoiceCheck.setChecked(true);
            refreshState();
            }
        }

    /**====================================== Lifecycle ==================================================*/
    private void shutdownTts()
        {
        // Nulls tts after shutdown so that updateEngineLabel, updateLanguageLabel, pickEngine,
        // pickLanguage and onDestroy all see that no engine exists.
        if (tts!=null)
            {
            tts.shutdown();
            tts = null;
            }
        }
    @Override
    public void onDestroy()
        {
        // When action 2 is active and an engine exists, the stored language and country are
        // applied. SystemClock.sleep then blocks the calling thread for one second before the
        // shutdown.
        if (host.hasAction(2) && tts!=null)
            {
            tts.setLanguage(new Locale(settings.defaultLanguage.language, settings.defaultLanguage.country));
            SystemClock.sleep(1000);
            }
        shutdownTts();
        }
    }
