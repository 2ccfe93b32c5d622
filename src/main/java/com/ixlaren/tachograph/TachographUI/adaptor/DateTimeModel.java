/*
 * A list item for a day's header row. It keeps the text to show and tags itself with the date-time
 * item type from recycleViewAdapter.ITEM_TYPE.
 */
package com.ixlaren.tachograph.TachographUI.adaptor;

import java.io.Serializable;

/**
 * The header row of one day in the record list, holding the text it shows.
 */
public class DateTimeModel extends ListItem implements Serializable {
    private String dateTime;

    public DateTimeModel(String dateTime) {
        this.type = recycleViewAdapter.ITEM_TYPE.ITEM_TYPE_DATETIME;
        this.dateTime = dateTime;
    }

    public String getDateTime() {
        return dateTime;
    }
}
