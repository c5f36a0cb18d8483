package com.lorrovex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Launcher screen: the master switch, the list of chats (newest first) and the banner.
 */
public class MainActivity extends AppCompatActivity implements DbClient.DataCallback {
    /**
     * Static link to the live activity. onDestroy clears it only if it still points here, so a
     * newer instance that was already set stays.
     */
    static MainActivity instance;

    private DbClient db;
    private Switch enabledSwitch;
    private RecyclerView chatsView;
    private LinearLayout bannerLayout;
    private AdView banner;
    private ChatListAdapter adapter;
    private List<ChatListAdapter.ChatItem> items = new ArrayList<>();
    private Logger.FlagHolder refreshFlag = new Logger.FlagHolder(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            instance = this;

            enabledSwitch = findViewById(R.id.swi_enabled);
            chatsView = findViewById(R.id.rv_chats);
            bannerLayout = findViewById(R.id.lay_banner);
            chatsView.setLayoutManager(new LinearLayoutManager(this));
            enabledSwitch.setOnClickListener(new SafeCallbacks.ClickHandler() {
                @Override
                public void handleClick(View v) {
                    onSwitchClicked(enabledSwitch.isChecked());
                }
            });

            db = new DbClient(this, 35, 35);
            PlayableStore.logAppVersion(db);
            Logger.logCreated(this);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    public void onDataChanged(boolean initialChange) {
        try {
            if (initialChange) {
                // The adapter is made only on the first data callback; until then rebuildRows, the
                // switch and the settings button do nothing.
                adapter = new ChatListAdapter(this, items, refreshFlag);
                chatsView.setAdapter(adapter);
                NotificationUtils.checkPurchases(this, db, false);
                banner = NotificationUtils.updateBanner(this, db, banner, bannerLayout);
            }
            // The stored setting wins on every data change and overrides the switch's visual
            // state.
            enabledSwitch.setChecked(db.getSettings().isEnabled());
            rebuildRows();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private void rebuildRows() {
        if (adapter == null)
            return;
        // Sorts a copy, so the order of db.getChats() stays untouched.
        List<ChatGroup> chats = new ArrayList<>(db.getChats());
        Collections.sort(chats, new Comparator<ChatGroup>() {
            @Override
            public int compare(ChatGroup a, ChatGroup b) {
                // Newest first (b before a); Long.compare avoids the overflow of subtracting two
                // timestamps.
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        });
        items.clear();
        // One row per chat: its copy under the other watched package opens the same screen,
        // which offers the package switch.
        Set<String> listed = new HashSet<>();
        for (ChatGroup chat : chats)
            if (listed.add(chat.type + ":" + chat.id))
                items.add(new ChatListAdapter.ChatItem(chat));
        // Saved icons load as in WidgetConfActivity: only while the lock is held
        BitmapsManager bitmapsManager = new BitmapsManager();
        bitmapsManager.lockBitmaps(3001);
        // When the lock is not obtained, rows show without icons.
        if (bitmapsManager.isLocked()) {
            HashMap<String, File> iconsMap = bitmapsManager.getIconFilesById();
            for (ChatListAdapter.ChatItem item : items) {
                File iconFile = iconsMap.get(BitmapsManager.sanitizeFileName(item.chat.id));
                if (iconFile != null)
                    item.icon = bitmapsManager.loadBitmap(iconFile);
            }
        }
        bitmapsManager.unlockBitmaps();
        // items is the adapter's own list, cleared and refilled in place, so the adapter must be
        // told.
        adapter.notifyDataSetChanged();
    }

    private void onSwitchClicked(boolean enabled) {
        if (adapter == null) {
            // settings not loaded yet
            enabledSwitch.setChecked(!enabled);
            return;
        }
        db.getSettings().setEnabled(enabled);
        db.sendSettings();
        PlayableStore.logServiceStateChange(enabled);
        // Setup opens only when enabling while this package lacks notification listener access.
        if (enabled && !NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName()))
            startActivity(new Intent(this, FirstSetupActivity.class));
    }

    public void onClickSettings(View view) {
        try {
            if (adapter == null)
                return;
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("EXTRA_SETTINGS", db.getSettings());
            startActivity(intent);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Called after a purchase: checks the licence again and shows or hides the banner.
     */
    public void onPurchaseCompleted() {
        NotificationUtils.checkPurchases(this, db, false);
        banner = NotificationUtils.updateBanner(this, db, banner, bannerLayout);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // set by the adapter when a chat was opened for editing
            if (refreshFlag.get()) {
                // Cleared first, so each edit triggers one rebuild even if the rebuild throws.
                refreshFlag.set(false);
                rebuildRows();
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (instance == this)
                instance = null;
            banner = NotificationUtils.destroyBanner(this, banner, bannerLayout);
            // db is null when onCreate threw before creating it.
            if (db != null)
                db.sendCancel();
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            super.onDestroy();
        }
    }
}
