/*
 * Configures a home-screen widget: it lists chats that have actions and belong to one of two
 * checked app packages, and binds the widget to the chat or to one action the user picks. The
 * store calls onDataChanged, and once the store is initialized the rows are built, given icons and
 * handed to a WidgetChatAdapter, which calls selectChat with the tapped position. selectChat
 * replaces the widget's binding in the store, refreshes the widgets and returns RESULT_OK; any
 * other exit keeps the RESULT_CANCELED set in onCreate.
 */
package com.lorrovex;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WidgetConfActivity extends AppCompatActivity implements DbClient.DataCallback {
	int widgetId;
	RecyclerView recyclerView;
	DbClient dataStore;
	List<WidgetChatAdapter.WidgetItem> chatRows = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_widget_conf);
			dataStore = new DbClient(this, 51, 1);
			// Find the widget id from the intent
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Without extras, widgetId stays 0 and no result is set.
				widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				// Return RESULT_CANCELED, in case this Activity is canceled
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				setResult(RESULT_CANCELED, resultValue);
			}
			recyclerView = (RecyclerView)findViewById(R.id.rv);
			// use a linear layout manager
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			Logger.logCreated(this);
		} catch (Exception ex) {
			Logger.logError(ex);
		}
	}

	@Override
	public void onDataChanged(boolean initialChange) {
		try {
			if (dataStore.isInitialized())
				loadChats();
		} catch (Exception ex) {
			Logger.logError(ex);
		}
	}	

	private void loadChats() {
		ChatGroup.refreshGeneralNames(dataStore);

		List<ChatGroup> chats = dataStore.getChats();
		// Rows are ordered oldest first, by ascending chat timestamp.
		Collections.sort(chats, new Comparator<ChatGroup>() {
			public int compare(ChatGroup o1, ChatGroup o2) {
				return compareChats(o1, o2);
			}
			public int compareChats(ChatGroup g1, ChatGroup g2) {
				return Long.compare(g1.getTimestamp(), g2.getTimestamp());
			}
		});

		// Get the list of app packages
		List<String> packages = new ArrayList<>();
		if (InstalledApps.isPackageInstalled("com.whatsapp"))
			packages.add("com.whatsapp");
		if (InstalledApps.isPackageInstalled("com.whatsapp.w4b"))
			packages.add("com.whatsapp.w4b");

		// Each qualifying chat gets a whole-chat row with a null action. Only chats with two or
		// more actions also get one row per action, after updateActionNames, so a chat with one
		// action shows a single row.
		for (ChatGroup chat : chats)
			if (!chat.actions.isEmpty() && packages.contains(chat.accountId)) {
				chatRows.add(new WidgetChatAdapter.WidgetItem(chat, null));
				if (chat.actions.size() == 1)
					continue;
				chat.updateActionNames();
				for (ChatChannelInfo action : chat.actions)
					chatRows.add(new WidgetChatAdapter.WidgetItem(chat, action));
			}
		if (InstalledApps.areBothInstalled())
			markDuplicateNames(chatRows);
		// Load the bitmaps
		BitmapsManager bitmapsManager = new BitmapsManager();
		bitmapsManager.lockBitmaps(3001);
		// Icons are looked up only while the lock is held, and unlockBitmaps runs either way. Rows
		// without an icon file keep a null icon.
		if (bitmapsManager.isLocked()) {
			HashMap<String, File> iconsMap = bitmapsManager.getIconFilesById();
			for (WidgetChatAdapter.WidgetItem item : chatRows) {
				// Icon files are keyed by the sanitized chat id, so action rows show their chat's
				// icon.
				File iconFile = iconsMap.get(BitmapsManager.sanitizeFileName(item.chat.id));
				if (iconFile != null)
					item.icon = bitmapsManager.loadBitmap(iconFile);
			}
		}
		bitmapsManager.unlockBitmaps();

		recyclerView.setAdapter(new WidgetChatAdapter(this, dataStore, chatRows));
	}

	/**
	 * Every pair of rows is compared. A chat's whole-chat row and its action rows share its name,
	 * so a chat with several actions has all its rows flagged as well.
	 */
	private void markDuplicateNames(List<WidgetChatAdapter.WidgetItem> chats) {
		for (WidgetChatAdapter.WidgetItem chat1 : chats) {
			for (WidgetChatAdapter.WidgetItem chat2 : chats) {
				if (chat1.chat.name.contentEquals(chat2.chat.name) && chat1 != chat2) {
					chat1.showAppLabel = true;
					chat2.showAppLabel = true;
				}
			}
		}
	}
	
	public void selectChat(int pos) {
		try {
			WidgetChatAdapter.WidgetItem item = chatRows.get(pos);
			// WidgetBinding equality compares only the widget id, so this probe removes any
			// earlier binding for this widget before the new one is added. An action id of -1
			// binds the whole chat.
			dataStore.getWidgets().remove(new WidgetProvider.WidgetBinding(widgetId, null, -1));
			dataStore.getWidgets().add(new WidgetProvider.WidgetBinding(widgetId, item.chat, item.action != null ? item.action.getId() : -1));
			dataStore.sendWidgets();
			// A null manager and null ids make updateWidgets redraw every widget of this provider
			// from the store just updated.
			WidgetProvider.updateWidgets(this, null, null, dataStore);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		} catch (Exception ex) {
			Logger.logError(ex);
		}
	}

	public void onClickHelp(View view) {
		new androidx.appcompat.app.AlertDialog.Builder(this)
		.setMessage(getString(R.string.widget_conf_Help))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {} })
		.show();
	}

	public void onClickButtonCancel(View view) {
		try {
			finish();
		} catch (Exception ex) {
			Logger.logError(ex);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// super.onDestroy sits in finally, so it runs even if releasing the store throws.
			dataStore.sendCancel();
		} catch (Exception ex) {
			Logger.logError(ex);
		} finally {
			super.onDestroy();
		}
	}
}
