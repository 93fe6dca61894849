/*
 * List entry holding a title and subtitle that reports the Group item type, so code that switches
 * on getItemType can tell it apart from ListItem entries.
 */
package com.pelrelio.activity.main;

import com.pelrelio.widget.adapter.MultiItem;

public class GroupItem extends MultiItem {
    public String title;
    public String subtitle;

    GroupItem(String title, String subtitle){
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public ItemType getItemType() {
        return ItemType.Group;
    }

    public String getTitle() {
        return title;
    }
}
