package com.lorrovex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class NotificationHistory {

    private static int failedIconCount;
    private boolean flushScheduled;
    private boolean mediaSweepScheduled;
    /**
     * Post time of the last allowed alert per tag, in milliseconds.
     */
    private HashMap<String, Long> lastAlertTimes = new HashMap<>();
    private DbClient notificationStore;
    private VibrationPatterns renotifier;
    private AudioPlaybackManager player;
    private String historyFileName;
    /**
     * Number of tags counted at the last clean, passed to the icon cache when bitmaps are saved.
     */
    private int activeTagCount = 0;
    private String[] emojiMarkers = {"🎤", "🎵", "📷", "💟", "🎥", "👤", "📌", "📄"};
    /**
     * Unread records are handled oldest first, and the pass stops after the first one with a
     * pending alert, so alerts go out one per pass. Further passes run 100 ms apart while the
     * newest record is still unread.
     */
    private Runnable flushRunnable = new SafeCallbacks.MessageTask() {
        @Override
        public void runSafely() {
            // Cleared first so the scheduleFlush call below can post again.
            flushScheduled = false;
            for (MatchRule record : records) {
                if (record.isHandled()) {
                    continue;
                }
                dispatchActions(record);
                record.setHandled(true);
                PlayableStore.logFilteredMessage(record);
                if (!record.pendingAlert) {
                    continue;
                }
                if (record.hasMediaFile()) {
                    scheduleMediaSweep(1000);
                }
                break;
            }
            if (!records.isEmpty() && !records.getLast().isHandled()) {
                scheduleFlush(100);
            }
            scheduleClean();
        }
    };
    private boolean cleanScheduled = false;
    /**
     * Order matters here: tags are counted before pruning, the pruned list is stored, then the
     * icon cache. Errors are logged so that one failure does not stop later cleanups.
     */
    private Runnable periodicCleanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                cleanScheduled = false;
                activeTagCount = indexByTag().size();
                pruneOld();
                notificationStore.sendDatabase(historyFileName, records);
                renotifier.saveIfPending();
                if (!records.isEmpty() && records.getLast().isHandled()) {
                    cleanPeopleIcons();
                }
            } catch (Exception error) {
                Logger.logError(error);
            }
        }
    };
    /**
     * Resolves urgent records that have a pending alert, no pending action, and a package hash
     * equal to the last post time of the first record's package. Each affected tag is refreshed
     * once.
     */
    private Runnable mediaSweepRunnable = new SafeCallbacks.MessageTask() {
        @Override
        public void runSafely() throws IOException {
            mediaSweepScheduled = false;
            Set<String> tagsToRefresh = new TreeSet<>();
            long lastPostTime = MyNotificationListenerService.getLastPostTime(records.get(0).getPackageName());
            long latestPost = 0;
            for (MatchRule record : records) {
                if (!record.pendingAlert
                        || record.mediaFile != null
                        || record.getPackageLastPostTime() != lastPostTime
                        || !record.hasMediaFile()
                        || MessageResolver.isStale(lastPostTime, record.getType(), records)) {
                    continue;
                }
                MessageResolver.resolve(record, records);
                if (record.mediaFile == null) {
                    latestPost = record.getPostTime();
                    continue;
                }
                tagsToRefresh.add(record.getTag());
            }
            // Retries every 2000 ms while the newest unresolved record is under 9000 ms old. A
            // record posted at T keeps the sweep running until T + 9000.
            if (System.currentTimeMillis() < latestPost + 9000) {
                scheduleMediaSweep(2000);
            }
            for (String tag : tagsToRefresh) {
                renotifier.refreshTag(tag);
            }
            scheduleClean();
        }
    };
    /**
     * Bound to the constructing thread's Looper. All three runnables and their scheduled flags are
     * used on that thread.
     */
    private Handler handler = new Handler();
    private LinkedList<MatchRule> records;

    public NotificationHistory(DbClient notificationStore, VibrationPatterns renotifier, AudioPlaybackManager player, String fileNamePrefix) {
        this.notificationStore = notificationStore;
        this.renotifier = renotifier;
        this.player = player;
        historyFileName = fileNamePrefix + "LATESTMSGS_DB_FILE";
        // The empty list is the default when no stored history is found.
        records = (LinkedList<MatchRule>) new FileStore<>(historyFileName, LinkedList.class, MatchRule.class, new LinkedList<>()).load();
        renotifier.relinkMessages(records);
        Logger.logCreated(this);
    }

    public void onNotificationPosted(StatusBarNotification notification) {
        // MessagingStyle extraction is used from API 24 on. Older releases take the legacy path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            postLegacy(notification);
        } else {
            postMessagingStyle(notification);
        }
    }

    private void postLegacy(StatusBarNotification notification) {
        if (notification.getTag() == null) {
            postSimple(notification);
            return;
        }
        MatchRule record = addRecord(notification);
        if (record == null) {
            return;
        }
        renotifier.storeNotification(Logger.tagOf(notification), notification.getNotification(), record);
        if (shouldAlert(record)) {
            saveIcon(record, (Bitmap) notification.getNotification().extras.get(NotificationCompat.EXTRA_LARGE_ICON));
        }
        scheduleFlush(0);
    }

    private MatchRule addRecord(StatusBarNotification notification) {
        MatchRule record = buildRecord(notification);
        if (!isDuplicate(record)) {
            Logger.newMessagesLog.logMessage(toString(), record);
            records.add(record);
        }
        // Returns the built record even when it was a duplicate and not stored.
        return record;
    }

    private void postMessagingStyle(StatusBarNotification notification) {
        if (notification.getTag() == null) {
            return;
        }
        MessagingStyle messagingStyle = MessagingStyle.extractMessagingStyleFromNotification(notification.getNotification());
        MatchRule record;
        if (messagingStyle != null) {
            record = buildFromMessages(notification, messagingStyle);
            if (record == null) {
                return;
            }
            setPeopleIcons(messagingStyle.getMessages());
        } else {
            record = addRecord(notification);
        }
        renotifier.storeNotification(Logger.tagOf(notification), notification.getNotification(), record);
        if (shouldAlert(record)) {
            // From API 29 the large icon is read as an Icon and drawn into a bitmap. Earlier
            // releases keep a Bitmap in the extras.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (notification.getNotification().getLargeIcon() != null) {
                    Bitmap bitmap = drawableToBitmap(notification.getNotification().getLargeIcon().loadDrawable(App.getAppContext()));
                    if (bitmap != null) {
                        saveIcon(record, bitmap);
                    }
                }
            } else {
                saveIcon(record, (Bitmap) notification.getNotification().extras.get(NotificationCompat.EXTRA_LARGE_ICON));
            }
        }
        scheduleFlush(0);
    }

    // Gives up converting icons after repeated failures.
    private static Bitmap drawableToBitmap(Drawable drawable) {
        // The count is static, so after 11 failures no instance converts icons again for the life
        // of the process.
        if (failedIconCount > 10) {
            return null;
        }
        try {
            // Returns the drawable's own bitmap, not a new one.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }
            Bitmap bitmap;
            // A drawable without a positive intrinsic size is drawn into a 1×1 bitmap.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            if (bitmap == null) {
                throw new RuntimeException();
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception error) {
            failedIconCount++;
            Logger.logError(error);
            return null;
        }
    }

    private MatchRule buildFromMessages(StatusBarNotification notification, MessagingStyle messagingStyle) {
        String tag = Logger.tagOf(notification);
        List<MessagingStyle.Message> messages = messagingStyle.getMessages();
        Iterator<MessagingStyle.Message> iterator = messages.iterator();
        MatchRule result = null;
        MessagingStyle.Message lastMessage = null;
        int index = 0;
        // Messages and records are walked with one forward index, so messages must come in the
        // same order as the stored records. A message that matches no remaining record moves the
        // index to the end, and that message and every later one are appended as new records.
        while (iterator.hasNext()) {
            lastMessage = iterator.next();
            // A record matches a message only on equal timestamp and tag. A match refreshes
            // lastSeen and the index steps past it.
            while (true) {
                if (index < records.size()) {
                    MatchRule existing = records.get(index);
                    if (lastMessage.getTimestamp() != existing.getWhen() || !tag.equals(existing.getTag())) {
                        ++index;
                        continue;
                    }
                    existing.setLastSeen(notification.getPostTime());
                } else {
                    result = buildMessageRecord(notification, lastMessage);
                    Logger.newMessagesLog.logMessage(toString(), result);
                    records.add(result);
                }
                ++index;
                break;
            }
        }
        // When every message was already stored, a fresh record for the last message is returned
        // without being added to the history.
        if (result == null) {
            result = buildMessageRecord(notification, lastMessage);
        }
        // For a sender whose name starts with this prefix, the record is marked handled. With more
        // than two messages, an unstored record for the second-to-last message is returned
        // instead.
        if (result.hasSender() && Contact.findIdByName(result.getSenderKey()).startsWith("ncidp_")) {
            result.setHandled(true);
            if (messages.size() > 2) {
                result = buildMessageRecord(notification, messages.get(messages.size() - 2));
            }
        }
        return result;
    }

    /**
     * A missing title or text becomes an empty string before invisible characters are stripped.
     */
    public MatchRule buildRecord(StatusBarNotification notification) {
        Bundle extras = notification.getNotification().extras;
        CharSequence titleChars = extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
        CharSequence textChars = extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
        String title = titleChars != null ? titleChars.toString() : "";
        String text = textChars != null ? textChars.toString() : "";
        String strippedTitle = Logger.stripInvisible(title);
        String strippedText = Logger.stripInvisible(text);
        MatchRule record = new MatchRule();
        record.setPackageName(notification.getPackageName());
        record.setTag(Logger.tagOf(notification));
        record.setText(strippedText);
        record.setPackageLastPostTime(MyNotificationListenerService.getLastPostTime(notification.getPackageName()));
        record.setWhen(notification.getNotification().when);
        record.setPostTime(notification.getPostTime());
        record.setLastSeen(notification.getPostTime());
        record.setDisplayName(strippedTitle);
        record.prepare();
        return record;
    }

    public MatchRule buildMessageRecord(StatusBarNotification notification, MessagingStyle.Message message) {
        Bundle extras = notification.getNotification().extras;
        CharSequence titleChars = extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
        String title = titleChars != null ? titleChars.toString() : "";
        String strippedTitle = Logger.stripInvisible(title);
        MatchRule record = new MatchRule();
        record.setPackageName(notification.getPackageName());
        record.setTag(Logger.tagOf(notification));
        record.setText(message.getText().toString());
        record.setPackageLastPostTime(MyNotificationListenerService.getLastPostTime(notification.getPackageName()));
        // buildFromMessages matches stored records against this message timestamp, not against the
        // notification's when.
        record.setWhen(message.getTimestamp());
        record.setPostTime(notification.getPostTime());
        record.setLastSeen(notification.getPostTime());
        record.setDisplayName(strippedTitle);
        // A message without a person is the user's own; it is kept as handled, so no action runs
        // for it.
        if (message.getPerson() != null)
            record.setSenderKey(message.getPerson().getName().toString());
        else
            record.setHandled(true);
        record.prepare();
        return record;
    }

    public boolean isDuplicate(MatchRule record) {
        String tag = record.getTag();
        // Only the newest record with the same tag is compared. Older records with that tag are
        // never checked.
        for (int index = records.size() - 1; index >= 0; --index) {
            if (tag.contentEquals(records.get(index).getTag())) {
                MatchRule existing = records.get(index);
                if (record.getWhen() == existing.getWhen() && record.getSenderKey().contentEquals(existing.getSenderKey())) {
                    if (record.isEquivalent(existing) || record.matchesOwnerKey(MyNotificationListenerService.currentOwnerKey)) {
                        existing.setLastSeen(record.getPostTime());
                        return true;
                    }
                    // Same timestamp and sender but different content counts as a repost once more
                    // than 2000 ms have passed, as with posts at 1000 and 3500. Within 2000 ms the
                    // new record is stored.
                    if (record.getPostTime() - existing.getPostTime() > 2000) {
                        MyNotificationListenerService.setCurrentOwnerKey(record.getOwnerKey(), notificationStore);
                        existing.setLastSeen(record.getPostTime());
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    private boolean shouldAlert(MatchRule record) {
        Long lastAlert = lastAlertTimes.get(record.getTag());
        // The time is stored only when an alert is allowed, so the 60000 ms window runs from the
        // last alert. Alerts at 0 s and 60 s pass, and one at 30 s does not.
        if (lastAlert != null && record.getPostTime() - lastAlert < 60000) {
            return false;
        }
        lastAlertTimes.put(record.getTag(), record.getPostTime());
        return true;
    }

    public void setPeopleIcons(List<MessagingStyle.Message> messages) {
        if (messages == null) {
            Logger.logError(new Exception("setPeopleIcons msgs=null"));
            return;
        }
        HashMap<String, IconCompat> icons = renotifier.getIconCache();
        for (MessagingStyle.Message message : messages) {
            try {
                Person person = message.getPerson();
                // Icons are keyed by display name, so a later message from the same name
                // overwrites the earlier icon. A failing message is logged and skipped.
                icons.put(person.getName().toString(), person.getIcon());
            } catch (Exception error) {
                Logger.logError(error);
            }
        }
    }

    public void cleanPeopleIcons() {
        HashMap<String, IconCompat> map = renotifier.getIconCache();
        // Icons are trimmed only when they exceed seven per active tag; 3 tags allow 21 icons.
        // Only names still listed in chats keep their icon.
        if (map.size() > indexByTag().size() * 7) {
            Set<String> set = renotifier.collectChatNames();
            HashMap<String, IconCompat> kept = new HashMap<>();
            for (String name : set) {
                IconCompat compat = map.get(name);
                if (compat != null) {
                    kept.put(name, compat);
                }
            }
            Logger.logDebug(this, "clnPrsIc: " + (map.size() - kept.size()) + " clnd");
            renotifier.setIconCache(kept);
        }
    }

    private void saveIcon(MatchRule record, Bitmap bitmap) {
        // Runs before the cache check, so the conversation is updated even when no icon file is
        // written.
        ChatGroup.updateConversation(record, notificationStore);
        // A true result means the cache took the bitmap and no file is written.
        if (renotifier.cacheBitmap(record, bitmap, activeTagCount)) {
            return;
        }
        BitmapsManager loader = new BitmapsManager();
        loader.lockBitmapsAsync(new BitmapsManager.LockCallback() {
            @Override
            public void onLocked() {
                if (record.isPrivateChat()) {
                    String key = BitmapsManager.getIconKey(record);
                    loader.saveBitmap(bitmap, "icons_contacts", loader.updateIconFile("icons_contacts", key, record.getPostTime()));
                } else {
                    String key = BitmapsManager.getIconKey(record);
                    loader.saveBitmap(bitmap, "icons_groups", loader.updateIconFile("icons_groups", key, record.getPostTime()));
                }
            }
        }, 10001);
    }

    public void postSimple(StatusBarNotification notification) {
        postPlain(notification);
        scheduleFlush(0);
    }

    private void postPlain(StatusBarNotification notification) {
        Bundle extras = notification.getNotification().extras;
        CharSequence[] lines = extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
        // lastRecord below needs at least one stored record.
        if (lines == null || records.isEmpty()) {
            return;
        }
        if (isSkippable(lines)) {
            return;
        }
        CharSequence titleChars = extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
        String title = Logger.stripInvisible(titleChars != null ? titleChars.toString() : "");
        LinkedList<MatchRule> extracted = new LinkedList<>();
        Map<String, MatchRule> map = null;
        MatchRule lastRecord = lastRecord(records);
        for (CharSequence sequence : lines) {
            MatchRule child;
            if (TextUtils.isEmpty(sequence)) continue;
            String text = Logger.stripInvisible(sequence.toString());
            // Lines are matched by three rules in order. First, the title equals the last sender
            // key. Second, the title equals the last sender's name. Otherwise, the newest record
            // of each tag is searched, and that index is built once per notification.
            if (title.contentEquals(lastRecord.getSenderKey())) {
                child = buildChildRecord(lastRecord, lastRecord.getSenderKey(), "", text);
            } else if (title.contentEquals(lastRecord.getGroup().getName())) {
                child = buildFromTitleText(text);
            } else {
                if (map == null) {
                    map = indexByTag();
                }
                child = matchMessage(text, map.values());
            }
            if (child != null) {
                extracted.add(child);
            }
        }
        // Empty lines are skipped rather than extracted, so any empty or unmatched line drops the
        // whole notification.
        if (extracted.size() != lines.length) {
            Logger.errorLog.log(toString(), "---Error extracting---");
            Logger.errorLog.logNotification(toString(), notification);
            Logger.errorLog.logNotifications(toString(), "extracted", extracted);
            return;
        }
        // Walks back through the extracted lines and inserts the ones missing from the history.
        List<MatchRule> tail = collectTail(extracted, lastRecord(records).getPackageKey());
        MatchRule last = lastRecord(records);
        int newIndex = tail.size() - 2;
        int oldIndex = records.size() - 2;
        // Both sides are compared from the second-to-last entry backward, so the newest line is
        // taken to match the newest stored record.
        while (newIndex >= 0 && oldIndex >= 0) {
            MatchRule candidate = tail.get(newIndex);
            MatchRule existing = records.get(oldIndex);
            // An own message not tied to the current package setting ends the merge, and earlier
            // lines stay unchecked.
            if (candidate.isOwnMessage() && (MyNotificationListenerService.currentOwnerKey.isEmpty() || !MyNotificationListenerService.currentOwnerKey.contentEquals(candidate.getOwnerKey()))) {
                return;
            }
            // Each missing line goes just before the previous anchor with a post time 10 ms
            // earlier. An anchor at 5000 gives 4990, then 4980. oldIndex is raised to offset the
            // shift caused by the insertion.
            if (!candidate.isOwnMessage() && !existing.isSameAs(candidate)) {
                candidate.setPostTime(last.getPostTime() - 10);
                records.add(records.indexOf(last), candidate);
                ++oldIndex;
                last = candidate;
            } else {
                last = existing;
            }
            --newIndex;
            --oldIndex;
        }
    }

    // Only the second-to-last line is checked for a media marker.
    private boolean isSkippable(CharSequence[] sequences) {
        // Fewer than two lines always skip. Otherwise only a marker within the first 80 characters
        // lets the notification through.
        if (sequences.length < 2) {
            return true;
        }
        String text = Logger.truncate(sequences[sequences.length - 2].toString(), 80);
        for (String marker : emojiMarkers) {
            if (text.contains(marker)) {
                return false;
            }
        }
        return true;
    }

    private LinkedList<MatchRule> collectTail(List<MatchRule> list, PackageKey packageKey) {
        LinkedList<MatchRule> tail = new LinkedList<>();
        // Stops at the first record from the end whose package key differs, keeping only the
        // trailing run in its original order.
        for (int index = list.size() - 1; index >= 0; --index) {
            MatchRule record = list.get(index);
            if (!record.matchesPackageKey(packageKey)) {
                break;
            }
            tail.addFirst(record);
        }
        return tail;
    }

    private MatchRule matchMessage(String text, Collection<MatchRule> collection) {
        // Passes run in priority order and the first hit wins. Within one pass, order follows the
        // map and is not fixed.
        for (MatchRule record : collection) {
            if (record.hasPrefix() && text.startsWith(record.getPrefix())) {
                return buildChildRecord(record, record.getSenderKey(), record.getPrefix(), text);
            }
        }
        for (MatchRule record : collection) {
            if (record.isPrivateChat() && text.startsWith(record.getSenderKey())) {
                return buildChildRecord(record, record.getSenderKey(), record.getSenderKey(), text);
            }
        }
        for (MatchRule record : collection) {
            if (record.hasPrefix()) {
                String[] parts = text.split(Pattern.quote(" @ " + record.getGroup().getName() + ": "), 2);
                if (parts.length == 2) {
                    return buildChildRecord(record, parts[0], parts[0] + " @ " + record.getGroup().getName(), text);
                }
            }
        }
        return null;
    }

    private MatchRule buildFromTitleText(String text) {
        MatchRule last = lastRecord(records);
        // A key found before the separator wins. Otherwise the text before the first ": " is taken
        // as the sender.
        String key = Contact.startsWithSeparator(text, ": ");
        if (key.length() > 0) {
            return buildChildRecord(last, key, key, text);
        }
        String[] parts = text.split(": ");
        if (parts.length > 1) {
            return buildChildRecord(last, parts[0], parts[0], text);
        }
        return null;
    }

    private MatchRule buildChildRecord(MatchRule parent, String senderKey, String prefix, String text) {
        MatchRule child = new MatchRule();
        child.setPackageName(parent.getPackageName());
        child.setTag(parent.getTag());
        child.setSenderKey(senderKey);
        // The group name is set only for parents that carry a prefix.
        if (parent.hasPrefix()) {
            child.setGroupName(parent.getGroup().getName());
        }
        // The prefix and the ": " after it are dropped: prefix "Bob" on "Bob: hi" starts the text
        // at index 5. An empty prefix keeps the whole text.
        int length = prefix.length();
        if (length != 0) {
            length += 2;
        }
        child.setText(text.substring(length));
        child.prepare();
        return child;
    }

    private void scheduleFlush(long delay) {
        if (flushScheduled) {
            return;
        }
        // While a flush is pending, later calls are ignored, even ones with shorter delays. A
        // failed post leaves the flag false.
        flushScheduled = handler.postDelayed(flushRunnable, delay);
    }

    private void dispatchActions(MatchRule record) {
        if (record.isCancelled()) {
            MessageResolver.cleanMessage(record);
        }
        ChatGroup group = ChatGroup.findByTag(record.getPackageName(), record.getTag(), notificationStore.getChats());
        // An unpinned or unknown chat falls back to the package's general group of the record's
        // kind: private or group. If that group is not pinned either, nothing is dispatched.
        if (!group.pinned) {
            group = ChatGroup.findOrCreateGeneral(record.getPackageName(), record.isPrivateChat() ? "ID_GENERAL_PRV" : "ID_GENERAL_GRP", notificationStore.getChats());
        }
        if (!group.pinned) {
            return;
        }
        for (ChatChannelInfo channel : group.actions) {
            // Action bits 1, 2, 4 and 8 each run only when the record is not already flagged with
            // the same bit.
            if (record.matchesAction(channel.getAction()) && channel.matches(record)) {
                if (channel.hasAction(1) && !record.isFlagged(1)) {
                    renotifier.postNotification(channel, record);
                }
                // This logging copy is made before the isAfter check, so it happens even when the
                // action itself is skipped.
                if (Logger.loggingEnabled && channel.hasAction(2) && !record.isFlagged(2)) {
                    MatchRule copy = (MatchRule) Logger.deepCopy(record);
                    copy.playable = new AudioFiles.PlayableFile(channel);
                    AudioFiles.logAutoLanguage(copy);
                }
                if (channel.isAfter(record.getPostTime())) {
                    continue;
                }
                if (channel.hasAction(2) && !record.isFlagged(2)) {
                    record.avatar = renotifier.loadAvatar(record);
                    player.addPlayable(record, new AudioFiles.PlayableFile(channel), 1000);
                }
                if (channel.hasAction(4) && !record.isFlagged(4)) {
                    record.avatar = renotifier.loadAvatar(record);
                    player.addNotification(channel, record, 1000);
                }
                if (channel.hasAction(8) && !record.isFlagged(8)) {
                    cancelTag(record.getTag());
                }
            }
        }
    }

    // Drops chats idle for over a week and trims read entries beyond seven per chat.
    private void pruneOld() {
        long now = System.currentTimeMillis();
        Map<String, MatchRule> map = indexByTag();
        Iterator<MatchRule> iterator = map.values().iterator();
        while (iterator.hasNext()) {
            MatchRule record = iterator.next();
            // A tag is dropped only when its newest record is over a week old and the tag has no
            // pending alert. The loop below then removes all of that tag's records.
            if (now - record.getCreatedTime() > 604800000 && isTagUnused(record.getTag())) {
                iterator.remove();
            }
        }
        int[] counts = new int[map.size()];
        // Counting starts from the newest record, so the newest seven per tag always stay. Older
        // ones go only when read and without a pending alert.
        for (int index = records.size() - 1; index >= 0; --index) {
            MatchRule record = records.get(index);
            // Slot numbers rely on the map's key order staying the same between calls, which holds
            // while the map is unchanged.
            int slot = indexOfTag(record, map);
            if (slot == -1) {
                records.remove(index);
            } else {
                ++counts[slot];
                if (counts[slot] > 7 && record.isHandled() && !record.pendingAlert) {
                    records.remove(index);
                }
            }
        }
    }

    private Map<String, MatchRule> indexByTag() {
        Map<String, MatchRule> map = new HashMap<>();
        // Walks backward so each tag maps to its newest record.
        for (int index = records.size() - 1; index >= 0; --index) {
            MatchRule record = records.get(index);
            if (!map.containsKey(record.getTag())) {
                map.put(record.getTag(), record);
            }
        }
        return map;
    }

    public boolean isTagUnused(String tag) {
        for (MatchRule record : records) {
            if (record.pendingAlert && record.getTag().contentEquals(tag)) {
                return false;
            }
        }
        return true;
    }

    private int indexOfTag(MatchRule record, Map<String, MatchRule> map) {
        String tag = record.getTag();
        int index = 0;
        for (String key : map.keySet()) {
            if (tag.contentEquals(key)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    public void removeByTag(String tag) {
        // Walks backward so removals do not shift indexes still to be visited.
        for (int index = records.size() - 1; index >= 0; --index) {
            if (records.get(index).getTag().contentEquals(tag)) {
                records.remove(index);
            }
        }
    }

    public void removeByKey(String key) {
        for (int index = records.size() - 1; index >= 0; --index) {
            if (records.get(index).getTitleKey().contentEquals(key)) {
                records.remove(index);
            }
        }
    }

    public void cancelTag(String tag) {
        // Records are marked cancelled only when marking the tag read succeeds.
        if (renotifier.performMarkRead(tag)) {
            for (MatchRule record : records) {
                if (record.getTag().equals(tag)) {
                    record.cancelled = true;
                }
            }
            renotifier.refreshTag(tag);
        }
    }

    private MatchRule lastRecord(List<MatchRule> list) {
        // An empty list throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    public void applyContacts(HashMap<String, Contact> map) {
        for (MatchRule record : records) {
            Contact contact = map.get(record.getHistoryKey());
            if (contact != null) {
                record.applyContact(contact);
            }
        }
    }

    private void scheduleClean() {
        if (cleanScheduled) {
            return;
        }
        // A pending clean absorbs further requests, so it runs once, 5000 ms after the first
        // request.
        cleanScheduled = handler.postDelayed(periodicCleanRunnable, 5000);
    }

    private void scheduleMediaSweep(long delay) {
        if (mediaSweepScheduled) {
            return;
        }
        // The delay of the first pending request wins. Later requests are dropped until the sweep
        // runs.
        mediaSweepScheduled = handler.postDelayed(mediaSweepRunnable, delay);
    }
}
