package com.lorrovex;

import static com.lorrovex.PlaybackTest.ENGLISH;
import static com.lorrovex.PlaybackTest.GERMAN;
import static com.lorrovex.PlaybackTest.advance;
import static com.lorrovex.PlaybackTest.engineReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.google.firebase.ml.naturallanguage.languageid.IdentifiedLanguage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** The rules under playback: what is read, in which voice, and how the queue runs. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private Application app;
    private AudioFiles audio;
    private final List<String> played = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private boolean overlap;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = new AudioFiles(app);
        // Every MediaPlayer created is kept, so a playback event can check whether another player
        // is still started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** A message from the sender in the group "Family", or from Alice alone. */
    private static MatchRule record(String sender, String text) {
        MatchRule record = new MatchRule();
        record.setPackageName(PlaybackTest.PKG);
        record.setTag(PlaybackTest.TAG);
        record.setDisplayName(sender == null ? "Alice" : "Family");
        record.setSenderKey(sender == null ? "" : sender);
        record.setText(text);
        record.prepare();
        return record;
    }

    private static AudioFiles.PlayableFile playable(Consumer<AudioFiles.TtsSettings> options) {
        ChatChannelInfo channel = new ChatChannelInfo(new ChatGroup(), 2);
        AudioFiles.TtsSettings settings = channel.getTtsSettings();
        // Auto-detection is off and English is the default, so each test gets English unless it
        // turns detection on.
        settings.autoDetect = false;
        settings.defaultLanguage = ENGLISH;
        options.accept(settings);
        return new AudioFiles.PlayableFile(channel);
    }

    /** Speaks the record with the options; the segments synthesized, joined by " | ". */
    private String speak(MatchRule record, Consumer<AudioFiles.TtsSettings> options) {
        record.playable = playable(options);
        audio.speak(record);
        // When speak started nothing, the engine is made ready here so that the segment files get
        // written.
        if (!record.playable.started)
            engineReady(Locale.US);
        List<String> segments = new ArrayList<>();
        File file;
        // Segments are written as <id>-<n>.wav, counting from 1; the first missing number ends the
        // list.
        for (int i = 1; (file = new File(app.getDir("ttstemp", 0), record.getId() + "-" + i + ".wav")).exists(); i++)
            segments.add(PlaybackTest.read(file));
        return String.join(" | ", segments);
    }

    /** A voice note whose file was found; the speaker plays it for durationMs. */
    private ShadowMediaPlayer.MediaInfo voice(MatchRule record, String name, int durationMs) {
        record.mediaFile = new File(app.getFilesDir(), name);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        info.scheduleEventAtOffset(100, (player, shadow) -> {
            if (played.contains(name))
                return; // the shadow runs a playback event twice
            played.add(name);
            for (MediaPlayer other : players)
                overlap |= other != player && shadowOf(other).getState() == ShadowMediaPlayer.State.STARTED;
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.mediaFile.getAbsolutePath()), info);
        return info;
    }

    private AudioPlaybackManager manager() {
        DbClient db = new DbClient(initial -> { }, 2);
        Wait.until(db::isInitialized);
        return new AudioPlaybackManager(app, db);
    }

    @Test
    public void readingOptionsShapeWhatIsSpoken() {
        assertEquals("Bob. Dinner is ready", speak(record("Bob", "Dinner is ready"), o -> { }));
        // With speakName off, the group name is read in place of the sender.
        assertEquals("Family. Dinner is ready", speak(record("Bob", "Dinner is ready"), o -> o.speakName = false));
        assertEquals("Bob.", speak(record("Bob", "Dinner is ready"), o -> o.splitLongText = false));
        assertEquals("Dinner is ready", speak(record("Bob", "Dinner is ready"), o -> { o.speakHeader = false; o.speakName = false; }));
        MatchRule read = record("Bob", "Dinner is ready");
        // A record flagged 8 is spoken without its header, even though speakHeader is left on.
        read.setFlagged(8);
        assertEquals("Dinner is ready", speak(read, o -> o.speakName = false));
        // With removeSeparators off, repeated emoji are kept as written.
        assertEquals("Alice. Yes 😀 😀 no", speak(record(null, "Yes 😀 😀 no"), o -> o.removeSeparators = false));
        // maxWords counts only the message words, not the header.
        assertEquals("Alice. one two three", speak(record(null, "one two three four"), o -> o.maxWords = 3));
        // A piece that would take a chunk past 100 characters is broken once the chunk passes 50; the rest goes on
        assertEquals("Alice. alpha bravo charlie delta echo foxtrot golf"
                        + " | hotel india juliet kilo lima mike november oscar papa quebec romeo sierra tango",
                speak(record(null, "alpha bravo charlie delta echo foxtrot golf hotel india juliet kilo lima mike"
                        + " november oscar papa quebec romeo sierra tango"), o -> { }));
    }

    @Test
    public void languageOutsideTheCandidatesFallsBackToTheDeviceVoice() {
        MatchRule record = record(null, "Domani mattina andiamo in treno dai nonni a Firenze");
        record.playable = playable(o -> {
            o.autoDetect = true;
            // Italian text with only German as a candidate, so detection finds no candidate that
            // fits.
            o.candidateLanguages.add(GERMAN);
        });
        audio.speak(record);
        Wait.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = engineReady(Locale.US);
        // The fallback is the device's default locale, not the defaultLanguage set in the options.
        assertEquals(Locale.getDefault(), shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void autoLanguageIsDetectedForEachMessageOnItsOwnEngine() {
        AudioFiles.Language germanTwo = new AudioFiles.Language("Deutsch", "com.tts.two", "de", "DE");
        Consumer<AudioFiles.TtsSettings> auto = o -> {
            o.autoDetect = true;
            o.candidateLanguages.addAll(Arrays.asList(ENGLISH, germanTwo));
        };
        MatchRule german = record(null, "Morgen früh fahren wir mit dem Zug zu unseren Großeltern nach Berlin");
        german.playable = playable(auto);
        audio.speak(german);
        Wait.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // The German text picks germanTwo, whose engine is com.tts.two. The English text then
        // needs the other engine, so a new TextToSpeech instance must appear.
        TextToSpeech first = engineReady(Locale.GERMANY);
        assertEquals(Locale.GERMANY, shadowOf(first).getCurrentLanguage());
        assertTrue(german.playable.completed);

        MatchRule english = record(null, "Tomorrow morning we take the train to visit our grandparents in Boston");
        english.playable = playable(auto);
        audio.speak(english);
        Wait.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != first);
        assertEquals(Locale.US, shadowOf(engineReady(Locale.US)).getCurrentLanguage());
    }

    @Test
    public void stalledSynthesisTimesOutAndStatisticsRankTheMostUsedFirst() {
        MatchRule record = record(null, "Dinner is ready");
        record.playable = playable(o -> { });
        audio.speak(record);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(record.playable.started); // the engine never finishes the file
        // 16 s passes the wait for a stalled file, so speaking the same record again marks it
        // failed.
        advance(16000);
        audio.speak(record);
        assertTrue(record.playable.failed);

        AudioFiles.LanguageUsage usage = new AudioFiles.LanguageUsage(PlaybackTest.TAG);
        // "en" appears twice at 0.9 against single 0.3 entries for "fr" and "de", so its total
        // ranks first.
        for (IdentifiedLanguage language : Arrays.asList(new IdentifiedLanguage("fr", 0.3f),
                new IdentifiedLanguage("en", 0.9f), new IdentifiedLanguage("en", 0.9f), new IdentifiedLanguage("de", 0.3f)))
            usage.addConfidence(language);
        assertEquals("en", usage.getRankedLanguages().get(0));
    }

    @Test
    public void queuePlaysInOrderOnceEachAndDropsWhatCannotPlay() {
        AudioPlaybackManager manager = manager();
        MatchRule first = record(null, "🎤 1"), lost = record(null, "🎤 2"), mute = record(null, "Ciao"), last = record(null, "🎤 3");
        voice(first, "first.opus", 400);
        voice(last, "last.opus", 400);
        manager.addNotification(null, first, 0);
        manager.addNotification(null, lost, 0); // its file is never found
        manager.addPlayable(mute, playable(o -> { }), 0); // the engine has no voice for it
        manager.addNotification(null, first, 0); // already queued
        manager.addNotification(null, last, 0);
        // The engine is made ready only after 11 s and with no language, so the text item fails
        // while the voice notes go on playing.
        advance(11000);
        engineReady(null);
        advance(20000);
        assertEquals(Arrays.asList("first.opus", "last.opus"), played);
        for (MatchRule record : Arrays.asList(first, lost, mute, last)) {
            // Every record, whether played or dropped, ends flagged with its action (2 read aloud,
            // 4 voice note) and with no pending alert.
            assertTrue(record.isFlagged(record == mute ? 2 : 4));
            assertFalse(record.pendingAlert);
        }
    }

    @Test
    public void playbackErrorReleasesTwiceAndTheNextPlaysAlone() {
        AudioPlaybackManager manager = manager();
        MatchRule broken = record(null, "🎤 1"), second = record(null, "🎤 2"), third = record(null, "🎤 3");
        // The error comes at 200 ms, after the 100 ms playback event, so "broken.opus" is still
        // noted as played.
        voice(broken, "broken.opus", 1000).scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        voice(second, "second.opus", 2000);
        voice(third, "third.opus", 400);
        for (MatchRule record : Arrays.asList(broken, second, third))
            manager.addNotification(null, record, 0);
        advance(10000);
        assertEquals(Arrays.asList("broken.opus", "second.opus", "third.opus"), played);
        // The second file starts only after the failed player has stopped, so no two players are
        // ever started at once.
        assertFalse(overlap);
        assertTrue(broken.isFlagged(4));
        assertFalse(broken.pendingAlert);
    }
}
