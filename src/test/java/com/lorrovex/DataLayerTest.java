package com.lorrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.Switch;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data layer's jobs: sharing through DbClient/DbManager, chat list upkeep, logging. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86400000L;
    final Context context = RuntimeEnvironment.getApplication();

    /** Each test is a new process: its first client starts a DbManager that loads the stored files. */
    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    /**
     * Clears the static DbManager singleton by reflection, so the next client builds a new manager
     * from the stored files instead of reusing the old one's memory.
     */
    static void newProcess() throws Exception {
        Field instance = DbManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target object.
        instance.set(null, null);
    }

    @After
    public void loggingOff() {
        // The flag is static and outlives the test, so it is switched off here for the tests that
        // follow.
        Logger.loggingEnabled = false;
    }

    /**
     * A null changes list means the client's change callbacks are dropped. Waiting for init keeps
     * tests from reading settings or chats before the manager's first reply.
     */
    static DbClient client(int priorityFlags, int reportFlags, List<Boolean> changes) {
        DbClient db = new DbClient(b -> { if (changes != null) changes.add(b); }, priorityFlags, reportFlags);
        Wait.until(db::isInitialized);
        return db;
    }

    /** Waits until the DbManager has handled every message sent before. */
    static void roundTrip() {
        Logger.FlagHolder done = new Logger.FlagHolder(false);
        // A Handler works through its queue in order, so once this message sets the flag,
        // everything sent earlier has been handled.
        Message.obtain(DbManager.getHandler(), 13, done).sendToTarget();
        Wait.until(done::get);
    }

    @Test
    public void changesReachTheClientsThatAskAndTheNextProcess() throws Exception {
        List<Boolean> screen = new ArrayList<>(), service = new ArrayList<>(), widgets = new ArrayList<>();
        // Flag sums: 35 = 32 + 2 + 1, 34 = 32 + 2, 50 = 32 + 16 + 2.
        DbClient main = client(35, 35, screen);        // as MainActivity
        DbClient listener = client(34, 35, service);   // as the notification service
        DbClient provider = client(50, 50, widgets);   // as WidgetProvider

        main.getSettings().setEnabled(true);
        main.sendSettings();
        ChatGroup family = new ChatGroup("com.whatsapp", "fam@g.us", "fam@g.us", "Family", 2);
        family.setTimestamp(System.currentTimeMillis());
        listener.getChats().add(family);
        listener.sendChat(family, 0);
        provider.getWidgets().add(new WidgetProvider.WidgetBinding(7, family, -1));
        provider.sendWidgets();
        roundTrip();

        assertTrue(listener.getSettings().isEnabled() && provider.getSettings().isEnabled());
        assertTrue(ChatGroup.containsConversation(family, main.getChats()));
        assertTrue(ChatGroup.containsConversation(family, provider.getChats()));
        assertNull(main.getWidgets());                       // flags without 16
        assertEquals(Arrays.asList(true, false), screen);    // init, then the chat
        assertEquals(Arrays.asList(true, false), service);   // init, then the settings
        assertEquals(Arrays.asList(false, false), widgets);  // no flag 1: settings and chat only

        // From here on, everything the new client reads came from what the first manager saved.
        newProcess();
        // 51 = 32 + 16 + 2 + 1. The 16 bit is what lets getWidgetById find binding 7 below.
        DbClient next = client(51, 1, null);
        assertTrue(next.getSettings().isEnabled());
        assertEquals("Family", ChatGroup.findByTag("com.whatsapp", "fam@g.us", next.getChats()).name);
        assertEquals("Family", next.getWidgetById(7).chat.name);
    }

    /** A screen turned: the old one's client closes, the new one's opens at once; its changes are still saved. */
    @Test
    public void clientOpenedAsTheLastOneClosesKeepsSaving() throws Exception {
        DbClient old = client(35, 35, null);
        // The cancel and the new client's open are sent back to back, so the manager sees its last
        // client leave and a new one arrive together.
        old.sendCancel();
        DbClient next = client(35, 35, null);
        ChatGroup family = new ChatGroup("com.whatsapp", "Family", "Family", "Family", 2);
        family.setTimestamp(System.currentTimeMillis());
        next.getChats().add(family);
        next.sendChats();
        roundTrip();
        // Reading the chat back after newProcess shows that the save reached storage, not just
        // memory.
        newProcess();
        assertTrue(client(35, 35, null).getChats().stream().anyMatch(chat -> chat.id.equals("Family")));
    }

    @Test
    public void eachDeviceGetsItsOwnUserId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The user id differs when ANDROID_ID differs, so each ChannelIdSet must be built after
        // the id it should reflect.
        String first = new ChannelIdSet().getUserId();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        assertNotEquals(first, new ChannelIdSet().getUserId());
    }

    @Test
    public void clientWithoutInitReplyReportsTimeout() {
        // No Wait here: the test needs the client before its init reply has arrived.
        DbClient late = new DbClient(b -> { }, 35);
        late.setName("late");
        assertFalse(late.isInitialized());
        // 3001 ms with no init reply is enough to make isInitialized throw with the client's name
        // in the message.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
        RuntimeException e = assertThrows(RuntimeException.class, late::isInitialized);
        assertEquals("Init DBClient(late) timeout", e.getMessage());
        // The timeout is not final: once the manager answers, the same client reports itself
        // initialized.
        roundTrip();
        assertTrue(late.isInitialized());
    }

    @Test
    public void chatListKeptUpOnLoadAndOnIncomingMessages() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).installPackage(whatsapp);
        long now = System.currentTimeMillis();
        DbClient setup = client(35, 35, null);
        setup.getSettings().setEnabled(true);
        setup.sendSettings();
        ChatGroup stale = new ChatGroup("com.whatsapp", "old@g.us", "old@g.us", "Old", 2);
        stale.setTimestamp(now - 15 * DAY);                 // purged at the next load
        ChatGroup family = new ChatGroup("com.whatsapp", "fam@g.us", "fam@g.us", "Family", 2);
        family.setTimestamp(now - 14 * DAY - DAY / 2);      // 14.5 days counts as 14: kept
        ChatGroup bob = new ChatGroup("com.whatsapp", "bob-id", "Bob", 1);    // pinned in the editor, no tag yet
        bob.pinned = true;
        setup.getChats().addAll(Arrays.asList(stale, family, bob));
        setup.sendChats();
        roundTrip();

        newProcess();
        MyNotificationListenerService service = Robolectric.buildService(MyNotificationListenerService.class).create().get();
        DbClient seen = client(35, 35, null);
        List<ChatGroup> chats = seen.getChats();
        assertFalse(ChatGroup.containsConversation(stale, chats));
        assertEquals("ncidp_Bob", ChatGroup.findByName("com.whatsapp", "Bob", chats).id);
        for (ChatGroup chat : chats)
            if (chat.isGeneral())
                assertEquals(chat.accountId.equals("com.whatsapp") ? 1 : 0, chat.actions.size());
        // 6 = Family, Bob and four chats the load adds. Old was dropped, and only general chats
        // for com.whatsapp carry an action.
        assertEquals(6, chats.size());

        service.onNotificationPosted(post("alice@s", "Alice", "Alice", "hi", now));
        service.onNotificationPosted(post("bob@s", "Bob", "Bob", "yo", now + 1));
        service.onNotificationPosted(post("fam@g.us", "Family", "Carl", "hello all", now + 2));
        // Family's timestamp reaching now + 2 marks the third post as stored. The Alice and Bob
        // checks below assume the two earlier posts are stored by then too.
        Wait.until(() -> ChatGroup.findByTag("com.whatsapp", "fam@g.us", seen.getChats()).getTimestamp() == now + 2);
        ChatGroup alice = ChatGroup.findByTag("com.whatsapp", "alice@s", seen.getChats());
        assertEquals("ncidp_Alice", alice.id);
        assertTrue(alice.isPrivate());
        assertEquals("ncidp_Bob", ChatGroup.findByTag("com.whatsapp", "bob@s", seen.getChats()).id);
        assertEquals(7, seen.getChats().size());        // Alice added; Bob and Family refreshed
    }

    /**
     * A title equal to the sender leaves the conversation title null, as in a one-to-one chat. Any
     * other title makes a group conversation. The tag becomes the chat's tag.
     */
    private StatusBarNotification post(String tag, String title, String sender, String text, long time) {
        Notification n = new NotificationCompat.Builder(context, "x")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setLargeIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
                .setStyle(new NotificationCompat.MessagingStyle(new Person.Builder().setName("Me").build())
                        .setConversationTitle(title.equals(sender) ? null : title)
                        .addMessage(text, time, new Person.Builder().setName(sender).build()))
                .build();
        return new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, tag, 0, 0, 0, n, Process.myUserHandle(), time);
    }

    @Test
    public void loggingOnWritesLogFilesAndReachesCrashAndAnalyticsStandIns() throws Exception {
        DbClient settings = client(3, 3, null);     // as SettingsActivity
        // Mode 1 turns logging on. Mode 2, below, turns it off.
        settings.getSettings().setLoggingMode(1);
        settings.sendSettings();
        roundTrip();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter is set only once the screen's data has arrived, so the switch is clicked
        // against loaded state.
        Wait.until(() -> ((RecyclerView) main.findViewById(R.id.rv_chats)).getAdapter() != null);
        ((Switch) main.findViewById(R.id.swi_enabled)).performClick();
        assertTrue(logged("FirebaseAnalytics", "DEB Service state change"));

        // Using the client from a thread other than its own is reported as
        // DBClient.DifferentThreadId, both in the log and in exceptions.txt.
        Thread worker = new Thread(settings::sendSettings);   // a client used off its thread
        worker.start();
        worker.join();
        assertTrue(logged("Crashlytics", "DBClient.DifferentThreadId"));
        File dir = context.getExternalFilesDir(null);
        assertTrue(read(new File(dir, "mylogcat0.txt")).contains("Created com.lorrovex.MainActivity"));
        assertTrue(read(new File(dir, "exceptions.txt")).contains("DBClient.DifferentThreadId"));

        settings.getSettings().setLoggingMode(2);     // logging off: the files stay as they are
        settings.sendSettings();
        roundTrip();
        // A new MainActivity would write "Created ..." if logging were still on. An unchanged size
        // shows it is off.
        long size = new File(dir, "mylogcat0.txt").length();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(size, new File(dir, "mylogcat0.txt").length());
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text) || item.throwable != null && String.valueOf(item.throwable.getMessage()).contains(text))
                return true;
        return false;
    }

    static String read(File file) throws Exception {
        // Decoded with the platform default charset. The checks only look for ASCII text.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
