package com.lorrovex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts picker. Rows 0-2 are All, All my contacts and All not my contacts, then every contact.
 * GIVEN_LIST holds the chosen contacts; OK returns every row, with its selection, in RESULT_LIST.
 */
public class MultiChoiceListActivity extends AppCompatActivity {
    /**
     * Every row, built once in onCreate. OK returns this same list, so rows 0-2 come back too,
     * each with its selection.
     */
    ArrayList<SelectableItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_multi_choice_list);
            // If the extra is absent, givenList is null and the contains call below throws. The
            // catch logs it, and no adapter is set.
            List<Contact> givenList = (List<Contact>) getIntent().getSerializableExtra("MultiChoiceListActivity.GIVEN_LIST");
            // The mode is 7 when the extra is absent. The same mode goes to the selection rules
            // below and to the adapter, so given rows and tapped rows follow one rule set.
            int choiceMode = getIntent().getIntExtra("com.lorrovex.MULTI_PICKER_REQUEST_CODE", 7);

            // The three "All" rows must come before the contacts, because the rows from index 3 on
            // are the ones they stand for.
            items.add(new SelectableItem("MContact.all", getString(R.string.contacts_All), (Bitmap) null));
            items.add(new SelectableItem("MContact.all_my_contacts", getString(R.string.contacts_All_my_contacts), (Bitmap) null));
            items.add(new SelectableItem("MContact.all_non_my_contacts", getString(R.string.contacts_All_not_my_contacts), (Bitmap) null));
            for (Contact contact : Contact.getAllContacts())
                items.add(new SelectableItem(contact.id, contact.name, (Bitmap) null));

            // Given entries are selected through the same rules as a tap, so "All" also marks the
            // contacts it stands for.
            for (SelectableItem item : items)
                if (givenList.contains(new Contact(item.id)))
                    item.applySelectionRules(true, items, choiceMode, items);

            ListView listView = findViewById(R.id.lv_items);
            listView.setAdapter(new ChoiceListAdapter(this, items, choiceMode, items));

            findViewById(R.id.btn_ok).setOnClickListener(new SafeCallbacks.ClickHandler() {
                @Override
                public void handleClick(View v) {
                    setResult(RESULT_OK, new Intent().putExtra("MultiChoiceListActivity.RESULT_LIST", items));
                    finish();
                }
            });
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }
}
