package com.lorrovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.*;
import android.content.res.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.os.Process;
import android.provider.*;
import android.service.notification.StatusBarNotification;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The service's jobs: the watched app's notifications are posted to it as the system does. */
@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest extends ServiceFixture {
    @Test
    public void messagesBecomeRecordsGroupedIntoChats() {
        start();
        post("ann", chat("Ann", t, "Ann", "hello"), t);
        post("ann", chat("Ann", t, "Ann", "hello", "Ann", "lunch?"), t + 1000);
        // The same messages posted again add no record; the history below holds "lunch?" once.
        post("ann", chat("Ann", t, "Ann", "hello", "Ann", "lunch?"), t + 2000);
        post("team", chat("Team", t, "Bob", "hi all"), t + 3000);
        // Ann's chat is stored under her number from the fake contacts, the group under its tag.
        ChatGroup ann = stored("+15550100"), team = stored("team");
        assertEquals("Ann ann 1", ann.name + " " + ann.tag + " " + ann.type);
        assertEquals("team 2", team.tag + " " + team.type);
        assertEquals("[hello, lunch?, hi all]", history("WTS_"));
        // a new service reloads the saved history and counts only the new message
        controller.destroy();
        start();
        // The repost still carries the three earlier messages; only "bye" may be added, so the
        // reloaded history must not double them.
        post("ann", chat("Ann", t, "Ann", "hello", "Ann", "lunch?", "Ann", "bye"), t + 4000);
        assertEquals("[hello, lunch?, hi all, bye]", history("WTS_"));
    }

    @Test
    public void pinnedChatRunsItsMatchingActions() {
        start();
        ChatGroup general = stored("ID_GENERAL_PRV");
        general.pinned = true;
        general.setActionsTime(t + 60000, false); // muted for a minute, notifications too
        save(general);
        post("ann", chat("Ann", t, "Ann", "hello"), t);
        assertNull(shown("Ann"));
        // t + 61000 is past the mute end at t + 60000, so this one is shown.
        post("ann", chat("Ann", t + 61000, "Ann", "still there?"), t + 61000);
        Notification shown = shown("Ann");
        assertEquals("still there?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(general.actions.get(0).getChannelId(), shown.getChannelId());
        assertEquals("com.lorrovex.ACTION_CHAT_OPEN_REQUEST", shadowOf(shown.contentIntent).getSavedIntent().getAction());
        assertEquals("com.lorrovex.ACTION_CHAT_MARK_READ", shadowOf(button("Ann", "Mark as read")).getSavedIntent().getAction());

        // Ann's own chat, pinned: notify about lunch, mark read unless asked to keep
        ChatGroup ann = stored("+15550100");
        ann.pinned = true;
        ChatChannelInfo notify = new ChatChannelInfo(ann, 1), read = new ChatChannelInfo(ann, 8);
        notify.getIncludedWords().add("lunch");
        read.getExcludedWords().add("keep");
        NotificationChannels.createChatChannel(app, notify, "Ann", WA);
        ann.actions.addAll(Arrays.asList(notify, read));
        save(ann);
        // "lunch" matches the notify action's word, and "keep" is the read action's excluded word,
        // so only the notification happens.
        post("ann", chat("Ann", t + 62000, "Ann", "lunch? keep it"), t + 62000);
        assertEquals(notify.getChannelId(), shown("Ann").getChannelId());
        assertFalse(waSent("read"));
        // No "keep" this time, so the read action fires the watched app's "Mark as read" button.
        post("ann", chat("Ann", t + 63000, "Ann", "lunch now"), t + 63000);
        assertTrue(waSent("read"));
        assertNull(shown("Ann")); // read: this app's notification goes as well
    }

    @Test
    public void ownRepliesAndUnknownButtonsLeaveTheChatsMessagesToItsActions() {
        start();
        pinGeneral(false);
        // ICON + 9 maps to none of the four icon names in setUp, so the service cannot tell what
        // this button is.
        post("ann", chat("Ann", t, "Ann", "hello").addAction(ICON + 9, "Call", wa("call")), t); // no reply field
        assertEquals("hello", shown("Ann").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the user's own reply is a message without a person
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(new Person.Builder().setName("You").build());
        style.addMessage("hello", t, new Person.Builder().setName("Ann").build());
        style.addMessage("lunch?", t + 1, new Person.Builder().setName("Ann").build());
        // A null person marks the user's own reply.
        style.addMessage("sure", t + 2, (Person) null);
        post("ann", plain("Ann", "sure", t + 3).setStyle(style), t + 1000);
        // The shown text is the last message from someone else, not the user's own "sure".
        assertEquals("lunch?", shown("Ann").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[hello, lunch?, sure]", history("WTS_"));
    }

    @Test
    public void pinnedChatsShownOnlyHereHideTheWatchedNotification() {
        start();
        save(pinned("ann", "Ann", true));
        save(pinned("bob", "Bob", false));
        post("ann", chat("Ann", t, "Ann", "hi"), t);
        StatusBarNotification bob = post("bob", chat("Bob", t, "Bob", "hi"), t);
        StatusBarNotification carl = post("carl", chat("Carl", t, "Carl", "hi"), t);
        // Ann's chat is shown only here, so her watched notification was cancelled; Bob's chat is
        // pinned but not only here, and Carl's is not pinned.
        assertEquals(Arrays.asList(bob.getKey(), carl.getKey()), activeKeys());
    }

    @Test
    public void notificationButtonsReachTheService() throws Exception {
        start();
        pinGeneral(false);
        // Without an activity for http links, no link button could be opened.
        handles(Intent.ACTION_VIEW, "http");
        // ICON + 3 is what setUp maps "notification_action_image" to.
        post("ann", chat("Ann", t, "Ann", "📷 Photo").addAction(ICON + 3, "View", wa("photo")), t);
        tap(button("Ann", "Photo"));
        assertTrue(waSent("photo"));
        assertNull(shown("Ann"));

        post("ann", chat("Ann", t + 1000, "Ann", "see www.example.com"), t + 1000);
        tap(button("Ann", "www.example.com"));
        assertEquals("http://www.example.com", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(waSent("read")); // opening the link marks the chat read

        StatusBarNotification watched = post("ann", chat("Ann", t + 2000, "Ann", "call me"), t + 2000);
        tap(shown("Ann").contentIntent);
        assertTrue(waSent("open"));
        assertNull(shown("Ann"));
        assertFalse(activeKeys().contains(watched.getKey())); // "when I tap a notification": clear the chat's
    }

    @Test
    public void widgetUnmuteAndUpdateReachTheService() {
        start();
        // Code that asks ActivityManager whether the service runs will find it.
        running();
        ChatGroup ann = pinned("ann", "Ann", true);
        ann.actions.add(new ChatChannelInfo(ann, 1));
        ann.setActionsTime(t + 3600000, true); // muted for an hour
        save(ann);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        db.getWidgets().add(new WidgetProvider.WidgetBinding(widget, ann, -1));
        db.sendWidgets();
        service.onStartCommand(new Intent(app, MyNotificationListenerService.class).setAction("com.lorrovex.ACTION_WIDGET_UPDATE"), 0, 1);
        BooleanSupplier muted = () -> {
            ImageView icon = widgets.getViewFor(widget).findViewById(R.id.img_on_off);
            return icon != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_mute_on;
        };
        settle(muted);
        // The click starts a command for the service; deliver() runs it.
        widgets.getViewFor(widget).findViewById(R.id.img_on_off).performClick();
        deliver();
        settle(() -> !muted.getAsBoolean());
        // Unmuting resets the action's mute time to 0.
        assertEquals(0, stored("+15550100").actions.get(0).getTimestamp());
    }

    @Test
    public void contactsChangeRenamesTheRecords() {
        start();
        running();
        post("ann", chat("Ann", t, "Ann", "hi"), t);
        // Same number, new name: the record keeps its chat but gets the new contact name.
        contacts.set(0, new String[]{"Annie", "+15550100"});
        app.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        // The change notice reaches ContactsObserver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        deliver(); // the observer started the service with the news
        post("team", chat("Team", t, "Bob", "hi all"), t + 1000); // the history is saved with the next message
        assertEquals("Annie", records("WTS_").get(0).getContactKey());
    }

    @Test
    public void channelsAreKeptInStep() {
        ChannelIdSet settings = db.getSettings();
        ChatChannelInfo general = stored("ID_GENERAL_PRV").actions.get(0);
        String old = general.getChannelId();
        assertTrue(channelIds().containsAll(Arrays.asList(old, settings.getRenotifyChannelId(), settings.getAutoplayChannelId(), settings.getServiceChannelId())));
        // a changed action gets a new channel, as ChatSettingsPage saves it
        general.setVibrationLevel(4);
        NotificationChannels.createChatChannel(app, general, "Private messages", WA);
        assertFalse(channelIds().contains(old));
        // The vibration pattern vibration level 4 gives.
        assertEquals("[0, 1000, 1000, 1000]", Arrays.toString(nm.getNotificationChannel(general.getChannelId()).getVibrationPattern()));
        // the user set its sound to none in the system's settings: the action's own sound comes back
        nm.getNotificationChannel(general.getChannelId()).setSound(null, null);
        NotificationChannels.createChatChannel(app, general, "Private messages", WA);
        assertNotNull(nm.getNotificationChannel(general.getChannelId()).getSound());
        // Saving records the chat's current channel id; the restart below keeps only recorded
        // channels.
        save(stored("ID_GENERAL_PRV"));
        // at the next start the channels no longer recorded go, the recorded ones stay
        nm.createNotificationChannel(new NotificationChannel("stale", "stale", NotificationManager.IMPORTANCE_LOW));
        Set<String> kept = new HashSet<>(channelIds());
        kept.remove("stale");
        // A restart: setUp builds a new store, which removes the "stale" channel.
        tearDown();
        setUp();
        assertEquals(kept, new HashSet<>(channelIds()));

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("EXTRA_SETTINGS", db.getSettings())).setup();
        sync();
        screen.get().findViewById(R.id.tv_perm_notif).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(db.getSettings().getServiceChannelId(), opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        screen.destroy();
    }

    @Test
    public void loggingRequestsAndLogsActivityTransitions() {
        db.getSettings().setLoggingMode(1); // logging on
        db.sendSettings();
        sync();
        start();
        // The activity transition request fails and logs through its failure listener.
        Wait.until(() -> logged("OnFailureListener")); // no Play services here
        Intent detected = new Intent(app, MyNotificationListenerService.class).setAction("com.lorrovex.ACTION_ACTIVITY_DETECTED");
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Arrays.asList(
                new ActivityTransitionEvent(3, 0, SystemClock.elapsedRealtimeNanos()))), detected,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        service.onStartCommand(detected, 0, 1);
        assertTrue(logged("STILL-"));
        db.getSettings().setLoggingMode(2);
        db.sendSettings();
        sync();
    }
}

/** The watched app installed, Ann in its contacts, the main switch on; start() runs the service. */
abstract class ServiceFixture {
    static final String WA = "com.whatsapp";
    static final int ICON = 0x7f0a0001; // the watched app's reply, mark read, audio and image icons
    /**
     * Static because Robolectric creates the Contacts provider itself, and the provider reads this
     * list; tearDown clears it.
     */
    static final List<String[]> contacts = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final long t = System.currentTimeMillis();
    DbClient db;
    Thread worker;
    ServiceController<MyNotificationListenerService> controller;
    MyNotificationListenerService service;

    @Before
    public void setUp() {
        PackageInfo info = new PackageInfo();
        info.packageName = WA;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WA;
        shadowOf(app.getPackageManager()).installPackage(info);
        ShadowPackageManager.resources.put(WA, new Resources(new AssetManager(), null, null) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                int i = Arrays.asList("ic_action_reply", "ic_notif_mark_read", "notification_action_audio",
                        "notification_action_image").indexOf(name);
                // Indices 0 to 3 give ICON to ICON + 3, e.g. "notification_action_image" gives
                // ICON + 3; 0 means no such resource.
                return i < 0 ? 0 : ICON + i;
            }
        });
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE");
        contacts.add(new String[]{"Ann", "+15550100"});
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // a store an earlier test left open would keep DbManager, with that test's data, alive
        ReflectionHelpers.setStaticField(DbManager.class, "instance", null);
        db = new DbClient(initial -> { }, 51, 51);
        // Kept so tearDown can wait for DbManager's thread to end.
        worker = DbManager.getHandler().getLooper().getThread();
        Wait.until(db::isInitialized);
        db.getSettings().setEnabled(true); // the main switch, as MainActivity stores it
        db.sendSettings();
    }

    @After
    public void tearDown() {
        contacts.clear();
        Contact.refreshContacts();
        ContactsObserver.unregister();
        // Tests that never call start() have no controller.
        if (controller != null)
            controller.destroy();
        controller = null;
        db.sendCancel();
        settle(() -> !worker.isAlive()); // DbManager stops once its last store is gone
    }

    void start() {
        controller = Robolectric.buildService(MyNotificationListenerService.class).create();
        service = controller.get();
        // The foreground notification marks that onCreate has finished its start work.
        Wait.until(() -> shadowOf(service).getLastForegroundNotification() != null);
    }

    static void sync() { // DbManager's thread, then the main looper, finish their work
        // Work on one looper can post to the other; three rounds let a short back-and-forth
        // between them finish.
        for (int i = 0; i < 3; i++) {
            shadowOf(DbManager.getHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void settle(BooleanSupplier condition) { // in 20 ms steps: the widget provider retries so
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /** A MessagingStyle notification: sender and text pairs 1 ms apart; a group when titled apart. */
    NotificationCompat.Builder chat(String title, long base, String... senderText) {
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(new Person.Builder().setName("You").build());
        // A title equal to the first sender makes a one-to-one chat.
        if (!title.equals(senderText[0]))
            style.setConversationTitle(title).setGroupConversation(true);
        for (int i = 0; i < senderText.length; i += 2)
            style.addMessage(senderText[i + 1], base + i / 2, new Person.Builder().setName(senderText[i]).build());
        // The notification's time is base plus the argument count, after every message; e.g. three
        // pairs give base + 6. Its text is the last message.
        return plain(title, senderText[senderText.length - 1], base + senderText.length).setStyle(style);
    }

    NotificationCompat.Builder plain(String title, String text, long when) {
        return new NotificationCompat.Builder(app, "wa").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title).setContentText(text).setWhen(when).setContentIntent(wa("open"))
                .setLargeIcon(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
                .addAction(new NotificationCompat.Action.Builder(ICON, "Reply", wa("reply"))
                        .addRemoteInput(new RemoteInput.Builder("reply").setLabel("Reply").build()).build())
                .addAction(ICON + 1, "Mark as read", wa("read"));
    }

    PendingIntent wa(String action) {
        // All buttons share request code 0; their intents differ in action, so each gets its own
        // PendingIntent.
        return PendingIntent.getBroadcast(app, 0, new Intent("wa." + action), PendingIntent.FLAG_IMMUTABLE);
    }

    boolean waSent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ("wa." + action).equals(i.getAction()));
    }

    StatusBarNotification sbn(String tag, NotificationCompat.Builder builder, long postTime) {
        // Every notification has id 1 and uid 10001, so the tag alone tells the chats' keys apart.
        return new StatusBarNotification(WA, WA, 1, tag, 10001, 0, 0, builder.build(), Process.myUserHandle(), postTime);
    }

    StatusBarNotification post(String tag, NotificationCompat.Builder builder, long postTime) {
        StatusBarNotification sbn = sbn(tag, builder, postTime);
        // The notification is made active before onNotificationPosted, so the service finds it in
        // getActiveNotifications and can cancel it there.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        sync();
        return sbn;
    }

    List<String> activeKeys() {
        return Arrays.stream(service.getActiveNotifications()).map(StatusBarNotification::getKey).collect(Collectors.toList());
    }

    List<MatchRule> records(String prefix) {
        // Six seconds passes the 5 s save delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // saved 5 s after a change
        sync();
        return (List<MatchRule>) new FileStore<>(prefix + "LATESTMSGS_DB_FILE", LinkedList.class, MatchRule.class, new LinkedList<>()).load();
    }

    String history(String prefix) {
        return records(prefix).stream().map(MatchRule::getText).collect(Collectors.toList()).toString();
    }

    ChatGroup stored(String id) {
        return db.getChats().stream().filter(c -> c.accountId.equals(WA) && c.id.equals(id)).findFirst().orElse(null);
    }

    static ChatGroup pinned(String tag, String name, boolean onlyHere) {
        ChatGroup chat = new ChatGroup(WA, tag, Contact.findIdByName(name), name, 1);
        chat.pinned = true;
        // visible holds the "shown only here" choice.
        chat.visible = onlyHere;
        return chat;
    }

    void save(ChatGroup chat) {
        db.sendChat(chat, 10);
        sync();
    }

    void pinGeneral(boolean onlyHere) {
        ChatGroup general = stored("ID_GENERAL_PRV");
        general.pinned = true;
        general.visible = onlyHere;
        save(general);
    }

    Notification shown(String title) {
        // Matched by title; the first match wins, null when none is shown.
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null);
    }

    PendingIntent button(String title, String label) {
        // Throws if the chat has no shown notification or no button with this label.
        return Arrays.stream(shown(title).actions).filter(a -> label.contentEquals(a.title)).findFirst().get().actionIntent;
    }

    void tap(PendingIntent intent) {
        Intent saved = shadowOf(intent).getSavedIntent();
        // Activity intents are run through OpenerActivity; every other saved intent is handed to
        // the service itself.
        if (shadowOf(intent).isActivityIntent())
            Robolectric.buildActivity(OpenerActivity.class, saved).create();
        else
            service.onStartCommand(saved, 0, 1);
        deliver();
    }

    void deliver() { // the commands started for the service
        // Commands started while one is handled are taken by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(intent, 0, 1);
        sync();
    }

    void running() { // as the system reports it
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MyNotificationListenerService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(info));
    }

    void handles(String action, String scheme) throws Exception { // another app: on the scheme, or any type
        ComponentName other = new ComponentName("org.other", "org.other." + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        else
            filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    List<String> channelIds() {
        return nm.getNotificationChannels().stream().map(NotificationChannel::getId).collect(Collectors.toList());
    }

    public static class Contacts extends ContentProvider {
        static final List<Cursor> handedOut = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] contact : contacts) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = projection[i].equals(ContactsContract.Data.DISPLAY_NAME) ? contact[0]
                            : projection[i].equals(ContactsContract.CommonDataKinds.Phone.TYPE) ? "WhatsApp" : contact[1];
                cursor.addRow(row);
            }
            handedOut.add(cursor);
            return cursor;
        }

        @Override public boolean onCreate() { return true; } // the number serves as id
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
