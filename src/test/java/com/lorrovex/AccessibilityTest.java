package com.lorrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The accessibility service's jobs: the messaging app's windows reach it as events, as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest extends ServiceFixture {
    /**
     * WhatsApp's notification settings screen. A window of this class opens the general chat's
     * page over it.
     */
    private static final String GENERAL = "com.whatsapp.SettingsNotifications";
    private ServiceController<MyAccessibilityService> reader;
    /**
     * Every page built in a test, destroyed in tearDown so no activity outlives its test.
     */
    private final List<ActivityController<?>> pages = new ArrayList<>();

    @Before
    public void startReader() {
        start();
        reader = Robolectric.buildService(MyAccessibilityService.class).create();
        // Synced before any test sends events, so the reader starts from the fixture's settings.
        sync();
    }

    @After
    public void stopReader() {
        // Pages go first, then the service they send commands to.
        for (ActivityController<?> page : pages)
            page.destroy();
        reader.destroy();
    }

    /** A window of the package comes to the front; the listener gets what was sent to it. */
    private void window(String packageName, String className, String title) {
        // This is the event type the system sends when a window comes to the front. Its text
        // carries the window title, which the service matches against chat names.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        event.getText().add(title);
        reader.get().onAccessibilityEvent(event);
        // Lets work the service posted run before the test asserts on it.
        deliver();
    }

    /** The page that the service opened, as the system starts it. */
    private EditChatActivity opened(String chatId) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The page must know it was opened over WhatsApp and for which chat.
        assertEquals(WA, intent.getStringExtra("EXTRA_CALLED_FROM"));
        assertEquals(chatId, ((ChatGroup) intent.getSerializableExtra("EXTRA_NOTIF_CHAT")).id);
        ActivityController<EditChatActivity> page = Robolectric.buildActivity(EditChatActivity.class, intent).setup();
        pages.add(page);
        return page.get();
    }

    private void command() {
        // Hands the command the page started straight to the service, with flags 0 and start id 1,
        // as the system would.
        reader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    @Test
    public void openingTheAppClearsItsNotificationsWhenAsked() {
        StatusBarNotification ann = post("ann", chat("Ann", t, "Ann", "hi"), t);
        db.getSettings().setAppOpenMode(0); // keep them
        db.sendSettings();
        sync();
        // The launcher comes first, so the WhatsApp window counts as opening the app rather than
        // staying in it.
        window("com.android.launcher", "Launcher", "Home");
        window(WA, "com.whatsapp.HomeActivity", "WhatsApp");
        assertEquals(Arrays.asList(ann.getKey()), activeKeys());

        db.getSettings().setAppOpenMode(1); // clear them
        db.sendSettings();
        sync();
        window("com.android.launcher", "Launcher", "Home");
        window(WA, "com.whatsapp.HomeActivity", "WhatsApp");
        assertEquals("[]", activeKeys().toString());
    }

    @Test
    public void notificationSettingsOpenTheGeneralSettingsOverThem() {
        ComponentName launcher = new ComponentName(WA, "com.whatsapp.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers WhatsApp's launcher activity so the package manager resolves the app as
        // launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        window(WA, GENERAL, "Notifications");
        // Back on the page makes the service perform a global back, leaving WhatsApp's screen.
        opened("ID_GENERAL_PRV").onBackPressed();
        command();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(reader.get()).getGlobalActionsPerformed());

        window(WA, GENERAL, "Notifications");
        opened("ID_GENERAL_PRV").findViewById(R.id.tv_original_setts).performClick();
        command();
        // The service starts WhatsApp's screen after a delay, so nothing is started until the
        // looper has run 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(new ComponentName(WA, GENERAL), shadowOf(app).getNextStartedActivity().getComponent());
        window(WA, GENERAL, "Notifications"); // the messaging app's own screen stays
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openingAChatClearsThatChatsNotifications() {
        pinGeneral(false);
        window(WA, "com.whatsapp.HomeActivity", "WhatsApp"); // the app is open already
        post("ann", chat("Ann", t, "Ann", "hi"), t);
        StatusBarNotification team = post("team", chat("Team", t, "Bob", "hi all"), t);
        assertNotNull(shown("Ann"));
        // A conversation whose title is "Ann" clears only Ann's notifications.
        window(WA, "com.whatsapp.Conversation", "Ann");
        assertEquals(Arrays.asList(team.getKey()), activeKeys());
        assertNull(shown("Ann"));
    }

    @Test
    public void aChatsNotificationSettingsOpenItsPage() {
        post("ann", chat("Ann", t, "Ann", "hi"), t);
        window(WA, "com.whatsapp.Conversation", "Ann");
        window(WA, "com.whatsapp.ContactNotificationSettings", "Custom notifications");
        // The settings screen carries no chat name, so the page gets the chat whose conversation
        // was last in front.
        EditChatActivity page = opened("+15550100");
        assertEquals("Ann", ((TextView) page.findViewById(R.id.tv_chat_name)).getText().toString());
    }
}
