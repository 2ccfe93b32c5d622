/*
 * Serializable base for list rows; subclasses set type to mark their row kind.
 */
package com.ixlaren.tachograph.TachographUI.adaptor;

import java.io.Serializable;

public abstract class ListItem implements Serializable {
    public recycleViewAdapter.ITEM_TYPE type;
}
