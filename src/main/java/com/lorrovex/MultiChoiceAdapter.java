/*
 * Shows a list of selectable items, drawing checked rows on bright blue with white text. An item
 * whose id equals the separator id is drawn as a bold, underlined heading with no background and
 * no click handling. A tap flips the checked field of the caller's own ChoiceItem and rebinds that
 * row, so the caller reads the selection back from the same objects. When choiceMode is 12, the
 * icon views are not bound.
 */
package com.lorrovex;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MultiChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
{

	//-----------------------
	// PUBLIC data
	//-----------------------

	//#########################################
	public static class ChoiceItem 
	{
		/**
		 * The constructor overwrites id, name and checked. icon stays null unless the caller sets
		 * it, which leads to a text avatar.
		 */
		String id = "";
		String name = "";
		Bitmap icon = null;
		boolean checked = false;

		public ChoiceItem(String id, String name, boolean checked) 
		{
			this.id = id;
			this.name = name;
			this.checked = checked;
		}

		boolean isSeparator() {
			// A separator is recognised by an exact id match on this fixed string, not by a flag.
			return id.contentEquals("MultiChoiceRVActivity.ID_UI_LINE");
		}
	}

	private static class ChoiceViewHolder extends RecyclerView.ViewHolder 
	{
		ConstraintLayout rowLayout;
		ImageView iconView;
		TextView iconText;

		TextView nameView;
		TextView muteStatusText;
		ImageView muteIcon;
		
		ChoiceViewHolder(View v) 
		{
			super(v);
			rowLayout = (ConstraintLayout) v.findViewById(R.id.lay_row);
			iconView = (ImageView) v.findViewById(R.id.img_icon);
			iconText = (TextView) v.findViewById(R.id.tv_icon);
			nameView = (TextView) v.findViewById(R.id.tv_name);
			muteStatusText = (TextView) v.findViewById(R.id.tv_mute_status);
			muteIcon = (ImageView) v.findViewById(R.id.img_mute_status);
		}
	}
	
	//-----------------------
	// PRIVATE data
	//-----------------------

	private List<ChoiceItem> items;
	/**
	 * Compared only against 12, which skips icon binding.
	 */
	private int choiceMode;

	//-----------------------
	// PUBLIC methods
	//-----------------------

	//#########################################
	MultiChoiceAdapter(List<ChoiceItem> items, int choiceMode)
	{
		this.items = items;
		this.choiceMode = choiceMode;
	}

	//#########################################
	@Override
	public int getItemViewType(int position) 
	{	
		// There is a single view type, so separators and choices share holders, and binding resets
		// the parts that differ.
		return 0;	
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
		View itemView =
			LayoutInflater.from(parent.getContext())
			.inflate( R.layout.multi_choice_rv_row, parent, false);

		return new ChoiceViewHolder(itemView);
	}

	//#########################################
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) 
	{
		try {
			final ChoiceItem item = items.get(position);
			ChoiceViewHolder viewHolder = (ChoiceViewHolder) holder;
			
			// Choice mode 12 shows no icons
			if (choiceMode != 12)
			{	
				//-----------------------
				// Icon
				//-----------------------

				if (item.icon != null)
				{
					viewHolder.iconView.setImageBitmap(item.icon);
					viewHolder.iconView.setVisibility(View.VISIBLE);
					viewHolder.iconText.setVisibility(View.GONE);
				}
				else
				{
					BitmapsManager.setTextAvatar(viewHolder.iconText, item.name);
					viewHolder.iconView.setVisibility(View.GONE);
					viewHolder.iconText.setVisibility(View.VISIBLE);
				}
			}

			//-----------------------
			// Name
			//-----------------------
			
			if (item.isSeparator())
			{
				// Separators show their name bold and underlined in the darker colour.
				viewHolder.nameView.setText(Logger.htmlStyled(item.name, "b,u", R.color.colorPrimaryDark));
			}
			else
			{
				viewHolder.nameView.setText(Logger.htmlStyled(item.name, "", R.color.colorPrimary));
			}

			//-----------------------
			// Line separator
			//-----------------------

			// A recycled holder drops the colours and click handler of the row it showed before.
			if (item.isSeparator())
			{
				viewHolder.rowLayout.setBackground(null);
				viewHolder.rowLayout.setOnClickListener(null);
				return;
			}

			//-----------------------
			// Checked
			//-----------------------

			if (item.checked)
			{
				// Checked rows get a bright blue background with white text. Unchecked rows go
				// back to white with the primary text colour, which undoes the look of a recycled
				// checked row.
				viewHolder.rowLayout.setBackgroundColor(
					ContextCompat.getColor(App.getContext(), android.R.color.holo_blue_bright));
				viewHolder.nameView.setTextColor(
					ContextCompat.getColor(App.getContext(), R.color.colorWhite));
			}
			else
			{
				viewHolder.rowLayout.setBackgroundColor(
					ContextCompat.getColor(App.getContext(), android.R.color.white));
				viewHolder.nameView.setTextColor(
					ContextCompat.getColor(App.getContext(), R.color.colorPrimary));
			}

			//-----------------------
			// On Click 
			//-----------------------
			
			viewHolder.rowLayout.setOnClickListener(new SafeCallbacks.ClickHandler() 
			{
				public void handleClick(View view) 
				{	
					// Toggling writes to the caller's item directly. Rebinding the row then swaps
					// the colours, so an unchecked item turns blue with white text.
					item.checked = !item.checked;
					notifyItemChanged(position);
				}
			});
			
		}
		catch (Exception e) {
			Logger.logError(e);
		}
	}
}
