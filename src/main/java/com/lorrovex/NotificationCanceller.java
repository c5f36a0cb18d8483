/*
 * Decides whether the listener service cancels a posted notification. reload turns the pinned chat
 * settings for this package into two key lists and two general flags. onNotificationPosted then
 * cancels a notification matched by enabledTags, keeps one matched by disabledTags, and otherwise
 * lets the private or group flag decide. Untagged notifications are held for a delayed cleanup,
 * and a tagged one whose when-time equals the one recorded by onNotificationSeen is cancelled as a
 * repeat. reload and onNotificationPosted both lock on enabledTags.
 */
package com.lorrovex;

import android.os.Handler;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class NotificationCanceller
{
    protected MyNotificationListenerService listener;
    private String packageName;
    private NotificationHistory resolver;
    private DbClient muteManager;
    private final List<String> enabledTags = new ArrayList<>();
    private final List<String> disabledTags = new ArrayList<>();
    /**
     * Last when-time seen per tag, written by onNotificationSeen and read by isDuplicate; a later
     * sighting of the same tag replaces the entry.
     */
    private final TreeMap<String, Long> postedWhen = new TreeMap<>();
    private boolean cancelPrivate = false;
    private boolean cancelGroups = false;
    /**
     * True when any pinned chat has no tag and is keyed by its id or group name, which makes
     * isSuppressed also try the resolved contact or group.
     */
    private boolean useFallbackKeys = false;

    /**
     * Set by each untagged post and cleared only when a tagged notification is kept; while set,
     * further untagged posts are cancelled at once.
     */
    private boolean pendingUntagged = false;
    /**
     * Tracks whether cleanupTask is queued on handler, so it is posted at most once and can be
     * removed when a tagged notification arrives.
     */
    private boolean cleanupScheduled = false;
    private SafeCallbacks.MessageTask cleanupTask = new SafeCallbacks.MessageTask() //cancels a lone untagged notification after a delay
    {
        @Override
        public void runSafely()
        {
            cleanupScheduled = false;

            StatusBarNotification[] notifs = listener.getActiveNotifications();
            for (StatusBarNotification notif : notifs)
            { //any tagged notification of this package stops cleanup
                if (!notif.isOngoing() && notif.getId() == 1
                        && notif.getPackageName().contentEquals(packageName)
                        && notif.getTag() != null)
                    return;
            }
            for (StatusBarNotification notif : notifs)
            { //cancel the first untagged notification of this package
                if (!notif.isOngoing() && notif.getId() == 1
                        && notif.getPackageName().contentEquals(packageName)
                        && notif.getTag() == null)
                {
                    listener.cancelNotification(notif.getKey());
                    return; //only a single notification
                }
            }
        }
    };
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so cleanupTask runs on
     * that thread.
     */
    private Handler handler = new Handler();

    public NotificationCanceller(String ownPackageName, MyNotificationListenerService listener, NotificationHistory resolver, DbClient muteManager)
    {
        this.packageName = ownPackageName;
        this.listener = listener;
        this.resolver = resolver;
        this.muteManager = muteManager;
    }

    public void reload() //rebuilds the tag lists from the chat settings
    {
        // Both lists and all three flags are reset first, so chats unpinned or removed since the
        // last reload drop out.
        synchronized (enabledTags)
        {
            enabledTags.clear();
            disabledTags.clear();
            cancelPrivate = false;
            cancelGroups = false;
            useFallbackKeys = false;
            for (ChatGroup chat : muteManager.getChats())
            {
                // Only pinned chats whose accountId equals this package count.
                if (!chat.pinned || !chat.accountId.contentEquals(packageName))
                    continue;
                // The two general entries set the catch-all flags from visible instead of adding a
                // key.
                if (chat.id.contentEquals("ID_GENERAL_PRV"))
                    cancelPrivate = chat.visible;
                else if (chat.id.contentEquals("ID_GENERAL_GRP"))
                    cancelGroups = chat.visible;
                else
                {
                    String tag;
                    // Key choice, in order: the stored tag, the id for type 1 chats, the name for
                    // groups; any other untagged chat is skipped.
                    if (!chat.tag.isEmpty())
                        tag = chat.tag;
                    else if (chat.type == 1)
                    {
                        tag = chat.id;
                        useFallbackKeys = true;
                    }
                    else if (chat.isGroup())
                    { //if a user with the same name exists, both keys or both chats would be blocked :(
                        tag = chat.name;
                        useFallbackKeys = true;
                    }
                    else
                        continue;

                    // A visible chat goes into enabledTags, whose notifications are cancelled; a
                    // hidden one into disabledTags, whose notifications are kept.
                    if (chat.visible)
                        enabledTags.add(tag);
                    else
                        disabledTags.add(tag);
                }
            }
        }
    }

    /**
     * Record resolved from the current notification, built lazily by the first check that needs it
     * and reset before each decision, so it is resolved at most once per post.
     */
    private MatchRule cachedTarget;

    public void onNotificationPosted(StatusBarNotification notification)
    {
        synchronized (enabledTags)
        {
            String tag = notification.getTag();
            if (tag == null)
            {
                // The first untagged post schedules cleanupTask 2000 ms later; while
                // pendingUntagged stays set, later untagged posts are cancelled immediately.
                if (pendingUntagged)
                    listener.cancelNotification(notification.getKey());
                else if (!cleanupScheduled)
                    cleanupScheduled = handler.postDelayed(cleanupTask, 2000);
                pendingUntagged = true;
                return;
            }
            else if (cleanupScheduled)
            {
                // A tagged arrival removes the queued cleanup, so the untagged notification is
                // left in place.
                handler.removeCallbacks(cleanupTask);
                cleanupScheduled = false;
            }
            // Checked before the tag is stripped, so the lookup uses the raw tag that
            // onNotificationSeen stored.
            if (isDuplicate(notification))
            {
                listener.cancelNotification(notification.getKey());
                return;
            }
            cachedTarget = null;
            // Invisible characters and surrounding spaces are removed so the list lookups compare
            // only the visible text.
            tag = Logger.stripInvisible(tag).trim();
            // Kept only when no enabled key matches and either a disabled key matches or the
            // general flags do not cover it; a tag in both lists is cancelled, since enabledTags
            // is checked first.
            if (!isSuppressed(enabledTags, tag, notification)
                    && (isSuppressed(disabledTags, tag, notification) || !isSuppressedByGeneral(notification)))
            {
                pendingUntagged = false;
                return;
            }
            listener.cancelNotification(notification.getKey());
        }
    }

    private boolean isSuppressed(List<String> tags, String tag, StatusBarNotification notification)
    {
        if (tags.contains(tag))
            return true;
        else if (!useFallbackKeys)
            return false;
        // Fallback matching resolves the notification through the resolver: a private chat is
        // matched by the contact id found from its key, a group by its name.
        if (cachedTarget == null)
            cachedTarget = resolver.buildRecord(notification);
        return tags.contains(cachedTarget.isPrivateChat() ? Contact.findIdByName(cachedTarget.getContactKey()) : cachedTarget.getGroup().getName());
    }

    private boolean isSuppressedByGeneral(StatusBarNotification notification)
    {
        // With both flags on, every notification is covered and nothing needs resolving.
        if (cancelPrivate && cancelGroups)
            return true;
        else if (cachedTarget == null)
            cachedTarget = resolver.buildRecord(notification);
        return cachedTarget.isPrivateChat() ? cancelPrivate : cancelGroups;
    }

    public void onNotificationSeen(StatusBarNotification notification)
    {
        if (notification.getTag() != null)
            postedWhen.put(notification.getTag(), notification.getNotification().when);
    }

    private boolean isDuplicate(StatusBarNotification notification)
    {
        Long when = postedWhen.get(notification.getTag());
        // A tag seen before with the same when-time counts as a repeat; a new when-time or an
        // unseen tag does not.
        return when != null && when.equals(notification.getNotification().when);
    }

}
