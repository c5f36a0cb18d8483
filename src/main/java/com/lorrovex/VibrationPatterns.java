package com.lorrovex;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.util.Linkify;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * The re-notifier: keeps the watched app's last notification, record and actions per tag, and posts
 * this app's own notification for a record. Also the vibration durations of the channel settings.
 */
public class VibrationPatterns
{
    private Context context;
    private DbClient db;
    /**
     * This map and the four below are keyed by tag.
     */
    private HashMap<String, Notification> notifications = new HashMap<>();
    private HashMap<String, MatchRule> records = new HashMap<>();
    private HashMap<String, NotificationActionFinder> finders = new HashMap<>();
    private HashMap<String, Bitmap> avatars = new HashMap<>();
    private HashMap<String, IconCompat> iconCache = new HashMap<>();
    // Own notifications: record by notification id, and the last id per tag.
    private HashMap<Integer, MatchRule> posted = new HashMap<>();
    private HashMap<String, Integer> tagIds = new HashMap<>();
    /**
     * Ids start at 100 and only grow, so they never meet the listener service's foreground id 1.
     */
    private int nextId = 100;

    public VibrationPatterns(Context context, DbClient db)
    {
        this.context = context;
        this.db = db;
    }

    /**
     * Vibration length in ms of a mode: 1 very short, 2 short, 3 long, 4 very long; anything else is
     * off.
     */
    public static int durationOf(int mode)
    {
        // Example: mode 3 gives 500 ms, and postNotification then vibrates with the pattern 0,
        // 500, 500, 500.
        switch (mode)
        {
            case 1:
                return 100;
            case 2:
                return 250;
            case 3:
                return 500;
            case 4:
                return 1000;
        }
        return 0;
    }

    public void storeNotification(String tag, Notification notification, MatchRule record)
    {
        // Only the latest notification and record per tag are kept.
        notifications.put(tag, notification);
        records.put(tag, record);
        NotificationActionFinder finder = finders.get(tag);
        // The first notification of a tag creates its finder. Later ones pass their actions to
        // that same finder.
        if (finder == null)
            finders.put(tag, new NotificationActionFinder(record.getPackageName(), notification.actions, record));
        else
            finder.handleActions(record.getPackageName(), notification.actions, record);
    }

    public Notification lastNotification(String tag)
    {
        return notifications.get(tag);
    }

    public NotificationActionFinder finderFor(String tag)
    {
        return finders.get(tag);
    }

    /**
     * Posts the record on the action's channel: one notification per tag, or one per message when
     * the action asks for separate notifications. A muted action posts on the quiet channel.
     */
    public void postNotification(ChatChannelInfo channel, MatchRule record)
    {
        // While muted the action shows the record only when asked to, and then quietly.
        boolean muted = channel.isAfter(record.getPostTime());
        if (muted && !channel.isNotifyEnabled())
            return;
        int id;
        Integer tagId = tagIds.get(record.getTag());
        // A new id for a tag's first post or when separate notifications are on; otherwise the
        // tag's notification is replaced. Example: the first post gets 100, the next reuses 100,
        // or gets 101 when separate.
        if (channel.isSeparateNotifications() || tagId == null)
            id = nextId++;
        else
            id = tagId;
        // Always updated, so refreshTag and cancelWhere see the newest id of the tag.
        tagIds.put(record.getTag(), id);
        posted.put(id, record);

        NotificationCompat.Builder builder = buildNotification(muted ? db.getSettings().getRenotifyChannelId() : channel.getChannelId(), record, id);
        // Channels hold these settings from API 26 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // An empty ringtone sets no sound on the builder.
            if (!channel.getRingtone().isEmpty())
                builder.setSound(Uri.parse(channel.getRingtone()));
            int duration = durationOf(channel.getVibrationLevel());
            // Pattern: no delay, vibrate, pause, vibrate, each step the mode's duration. Mode off
            // gives all zeros.
            builder.setVibrate(new long[]{0, duration, duration, duration});
            builder.setPriority(channel.isHighPriority() ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
        record.setFlagged(1);
        record.pendingAlert = true;
    }

    /**
     * Re-posts the tag's own notification silently with the current actions, or removes the tag's
     * own notifications once its records are cancelled.
     */
    public void refreshTag(String tag)
    {
        Integer id = tagIds.get(tag);
        if (id == null)
            return;
        MatchRule record = posted.get(id);
        // refreshTag looks only at the record behind the tag's latest id.
        if (record.cancelled)
        {
            cancelWhere(tag, null);
            return;
        }
        NotificationCompat.Builder builder = buildNotification(db.getSettings().getRenotifyChannelId(), record, id);
        // Silent, so updating the actions does not alert again.
        builder.setSilent(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Removes this app's notifications posted for the package's records.
     */
    public void cancelPackage(String packageName)
    {
        cancelWhere(null, packageName);
    }

    /**
     * Removes this app's notifications posted for the tag's records.
     */
    public void cancelTag(String tag)
    {
        cancelWhere(tag, null);
    }

    private void cancelWhere(String tag, String packageName)
    {
        // Ids are gathered first because the second loop removes from posted while looping.
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, MatchRule> entry : posted.entrySet())
        {
            // Matches by tag or by package. With both null, nothing matches.
            if ((tag != null && tag.equals(entry.getValue().getTag()))
                    || (packageName != null && packageName.equals(entry.getValue().getPackageName())))
                ids.add(entry.getKey());
        }
        for (Integer id : ids)
        {
            NotificationManagerCompat.from(context).cancel(id);
            MatchRule record = posted.remove(id);
            // The tag's last id is dropped only if it is this one, so the tag keeps pointing at a
            // newer id still shown.
            if (id.equals(tagIds.get(record.getTag())))
                tagIds.remove(record.getTag());
        }
    }

    private NotificationCompat.Builder buildNotification(String channelId, MatchRule record, int id)
    {
        // The record's own avatar wins. Otherwise the bitmap cached for the tag is used, which may
        // be null.
        Bitmap avatar = record.avatar != null ? record.avatar : avatars.get(record.getTag());
        ChatGroup chat = record.getChatGroup();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(record.getDisplayName())
                .setContentText(record.getText())
                .setLargeIcon(avatar);

        Intent intent = openerIntent("com.lorrovex.ACTION_CHAT_OPEN_REQUEST", chat, id);
        // The request code is the notification id, so each notification keeps its own extras.
        // FLAG_UPDATE_CURRENT replaces extras for the same id and action.
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Mark-read goes straight to the listener service, not through OpenerActivity.
        intent = new Intent(context, MyNotificationListenerService.class);
        intent.setAction("com.lorrovex.ACTION_CHAT_MARK_READ");
        intent.putExtra("MyBroadcastReceiver.EXTRA_NOTIF_CHAT", chat);
        builder.addAction(R.drawable.ic_markasread, context.getString(R.string.Mark_as_read),
                PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Photo and voice buttons appear only when the watched app's notification had those
        // actions.
        NotificationActionFinder finder = finders.get(record.getTag());
        if (finder != null && finder.imageAction != null)
            addOpenerAction(builder, context.getString(R.string.msg_types_Photo), openerIntent("com.lorrovex.ACTION_CHAT_VIEW_PHOTO", chat, id), id);
        if (finder != null && finder.audioAction != null)
            addOpenerAction(builder, context.getString(R.string.msg_types_Voice), openerIntent("com.lorrovex.ACTION_CHAT_PLAY_VOICE", chat, id), id);
        if (record.mediaFile != null)
        {
            File file = record.mediaFile;
            // With no dot, lastIndexOf gives -1 and the whole name is used. Example: "IMG.JPG"
            // gives "jpg".
            String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent = openerIntent("com.lorrovex.ACTION_OPEN_FILE", chat, id);
            intent.putExtra("MyBroadcastReceiver.EXTRA_FILE_PATH", file.getAbsolutePath());
            intent.putExtra("MyBroadcastReceiver.EXTRA_FILE_MIME", mime != null ? mime : "*/*");
            addOpenerAction(builder, context.getString(R.string.dialog_Open), intent, id);
        }
        String text = record.getText();
        Matcher matcher = Patterns.PHONE.matcher(text);
        // Only the first phone match accepted by Linkify's filter becomes a button.
        while (matcher.find())
        {
            if (!Linkify.sPhoneNumberMatchFilter.acceptMatch(text, matcher.start(), matcher.end()))
                continue;
            intent = openerIntent("com.lorrovex.ACTION_DIAL_PHONE", chat, id);
            intent.putExtra("MyBroadcastReceiver.EXTRA_PHONE_NUMBER", matcher.group());
            addOpenerAction(builder, matcher.group(), intent, id);
            break;
        }
        matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find())
        {
            String url = matcher.group();
            intent = openerIntent("com.lorrovex.ACTION_OPEN_URL", chat, id);
            intent.putExtra("MyBroadcastReceiver.EXTRA_URL", url.contains("://") ? url : "http://" + url);
            addOpenerAction(builder, url, intent, id);
        }
        return builder;
    }

    private Intent openerIntent(String action, ChatGroup chat, int id)
    {
        // Each opener action carries the chat and this notification's id, so the tapped
        // notification can be removed.
        Intent intent = new Intent(context, OpenerActivity.class);
        intent.setAction(action);
        intent.putExtra("MyBroadcastReceiver.EXTRA_NOTIF_CHAT", chat);
        intent.putExtra("MyBroadcastReceiver.EXTRA_NOTIF_ID", id);
        return intent;
    }

    private void addOpenerAction(NotificationCompat.Builder builder, CharSequence title, Intent intent, int id)
    {
        // Icon 0 makes a text-only button. Buttons share the request code but differ in intent
        // action, so their PendingIntents stay separate.
        builder.addAction(0, title, PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Sends the watched app's mark-read action of the tag. False when the tag has none or it could
     * not be sent.
     */
    public boolean performMarkRead(String tag)
    {
        NotificationActionFinder finder = finders.get(tag);
        if (finder == null || finder.markReadAction == null)
            return false;
        try
        {
            finder.markReadAction.actionIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            Logger.logError(e);
            return false;
        }
        // The record is flagged only after the send succeeded.
        MatchRule record = records.get(tag);
        if (record != null)
            record.setFlagged(8);
        return true;
    }

    /**
     * The stored icon of the record's contact or group, or null.
     */
    public Bitmap loadAvatar(MatchRule record)
    {
        BitmapsManager loader = new BitmapsManager();
        try
        {
            // Waits up to 3000 ms for the bitmap lock and gives null on timeout.
            if (!loader.lockBitmaps(3000))
                return null;
            return loader.loadBitmap(loader.getIconFilesById().get(BitmapsManager.getIconKey(record)));
        }
        finally
        {
            loader.unlockBitmaps();
        }
    }

    /**
     * Keeps the bitmap as the tag's avatar; false, so the caller still writes the icon file.
     */
    public boolean cacheBitmap(MatchRule record, Bitmap bitmap, int activeTags)
    {
        // Always false, so the caller goes on to write the icon file.
        avatars.put(record.getTag(), bitmap);
        return false;
    }

    public HashMap<String, IconCompat> getIconCache()
    {
        return iconCache;
    }

    public void setIconCache(HashMap<String, IconCompat> iconCache)
    {
        this.iconCache = iconCache;
    }

    /**
     * Chat names and the senders of the stored records.
     */
    public Set<String> collectChatNames()
    {
        Set<String> names = new HashSet<>();
        for (ChatGroup chat : db.getChats())
            names.add(chat.name);
        for (MatchRule record : records.values())
            names.add(record.getSenderKey());
        return names;
    }

    public void relinkMessages(List<MatchRule> list)
    {
        // Each record replaces the stored one of its tag. The last record in the list wins for a
        // tag.
        for (MatchRule record : list)
            records.put(record.getTag(), record);
    }

    /**
     * The cache lives in memory only, so there is nothing to write.
     */
    public void saveIfPending()
    {}
}
