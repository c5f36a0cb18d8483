/*
 * Holds one per-chat rule that decides whether an incoming message, given as a MatchRule, should
 * trigger the actions in its bitmask, and builds short text summaries of its filters for display.
 * matches() runs the filters in a fixed order and stops at the first one that fails: contacts,
 * connection state, weekday, time ranges, message type, included words, then excluded words. New
 * channels draw ids from a static counter, so seedIds must run on the loaded chats before any
 * channel is constructed, or new ids can repeat old ones. equals compares only the id.
 */
package com.lorrovex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ChatChannelInfo implements Serializable {
    static final long serialVersionUID = 1;

    /**
     * Copied from a sibling channel by copyMuteFrom.
     */
    public int sortOrder;

    /**
     * Shared by every instance; nextId hands out the current value and then advances it, and
     * seedIds only acts while it is still 0.
     */
    private static long lastId = 0;

    // Unique identifier for this channel.
    private long id;

    private String name = "";
    private String summary = "";
    private boolean notifyEnabled = true;
    private boolean active;
    private boolean enabled;
    private String ringtone = "";
    /**
     * Exposed as the vibration level; -1 until set, and the chat constructor sets it to 2.
     */
    private int importance = -1;
    /**
     * Compared by isAfter and differenceFrom; Long.MAX_VALUE marks "never" for isNever.
     */
    private long timestamp;
    /**
     * Bitmask of action flags; the constructor names the channel from flags 1, 2, 4 and 8.
     */
    private int action;
    private boolean global = false;
    private boolean group = false;

    private List<Contact> contacts = new ArrayList<>();
    private ConnectionState connectionState = new ConnectionState();
    /**
     * Index 0 means every day and overrides the rest; indexes 1 to 7 select single days, indexed
     * the same way as DateFormatSymbols short weekdays in describeSchedule.
     */
    private boolean[] weekdays = {true, true, true, true, true, true, true, true};
    /**
     * When true, timeRanges is ignored by both matching and describeSchedule.
     */
    private boolean allDay = true;
    private List<TimeRange> timeRanges = new ArrayList<>();
    /**
     * 0 marks "all types" and 1 to 9 are single types; enableMessageType and disableMessageType
     * keep 0 in step with the others.
     */
    private Set<Integer> messageTypes = new HashSet<>(10);
    /**
     * 0 requires every included word; any other value needs just one.
     */
    private int includeMode = 1;
    private List<String> includedWords = new ArrayList<>();
    /**
     * 0 rejects a message containing any excluded word; any other value rejects it only when all
     * are present.
     */
    private int excludeMode = 1;
    private List<String> excludedWords = new ArrayList<>();

    /**
     * When non-empty, shown instead of name by getName and getDisplayName.
     */
    private String displayName = "";
    private boolean showId = false;

    /**
     * Created on first use by getTtsSettings.
     */
    private AudioFiles.TtsSettings extraState = null;

    public static class ConnectionState implements Serializable {
        static final long serialVersionUID = 1;
        /**
         * Required connection codes: 2 is a wired headset and 3 a Bluetooth headset; code 1 is
         * emptied out by getConnectionState, which makes it mean no requirement.
         */
        TreeSet<Integer> states = new TreeSet<>();

        // Satisfied when no connection is required or any required one is present.
        boolean isSatisfied() {
            boolean satisfied = states.isEmpty();

            // Each check runs only while still unsatisfied; for states {2, 3} with only Bluetooth
            // connected, the wired check fails and the Bluetooth one then satisfies it.
            if (!satisfied && states.contains(2) && isWiredHeadsetConnected())
                satisfied = true;

            if (!satisfied && states.contains(3) && isBluetoothHeadsetConnected())
                satisfied = true;

            return satisfied;
        }

        ConnectionState(){}
    }

    /**
     * Skips every default the chat constructor sets: contacts and messageTypes stay empty, so
     * matches() returns false until they are filled in.
     */
    public ChatChannelInfo(long id) {
        this.id = id;
    }

    // Creates a new channel for the given chat with default filters.
    public ChatChannelInfo(ChatGroup chat, int action) {
        Context context = App.getAppContext();

        // Must follow seedIds, since the counter otherwise starts at 0.
        this.id = nextId();
        this.setAction(action);

        // The first matching flag wins, tested in the order 1, then 2 or 4, then 8; action 3 gets
        // Notifications, and an action with none of these keeps an empty name.
        if (hasAction(1)) {
            setName(context.getString(R.string.Notifications));
        }
        else if (hasAction(2) || hasAction(4)) {
            setName(context.getString(R.string.Play_messages));
        }
        else if (hasAction(8)) {
            setName(context.getString(R.string.Mark_as_read));
        }

        this.global = chat.isGeneral();
        this.group = chat.isGroup();

        // The all-contacts entry lets matchesContacts accept any sender and makes
        // hasSpecificContacts return false.
        this.contacts.add(new Contact("MContact.all", "All"));
        // Adding 0 through 9 selects every type, and the 0 entry makes hasSpecificMessageTypes
        // false.
        messageTypes.add(0);
        messageTypes.add(1);
        messageTypes.add(2);
        messageTypes.add(3);
        messageTypes.add(4);
        messageTypes.add(5);
        messageTypes.add(6);
        messageTypes.add(7);
        messageTypes.add(8);
        messageTypes.add(9);

        this.active = true;
        this.ringtone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

        this.importance = 2;
    }

    /**
     * Post-increment: with lastId at 5 this returns 5 and leaves 6.
     */
    private static long nextId() {
        return lastId++;
    }

    //finds largest id present and sets the next id past it
    public static void seedIds(List<ChatGroup> chats) {
        // Runs once only: after the first seeding, or after any channel has taken id 0, later
        // calls do nothing. For ids 3 and 7 lastId ends at 8; with no channels it ends at 1.
        if (lastId == 0) {
            for (ChatGroup chat : chats) {
                for (ChatChannelInfo channel : chat.actions) {
                    long id = channel.getId();
                    if (id > lastId)
                        lastId = id;
                }
            }

            lastId += 1;
        }
    }

    // Returns true if the given message matches this channel's filters
    public boolean matches(MatchRule rule) {
        // Each later check is evaluated only if all earlier ones passed, so the headset probes run
        // only after a contact matches.
        boolean contactMatch = matchesContacts(rule);
        boolean connected = contactMatch && passesConnectionCheck();
        boolean weekdayMatch = connected && matchesWeekday(rule);
        boolean timeMatch = weekdayMatch && matchesTimeRanges(rule);
        boolean typeMatch = timeMatch && matchesMessageType(rule);
        boolean includeWordsMatch = typeMatch && matchesIncludedWords(rule);

        return includeWordsMatch && matchesExcludedWords(rule);
    }

    private boolean matchesContacts(MatchRule rule) {
        // An empty contact list rejects every message.
        if (contacts.isEmpty())
            return false;

        // When no id is found for the sender, only the wildcard entries below can match.
        String normalized = Contact.findIdByName(rule.getContactKey());

        for (Contact contact : contacts) {
            if (normalized != null && contact.id.contentEquals(normalized))
                return true;
            if (contact.id.contentEquals("MContact.all"))
                return true;
            if (contact.id.contentEquals("MContact.all_my_contacts") && rule.isMyContact())
                return true;
            if (contact.id.contentEquals("MContact.all_non_my_contacts") && !rule.isMyContact())
                return true;
        }

        return false;
    }

    private boolean passesConnectionCheck() {
        return this.getConnectionState().isSatisfied();
    }

    private boolean matchesWeekday(MatchRule rule) {
        // The every-day flag accepts any time, so the post time is not read.
        if (weekdays[0])
            return true;

        long timestamp = rule.getPostTime();

        for (int i = 1; i < weekdays.length; i++) {
            if (!weekdays[i])
                continue;

            if (TimeRange.isOnDayOfWeek(timestamp, i))
                return true;
        }

        return false;
    }

    private boolean matchesTimeRanges(MatchRule rule) {
        // With allDay false and no ranges, nothing matches.
        if (allDay)
            return true;

        long timestamp = rule.getPostTime();

        for (int i = 0; i < timeRanges.size(); i++) {
            if (timeRanges.get(i).isActiveAt(timestamp))
                return true;
        }

        return false;
    }

    public boolean isEveryTime() {
        return weekdays[0] && allDay;
    }

    private boolean matchesMessageType(MatchRule rule) {
        int type = rule.getType();

        // The Integer is unboxed for the comparison, so values are compared, not references; type
        // 0 in the set matches only messages of type 0, and the other types match through their
        // own entries.
        for (Integer match : messageTypes) {
            if (match == type)
                return true;
        }

        return false;
    }

    private boolean matchesIncludedWords(MatchRule rule) {
        if (includedWords.isEmpty())
            return true;

        // Only the message text is lowercased, so stored words must already be lowercase to be
        // found; matching is by substring.
        String text = rule.getText().toLowerCase();

        // For words ["a", "b"] and text "a c", mode 0 fails because "b" is missing, while any
        // other mode passes on "a".
        if (includeMode == 0) {
            for (String include : includedWords) {
                if (!text.contains(include)) {
                    return false;
                }
            }
            return true;
        }
        else { // any word is enough
            for (String include : includedWords) {
                if (text.contains(include)) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean matchesExcludedWords(MatchRule rule) {
        if (excludedWords.isEmpty())
            return true;

        String text = rule.getText().toLowerCase();

        // For words ["x", "y"] and text "x z", mode 0 rejects on "x", while any other mode passes
        // because "y" is absent.
        if (excludeMode == 0) {
            for (String exclude : excludedWords) {
                if (text.contains(exclude)) {
                    return false;
                }
            }
            return true;
        }
        else { // excluded only when all words are present
            for (String exclude : excludedWords) {
                if (!text.contains(exclude)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Builds "days - times", for example "Mon, Wed - " followed by each range's formatRange text
     * joined by commas; day names come from the default locale.
     */
    public String describeSchedule() {
        Context context = App.getAppContext();
        StringBuilder entry = new StringBuilder();
        String[] shortDaysOfWeek = new DateFormatSymbols().getShortWeekdays();

        // days of the week first
        if (weekdays[0]) {
            entry.append(context.getString(R.string.times_Every_day));
        } else {
            // Assumes weekdays has 8 entries; if no day is set, the day part is empty and the text
            // starts with " - ".
            for (int day = 1; day < 8; day++) {
                if (weekdays[day]) {
                    if (entry.length() > 0)
                        entry.append(", ");

                    entry.append(shortDaysOfWeek[day]);
                }
            }
        }

        entry.append(" - ");

        if (allDay) {
            entry.append(context.getString(R.string.times_24H));
        } else {
            int index = 0;
            for (TimeRange range : timeRanges) {
                if (index > 0)
                    entry.append(", ");

                entry.append(range.formatRange(context));
                index++;
            }
        }

        return entry.toString();
    }

    public int getAction() {
        return action;
    }

    public void setAction(int newAction) {
        action = newAction;
    }

    public void addAction(int newAction) {
        // Sets the given bits and keeps the rest; removeAction below clears only the given bits.
        action = action | newAction;
    }

    public void removeAction(int oldAction) {
        action = action & ~oldAction;
    }

    public boolean hasAction(int checkAction) {
        // True only when every bit of the argument is set: with action 2, hasAction(6) is false.
        return (action & checkAction) == checkAction;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        // With an empty displayName, name "Alerts", showId true and id 4, this gives "Alerts
        // (#4)".
        return (this.displayName.isEmpty() ? this.name : this.displayName) + ((showId) ? " (#" + getId() + ")" : "");
    }

    public String getDisplayName() {
        return this.displayName.isEmpty() ? this.name : this.displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setShowId(boolean showId) {
        this.showId = showId;
    }

    public boolean isGlobal() {
        return global;
    }

    public boolean isGroup() {
        return group;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public ConnectionState getConnectionState() {
        // Guards against a null state, such as one stored by setConnectionState, by replacing it
        // with an empty one.
        if (connectionState == null) {
            connectionState = new ConnectionState();
        }

        // Mutates the stored state on read, so hasConnections and isSatisfied both see code 1 as
        // no requirement.
        if (connectionState.states.contains(1)) {
            connectionState.states.clear();
        }

        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public boolean[] getWeekdays() {
        return weekdays;
    }

    /**
     * describeSchedule reads indexes 1 to 7, so the array needs 8 entries.
     */
    public void setWeekdays(boolean[] weekdays) {
        this.weekdays = weekdays;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public List<TimeRange> getTimeRanges() {
        return timeRanges;
    }

    public void setTimeRanges(List<TimeRange> timeRanges) {
        this.timeRanges = timeRanges;
    }

    public Set<Integer> getMessageTypes() {
        return messageTypes;
    }

    // Type 0 stands for all types.
    public void enableMessageType(int type) {
        // Type 0 selects all of 0 to 9; a single type also adds 0 once 1 to 9 are all present, so
        // adding 9 to {1..8} gives {0..9}.
        if (type == 0) {
            for (int i = 0; i < 10; i++) {
                messageTypes.add(i);
            }
        }
        else {
            messageTypes.add(type);
            for (int i = 1; i < 10; i++) {
                if (!messageTypes.contains(i))
                    return;
            }

            enableMessageType(0);
        }
    }

    public void disableMessageType(int type) {
        if (type == 0) {
            // Set.remove takes an Object, so each int is boxed and removed by value, not by
            // position.
            for (int i = 0; i < 10; i++) {
                messageTypes.remove(i);
            }
        }
        else {
            messageTypes.remove(type);
            // Dropping any single type also drops the all-types marker.
            messageTypes.remove(0);
        }
    }

    public int getIncludeMode() {
        return includeMode;
    }

    public void setIncludeMode(int includeMode) {
        this.includeMode = includeMode;
    }

    public List<String> getIncludedWords() {
        return includedWords;
    }

    public int getExcludeMode() {
        return excludeMode;
    }

    public void setExcludeMode(int excludeMode) {
        this.excludeMode = excludeMode;
    }

    public List<String> getExcludedWords() {
        return excludedWords;
    }

    public void setMessageTypes(Set<Integer> messageTypes) { this.messageTypes = messageTypes; }

    public void setIncludedWords(List<String> includedWords) {
        this.includedWords = includedWords;
    }

    public void setExcludedWords(List<String> excludedWords) {
        this.excludedWords = excludedWords;
    }

    /**
     * Backed by the active flag, which the chat constructor sets to true.
     */
    public boolean isHighPriority() {
        return active;
    }

    public void setHighPriority(boolean active) { this.active = active; }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public int getVibrationLevel() {
        return importance;
    }

    public void setVibrationLevel(int importance) {
        this.importance = importance;
    }

    public boolean isSeparateNotifications() { return enabled; }

    public void setSeparateNotifications(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stored in the summary field.
     */
    public void setChannelId(String summary) {
        this.summary = summary;
    }

    public String getChannelId() {
        return summary;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isAfter(long timestamp) {
        return this.timestamp > timestamp;
    }

    /**
     * Long.MAX_VALUE is the "never" value for the timestamp.
     */
    public boolean isNever() {
        return timestamp == Long.MAX_VALUE;
    }

    public long differenceFrom(long timestamp) {
        // Positive when this channel's timestamp is later than the argument.
        return this.timestamp - timestamp;
    }

    public boolean isNotifyEnabled() { return notifyEnabled; }

    public void setNotifyEnabled(boolean notifyEnabled) { this.notifyEnabled = notifyEnabled; }

    /**
     * Copies only the mute timestamp, notify flag and sort order; filters and actions stay as they
     * are.
     */
    public void copyMuteFrom(ChatChannelInfo sibling) {
        setTimestamp(sibling.getTimestamp());
        setNotifyEnabled(sibling.isNotifyEnabled());
        sortOrder = sibling.sortOrder;
    }

    public AudioFiles.TtsSettings getTtsSettings() {
        if (extraState == null) {
            extraState = new AudioFiles.TtsSettings();
        }
        return extraState;
    }

    public boolean hasSpecificContacts() {
        // Looks for the wildcard entry with List.contains, so the result depends on
        // Contact.equals.
        return !getContacts().contains(new Contact("MContact.all"));
    }

    /**
     * Each describe method returns just the plain label when its filter is at its default;
     * otherwise it returns the label styled with the u tag, the separation, and a summary
     * truncated to maxLength and wrapped in b tags.
     */
    public String describeContacts(String separation, int maxLength) {
        Context context = App.getAppContext();
        if (!hasSpecificContacts())
            return context.getString(R.string.Sender);

        return Logger.styledString(R.string.Sender, "u", R.color.colorDarkGray)
                + separation + Logger.wrapTags(Contact.describeContacts(context, getContacts(), maxLength),"b", R.color.colorDarkGray);
    }

    public boolean hasCustomTimes() {
        return !isEveryTime();
    }

    public String describeTimes(String separation, int maxLength) {
        Context context = App.getAppContext();
        if (!hasCustomTimes())
            return context.getString(R.string.Active_times);

        return Logger.styledString(R.string.Active_times, "u", R.color.colorDarkGray)
                + separation + Logger.wrapTags(Logger.truncateWithEllipsis(describeSchedule(), maxLength),"b", R.color.colorDarkGray);
    }

    public boolean hasSpecificMessageTypes() {
        return !getMessageTypes().contains(0);
    }

    public String describeMessageTypes(String separation, int maxLength) {
        Context context = App.getAppContext();
        if (!hasSpecificMessageTypes())
            return context.getString(R.string.Messages_types);

        return Logger.styledString(R.string.Messages_types, "u", R.color.colorDarkGray) + separation
                + Logger.wrapTags(Logger.truncateWithEllipsis(MessageTypeFilter.describeTypes(getMessageTypes()), maxLength), "b", R.color.colorDarkGray);
    }

    public boolean hasWords() {
        return !getIncludedWords().isEmpty() || !getExcludedWords().isEmpty();
    }

    public String describeWords(String separation, int maxLength) {
        Context context = App.getAppContext();
        if (!hasWords())
            return context.getString(R.string.Words_Phrases);

        String header = Logger.styledString(R.string.Words_Phrases, "u", R.color.colorDarkGray);
        String text = "";

        if (!getIncludedWords().isEmpty()) {
            String wordsIncludeText = "+ " + WordsFilterSettingsView.buildHelperText(getIncludedWords(), getIncludeMode());
            text += separation + Logger.wrapTags(Logger.truncateWithEllipsis(wordsIncludeText, maxLength), "b", R.color.colorDarkGray);
        }

        if (!getExcludedWords().isEmpty()) {
            String wordsExcludeText = "- " + WordsFilterSettingsView.buildHelperText(getExcludedWords(), getExcludeMode());
            text += separation + Logger.wrapTags(Logger.truncateWithEllipsis(wordsExcludeText, maxLength), "b", R.color.colorDarkGray);
        }

        // maxLength limits each word list, before the markup is added; the header is not counted.
        return header + text;
    }

    public boolean hasConnections() {
        // Goes through getConnectionState, so a set holding code 1 is emptied first and reported
        // as no connections.
        return !getConnectionState().states.isEmpty();
    }

    public String describeConnections(String separation, int maxLength) {
        Context context = App.getAppContext();
        if (!hasConnections())
            return context.getString(R.string.Connected);

        ChatChannelInfo.ConnectionState connections = getConnectionState();

        return Logger.styledString(R.string.Connected, "u", R.color.colorDarkGray)
                + separation + Logger.wrapTags(Logger.truncateWithEllipsis(ActiveWhenSettingsView.joinConnectionLabels(connections.states), maxLength), "b", R.color.colorDarkGray);
    }

    @Override
    public boolean equals(Object object) {
        // Only ids are compared, so two channels with different filters but the same id are equal.
        return (object instanceof ChatChannelInfo) && id == ((ChatChannelInfo) object).getId();
    }

    private static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter, as on a device without Bluetooth, counts as not connected.
        if (adapter == null)
            return false;

        // Requires Bluetooth to be on and the headset profile to be connected.
        return adapter.isEnabled() &&
            adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    private static boolean isWiredHeadsetConnected() {
        Context context = App.getAppContext();
        // From API 23 the output device list is scanned for wired headphones or a wired headset;
        // older versions fall back to isWiredHeadsetOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_ALL);
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        return true;
                    }
                }
            }
            return false;
        }
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // noinspection deprecation
        return manager.isWiredHeadsetOn();
    }
}
