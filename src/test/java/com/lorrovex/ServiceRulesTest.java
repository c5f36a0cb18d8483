package com.lorrovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.Consumer;

/** The rules the service's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest extends ServiceFixture {
    @Test
    public void nothingIsRecordedWhileSwitchedOff() {
        db.getSettings().setEnabled(false);
        db.sendSettings();
        start();
        post("ann", chat("Ann", t, "Ann", "hi"), t);
        assertEquals("[]", history("WTS_"));
        assertNull(stored("+15550100"));
    }

    /** An icon saved under a number is found under its contact once known, whatever the contact's id holds. */
    @Test
    public void contactsRefreshFindsPhoneKeyedIconsAndClosesItsCursors() throws Exception {
        // The number is stored formatted; the icon file below carries only its digits.
        contacts.set(0, new String[]{"Ann", "+1 555-0100"});
        Contacts.handedOut.clear();
        Contact.refreshContacts();
        File icon = new File(app.getDir("icons_contacts", 0), "ncidp_15550100-20000");
        assertTrue(icon.createNewFile());
        MatchRule fromAnn = new MatchRule();
        fromAnn.setDisplayName("Ann");
        // The record is prepared before its icon key is taken.
        fromAnn.setText("");
        fromAnn.prepare();
        assertNotNull(new BitmapsManager().getIconFilesById().get(BitmapsManager.getIconKey(fromAnn)));
        // A second refresh with no contacts; every cursor handed out over both refreshes must be
        // closed.
        contacts.clear();
        Contact.refreshContacts();
        assertTrue(Contacts.handedOut.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void plainDuplicatesAndReposts() {
        start();
        post("dup", plain("Ann", "a", t), t);
        post("dup", plain("Ann", "a", t), t + 500); // the same again
        post("dup", plain("Ann", "b", t), t + 1000); // same time, new text within 2 s: a message
        post("dup", plain("Ann", "c", t), t + 5000); // later: a repost of the chat
        post("dup", plain("Ann", "d", t), t + 5100); // and so are the next ones
        post("dup", plain("Ann", "e", t + 6000), t + 6000);
        assertEquals("[a, b, e]", history("WTS_"));
    }

    @Test
    public void summaryLinesFillInAMissedMessage() {
        NotificationHistory history = new NotificationHistory(db, new VibrationPatterns(app, db), null, "T_");
        // The chat shows "one" and then "three". The summary holds a photo line between them,
        // which is filled in at its place.
        history.onNotificationPosted(sbn("ann", chat("Ann", t, "Ann", "one"), t));
        history.onNotificationPosted(sbn("ann", chat("Ann", t, "Ann", "one", "Ann", "three"), t + 10));
        history.postSimple(sbn(null, plain("Ann", "3 messages", t).setStyle(new NotificationCompat.InboxStyle()
                .addLine("one").addLine("📷 Photo").addLine("three")), t + 20));
        assertEquals("[one, 📷 Photo, three]", history("T_"));
        // a group titled with characters that mean something in a pattern; a line already held adds nothing
        Notification group = chat("C++ (fans)", t + 30, "Bob", "hi all", "Carl", "me too").build();
        group.extras.putCharSequence(Notification.EXTRA_TITLE, "C++ (fans)");
        // A group chat notification from the watched package.
        history.onNotificationPosted(new StatusBarNotification(WA, WA, 1, "cpp", 10001, 0, 0, group, Process.myUserHandle(), t + 30));
        // Summary lines read "sender @ group: text". Only the photo line is new here.
        history.postSimple(sbn(null, plain("WhatsApp", "2 messages", t).setStyle(new NotificationCompat.InboxStyle()
                .addLine("Bob @ C++ (fans): hi all").addLine("Bob @ C++ (fans): 📷 Photo").addLine("Carl @ C++ (fans): me too")), t + 40));
        assertEquals("[one, 📷 Photo, three, hi all, 📷 Photo, me too]", history("T_"));
    }

    @Test
    public void chatIsUpdatedAtMostOncePerMinute() {
        start();
        post("ann", chat("Ann", t, "Ann", "a"), t);
        post("ann", chat("Ann", t + 30000, "Ann", "b"), t + 30000);
        assertEquals(t, stored("+15550100").getTimestamp());
        post("ann", chat("Ann", t + 61000, "Ann", "c"), t + 61000);
        assertEquals(t + 61000, stored("+15550100").getTimestamp());
    }

    @Test
    public void historyKeepsTheNewestSevenReadMessagesOfAChat() {
        start();
        // Eighteen entries alternate sender and text: nine messages, m0 to m8. The newest seven
        // are m2 to m8.
        String[] messages = new String[18];
        for (int i = 0; i < 18; i++)
            messages[i] = i % 2 == 0 ? "Ann" : "m" + i / 2;
        post("ann", chat("Ann", t, messages), t);
        assertEquals("[m2, m3, m4, m5, m6, m7, m8]", history("WTS_"));
    }

    @Test
    public void unknownChatFallsBackToTheGeneralChatOfItsKind() {
        start();
        // The general chat is pinned, so the unlisted chat is shown through it.
        pinGeneral(true);
        post("ann", chat("Ann", t, "Ann", "hi").setLargeIcon((Bitmap) null), t); // no icon: the chat is not listed
        assertNotNull(shown("Ann"));
    }

    @Test
    public void actionConditions() {
        assertEquals("true true", matches(action -> { }));
        // Ann is among the contacts and Bob is not.
        assertEquals("true false", matches(action -> action.setContacts(Arrays.asList(new Contact("MContact.all_my_contacts")))));
        assertEquals("false true", matches(action -> action.setContacts(Arrays.asList(new Contact("MContact.all_non_my_contacts")))));
        assertEquals("true false", matches(action -> action.setContacts(Arrays.asList(new Contact("+15550100", "Ann")))));
        // The array is indexed by Calendar day constants: index 2 is Calendar.MONDAY, and index 0
        // is unused.
        assertEquals("true false", matches(action -> action.setWeekdays(new boolean[]{false, false, true, false, false, false, false, false})));
        assertEquals("true false", matches(action -> {
            TimeRange range = new TimeRange();
            // 09:00–12:00 takes Ann's 10:00 note and not Bob's 22:00 photo.
            range.setStart(9, 0);
            range.setEnd(12, 0);
            action.setAllDay(false);
            action.getTimeRanges().add(range);
        }));
        assertEquals("false true", matches(action -> action.disableMessageType(1)));
        // "Lunch" matches "lunch": case is ignored.
        assertEquals("true false", matches(action -> action.setIncludedWords(Arrays.asList("lunch", "dinner")))); // any
        assertEquals("false false", matches(action -> {
            action.setIncludedWords(Arrays.asList("lunch", "dinner"));
            action.setIncludeMode(0); // every word
        }));
        // Excluded only when every word is present; "noon" alone is not enough.
        assertEquals("true true", matches(action -> action.setExcludedWords(Arrays.asList("noon", "dinner")))); // every
        assertEquals("false true", matches(action -> {
            action.setExcludedWords(Arrays.asList("noon", "dinner"));
            action.setExcludeMode(0); // any word
        }));
        // Condition 2 fails until a wired headset is an output device. After that, condition 3
        // still waits for a Bluetooth headset.
        assertEquals("false false", matches(action -> action.getConnectionState().states.add(2)));
        shadowOf(app.getSystemService(AudioManager.class)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        assertEquals("true true", matches(action -> action.getConnectionState().states.add(2)));
        assertEquals("false false", matches(action -> action.getConnectionState().states.add(3)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(1, 2); // headset connected
        assertEquals("true true", matches(action -> action.getConnectionState().states.add(3)));
    }

    @Test
    public void cancellerRules() {
        start();
        // The summary is removed once 2 s pass with no chat notification beside it.
        post(null, plain("WhatsApp", "2 messages", t), t); // a summary alone goes 2 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[]", activeKeys().toString());
        StatusBarNotification team = post("team", chat("Team", t, "Bob", "hi"), t);
        post("team", chat("Team", t, "Bob", "hi"), t + 500); // the same again: removed
        // The later summary stays, because the team chat's notification is still active.
        StatusBarNotification summary = post(null, plain("WhatsApp", "2 messages", t), t + 600); // stays beside a chat's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(team.getKey(), summary.getKey()), activeKeys());
    }

    @Test
    public void fileAppAndClickSettings() throws Exception {
        start();
        pinGeneral(false);
        handles(Intent.ACTION_VIEW, null);
        File images = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images");
        images.mkdirs();
        post("ann", chat("Ann", t, "Ann", "📷 Photo"), t);
        // The photo is saved after the notification arrives. It is found only after a second has
        // passed.
        assertTrue(new File(images, "IMG-1.jpg").createNewFile()); // the watched app saves the photo
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // then it is looked for
        tap(button("Ann", "Open"));
        // The space in the folder name is encoded as %20 in the content URI.
        assertEquals("content://com.lorrovex.provider/external/WhatsApp/Media/WhatsApp%20Images/IMG-1.jpg",
                shadowOf(app).getNextStartedActivity().getDataString());

        db.getSettings().setNotificationClickMode(0); // when I tap a notification: keep the chat's
        db.sendSettings();
        StatusBarNotification watched = post("ann", chat("Ann", t + 1000, "Ann", "hi"), t + 1000);
        // With click mode 0, tapping leaves the watched notification in place.
        tap(shown("Ann").contentIntent);
        assertTrue(activeKeys().contains(watched.getKey()));

        // when I open the app: clear its notifications (the default)
        post("ann", chat("Ann", t + 2000, "Ann", "hi again"), t + 2000);
        // The open request names the watched package, whose notifications are then cleared.
        Robolectric.buildActivity(OpenerActivity.class, new Intent(app, OpenerActivity.class)
                .setAction("com.lorrovex.ACTION_APP_OPEN_REQUEST").putExtra("MyBroadcastReceiver.EXTRA_PACK", WA)).create();
        deliver();
        assertEquals("[]", activeKeys().toString());
        assertNull(shown("Ann"));
    }

    /** Whether an action so set takes Ann's Monday 10:00 lunch note, then Bob's Sunday 22:00 photo. */
    private String matches(Consumer<ChatChannelInfo> setup) {
        ChatChannelInfo action = new ChatChannelInfo(new ChatGroup(), 1);
        setup.accept(action);
        NotificationHistory history = new NotificationHistory(db, new VibrationPatterns(app, db), null, "C_");
        Calendar time = Calendar.getInstance();
        // Calendar.set keeps the current seconds and milliseconds. 1 January 2024 is a Monday and
        // 7 January a Sunday.
        time.set(2024, Calendar.JANUARY, 1, 10, 0);
        long monday = time.getTimeInMillis();
        time.set(2024, Calendar.JANUARY, 7, 22, 0);
        MatchRule ann = history.buildRecord(sbn("ann", plain("Ann", "Lunch at noon", monday), monday));
        MatchRule bob = history.buildRecord(sbn("bob", plain("Bob", "📷 Photo", time.getTimeInMillis()), time.getTimeInMillis()));
        return action.matches(ann) + " " + action.matches(bob);
    }
}
