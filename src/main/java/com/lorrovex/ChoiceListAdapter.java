/*
 * Shows SelectableItem rows for a single- or multi-choice list, each with an optional icon, a
 * label, and a highlighted background when selected. Tapping a row hands the toggle to the item's
 * applySelectionRules together with the full list, the choice mode and the selection list, then
 * redraws the list. The items hold the selection state, which the rows read on every bind.
 */
package com.lorrovex;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class ChoiceListAdapter extends ArrayAdapter<SelectableItem> {

	boolean itemClicked; // set once a row has been tapped
	private final Activity activity;
	private final int choiceMode;
	private final List<SelectableItem> items,
			selectedItems;
	/**
	 * One holder is cached per inflated row. position and checked are overwritten on each bind, so
	 * the single listener attached at inflation acts on whatever item the recycled row now shows.
	 */
	static class ViewHolder {
		protected ImageView icon;
		protected TextView label;
		protected boolean checked;
		protected int position;
	}

	public ChoiceListAdapter(Activity activity, List<SelectableItem> items, int choiceMode, List<SelectableItem> selectedItems) {
		super(activity, R.layout.multiple_choice_list_row, items);
		this.activity = activity;
		this.choiceMode = choiceMode;
		this.items = items;//all selectable items
		this.selectedItems = selectedItems;//the currently selected items
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		try {
			rowView = convertView;
			if (rowView == null) {
				rowView = activity.getLayoutInflater().inflate(R.layout.multiple_choice_list_row, null);
				// configure view holder
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView)rowView.findViewById(R.id.icon);
				viewHolder.label = (TextView)rowView.findViewById(R.id.label);
				rowView.setTag(viewHolder);

				// Toggle the tapped item and let it apply the selection rules
				rowView.setOnClickListener(new SafeCallbacks.ClickHandler() {
					public void handleClick(View v) {
						itemClicked = true;
						ViewHolder holder = (ViewHolder)v.getTag();
						// Passing the inverse of the bound state toggles the row.
						// notifyDataSetChanged then redraws every visible row, so their
						// backgrounds follow the updated items.
						items.get(holder.position).applySelectionRules(!holder.checked, items, choiceMode, selectedItems);
						notifyDataSetChanged();
					}
				});
			}

			// fill data
			ViewHolder holder = (ViewHolder)rowView.getTag();
			// A bitmap wins over a drawable; with neither, the icon is GONE and takes no space.
			if (items.get(position).bitmap != null) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageBitmap(items.get(position).bitmap);
			} else if (items.get(position).drawable != null) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(items.get(position).drawable);
			} else {
				holder.icon.setVisibility(View.GONE);
			}
			holder.label.setText(items.get(position).name);
			holder.position = position;
			holder.checked = items.get(position).selected;
			applyRowBackground(rowView, items.get(position).selected);
		} catch (Exception ex) {
			Logger.logError(ex);
		}
		return rowView;
	}

	private void applyRowBackground(View view, boolean selected) {
		if (selected)
			view.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.holo_blue_bright));
		else {
			TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
			// The second argument is used only when the theme does not define windowBackground,
			// and the array is recycled once read.
			view.setBackgroundColor(typedArray.getColor(0, 16711935));
			typedArray.recycle();
		}
	}
}
