package com.lorrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Edit chat: the chat page, its actions list and the screens it opens for a result. */
@RunWith(RobolectricTestRunner.class)
public class EditChatTest {
    /**
     * One client shared by all helpers. connect opens it and close cancels it around every test.
     */
    static DbClient db;
    /**
     * Every activity built by start is recorded here, so close can tear it down before the client
     * leaves.
     */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void before() {
        connect();
    }

    @After
    public void after() {
        close();
    }

    /** A client of the app's own database for the whole test; it clears what an earlier test left. */
    static void connect() {
        db = new DbClient(changed -> { }, 35, 35);
        Wait.until(db::isInitialized);
        // The database thread and its data may still hold chats and settings from an earlier test.
        // An empty list and a new ChannelIdSet reset both.
        db.setChats(new ArrayList<>());
        db.sendChats();
        db.setSettings(new ChannelIdSet());
        db.sendSettings();
    }

    /** The database thread stops once its last client leaves; the next test then starts a new one. */
    static void close() {
        // Activities are destroyed first so their own clients close. Then cancelling db leaves the
        // manager with no clients.
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
        opened.clear();
        db.sendCancel();
        // Waits at most 2 s of real time for DBManagerThread to end. If it is still running then,
        // the next test goes on with it.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("DBManagerThread")))
            Thread.yield();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume, as a normal launch would.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    static EditChatActivity open(ChatGroup chat) {
        EditChatActivity a = start(EditChatActivity.class, new Intent(App.getContext(), EditChatActivity.class)
                .putExtra("EXTRA_CALLED_FROM", "com.lorrovex").putExtra("EXTRA_NOTIF_CHAT", chat));
        // currentChat stays null until the database has answered for the chat in the intent.
        Wait.until(() -> a.currentChat != null);
        layout(a);
        return a;
    }

    /** The activity the parent started for a result, built from that very intent. */
    static <T extends Activity> T child(Activity parent, Class<T> type) {
        // Taking the recorded start consumes it, so the next call sees the next start for a
        // result.
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Hands the finished child's result back to the parent, as Android does. */
    static void reply(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // receiveResult matches the request by intent. Passing child.getIntent() works because
        // child built the activity from that same started intent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        layout(parent);
    }

    static void layout(Activity a) {
        Wait.until(() -> true);
        View root = a.getWindow().getDecorView();
        // A fixed 1080×1920 measure and layout makes RecyclerView create its row holders. Without
        // it, findViewHolderForAdapterPosition returns null and row throws.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static View page(Activity a) {
        return a.findViewById(R.id.lay_container_one_chat);
    }

    static RecyclerView actions(Activity a) {
        return page(a).findViewById(R.id.rv_actions_list);
    }

    static View row(Activity a, int position) {
        return actions(a).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The chat as the database holds it now. */
    static ChatGroup stored(String id, String app) {
        Wait.until(() -> true);
        for (ChatGroup g : db.getChats())
            if (g.id.equals(id) && g.accountId.equals(app))
                return g;
        // A chat not yet stored yields a new ChatGroup rather than null.
        return new ChatGroup();
    }

    static ChatGroup stored(String id) {
        return stored(id, "com.whatsapp");
    }

    static ChatGroup family() {
        return new ChatGroup("com.whatsapp", "Family", "Family", "Family", 2);
    }

    static EditChatActivity openCustom() {
        EditChatActivity a = open(family());
        page(a).findViewById(R.id.chk_enabled).performClick();
        Wait.until(() -> stored("Family").pinned);
        layout(a);
        return a;
    }

    @Test
    public void customSettingsWarnAndSaveTheShowNotificationsChoice() {
        EditChatActivity a = open(family());
        // Rows are drawn at half opacity until the chat's custom settings are on.
        assertEquals(0.5f, row(a, 0).getAlpha(), 0);

        page(a).findViewById(R.id.chk_enabled).performClick();
        layout(a);
        assertEquals(a.getString(R.string.dialog_unmute_chat_warning), text(a.getWindow().getDecorView(),
                com.google.android.material.R.id.snackbar_text));
        assertEquals(1f, row(a, 0).getAlpha(), 0);
        Wait.until(() -> stored("Family").pinned);

        assertEquals(a.getString(R.string.Show_notifs_chat) + ": " + a.getString(R.string.Only_Lorrovex_notifs),
                text(page(a), R.id.tv_hide));
        page(a).findViewById(R.id.tv_hide).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.select_dialog_listview);
        // Item 1 is "WhatsApp and Lorrovex notifs". Choosing it stores the chat with visible
        // false.
        shadowOf(choices).performItemClick(1);
        assertTrue(text(page(a), R.id.tv_hide).endsWith(a.getString(R.string.WhatsApp_and_Lorrovex_notifs)));
        Wait.until(() -> !stored("Family").visible);
    }

    /** The free version allows four chats with custom settings; general chats do not count. */
    @Test
    public void fifthCustomChatOffersUpgradeAndStaysOff() {
        // Three pinned chats plus a pinned general one. The general one does not count, so c4 is
        // the fourth and allowed, and Family is the fifth.
        for (String id : new String[]{"c1", "c2", "c3", "ID_GENERAL_GRP"}) {
            ChatGroup chat = new ChatGroup("com.whatsapp", id, id, id, 2);
            chat.pinned = true;
            db.getChats().add(chat);
        }
        db.sendChats();
        EditChatActivity fourth = open(new ChatGroup("com.whatsapp", "c4", "c4", "c4", 2));
        page(fourth).findViewById(R.id.chk_enabled).performClick();
        // No limit dialog for the fourth chat.
        assertNull(ShadowDialog.getLatestDialog());
        Wait.until(() -> stored("c4").pinned);

        EditChatActivity a = open(family());
        page(a).findViewById(R.id.chk_enabled).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)
                .startsWith(a.getString(R.string.dialog_Filters_limit)));
        // Past the limit, the box is unchecked again and the chat is never stored as pinned.
        assertFalse(((CompoundButton) page(a).findViewById(R.id.chk_enabled)).isChecked());
        assertFalse(stored("Family").pinned);
    }

    @Test
    public void muteIconMutesThroughTheDialogThenUnmutes() {
        EditChatActivity a = openCustom();
        View mute = page(a).findViewById(R.id.img_mute);
        mute.performClick();
        MuteDialogActivity dialog = child(a, MuteDialogActivityFromMain.class);
        // muteUntil becomes non-zero once the dialog has set itself up. The radio clicks wait for
        // that.
        Wait.until(() -> dialog.muteUntil != 0);
        dialog.findViewById(R.id.radio_8hours).performClick();
        dialog.findViewById(R.id.ok).performClick();
        reply(a, dialog);
        Wait.until(() -> stored("Family").actions.get(0).getTimestamp() != 0);
        // 8 hours = 8 × 3,600,000 = 28,800,000 ms, checked within 60 s.
        assertEquals(System.currentTimeMillis() + 28800000, stored("Family").actions.get(0).getTimestamp(), 60000);

        // While muted, the icon unmutes at once and opens no dialog.
        mute.performClick();
        Wait.until(() -> stored("Family").actions.get(0).getTimestamp() == 0);
    }

    @Test
    public void addActionThroughTypePickerAndEditor() {
        EditChatActivity a = openCustom();
        page(a).findViewById(R.id.fab_add).performClick();
        AddChatActionActivity picker = child(a, AddChatActionActivity.class);
        ListView types = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, types.getCount());
        // Item 2 of the three leads to the editor with request code 11. The new action is titled
        // Mark as read.
        shadowOf(types).performItemClick(2);
        reply(a, picker);

        EditChatActionActivity editor = child(a, EditChatActionActivity.class);
        assertEquals(11, editor.getIntent().getIntExtra("EXTRA_REQ_CODE", 0));
        editor.findViewById(R.id.btn_ok).performClick();
        reply(a, editor);
        assertEquals(a.getString(R.string.Mark_as_read), text(row(a, 1), R.id.tv_title));
        Wait.until(() -> stored("Family").actions.size() == 2);
        assertTrue(stored("Family").actions.get(1).hasAction(8));
    }

    @Test
    public void editorResultReplacesOrDeletesTheAction() {
        EditChatActivity a = openCustom();
        row(a, 0).performClick();
        EditChatActionActivity editor = child(a, EditChatActionActivity.class);
        // The default action starts as high priority, so one click on the box turns it off.
        editor.findViewById(R.id.chk_high_pri_notifs).performClick();
        editor.findViewById(R.id.btn_ok).performClick();
        reply(a, editor);
        Wait.until(() -> !stored("Family").actions.get(0).isHighPriority());

        row(a, 0).performClick();
        editor = child(a, EditChatActionActivity.class);
        editor.findViewById(R.id.btn_delete).performClick();
        reply(a, editor);
        assertEquals(0, actions(a).getAdapter().getItemCount());
        Wait.until(() -> stored("Family").actions.isEmpty());
    }

    @Test
    public void dragMovesAndSwipeDeletesWithUndo() throws Exception {
        ChatGroup chat = family();
        chat.pinned = true;
        chat.actions.add(new ChatChannelInfo(chat, 1));
        chat.actions.add(new ChatChannelInfo(chat, 6));
        db.getChats().add(chat);
        db.sendChats();
        EditChatActivity a = open(family());
        RecyclerView list = actions(a);
        // mCallback is a private ItemTouchHelper field. It is read so onMove and onSwiped can be
        // called directly, without touch gestures.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // Assumes the ItemTouchHelper is the list's first item decoration. It adds itself as one
        // when attached.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));

        // Moving row 1 onto row 0 puts the second action first, both on screen and in the
        // database.
        callback.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));
        layout(a);
        assertEquals(a.getString(R.string.Play_messages), text(row(a, 0), R.id.tv_title));
        Wait.until(() -> stored("Family").actions.get(0).hasAction(2));

        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        Wait.until(() -> stored("Family").actions.size() == 1);
        layout(a);
        TextView undo = a.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(a.getString(R.string.Undo), undo.getText().toString());
        // Undo puts the swiped action back at its old position, so the moved action is first
        // again.
        undo.performClick();
        Wait.until(() -> stored("Family").actions.size() == 2);
        assertTrue(stored("Family").actions.get(0).hasAction(2));
    }

    /** A row bound again to another action while a timed mute runs: its icon acts on the new action only. */
    @Test
    public void reboundRowDropsTheMuteRefreshOfItsOldAction() {
        ChatGroup chat = family();
        chat.pinned = true;
        ChatChannelInfo timed = new ChatChannelInfo(chat, 1), other = new ChatChannelInfo(chat, 8);
        // The mute ends 60 s from now. Idling 61 s below lets any refresh scheduled for it run.
        timed.setTimestamp(System.currentTimeMillis() + 60000);
        chat.actions.add(timed);
        chat.actions.add(other);
        db.getChats().add(chat);
        db.sendChats();
        EditChatActivity a = open(family());
        RecyclerView.ViewHolder holder = actions(a).findViewHolderForAdapterPosition(0);
        // Rebinding holder 0 to position 1 mimics a scrolled-away row being reused for the other
        // action.
        actions(a).getAdapter().onBindViewHolder(holder, 1); // scrolled away and reused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        holder.itemView.findViewById(R.id.img_mute_status).performClick();
        Intent mute = shadowOf(a).getNextStartedActivityForResult().intent;
        // The mute dialog is started for the action now bound to the row, not the timed one.
        assertEquals(other.getId(), mute.getLongExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", 0));
        // The timed action's stored mute is unchanged, so no refresh or click still acted on it.
        assertEquals(timed.getTimestamp(), stored("Family").actions.get(0).getTimestamp());
    }

    /** The screen moved on to the general chats while a timed mute showed: the page's refresh goes too. */
    @Test
    public void pageLeftDuringATimedMuteDropsItsRefresh() {
        ChatGroup chat = family();
        chat.pinned = true;
        ChatChannelInfo timed = new ChatChannelInfo(chat, 1);
        timed.setTimestamp(System.currentTimeMillis() + 60000);
        chat.actions.add(timed);
        db.getChats().add(chat);
        db.sendChats();
        EditChatActivity a = open(family());
        // newIntent swaps the same activity over to a general chat while the timed mute's refresh
        // is still pending.
        opened.get(opened.size() - 1).newIntent(new Intent(App.getContext(), EditChatActivity.class)
                .putExtra("EXTRA_CALLED_FROM", "com.lorrovex")
                .putExtra("EXTRA_NOTIF_CHAT", new ChatGroup("com.whatsapp", "ID_GENERAL_PRV", "ID_GENERAL_PRV", "", 1)));
        Wait.until(() -> a.currentChat != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Running past the mute end must not make the dropped refresh fail with a
        // NullPointerException.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.throwable instanceof NullPointerException));
    }

    /** Turned before the database answered, the screen comes back on the same chat. */
    @Test
    public void screenRecreatedBeforeItsChatLoadsStaysOpen() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // Blocks the database thread until countDown, so no answer can arrive before recreate.
        DbManager.getHandler().post(() -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which the catch would otherwise clear.
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<EditChatActivity> c = Robolectric.buildActivity(EditChatActivity.class,
                new Intent(App.getContext(), EditChatActivity.class).putExtra("EXTRA_CALLED_FROM", "com.lorrovex")
                        .putExtra("EXTRA_NOTIF_CHAT", family())).setup();
        c.recreate();
        // Released only after recreate, so the answer reaches the recreated screen.
        answer.countDown();
        opened.add(c);
        EditChatActivity a = c.get();
        assertFalse(a.isFinishing());
        Wait.until(() -> a.currentChat != null);
        assertEquals("Family", a.currentChat.name);
    }

    @Test
    public void packageSwitchEditsTheChatUnderTheOtherApp() {
        // With both packages present, the screen shows the package radio group.
        for (String app : new String[]{"com.whatsapp", "com.whatsapp.w4b"})
            shadowOf(App.getContext().getPackageManager()).addPackage(app);
        EditChatActivity a = open(new ChatGroup("com.whatsapp", "Bob", "Bob", "Bob", 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.radgrp_packs).getVisibility());

        a.w4bRadio.performClick();
        page(a).findViewById(R.id.chk_enabled).performClick();
        Wait.until(() -> stored("Bob", "com.whatsapp.w4b").pinned);
        // Enabling after the switch stores the chat under com.whatsapp.w4b only. The com.whatsapp
        // chat is left unpinned.
        assertFalse(stored("Bob").pinned);
    }

    @Test
    public void tipsPanelOffersTheAccessibilityService() {
        EditChatActivity a = open(family());
        ViewGroup tips = a.findViewById(R.id.lay_msgs_container);
        assertTrue(text(tips, R.id.tv_msg).startsWith(a.getString(R.string.dialog_editchatsetts_info)));

        tips.findViewById(R.id.btn_positive).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(a.getString(R.string.Enable) + " " + a.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        // Taking the tip's action removes the tips panel and stores that a quick setup of the chat
        // is pending.
        assertEquals(0, tips.getChildCount());
        Wait.until(() -> db.getSettings().isQuickSetupChatPending());
    }

    @Test
    public void generalChatShowsPrivateAndGroupPages() {
        // A general chat shows two pages: the first for private chats, the second for groups.
        EditChatActivity a = open(new ChatGroup("com.whatsapp", "ID_GENERAL_PRV", "ID_GENERAL_PRV", "", 1));
        assertTrue(text(a.findViewById(R.id.lay_container_first_chat), R.id.tv_hide)
                .startsWith(a.getString(R.string.Show_notifs_prv)));
        assertTrue(text(a.findViewById(R.id.lay_container_second_chat), R.id.tv_hide)
                .startsWith(a.getString(R.string.Show_notifs_grp)));
        assertTrue(text(a.findViewById(R.id.lay_msgs_container), R.id.tv_msg)
                .startsWith(a.getString(R.string.dialog_gensetts_info)));
    }
}
