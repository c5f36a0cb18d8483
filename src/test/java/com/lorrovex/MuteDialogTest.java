package com.lorrovex;

import static com.lorrovex.EditChatTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The mute dialog, opened from the chat page (1) or from the widget (2). */
@RunWith(RobolectricTestRunner.class)
public class MuteDialogTest {
    ChatGroup chat;

    /** A chat with custom settings, a notify action and a mark-read action, in the database. */
    @Before
    public void before() {
        connect();
        chat = new ChatGroup("com.whatsapp", "Family", "Family", "Family", 2);
        chat.pinned = true;
        chat.actions.add(new ChatChannelInfo(chat, 1));
        chat.actions.add(new ChatChannelInfo(chat, 8));
        db.getChats().add(chat);
        db.sendChats();
    }

    @After
    public void after() {
        close();
    }

    MuteDialogActivity dialog(Class<? extends MuteDialogActivity> type, int calledFrom, long actionId) {
        MuteDialogActivity dialog = start(type, new Intent(App.getContext(), type).putExtra("EXTRA_CALLED_FROM", calledFrom)
                .putExtra("EXTRA_NOTIF_CHAT", chat).putExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", actionId));
        // the stored option is shown once the dialog has the chat from the database
        Wait.until(() -> dialog.muteUntil != 0);
        return dialog;
    }

    static boolean checked(Activity a, int id) {
        return ((RadioButton) a.findViewById(id)).isChecked();
    }

    @Test
    public void okFromChatPageMutesTheChatAndReturnsIt() {
        // Every direct opening here passes -1 as the action id, and OK then mutes all of the
        // chat's actions.
        MuteDialogActivity dialog = dialog(MuteDialogActivityFromMain.class, 1, -1);
        assertTrue(checked(dialog, R.id.radio_1hour));
        assertEquals(View.GONE, dialog.findViewById(R.id.opensoyles).getVisibility());
        dialog.findViewById(R.id.chk_show_notifs).performClick();
        dialog.findViewById(R.id.ok).performClick();

        assertTrue(dialog.isFinishing());
        assertEquals("Muted 1 h", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        ChatGroup muted = (ChatGroup) shadowOf(dialog).getResultIntent().getSerializableExtra("EXTRA_NOTIF_CHAT");
        for (ChatChannelInfo action : muted.actions) {
            // One hour is 3,600,000 ms; the 60,000 ms slack allows for the clock moving between
            // the click and this check.
            assertEquals(System.currentTimeMillis() + 3600000, action.getTimestamp(), 60000);
            assertFalse(action.isNotifyEnabled());
        }
        // The chat page saves the mute, not the dialog, so the stored action still has timestamp 0
        // until the caller acts on the result.
        assertEquals(0, stored("Family").actions.get(0).getTimestamp());
    }

    @Test
    public void okFromWidgetMutesIndefinitelyAndSendsTheChat() {
        MuteDialogActivity dialog = dialog(MuteDialogActivityFromNotification.class, 2, -1);
        // Opened from the widget, the dialog first broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which
        // closes the notification shade above it.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS,
                shadowOf(App.getContext()).getBroadcastIntents().get(0).getAction());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.opensoyles).getVisibility());
        dialog.findViewById(R.id.radio_indef).performClick();
        dialog.findViewById(R.id.ok).performClick();

        assertEquals("Muted", ShadowToast.getTextOfLatestToast());
        // From the widget no caller takes a result, so the dialog saves the chat itself and the
        // test waits on the database.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        Wait.until(() -> stored("Family").allActionsMutedIndefinitely());
        // The chosen option is kept in sortOrder: 2 here for indefinite. A stored 1 preselects 8
        // hours, 3 a time of day, and 0 the one-hour default.
        assertEquals(2, stored("Family").actions.get(0).sortOrder);
    }

    @Test
    public void rowMuteIconMutesOneActionOnTheChatPage() {
        EditChatActivity page = open(chat);
        row(page, 1).findViewById(R.id.img_mute_status).performClick();
        MuteDialogActivity dialog = child(page, MuteDialogActivityFromMain.class);
        Wait.until(() -> dialog.muteUntil != 0);
        // Opened from one row, the show-notifications box is hidden because only that action is
        // muted.
        assertEquals(View.GONE, dialog.findViewById(R.id.chk_show_notifs).getVisibility());
        dialog.findViewById(R.id.radio_indef).performClick();
        dialog.findViewById(R.id.ok).performClick();
        // The page saves nothing until it receives the dialog's reply.
        reply(page, dialog);

        // Only the second action, the row that was clicked, is muted; the first keeps timestamp 0.
        Wait.until(() -> stored("Family").actions.get(1).isNever());
        assertEquals(0, stored("Family").actions.get(0).getTimestamp());
    }

    /** A time of day already past today means tomorrow. */
    @Test
    public void untilATimeMutesToItsNextOccurrence() {
        MuteDialogActivity dialog = dialog(MuteDialogActivityFromMain.class, 1, -1);
        dialog.findViewById(R.id.radio_till).performClick();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        Calendar minuteAgo = Calendar.getInstance();
        minuteAgo.add(Calendar.MINUTE, -1);
        // A minute ago has already passed today, so it forces the next-day case: about 23 h 59 m
        // ahead, which rounds up to "24 h".
        picker.setHour(minuteAgo.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(minuteAgo.get(Calendar.MINUTE));
        dialog.findViewById(R.id.ok).performClick();

        assertEquals("Muted 24 h", ShadowToast.getTextOfLatestToast());
        ChatGroup muted = (ChatGroup) shadowOf(dialog).getResultIntent().getSerializableExtra("EXTRA_NOTIF_CHAT");
        minuteAgo.add(Calendar.DAY_OF_MONTH, 1);
        // The picker has no seconds, so the end time falls on second zero of that minute; 1000 ms
        // slack covers the milliseconds.
        minuteAgo.set(Calendar.SECOND, 0);
        assertEquals(minuteAgo.getTimeInMillis(), muted.actions.get(0).getTimestamp(), 1000);
        assertEquals(3, muted.actions.get(0).sortOrder);

        // Opened again on that mute, OK keeps its end time.
        long until = muted.actions.get(0).getTimestamp();
        // Writing the mute into the saved chat makes the reopened dialog show it as the stored
        // option.
        for (ChatChannelInfo action : chat.actions) {
            action.setTimestamp(until);
            action.sortOrder = 3;
        }
        db.sendChats();
        dialog = dialog(MuteDialogActivityFromMain.class, 1, -1);
        dialog.findViewById(R.id.ok).performClick();
        muted = (ChatGroup) shadowOf(dialog).getResultIntent().getSerializableExtra("EXTRA_NOTIF_CHAT");
        // The match is exact, so OK must reuse the stored end time and not recompute the next
        // occurrence.
        assertEquals(until, muted.actions.get(0).getTimestamp());
    }

    @Test
    public void cancelLeavesTheChatAndOpenGoesToMainScreen() {
        chat.actions.get(0).sortOrder = 1;
        db.sendChats();
        MuteDialogActivity dialog = dialog(MuteDialogActivityFromNotification.class, 2, -1);
        assertTrue(checked(dialog, R.id.radio_8hours));
        dialog.findViewById(R.id.radio_indef).performClick();
        // Cancel is found by position, as the second child of OK's parent, and then checked by its
        // text.
        View cancel = ((ViewGroup) dialog.findViewById(R.id.ok).getParent()).getChildAt(1);
        assertEquals(dialog.getString(android.R.string.cancel), ((TextView) cancel).getText().toString());
        cancel.performClick();
        assertTrue(dialog.isFinishing());
        // Nothing is shown and nothing is stored, even though indefinite was clicked before
        // cancelling.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, stored("Family").actions.get(0).getTimestamp());

        dialog = dialog(MuteDialogActivityFromNotification.class, 2, -1);
        dialog.findViewById(R.id.opensoyles).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    /** Rounded up: under a minute is "<1 min", then minutes below 59, then hours. */
    @Test
    public void remainingTimeText() {
        Context a = App.getContext();
        // Zero remaining gives empty text.
        assertEquals("", MuteDialogActivity.formatRemaining(a, 0));
        assertEquals("<1 min", MuteDialogActivity.formatRemaining(a, 59999));
        // 60,001 ms is just over one minute, so it rounds up to 2.
        assertEquals("2 min", MuteDialogActivity.formatRemaining(a, 60001));
        // 3,540,059 ms is 59 min 0.059 s; that rounds up to 60 min, which is shown in hours.
        assertEquals("1 h", MuteDialogActivity.formatRemaining(a, 3540059));
        // 28,799,990 ms is 10 ms short of 8 h and rounds up to 8 h.
        assertEquals("8 h", MuteDialogActivity.formatRemaining(a, 28799990));
    }
}
