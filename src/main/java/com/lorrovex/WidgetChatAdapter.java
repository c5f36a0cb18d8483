/*
 * Lists chats and actions in one list. An item without an action is drawn as a chat row, and an
 * item with one as an action row inset 24dp from the left. The view type follows whether action is
 * null, and onCreateViewHolder inflates the matching layout. Chat rows get a bitmap or text
 * avatar, the chat name and, when showAppLabel is set, an app label. Action rows get an icon
 * chosen by action code and the action name. Any row's tap hands its position to
 * WidgetConfActivity.selectChat.
 */
package com.lorrovex;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class WidgetChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
{
	//-----------------------
	// PUBLIC data
	//-----------------------

	//#########################################
	public static class WidgetItem 
	{
		ChatGroup chat;
		/**
		 * Defaults to false. The constructor leaves this field and icon for the caller to set.
		 */
		boolean showAppLabel;
		/**
		 * Null marks a chat row; otherwise the row shows this action.
		 */
		ChatChannelInfo action;
		Bitmap icon;

		public WidgetItem(ChatGroup chat, ChatChannelInfo action) {
			this.chat = chat;
			this.action = action;
		}
	}

	public static class WidgetViewHolder extends RecyclerView.ViewHolder {
		ViewGroup container;

		WidgetViewHolder(ViewGroup v) {
			super(v);
			container = v;
		}
	}
	
	//-----------------------
	// PRIVATE data
	//-----------------------

	private WidgetConfActivity activity;
	private List<WidgetItem> items;

	//-----------------------
	// PUBLIC methods
	//-----------------------

	//#########################################
	WidgetChatAdapter(WidgetConfActivity activity, DbClient dbClient, List<WidgetItem> items)
	{
		this.activity = activity;
		this.items = items;
	}

	//#########################################
	@Override
	public int getItemViewType(int position) 
	{	
		// Only these two types exist, so onCreateViewHolder always assigns itemView and never
		// builds a holder around null.
		if (items.get(position).action == null)
			return 0;
		else 
			return 1;
	}

	//#########################################
	@Override
	public int getItemCount() {
		return items.size();
	}

	//#########################################
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		ViewGroup itemView = null;

		if (viewType == 0) 
		{
			itemView =
				(ViewGroup) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.chat_rv_row, parent, false);
		} 
		else if (viewType == 1) 
		{
			itemView =
				(ViewGroup) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.action_title, parent, false);

			//----------

			applyLeftMargin(itemView, 24);
		}

		return new WidgetViewHolder(itemView);
	}

	//--------------------------------------------------------------------------
	/**
	 * Take an android.view.View and set its margin-left attr in dip.
	 * @param view  android view
	 * @param x_dp  x margin in dip
	 */
	private void applyLeftMargin(ViewGroup view, float x_dp) 
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// Only margin-capable params are changed. RecyclerView gives inflated rows its own
		// LayoutParams, which extend MarginLayoutParams. The dip value is converted with the
		// display density and truncated, so 24dp at density 2.0 gives 48px. The other three
		// margins are set to 0.
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) view.getLayoutParams())
			.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			x_dp, activity.getResources().getDisplayMetrics()), 0, 0, 0);
			// The new margin takes effect on the next layout pass.
			view.requestLayout();
		}
	}

	//#########################################
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
	{
		try {
			final WidgetItem item = items.get(position);

			if (item.action == null)
			{
				ViewGroup layout = ((WidgetViewHolder) holder).container;

				//-- 
				ImageView imageIcon = (ImageView) layout.findViewById(R.id.img_icon);
				// Views are found by id on every bind instead of being cached in the holder.
				TextView iconText = (TextView) layout.findViewById(R.id.tv_icon);
				TextView appTv = (TextView)layout.findViewById(R.id.tv_app);
				TextView tv = (TextView)layout.findViewById(R.id.tv_chat_name);
				
				//-- Icon --

				if (item.icon != null)
				{
					imageIcon.setImageBitmap(item.icon);
					imageIcon.setVisibility(View.VISIBLE);
					iconText.setVisibility(View.GONE);
				}		
				else
				{
					BitmapsManager.setTextAvatar(iconText, item.chat.name);
					imageIcon.setVisibility(View.GONE);				
					iconText.setVisibility(View.VISIBLE);				
				}

				//--------------------------------------------------------
				// Show the app label only when requested
				//--------------------------------------------------------

				if (item.showAppLabel)
				{	
					appTv.setVisibility(View.VISIBLE);
					// The label is looked up from the chat's accountId through InstalledApps.
					appTv.setText(InstalledApps.getAppLabel(activity, item.chat.accountId));
				}
				else
					appTv.setVisibility(View.GONE);

				tv.setText(item.chat.name);	
			}
			else
			{
				final int notifAction = item.action.getAction();

				//-----------------------
				// Image icon
				//-----------------------

				ImageView imageIcon;
				// Action codes not listed here clear the icon.
				switch (notifAction)
				{
					// Each action code maps to the same icon as in ActionListAdapter, but no
					// request code is derived.
					case 1:
					{
						imageIcon = (ImageView) ((WidgetViewHolder) holder).container.findViewById(R.id.img_icon);
						imageIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_notification));
						break;
					}
					case 2:
					case 4:
					case 6:
					{
						imageIcon = (ImageView) ((WidgetViewHolder) holder).container.findViewById(R.id.img_icon);
						imageIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_play_circle_outline));
						break;
					}
					case 8:
					{
						imageIcon = (ImageView) ((WidgetViewHolder) holder).container.findViewById(R.id.img_icon);
						imageIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_markasread));
						break;
					}
					default:
					{
						imageIcon = (ImageView) ((WidgetViewHolder) holder).container.findViewById(R.id.img_icon);
						imageIcon.setImageDrawable(null);
						break;
					}
				}

				//-----------------------
				// Title
				//-----------------------

				TextView titleTv = (TextView) ((WidgetViewHolder) holder).container.findViewById(R.id.tv_title);
				titleTv.setText(item.action.getName());
			}

			((WidgetViewHolder) holder).container.setOnClickListener(new SafeCallbacks.ClickHandler() {
				public void handleClick(View view) {
					// position is the one captured at this bind and is passed unchanged to
					// selectChat.
					activity.selectChat(position);
				}
			});
		}
		catch (Exception e) {
			Logger.logError(e);
		}
	}
}
