/*
 * Selectable list entry holding an integer id, a label and enabled/visible flags, reporting the
 * Item item type. The selection state is kept apart from the constructor arguments and changes
 * only through setSelected.
 */
package com.pelrelio.activity.main;

import com.pelrelio.widget.adapter.MultiItem;

public class ListItem extends MultiItem {
    public int itemId;
    public String label;
    public boolean enabled;
    public boolean visible;
    public boolean selected;

    /**
     * selected is not a constructor argument, so each new entry starts unselected (false) until
     * setSelected is called.
     */
    ListItem(int itemId, String label, boolean enabled, boolean visible) {
        this.itemId = itemId;
        this.label = label;
        this.enabled = enabled;
        this.visible = visible;
    }

    @Override
    public ItemType getItemType() {
        return ItemType.Item;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
