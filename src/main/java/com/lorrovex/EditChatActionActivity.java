package com.lorrovex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one chat action. EXTRA_REQ_CODE picks the sections shown: 1, 2 and 11 edit a whole
 * action (with its conditions), 3 to 7 one condition. The sections change the action in place;
 * OK returns it under EXTRA_CHAT_ACTION, Back returns nothing.
 */
public class EditChatActionActivity extends AppCompatActivity {
    ChatChannelInfo action;
    int reqCode;
    List<SettingsSection> sections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_chat_action);
            action = (ChatChannelInfo) getIntent().getSerializableExtra("EXTRA_CHAT_ACTION");
            // Defaults to 0 when absent. An unknown code adds no section and hides delete, so OK
            // returns the action unchanged.
            reqCode = getIntent().getIntExtra("EXTRA_REQ_CODE", 0);

            // Codes 1, 2 and 11 are the ones AddChatActionActivity returns; 3 to 7 open a single
            // condition.
            switch (reqCode) {
                case 1:
                    sections.add(new NotificationSettingsSection(this, action));
                    sections.add(new ActionConditionsRenderer(this, action));
                    break;
                case 2:
                    sections.add(new PlayablesSettingsFragment(this, action));
                    sections.add(new ActionConditionsRenderer(this, action));
                    break;
                case 11:
                    sections.add(new MarkAsReadSetting(this, action));
                    sections.add(new ActionConditionsRenderer(this, action));
                    break;
                case 3:
                    sections.add(new ActiveWhenSettingsView(this, action));
                    break;
                case 4:
                    sections.add(new ActiveTimesView(this, action));
                    break;
                case 5:
                    sections.add(new MessageTypeFilter(this, action));
                    break;
                case 6:
                    sections.add(new WordsFilterSettingsView(this, action));
                    break;
                case 7:
                    sections.add(new ContactsSettingsPage(this, action));
                    break;
            }

            LinearLayout sectionsLayout = findViewById(R.id.lay_sections);
            // Sections appear in list order, and each view is created and attached before refresh
            // fills it.
            for (SettingsSection section : sections) {
                sectionsLayout.addView(section.createView(sectionsLayout));
                section.refresh();
            }

            findViewById(R.id.btn_ok).setOnClickListener(new SafeCallbacks.ClickHandler() {
                @Override
                public void handleClick(View v) {
                    // Returns the same action object that the sections edited in place.
                    setResult(RESULT_OK, new Intent().putExtra("EXTRA_CHAT_ACTION", action));
                    finish();
                }
            });

            // Only a whole action can be deleted; a condition editor has no delete.
            View deleteButton = findViewById(R.id.btn_delete);
            // Must list the same whole-action codes as the switch above.
            if (reqCode == 1 || reqCode == 2 || reqCode == 11) {
                deleteButton.setOnClickListener(new SafeCallbacks.ClickHandler() {
                    @Override
                    public void handleClick(View v) {
                        // The delete result still carries the action, together with the delete
                        // flag.
                        setResult(RESULT_OK, new Intent().putExtra("EXTRA_CHAT_ACTION", action)
                                .putExtra("EXTRA_DELETE_CHAT_ACTION", true));
                        finish();
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    // Results and permission answers go to every section undecoded; each one checks its own code.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // An exception in one section skips the sections after it, but super still runs in
            // finally.
            for (SettingsSection section : sections)
                section.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            for (SettingsSection section : sections)
                section.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // As with the results, a throwing section stops the rest from being destroyed;
            // super.onDestroy still runs.
            for (SettingsSection section : sections)
                section.onDestroy();
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            super.onDestroy();
        }
    }
}
