package com.lorrovex;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;

/**
 * Watches the messaging app's notifications: per installed package a NotificationHistory runs the
 * chats' actions and a NotificationCanceller removes the muted ones. Also handles the commands of
 * this app's notifications, widgets and contacts observer.
 */
public class MyNotificationListenerService extends NotificationListenerService implements DbClient.DataCallback
{
    // Owner key set by setCurrentOwnerKey; read by NotificationHistory.
    static String currentOwnerKey = "";
    // Post time of each package's latest notification.
    private static HashMap<String, Long> lastPostTimes = new HashMap<>();
    /**
     * Id of the foreground notification. Re-notifications use ids from 100 upward, so they never
     * reuse it.
     */
    private static final int FOREGROUND_ID = 1;

    private DbClient db;
    private VibrationPatterns renotifier;
    /**
     * Keyed by package name and filled only on the initial data change. cancellers always holds
     * the same keys.
     */
    private HashMap<String, NotificationHistory> histories = new HashMap<>();
    private HashMap<String, NotificationCanceller> cancellers = new HashMap<>();

    /**
     * 0 when the package has posted nothing that was handled since the process started.
     */
    public static long getLastPostTime(String packageName)
    {
        Long time = lastPostTimes.get(packageName);
        return time != null ? time : 0;
    }

    public static void setCurrentOwnerKey(String ownerKey, DbClient store)
    {
        currentOwnerKey = ownerKey;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // Data callbacks come to this service. onDataChanged(true) builds everything else.
            db = new DbClient(this, 34, 35);
            ContactsObserver.ensureRegistered();
            // Set from the stored settings when the DbClient above started the DbManager.
            if (Logger.loggingEnabled)
                ActivityRecognitionHelper.requestActivityUpdates(this);
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    @Override
    public void onDestroy()
    {
        db.sendCancel();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(boolean initialChange)
    {
        try
        {
            // Later changes only reload the cancellers and refresh the widgets. Histories and the
            // re-notifier stay as built.
            if (!initialChange)
            {
                for (NotificationCanceller canceller : cancellers.values())
                    canceller.reload();
                WidgetProvider.updateWidgets(this, null, null, null);
                return;
            }
            // The channel id comes from the loaded settings, so going foreground has to wait for
            // the initial data.
            Notification notification = new NotificationCompat.Builder(this, db.getSettings().getServiceChannelId())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentText(getString(R.string.ntf_chnl_Service_active))
                    .build();
            startForeground(FOREGROUND_ID, notification);

            // Setting renotifier marks the service ready. onNotificationPosted and onStartCommand
            // do nothing until it is set.
            renotifier = new VibrationPatterns(this, db);
            AudioPlaybackManager player = new AudioPlaybackManager(this, db);
            // One re-notifier and one player are shared. Each installed known app gets its own
            // history and canceller.
            for (String[] app : InstalledApps.knownApps)
            {
                String packageName = app[0];
                // A package not installed at this point gets no history, so its notifications are
                // ignored below.
                if (!InstalledApps.isPackageInstalled(packageName))
                    continue;
                NotificationHistory history = new NotificationHistory(db, renotifier, player, InstalledApps.getChannelPrefix(packageName));
                NotificationCanceller canceller = new NotificationCanceller(packageName, this, history, db);
                canceller.reload();
                histories.put(packageName, history);
                cancellers.put(packageName, canceller);
            }
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification)
    {
        try
        {
            // Nothing is handled before the initial data has loaded, or while the service is
            // disabled.
            if (renotifier == null || !db.getSettings().isEnabled())
                return;
            NotificationHistory history = histories.get(notification.getPackageName());
            if (history == null)
                return;
            // Recorded only for watched packages that pass the checks above.
            lastPostTimes.put(notification.getPackageName(), notification.getPostTime());
            history.onNotificationPosted(notification);
            // Never null here, since the canceller is stored together with the history found
            // above.
            NotificationCanceller canceller = cancellers.get(notification.getPackageName());
            // Seen after Posted: Posted cancels a repost whose time Seen stored before.
            canceller.onNotificationPosted(notification);
            canceller.onNotificationSeen(notification);
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // Commands that arrive before the data has loaded are dropped.
            if (intent != null && intent.getAction() != null && renotifier != null)
                handleCommand(intent);
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleCommand(Intent intent) throws PendingIntent.CanceledException
    {
        // Null for commands without a chat. Only the chat cases read it, and the widget case
        // replaces it.
        ChatGroup chat = (ChatGroup) intent.getSerializableExtra("MyBroadcastReceiver.EXTRA_NOTIF_CHAT");
        // -1 when absent.
        int notifId = intent.getIntExtra("MyBroadcastReceiver.EXTRA_NOTIF_ID", -1);
        switch (intent.getAction())
        {
            case "com.lorrovex.ACTION_CONTACTS_UPDATED":
                Contact.refreshContacts();
                for (NotificationHistory history : histories.values())
                    history.applyContacts(Contact.getContactMap());
                break;
            case "com.lorrovex.ACTION_ACTIVITY_DETECTED":
                ActivityRecognitionHelper.logActivityResult(intent);
                break;
            case "com.lorrovex.ACTION_CHAT_OPEN_REQUEST":
                Notification last = renotifier.lastNotification(chat.tag);
                // Opens through the watched app's own content intent when one is stored. Otherwise
                // the package itself is opened.
                if (last != null && last.contentIntent != null)
                    last.contentIntent.send();
                else
                    OpenerActivity.openPackage(chat.accountId);
                // The own notification that was tapped is removed.
                NotificationManagerCompat.from(this).cancel(notifId);
                if (db.getSettings().getNotificationClickMode() == 1)
                    cancelWatched(chat.accountId, chat.tag);
                break;
            case "com.lorrovex.ACTION_CHAT_VIEW_PHOTO":
            case "com.lorrovex.ACTION_CHAT_PLAY_VOICE":
                NotificationActionFinder finder = renotifier.finderFor(chat.tag);
                if (finder != null)
                {
                    // Photo or voice action, chosen by which command arrived. It is sent only if
                    // the watched app offered it.
                    Notification.Action action = intent.getAction().contentEquals("com.lorrovex.ACTION_CHAT_VIEW_PHOTO") ? finder.imageAction : finder.audioAction;
                    if (action != null)
                        action.actionIntent.send();
                }
                NotificationManagerCompat.from(this).cancel(notifId);
                break;
            case "com.lorrovex.ACTION_CHAT_MARK_READ":
                NotificationHistory history = histories.get(chat.accountId);
                if (history != null)
                    history.cancelTag(chat.tag);
                break;
            case "com.lorrovex.ACTION_APP_OPEN_REQUEST":
                if (db.getSettings().getAppOpenMode() == 1)
                {
                    String packageName = intent.getStringExtra("MyBroadcastReceiver.EXTRA_PACK");
                    cancelWatched(packageName, null);
                    // Clears both the watched app's notifications and this app's re-notifications
                    // for the package.
                    renotifier.cancelPackage(packageName);
                }
                break;
            case "com.lorrovex.ACTION_CHAT_OPENED":
                // sent by the accessibility service when the watched app shows the chat
                if (db.getSettings().getChatOpenMode() == 1)
                {
                    cancelWatched(chat.accountId, chat.tag);
                    renotifier.cancelTag(chat.tag);
                }
                break;
            case "com.lorrovex.ACTION_WIDGET_UNMUTE":
                // The widget puts the chat under the key without prefix.
                chat = ChatGroup.findOrAddConversation((ChatGroup) intent.getSerializableExtra("EXTRA_NOTIF_CHAT"), db.getChats(), false);
                // The action id is -1 when absent.
                chat.resetActions(intent.getLongExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", -1));
                db.sendChat(chat, 10);
                WidgetProvider.updateWidgets(this, null, null, null);
                break;
            case "com.lorrovex.ACTION_WIDGET_UPDATE":
                WidgetProvider.updateWidgets(this, null, null, null);
                break;
        }
    }

    /**
     * Cancels the package's notifications, only those of the tag when one is given.
     */
    private void cancelWatched(String packageName, String tag)
    {
        for (StatusBarNotification notification : getActiveNotifications())
        {
            if (!notification.getPackageName().contentEquals(packageName))
                continue;
            // With a tag given, untagged notifications are skipped and the rest are matched
            // through Logger.tagOf.
            if (tag != null && (notification.getTag() == null || !Logger.tagOf(notification).contentEquals(tag)))
                continue;
            cancelNotification(notification.getKey());
        }
    }
}
