/*
 * Lists chats as rows. General chats use their own layout with an explanatory label, and the rest
 * use the standard row, with pinned names in bold italic. Each row shows the item's bitmap or,
 * when none is stored, a text avatar built from the chat name. Tapping a row opens
 * EditChatActivity for that chat and sets the FlagHolder passed in by the creator, so the creator
 * can tell that a chat was opened. The items list is held by reference, not copied.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
{

	//-----------------------
	// PUBLIC data
	//-----------------------

	//#########################################
	public static class ChatItem 
	{
		ChatGroup chat;
		//--
		Bitmap icon;

		public ChatItem( ChatGroup chat) 
		{
			this.chat = chat;
		}
	}

	private static class ChatViewHolder extends RecyclerView.ViewHolder 
	{
		ConstraintLayout rowLayout;
		ImageView iconView;
		TextView iconText;

		TextView nameView;
		TextView appView;
		TextView muteStatusText;
		ImageView muteIcon;
		
		ChatViewHolder(View v) 
		{
			super(v);
			// Both row layouts must contain these ids. A missing bound view leaves its field null
			// and makes binding throw into the logged catch.
			rowLayout = (ConstraintLayout) v.findViewById(R.id.lay_chat_row);
			iconView = (ImageView) v.findViewById(R.id.img_icon);
			iconText = (TextView) v.findViewById(R.id.tv_icon);
			nameView = (TextView) v.findViewById(R.id.tv_chat_name);
			appView = (TextView) v.findViewById(R.id.tv_app);
			muteStatusText = (TextView) v.findViewById(R.id.tv_mute_status);
			muteIcon = (ImageView) v.findViewById(R.id.img_mute_status);
		}
	}

	//-----------------------
	// PRIVATE data
	//-----------------------

	private Activity activity;
	private List<ChatItem> items;

	//-----------------------
	// PUBLIC methods
	//-----------------------

	//#########################################
	@Override
	public int getItemViewType(int position) 
	{	
		// Type 0 marks a general chat and 1 any other. onCreateViewHolder picks the layout from
		// this, so holders never pass between the two kinds.
		if (items.get(position).chat.isGeneral())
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
		View itemView = null;

		if (viewType == 1) 
		{
			itemView =
				LayoutInflater.from(parent.getContext())
				.inflate( R.layout.chat_rv_row, parent, false);
		} 
		else {
			itemView =
				LayoutInflater.from(parent.getContext())
				.inflate( R.layout.chat_rv_row_gen, parent, false);
		}

		return new ChatViewHolder(itemView);
	}

	//#########################################
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
	{
		try {
			final ChatItem item = items.get(position);
			ChatGroup chat = item.chat;
			ChatViewHolder viewHolder = (ChatViewHolder) holder;
			
			//-----------------------
			// Image icon
			//-----------------------

			if (item.icon != null)
			{
				viewHolder.iconView.setImageBitmap(item.icon);
				viewHolder.iconView.setVisibility(View.VISIBLE);
				viewHolder.iconText.setVisibility(View.GONE);
			}
			else
			{
				BitmapsManager.setTextAvatar(viewHolder.iconText, chat.name);
				viewHolder.iconView.setVisibility(View.GONE);
				viewHolder.iconText.setVisibility(View.VISIBLE);
			}

			//-----------------------
			// Name
			//-----------------------
			
			if (chat.pinned && !chat.isGeneral())
			{
				// Pinned styling applies only to non-general chats, so a pinned general chat still
				// gets the plain name.
				viewHolder.nameView.setText(Logger.htmlStyled(chat.name, "b,i", R.color.colorPrimaryDark));
			}
			else
			{
				viewHolder.nameView.setText(Logger.htmlStyled(chat.name, "", R.color.colorPrimary));
			}

			//-----------------------
			// Fill the app label 
			//-----------------------

			if (chat.isGeneral())
			{	
				viewHolder.appView.setText(R.string.General_exp);
				viewHolder.appView.setVisibility(View.VISIBLE);
			}
			else
			{
				// The label is hidden explicitly so non-general rows never show it, whatever the
				// layout's default.
				viewHolder.appView.setVisibility(View.GONE);
			}

			//-----------------------
			// On Click 
			//-----------------------
			
			viewHolder.rowLayout.setOnClickListener(new SafeCallbacks.ClickHandler() 
			{
				public void handleClick(View view) 
				{	
					Intent i = new Intent(activity, EditChatActivity.class);

					i.putExtra("EXTRA_CALLED_FROM", "com.lorrovex");
					// The chat goes in as an extra, so ChatGroup must be Parcelable or
					// Serializable.
					i.putExtra("EXTRA_NOTIF_CHAT", chat);

					activity.startActivity(i);

					// The flag is set after the launch call, once per tap.
					refreshFlag.set(true);
				}
			});

		}
		catch (Exception e) {
			Logger.logError(e);
		}
	}

	//-----------------------
	// Refresh flag, set when a chat is opened for editing
	//-----------------------
	private Logger.FlagHolder refreshFlag;
	ChatListAdapter(Activity activity, List<ChatItem> items, Logger.FlagHolder refreshFlag)
	{
		this.activity = activity;
		this.items = items;
		this.refreshFlag = refreshFlag;

	}

}
