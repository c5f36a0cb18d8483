package com.lorrovex;

import android.graphics.Bitmap;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The record of one incoming message, built by NotificationHistory and stored in its history
 * file. Type, one-to-one flag, participants, prefix, creation time and id are set by prepare().
 */
public class MatchRule implements Serializable {
    /**
     * Fixed so stored history files stay readable; transient fields are not stored and come back
     * null or unset after reading.
     */
    static final long serialVersionUID = 1;
    // Same markers and order as NotificationHistory: types 2..9.
    private static final String[] TYPE_MARKERS = {"🎤", "🎵", "📷", "💟", "🎥", "👤", "📌", "📄"};
    /**
     * Unique within a process. Seeding with the clock keeps ids above an earlier run's, unless
     * that run handed out more ids than milliseconds have passed since.
     */
    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    public transient AudioFiles.PlayableFile playable;
    public transient Bitmap avatar;
    /** Media file of the message, null until MessageResolver finds it. */
    public transient File mediaFile;
    /** True while an alert raised for this record (notification, playback) is not over. */
    public boolean pendingAlert;
    public boolean cancelled;
    public String matchLabel, matchDetail;
    private String packageName, tag, text;
    private String displayName = "";
    private long chatKey;
    private long when, postTime, lastSeen;
    private String senderKey = "";
    private String groupName = "";
    private boolean handled;
    /** 1 notified, 2 spoken, 4 voice played, 8 marked read. */
    private int flags;
    private int type;
    private boolean contact;
    private Participant sender, group;
    private String prefix;
    private long createdTime;
    private long id;
    /** Contact id of the sender when the record was made, so applyContact can find a renamed contact. */
    private String historyKey;

    public MatchRule() {
    }

    public void prepare() {
        // An id of 0 means never prepared. Id, creation time and historyKey are set only once, so
        // prepare can run again without a new id.
        if (this.id == 0) {
            this.id = nextId.incrementAndGet();
            this.createdTime = System.currentTimeMillis();
            this.historyKey = Contact.findIdByName(getContactKey());
        }
        // Type is worked out again on every call; text must be non-null, or startsWith throws.
        this.type = 1;
        for (int i = 0; i < TYPE_MARKERS.length; i++) {
            if (this.text.startsWith(TYPE_MARKERS[i])) {
                // Marker index i gives type i + 2: index 0 is type 2 (voice), index 7 is type 9
                // (document).
                this.type = i + 2;
                break;
            }
        }
        // One-to-one when there is no sender or the sender equals the chat title; senderKey starts
        // as "", not null.
        this.contact = this.senderKey.isEmpty() || this.senderKey.equals(this.displayName);
        setNames();
    }

    // Also run after applyContact, so the participants carry the current names.
    private void setNames() {
        this.sender = new Participant();
        this.sender.setName(getContactKey());
        this.group = new Participant();
        this.group.setName(this.groupName.isEmpty() ? this.displayName : this.groupName);
        // One-to-one chats get an empty prefix, so hasPrefix is false; other chats get "sender @
        // group".
        this.prefix = this.contact ? "" : this.senderKey + " @ " + this.group.getName();
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTitleKey() {
        return this.displayName;
    }

    public String getHeader() {
        return this.displayName;
    }

    public void setPackageLastPostTime(long chatKey) {
        this.chatKey = chatKey;
    }

    public long getPackageLastPostTime() {
        return this.chatKey;
    }

    public long getSessionTime() {
        return this.chatKey;
    }

    public long getWhen() {
        return this.when;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public long getPostTime() {
        return this.postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getSenderKey() {
        return this.senderKey;
    }

    public void setSenderKey(String senderKey) {
        this.senderKey = senderKey;
    }

    public boolean hasSender() {
        return !this.senderKey.isEmpty();
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public boolean isHandled() {
        return this.handled;
    }

    public boolean isFlagged(int bit) {
        return (this.flags & bit) != 0;
    }

    public void setFlagged(int bit) {
        // Bits are only ever added here; nothing clears them.
        this.flags |= bit;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isUnread() {
        // Unread means not cancelled, not spoken (2) and not marked read (8); bits 1 and 4 do not
        // count.
        return !this.cancelled && !isFlagged(2) && !isFlagged(8);
    }

    /** 1 text, 2 voice, 3 audio, 4 photo, 5 sticker, 6 video, 7 contact, 8 location, 9 document. */
    public int getType() {
        return this.type;
    }

    public boolean isTts() {
        // Every type but voice notes is read aloud.
        return this.type != 2;
    }

    // Types that come with a media file.
    public boolean hasMediaFile() {
        // The same types that have a folder in MessageResolver's mediaKinds.
        return this.type == 2 || this.type == 3 || this.type == 4 || this.type == 6 || this.type == 9;
    }

    public boolean matchesAction(int action) {
        // Accepts every action whatever its value.
        return true;
    }

    /** One-to-one chat. */
    public boolean isPrivateChat() {
        return this.contact;
    }

    public String getContactKey() {
        return hasSender() ? this.senderKey : this.displayName;
    }

    public String getShortName() {
        return getContactKey();
    }

    public boolean isMyContact() {
        // A contact id starting with "ncidp_" counts as not being one of the user's contacts.
        return !Contact.findIdByName(getContactKey()).startsWith("ncidp_");
    }

    public String getHistoryKey() {
        return this.historyKey;
    }

    public void applyContact(Contact c) {
        // Renames whichever name identifies the contact: the sender in a group, otherwise the chat
        // title. The one-to-one flag is not worked out again.
        if (hasSender()) {
            this.senderKey = c.name;
        } else {
            this.displayName = c.name;
        }
        setNames();
    }

    public Participant getSender() {
        return this.sender;
    }

    public Participant getGroup() {
        return this.group;
    }

    public boolean hasPrefix() {
        return !this.prefix.isEmpty();
    }

    public String getPrefix() {
        return this.prefix;
    }

    public PackageKey getPackageKey() {
        return new PackageKey(this.packageName, this.tag);
    }

    public boolean matchesPackageKey(PackageKey key) {
        return getPackageKey().equals(key);
    }

    public String getOwnerKey() {
        return this.packageName + ":" + this.tag;
    }

    public boolean matchesOwnerKey(String ownerKey) {
        // ownerKey must be non-null; a record with no package or tag has the key "null:null".
        return ownerKey.contentEquals(getOwnerKey());
    }

    public boolean isOwnMessage() {
        return this.senderKey.isEmpty();
    }

    public boolean isEquivalent(MatchRule o) {
        // Loose match on text and title only; isSameAs instead checks tag, sender and text.
        return this.text.equals(o.text) && this.displayName.equals(o.displayName);
    }

    public boolean isSameAs(MatchRule o) {
        return this.tag.equals(o.tag) && this.senderKey.equals(o.senderKey) && this.text.equals(o.text);
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public long getId() {
        return this.id;
    }

    public ChatGroup getChatGroup() {
        // One-to-one chats are keyed by contact id with kind 1, group chats by tag with kind 2.
        if (this.contact) {
            return new ChatGroup(this.packageName, this.tag, Contact.findIdByName(getContactKey()), getContactKey(), 1);
        }
        return new ChatGroup(this.packageName, this.tag, this.tag, this.group.getName(), 2);
    }
}
