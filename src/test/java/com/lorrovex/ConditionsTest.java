package com.lorrovex;

import static com.lorrovex.ActionEditorTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.util.Arrays;

/** An action's conditions, each edited from its summary row, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ConditionsTest {
    /** The phone's contacts: two WhatsApp contacts, Bob and Eve. */
    public static class Contacts extends ContentProvider {
        /**
         * Every query gets the same two rows whatever the URI or selection. The values assume the
         * caller's column order.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"1", "Bob", "111", "WhatsApp"});
            cursor.addRow(new Object[]{"2", "Eve", "222", "WhatsApp"});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String w, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
    }

    ShadowActivity.IntentForResult started;
    EditChatActionActivity editor;

    @Before
    public void setUp() {
        // Provider and permission must be in place before the editor opens, or the picker has no
        // contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A group chat's notify action: its contacts row opens the contacts picker.
        editor = editor(new ChatChannelInfo(new ChatGroup("com.whatsapp", "G", "G", 2), 1), 1);
    }

    <T extends Activity> T open(int row) throws Exception {
        editor.findViewById(row).performClick();
        started = shadowOf(editor).getNextStartedActivityForResult();
        // The child's class comes from the started intent, so one helper opens any condition
        // editor.
        T child = start((Class<T>) Class.forName(started.intent.getComponent().getClassName()), started.intent);
        frame();
        return child;
    }

    void ok(Activity child) {
        child.findViewById(R.id.btn_ok).performClick();
        returnResult(editor, started.intent, child);
    }

    static void tap(ListView list, int... rows) { // a frame between taps, as a user's fingers leave
        for (int row : rows) {
            list.getChildAt(row).performClick();
            frame();
        }
    }

    static String selected(ListView list) {
        String names = "";
        // Counts every item, not only the rows on screen.
        for (int i = 0; i < list.getCount(); i++) {
            SelectableItem row = (SelectableItem) list.getItemAtPosition(i);
            names += row.selected ? row.name + "|" : "";
        }
        return names;
    }

    static void setTime(View button, int hour) {
        button.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours are 24-hour, minutes always 0.
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static boolean matches(ChatChannelInfo action, String text) {
        MatchRule message = new MatchRule();
        message.setText(text);
        message.setDisplayName("Bob");
        // The rule is prepared before matching.
        message.prepare();
        return action.matches(message);
    }

    @Test
    public void contactsPickedFollowTheSelectionRules() throws Exception {
        MultiChoiceListActivity picker = open(R.id.tv_contacts);
        ListView list = picker.findViewById(R.id.lv_items);
        // Given "All", every row starts selected.
        assertEquals("All senders|All my contacts|Everyone not in my contacts|Bob|Eve|", selected(list));
        // Unticking "All my contacts" also unticks "All senders" and every contact.
        tap(list, 1);
        assertEquals("Everyone not in my contacts|", selected(list));
        // Ticking it again ticks Bob and Eve. Unticking Bob then unticks "All my contacts".
        tap(list, 1, 3);
        assertEquals("Everyone not in my contacts|Eve|", selected(list));
        ok(picker);
        assertEquals(editor.getString(R.string.Sender) + "\nEveryone not in my contacts, Eve", text(editor, R.id.tv_contacts));

        picker = open(R.id.tv_contacts);
        list = picker.findViewById(R.id.lv_items);
        assertEquals("Everyone not in my contacts|Eve|", selected(list));
        // Both kinds ticked again amount to all senders.
        tap(list, 1);
        ok(picker);
        // "All" selected keeps only the first three rows.
        editor.findViewById(R.id.btn_ok).performClick();
        assertEquals(Arrays.asList(new Contact("MContact.all"), new Contact("MContact.all_my_contacts"),
                new Contact("MContact.all_non_my_contacts")), result(editor).getContacts());
    }

    @Test
    public void generalChatContactsByKind() throws Exception {
        // The general chat picks contacts by kind with radio buttons, not from the contact list.
        editor = editor(new ChatChannelInfo(new ChatGroup("com.whatsapp", "ID_GENERAL_PRV", "ID_GENERAL_PRV", "", 1), 1), 1);
        EditChatActionActivity kinds = open(R.id.tv_contacts);
        assertTrue(((RadioButton) kinds.findViewById(R.id.rad_all_senders)).isChecked());
        kinds.findViewById(R.id.rad_all_non_contacts).performClick();
        ok(kinds);
        assertEquals(editor.getString(R.string.Sender) + "\n" + editor.getString(R.string.contacts_All_not_my_contacts), text(editor, R.id.tv_contacts));
    }

    @Test
    public void typesAndConnectionsFromSummaryRows() throws Exception {
        EditChatActionActivity types = open(R.id.tv_types);
        Switch all = types.findViewById(R.id.swch_message_all);
        // Turning off any one type turns off "all".
        types.findViewById(R.id.swch_message_voice).performClick();
        assertFalse(all.isChecked());
        ok(types);
        assertFalse(text(editor, R.id.tv_types).contains(editor.getString(R.string.msg_types_Voice)));

        EditChatActionActivity connected = open(R.id.tv_cond_active);
        connected.findViewById(R.id.chk_play_wired).performClick();
        ok(connected);
        assertTrue(text(editor, R.id.tv_cond_active).endsWith("Wired headphones connected"));
        // Back leaves the action as it was.
        connected = open(R.id.tv_cond_active);
        connected.findViewById(R.id.chk_play_bluetooth).performClick();
        // The child's result still comes back, and the editor keeps the action unchanged.
        connected.onBackPressed();
        returnResult(editor, started.intent, connected);

        editor.findViewById(R.id.btn_ok).performClick();
        ChatChannelInfo action = result(editor);
        // Types 1 to 9 without voice.
        assertEquals("[1, 3, 4, 5, 6, 7, 8, 9]", action.getMessageTypes().toString());
        assertEquals("[2]", action.getConnectionState().states.toString());
    }

    @Test
    public void activeTimesShowConflictsWhileRangesOverlap() throws Exception {
        EditChatActionActivity times = open(R.id.tv_times);
        times.findViewById(R.id.btn_weekday1).performClick();
        // Two new ranges start equal, so they overlap and show the conflict mark.
        times.findViewById(R.id.img_add_time_row).performClick();
        times.findViewById(R.id.img_add_time_row).performClick();
        ViewGroup ranges = times.findViewById(R.id.active_hours_layout);
        View first = ranges.getChildAt(0), second = ranges.getChildAt(1);
        assertEquals(View.VISIBLE, first.findViewById(R.id.img_conflict).getVisibility());
        setTime(second.findViewById(R.id.btn_end_time), 12);
        setTime(first.findViewById(R.id.btn_start_time), 11);
        assertEquals(View.VISIBLE, second.findViewById(R.id.img_conflict).getVisibility());
        // After this change the two ranges no longer overlap, so both marks clear.
        setTime(first.findViewById(R.id.btn_start_time), 13);
        assertEquals(View.GONE, first.findViewById(R.id.img_conflict).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.img_conflict).getVisibility());
        // A start after the end pulls the end along.
        setTime(second.findViewById(R.id.btn_start_time), 14);
        assertEquals("2:00 PM", ((TextView) second.findViewById(R.id.btn_end_time)).getText().toString());
        // Deleting the last range turns 24 h back on.
        first.findViewById(R.id.img_delete_time_row).performClick();
        second.findViewById(R.id.img_delete_time_row).performClick();
        ok(times);
        assertTrue(text(editor, R.id.tv_times).endsWith("Mon, Tue, Wed, Thu, Fri, Sat - " + editor.getString(R.string.times_24H)));
    }

    @Test
    public void wordsAndOrDecideWhatMatches() throws Exception {
        EditChatActionActivity words = open(R.id.tv_words);
        ((TextView) words.findViewById(R.id.et_words_include)).setText(" red, ,blue ");
        ((TextView) words.findViewById(R.id.et_words_exclude)).setText("spam, ads");
        words.findViewById(R.id.radio_wordsinc_and).performClick();
        words.findViewById(R.id.radio_wordsexc_and).performClick();
        ok(words);
        assertTrue(text(editor, R.id.tv_words).endsWith("+ red AND blue\n- spam AND ads"));
        editor.findViewById(R.id.btn_ok).performClick();
        ChatChannelInfo and = result(editor);
        // AND needs every included word. Any single excluded word rejects the message.
        assertTrue(matches(and, "red and blue"));
        assertFalse(matches(and, "red only"));
        assertFalse(matches(and, "red blue spam"));

        words = open(R.id.tv_words);
        words.findViewById(R.id.radio_wordsinc_or).performClick();
        words.findViewById(R.id.radio_wordsexc_or).performClick();
        ok(words);
        editor.findViewById(R.id.btn_ok).performClick();
        ChatChannelInfo or = result(editor);
        assertTrue(matches(or, "red only"));
        assertFalse(matches(or, "green"));
        // With OR, "blue spam" passes; "blue spam ads", which has both excluded words, does not.
        assertTrue(matches(or, "blue spam"));
        assertFalse(matches(or, "blue spam ads"));
    }
}
