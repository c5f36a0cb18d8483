package com.lorrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;

import androidx.core.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Read aloud (action 2) and voice notes (action 4), from a posted notification to the speaker. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String PKG = "com.whatsapp", TAG = "491701234567@s.whatsapp.net";
    static final AudioFiles.Language ENGLISH = new AudioFiles.Language("English", "com.google.android.tts", "en", "US");
    static final AudioFiles.Language GERMAN = new AudioFiles.Language("Deutsch", "com.google.android.tts", "de", "DE");
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private DbClient ui;
    private ServiceController<MyNotificationListenerService> service;
    private File ttsDir;
    // What the speaker played, in order: a segment's text or a voice file's name
    private final List<String> played = new ArrayList<>();
    // The playback notification while the last file played
    private Notification shown;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ttsDir = app.getDir("ttstemp", 0);
        PackageInfo watched = new PackageInfo();
        watched.packageName = PKG;
        watched.applicationInfo = new ApplicationInfo();
        watched.applicationInfo.packageName = PKG;
        // The watched app is installed in the package manager so that its package resolves during
        // the tests.
        shadowOf(app.getPackageManager()).installPackage(watched);
        ui = new DbClient(initial -> { }, 34);
        Wait.until(() -> ui.isInitialized());
    }

    @After
    public void tearDown() {
        // purchaseState is static; resetting it keeps one test's store answer out of the next
        // test.
        NotificationUtils.purchaseState = 0;
        if (service != null)
            service.destroy();
        ui.sendCancel();
    }

    /** Saves a pinned chat with one action (English, or auto among candidates), enables the app, starts the listener. */
    private void startWithAction(int action, AudioFiles.Language... candidates) {
        ChatGroup chat = new ChatGroup(PKG, TAG, "Alice", "Alice", 1);
        chat.pinned = true;
        ChatChannelInfo channel = new ChatChannelInfo(chat, action);
        chat.actions.add(channel);
        AudioFiles.TtsSettings tts = channel.getTtsSettings();
        tts.autoDetect = candidates.length > 0;
        tts.candidateLanguages.addAll(Arrays.asList(candidates));
        tts.defaultLanguage = ENGLISH;
        // The 20-word cap is what trims the long message in
        // textMessageIsSpokenInSegmentsThenCleanedUp.
        tts.maxWords = 20;
        ui.setChats(new ArrayList<>(Arrays.asList(chat)));
        ui.sendChats();
        ui.getSettings().setEnabled(true);
        ui.sendSettings();
        service = Robolectric.buildService(MyNotificationListenerService.class).create();
        // The listener is running once its foreground notification has been shown.
        Wait.until(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
    }

    /** The watched app's plain notification of one message from Alice. */
    private void post(String text, long postTime) {
        Notification notification = new NotificationCompat.Builder(app, "chats")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Alice")
                .setContentText(text).setWhen(postTime).build();
        // Every post uses the same id 1 and tag, and postTime serves as both the notification's
        // when and its post time.
        service.get().onNotificationPosted(new StatusBarNotification(PKG, PKG, 1, TAG, 0, 0, notification,
                Process.myUserHandle(), null, postTime));
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String read(File file) {
        try {
            // The file is read as UTF-8 and its whitespace collapsed, so comparisons ignore the
            // engine's spacing.
            return words(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String words(String text) {
        return text.trim().replaceAll("\\s+", " ");
    }

    /** The engine starts, has the language (if given) and finishes each file. */
    static TextToSpeech engineReady(Locale locale) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("no engine started", tts);
        if (locale != null)
            ShadowTextToSpeech.addLanguageAvailability(locale);
        // The result is set before onInit, because synthesis may start inside the init callback.
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** The speaker plays the file for 400 ms, noting what it plays. */
    void playable(File file, String what) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(400, 0);
        info.scheduleEventAtOffset(100, (player, shadow) -> {
            // The shadow runs a playback event twice
            if (played.isEmpty() || !played.get(played.size() - 1).equals(what))
                played.add(what);
            // The notification is captured during playback, because it is removed once playback
            // ends.
            shown = playbackNotification();
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), info);
    }

    /** Lets the engine answer, then makes each synthesized file playable. */
    private TextToSpeech synthesize(Locale locale) {
        TextToSpeech tts = engineReady(locale);
        File[] files = ttsDir.listFiles();
        // Sorted so that files are registered in name order, which is segment order.
        Arrays.sort(files);
        for (File file : files)
            playable(file, read(file));
        return tts;
    }

    private Notification playbackNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    private void installedAt(long time) {
        // firstInstallTime is what the trial period is measured from.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = time;
    }

    @Test
    public void textMessageIsSpokenInSegmentsThenCleanedUp() {
        startWithAction(2);
        String text = "Good news 🎉 🎉 🎉 the train arrives at nine, so we can all meet at the station before lunch and then walk";
        post(text, System.currentTimeMillis());
        advance(5000);
        synthesize(Locale.US);
        advance(5000);
        // Sender, then 20 words (cut repeated emojis count as none), in chunks of over 50 characters
        assertEquals(Arrays.asList("Alice. Good news 🎉 the train arrives at nine, so",
                "we can all meet at the station before lunch and then"), played);
        // The playback notification shows the full message, not the shortened spoken text.
        assertEquals(text, shown.extras.getString(Notification.EXTRA_TEXT));
        assertNull(playbackNotification());
        // The temporary segment files are deleted after playback.
        assertEquals(0, ttsDir.listFiles().length);
    }

    @Test
    public void autoLanguagePicksTheVoiceAndKeepsChatStatistics() {
        startWithAction(2, ENGLISH, GERMAN);
        post("Morgen früh fahren wir mit dem Zug zu unseren Großeltern nach Berlin", System.currentTimeMillis());
        advance(5000);
        Wait.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = synthesize(Locale.GERMANY);
        advance(5000);
        assertEquals(Locale.GERMANY, shadowOf(tts).getCurrentLanguage());
        // The German sentence fits in one segment.
        assertEquals(1, played.size());
        FileStore<ArrayList, AudioFiles.LanguageUsage> store = new FileStore<>("LANGSUSE_DB_FILE", ArrayList.class,
                AudioFiles.LanguageUsage.class, new ArrayList<>());
        AudioFiles.LanguageUsage[] chat = new AudioFiles.LanguageUsage[1];
        Wait.until(() -> {
            if (new File(app.getFilesDir(), "LANGSUSE_DB_FILE").exists())
                for (Object usage : store.load())
                    if (((AudioFiles.LanguageUsage) usage).tag.equals(TAG))
                        chat[0] = (AudioFiles.LanguageUsage) usage;
            return chat[0] != null;
        });
        // Only the detected language gains a score; "en" stays at exactly 0 although it was a
        // candidate.
        assertTrue(chat[0].usageScores.get("de") > 0.5f);
        assertEquals(0f, chat[0].usageScores.get("en"), 0f);
    }

    /** The watched app's voice note, saved on storage at time and playable. */
    private File voiceNote(long time) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The note must sit under the watched app's voice-note folder on external storage to be
        // found.
        File note = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes/12/PTT-1.opus");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        // The file's time matches the message time, which ties the file to this message.
        note.setLastModified(time);
        playable(note, note.getName());
        return note;
    }

    @Test
    public void voiceNoteIsPlayedOnceItsFileIsFound() throws Exception {
        startWithAction(4);
        long now = System.currentTimeMillis();
        File note = voiceNote(now);
        post("🎤 Voice message (0:07)", now);
        advance(12000);
        assertEquals(Arrays.asList(note.getName()), played);
        assertEquals("🎤 Voice message (0:07)", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNull(playbackNotification());
    }

    @Test
    @Config(shadows = Wait.RealSleep.class) // two avatar locks must not age the message past its file search
    public void voiceNoteIsReadAloudThenPlayed() throws Exception {
        startWithAction(2 | 4);
        long now = System.currentTimeMillis();
        post("🎤 Voice message (0:03)", now);
        advance(5000);
        synthesize(Locale.US);
        advance(2000);
        File note = voiceNote(now); // saved after the message was read aloud
        advance(10000);
        assertEquals(Arrays.asList("Alice. 🎤 Voice message ( 0: 03)", note.getName()), played);
        // Posting the same message again plays nothing new, since the note was already played
        // once.
        post("🎤 Voice message (0:03)", now);
        advance(12000);
        assertEquals(2, played.size());
    }

    @Test
    public void playVoiceBoxAsksForStoragePermission() {
        ChatChannelInfo action = new ChatChannelInfo(new ChatGroup(PKG, TAG, "Alice", "Alice", 1), 2);
        Intent intent = new Intent(app, EditChatActionActivity.class)
                .putExtra("EXTRA_CHAT_ACTION", action).putExtra("EXTRA_REQ_CODE", 2);
        EditChatActionActivity activity = Robolectric.buildActivity(EditChatActionActivity.class, intent).setup().get();
        CheckBox box = activity.findViewById(R.id.chk_play_voice);
        // Without the storage permission the click only asks for it and leaves the box unchecked.
        box.performClick();
        assertFalse(box.isChecked());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(box.isChecked());
        activity.findViewById(R.id.btn_ok).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(((ChatChannelInfo) result.getSerializableExtra("EXTRA_CHAT_ACTION")).hasAction(4));
    }

    @Test
    public void autoplayStopsOnceTheTrialHasEnded() {
        startWithAction(2);
        long now = System.currentTimeMillis();
        // Not owned and installed 11 days ago is past the ten-day trial, so no engine is started
        // at all.
        NotificationUtils.purchaseState = 1; // the store said: not owned
        installedAt(now - 11 * DAY);
        post("First message", now);
        advance(5000);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        NotificationUtils.purchaseState = 2; // the store said: owned
        // Each post gets a later time than the one before.
        post("Second message", now + 1);
        advance(5000);
        TextToSpeech tts = engineReady(Locale.US);
        assertEquals("Alice. Second message", words(shadowOf(tts).getLastSynthesizeToFileText()));
        advance(5000);

        NotificationUtils.purchaseState = 1; // not owned, within the ten days of trial
        installedAt(now - DAY);
        post("Third message", now + 2);
        advance(5000);
        assertEquals("Alice. Third message", words(shadowOf(tts).getLastSynthesizeToFileText()));
    }
}
