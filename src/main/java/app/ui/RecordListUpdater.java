/*
 * Main-thread step of a load: after the token and attachment checks, replaces the fragment's
 * records with the loaded items in order and notifies whichever adapter the fragment currently
 * holds, if any.
 */
package app.ui;

import com.ixlaren.tachograph.TachographUI.adaptor.ListItem;

import java.util.List;

class RecordListUpdater implements Runnable {
    final RecordFilesTask task; final List items;
    RecordListUpdater(RecordFilesTask task, List items) { this.task = task; this.items = items; }

    @Override
    public void run() {
        // 只应用最新一次加载的结果
        if (task.loadId != task.fragment.loadId) return;
        if (!task.fragment.isAdded()) return;
        task.fragment.records.clear();
        for (int i = 0; i < items.size(); i++) {
            task.fragment.records.addItem((ListItem) items.get(i));
        }
        if (task.fragment.adapter != null) task.fragment.adapter.notifyDataSetChanged();
    }
}
