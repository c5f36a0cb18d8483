package com.lorrovex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the action types a chat can get. A tap returns the type's request code (1 notify, 2 play,
 * 11 mark as read) under EXTRA_REQ_CODE; the caller then opens the editor for a new action.
 */
public class AddChatActionActivity extends AppCompatActivity {
    /**
     * Indexed by list row, so the order must match the labels built in onCreate; a new action type
     * needs an entry in both.
     */
    private static final int[] REQ_CODES = {1, 2, 11};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            String[] labels = {getString(R.string.Notifications), getString(R.string.Play_messages),
                    getString(R.string.Mark_as_read)};
            ListView listView = new ListView(this);
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position is always 0 to 2, since the adapter holds exactly the three labels
                    // that REQ_CODES covers.
                    setResult(RESULT_OK, new Intent().putExtra("EXTRA_REQ_CODE", REQ_CODES[position]));
                    finish();
                }
            });
            setContentView(listView);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }
}
