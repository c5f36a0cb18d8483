/*
 * ChatGroup holds one conversation record (account, tag, id, name, type, pin, visibility and
 * archive flags, and a list of ChatChannelInfo actions), plus static helpers that find, add,
 * remove and load these records in plain lists. Two records are equal when accountId and id match;
 * the list lookups also accept a match by name for group conversations (type 2). loadConversations
 * reads the stored list, drops entries with null key fields, adds the four general conversations
 * if missing, prunes old ones and saves when something was added. updateConversation merges the
 * chat from a MatchRule into the DbClient list and sends it back.
 */
package com.lorrovex;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable: updateTime and updatePriority are transient, so they are not written and come back
 * as 0 after loading.
 */
public class ChatGroup implements Serializable {
    /**
     * The no-arg constructor sets these strings to "", so the contentEquals calls in the lookups
     * below do not meet null on records built in code.
     */
    String accountId;
    String tag;
    public transient long updateTime;
    String id;
    String name;
    int type;
    boolean pinned;
    boolean visible;
    List<ChatChannelInfo> actions;
    boolean archived;
    /**
     * Holds the scaled value from setTimestamp, not the raw post time.
     */
    private long timestamp;
    static final long serialVersionUID = 1;
    public transient int updatePriority;

    /**
     * Gives type 0 (neither private nor group) and timestamp 0; findByTag and findOrCreateGeneral
     * return such a record, with an empty id, when nothing matches.
     */
    public ChatGroup() {
        accountId = "";
        tag = "";
        id = "";
        name = "";
        pinned = false;
        visible = true;
        actions = new ArrayList<>();
        archived = false;
    }

    /**
     * this() runs first so actions is a list and tag is "" rather than null.
     */
    public ChatGroup(String account, String conversationId, String name, int type) {
        this();
        this.accountId = account;
        this.id = conversationId;
        this.name = name;
        this.type = type;
    }

    public ChatGroup(String account, String tag, String conversationId, String name, int type) {
        this();
        this.accountId = account;
        this.tag = tag;
        this.id = conversationId;
        this.name = name;
        this.type = type;
    }

    /**
     * True for the ID_GENERAL_PRV and ID_GENERAL_GRP records made by loadConversations and
     * findOrCreateGeneral.
     */
    public boolean isGeneral() {
        //this type has a conventional name
        return id.startsWith("ID_GENERAL");
    }

    public boolean isPrivate() {
        //if yes this is  a conversation with a contact
        return type == 1;
    }
    public boolean isGroup() {
        //is a group conversation or a chat channel where to notify messages
        return type == 2;
    }

    /**
     * Counts actions with code 1 and returns as soon as it sees a second one; an empty or
     * single-action list gives false.
     */
    public boolean hasMultipleNotifyActions() {
        int count = 0;
        for (ChatChannelInfo action : actions) {
            if (!action.hasAction(1)) continue;
            count++;
            if (count > 1) return true;
        }
        return false;
    }

    /**
     * An action with both code 2 and code 4 is counted once.
     */
    public boolean hasMultiplePlayActions() {
        int count = 0;
        for (ChatChannelInfo action : actions) {
            if (!action.hasAction(2) && !action.hasAction(4)) continue;
            count++;
            if (count > 1) return true;
        }
        return false;
    }

    public boolean hasMultipleMarkReadActions() {
        int count = 0;
        for (ChatChannelInfo action : actions) {
            if (!action.hasAction(8)) continue;
            count++;
            if (count > 1) return true;
        }
        return false;
    }

    /**
     * Each action is named by the first kind it matches, in the order 1, then 2 or 4, then 8, so
     * an action with codes 1 and 8 is named only as notifications; setShowId(true) is set when
     * another action has the same kind, and actions with none of these codes keep their name.
     */
    public void updateActionNames() {
        Context context = App.getAppContext();
        boolean multi_notify = hasMultipleNotifyActions();
        boolean multi_play = hasMultiplePlayActions();
        boolean multi_mark_read = hasMultipleMarkReadActions();
        for (ChatChannelInfo action : actions) {
            if (action.hasAction(1)) {
                action.setName(context.getString(R.string.Notifications));
                action.setShowId(multi_notify);
            }
            else if (action.hasAction(2) || action.hasAction(4)) {
                action.setName(context.getString(R.string.Play_messages));
                action.setShowId(multi_play);
            }
            else if (action.hasAction(8)) {
                action.setName(context.getString(R.string.Mark_as_read));
                action.setShowId(multi_mark_read);
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * General conversations are scaled by 10, pinned ones by 8, others kept; e.g. postTime 1000
     * stores 10000, 8000 or 1000. The id and pinned flag must be set before this call for the
     * scaling to apply.
     */
    public void setTimestamp(long postTime) {
        if (id.startsWith("ID_GENERAL")) postTime *= 10;
        else if (pinned) postTime *= 8;
        this.timestamp = postTime;
    }

    /**
     * Integer division truncates: with days = 14, an age of 14 days and 23 hours gives 14, which
     * is not greater than 14, so 15 whole days are needed. A scaled timestamp larger than now
     * gives a negative age and never counts as old.
     */
    public boolean isOlderThanDays(int days, long now) {
        final long DAY_MILLIS = 86400000;
        return ((now - timestamp) / DAY_MILLIS) > days;
    }

    /**
     * Null when there are no actions.
     */
    public ChatChannelInfo getFirstAction() {
        if (actions.isEmpty()) return null;
        else return actions.get(0);
    }

    /**
     * Returns the first action with this id, or null.
     */
    public ChatChannelInfo findActionById(long actionID) {
        for (ChatChannelInfo action : actions) {
            if (action.getId() != actionID) continue;
            return action;
        }
        return null;
    }

    public boolean allActionsMutedAt(long now) {
        for (ChatChannelInfo action : actions) {
            if (!action.isAfter(now)) return false;
        }
        // An empty list gives false here, while allActionsMutedIndefinitely gives true for an empty list.
        return !actions.isEmpty();
    }

    /**
     * Starts from Long.MAX_VALUE - msNow and keeps the smallest differenceFrom(msNow); with no
     * actions the start value is returned.
     */
    public long getShortestRemainingMute(long msNow) {
        long actionTime = Long.MAX_VALUE - msNow;
        for (ChatChannelInfo action : actions) {
            if (action.differenceFrom(msNow) < actionTime) actionTime = action.differenceFrom(msNow);
        }
        return actionTime;
    }

    /**
     * True only when every action reports isNever.
     */
    public boolean allActionsMutedIndefinitely() {
        for (ChatChannelInfo action : actions) {
            if (!action.isNever()) return false;
        }
        return true;
    }

    /**
     * Applies the same time and notify flag to every action.
     */
    public void setActionsTime(long time, boolean notifyEnabled) {
        for (ChatChannelInfo action : actions) {
            action.setTimestamp(time);
            action.setNotifyEnabled(notifyEnabled);
        }
    }

    /**
     * actionId -1 resets every action; otherwise only actions with that id get timestamp 0.
     */
    public void resetActions(long actionId) {
        for (ChatChannelInfo action : actions) {
            if (actionId == -1 || (action.getId() == actionId)) {
                action.setTimestamp(0);
            }
        }
    }

    /**
     * Matches by id and account first (skipped when the id is empty), then for type 2 by name and
     * account among type 2 entries only. When nothing matches and add is true, the given object
     * itself is appended, so later changes through the returned reference change the list element.
     */
    public static ChatGroup findOrAddConversation(ChatGroup conversation, List<ChatGroup> list, boolean add) {
        //here we search the conversation in the list
        //first in the expected way
        if (!conversation.id.isEmpty()) {
            for (ChatGroup c : list) {
                if (!conversation.id.contentEquals(c.id)) continue;
                if (!conversation.accountId.contentEquals(c.accountId)) continue;
                return c;
            }
        }
        //additional search by name for group conversations
        if (conversation.type == 2) {
            for (ChatGroup grp : list) {
                if (grp.type != 2) continue;
                if (!conversation.name.contentEquals(grp.name)) continue;
                if (!conversation.accountId.contentEquals(grp.accountId)) continue;
                return grp;
            }
        }
        if (add) list.add(conversation);
        //note that in this case it is impossible to know if the given conversation was find or added
        return conversation;
    }

    /**
     * Uses the same two matching rules as findOrAddConversation, without adding.
     */
    public static boolean containsConversation(ChatGroup conversation, List<ChatGroup> list) {
        //here we search for the conversation in the list
        //first in the expected way
        if (!conversation.id.isEmpty()) {
            for (ChatGroup c : list) {
                if (!conversation.id.contentEquals(c.id)) continue;
                if (!conversation.accountId.contentEquals(c.accountId)) continue;
                return true;
            }
        }
        //additional search by name for group conversations
        if (conversation.type == 2) {
            for (ChatGroup grp : list) {
                if (grp.type != 2) continue;
                if (!conversation.name.contentEquals(grp.name)) continue;
                if (!conversation.accountId.contentEquals(grp.accountId)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first match is removed; duplicates stay in the list. With an empty id the first
     * loop skips every entry and only the name rule can remove.
     */
    public static void removeConversation(ChatGroup conversation, List<ChatGroup> list) {
        //here we search for the conversation in the list
        //we use the same mechanism of findOrAdd
        for (int i = 0; i < list.size(); i++) {
            ChatGroup c = list.get(i);
            if (conversation.id.isEmpty()) continue;
            if (!conversation.id.contentEquals(c.id)) continue;
            if (!conversation.accountId.contentEquals(c.accountId)) continue;
            list.remove(i);
            return;
        }
        //additional search by name for group conversations
        if (conversation.type == 2) {
            for (int i = 0; i < list.size(); i++) {
                ChatGroup grp = list.get(i);
                if (grp.type != 2) continue;
                if (!conversation.name.contentEquals(grp.name)) continue;
                if (!conversation.accountId.contentEquals(grp.accountId)) continue;
                list.remove(i);
                return;
            }
        }
    }

    /**
     * Tag, id and name are copied from the matched chat before setTimestamp, because the scaling
     * reads the id prefix and the pinned flag of the list entry.
     */
    public static void updateConversation(MatchRule match, DbClient db) {
        //here we find the conversation related to the notification and update it.
        ChatGroup matched = match.getChatGroup();
        ChatGroup conversation = ChatGroup.findOrAddConversation(matched, db.getChats(), true);
        //in this point the conversation may be NEW, we use this boolean
        //to possibly notify the listener
        boolean newConversation = conversation.tag.isEmpty();
        //now conversation has been found or created, we update its information to be more precise
        conversation.tag = matched.tag;
        conversation.id = matched.id;
        conversation.name = matched.name;
        conversation.setTimestamp(match.getPostTime());
        db.sendChat(conversation, 0);
        if (newConversation) {
            try {
                db.refresh();
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        Logger.logDebug("", "updateChat: " + match.getPackageName() + "/" + conversation.id);
    }

    /**
     * Returns a fresh empty ChatGroup, not null, when nothing matches; callers can tell by its
     * empty id.
     */
    public static ChatGroup findByTag(String account, String tag, List<ChatGroup> list) {
        //using this tag we search for the conversation
        for (ChatGroup conv : list) {
            if (!tag.contentEquals(conv.tag)) continue;
            if (!account.contentEquals(conv.accountId)) continue;
            return conv;
        }
        return new ChatGroup();
    }

    /**
     * When no record matches, an ID_GENERAL id gets a new record (tag and id equal to the id,
     * empty name, type 1 for ID_GENERAL_PRV, else 2) that is not added to the list.
     */
    public static ChatGroup findOrCreateGeneral(String account, String id, List<ChatGroup> list) {
        for (ChatGroup conv : list) {
            if (!id.contentEquals(conv.id)) continue;
            if (!account.contentEquals(conv.accountId)) continue;
            return conv;
        }
        if (id.startsWith("ID_GENERAL")) {
            return new ChatGroup(account, id, id, "", id.contentEquals("ID_GENERAL_PRV") ? 1 : 2);
        } else return new ChatGroup();
    }

    /**
     * Unlike findByTag, returns null when nothing matches.
     */
    public static ChatGroup findByName(String account, String name, List<ChatGroup> list) {
        //using this contact name we search for the corresponding conversation
        for (ChatGroup conv : list) {
            if (!name.equals(conv.name)) continue;
            if (!account.equals(conv.accountId)) continue;
            return conv;
        }
        return null;
    }

    /**
     * Only account, tag, id, name and type are carried over; pinned, actions and timestamp take
     * constructor defaults.
     */
    public static ChatGroup copyWithNormalizedAccount(ChatGroup chat) {
        String account = InstalledApps.getOtherPackage(chat.accountId);
        return new ChatGroup(account, chat.tag, chat.id, chat.name, chat.type);
    }

    /**
     * list.contains uses equals, so a stored general record with the same account and id stops it
     * from being added again, whatever its name.
     */
    public static ArrayList<ChatGroup> loadConversations(FileStore<ArrayList, ChatGroup> store) {
        Context context = App.getAppContext();
        //we load the conversations
        ArrayList<ChatGroup> list = store.load();
        removeInvalidConversations(list);
        //when loading, the general conversations are added if missing
        //(they use the "ID_GENERAL" id prefix)
        boolean changed = false;
        long now = System.currentTimeMillis();
        // Runs on the loaded list before the new actions below are constructed.
        ChatChannelInfo.seedIds(list);
        ChatGroup chat = new ChatGroup("com.whatsapp", "ID_GENERAL_PRV", "ID_GENERAL_PRV", "", 1);
        //general private messages chat
        if(!list.contains(chat)) {
            chat.name = context.getString(R.string.Private_messages);
            // now + 1 is scaled by 10: with now = 1000 this stores 10010, while the second
            // account's general records store 10000.
            chat.setTimestamp(now + 1);
            chat.visible = true;
            // The action is added only when the package is installed; otherwise the general chat
            // has no actions.
            if(InstalledApps.isPackageInstalled(chat.accountId)) {
                ChatChannelInfo action = new ChatChannelInfo(chat, 1);
                chat.actions.add(action);
            }
            chat.updateActionNames();
            list.add(chat);
            changed = true;
        }
        chat = new ChatGroup("com.whatsapp", "ID_GENERAL_GRP", "ID_GENERAL_GRP", "", 2);
        //general group messages chat
        if(!list.contains(chat)) {
            chat.name = context.getString(R.string.Groups_messages);
            chat.setTimestamp(now + 1);
            chat.visible = true;
            if(InstalledApps.isPackageInstalled(chat.accountId)) {
                ChatChannelInfo action = new ChatChannelInfo(chat, 1);
                // Unlike the private general chat, the group action gets no ringtone, vibration
                // level 0 and normal priority.
                action.setRingtone("");
                action.setVibrationLevel(0);
                action.setHighPriority(false);
                chat.actions.add(action);
            }
            chat.updateActionNames();
            list.add(chat);
            changed = true;
        }
        chat = new ChatGroup("com.whatsapp.w4b", "ID_GENERAL_PRV", "ID_GENERAL_PRV", "", 1);
        //general private messages chat
        if(!list.contains(chat)) {
            chat.name = context.getString(R.string.Private_messages);
            chat.setTimestamp(now);
            chat.visible = true;
            if(InstalledApps.isPackageInstalled(chat.accountId)) {
                ChatChannelInfo action = new ChatChannelInfo(chat, 1);
                chat.actions.add(action);
            }
            chat.updateActionNames();
            list.add(chat);
            changed = true;
        }
        chat = new ChatGroup("com.whatsapp.w4b", "ID_GENERAL_GRP", "ID_GENERAL_GRP", "", 2);
        //general group messages chat
        if(!list.contains(chat)) {
            chat.name = context.getString(R.string.Groups_messages);
            chat.setTimestamp(now);
            chat.visible = true;
            if(InstalledApps.isPackageInstalled(chat.accountId)) {
                ChatChannelInfo action = new ChatChannelInfo(chat, 1);
                action.setRingtone("");
                action.setVibrationLevel(0);
                action.setHighPriority(false);
                chat.actions.add(action);
            }
            chat.updateActionNames();
            list.add(chat);
            changed = true;
        }
        // Scans from the end so removals do not shift entries still to be checked. Removals here
        // do not set changed, so they are saved only when a general chat was also added.
        for (int i = list.size() - 1; i >= 0; i--) {
            //scanning the list from the bottom, old conversations are removed
            chat = list.get(i);
            if (chat.isGeneral()) continue;
            //pinned conversations cannot be deleted!
            if (chat.pinned) continue;
            if (chat.isOlderThanDays(14, now)) {
                list.remove(chat);
            }
        }
        if(changed) store.save(list);
        return list;
    }

    /**
     * Walks backwards for the same reason; entries that are null or have a null accountId, tag or
     * id are dropped, and the logged size is taken after removal. A null name is not checked.
     */
    private static void removeInvalidConversations(List<ChatGroup> list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            ChatGroup conversation = list.get(i);
            if (conversation == null) {
                list.remove(i);
                Logger.logError(new Exception("checkNullity: " + list.size()));
                continue;
            }
            if (conversation.accountId == null || conversation.tag == null || conversation.id == null) {
                list.remove(i);
                Logger.logError(new Exception("checkNullity: " + list.size()));
            }
        }
    }

    /**
     * Rewrites the two general names from the current string resources and sends each record with
     * 1; other records are left alone.
     */
    public static void refreshGeneralNames(DbClient db) {
        Context context = App.getAppContext();
        for (ChatGroup chat : db.getChats()) {
            if (chat.id.contentEquals("ID_GENERAL_PRV")) {
                chat.name = context.getString(R.string.Private_messages);
                db.sendChat(chat, 1);
                continue;
            }
            if (chat.id.contentEquals("ID_GENERAL_GRP")) {
                chat.name = context.getString(R.string.Groups_messages);
                db.sendChat(chat, 1);
            }
        }
    }

    /**
     * Only accountId and id are compared; name, tag and type are ignored, which is what
     * list.contains relies on in loadConversations.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof ChatGroup) {
            if(this.accountId.contentEquals(((ChatGroup) o).accountId)) {
                if(this.id.contentEquals(((ChatGroup) o).id)) return true;
            }
        }
        return false;
    }
}
