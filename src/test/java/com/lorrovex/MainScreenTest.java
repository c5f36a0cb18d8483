package com.lorrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null)
            main.destroy();
    }

    /** Changes the stored data through a client of the app's own store, as another screen would. */
    static void store(Consumer<DbClient> change) {
        // A one-element array, so the client can be referred to from lambdas.
        DbClient[] db = new DbClient[1];
        db[0] = new DbClient(initial -> { }, 35, 0);
        Wait.until(db[0]::isInitialized);
        change.accept(db[0]);
        // Releases the store so DbManager can stop once no store is left.
        db[0].sendCancel();
    }

    static ChannelIdSet storedSettings() {
        ChannelIdSet[] out = new ChannelIdSet[1];
        // The lambda hands the settings out through the array.
        store(db -> out[0] = db.getSettings());
        return out[0];
    }

    private MainActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rv = main.get().findViewById(R.id.rv_chats);
        // The adapter is set after setup returns.
        Wait.until(() -> rv.getAdapter() != null);
        // A RecyclerView makes no child views until it is measured and laid out; getChildAt needs
        // them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return main.get();
    }

    private static String name(RecyclerView rv, int row) {
        // Child index equals row index here, as all rows fit the 1920 px height.
        return ((TextView) rv.getChildAt(row).findViewById(R.id.tv_chat_name)).getText().toString();
    }

    @Test
    public void listShowsGeneralChatsFirstOnceAndTapOpensTheChat() {
        ChatGroup family = new ChatGroup("com.whatsapp", "Family", "Family", "Family", 2);
        // A minute in the future makes Family the newest chat, yet the general rows stay above it.
        family.setTimestamp(System.currentTimeMillis() + 60000);
        store(db -> db.sendChat(family, 1));
        MainActivity activity = open();
        RecyclerView rv = activity.findViewById(R.id.rv_chats);

        // the general pair of both watched packages shows once, above the newer chat
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.Private_messages), name(rv, 0));
        assertEquals(activity.getString(R.string.Groups_messages), name(rv, 1));
        // View type 0 is a general row, 1 a chat row.
        assertEquals(0, rv.getAdapter().getItemViewType(1));
        assertEquals("Family", name(rv, 2));
        assertEquals(1, rv.getAdapter().getItemViewType(2));

        rv.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.lorrovex", started.getStringExtra("EXTRA_CALLED_FROM"));
        assertEquals("Family", ((ChatGroup) started.getSerializableExtra("EXTRA_NOTIF_CHAT")).id);
    }

    @Test
    @Config(shadows = Wait.RealSleep.class)
    public void listShowsTheSavedPictureOfAChat() throws Exception {
        ChatGroup family = new ChatGroup("com.whatsapp", "Family", "Family", "Family", 2);
        family.setTimestamp(System.currentTimeMillis());
        store(db -> db.sendChat(family, 1));
        // The picture file the list loads for the Family chat.
        try (FileOutputStream out = new FileOutputStream(new File(App.getAppContext().getDir("icons_groups", 0), "Family-1"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView rv = open().findViewById(R.id.rv_chats);
        assertEquals("Family", name(rv, 2));
        assertEquals(View.VISIBLE, rv.getChildAt(2).findViewById(R.id.img_icon).getVisibility());
        assertEquals(View.GONE, rv.getChildAt(2).findViewById(R.id.tv_icon).getVisibility());
        // the general chat has no saved picture: its letter stays
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.tv_icon).getVisibility());
    }

    @Test
    public void switchTurnsFilteringOnForOtherClients() {
        MainActivity activity = open();
        Switch enabled = activity.findViewById(R.id.swi_enabled);
        // The stored settings start with the switch off.
        assertFalse(enabled.isChecked());

        enabled.performClick();
        // Read through a new client, so the change has reached the store.
        assertTrue(storedSettings().isEnabled());
        // no notification access yet: the setup screen asks for it
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstSetupActivity.class.getName(), started.getComponent().getClassName());

        enabled.performClick();
        assertFalse(storedSettings().isEnabled());
        // Turning filtering off starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsEntryPassesTheStoredSettings() {
        store(db -> {
            db.getSettings().setNotificationClickMode(0);
            db.sendSettings();
        });
        MainActivity activity = open();
        activity.findViewById(R.id.tv_settings).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, ((ChannelIdSet) started.getSerializableExtra("EXTRA_SETTINGS")).getNotificationClickMode());
    }

    @Test
    public void trialBannerStaysEmptyAndPurchaseCheckFindsNoStore() {
        store(db -> {
            db.getSettings().setSpeechMode(1);
            db.sendSettings();
        });
        MainActivity activity = open();
        LinearLayout bannerBox = activity.findViewById(R.id.lay_banner);
        Wait.until(() -> true);
        assertEquals(1, bannerBox.getChildCount());
        assertTrue(bannerBox.getChildAt(0) instanceof AdView);
        // The box holds the ad view but stays hidden.
        assertEquals(View.GONE, bannerBox.getVisibility());

        assertSame(activity, MainActivity.instance);
        MainActivity.instance.onPurchaseCompleted();
        Wait.until(() -> true);
        assertEquals(1, bannerBox.getChildCount());
        assertEquals(View.GONE, bannerBox.getVisibility());
        assertTrue(NotificationUtils.purchaseState != 2);
        // The purchase check leaves the stored speech mode as it was.
        assertEquals(1, storedSettings().getSpeechMode());
    }
}
