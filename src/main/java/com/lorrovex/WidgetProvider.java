package com.lorrovex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.io.Serializable;
import java.util.Random;

/**
 * Draws every placed widget from its stored binding. It then schedules one refresh alarm for the
 * nearest mute change.
 */
public class WidgetProvider extends AppWidgetProvider {
	
	/**
	 * Reset at the start of each pass; set once any widget shows a muted state.
	 */
	public static boolean needsAlarm;

	private static Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			try {
				updateWidgets(App.getContext(), null, null, null);
			} catch (Exception ex) {
				Logger.logError(ex);
			}
		}		
	};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(context, appWidgetManager, appWidgetIds, null);
	}

	/**
	 * Synchronized so passes from system updates, the config screen and retries never interleave
	 * on needsAlarm. A null manager or null ids means all widgets of this provider are updated. A
	 * null store means one is opened here.
	 */
	public static synchronized void updateWidgets(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, DbClient dataStore) {

		try {

			if (dataStore == null || !dataStore.isInitialized()) {
				if (dataStore == null) {
					dataStore = new DbClient(new DbClient.DataCallback() {
						public void onDataChanged(boolean initialChange) {}
					}, 50);
					dataStore.setName("WidgetProvider");//marks a store opened here
				}
				final DbClient finalStore = dataStore;//it has to be final if we're to access it in the delegate

				final int[] finalIds = appWidgetIds;
				final AppWidgetManager finalManager = appWidgetManager;
				// Retry until the store is initialized
				new Handler().postDelayed(new Runnable() { 
					public void run() {
						updateWidgets(context, finalManager, finalIds, finalStore);
					}
				}, 20);
				return;
			}
			if (appWidgetManager == null || appWidgetIds == null) {
				appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context, WidgetProvider.class);
				appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
			}

			// One timestamp serves the whole pass, so drawn states and the alarm delay agree.
			final long now = System.currentTimeMillis();

			needsAlarm = false;
			// Intent to launch main activity
			Intent intent = new Intent(context, MainActivity.class);
			// Shared by all widgets for the error layouts: request code 0, no flags.
			PendingIntent openAppPI = PendingIntent.getActivity(context, 0, intent, 0);
			// Loop thru all widgets
			for (int appWidgetId : appWidgetIds) {
				boolean isMuted;
				String title = context.getString(android.R.string.unknownName),
					msg;
				WidgetBinding widget = dataStore.getWidgetById(appWidgetId);
				PendingIntent pendIntLaunch = null,
					pendIntToggleMute = null;
				int imgResId = 0;
				ChatGroup chat = null;
				ChatChannelInfo action = null;
				// Prepare resources for the widget we're dealing with
				if (widget != null) {
					chat = ChatGroup.findOrAddConversation(widget.chat, dataStore.getChats(), true);
					if (chat != null) {
						title = chat.name;
						action = chat.findActionById(widget.actionId);
					}
				}

				// ERROR MESSAGE TYPE 1: Service not running or muting disabled (both have same error message)
				if (!Logger.isServiceRunning(MyNotificationListenerService.class) || !dataStore.getSettings().isEnabled()) {
					// This message takes precedence over any binding problem below.
					msg = context.getString(R.string.widget_Enable_service);

					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_error_message);
					// Set all the text fields
					views.setTextViewText(R.id.tv_title, title);
					views.setTextViewText(R.id.tv_msg, msg);

					// Set the click handlers
					views.setOnClickPendingIntent(R.id.lay_title, openAppPI);
					views.setOnClickPendingIntent(R.id.lay_body, openAppPI);
					// Update the widget
					appWidgetManager.updateAppWidget(appWidgetId, views);
				}
				// ALL OK OR ERROR TYPE 2: Chat or action muted state
				else if (widget != null && chat != null) {

					// ERROR MESSAGE TYPE 2: chat not pinned, no actions or action deleted
					if (!chat.pinned || chat.actions.isEmpty() || (widget.actionId != -1 && action == null)) {
						// Message priority: not pinned, then no actions, then a bound action that
						// no longer exists.
						RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_error_message);

						// Set all the text fields
						views.setTextViewText(R.id.tv_title, title);
						if (!chat.pinned)
							msg = context.getString(R.string.widget_Enable_cust_actions);
						else if (chat.actions.isEmpty())
							msg = context.getString(R.string.widget_Add_action);
						else
							msg = context.getString(R.string.widget_Action_deleted);
						views.setTextViewText(R.id.tv_msg, msg);

						// Set the click handlers - if the user presses a widget title or body,
						// we'll open the chat for editing
						intent = new Intent(context, EditChatActivity.class);
						intent.putExtra("EXTRA_CALLED_FROM", "com.lorrovex");
						intent.putExtra("EXTRA_NOTIF_CHAT", widget.chat);
						// Random request codes keep the PendingIntents of different widgets apart,
						// since matching ignores extras. FLAG_UPDATE_CURRENT refreshes the extras
						// on a match.
						pendIntLaunch = PendingIntent.getActivity(context, new Random().nextInt(9999999), intent, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.lay_title, pendIntLaunch);
						views.setOnClickPendingIntent(R.id.lay_body, pendIntLaunch);

						// Update the widget
						appWidgetManager.updateAppWidget(appWidgetId, views);
					}

					// ALL OK: chat pinned, has actions and the bound action exists
					else {
						// Widget bound to the whole chat
						if (widget.actionId == -1) {
							isMuted = chat.allActionsMutedAt(now);
							if (isMuted) {
								needsAlarm = true;
								// Muted: tapping unmutes through the service
								intent = Logger.intentFor(MyNotificationListenerService.class);
								intent.setAction("com.lorrovex.ACTION_WIDGET_UNMUTE");
								intent.putExtra("EXTRA_NOTIF_CHAT", chat);
								intent.putExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", widget.actionId);
								pendIntToggleMute = PendingIntent.getService(context, new Random().nextInt(9999999), intent, PendingIntent.FLAG_UPDATE_CURRENT);
								imgResId = R.drawable.ic_mute_on;
							}
							else {
								// Not muted: tapping launches the Mute activity
								intent = Logger.intentFor(MuteDialogActivityFromNotification.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.putExtra("EXTRA_CALLED_FROM", 2);
								intent.putExtra("EXTRA_NOTIF_CHAT", chat);
								intent.putExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", widget.actionId);
								pendIntToggleMute = PendingIntent.getActivity(context, new Random().nextInt(9999999), intent, PendingIntent.FLAG_UPDATE_CURRENT);
								imgResId = R.drawable.ic_mute_off;
							}//if (isMuted)
						}
						// Widget bound to a single action
						else {
							// action is non-null here, because a missing bound action was routed
							// to the error layout above.
							title += " - " + action.getName();
							isMuted = action.isAfter(now);

							imgResId = isMuted ? R.drawable.ic_mute_on : R.drawable.ic_mute_off;
							if (isMuted) {
								needsAlarm = true;
								// Muted: tapping unmutes through the service
								intent = Logger.intentFor(MyNotificationListenerService.class);
								intent.setAction("com.lorrovex.ACTION_WIDGET_UNMUTE");
								intent.putExtra("EXTRA_NOTIF_CHAT", chat);
								intent.putExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", widget.actionId);
								pendIntToggleMute = PendingIntent.getService(context, new Random().nextInt(9999999), intent, PendingIntent.FLAG_UPDATE_CURRENT);
							}
							else {
								// Not muted: tapping launches the Mute activity
								intent = Logger.intentFor(MuteDialogActivityFromNotification.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.putExtra("EXTRA_CALLED_FROM", 2);
								intent.putExtra("EXTRA_NOTIF_CHAT", chat);
								intent.putExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", widget.actionId);
								pendIntToggleMute = PendingIntent.getActivity(context, new Random().nextInt(9999999), intent, PendingIntent.FLAG_UPDATE_CURRENT);
							}
						}

						RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
						// Set the click handler - if the user presses the widget title,
						// we'll open the chat for editing
						intent = new Intent(context, EditChatActivity.class);
						intent.putExtra("EXTRA_CALLED_FROM", "com.lorrovex");
						intent.putExtra("EXTRA_NOTIF_CHAT", widget.chat);
						pendIntLaunch = PendingIntent.getActivity(context, new Random().nextInt(9999999), intent, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.lay_title, pendIntLaunch);

						// Set all the text fields
						views.setTextViewText(R.id.tv_title, title);
						views.setImageViewResource(R.id.img_on_off, imgResId);

						views.setOnClickPendingIntent(R.id.img_on_off, pendIntToggleMute);

						appWidgetManager.updateAppWidget(appWidgetId, views);
					}//if chat pinned and there is at least one action
				}//if chat or action muted state
				// Binding or chat not found
				else {
					// Reached when this widget has no binding or its chat could not be resolved.
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_error_message);

					// Set all the text fields
					views.setTextViewText(R.id.tv_title, title);
					views.setTextViewText(R.id.tv_msg, context.getString(R.string.Error));

					// Set the click handlers - if the user presses a widget title or body,
					// we'll open the app
					views.setOnClickPendingIntent(R.id.lay_title, openAppPI);
					views.setOnClickPendingIntent(R.id.lay_body, openAppPI);

					// Update the widget
					appWidgetManager.updateAppWidget(appWidgetId, views);
				}
			}//foreach widget

			// Decide if we need a refresh alarm
			if (needsAlarm) {

				// Takes the smallest positive delay over all bound widgets and skips zero or
				// negative ones. Example: delays of 90000 and 30000 give an alarm 30000 ms ahead.
				long minDiff = Long.MAX_VALUE;
				for (int appWidgetId : appWidgetIds) {
					WidgetBinding wb = dataStore.getWidgetById(appWidgetId);
					if (wb != null && wb.chat != null) {
						ChatGroup chat = ChatGroup.findOrAddConversation(wb.chat, dataStore.getChats(), false);
						long diff = 0;
						if (wb.actionId == -1)
							diff = chat.getShortestRemainingMute(now);
						else {
							ChatChannelInfo action = chat.findActionById(wb.actionId);
							if (action != null)
								diff = action.differenceFrom(now);
						}

						if (diff > 0 && diff < minDiff)
							minDiff = diff;
					}
				}

				// MAX_VALUE left here means no upcoming change, so no alarm is set.
				if (minDiff != Long.MAX_VALUE) {
					// Get the pending intent
					intent = new Intent(context, MyNotificationListenerService.class);
					intent.setAction("com.lorrovex.ACTION_WIDGET_UPDATE");
					// A fixed request code and action make this the same PendingIntent on every
					// pass, so cancel removes the previous alarm.
					PendingIntent pendIntentUpdate = PendingIntent.getService(context, 0, intent, 0);

					// Cancel existing alarms and set a new alarm
					AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					if (alarmManager != null) {
						alarmManager.cancel(pendIntentUpdate);
						// The delay is added to elapsedRealtime, so diffs are taken as
						// milliseconds. ELAPSED_REALTIME does not wake the device; a due alarm
						// fires at the next wake.
						alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + minDiff, pendIntentUpdate);
						Logger.logDebugTag("", "AM: " + minDiff);
					}
				}
			}//if (needsAlarm)

			// Release the store if it was opened here
			if (dataStore.getName().contentEquals("WidgetProvider"))
				dataStore.sendCancel();

		} catch (Exception ex) {
			Logger.logError(ex);
			// A failed pass ends here too, so a store opened for it is released
			if (dataStore != null && dataStore.getName().contentEquals("WidgetProvider"))
				dataStore.sendCancel();
		}
	}

	public static int countWidgets() {
		Context context = App.getContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, WidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
		return appWidgetIds.length;
	}

	/**
	 * Links a widget id to a chat and an action id; it is stored and sent with the widget list.
	 */
	public static class WidgetBinding implements Serializable {
		static final long serialVersionUID = 1;

		int id;
		ChatGroup chat;
		long actionId;

		public WidgetBinding(int id, ChatGroup chat, long actionId) {
			this.id = id;
			this.chat = chat;
			this.actionId = actionId;// -1 binds the widget to the whole chat
		}

		@Override
		public boolean equals(Object object) {
			// Equality is by widget id alone, so a key binding with null chat finds the stored one
			// whatever its chat and action.
			return (object instanceof WidgetBinding && id == ((WidgetBinding)object).id);
		}
	}
}
