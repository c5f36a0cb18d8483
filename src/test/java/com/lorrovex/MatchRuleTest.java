package com.lorrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the data layer's jobs rest on: the message record, DbManager's chat update rule, FileStore. */
@RunWith(RobolectricTestRunner.class)
public class MatchRuleTest {
    final Context context = RuntimeEnvironment.getApplication();

    static MatchRule record(String tag, String title, String sender, String text) {
        MatchRule r = new MatchRule();
        r.setPackageName("com.whatsapp");
        r.setTag(tag);
        r.setDisplayName(title);
        r.setSenderKey(sender);
        r.setText(text);
        r.prepare();
        return r;
    }

    @Test
    public void typeComesFromALeadingMediaMarker() {
        String[] markers = {"🎤", "🎵", "📷", "💟", "🎥", "👤", "📌", "📄"};
        for (int i = 0; i < markers.length; i++)
            assertEquals(i + 2, record("t", "Ann", "", markers[i] + " 0:05").getType());
        // A marker not at the start leaves the plain type 1.
        assertEquals(1, record("t", "Ann", "", "listen 🎤").getType());
        assertFalse(record("t", "Ann", "", "🎤 0:05").isTts());
        assertTrue(record("t", "Ann", "", "📷 Photo").hasMediaFile());
        // A sticker has a media type but no media file.
        assertFalse(record("t", "Ann", "", "💟 Sticker").hasMediaFile());
    }

    @Test
    public void privateAndGroupRecordsMapToTheChatIdAndIconKeyTheLoaderUses() {
        MatchRule own = record("ann@s", "Ann", "", "hi");
        MatchRule direct = record("ann@s", "Ann", "Ann", "hi");
        MatchRule group = record("fam@g.us", "Family", "Bob", "hi");
        assertTrue(own.isPrivateChat() && direct.isPrivateChat());
        assertFalse(group.isPrivateChat());
        assertEquals("", direct.getPrefix());
        assertEquals("Bob @ Family", group.getPrefix());
        assertEquals("Bob", group.getSender().getName());

        ChatGroup chat = direct.getChatGroup();
        ChatGroup stored = new ChatGroup("com.whatsapp", "x", "Ann", 1);
        // The loader's id assignment makes the stored chat equal to the one the record derives.
        DbManager.assignChatIds(Arrays.asList(stored));
        assertEquals(stored, chat);
        assertTrue(chat.isPrivate());
        // The icon key is the chat id made safe as a file name.
        assertEquals(BitmapsManager.sanitizeFileName(chat.id), BitmapsManager.getIconKey(direct));
        ChatGroup groupChat = group.getChatGroup();
        assertEquals(new ChatGroup("com.whatsapp", "fam@g.us", "Family", 2), groupChat);
        assertEquals("Family", groupChat.name);
        assertEquals(BitmapsManager.sanitizeFileName(groupChat.id), BitmapsManager.getIconKey(group));
    }

    @Test
    public void equalityAndCopies() {
        MatchRule a = record("t", "Family", "Bob", "hi");
        MatchRule otherSender = record("t", "Family", "Carl", "hi");
        MatchRule otherTitle = record("t", "Fam", "Bob", "hi");
        // isEquivalent compares the title but not the sender; isSameAs compares the sender but not
        // the title.
        assertTrue(a.isEquivalent(otherSender) && !a.isSameAs(otherSender));
        assertTrue(a.isSameAs(otherTitle) && !a.isEquivalent(otherTitle));
        // The sender is part of the id.
        assertNotEquals(a.getId(), otherSender.getId());
        assertTrue(a.matchesOwnerKey("com.whatsapp:t"));

        a.mediaFile = new File("voice.opus");
        a.pendingAlert = true;
        a.setFlagged(1);
        MatchRule copy = (MatchRule) Logger.deepCopy(a);
        // The copy drops the media file but keeps the flags, id and prefix.
        assertNull(copy.mediaFile);
        assertTrue(copy.pendingAlert && copy.isFlagged(1) && copy.isUnread());
        assertEquals(a.getId(), copy.getId());
        assertEquals("Bob @ Family", copy.getPrefix());
        copy.setFlagged(8);
        // Flag 8 marks the record read; flag 1 leaves it unread.
        assertFalse(copy.isUnread());
    }

    @Test
    public void lowerPriorityChatUpdateIsDroppedUnlessOneSecondNewer() throws Exception {
        DataLayerTest.newProcess();
        DbClient editor = DataLayerTest.client(35, 35, null);
        DbClient other = DataLayerTest.client(35, 35, null);
        ChatGroup chat = new ChatGroup("com.whatsapp", "t", "t", "", 2);
        editor.getChats().add(chat);
        String[] names = {"First", "Dropped", "Same priority", "Newer"};
        int[] priorities = {5, 0, 5, 0};
        // Worked order: First (priority 5), then Dropped at 999 ms with priority 0, lower and
        // under a second newer, so ignored; Same priority at 0 ms, accepted; Newer with priority 0
        // a full 1000 ms later, accepted.
        long[] delays = {0, 999, 0, 1000};
        String[] seen = {"First", "First", "Same priority", "Newer"};
        for (int i = 0; i < names.length; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(delays[i]));
            chat.name = names[i];
            editor.sendChat(chat, priorities[i]);
            // The update has to reach the other client before it is checked.
            DataLayerTest.roundTrip();
            assertEquals(seen[i], ChatGroup.findByTag("com.whatsapp", "t", other.getChats()).name);
        }
    }

    @Test
    public void fileStoreFallsBackToItsDefault() throws Exception {
        FileStore<ArrayList, ChatGroup> chats = new FileStore<>("T_DB", ArrayList.class, ChatGroup.class, new ArrayList<>());
        File file = new File(context.getFilesDir(), "T_DB");
        assertTrue(chats.load().isEmpty() && file.exists());     // missing: default written

        FileStore<ArrayList, String> words = new FileStore<>("T_DB", ArrayList.class, String.class, new ArrayList<>());
        words.save(new ArrayList<>(List.of("x")));
        assertTrue(chats.load().isEmpty());                        // wrong type: default, and written
        assertTrue(DataLayerTest.logged("Crashlytics", "DBIOList: wrong type! - T_DB"));
        // The chat store's fallback overwrote the string list, so an empty list comes back.
        assertTrue(words.load().isEmpty());

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("junk".getBytes());
        }
        assertTrue(chats.load().isEmpty());                        // unreadable: default, file kept
        assertEquals("junk", DataLayerTest.read(file));
    }
}
