/*
 * Shows a chat's actions as rows, each with an icon picked by action code, the action name, a mute
 * toggle and an HTML summary of its conditions. The adapter holds the same List object as
 * chat.actions, so it sees changes made to that list once it is notified of them. Tapping a row
 * opens EditChatActionActivity. Tapping the mute icon either clears the mute, saves the chat
 * through DbClient and rebinds the row, or opens the mute dialog. Both activities are started with
 * request codes passed through the settings page's encodeRequestCode, and a timed mute posts a
 * Handler refresh that updates the icon when the mute ends.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ActionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
{

	//-----------------------
	// PUBLIC data
	//-----------------------

	//#########################################
	public static class ActionViewHolder extends RecyclerView.ViewHolder {
		View view;
		ImageView iconView;
		TextView titleView;
		ImageView muteIcon;
		TextView conditionsView;

		ActionViewHolder(View v) {
			super(v);
			view = v;
			iconView = (ImageView) v.findViewById(R.id.img_icon);
			titleView = (TextView) v.findViewById(R.id.tv_title);
			muteIcon = (ImageView) v.findViewById(R.id.img_mute_status);
			conditionsView = (TextView) v.findViewById(R.id.tv_conditions);
		}
	}

	//-----------------------
	// PRIVATE data
	//-----------------------

	private static final int TEXT_LIMIT = 50;

	private Activity activity;
	private Handler handler;
	private ChatSettingsPage listener;
	private ChatGroup chat;
	private DbClient dbClient;

	private List<ChatChannelInfo> actions;

	//-----------------------
	// PUBLIC methods
	//-----------------------

	//#########################################
	public ActionListAdapter(Activity activity, ChatSettingsPage listener, ChatGroup chat, DbClient dbClient) 
	{
		this.activity = activity;
		// The Handler is bound to the Looper of the thread that builds the adapter. The delayed
		// mute refreshes run there and touch views, so the adapter must be built on the UI thread.
		this.handler = new Handler();
		this.listener = listener;
		this.chat = chat;
		this.dbClient = dbClient;

		this.actions = chat.actions;
	}

	//#########################################
	@Override
	public int getItemViewType(int position) 
	{
		// The view type is the raw action code. onCreateViewHolder inflates the same layout for
		// every code, so the type only splits the recycling pools.
		ChatChannelInfo action = actions.get(position);
		return action.getAction();
	}

	//#########################################
	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return actions.size();
	}

	//#########################################
	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		View itemView =
			LayoutInflater.from(parent.getContext())
			.inflate(R.layout.action_title, parent, false);

		return new ActionViewHolder(itemView);
	}

	//#########################################
	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) 
	{
		try {
			final ChatChannelInfo action = actions.get(position);
			ActionViewHolder viewHolder = (ActionViewHolder) holder;

			// Icon and request code depend on the action type
			final int finalRequestCode;
			// Codes 2, 4 and 6 share an icon and request code. Any other unlisted code clears the
			// icon and uses request code 0.
			switch (action.getAction())
			{
				case 1:
				{
					viewHolder.iconView.setImageDrawable(activity.getDrawable(R.drawable.ic_notification));
					finalRequestCode = 1;
					break;
				}
				case 2:
				case 4:
				case 6:
				{
					viewHolder.iconView.setImageDrawable(activity.getDrawable(R.drawable.ic_play_circle_outline));
					finalRequestCode = 2;
					break;
				}
				case 8:
				{
					viewHolder.iconView.setImageDrawable(activity.getDrawable(R.drawable.ic_markasread));
					// Action code 8 maps to request code 11, not to 8.
					finalRequestCode = 11;
					break;
				}
				default:
				{
					viewHolder.iconView.setImageDrawable(null);
					finalRequestCode = 0;
					break;
				}
			}

			//------------------------
			// Title
			//------------------------

			viewHolder.titleView.setText(action.getName());

			//------------------------
			// Mute icon status
			//------------------------
				
			updateMuteIcon(viewHolder.muteIcon, action, System.currentTimeMillis());

			//------
			// Click
			//------
			viewHolder.view.setOnClickListener(new SafeCallbacks.ClickHandler()
			{
				public void handleClick(View view)
				{
					//--- Jump to the action entry activity

					Intent i = new Intent(activity, EditChatActionActivity.class);
					i.putExtra("EXTRA_CHAT_ACTION", action);
					// The raw code goes in EXTRA_REQ_CODE and the request code is its encoded
					// form, so action 8 sends 11 as the extra and encodeRequestCode(11) as the
					// request code.
					i.putExtra("EXTRA_REQ_CODE", finalRequestCode);
					activity.startActivityForResult(i, listener.encodeRequestCode(finalRequestCode));
				}
			});

			//----------------------------------
			// Grey-out unless the chat is pinned
			//----------------------------------

			viewHolder.view.setEnabled(chat.pinned);
			// Pinned chats re-enable a recycled row and restore its full opacity.
			viewHolder.view.setAlpha(chat.pinned? 1 : 0.5f);

			//------------------------
			// Conditions
			//------------------------
				
			updateConditions(action, viewHolder.conditionsView);
		}
		catch (Exception e) {
			// Any failure while binding is logged and swallowed, so the row may keep views set by
			// an earlier bind.
			Logger.logError(e);
		}
	}

	//#########################################
	private void updateConditions(ChatChannelInfo action, TextView conditionsView)
	{
		// Builds one HTML string with a <br> after each part that is present, except connections,
		// and hides the view when no part is present.
		String conditions = "";	

		if (action.hasSpecificContacts())
			conditions += action.describeContacts(" ", TEXT_LIMIT) + "<br>";

		if (action.hasCustomTimes())
		{
			conditions += action.describeTimes(" ", TEXT_LIMIT) + "<br>";
		}

		if (action.hasSpecificMessageTypes())
		{
			conditions += action.describeMessageTypes(" ", TEXT_LIMIT) + "<br>";
		}

		if (action.hasWords())
		{
			conditions += action.describeWords(" ", TEXT_LIMIT) + "<br>";
		}

		if (action.hasConnections())
			conditions += action.describeConnections(" ", TEXT_LIMIT);

		// In a string that ends with <br>, the last '<' is the start of that tag, so cutting there
		// removes exactly it: "X<br>Y<br>" becomes "X<br>Y".
		if (conditions.endsWith("<br>"))
			conditions = conditions.substring(0, conditions.lastIndexOf("<"));

		if (conditions.isEmpty())
			conditionsView.setVisibility(View.GONE);
		else
			conditionsView.setVisibility(View.VISIBLE);				
		// The text is set even when the view is hidden, so a recycled view never keeps an earlier
		// action's conditions.
		conditionsView.setText(Logger.fromHtml(conditions));	
	}

	//#########################################
	private void updateMuteIcon(ImageView muteIcon, ChatChannelInfo action, long now)
	{
		muteIcon.setVisibility(View.VISIBLE);

		final boolean muted = action.isAfter(now);
		final boolean never = action.isNever();
		final long delay = action.differenceFrom(now);

		//----------------------------------------

		// A rebound row drops the refresh posted for the action it showed before.
		handler.removeCallbacks((Runnable) muteIcon.getTag());
		muteIcon.setTag(null);

		// Refresh the icon once a timed mute expires
		if (muted && !never)
		{
			Runnable refresh = new SafeCallbacks.MessageTask() {
				@Override
				public void runSafely() {
 					// The refresh rebinds the icon with the current time, which replaces its own
 					// tag and posts again while the action is still timed-muted.
 					updateMuteIcon(muteIcon,  action, System.currentTimeMillis()); 
				}
			};
			muteIcon.setTag(refresh);
			handler.postDelayed(refresh, delay); 
		}

		if(muted)
		{
			if (never)
				muteIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_mute_on));
			else
			{
				muteIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_mute_on));
			}
		}
		else
		{
			muteIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_mute_off));
		}

		final long actionId = action.getId();

		muteIcon.setOnClickListener(new SafeCallbacks.ClickHandler() {
			@Override
			public void handleClick(View view)
			{
				// muted and now were fixed at the last bind or refresh, not read at click time.
				if (muted)
				{
					// The mute is cleared through the chat, then the whole chat is sent with code
					// 10 and the row is rebound to show the unmuted icon.
					chat.resetActions(actionId);

					dbClient.sendChat(chat, 10);

					// The row index comes from looking up an id-only ChatChannelInfo in the current
					// list.
					notifyItemChanged(chat.actions.indexOf(new ChatChannelInfo(actionId)));

					// The page's own mute icon receives the bind-time now, not the click time.
					listener.updateMuteIcon(now);
				}
				else
				{
					Intent intent = new Intent(activity, MuteDialogActivityFromMain.class);
					intent.setAction("com.lorrovex.ACTION_MUTE");
					intent.putExtra("EXTRA_CALLED_FROM", 1);
					intent.putExtra("EXTRA_NOTIF_CHAT", chat);
					intent.putExtra("MyBroadcastReceiver.EXTRA_CHAT_ACTION_ID", actionId);
					// The dialog carries the chat and the action id, and its result comes back
					// under the encoded code 10.
					activity.startActivityForResult(intent, listener.encodeRequestCode(10));
				}
			}
		});
	}
}
