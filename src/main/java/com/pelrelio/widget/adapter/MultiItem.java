package com.pelrelio.widget.adapter;

/**
 * 多样的Item基类，
 * 用于{@link MultiItemAdapter}的item
 */
public abstract class MultiItem {
    /**
     * Group and Item carry the values 0 and 1. MultiItemAdapter uses the group layout only for
     * Group.
     */
    public enum ItemType{
        Group(0),
        Item(1),
        ;
        private int value = 0;
        ItemType(int value) {
            this.value = value;
        }
        public int getValue()   {return this.value;}
    }

    /**
     * get the item's type
     * @return ItemType
     */
    public abstract ItemType getItemType();
}
