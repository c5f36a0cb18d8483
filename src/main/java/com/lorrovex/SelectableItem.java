package com.lorrovex;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.List;

/**
 * Items are identified by id alone: equals ignores name, images and selection, so list lookups
 * find an item by its id. The images are transient and come back null after deserialization.
 */
public class SelectableItem implements Serializable
{
    String id = "";
    String name = "";
    transient Bitmap bitmap = null;
    transient Drawable drawable = null;
    boolean selected = false;

    public SelectableItem(String _id)
    {
        this.id = _id;
    }

    public SelectableItem(String _id, String _name, Bitmap _bitmap)
    {
        this.id = _id;
        this.name = _name;
        this.bitmap = _bitmap;
    }

    public SelectableItem(String _id, String _name, Drawable drawable)
    {
        this.id = _id;
        this.name = _name;
        this.drawable = drawable;
    }

    /**
     * Sets this item's flag, then updates related items in items or otherItems according to mode.
     * Any mode other than 7, 902 or 903 changes only this item. The UI line item always stays
     * unselected.
     */
    public void applySelectionRules(boolean selected, List<SelectableItem> items, int mode, List<SelectableItem> otherItems)
    {
        //apply selection rules
        if (id.contentEquals("MultiChoiceListActivity.ID_UI_LINE"))
            this.selected = false;
        else
        {
            this.selected = selected;
            if (mode == 7)
            {
                // Mode 7 assumes items holds at least three entries: All at index 0, the two "All
                // of Mine" and "All of Nonmine" entries at indices 1 and 2, each checking the
                // other's index, and contacts from index 3 on. A shorter list throws
                // IndexOutOfBoundsException.
                if (id.contentEquals("MContact.all"))
                {
                    //when All is selected, all contacts are also selected
                    //when All is unselected, all contacts are also unselected
                    for (int i=1; i<items.size(); i++)
                        items.get(i).setSelected(this.selected);
                }
                else if (id.contentEquals("MContact.all_my_contacts"))
                {
                    //when All of Mine is unselected, All is unselected
                    //when All of Mine is selected, All is also selected only if the item at index 2 is also selected
                    if (!this.selected)
                        items.get(0).setSelected(false);
                    else if (items.get(2).selected)
                        items.get(0).setSelected(true);

                    //every contact from index 3 on follows All of Mine
                    for (int i=3; i<items.size(); i++)
                        items.get(i).setSelected(this.selected);
                }
                else if (id.contentEquals("MContact.all_non_my_contacts"))
                {
                    //when All of Nonmine is unselected, All is unselected
                    //when All of Nonmine is selected, All is also selected only if the item at index 1 is also selected
                    if (!this.selected)
                        items.get(0).setSelected(false);
                    else if (items.get(1).selected)
                        items.get(0).setSelected(true);
                }
                else
                {
                    //any contact is unselected
                    if (!this.selected)
                    {
                        //All is unselected
                        selectById("MContact.all", otherItems,false);
                        //All Mine is unselected
                        selectById("MContact.all_my_contacts", otherItems,false);
                    }
                }
            }
            else if (mode == 902)
            {
                // Only ids containing "@" count as groups here. Any other id in this mode changes
                // nothing but itself.
                if (id.contentEquals("MGroup.all"))
                {
                    //when All is selected, all groups are also selected
                    //when All is unselected, all groups are also unselected
                    for (int i=1; i<items.size(); i++)
                        items.get(i).setSelected(this.selected);
                }
                else if (id.contains("@"))
                {
                    //a group X is unselected
                    if (!this.selected)
                    {
                        //All is unselected
                        selectById("MGroup.all", otherItems,false);
                    }
                }
            }
            else if (mode == 903)
            {
                if (id.contentEquals("PacksManager.all"))
                {
                    //when All is selected, all items are also selected
                    //when All is unselected, all items are also unselected
                    for (int i=1; i<items.size(); i++)
                        items.get(i).setSelected(this.selected);
                }
                else
                {
                    //any other item is unselected
                    if (!this.selected)
                    {
                        //All is unselected
                        selectById("PacksManager.all", otherItems,false);
                    }
                }
            }
        }
    }

    /**
     * The UI line item ignores this call, so no rule can ever select it.
     */
    public void setSelected(boolean selected)
    {
        if (!id.contentEquals("MultiChoiceListActivity.ID_UI_LINE"))
            this.selected = selected;
    }

    private void selectById(String id, List<SelectableItem> items, boolean sel)
    {
        // The probe carries only the id, which is enough because equals matches on id. A missing
        // id is skipped, and only the first match changes.
        int position =  items.indexOf(new SelectableItem(id));
        if (position != -1)
            items.get(position).setSelected(sel);
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof SelectableItem && id.contentEquals(((SelectableItem)o).id));
    }
}
