package com.lorrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's widget manager renders each update, so the tests can read the widget views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private DbClient store;

    @Before
    public void setUp() {
        // The test chats belong to com.whatsapp, and only an installed account counts (see Shop
        // below).
        PackageInfo watched = new PackageInfo();
        watched.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(watched);
        // The client must be initialized before its lists are read or cleared.
        store = new DbClient(initial -> { }, 51, 0);
        settle(store::isInitialized);
        store.getWidgets().clear(); // the store may outlive a test: start from no widgets
        // Sends the cleared list so the store drops bindings left by an earlier test.
        store.sendWidgets();
    }

    @After
    public void tearDown() {
        store.sendCancel();
    }

    /** Runs the main looper, moving its clock on: the provider retries on a 20 ms delay. */
    static void settle(BooleanSupplier condition) {
        // Unlike Wait.until, the condition is checked only after the clock has moved 20 ms, so
        // every poll gives the provider's retry a chance to run.
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * A pinned chat of the installed account, with one action per given value. The action names
     * are set after all actions are added.
     */
    private static ChatGroup chat(String name, long time, int... actions) {
        ChatGroup chat = new ChatGroup("com.whatsapp", name, name, name, 2);
        chat.pinned = true;
        chat.setTimestamp(time);
        for (int action : actions)
            chat.actions.add(new ChatChannelInfo(chat, action));
        chat.updateActionNames();
        return chat;
    }

    /** Stores the chats with the service switched on. */
    private void storeChats(ChatGroup... chats) {
        // Arrays.asList is fixed-size, so it is copied into a list that can grow and shrink.
        store.setChats(new ArrayList<>(Arrays.asList(chats)));
        store.sendChats();
        // Widgets need both this setting and a running service. With either one off, they ask to
        // enable the service (see the last test).
        store.getSettings().setEnabled(true);
        store.sendSettings();
    }

    private void serviceRunning() {
        // Replaces the reported running services with the listener service alone.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MyNotificationListenerService.class);
        shadowOf((ActivityManager) app.getSystemService(Activity.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
    }

    /**
     * With -1 the widget title is the chat name alone (Muted). With an action's id it reads "chat
     * - action".
     */
    private void bind(int widgetId, ChatGroup chat, long actionId) {
        store.getWidgets().add(new WidgetProvider.WidgetBinding(widgetId, chat, actionId));
        store.sendWidgets();
    }

    private String text(int widgetId, int viewId) {
        TextView view = widgets.getViewFor(widgetId).findViewById(viewId);
        // Empty while the widget lacks that view, so waits can poll before the update lands.
        return view == null ? "" : view.getText().toString();
    }

    private int icon(int widgetId) {
        ImageView view = widgets.getViewFor(widgetId).findViewById(R.id.img_on_off);
        // 0 while there is no icon; otherwise, the resource id the drawable was made from.
        return view == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes the next started activity, or else the next started service, off Robolectric's queues.
     * Gives null when the click started neither.
     */
    private Intent tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null ? started : shadowOf(app).getNextStartedService();
    }

    @Test
    public void configurationListsChatsWithActionsAndBindsTheTappedRow() {
        ChatGroup team = chat("Team", 2000, 1, 2), shop = chat("Shop", 1000, 1);
        shop.accountId = "com.whatsapp.w4b"; // not installed
        // Quiet has no actions and Shop's account is not installed, so neither is listed.
        storeChats(chat("Solo", 3000, 1), team, chat("Quiet", 1000), shop);
        serviceRunning();
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);

        ActivityController<WidgetConfActivity> controller = Robolectric.buildActivity(WidgetConfActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        WidgetConfActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rv);
        settle(() -> list.getAdapter() != null);
        // RecyclerView creates its rows only during layout, and 1000 x 2000 leaves room for all
        // four.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView chat = list.getChildAt(i).findViewById(R.id.tv_chat_name);
            // A row without tv_chat_name is read by its tv_title.
            rows.add((chat != null ? chat : (TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        // Team's two actions follow it as rows of their own.
        assertEquals(Arrays.asList("Team", "Notifications", "Play messages", "Solo"), rows);

        // Row 2 is Team's second action.
        list.getChildAt(2).performClick();
        // A configuration activity must return RESULT_OK, or the host drops the new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The binding reaches the store asynchronously.
        settle(() -> store.getWidgets().size() == 1);
        WidgetProvider.WidgetBinding binding = store.getWidgets().get(0);
        assertEquals(widgetId, binding.id);
        assertEquals(team.actions.get(1).getId(), binding.actionId);
        assertEquals("Team - Play messages", text(widgetId, R.id.tv_title));
        controller.destroy();
    }

    @Test
    public void widgetShowsEachStateAndItsTapsLeadOn() {
        // The mute end times below are in wall-clock milliseconds, based on now.
        long hour = 3600000L, now = System.currentTimeMillis();
        ChatGroup off = chat("Off", 1000, 1);
        // An unpinned chat makes the widget ask for custom actions to be enabled.
        off.pinned = false;
        ChatGroup bare = chat("Bare", 1000);
        ChatGroup muted = chat("Muted", 1000, 1, 2);
        // The whole chat is muted for two hours, but its second action's mute ends in one, so the
        // nearest change comes in an hour.
        muted.setActionsTime(now + 2 * hour, true);
        muted.actions.get(1).setTimestamp(now + hour);
        ChatGroup open = chat("Open", 1000, 1);
        storeChats(off, bare, muted, open);
        int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widget, 5);
        bind(ids[0], off, -1);
        bind(ids[1], bare, -1);
        // 999 is not the id of any action of Open, so the widget reports the action as deleted.
        bind(ids[2], open, 999);
        bind(ids[3], muted, -1);
        bind(ids[4], open, open.actions.get(0).getId());
        // No service is reported running yet, so the widgets ask to enable the service.
        WidgetProvider.updateWidgets(app, null, null, null);
        // The provider updates asynchronously; the new title shows that the update arrived.
        settle(() -> "Muted".equals(text(ids[3], R.id.tv_title)));
        assertEquals(app.getString(R.string.widget_Enable_service), text(ids[3], R.id.tv_msg));

        serviceRunning();
        WidgetProvider.updateWidgets(app, null, null, null);
        settle(() -> widgets.getViewFor(ids[4]).findViewById(R.id.img_on_off) != null);
        assertEquals(app.getString(R.string.widget_Enable_cust_actions), text(ids[0], R.id.tv_msg));
        assertEquals(app.getString(R.string.widget_Add_action), text(ids[1], R.id.tv_msg));
        assertEquals(app.getString(R.string.widget_Action_deleted), text(ids[2], R.id.tv_msg));
        assertEquals(R.drawable.ic_mute_on, icon(ids[3]));
        assertEquals("Open - Notifications", text(ids[4], R.id.tv_title));
        assertEquals(R.drawable.ic_mute_off, icon(ids[4]));
        // one refresh alarm, at the nearest change of a shown mute
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long due = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        // Example: the nearest end is now + 3,600,000 ms. A minute of slack covers the time passed
        // since now, so due lies in (3,540,000, 3,600,000].
        assertTrue(due > hour - 60000 && due <= hour);

        // A chat without actions opens its editor, with the chat passed as the extra.
        Intent edit = tap(ids[1], R.id.lay_body);
        assertEquals(EditChatActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(bare, edit.getSerializableExtra("EXTRA_NOTIF_CHAT"));
    }

    @Test
    public void tapsUnmuteThroughTheServiceAndMuteThroughTheDialog() {
        ChatGroup muted = chat("Muted", 1000, 1);
        // Muted for one hour from now.
        muted.setActionsTime(System.currentTimeMillis() + 3600000L, true);
        ChatGroup open = chat("Open", 1000, 1);
        storeChats(muted, open);
        serviceRunning();
        int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widget, 2);
        bind(ids[0], muted, -1);
        bind(ids[1], open, -1);
        // The foreground notification shows the service has started before it gets commands.
        ServiceController<MyNotificationListenerService> service = Robolectric.buildService(MyNotificationListenerService.class).create();
        settle(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        WidgetProvider.updateWidgets(app, null, null, null);
        settle(() -> icon(ids[0]) == R.drawable.ic_mute_on && icon(ids[1]) == R.drawable.ic_mute_off);

        // Tapping a muted icon starts the service. Robolectric does not run started services, so
        // the intent is delivered by hand.
        service.withIntent(tap(ids[0], R.id.img_on_off)).startCommand(0, 1);
        settle(() -> icon(ids[0]) == R.drawable.ic_mute_off);
        // Unmuting leaves the stored action's timestamp at 0.
        assertEquals(0, ChatGroup.findOrAddConversation(muted, store.getChats(), false).actions.get(0).getTimestamp());

        // Tapping an unmuted icon starts the mute dialog, which is built here from that intent.
        ActivityController<MuteDialogActivityFromNotification> dialog =
                Robolectric.buildActivity(MuteDialogActivityFromNotification.class, tap(ids[1], R.id.img_on_off)).setup();
        CheckBox show = dialog.get().findViewById(R.id.chk_show_notifs);
        settle(show::isChecked);
        dialog.get().findViewById(R.id.radio_8hours).performClick();
        dialog.get().findViewById(R.id.ok).performClick();
        settle(() -> icon(ids[1]) == R.drawable.ic_mute_on);

        // With the setting off, the widget asks to enable the service again, even though the
        // service still runs.
        store.getSettings().setEnabled(false);
        store.sendSettings();
        settle(() -> app.getString(R.string.widget_Enable_service).equals(text(ids[1], R.id.tv_msg)));
        dialog.destroy();
        service.destroy();
    }
}
