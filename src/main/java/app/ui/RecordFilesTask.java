/*
 * Background job for one load: builds the grouped item list for the given record type through the
 * fragment and, unless the query failed, posts it with this task's load token to the main-thread
 * handler.
 */
package app.ui;

import android.content.res.Resources;

import com.ixlaren.tachograph.TachographUI.adaptor.ListItem;

import java.util.List;

class RecordFilesTask implements Runnable {
    final RecordFragment fragment; final String type;
    final Resources resources; final int loadId;

    RecordFilesTask(RecordFragment fragment, String type, Resources resources, int loadId) {
        this.fragment = fragment; this.type = type; this.resources = resources; this.loadId = loadId;
    }

    @Override
    public void run() {
        final List<ListItem> list = fragment.loadRecordItems(type, resources);
        if (list == null) return;
        fragment.mainHandler.post(new RecordListUpdater(this, list));
    }
}
