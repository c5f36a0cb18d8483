package com.lorrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric tests of the settings screen, the first-setup queue and the accessibility service.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Every activity opened through open() is destroyed, even if the test failed.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> c : opened)
            c.destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private void setAccessibility(String services) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private SettingsActivity openSettings() {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("EXTRA_SETTINGS", MainScreenTest.storedSettings());
        SettingsActivity activity = open(SettingsActivity.class, intent);
        TextView value = activity.findViewById(R.id.tv_when_click_notif_cont);
        // The rows are filled asynchronously; once this value shows, the screen is ready.
        Wait.until(() -> value.getText().length() > 0);
        return activity;
    }

    @Test
    public void optionDialogsShowAndStoreTheChoice() {
        // With the service on, stored choices that need it are shown as stored.
        setAccessibility("com.lorrovex/.MyAccessibilityService");
        SettingsActivity activity = openSettings();
        int[] rows = {R.id.tv_when_open_app_cont, R.id.tv_when_open_chat_cont, R.id.tv_when_click_notif_cont,
                R.id.tv_when_open_gen_setts_cont, R.id.tv_when_open_cust_setts_cont};
        // Stored choice per row. Clicking 1 - stored flips each one, so all five end at 0 or
        // false.
        int[] stored = {1, 1, 1, 0, 0};
        for (int i = 0; i < rows.length; i++) {
            TextView value = activity.findViewById(rows[i]);
            ((View) value.getParent()).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = dialog.getListView();
            assertEquals(list.getAdapter().getItem(stored[i]).toString(), value.getText().toString());
            assertEquals(stored[i], list.getCheckedItemPosition());
            list.performItemClick(null, 1 - stored[i], 0);
            // Picking an item closes the dialog and shows the new choice.
            assertFalse(dialog.isShowing());
            assertEquals(list.getAdapter().getItem(1 - stored[i]).toString(), value.getText().toString());
        }
        ChannelIdSet settings = MainScreenTest.storedSettings();
        assertEquals(0, settings.getAppOpenMode());
        assertEquals(0, settings.getChatOpenMode());
        assertEquals(0, settings.getNotificationClickMode());
        assertFalse(settings.isOpenOverGeneralSettings());
        assertFalse(settings.isOpenOverChatSettings());
    }

    @Test
    public void choiceNeedingAccessibilityAsksToAuthorizeFirst() {
        SettingsActivity activity = openSettings();
        TextView value = activity.findViewById(R.id.tv_when_open_app_cont);
        // stored choice 1 needs the service, which is off: the screen shows 0
        assertEquals(activity.getString(R.string.sett_When_open_Dont_clear), value.getText().toString());
        ((View) value.getParent()).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(0, list.getCheckedItemPosition());
        // Choice 1 asks for authorization instead of being stored.
        list.performItemClick(null, 1, 0);

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_Needs_auth),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the settings screen start.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        // once the user turns the service on, the settings screen comes back
        setAccessibility("com.lorrovex/.MyAccessibilityService");
        // The settings screen is started again within a second of the service being listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void linksOpenServiceChannelAndFirstSetup() {
        SettingsActivity activity = openSettings();
        activity.findViewById(R.id.tv_perm_notif).performClick();
        Intent channel = nextStarted();
        // The link opens the service channel's system page, and that channel exists with its
        // title.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        String id = MainScreenTest.storedSettings().getServiceChannelId();
        assertEquals(id, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(activity.getString(R.string.ntf_chnl_Service_active),
                app.getSystemService(NotificationManager.class).getNotificationChannel(id).getName());

        activity.findViewById(R.id.tv_first_setup).performClick();
        assertEquals(FirstSetupActivity.class.getName(), nextStarted().getComponent().getClassName());
        // without the settings passed by the main screen there is nothing to edit
        assertTrue(open(SettingsActivity.class, null).isFinishing());
    }

    private LinearLayout openFirstSetup() {
        // No intent is passed to the first setup.
        return open(FirstSetupActivity.class, null).findViewById(R.id.lay_msgs_container);
    }

    private void click(LinearLayout messages, int button) {
        // Only the first card of the queue is clicked.
        messages.getChildAt(0).findViewById(button).performClick();
    }

    @Test
    public void firstSetupButtonsOpenTheirSystemScreens() {
        ComponentName autostart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        LinearLayout messages = openFirstSetup();
        assertEquals("1005", messages.getChildAt(0).getTag());
        click(messages, R.id.btn_positive);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStarted().getAction());
        assertEquals("1007", messages.getChildAt(0).getTag());
        click(messages, R.id.btn_positive);
        assertEquals(autostart, nextStarted().getComponent());
        assertEquals("1008", messages.getChildAt(0).getTag());
        click(messages, R.id.btn_positive);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted().getAction());
        // Every request answered: no card is left.
        assertEquals(0, messages.getChildCount());
    }

    @Test
    public void firstSetupRemembersDontShowAgain() {
        LinearLayout messages = openFirstSetup();
        assertEquals("1005", messages.getChildAt(0).getTag());
        click(messages, R.id.chk_box);
        click(messages, R.id.btn_negative);
        // no autostart screen on this device: usage access is next
        assertEquals("1008", messages.getChildAt(0).getTag());
        assertEquals("1008", openFirstSetup().getChildAt(0).getTag());
    }

    @Test
    public void firstSetupShowsTheNextRequestWhileOneWaits() {
        // One "Not now" on 1005, then a new screen opens.
        click(openFirstSetup(), R.id.btn_negative);
        // 1005 waits a day after "Not now"; the queue goes on to usage access
        assertEquals("1008", openFirstSetup().getChildAt(0).getTag());
    }

    @Test
    public void backOverWatchedAppReachesAccessibilityService() {
        Intent intent = new Intent(app, EditChatActivity.class).putExtra("EXTRA_CALLED_FROM", "com.whatsapp")
                .putExtra("EXTRA_NOTIF_CHAT", new ChatGroup("com.whatsapp", "Family", "Family", "Family", 2));
        EditChatActivity chat = open(EditChatActivity.class, intent);
        chat.onBackPressed();
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(MyAccessibilityService.class.getName(), command.getComponent().getClassName());
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class, command)
                .create().startCommand(0, 1).get();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void accessibilityEnabledFollowsTheSystemList() {
        assertFalse(MyAccessibilityService.isEnabled());
        // The list is colon-separated; a full class name matches.
        setAccessibility("com.other/.Reader:com.lorrovex/com.lorrovex.MyAccessibilityService");
        assertTrue(MyAccessibilityService.isEnabled());
        // A name that only starts the same does not match.
        setAccessibility("com.other/.Reader:com.lorrovex/.MyAccessibilityServiceOld");
        assertFalse(MyAccessibilityService.isEnabled());
    }
}
