package com.lorrovex;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Accessibility service: goes Back for our screens opened over the watched app (command 1), and
 * applies the settings that act on the watched app's windows: opening the app or a chat clears
 * notifications, opening its notification settings opens ours over them.
 */
public class MyAccessibilityService extends AccessibilityService {
    // label of the watched app's reply action, set by NotificationActionFinder
    public static final AtomicReference<String> lastReply = new AtomicReference<>("");
    /**
     * Window class of the watched app's general notification settings. When that window appears,
     * the general page opens over it.
     */
    private static final String GENERAL_SETTINGS = "com.whatsapp.SettingsNotifications";

    private DbClient db;
    /**
     * Package of the last window-state event. A change of package counts as opening that app.
     */
    private String lastPackage = "";
    // the chat last seen opened, per watched package
    private final HashMap<String, ChatGroup> openedChats = new HashMap<>();
    // the last "original settings" request (command 2)
    private ServiceCommand originalSettings;

    /**
     * Command passed to this service in EXTRA_CMD. cmd 1 goes Back; cmd 2 records an
     * original-settings request. It is Serializable so it can travel in an Intent.
     */
    public static class ServiceCommand implements Serializable {
        static final long serialVersionUID = 1L;
        String calledFrom;
        /**
         * SystemClock.uptimeMillis() when sent. openOver compares it against the same clock.
         */
        long uptimeMs;
        int cmd;

        public ServiceCommand(String calledFrom, long uptimeMs, int cmd) {
            this.calledFrom = calledFrom;
            this.uptimeMs = uptimeMs;
            this.cmd = cmd;
        }
    }

    /**
     * True when this service is listed in the system's enabled accessibility services.
     */
    public static boolean isEnabled() {
        Context context = App.getAppContext();
        // A colon-separated list of flattened component names, or null when none is set.
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null)
            return false;
        ComponentName own = new ComponentName(context, MyAccessibilityService.class);
        for (String service : services.split(":")) {
            // unflattenFromString gives null for a malformed entry. equals(null) is false, so such
            // an entry is skipped.
            if (own.equals(ComponentName.unflattenFromString(service)))
                return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The data callback does nothing. Events are simply skipped until db.isInitialized() is
        // true.
        db = new DbClient(initialChange -> { }, 34, 0);
    }

    @Override
    public void onDestroy() {
        db.sendCancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && "ACTION_CMD".equals(intent.getAction())) {
                ServiceCommand command = (ServiceCommand) intent.getSerializableExtra("EXTRA_CMD");
                if (command != null && command.cmd == 1)
                    performGlobalAction(GLOBAL_ACTION_BACK);
                if (command != null && command.cmd == 2)
                    originalSettings = command;
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
        // NOT_STICKY: a command is not redelivered if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // Only window-state changes that carry a package are used, and only once the data has
            // loaded.
            if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null
                    || !db.isInitialized())
                return;
            String packageName = event.getPackageName().toString();
            // Updated before the watched-package check. Leaving for any other package and coming
            // back counts as a new opening.
            boolean opened = !packageName.equals(lastPackage);
            lastPackage = packageName;
            if (!InstalledApps.isWhatsAppPackage(packageName))
                return;
            ChannelIdSet settings = db.getSettings();
            if (opened && settings.getAppOpenMode() == 1)
                startService(new Intent(this, MyNotificationListenerService.class)
                        .setAction("com.lorrovex.ACTION_APP_OPEN_REQUEST")
                        .putExtra("MyBroadcastReceiver.EXTRA_PACK", packageName));
            String className = String.valueOf(event.getClassName());
            // General settings are checked first. Any other class containing "Notification" is
            // taken as a chat's settings, and every other window is searched for a chat title.
            if (className.equals(GENERAL_SETTINGS)) {
                if (settings.isOpenOverGeneralSettings())
                    openOver(packageName, ChatGroup.findOrCreateGeneral(packageName, "ID_GENERAL_PRV", db.getChats()));
            } else if (className.contains("Notification")) {
                // Works only after a chat of this package has been seen opened, and uses the last
                // one seen.
                if (settings.isOpenOverChatSettings() && openedChats.containsKey(packageName))
                    openOver(packageName, openedChats.get(packageName));
            } else {
                for (CharSequence title : event.getText()) {
                    ChatGroup chat = ChatGroup.findByName(packageName, title.toString(), db.getChats());
                    if (chat == null)
                        continue;
                    // When several texts match chats, the last match is the one kept for chat
                    // settings.
                    openedChats.put(packageName, chat);
                    // a chat without a tag has no notifications of its own to clear
                    if (settings.getChatOpenMode() == 1 && chat.tag != null)
                        startService(new Intent(this, MyNotificationListenerService.class)
                                .setAction("com.lorrovex.ACTION_CHAT_OPENED")
                                .putExtra("MyBroadcastReceiver.EXTRA_NOTIF_CHAT", chat));
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Opens the chat's page over the watched app's settings window, unless the user has just
     * asked that package for its original settings.
     */
    private void openOver(String packageName, ChatGroup chat) {
        // Within 3000 ms of a command 2 from this package, the settings window is left alone.
        // Example: request at uptime 10000 ms, event at 12500 ms; 2500 < 3000, so nothing opens.
        if (originalSettings != null && originalSettings.calledFrom.equals(packageName)
                && SystemClock.uptimeMillis() - originalSettings.uptimeMs < 3000)
            return;
        // NEW_TASK is required to start an activity from a service context.
        startActivity(new Intent(this, EditChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_CALLED_FROM", packageName).putExtra("EXTRA_NOTIF_CHAT", chat));
    }

    @Override
    public void onInterrupt() {
    }
}
