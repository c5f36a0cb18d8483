package com.lorrovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.media.RingtoneManager;
import android.os.*;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

/** The notify, play and mark-read action editors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ActionEditorTest {
    /** The device's speech engine: answers init, speaks US English and French, English by default. */
    @Implements(TextToSpeech.class)
    public static class TtsEngine extends ShadowTextToSpeech {
        /**
         * Init answers later on the main looper, as a bound engine does. Tests must run a frame
         * before the editor has engine data.
         */
        @Implementation
        protected int initTts() {
            new Handler(Looper.getMainLooper()).post(() -> {
                // A listener may not have been given.
                if (getOnInitListener() != null)
                    getOnInitListener().onInit(TextToSpeech.SUCCESS);
            });
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        protected Set<Locale> getAvailableLanguages() { return new HashSet<>(Arrays.asList(Locale.US, Locale.FRANCE)); }

        /**
         * The default voice is US English, so automatic language shows English (United States).
         */
        @Implementation
        protected Voice getDefaultVoice() { return new Voice("en", Locale.US, 300, 300, false, null); }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs 100 ms of main-looper time, so posted and delayed work is done before the next step.
     */
    static void frame() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    /** Android hands intents between activities as parcels, so each side gets its own copy. */
    static Intent parcel(Intent intent) {
        // A missing intent stays missing, so a result that was never set reads as null.
        if (intent == null)
            return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; reading from the write position would find nothing.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The started activity gets a parcelled copy, so its extras, and any Serializable in them,
        // are separate objects from the caller's.
        return Robolectric.buildActivity(type, parcel(intent)).setup().get();
    }

    /**
     * The action code picks the editor, as in this file's tests: 6 is play, 8 is mark-read.
     */
    static ChatChannelInfo ofAnn(int action) { return new ChatChannelInfo(new ChatGroup("com.whatsapp", "Ann", "Ann", 1), action); }

    static EditChatActionActivity editor(ChatChannelInfo action, int code) {
        return start(EditChatActionActivity.class, new Intent(app(), EditChatActionActivity.class)
                .putExtra("EXTRA_CHAT_ACTION", action).putExtra("EXTRA_REQ_CODE", code));
    }

    static void returnResult(Activity to, Intent request, Activity from) {
        // The result crosses a parcel too, as a system-delivered result does.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), parcel(shadowOf(from).getResultIntent()));
    }

    static ChatChannelInfo result(Activity editor) {
        // Read through a parcel so the test sees what the caller would receive.
        return (ChatChannelInfo) parcel(shadowOf(editor).getResultIntent()).getSerializableExtra("EXTRA_CHAT_ACTION");
    }

    static String text(Activity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    /**
     * Taps a row of the latest alert dialog's list, using the index as both position and id.
     */
    static void pick(int item) { ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item); }

    static NotificationChannel channel(String chatName) {
        for (NotificationChannel channel : app().getSystemService(NotificationManager.class).getNotificationChannels())
            if (channel.getName().toString().startsWith(chatName + " (#"))
                return channel;
        return null;
    }

    static void addEngine(String name, String label) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name;
        info.serviceInfo.nonLocalizedLabel = label;
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // Registered for the speech service intent, which is the query the engine list is built
        // from.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info);
    }

    @Test
    public void notifyActionEditedFromChatPageUpdatesItsChannel() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app().getPackageManager()).installPackage(whatsApp);
        ActivityController<EditChatActivity> controller = Robolectric.buildActivity(EditChatActivity.class,
                new Intent(app(), EditChatActivity.class).putExtra("EXTRA_CALLED_FROM", "com.lorrovex")
                        .putExtra("EXTRA_NOTIF_CHAT", new ChatGroup("com.whatsapp", "Ann", "Ann", 1))).setup();
        EditChatActivity chatPage = controller.get();
        RecyclerView rows = chatPage.findViewById(R.id.rv_actions_list);
        // The action rows load asynchronously, so frames run until the single row is bound.
        Wait.until(() -> { frame(); return rows.getChildCount() == 1; });
        chatPage.findViewById(R.id.chk_enabled).performClick();
        frame();
        rows.getChildAt(0).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(chatPage).getNextStartedActivityForResult();
        EditChatActionActivity editor = start(EditChatActionActivity.class, edit.intent);

        editor.findViewById(R.id.tv_notif_vibe).performClick();
        // Item 4 is the very long vibration. It is played as a preview: 0 ms delay, then 1000 ms
        // on, off and on.
        pick(4);
        assertEquals(editor.getString(R.string.vib_VLong), text(editor, R.id.tv_notif_vibe));
        long[] veryLong = {0, 1000, 1000, 1000};
        assertArrayEquals(veryLong, shadowOf(editor.getSystemService(Vibrator.class)).getPattern());
        editor.findViewById(R.id.tv_notif_sound).performClick();
        ShadowActivity.IntentForResult ringtones = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ringtones.intent.getAction());
        // The system picker answers Silent with no picked URI.
        shadowOf(editor).receiveResult(ringtones.intent, Activity.RESULT_OK, new Intent());
        assertEquals(editor.getString(R.string.ringtone_Silent), text(editor, R.id.tv_notif_sound));
        editor.findViewById(R.id.chk_high_pri_notifs).performClick();
        editor.findViewById(R.id.chk_separate_notifs).performClick();
        CheckBox openSettings = editor.findViewById(R.id.chk_open_chn_setts);
        // performClick toggles, so it only clicks when the box is not already ticked.
        if (!openSettings.isChecked())
            openSettings.performClick();
        editor.findViewById(R.id.btn_ok).performClick();
        assertTrue(result(editor).isSeparateNotifications());
        // The chat page applies the returned action, which updates Ann's channel.
        returnResult(chatPage, edit.intent, editor);

        NotificationChannel channel = channel("Ann");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        // Silent is stored as an empty sound URI, not as no sound.
        assertEquals("", channel.getSound().toString());
        assertArrayEquals(veryLong, channel.getVibrationPattern());
        // With "open channel settings" ticked, the system's settings for that channel are opened.
        Intent channelSettings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channelSettings.getAction());
        assertEquals(channel.getId(), channelSettings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // Delete removes the action and its channel.
        frame();
        // Run after a frame so the list has rebound after the last result.
        rows.getChildAt(0).performClick();
        edit = shadowOf(chatPage).getNextStartedActivityForResult();
        editor = start(EditChatActionActivity.class, edit.intent);
        editor.findViewById(R.id.btn_delete).performClick();
        returnResult(chatPage, edit.intent, editor);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertNull(channel("Ann"));
        controller.pause().stop().destroy();
    }

    @Test
    @Config(shadows = TtsEngine.class)
    public void playActionEdited() {
        addEngine("com.tts.one", "One");
        addEngine("com.tts.two", "Two");
        // A new play action, as the chat page creates it: text to speech and voice notes.
        EditChatActionActivity editor = editor(ofAnn(6), 2);
        frame();
        CheckBox voice = editor.findViewById(R.id.chk_play_voice);
        // Voice notes need storage access, so the box stays off until the permission is granted
        // and then ticks itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertFalse(voice.isChecked());
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(voice.isChecked());
        // The first engine listed is chosen by default.
        assertEquals("One", text(editor, R.id.tv_engine_cont));
        assertEquals(Locale.US.getDisplayName(), text(editor, R.id.tv_autolang_cont));

        editor.findViewById(R.id.tv_engine_cont).performClick();
        pick(1);
        frame();
        assertEquals("Two", text(editor, R.id.tv_engine_cont));
        // The second engine's languages are not loaded yet, so the placeholder shows.
        assertEquals("- - -", text(editor, R.id.tv_lang_cont));
        // Turning automatic language off exposes the manual language row.
        editor.findViewById(R.id.swi_auto_lang).performClick();
        editor.findViewById(R.id.tv_lang_cont).performClick();
        pick(1);
        assertEquals(Locale.FRANCE.getDisplayName(), text(editor, R.id.tv_lang_cont));

        editor.findViewById(R.id.swi_auto_lang).performClick();
        editor.findViewById(R.id.tv_autolang_cont).performClick();
        ShadowActivity.IntentForResult languages = shadowOf(editor).getNextStartedActivityForResult();
        MultiChoiceRVActivity picker = start(MultiChoiceRVActivity.class, languages.intent);
        // Two frames so both engines have answered and the rows are laid out.
        frame();
        frame();
        RecyclerView rows = picker.findViewById(R.id.rv_items);
        String names = "";
        for (int i = 0; i < rows.getChildCount(); i++)
            names += ((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText() + "|";
        // Each engine's title row is followed by its languages.
        assertEquals("One|English (United States)|French (France)|Two|English (United States)|French (France)|", names);
        // Row 5 is French under "Two".
        rows.getChildAt(5).performClick();
        // The holder of that ticked row, reused for the title row "Two", shows a plain title that ticks nothing.
        RecyclerView.ViewHolder reused = rows.getChildViewHolder(rows.getChildAt(5));
        rows.getAdapter().onBindViewHolder(reused, 3);
        reused.itemView.performClick();
        // A title row never shows a ticked background.
        assertNull(reused.itemView.getBackground());
        picker.findViewById(R.id.btn_ok).performClick();
        returnResult(editor, languages.intent, picker);
        assertEquals("English (United States), French (France)", text(editor, R.id.tv_autolang_cont));

        ((Spinner) editor.findViewById(R.id.spi_words)).setSelection(4);
        frame();
        // "Only if" is clicked while still enabled. Unticking the sender then disables it, and
        // unticking the message disables the word limit.
        for (int id : new int[]{R.id.chk_cut_rep_emojis, R.id.chk_read_sender_onlyif, R.id.chk_read_sender, R.id.chk_read_group, R.id.chk_read_message})
            editor.findViewById(id).performClick();
        assertFalse(editor.findViewById(R.id.chk_read_sender_onlyif).isEnabled());
        assertFalse(editor.findViewById(R.id.spi_words).isEnabled());
        editor.findViewById(R.id.btn_ok).performClick();
        ChatChannelInfo action = result(editor);
        AudioFiles.TtsSettings speech = action.getTtsSettings();
        assertEquals(6, action.getAction());
        // Spinner position 4 stands for 100 words.
        assertEquals(100, speech.maxWords);
        assertFalse(speech.removeSeparators || speech.speakHeaderIfUnread || speech.speakHeader || speech.speakName || speech.splitLongText);
        AudioFiles.Language french = new AudioFiles.Language("", "com.tts.two", "fr", "FR");
        assertEquals(french, speech.defaultLanguage);
        assertEquals(Arrays.asList(new AudioFiles.Language("", "com.tts.one", "en", "US"), french), speech.candidateLanguages);
    }

    @Test
    @Config(shadows = TtsEngine.class)
    public void speechOffHidesItsLanguagesAndClosingReleasesTheEngine() {
        ActivityController<EditChatActionActivity> controller = Robolectric.buildActivity(EditChatActionActivity.class,
                parcel(new Intent(app(), EditChatActionActivity.class).putExtra("EXTRA_CHAT_ACTION", ofAnn(6))
                        .putExtra("EXTRA_REQ_CODE", 2))).setup();
        EditChatActionActivity editor = controller.get();
        frame();
        // Kept before closing, to check that destroy shuts the engine down.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        CheckBox speech = editor.findViewById(R.id.chk_texttospeach);
        speech.performClick();
        for (int id : new int[]{R.id.grp_tts_views, R.id.grp_tts_langs_views, R.id.tv_autolang_tit, R.id.tv_autolang_cont})
            assertEquals(View.GONE, editor.findViewById(id).getVisibility());
        speech.performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tv_autolang_cont).getVisibility());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void premiumNoticeDuringTrial() {
        // Installed six days ago: past the five quiet days, inside the ten-day trial.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.lorrovex").firstInstallTime =
                System.currentTimeMillis() - 6 * 24 * 3600 * 1000L;
        NotificationUtils.purchaseState = 1; // the store's answer for an app not bought
        try {
            EditChatActionActivity editor = editor(ofAnn(6), 2);
            ViewGroup notices = editor.findViewById(R.id.lay_msgs_container);
            assertEquals(1, notices.getChildCount());
            assertTrue(text(editor, R.id.tv_msg).contains(editor.getString(R.string.dialog_Autoplay_trial)));
            assertEquals(editor.getString(R.string.dialog_Upgrade), text(editor, R.id.btn_positive));
        } finally {
            // Static purchase state would leak into later tests without this reset.
            NotificationUtils.purchaseState = 0;
        }
    }

    @Test
    public void markReadActionEdited() {
        ChatChannelInfo action = ofAnn(8);
        EditChatActionActivity editor = editor(action, 11);
        ViewGroup sections = editor.findViewById(R.id.lay_sections);
        // The explanation is the first child of the first section.
        assertEquals(editor.getString(R.string.markasread_Explanation), ((TextView) ((ViewGroup) sections.getChildAt(0)).getChildAt(0)).getText().toString());
        assertNotNull(sections.findViewById(R.id.tv_times));
        editor.findViewById(R.id.btn_ok).performClick();
        // The editor returns the same action, keeping its id.
        assertEquals(action.getId(), result(editor).getId());
        assertEquals(8, result(editor).getAction());
    }
}
