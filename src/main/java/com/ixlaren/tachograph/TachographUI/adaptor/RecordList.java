/*
 * Ordered, serializable container of ListItem rows: addItem appends, getItem reads by position and
 * throws IndexOutOfBoundsException outside 0 to size minus one, and clear empties it.
 */
package com.ixlaren.tachograph.TachographUI.adaptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordList implements Serializable {
    private List<ListItem> itemsModels = new ArrayList<>();
    private int itemCount = 0;

    public void addItem(ListItem item) {
        itemsModels.add(item);
        itemCount++;
    }

    public void clear() {
        itemsModels.clear();
    }

    public ListItem getItem(int position) {
        return itemsModels.get(position);
    }

    public int getItemCount() {
        return itemsModels.size();
    }
}
