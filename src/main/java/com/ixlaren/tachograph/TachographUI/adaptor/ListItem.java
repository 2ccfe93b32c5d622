package com.ixlaren.tachograph.TachographUI.adaptor;

/**
 * A row of a list, tagged with its item type. RecordModel sets the tag in its constructor.
 */
public abstract class ListItem {
    public recycleViewAdapter.ITEM_TYPE type;
}
