/*
 * Picks out a notification's reply, mark-read, audio and image actions for two specific package
 * names. Each action's icon is matched against drawable ids looked up by name in that package's
 * resources. The ids live in a static table shared by every instance, and it is reloaded whenever
 * an action's icon matches nothing. handleActions stores matched actions in fields, plus the
 * MatchRule for audio and image. It returns true when an audio or image action, or a first
 * mark-read action, is seen; the constructor runs one pass and drops that result.
 */
package com.lorrovex;

import android.app.Notification;
import android.content.res.Resources;
import android.os.Build;

public class NotificationActionFinder {
    /**
     * Position in this array is the icon index handleActions switches on: 0 reply, 1 mark read, 2
     * audio, 3 image, 4 mute; index 4 has no case there, so a matched mute action is skipped.
     */
    private static final String[] iconResourceNames = {"ic_action_reply", "ic_notif_mark_read", "notification_action_audio",
            "notification_action_image", "ic_notif_mute"};
    // Drawable ids of the icons above, one row per supported package.
    private static int[][] iconIds = new int[2][5];
    Notification.Action audioAction;
    MatchRule audioNotification;
    Notification.Action imageAction;
    MatchRule imageNotification;
    Notification.Action markReadAction;
    Notification.Action replyAction;

    public NotificationActionFinder(String packageName, Notification.Action[] actions, MatchRule notification) {
        handleActions(packageName, actions, notification);
    }

    public boolean handleActions(String packageName, Notification.Action[] actions, MatchRule notification) {
        if (actions == null) {
            return false;
        }
        // Row 0 belongs to the first package name checked below and row 1 to the second;
        // contentEquals needs an exact match, so any other package returns false before any action
        // is examined.
        int packageIndex = -1;
        if (packageName.contentEquals("com.whatsapp")) {
            packageIndex = 0;
        } else if (packageName.contentEquals("com.whatsapp.w4b")) {
            packageIndex = 1;
        }
        if (packageIndex < 0) {
            return false;
        }
        boolean result = false;
        for (Notification.Action action : actions) {
            int iconIndex = findIconIndex(packageIndex, action);
            // No match (-1) reloads the ids before the icon is looked up again.
            if (iconIndex == -1) {
                loadIconIds(packageIndex, packageName);
                iconIndex = findIconIndex(packageIndex, action);
            }
            // An action that still matches nothing is skipped.
            switch (iconIndex) {
                // A later reply action in the same array overwrites an earlier one; on Android N
                // and later the label of its first remote input is also copied into
                // MyAccessibilityService.lastReply.
                case 0:
                    this.replyAction = action;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        MyAccessibilityService.lastReply.set(this.replyAction.getRemoteInputs()[0].getLabel().toString());
                    }
                    break;
                case 1:
                    // Only the first mark-read action seen by this instance makes the result true;
                    // on later calls it is still stored but doesn't change the result by itself.
                    if (this.markReadAction == null) {
                        result = true;
                    }
                    this.markReadAction = action;
                    break;
                case 2:
                    // The stored rule is swapped only when its getWhen differs, so repeated calls
                    // for the same notification time keep the first MatchRule while the action is
                    // always refreshed.
                    if (this.audioNotification == null || this.audioNotification.getWhen() != notification.getWhen()) {
                        this.audioNotification = notification;
                    }
                    this.audioAction = action;
                    result = true;
                    break;
                case 3:
                    if (this.imageNotification == null || this.imageNotification.getWhen() != notification.getWhen()) {
                        this.imageNotification = notification;
                    }
                    this.imageAction = action;
                    result = true;
                    break;
            }
        }
        return result;
    }

    // Unmatched icons yield -1.
    private int findIconIndex(int packageIndex, Notification.Action action) {
        int actionIcon = action.icon;
        for (int j = 0; j < 5; j++) {
            if (iconIds[packageIndex][j] == actionIcon) {
                return j;
            }
        }
        return -1;
    }

    /**
     * If the package's resources can't be obtained the row keeps its old values; getIdentifier
     * gives 0 for a drawable name the package doesn't have.
     */
    private void loadIconIds(int packageIndex, String packageName) {
        Resources resources;
        try {
            resources = App.getAppContext().getPackageManager().getResourcesForApplication(packageName);
        } catch (Exception e) {
            return;
        }
        for (int j = 0; j < iconResourceNames.length; j++) {
            iconIds[packageIndex][j] = resources.getIdentifier(iconResourceNames[j], "drawable", packageName);
        }
    }
}
