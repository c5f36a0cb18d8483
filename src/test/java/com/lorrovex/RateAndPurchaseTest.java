package com.lorrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Robolectric tests of the rate prompt, the free limit and purchase flow, and the trial end date.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAndPurchaseTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private DbClient store;

    @Before
    public void setUp() {
        store = new DbClient(initial -> { }, 51, 0);
        // Settings are replaced only once the client reports it is initialized.
        Wait.until(store::isInitialized);
        store.setSettings(new ChannelIdSet()); // the store may outlive a test: start from new settings
        store.sendSettings();
    }

    @After
    public void tearDown() {
        // Each test cancels its client, so the next test opens its own.
        store.sendCancel();
    }

    /** The stored settings, read by a new client. */
    private static ChannelIdSet storedSettings() {
        // A second client reads back what was sent, so checks see the stored settings rather than
        // this test's object. Only what it loaded while initializing is read, so cancelling it
        // first is harmless.
        DbClient reader = new DbClient(initial -> { }, 2, 0);
        Wait.until(reader::isInitialized);
        reader.sendCancel();
        return reader.getSettings();
    }

    private static ChatGroup chat(String name, boolean pinned) {
        // Every test chat carries exactly one action, so its page has one row to click.
        ChatGroup chat = new ChatGroup("com.whatsapp", name, name, name, 2);
        chat.pinned = pinned;
        chat.actions.add(new ChatChannelInfo(chat, 1));
        return chat;
    }

    private void storeChats(ChatGroup... chats) {
        // Arrays.asList is fixed-size, so the chats are copied into an ArrayList before being
        // handed over.
        store.setChats(new ArrayList<>(Arrays.asList(chats)));
        store.sendChats();
    }

    /** The chat's screen, opened as from the main list. */
    private ActivityController<EditChatActivity> editChat(ChatGroup chat) {
        return Robolectric.buildActivity(EditChatActivity.class, new Intent(app, EditChatActivity.class)
                .putExtra("EXTRA_CALLED_FROM", "com.lorrovex").putExtra("EXTRA_NOTIF_CHAT", chat)).setup();
    }

    /** The actions list of the chat page, laid out once its rows are bound. */
    private static RecyclerView actionsOf(EditChatActivity activity) {
        // RecyclerView creates no child views until it is measured and laid out. Without the
        // layout call, getChildAt(0) would be null even once the adapter has items.
        RecyclerView list = activity.findViewById(R.id.lay_container_one_chat).findViewById(R.id.rv_actions_list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Fails with an exception if nothing was started, and with an assertion if something else was
     * started.
     */
    private Intent nextStarted(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void rateShownAutomaticallyAfterAnActionEditAndLaterWaitsAWeek() {
        ChatGroup team = chat("Team", true);
        storeChats(team);
        store.getSettings().launchCount = 20; // edits counted by EditChatActivity
        store.sendSettings();
        // Twenty filtered messages, matching the launch count above.
        for (int i = 0; i < 20; i++)
            PlayableStore.logFilteredMessage(new MatchRule());

        ActivityController<EditChatActivity> controller = editChat(team);
        EditChatActivity edit = controller.get();
        actionsOf(edit).getChildAt(0).performClick(); // the action's editor, then OK
        Intent editor = shadowOf(edit).getNextStartedActivityForResult().intent;
        EditChatActionActivity actionScreen = Robolectric.buildActivity(EditChatActionActivity.class, editor).setup().get();
        actionScreen.findViewById(R.id.btn_ok).performClick();
        // Hands the editor's OK result back to the chat page, as the system would.
        shadowOf(edit).receiveResult(editor, Activity.RESULT_OK, shadowOf(actionScreen).getResultIntent());

        RateUsActivity rate = Robolectric.buildActivity(RateUsActivity.class, nextStarted(RateUsActivity.class)).setup().get();
        // Only the automatic prompt offers "Never"; the prompt on request hides it.
        assertEquals(View.VISIBLE, rate.findViewById(R.id.btn_never).getVisibility());
        // now is read before the click, so the stored time must fall in the minute ending at now +
        // 604,800,000.
        long now = System.currentTimeMillis();
        rate.findViewById(R.id.btn_later).performClick();
        long next = storedSettings().lastUpdateTime;
        assertTrue(next > now + 7 * DAY - 60000 && next <= now + 7 * DAY);
        controller.destroy();
    }

    @Test
    public void withoutAStoreThePurchaseCheckFailsAndUpgradingShowsTheError() {
        // Pinned but a general chat, so it does not count toward the three.
        ChatGroup general = new ChatGroup("com.whatsapp", "ID_GENERAL_PRV", "ID_GENERAL_PRV", "P", 1);
        general.pinned = true;
        ChatGroup fourth = chat("D", false);
        // A, B and C pinned plus the general chat: still within the limit.
        storeChats(chat("A", true), chat("B", true), chat("C", true), fourth, general, chat("E", false));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView chats = main.get().findViewById(R.id.rv_chats);
        Wait.until(() -> chats.getAdapter() != null);
        assertEquals(View.GONE, main.get().findViewById(R.id.lay_banner).getVisibility());
        assertTrue(NotificationUtils.purchaseState != 2 && storedSettings().getSpeechMode() != 2);
        assertEquals("", NotificationUtils.getPrice());
        // the free limit: three pinned chats besides the general ones
        assertTrue(NotificationUtils.checkFilterLimit(main.get(), store));
        // Within the limit no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        // D becomes the fourth pinned ordinary chat, one over the limit.
        fourth.pinned = true;
        store.sendChats();

        ActivityController<EditChatActivity> controller = editChat(chat("E", false));
        actionsOf(controller.get());
        CheckBox enable = controller.get().findViewById(R.id.lay_container_one_chat).findViewById(R.id.chk_enabled);
        // The click is refused: the box stays unchecked and the limit dialog opens.
        enable.performClick();
        assertFalse(enable.isChecked());
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = limit.findViewById(android.R.id.message);
        // The limit text leads the message; more may follow it.
        assertTrue(text.getText().toString().startsWith(app.getString(R.string.dialog_Filters_limit)));
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error dialog replaces the limit dialog only after the billing call answers, so the
        // test waits for it.
        Wait.until(() -> ShadowDialog.getLatestDialog() != limit);
        TextView error = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The numeric response code is appended directly to the text.
        assertEquals(app.getString(R.string.dialog_Could_not_complete_plus_error)
                + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, error.getText().toString());
        controller.destroy();
        main.destroy();
    }

    @Test
    public void extendTrialScreenShowsTheAdErrorAndLeavesTheTrialEnd() {
        long end = NotificationUtils.getTrialEndDate(app).getTimeInMillis();
        ActivityController<ExtendTrialActivity> controller = Robolectric.buildActivity(ExtendTrialActivity.class).setup();
        ExtendTrialActivity screen = controller.get();
        TextView button = screen.findViewById(R.id.btn_positive);
        Wait.until(() -> button.getText().toString().equals(app.getString(R.string.Error)));
        String message = ((TextView) screen.findViewById(R.id.tv_msg)).getText().toString();
        assertTrue(message.endsWith(app.getString(R.string.dialog_Trial_expiration) + " " + NotificationUtils.getTrialEndText(app)));
        button.performClick();
        assertEquals(end, NotificationUtils.getTrialEndDate(app).getTimeInMillis());
        controller.destroy();
    }

    /**
     * peek leaves the started intent queued, so nextStarted can still read it afterwards.
     */
    private boolean autoRateShown(Activity host) {
        RateUsActivity.showRateDialog(host, store, true);
        return shadowOf(app).peekNextStartedActivity() != null;
    }

    @Test
    public void rateShowsOnRequestButAutomaticallyOnlyWhenEveryRuleHolds() {
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lorrovex"));
        ResolveInfo browser = new ResolveInfo(); // a store app or browser is installed
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);
        Activity host = Robolectric.setupActivity(Activity.class);
        ChannelIdSet settings = store.getSettings();
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Installed four days ago.
        own.firstInstallTime = System.currentTimeMillis() - 4 * DAY;
        settings.launchCount = 20;
        PlayableStore.messagesFilteredCount = 0; // as in a new process
        // Each check runs with 0 to 19 filtered messages, so fewer than twenty never prompts. The
        // count ends at 20.
        for (int i = 0; i < 20; i++) {
            assertFalse(autoRateShown(host));
            PlayableStore.logFilteredMessage(new MatchRule());
        }
        // Installed only two days ago: too recent, though four days was enough.
        own.firstInstallTime += 2 * DAY;
        assertFalse(autoRateShown(host));
        own.firstInstallTime -= 2 * DAY;
        // One launch short of twenty.
        settings.launchCount = 19;
        assertFalse(autoRateShown(host));
        settings.launchCount = 20;
        settings.setRateRequestEnabled(false);
        assertFalse(autoRateShown(host));
        settings.setRateRequestEnabled(true);
        // The next allowed time is still a day away.
        settings.lastUpdateTime = System.currentTimeMillis() + DAY;
        assertFalse(autoRateShown(host));

        RateUsActivity.showRateDialog(host, store, false); // on request: whatever the rules say
        RateUsActivity rate = Robolectric.buildActivity(RateUsActivity.class, nextStarted(RateUsActivity.class)).setup().get();
        // On request neither "Later" nor "Never" is offered.
        assertEquals(View.GONE, rate.findViewById(R.id.btn_later).getVisibility());
        assertEquals(View.GONE, rate.findViewById(R.id.btn_never).getVisibility());
        ((ViewGroup) rate.findViewById(R.id.btn_later).getParent()).getChildAt(2).performClick(); // Rate
        // Rating opens the store page that the resolve info above made reachable.
        assertEquals(page.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(rate.isFinishing());
        // After rating, the next time is Long.MAX_VALUE, so no automatic prompt is due again.
        assertEquals(Long.MAX_VALUE, storedSettings().lastUpdateTime);

        // With every rule met again, the automatic prompt shows.
        settings.lastUpdateTime = 0;
        assertTrue(autoRateShown(host));
        rate = Robolectric.buildActivity(RateUsActivity.class, nextStarted(RateUsActivity.class)).setup().get();
        rate.findViewById(R.id.btn_never).performClick();
        // "Never" stores the same maximum, which blocks the next automatic check.
        assertEquals(Long.MAX_VALUE, storedSettings().lastUpdateTime);
        assertFalse(autoRateShown(host));
    }

    @Test
    public void trialEndsTenDaysAfterInstallOrAtTheLaterStoredExtension() {
        long installed = System.currentTimeMillis() - DAY;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = installed;
        // One day installed: the end is installed + 864,000,000 ms.
        assertEquals(installed + 10 * DAY, NotificationUtils.getTrialEndDate(app).getTimeInMillis());
        try {
            // An extension earlier than install + 10 days is ignored: the later date wins.
            NotificationUtils.setTrialExpirationOverride(installed + 5 * DAY);
            assertEquals(installed + 10 * DAY, NotificationUtils.getTrialEndDate(app).getTimeInMillis());
            NotificationUtils.setTrialExpirationOverride(installed + 12 * DAY);
            Date end = new Date(installed + 12 * DAY);
            // The end text is the device date format, " - ", then the device time format.
            assertEquals(DateFormat.getDateFormat(app).format(end) + " - " + DateFormat.getTimeFormat(app).format(end),
                    NotificationUtils.getTrialEndText(app));
        } finally {
            // Reset in finally, so a failed assertion cannot leave the extension in place for
            // later tests.
            NotificationUtils.setTrialExpirationOverride(0);
        }
    }
}
