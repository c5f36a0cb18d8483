package com.lorrovex;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the setup messages (notification access, autostart where the device has it, usage access) one after another;
 * each positive button opens the matching system screen.
 */
public class FirstSetupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_first_setup);

            // Messages show in list order: notification access first, usage access last.
            List<MessagePanel.PendingMessage> messages = new ArrayList<>();
            // 1005 ON_NOTIFICATION_RESTRICTED_MODE, 1007 ON_OVERLAY_AUTHORIZATION, 1008 ON_USAGE_ACCESS
            messages.add(openOnPositive(1005, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
            // Null when the device has no autostart screen; then only two messages are shown.
            Intent autostart = Logger.findAutostartIntent();
            if (autostart != null) // only on devices that have an autostart screen
                messages.add(openOnPositive(1007, autostart));
            messages.add(openOnPositive(1008, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)));
            new MessagePanel().loadMessages(this, messages);
            Logger.logCreated(this);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private MessagePanel.PendingMessage openOnPositive(int id, final Intent intent) {
        // Only the positive button acts; checking, cancelling or dismissing leaves everything
        // unchanged.
        return new MessagePanel.PendingMessage(id, new MessagePanel.DialogCallback() {
            @Override
            public void onPositiveClick() {
                try {
                    // Throws when no activity handles the intent; the error is logged and the
                    // other messages still show.
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }

            @Override
            public void onCheckChanged() {
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onDismiss() {
            }
        });
    }
}
