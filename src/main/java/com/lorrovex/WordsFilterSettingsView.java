/*
 * Shows a settings section for include and exclude word filters on a ChatChannelInfo. Each filter
 * has a text field of comma separated words and a pair of radio buttons choosing mode 0 or 1.
 * Typing re-parses the field straight into the settings' word list, and each change redraws the
 * helper text with the words joined by the AND or OR string for the current mode. A radio click
 * stores the new mode and redraws the helper text from the list as it stands. joinWords and
 * buildHelperText produce the same two text forms for callers without this view.
 */
package com.lorrovex;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

public class WordsFilterSettingsView extends SettingsSection {
    private Activity activity;
    private TextInputLayout excludeLayout;
    private TextInputLayout includeLayout;
    /**
     * Word lists and modes are read from and written into this object directly; nothing in this
     * class saves it.
     */
    private ChatChannelInfo settings;

    public WordsFilterSettingsView(Activity activity, ChatChannelInfo settings) {
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public ViewGroup createView(ViewGroup container) {
        ViewGroup viewGroup = (ViewGroup) this.activity.getLayoutInflater().inflate(R.layout.words_filter_setts, container, false);
        // includeLayout has to be set before the updateHelperText call below and before any radio
        // click, since both write its helper text.
        this.includeLayout = (TextInputLayout) viewGroup.findViewById(R.id.text_input_words_include);
        TextInputEditText includeEditText = (TextInputEditText) viewGroup.findViewById(R.id.et_words_include);
        // updateHelperText clears and refills whatever list getIncludedWords() returns, so each
        // keystroke rewrites that list in place.
        // The text is set before the watcher is added, so loading the saved words does not parse
        // them again.
        includeEditText.setText(joinWords(this.settings.getIncludedWords()));
        // Passing null skips parsing, so the saved list is shown as it is; ["cat", "dog"] in mode
        // 0 shows "cat", the AND string and "dog", separated by spaces.
        updateHelperText(null, this.settings.getIncludedWords(), this.settings.getIncludeMode(), this.includeLayout);
        includeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for every edit, including deletions, so clearing the field empties the
                // list and blanks the helper text.
                WordsFilterSettingsView.this.updateHelperText(s, WordsFilterSettingsView.this.settings.getIncludedWords(), WordsFilterSettingsView.this.settings.getIncludeMode(), WordsFilterSettingsView.this.includeLayout);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        AppCompatRadioButton includeAndRadioButton = (AppCompatRadioButton) viewGroup.findViewById(R.id.radio_wordsinc_and);
        AppCompatRadioButton includeOrRadioButton = (AppCompatRadioButton) viewGroup.findViewById(R.id.radio_wordsinc_or);
        AppCompatRadioButton excludeAndRadioButton = (AppCompatRadioButton) viewGroup.findViewById(R.id.radio_wordsexc_and);
        AppCompatRadioButton excludeOrRadioButton = (AppCompatRadioButton) viewGroup.findViewById(R.id.radio_wordsexc_or);
        // Mode 0 selects the AND button, and any other stored value selects OR.
        if (this.settings.getIncludeMode() == 0) {
            includeAndRadioButton.setChecked(true);
        } else {
            includeOrRadioButton.setChecked(true);
        }
        // Click listeners don't fire for the setChecked calls above, so showing the saved mode
        // doesn't call onOperatorClicked or change any setting.
        includeAndRadioButton.setOnClickListener(new SafeCallbacks.ClickHandler() {
            @Override
            public void handleClick(View v) {
                WordsFilterSettingsView.this.onOperatorClicked(v);
            }
        });
        includeOrRadioButton.setOnClickListener(new SafeCallbacks.ClickHandler() {
            @Override
            public void handleClick(View v) {
                WordsFilterSettingsView.this.onOperatorClicked(v);
            }
        });
        // Must be set before the exclude helper text is drawn below and before any exclude radio
        // click.
        this.excludeLayout = (TextInputLayout) viewGroup.findViewById(R.id.text_input_words_exclude);
        TextInputEditText excludeEditText = (TextInputEditText) viewGroup.findViewById(R.id.et_words_exclude);
        // The exclude field follows the same steps as the include field, using getExcludedWords
        // and getExcludeMode.
        excludeEditText.setText(joinWords(this.settings.getExcludedWords()));
        updateHelperText(null, this.settings.getExcludedWords(), this.settings.getExcludeMode(), this.excludeLayout);
        excludeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                WordsFilterSettingsView.this.updateHelperText(s, WordsFilterSettingsView.this.settings.getExcludedWords(), WordsFilterSettingsView.this.settings.getExcludeMode(), WordsFilterSettingsView.this.excludeLayout);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (this.settings.getExcludeMode() == 0) {
            excludeAndRadioButton.setChecked(true);
        } else {
            excludeOrRadioButton.setChecked(true);
        }
        excludeAndRadioButton.setOnClickListener(new SafeCallbacks.ClickHandler() {
            @Override
            public void handleClick(View v) {
                WordsFilterSettingsView.this.onOperatorClicked(v);
            }
        });
        excludeOrRadioButton.setOnClickListener(new SafeCallbacks.ClickHandler() {
            @Override
            public void handleClick(View v) {
                WordsFilterSettingsView.this.onOperatorClicked(v);
            }
        });
        return viewGroup;
    }

    /**
     * Joins with ", " so that updateHelperText's split on "," followed by trim gives the same list
     * back: ["cat", "dog"] becomes "cat, dog", and an empty list gives "". A saved word that
     * itself contains a comma comes back as two words.
     */
    public static String joinWords(List<String> wordsList) {
        StringBuilder fullString = new StringBuilder();
        if (wordsList.size() > 0) {
            fullString.append(wordsList.get(0));
            for (int i = 1; i < wordsList.size(); i++) {
                fullString.append(", ");
                fullString.append(wordsList.get(i));
            }
        }
        return fullString.toString();
    }

    // Re-parses the comma separated input into wordsList (when given) and shows the words joined by the operator.
    private void updateHelperText(CharSequence newText, List<String> wordsList, int filterMode, TextInputLayout inputLayout) {
        String operator;
        if (filterMode == 0) {
            operator = this.activity.getString(R.string.word_filter_operator_AND);
        } else {
            operator = this.activity.getString(R.string.word_filter_operator_OR);
        }
        StringBuilder helperTextBuilder = new StringBuilder();
        // The list is cleared first so it always matches the current text. Pieces that are empty
        // after trimming are dropped, so "cat,, dog ," gives ["cat", "dog"], while duplicates
        // stay, so "cat, cat" gives two entries.
        if (newText != null) {
            String[] splitText = newText.toString().split(",");
            wordsList.clear();
            for (String str : splitText) {
                String trimmed = str.trim();
                if (trimmed.length() > 0) {
                    wordsList.add(trimmed);
                }
            }
        }
        // A single word is shown alone, and an empty list leaves the helper text blank.
        if (wordsList.size() > 0) {
            helperTextBuilder.append(wordsList.get(0));
            for (int i = 1; i < wordsList.size(); i++) {
                helperTextBuilder.append(" ");
                helperTextBuilder.append(operator);
                helperTextBuilder.append(" ");
                helperTextBuilder.append(wordsList.get(i));
            }
        }
        inputLayout.setHelperText(helperTextBuilder);
    }

    /**
     * Joins the words the same way as updateHelperText but never parses. It reads the operator
     * strings through the application context, so it needs no Activity.
     */
    public static String buildHelperText(List<String> wordsList, int filterMode) {
        String operator;
        if (filterMode == 0) {
            operator = App.getAppContext().getString(R.string.word_filter_operator_AND);
        } else {
            operator = App.getAppContext().getString(R.string.word_filter_operator_OR);
        }
        StringBuilder helperTextBuilder = new StringBuilder();
        if (wordsList.size() > 0) {
            helperTextBuilder.append(wordsList.get(0));
            for (int i = 1; i < wordsList.size(); i++) {
                helperTextBuilder.append(" ");
                helperTextBuilder.append(operator);
                helperTextBuilder.append(" ");
                helperTextBuilder.append(wordsList.get(i));
            }
        }
        return helperTextBuilder.toString();
    }

    /**
     * Ids other than the four radio buttons change nothing. Any exception from the settings or the
     * redraw is logged and swallowed, so a click never throws out of here.
     */
    public void onOperatorClicked(View view) {
        try {
            switch (view.getId()) {
                case R.id.radio_wordsexc_and:
                    this.settings.setExcludeMode(0);
                    // Redraws from the current list with the new operator, since the text field
                    // itself didn't change and its watcher won't run.
                    updateHelperText(null, this.settings.getExcludedWords(), this.settings.getExcludeMode(), this.excludeLayout);
                    break;
                case R.id.radio_wordsexc_or:
                    this.settings.setExcludeMode(1);
                    updateHelperText(null, this.settings.getExcludedWords(), this.settings.getExcludeMode(), this.excludeLayout);
                    break;
                case R.id.radio_wordsinc_and:
                    this.settings.setIncludeMode(0);
                    updateHelperText(null, this.settings.getIncludedWords(), this.settings.getIncludeMode(), this.includeLayout);
                    break;
                case R.id.radio_wordsinc_or:
                    this.settings.setIncludeMode(1);
                    updateHelperText(null, this.settings.getIncludedWords(), this.settings.getIncludeMode(), this.includeLayout);
                    break;
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
