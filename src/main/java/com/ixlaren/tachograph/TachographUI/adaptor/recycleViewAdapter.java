/*
 * Lists recordings under date headers, read from the files and spots tables, and runs the card
 * actions: preview, delete, export, share, lock, route and compress, each for one card or for the
 * whole multi-select set. All instances share static state: the list model, a Context taken in
 * onCreateViewHolder, one progress dialog and a Handler that runs on a Looper thread each
 * constructor starts. Worker threads report to that Handler by message code, and it calls back
 * into the adapter. Selection is stored by list position in SettingsManager, and refreshList
 * queries off the UI thread and swaps rows in on the main thread.
 */
package com.ixlaren.tachograph.TachographUI.adaptor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.PlayerFragment;
import app.ui.RecordFragment;
import app.ui.RouteFragment;

import app.camera.AppDatabase;
import app.camera.SettingsManager;

import app.recording.VideoRepair;

import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.BitmapUtils;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;
import com.ixlaren.tachograph.ToolUtils.SizeConverter;
import com.ixlaren.tachograph.ToolUtils.TimeFormatUtils;
import com.ixlaren.tachograph.VideoCompress.VideoCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import permission.PermissionListener;
import permission.PermissionRequest;

import progress.ProgressDialog;

/**
 * Implements Runnable only to host the handler thread: the constructor hands itself to a new
 * Thread, and run() prepares a Looper there and installs a RecordHandler bound to it.
 */
public class recycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Runnable {

    /**
     * Shared by every instance, so the last constructed adapter's list replaces it; replaceItems
     * refills this same object in place instead of assigning a new one, so anything holding the
     * reference sees the new rows.
     */
    private static RecordList recordList;
    /**
     * Assigned in onCreateViewHolder, so it stays null until the first row view is created; the
     * listeners, dialogs and refreshList all read it, and many calls cast it to AppMainActivity.
     */
    private static Context context;
    /**
     * Null until the newest adapter's thread has reached run(); volatile so worker threads see the
     * installed value without taking the threads lock, and every sender checks it for null first.
     */
    private static volatile RecordHandler handler;
    // The adapter made last; only its thread may install the handler (guarded by threads).
    private static recycleViewAdapter newest;
    /**
     * Serves two roles: it is the lock under which newest is written and the handler installed,
     * and the registry to which startThread adds every worker it creates.
     */
    private static final List<Thread> threads = new ArrayList<>();
    // 进度条对象
    private static ProgressDialog progressDialog;
    /**
     * Generation counter for refreshList; each call takes the next value, and a finished query is
     * applied only if no later call has started since.
     */
    private volatile static int refreshCount = 0;

    // 添加主线程 Handler
    private final static Handler uiHandler = new Handler(Looper.getMainLooper());

    Matrix matrix = new Matrix();

    // 记录事件枚举
    public enum ITEM_TYPE {

        /**
         * Each list item reports its view type as the ordinal of this enum, so DATETIME is 0 and
         * RECORDER is 1; getItemViewType, onCreateViewHolder, the grid span lookup and the
         * selection loops all compare these ordinals, so reordering the constants changes every
         * side together.
         */
        ITEM_TYPE_DATETIME, ITEM_TYPE_RECORDER

    }

    // 记录视图控制器
    public static class RecordViewHolder extends RecyclerView.ViewHolder {

        public WeakReference<View> viewRef;
        // 封面
        public ImageView coverImage;

        // 大小
        public TextView sizeText;

        // 时长
        public TextView periodText;

        // 分辨率
        public TextView qualityText;

        // 日期时间
        public TextView timeText;

        // 压缩
        public ImageButton compressButton;

        // 锁
        public ImageButton lockButton;

        // 导出
        public ImageButton exportButton;

        // 分享
        public ImageButton shareButton;

        // 删除
        public ImageButton removeButton;

        // 选择
        public CheckBox checkBox;

        // 轨迹
        public TextView routeText;

        // 轨迹查看
        public ImageButton routeButton;

        /**
         * Looks up each child of the cardview_row layout once, so onBindViewHolder only sets
         * values and listeners; every id must exist in that layout, since findViewById gives null
         * for a missing one.
         */
        public RecordViewHolder(View view) {
            super(view);
            this.viewRef = new WeakReference<>(view);

            this.coverImage = this.viewRef.get().findViewById(R.id.coverImage);
            this.sizeText = this.viewRef.get().findViewById(R.id.fileSize);
            this.periodText = this.viewRef.get().findViewById(R.id.periodTime);
            this.qualityText = this.viewRef.get().findViewById(R.id.qualityView);
            this.timeText = this.viewRef.get().findViewById(R.id.timeView);
            this.compressButton = this.viewRef.get().findViewById(R.id.compressButton);
            this.lockButton = this.viewRef.get().findViewById(R.id.lockButton);
            this.exportButton = this.viewRef.get().findViewById(R.id.exportButton);
            this.shareButton = this.viewRef.get().findViewById(R.id.shareButton);
            this.removeButton = this.viewRef.get().findViewById(R.id.removeButton);
            this.checkBox = this.viewRef.get().findViewById(R.id.checkImage);
            this.routeText = this.viewRef.get().findViewById(R.id.routeView);
            this.routeButton = this.viewRef.get().findViewById(R.id.routeButton);
        }
    }

    // 日期时间视图控制器
    public static class DateTimeViewHolder extends RecyclerView.ViewHolder {

        public WeakReference<View> viewRef;
        public TextView titleText;
        public CheckBox checkBox;

        /**
         * Holds a date group header. The title is made bold two ways: a bold default typeface and
         * the paint's fake-bold flag, which thickens the strokes even where the typeface has no
         * bold face.
         */
        public DateTimeViewHolder(View view) {
            super(view);
            this.viewRef = new WeakReference<>(view);
            this.titleText = this.viewRef.get().findViewById(R.id.titleDateText);
            this.titleText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            this.titleText.getPaint().setFakeBoldText(true);
            this.checkBox = this.viewRef.get().findViewById(R.id.dateCheckImage);
        }
    }

    /**
     * Replaces the shared list, records this instance as newest under the threads lock and only
     * then starts the thread that runs run(). Because newest is written before the thread starts,
     * run() can tell whether a newer adapter was built in the meantime; in that case this instance
     * never installs its handler.
     */
    public recycleViewAdapter(RecordList recordList) {
        recycleViewAdapter.recordList = recordList;
        synchronized (threads) {
            newest = this;
        }
        new Thread(this, "recycleViewAdapter").start();
    }

    /**
     * Keeps only a weak reference to its adapter, so a message that arrives after the adapter is
     * collected is dropped instead of holding it in memory. The no-argument Handler constructor
     * binds to the Looper of the creating thread, which is the adapter's own thread in run().
     */
    private static class RecordHandler extends Handler {
        private WeakReference<recycleViewAdapter> adapterRef;

        public RecordHandler(recycleViewAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes are 0 export done and 1 thumbnail ready, with obj a Hashtable holding
            // "viewHolder", "bitmap" and "xh". 2 means export failed, 3 refresh list, 4 progress with a
            // whole percent in arg1, and 5 stop this looper. 6 means compression done, with obj a
            // Bundle of "fileIn" and "fileOut" byte counts, and 7 compression failed. Any other
            // code throws, so a new code must be handled here before it is sent.
            int what = msg.what;
            Object obj = msg.obj;
            int percent = msg.arg1;
            // Once the adapter has been collected, every message is ignored whatever its code.
            recycleViewAdapter adapter = this.adapterRef.get();
            if (adapter == null) {
                return;
            }
            switch (what) {
                // 异步加载预览图片完毕
                case 1:
                    // The keys must match the ones the thumbnail worker in onBindViewHolder puts
                    // into the Hashtable.
                    Hashtable<String, Object> hashTable = (Hashtable<String, Object>) obj;
                    adapter.setThumbnail((RecyclerView.ViewHolder) hashTable.get("viewHolder"), (Bitmap) hashTable.get("bitmap"), (String) hashTable.get("xh"));
                    break;
                // 导出完毕
                case 0:
                    adapter.showExportSuccess();
                    break;
                // 导出失败
                case 2:
                    adapter.showExportFail();
                    break;
                // 导出进度
                case 4:
                    adapter.updateExportProgress(percent);
                    break;
                // 退出Handler循环
                case 5:
                    // handleMessage runs on the handler's own thread, so myLooper() is that
                    // thread's Looper; quitting it lets Looper.loop() in run() return and the
                    // thread end.
                    Looper.myLooper().quit();
                    break;
                // 压缩完毕
                case 6:
                    Bundle data = (Bundle) obj;
                    // Reads back the byte counts that the compression success callbacks store
                    // under fileIn and fileOut.
                    adapter.showCompressSuccess(data.getLong("fileIn"), data.getLong("fileOut"));
                    break;
                // 压缩失败
                case 7:
                    adapter.showCompressFail();
                    break;
                // 刷新列表
                case 3:
                    // Goes through refreshListOnUi, so the refresh is started from the UI thread
                    // rather than from this handler thread.
                    adapter.refreshListOnUi();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    /**
     * Marks the header at positionStart, then each following row up to the next header, so exactly
     * that date's records. Example: headers at 0 and 4 with records 1 to 3; selectDateGroup(0,
     * true) sets 1, 2 and 3 and stops at 4. The refresh at the end rebinds every row so the check
     * boxes show the new state.
     */
    private void selectDateGroup(int positionStart, boolean isSelected) {
        SettingsManager.getInstance().getDateSelectedPositions().put(positionStart, isSelected);
        for (int i = positionStart + 1; i < recordList.getItemCount(); i++) {
            if (getItemViewType(i) != recycleViewAdapter.ITEM_TYPE.ITEM_TYPE_DATETIME.ordinal()) {
                setItemSelected(i, isSelected);
            } else {
                break;
            }
        }
        refreshList();
    }

    /**
     * Reads the shared header selection array from SettingsManager; exitMultiSelectMode replaces
     * it with an empty SparseBooleanArray, on which a position never stored reads as false.
     */
    private boolean isDateSelected(int position) {
        return SettingsManager.getInstance().getDateSelectedPositions().get(position);
    }

    /**
     * Selection is keyed by adapter position, not by record, which is why replaceItems maps it
     * again after every refresh.
     */
    private void setItemSelected(int position, boolean isSelected) {
        SettingsManager.getInstance().getSelectedPositions().put(position, isSelected);
    }

    /**
     * Read when each record's check box is bound and by getSelectedItem when the selection is
     * turned into xh values.
     */
    private boolean isItemSelected(int position) {
        return SettingsManager.getInstance().getSelectedPositions().get(position);
    }

    /**
     * Refills the same static list object instead of replacing it, then signals a full data
     * change. The storage bar is refreshed as well, since the set of files may have changed.
     * Selections are kept by position, so each selected record is marked again at its new one.
     */
    private void replaceItems(List<ListItem> items) {
        // Must come before clear(): getSelectedItem turns the old positions into xh values through
        // the list's old contents.
        ArrayList<String> selectedXh = getSelectedItem();
        // Built fresh, so positions that no longer hold a selected record drop out. Example: a
        // record selected at position 3 that sits at 5 after a new date group appeared is stored
        // at 5.
        SparseBooleanArray selected = new SparseBooleanArray();
        recordList.clear();
        for (int i = 0; i < items.size(); i++) {
            recordList.addItem(items.get(i));
            // Only RecordModel rows are matched, so header selections in the separate date array
            // stay at the positions they had.
            if (items.get(i) instanceof RecordModel && selectedXh.contains(((RecordModel) items.get(i)).getXh())) {
                selected.put(i, true);
            }
        }
        SettingsManager.getInstance().setSelectedPositions(selected);
        // A full data change rather than item notifications, since rows can be added, removed and
        // moved in one refresh.
        notifyDataSetChanged();
        refreshSettingsPopup();
    }

    /**
     * Copies a file and sends message 4 after every chunk, with progress measured against the
     * source's own length. A missing source does nothing and sends no message. An empty source
     * never enters the loop, so the division never sees a zero length. Errors are printed, and
     * false is returned for them and for a missing source.
     */
    public static boolean copyFile(String oldPath, String newPath)
    {
        try
        {
            // 打开源文件
            File srcFile = new File(oldPath);
            // File.length() returns 0 for a missing file, and the value is used only after the
            // file is known to exist.
            long srcFileSize = srcFile.length();
            if (srcFile.exists())
            {
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[10240];
                int length;
                int bytesRead = 0;
                while ((length = inStream.read(buffer)) != -1)
                {
                    // 写入目标文件
                    bytesRead += length;
                    fs.write(buffer, 0, length);
                    // Percent of this one file. Example: a 25600-byte source read in 10240-byte
                    // chunks sends 40, 80 and then 100 as arg1 of message 4.
                    float progress = (bytesRead * 100f) / srcFileSize;
                    if (handler != null)
                    {
                        // Progress goes to the handler thread, which calls updateExportProgress;
                        // with no handler installed yet the copy still runs, just without
                        // progress.
                        handler.sendMessage(handler.obtainMessage(4, (int) progress, 0));
                    }
                }
                inStream.close();
                fs.close();
                return true;
            }
        }
        catch (Exception e)
        { // 捕捉异常并打印异常信息
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies one file of a batch and reports progress against the whole batch: bytesWritten is
     * what earlier calls already copied, srcFileSize the batch total, and the return value is the
     * new running total to pass to the next call. A missing source copies nothing and returns
     * bytesWritten unchanged.
     */
    public static long copyFileWithProgress(String oldPath, String newPath, long bytesWritten, long srcFileSize)
    {
        // Declared outside the try, so after an exception the bytes counted before it are still
        // added to the returned total.
        int bytesRead = 0;
        try
        {
            // 打开源文件
            File srcFile = new File(oldPath);
            if (srcFile.exists())
            {
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[10240];
                int length;
                while ((length = inStream.read(buffer)) != -1)
                {
                    // 写入目标文件
                    bytesRead += length;
                    fs.write(buffer, 0, length);
                    // Example: a 300000-byte batch with 100000 bytes done by earlier files; after
                    // this file's first 10240-byte chunk the value is 110240 times 100 over
                    // 300000, about 36.7, sent as 36.
                    float progress = ((bytesWritten + bytesRead) * 100f) / srcFileSize;
                    if (handler != null)
                    {
                        handler.sendMessage(handler.obtainMessage(4, (int) progress, 0));
                    }
                }
                inStream.close();
                fs.close();
            }
        }
        catch (Exception e)
        { // 捕捉异常并打印异常信息
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
        return bytesWritten + bytesRead;
    }

    /**
     * One column of the card's files row, read with xh as a parameter; null when there is no row.
     */
    private static String fileColumn(String xh, String column)
    {
        // The column name becomes part of the SQL text while xh is a bound argument; the callers
        // here pass only path or type. Try-with-resources closes the cursor on both return paths.
        try (Cursor cursor = AppDatabase.getInstance().getDb().rawQuery("select " + column + " from files where xh=?", new String[]{xh}))
        {
            // Only the first matching row is read; no row gives null, and a NULL column also comes
            // back as null from getString.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The card's own file: files.path ("<xh>c.mp4" once compressed), else "<Movies>/<xh>.mp4" for a
     * video and "<Pictures>/<xh>.jpg" for a photo.
     */
    private static String recordPath(String xh)
    {
        // A path that is null, empty or only spaces falls through to the default location below.
        String path = fileColumn(xh, "path");
        if (path != null && !path.trim().isEmpty())
        {
            return path;
        }
        // A missing row, or any type other than photo in any case, gives the video location.
        // Example: no row for xh yields the Movies directory path for <xh>.mp4.
        return "photo".equalsIgnoreCase(fileColumn(xh, "type")) ? DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh + ".jpg") : DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, xh + ".mp4");
    }

    /**
     * Both callbacks are empty, so the outcome of the permission request changes nothing in what
     * the export listeners do next.
     */
    static PermissionListener permissionCallback = new PermissionListener()
    {

        @Override
        public void onPermissionGranted()
        {

        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions)
        {

        }
    };

    /**
     * Only creates and registers the thread; each caller calls start() on the returned object, so
     * the thread is in the list before it can run.
     */
    private static Thread startThread(Runnable r, String threadName)
    {
        // 创建并启动之前先 add 到线程列表中
        Thread thread = new Thread(r, threadName);
        synchronized (threads)
        {
            threads.add(thread);
        }
        return thread;
    }

    /**
     * Builds the flat list for one record type: one DateTimeModel per distinct date, newest date
     * first, each followed by its RecordModel rows, newest time first. Returns null when the
     * database throws IllegalStateException on the date query and an empty list when no dated row
     * of that type exists. Runs on a refreshList worker thread.
     */
    private static List<ListItem> queryItems(String recordType, Context ctx)
    {
        // 分离时间
        String sql_date = "";
        String date_str = "";

        List<ListItem> vlist = new ArrayList<>();

        // 日期分组
        sql_date = "select sj1,sj2 from (select date(sj) as sj1,strftime('%w',sj) as sj2 from files where type='" + recordType + "' group by date(sj)) where sj1 is not null order by sj1 desc";

        Cursor cursor_date;
        try
        {
            cursor_date = AppDatabase.getInstance().getDb().rawQuery(sql_date, null);
        }
        catch (IllegalStateException e)
        {
            // refreshList treats null as nothing to apply, so the rows already on screen stay.
            return null;
        }

        if (cursor_date.getCount() == 0)
        {
            // No dated rows of this type: an empty list, which replaceItems turns into an empty
            // view.
            cursor_date.close();
            return vlist;
        }
        else if (cursor_date.moveToFirst())
        {

            for (int i = 0; i < cursor_date.getCount(); i++)
            {

                cursor_date.moveToPosition(i);

                date_str = cursor_date.getString(0);
                String weekday = cursor_date.getString(1);
                // Without a Context the weekday is an English abbreviation. refreshList passes the
                // static context, which is null until a row view has been created, so a listing
                // built before that shows these instead of the localized string resources.
                if (ctx == null)
                {
                    if ("0".equals(weekday))
                    {
                        weekday = "SUN";
                    }
                    else if ("1".equals(weekday))
                    {
                        weekday = "MON";
                    }
                    else if ("2".equals(weekday))
                    {
                        weekday = "TUES";
                    }
                    else if ("3".equals(weekday))
                    {
                        weekday = "WED";
                    }
                    else if ("4".equals(weekday))
                    {
                        weekday = "THUR";
                    }
                    else if ("5".equals(weekday))
                    {
                        weekday = "FRI";
                    }
                    else if ("6".equals(weekday))
                    {
                        weekday = "SAT";
                    }
                    else
                    {
                        weekday = "";
                    }
                }
                else
                {
                    if ("0".equals(weekday))
                    {
                        weekday = ctx.getResources().getString(R.string.record_sunday);
                    }
                    else if ("1".equals(weekday))
                    {
                        weekday = ctx.getResources().getString(R.string.record_monday);
                    }
                    else if ("2".equals(weekday))
                    {
                        weekday = ctx.getResources().getString(R.string.record_tuesday);
                    }
                    else if ("3".equals(weekday))
                    {
                        weekday = ctx.getResources().getString(R.string.record_wednesday);
                    }
                    else if ("4".equals(weekday))
                    {
                        weekday = ctx.getResources().getString(R.string.record_thursday);
                    }
                    else if ("5".equals(weekday))
                    {
                        weekday = ctx.getResources().getString(R.string.record_friday);
                    }
                    else if ("6".equals(weekday))
                    {
                        weekday = ctx.getResources().getString(R.string.record_saturday);
                    }
                    else
                    {
                        weekday = "";
                    }
                }

                // Header text of the form <date> (SUN); a weekday code outside 0 to 6 leaves empty
                // parentheses.
                vlist.add(new DateTimeModel(date_str + " (" + weekday + ")"));

                String xh = "";
                String sj = "";
                String size = "";
                String lock = "";
                String quality = "";
                String codec = "";
                String comp = "";
                String period = "";
                String type = "";

                // 查询子节点数据
                String sql_xh = "select xh,date(sj) sj1,time(sj) sj,size,lock,quality,size,codec,compress,period,type from files where date(sj)='" + date_str + "' and type='" + recordType + "' order by sj desc";
                Cursor cursor_xh = AppDatabase.getInstance().getDb().rawQuery(sql_xh, null);

                if (cursor_xh.getCount() == 0)
                {
                    cursor_xh.close();
                }
                else if (cursor_xh.moveToFirst())
                {

                    for (int j = 0; j < cursor_xh.getCount(); j++)
                    {
                        cursor_xh.moveToPosition(j);
                        xh = cursor_xh.getString(0);

                        sql_date = cursor_xh.getString(1);
                        sj = cursor_xh.getString(2);
                        size = cursor_xh.getString(3);
                        lock = cursor_xh.getString(4);
                        quality = cursor_xh.getString(5);
                        codec = cursor_xh.getString(7);
                        comp = cursor_xh.getString(8);
                        period = cursor_xh.getString(9);
                        type = cursor_xh.getString(10);

                        // Maps the stored quality key to a label; any other value, null included,
                        // becomes an empty label.
                        if ("4k".equals(quality))
                        {
                            quality = "4K";
                        }
                        else if ("2k".equals(quality))
                        {
                            quality = "2K";
                        }
                        else if ("highdefinition".equals(quality))
                        {
                            quality = "1080P";
                        }
                        else if ("good".equals(quality))
                        {
                            quality = "720P";
                        }
                        else if ("middle".equals(quality))
                        {
                            quality = "XGA";
                        }
                        else if ("bad".equals(quality))
                        {
                            quality = "480P";
                        }
                        else
                        {
                            quality = "";
                        }

                        // Appends the codec in upper case. Example: highdefinition with codec h264
                        // gives 1080P/H264; an unknown quality with h264 gives /H264.
                        if (codec != null && !"".equals(codec))
                        {
                            quality = quality + "/" + codec.toUpperCase();
                        }

                        // 查询路线信息
                        String sql_route = "select loc from spots where xh=" + xh + " order by sj asc limit 0,1";
                        String loc = AppDatabase.getInstance().queryString(sql_route, "loc");
                        // A record with no spots shows four underscores in place of a place name.
                        if (loc.equalsIgnoreCase(""))
                        {
                            loc = "____";
                        }
                        // This cut and the route shape below follow the current SettingsManager
                        // record type, not the recordType argument. In video mode the start is cut
                        // to 10 characters plus three dots; the end is always cut that way.
                        if ("video".equalsIgnoreCase(SettingsManager.getInstance().getRecordType()))
                        {
                            if (loc.length() > 10)
                            {
                                loc = loc.substring(0, 10) + "...";
                            }
                        }
                        String sql_end = "select loc from spots where xh=" + xh + " order by sj desc limit 0,1";
                        String end = AppDatabase.getInstance().queryString(sql_end, "loc");
                        if (end.equalsIgnoreCase(""))
                        {
                            end = "____";
                        }
                        if (end.length() > 10)
                        {
                            end = end.substring(0, 10) + "...";
                        }
                        // 视频显示起点->终点，照片只显示地点
                        String route = "video".equalsIgnoreCase(SettingsManager.getInstance().getRecordType()) ? loc + "->" + end : loc;
                        RecordModel rm = new RecordModel(xh, quality, sj, lock, size, comp, route, period, type);

                        vlist.add(rm);
                    }

                    cursor_xh.close();
                }
                else
                {
                    cursor_xh.close();
                }
            }

            cursor_date.close();
        }
        else
        {
            cursor_date.close();
        }

        return vlist;
    }

    /**
     * Refreshes the storage bar of the RecordFragment shown in the settingsPopup container,
     * stopping quietly when the context, fragment manager, fragment or storageBar is missing or
     * the fragment is of another type. Called from replaceItems on the UI thread, so it calls the
     * fragment directly.
     */
    private void refreshSettingsPopup()
    {
        if (context == null)
        {
            return;
        }
        FragmentManager fm = ((AppMainActivity) context).getFragmentManager();
        if (fm == null)
        {
            return;
        }
        Fragment settingsPopup = fm.findFragmentById(R.id.settingsPopup);
        if (settingsPopup == null)
        {
            return;
        }
        if (!(settingsPopup instanceof RecordFragment))
        {
            return;
        }
        RecordFragment settingsPopupFragment = (RecordFragment) settingsPopup;
        if (settingsPopupFragment.storageBar == null)
        {
            return;
        }
        settingsPopupFragment.refreshStorageBar();
    }

    @Override
    public int getItemCount()
    {
        return recordList.getItemCount();
    }

    /**
     * The value picks the layout in onCreateViewHolder and, through the holder class, the branch
     * taken in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position)
    {
        ListItem listItem = recordList.getItem(position);
        return listItem.type.ordinal();
    }

    /**
     * Does nothing outside multi-select mode. Records are set directly and each header through
     * selectDateGroup, which sets its records again and starts a refresh of its own; only the last
     * refresh started is applied, through the generation counter in refreshList.
     */
    public void selectAll()
    {
        if (!SettingsManager.getInstance().getMultiSelectMode())
        {
            return;
        }
        for (int i = 0; i < recordList.getItemCount(); i++)
        {
            if (getItemViewType(i) == ITEM_TYPE.ITEM_TYPE_RECORDER.ordinal())
            {
                setItemSelected(i, true);
            }
            else if (getItemViewType(i) == ITEM_TYPE.ITEM_TYPE_DATETIME.ordinal())
            {
                selectDateGroup(i, true);
            }
        }
        refreshList();
    }

    /**
     * Walks every position and casts the selected ones to RecordModel; this class only ever sets
     * record positions, so headers are not cast. Returns xh values in list order, and an empty
     * list when nothing is selected.
     */
    public ArrayList<String> getSelectedItem()
    {

        ArrayList<String> selectedXh = new ArrayList<String>();

        for (int i = 0; i < this.recordList.getItemCount(); i++)
        {
            if (isItemSelected(i))
            {
                selectedXh.add(((RecordModel) this.recordList.getItem(i)).getXh());
            }
        }
        return selectedXh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager needs the lookup; in a linear list every item already takes a
        // whole row.
        if (layoutManager instanceof final GridLayoutManager gridManager)
        {

            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(final int position)
                {

                    // A header spans the full row and a record one cell. Example: with a span
                    // count of 2, a header fills its row and the records below it pair up two per
                    // row.
                    return (getItemViewType(position) == recycleViewAdapter.ITEM_TYPE.ITEM_TYPE_DATETIME.ordinal()) ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Opens the player for the card whose xh is the cover image's tag. It refuses the newest row
     * while its stored size is still 0, and any row whose files.path is blank or absent on disk;
     * otherwise it fills PlayerFragment's static fields and asks the activity for fragment 3.
     */
    private static View.OnClickListener previewClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            String xh = (String) view.getTag();

            // 当前设备最新录制视频ID
            String maxXh = AppDatabase.getInstance().queryString("select max(xh) maxxh from files", "maxxh");
            // An empty max(xh) result means the files table has nothing to show, so the tap is
            // ignored without a toast.
            if ("".equalsIgnoreCase(maxXh))
            {
                return;
            }
            String fileSize = AppDatabase.getInstance().queryString("select size from files where xh=" + maxXh, "size");

            // 最新文件尚未写入完成，不可以预览
            if (maxXh.equalsIgnoreCase(xh) && "0".equals(fileSize))
            {
                Toast.makeText(context, R.string.record_preview_deny, Toast.LENGTH_SHORT).show();
                return;
            }

            String path = AppDatabase.getInstance().queryString("select path from files where xh=" + xh, "path");
            if (path == null || "".equalsIgnoreCase(path.trim()))
            {
                Toast.makeText(context, R.string.record_not_exist, Toast.LENGTH_SHORT).show();
                return;
            }

            File file = new File(path);
            if (!file.exists())
            {
                Toast.makeText(context, R.string.record_not_exist, Toast.LENGTH_SHORT).show();
                return;
            }
            String quality = AppDatabase.getInstance().queryString("select quality from files where xh=" + xh, "quality");

            // All four static fields are set before showSettingsFragment runs, so they are in
            // place when fragment 3 is shown.
            PlayerFragment.videoPath = path;
            PlayerFragment.coverPath = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh + ".jpg");
            PlayerFragment.videoId = xh;
            PlayerFragment.quality = quality;

            if (null == PlayerFragment.videoPath)
            {
                Toast.makeText(context, R.string.record_not_exist, Toast.LENGTH_SHORT).show();
                return;
            }

            ((AppMainActivity) context).showSettingsFragment(3);
        }
    };

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {

        // Record rows: stores the position-to-xh link, starts a worker to build the cover, and
        // fills the texts, lock icon and buttons. The button listeners are shared static objects
        // that read xh from the view's tag, so each bind only re-tags the buttons.
        if (holder instanceof RecordViewHolder)
        {
            // A holder and item whose types disagree leave the row as it was.
            if (!(recordList.getItem(position) instanceof RecordModel))
            {
                return;
            }
            // The id is stored against this adapter position. Only bound positions have an entry,
            // so the multi-select listeners read the ids from the list itself.
            final RecordModel rm = (RecordModel) recordList.getItem(position);
            // 视频ID
            final String xh = rm.getXh();
            // 设置视频编号索引
            SettingsManager.getInstance().getXhPositions().put(position, xh);

            // 加载角标(先显示缩放过后的位图)
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Position 1 is the first record under the first header, the newest record because
            // queryItems sorts dates and times descending; the worker compares it with xh to pick
            // the recording placeholder.
            String xh1st = ((RecordModel) recordList.getItem(1)).getXh();

            // RGB_565 stores 2 bytes per pixel and inSampleSize 2 halves width and height, so a
            // cached 400 by 225 cover decodes at about 200 by 112, a quarter of the pixels.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inSampleSize = 2;

            // 采用异步事件加载预览图
            startThread(new Runnable() {
                @Override
                public void run() {

                    Bitmap bitmap = null;

                    // 确定照片是否存在多媒体存储
                    bitmap = BitmapFactory.decodeFile(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh + ".jpg"), opt);

                    // 如果没有找到照片文件
                    if (null == bitmap) {
                        // 如果是当前最新的视频文件且正在录制，显示录制中的占位图

                        if (xh.equalsIgnoreCase(xh1st) && true == ((AppMainActivity) context).isRecording) {

                            Bitmap rawBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);
                            // decodeResource can return an immutable bitmap, so a mutable copy is
                            // made for the Canvas before the original is recycled.
                            Bitmap currentBitmap = rawBitmap.copy(Bitmap.Config.RGB_565, true);

                            Canvas canvas = new Canvas(currentBitmap);

                            Paint paint = new Paint();

                            //用于定义的字体的对象
                            Typeface font = Typeface.create("宋体", Typeface.BOLD);

                            //设置去除锯齿
                            paint.setAntiAlias(true);
                            //设置画笔的颜色
                            paint.setColor(Color.RED);
                            //将该对象赋给Paint对象
                            paint.setTypeface(font);
                            //设置字体大小
                            paint.setTextSize(120);

                            String words = context.getResources().getString(R.string.record_isrecording);

                            Rect bounds = new Rect();
                            //得到的rect一般是能框住文字的最小的矩形
                            paint.getTextBounds(words, 0, words.length(), bounds);
                            //此时求出文本x坐标偏移的距离
                            float offsetX = (currentBitmap.getWidth() / 2f) - (bounds.width() / 2f);
                            float offsetY = (currentBitmap.getHeight() / 2f);

                            canvas.drawText(words, offsetX, offsetY, paint);

                            // 回收rawbitmap
                            if (!rawBitmap.isRecycled()) {
                                rawBitmap.recycle();
                            }
                            bitmap = currentBitmap;

                        } else {
                            FileInputStream fis = null;
                            try {
                                // Uses the card's own file through recordPath, so after
                                // compression the frame comes from the file named in files.path.
                                String videoUrl = recordPath(xh);
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                fis = new FileInputStream(new File(videoUrl).getAbsolutePath());
                                mmr.setDataSource(fis.getFD());
                                Bitmap rawbitmap = mmr.getFrameAtTime();
                                bitmap = BitmapUtils.scaleBitmap(rawbitmap, 400, 225);

                                // 生成预览图
                                File jpgFile = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh + ".jpg"));
                                // The cache is rewritten here, so the next bind of this row
                                // decodes the JPEG at the top instead of opening the video again.
                                if (jpgFile.exists()) {
                                    jpgFile.delete();
                                }
                                FileOutputStream out = new FileOutputStream(jpgFile);
                                if (null != bitmap) {
                                    // JPEG at quality 80; a null scaled bitmap writes nothing,
                                    // leaving an empty file that later fails to decode, so the
                                    // frame route is taken again.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                }
                                out.flush();
                                out.close();

                                // 释放MediaMetadataRetriever对象并关闭文件输入流
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                    mmr.release();
                                }
                                fis.close();

                                // 回收rawBitmap
                                if (null != rawbitmap) {
                                    if (!rawbitmap.isRecycled()) {
                                        rawbitmap.recycle();
                                    }
                                }
                            } catch (Exception e) {
                                // 出错时显示文件丢失的占位图
                                bitmap = null;
                            }
                            if (null == bitmap) {
                                Bitmap rawBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);
                                Bitmap currentBitmap = rawBitmap.copy(Bitmap.Config.RGB_565, true);

                                Canvas canvas = new Canvas(currentBitmap);

                                Paint paint = new Paint();

                                //用于定义的字体的对象
                                Typeface font = Typeface.create("宋体", Typeface.BOLD);

                                //设置去除锯齿
                                paint.setAntiAlias(true);
                                //设置画笔的颜色
                                paint.setColor(Color.RED);
                                //将该对象赋给Paint对象
                                paint.setTypeface(font);
                                //设置字体大小
                                paint.setTextSize(120);

                                String words = context.getResources().getString(R.string.record_lost);

                                Rect bounds = new Rect();
                                //得到的rect一般是能框住文字的最小的矩形
                                paint.getTextBounds(words, 0, words.length(), bounds);
                                //此时求出文本x坐标偏移的距离
                                float offsetX = (currentBitmap.getWidth() / 2f) - (bounds.width() / 2f);
                                float offsetY = (currentBitmap.getHeight() / 2f);

                                canvas.drawText(words, offsetX, offsetY, paint);

                                // 回收rawbitmap
                                if (!rawBitmap.isRecycled()) {
                                    rawBitmap.recycle();
                                }
                                bitmap = currentBitmap;

                            }
                        }
                    }

                    // Code 1 goes to the handler thread, which hands holder, bitmap and xh to
                    // setThumbnail; with no handler installed yet the bitmap is dropped.
                    Message m = new Message();
                    m.what = 1;

                    Hashtable<String, Object> hashTable = new Hashtable();
                    hashTable.put("viewHolder", holder);
                    hashTable.put("bitmap", bitmap);
                    hashTable.put("xh", xh);

                    m.obj = hashTable;
                    if (null != handler) {
                        handler.sendMessage(m);
                    }
                }
            }, "LoadThumbnail").start();

            // 设置CardView视图
            ((RecordViewHolder) holder).coverImage.setTag(xh);
            ((RecordViewHolder) holder).coverImage.setOnClickListener(previewClickListener);

            // 是否启用多选模式
            ((RecordViewHolder) holder).checkBox.setVisibility(SettingsManager.getInstance().getMultiSelectMode() ? View.VISIBLE : View.GONE);
            ((RecordViewHolder) holder).checkBox.setChecked(SettingsManager.getInstance().getMultiSelectMode() ? isItemSelected(position) : false);
            ((RecordViewHolder) holder).checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured at bind time; the box has already toggled
                    // itself on click, so this only brings the stored flag in line without a
                    // rebind.
                    if (isItemSelected(position)) {
                        setItemSelected(position, false);
                    } else {
                        setItemSelected(position, true);
                    }
                }
            });

            // 设置文件大小
            String filesize = "";
            filesize = rm.getSize();
            // A size that is not a number (or null) leaves the text view as it was.
            try {
                SizeConverter sc = SizeConverter.BTrim;
                float size = Float.parseFloat(filesize);
                ((RecordViewHolder) holder).sizeText.setText(sc.convert(size));
            } catch (NumberFormatException | NullPointerException nfe) {
            }

            // 设置文件时长
            String period = "";
            period = rm.getPeriod();
            try {
                // parseInt also throws NumberFormatException on null, so a missing period leaves
                // the text as it was too.
                int periodInt = Integer.parseInt(period);
                ((RecordViewHolder) holder).periodText.setText(TimeFormatUtils.formatDuration(periodInt));
            } catch (NumberFormatException nfe) {
            }

            // 设置视频分辨率
            ((RecordViewHolder) holder).qualityText.setText(rm.getQuality());
            // 时间
            ((RecordViewHolder) holder).timeText.setText(rm.getTime());

            // Only the value 1 shows the red lock; 0 and any other value show the grey one.
            if ("0".equals(rm.getLock())) {
                ((RecordViewHolder) holder).lockButton.setImageResource(R.drawable.lock_gray);
            } else if ("1".equals(rm.getLock())) {
                ((RecordViewHolder) holder).lockButton.setImageResource(R.drawable.lock_red);
            } else {
                ((RecordViewHolder) holder).lockButton.setImageResource(R.drawable.lock_gray);
            }

            // 删除按钮添加Tag
            ((RecordViewHolder) holder).removeButton.setTag(xh);
            ((RecordViewHolder) holder).removeButton.setOnClickListener(deleteClickListener);

            ((RecordViewHolder) holder).exportButton.setTag(xh);
            ((RecordViewHolder) holder).exportButton.setOnClickListener(exportClickListener);

            ((RecordViewHolder) holder).shareButton.setTag(xh);
            ((RecordViewHolder) holder).shareButton.setOnClickListener(shareClickListener);

            ((RecordViewHolder) holder).lockButton.setTag(xh);
            ((RecordViewHolder) holder).lockButton.setOnClickListener(lockClickListener);

            ((RecordViewHolder) holder).compressButton.setTag(xh);
            // Multi-select mode hides compression on every card; otherwise 0 shows the button with
            // its listener and 1 hides it.
            if (SettingsManager.getInstance().getMultiSelectMode()) {
                ((RecordViewHolder) holder).compressButton.setVisibility(View.GONE);
                ((RecordViewHolder) holder).compressButton.setEnabled(false);
                ((RecordViewHolder) holder).compressButton.setOnClickListener(null);
            } else if ("0".equals(rm.getCompress())) {
                ((RecordViewHolder) holder).compressButton.setVisibility(View.VISIBLE);
                ((RecordViewHolder) holder).compressButton.setEnabled(true);
                ((RecordViewHolder) holder).compressButton.setOnClickListener(compressClickListener);
            } else if ("1".equals(rm.getCompress())) {
                ((RecordViewHolder) holder).compressButton.setVisibility(View.GONE);
                ((RecordViewHolder) holder).compressButton.setEnabled(false);
                ((RecordViewHolder) holder).compressButton.setOnClickListener(null);
            }
            // Photos never offer compression, so this overrides whichever branch ran just above.
            if ("photo".equalsIgnoreCase(rm.getRecordType())) {
                ((RecordViewHolder) holder).compressButton.setVisibility(View.GONE);
                ((RecordViewHolder) holder).compressButton.setEnabled(false);
                ((RecordViewHolder) holder).compressButton.setOnClickListener(null);
            }

            ((RecordViewHolder) holder).routeText.setText(rm.getRoute());
            ((RecordViewHolder) holder).routeButton.setTag(xh);
            ((RecordViewHolder) holder).routeButton.setOnClickListener(routeClickListener);

        }
        else if (holder instanceof DateTimeViewHolder)
        {
            // Header rows only get their title and the group check box.
            if (!(recordList.getItem(position) instanceof DateTimeModel))
            {
                return;
            }
            DateTimeModel dm = (DateTimeModel) recordList.getItem(position);

            String title = dm.getDateTime();

            ((DateTimeViewHolder) holder).titleText.setText(title);

            ((DateTimeViewHolder) holder).checkBox.setVisibility(SettingsManager.getInstance().getMultiSelectMode() ? View.VISIBLE : View.INVISIBLE);
            ((DateTimeViewHolder) holder).checkBox.setChecked(SettingsManager.getInstance().getMultiSelectMode() ? isDateSelected(position) : false);
            ((DateTimeViewHolder) holder).checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check box has already toggled itself when onClick runs, so isChecked is
                    // the new state, applied to the whole group.
                    selectDateGroup(position, ((DateTimeViewHolder) holder).checkBox.isChecked());
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Taken from the parent each time a holder is created; nothing else in this class sets it,
        // so clicks, dialogs and refreshes depend on at least one row having been created.
        context = parent.getContext();
        if (viewType == ITEM_TYPE.ITEM_TYPE_RECORDER.ordinal()) {

            // 视图加载
            View view = LayoutInflater.from(context).inflate(R.layout.cardview_row, parent, false);
            return new RecordViewHolder(view);
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_DATETIME.ordinal()) {

            // 视图加载
            View view = LayoutInflater.from(context).inflate(R.layout.titleview_row, parent, false);
            return new DateTimeViewHolder(view);
        }
        // An unknown view type gives null.
        return null;
    }

    // 删除按钮点击监听器
    private static View.OnClickListener deleteClickListener = new View.OnClickListener() {
        // In multi-select mode it asks once for the whole selection, then deletes each selected
        // record that is neither the newest file still being recorded nor locked. Otherwise it
        // checks the tapped card, refusing with a toast, and asks before deleting it. Both routes
        // remove the files and spots rows, the record file with its index file and the cached
        // cover, then send code 3.
        @Override
        public void onClick(View view) {

            // 是否启用多选模式
            if (SettingsManager.getInstance().getMultiSelectMode()) {
                int selectedCount = 0;
                // Counts only true entries, because unticking a box stores false rather than
                // removing the position; this count is what the dialog shows.
                for (int j = 0; j < SettingsManager.getInstance().getSelectedPositions().size(); j++) {
                    if (SettingsManager.getInstance().getSelectedPositions().valueAt(j)) {
                        selectedCount++;
                    }
                }
                if (selectedCount == 0) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.record_del_warning);    // 标题
                builder.setMessage(SettingsManager.getInstance().getContext().getResources().getString(R.string.record_dels_1) + selectedCount + SettingsManager.getInstance().getContext().getResources().getString(R.string.record_dels_2));    // 文字
                builder.setPositiveButton(R.string.record_del_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Each selected position is turned into an id through the list, so rows
                        // never bound (select all) are included.
                        for (int j = 0; j < SettingsManager.getInstance().getSelectedPositions().size(); j++) {
                            // keyAt gives a list position; recordList is refilled only after the
                            // refresh sent at the end, so these positions still match the rows the
                            // user saw.
                            int key = SettingsManager.getInstance().getSelectedPositions().keyAt(j);
                            // get the object by the key.
                            boolean isSelected = SettingsManager.getInstance().getSelectedPositions().valueAt(j);
                            if (isSelected) {
                                {
                                    String xh = ((RecordModel) recordList.getItem(key)).getXh();

                                    // 当前设备最新录制视频ID
                                    String maxXh = AppDatabase.getInstance().queryString("select max(xh) maxxh from files", "maxxh");
                                    // With no row in files this returns from the whole confirm
                                    // handler, before the selection is reset and before the
                                    // refresh is sent.
                                    if (null == maxXh || "".equalsIgnoreCase(maxXh)) {
                                        return;
                                    }
                                    String size = "0";
                                    try
                                    {
                                        size = AppDatabase.getInstance().queryString("select size from files where xh=" + maxXh, "size");
                                    }
                                    catch (SQLiteException e)
                                    {

                                    }

                                    // 跳过正在录制的最新文件
                                    if (maxXh.equalsIgnoreCase(xh) && "0".equals(size) && ((AppMainActivity) context).isRecording) {
                                        // Skipped only when all three hold: it is the highest xh,
                                        // its stored size is still 0 and the activity reports
                                        // recording.
                                        continue;
                                    }

                                    String isLock = AppDatabase.getInstance().queryString("select lock from files where xh=" + xh, "lock");
                                    if ("1".equals(isLock)) {
                                        // Locked records are left out without a message, although
                                        // the count in the dialog included them.
                                        continue;
                                    }

                                    // recordPath reads files.path, so it must run before the row
                                    // is deleted; afterwards it would fall back to <xh>.mp4 in
                                    // Movies and miss a compressed <xh>c.mp4.
                                    String videoPath = recordPath(xh);
                                    // Written at once, so the refresh sent below no longer lists the row.
                                    AppDatabase.getInstance().getDb().execSQL("delete from files where xh=" + xh);
                                    AppDatabase.getInstance().getDb().execSQL("delete from spots where xh=" + xh);

                                    File fVideo = new File(videoPath);
                                    // Called with the same path as the record file, before that
                                    // file is deleted.
                                    VideoRepair.deleteIndexFile(videoPath);
                                    fVideo.delete();
                                    File fthums = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh + ".jpg"));
                                    fthums.delete();
                                }
                            }
                        }

                        // Cleared before the refresh, so replaceItems has no old selection to
                        // carry into the renumbered list.
                        SettingsManager.getInstance().setSelectedPositions(new SparseBooleanArray());
                        if (null != handler) {
                            handler.sendMessage(handler.obtainMessage(3));
                        }
                    }
                });
                builder.setNegativeButton(R.string.record_del_no, null);    // 事件(可以自己添加监听类)
                builder.show();

                return;
            }

            // The tag set on the remove button in onBindViewHolder.
            String xh = (String) view.getTag();

            // 当前设备最新录制视频ID
            String maxXh = AppDatabase.getInstance().queryString("select max(xh) maxxh from files", "maxxh");
            if (null == maxXh || "".equalsIgnoreCase(maxXh)) {
                return;
            }
            String size = "0";
            try
            {
                // A failed size query keeps 0, which then counts as still being written when the
                // other two conditions also hold.
                size = AppDatabase.getInstance().queryString("select size from files where xh=" + maxXh, "size");
            }
            catch (SQLiteException e)
            {

            }

            // 正在录制的最新文件不可以删除
            if (maxXh.equalsIgnoreCase(xh) && "0".equals(size) && ((AppMainActivity) context).isRecording) {
                Toast.makeText(context, R.string.record_del_deny, Toast.LENGTH_SHORT).show();
                return;
            }

            // 如果录制已经锁定，不可以删除
            String isLock = AppDatabase.getInstance().queryString("select lock from files where xh=" + xh, "lock");
            String type = AppDatabase.getInstance().queryString("select type from files where xh=" + xh, "type");
            if ("1".equals(isLock)) {
                // A type other than video, a missing one included, picks the photo strings.
                Toast.makeText(context, "video".equalsIgnoreCase(type) ? R.string.record_del_islock : R.string.photo_del_islock, Toast.LENGTH_SHORT).show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.mipmap.ic_launcher_round);
            builder.setTitle(R.string.record_del_warning);    // 标题
            builder.setMessage("video".equalsIgnoreCase(type) ? R.string.record_del_info : R.string.photo_del_info);    // 文字
            builder.setPositiveButton(R.string.record_del_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Read before the rows are deleted, for the same reason as in the multi-select
                    // branch.
                    String videoPath = recordPath(xh);
                    // Written at once, so the refresh sent below no longer lists the row.
                    AppDatabase.getInstance().getDb().execSQL("delete from files where xh=" + xh);
                    AppDatabase.getInstance().getDb().execSQL("delete from spots where xh=" + xh);

                    File fVideo = new File(videoPath);
                    VideoRepair.deleteIndexFile(videoPath);
                    fVideo.delete();
                    File fthums = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh + ".jpg"));
                    fthums.delete();

                    if (null != handler) {
                        handler.sendMessage(handler.obtainMessage(3));
                    }
                }
            });
            builder.setNegativeButton(R.string.record_del_no, null);    // 事件(可以自己添加监听类)
            builder.show();

        }
    };

    // 导出按钮点击监听器
    private static View.OnClickListener exportClickListener = new View.OnClickListener() {
        // Exports to DCIM/Camera: in multi-select mode every selected record on one worker thread,
        // otherwise the tapped card. From UPSIDE_DOWN_CAKE on the bytes go through a new
        // MediaStore entry; before that the file is copied with java.io, the media scanner is told
        // and a MediaStore row is inserted. Results reach the handler as code 0 or 2.
        @Override
        public void onClick(View view) {

            // 是否启用多选模式
            if (SettingsManager.getInstance().getMultiSelectMode()) {
                // The result of this request is not used: permissionCallback ignores it, and the
                // code below runs next whatever the user answers.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Android6.0申请权限
                    PermissionRequest.with(context)
                            .setPermissionListener(permissionCallback)
                            .setTitle(R.string.app_permission_title)
                            .setDeniedTitle(R.string.app_permission_deny)
                            .setDeniedMessage(R.string.app_permission_deny_msg)
                            .setSettingButtonText(R.string.tedpermission_setting)
                            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .check();
                }

                int selectedCount = 0;
                for (int j = 0; j < SettingsManager.getInstance().getSelectedPositions().size(); j++) {
                    if (SettingsManager.getInstance().getSelectedPositions().valueAt(j)) {
                        selectedCount++;
                    }
                }
                if (selectedCount == 0) {
                    return;
                }

                // Kept in the static field so the worker thread and updateExportProgress reach the
                // same dialog; a later export or compression replaces the reference.
                progressDialog = new ProgressDialog.Builder(context)
                        .setMax(100)
                        .setTextColor(Color.WHITE)
                        .setMessage(context.getString(R.string.record_export))
                        .setBackgroundColor(Color.DKGRAY)
                        .build();
                progressDialog.show();

                startThread(new Runnable() {
                    @Override
                    public void run() {
                        // 统计要导出的文件总大小
                        long totalSize = 0;
                        // First pass: sums the sizes of the files that will be exported, so the
                        // second pass can report progress for the whole batch. It applies the same
                        // skip rule as the second pass, so both passes cover the same files.
                        for (int j = 0; j < SettingsManager.getInstance().getSelectedPositions().size(); j++) {
                            int key = SettingsManager.getInstance().getSelectedPositions().keyAt(j);
                            // get the object by the key.
                            boolean isSelected = SettingsManager.getInstance().getSelectedPositions().valueAt(j);
                            if (isSelected) {
                                {
                                    String xh = ((RecordModel) recordList.getItem(key)).getXh();

                                    // 当前设备最新录制视频ID
                                    String xh1st = AppDatabase.getInstance().queryString("select max(xh) maxxh from files", "maxxh");
                                    if (null == xh1st || "".equalsIgnoreCase(xh1st)) {
                                        return;
                                    }

                                    String recInfo = AppDatabase.getInstance().queryString("select size from files where xh=" + xh1st, "size");

                                    // 跳过尚未写入完成的最新文件
                                    if (xh1st.equalsIgnoreCase(xh) && "0".equals(recInfo)) {
                                        continue;
                                    }

                                    // 视频处理
                                    File videoFile = new File(recordPath(xh));
                                    // length() is 0 for a file that does not exist, so such a
                                    // record adds nothing to the total.
                                    totalSize += videoFile.length();
                                }
                            }
                        }

                        // Running byte count threaded through copyFileWithProgress from one file
                        // to the next.
                        long bytesWritten = 0;
                        boolean failed = false;
                        for (int j = 0; j < SettingsManager.getInstance().getSelectedPositions().size(); j++) {
                            int key = SettingsManager.getInstance().getSelectedPositions().keyAt(j);
                            // get the object by the key.
                            boolean isSelected = SettingsManager.getInstance().getSelectedPositions().valueAt(j);
                            if (isSelected) {
                                {
                                    String xh = ((RecordModel) recordList.getItem(key)).getXh();

                                    // 当前设备最新录制视频ID
                                    String xh1st = AppDatabase.getInstance().queryString("select max(xh) maxxh from files", "maxxh");
                                    if (null == xh1st || "".equalsIgnoreCase(xh1st)) {
                                        return;
                                    }

                                    String recInfo = AppDatabase.getInstance().queryString("select size from files where xh=" + xh1st, "size");

                                    // 跳过尚未写入完成的最新文件
                                    if (xh1st.equalsIgnoreCase(xh) && "0".equals(recInfo)) {
                                        continue;
                                    }

                                    // Decides extension, MIME type and collection; anything but
                                    // video is exported as a JPEG image.
                                    String type = AppDatabase.getInstance().queryString("select type from files where xh=" + xh, "type");
                                    // The source is the card's own file (recordPath: "<xh>c.mp4"
                                    // once compressed, photos in Pictures). The exported copy is
                                    // still named "<xh>.mp4" or "<xh>.jpg".

                                    {

                                        // This branch writes through the resolver and sends no
                                        // code 4, so the progress bar stays where it is until the
                                        // dialog closes.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                            ContentResolver resolver = context.getContentResolver();
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, xh + ("video".equalsIgnoreCase(type) ? ".mp4" : ".jpg"));
                                            values.put(MediaStore.MediaColumns.MIME_TYPE, "video".equalsIgnoreCase(type) ? "video/mp4" : "image/jpeg");
                                            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                                            values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                                // RELATIVE_PATH places the entry under DCIM/Camera
                                                // on the primary external volume.
                                                String relativeLocation = Environment.DIRECTORY_DCIM + "/Camera";
                                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
                                            }

                                            Uri externalUri = "video".equalsIgnoreCase(type) ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                                            try {
                                                // 插入文件到 MediaStore 并获取 URI
                                                Uri uri = resolver.insert(externalUri, values);
                                                if (uri == null) {
                                                    throw new IOException("Failed to create MediaStore entry");
                                                }
                                                File srcFile = new File(recordPath(xh));
                                                // 将文件内容写入 URI
                                                try (OutputStream outStream = resolver.openOutputStream(uri);
                                                     InputStream inStream = new FileInputStream(srcFile)) {
                                                    if (outStream == null) {
                                                        throw new IOException("Failed to open output stream");
                                                    }
                                                    byte[] buffer = new byte[4096];
                                                    int bytesRead;
                                                    // Loops while read returns more than 0; -1 marks the
                                                    // end of the source.
                                                    while ((bytesRead = inStream.read(buffer)) > 0) {
                                                        outStream.write(buffer, 0, bytesRead);
                                                    }
                                                    // 确保所有数据都被写入
                                                    outStream.flush();
                                                }
                                            } catch (Exception e) {

                                                // One failed file sets the flag and reports code 2,
                                                // and the loop goes on with the next file.
                                                failed = true;
                                                progressDialog.dismiss();
                                                if (null != handler) {
                                                    handler.sendMessage(handler.obtainMessage(2));
                                                }
                                            }
                                        } else {
                                            File videoFile = new File(recordPath(xh));
                                            // The exported name is xh plus .mp4 or .jpg even when
                                            // the source file is <xh>c.mp4.
                                            String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/" + xh + ("video".equalsIgnoreCase(type) ? ".mp4" : ".jpg");
                                            File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/");
                                            if (!destFile.exists()) {
                                                // mkdir creates only the last folder, so DCIM itself
                                                // must already exist.
                                                destFile.mkdir();
                                            }
                                            // Returns the running total, so the next file's
                                            // progress continues from here. Example: files of
                                            // 100000 and 200000 bytes report 0 to 33 during the
                                            // first and 33 to 100 during the second.
                                            bytesWritten = copyFileWithProgress(videoFile.getAbsolutePath(), destPath, bytesWritten, totalSize);
                                            // 通知相册刷新视频列表
                                            Uri uri = Uri.fromFile(new File(destPath));
                                            // Asks the media scanner to index the copied file so
                                            // it shows in the gallery.
                                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                            context.sendBroadcast(mediaScanIntent);
                                            ContentValues values = new ContentValues();
                                            // Title and display name come from the source's name,
                                            // so a compressed source shows as <xh>c.mp4 although
                                            // the copy is saved as <xh>.mp4.
                                            values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
                                            values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
                                            values.put(MediaStore.Video.Media.DATA, destPath);
                                            // 添加时间戳
                                            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                                            values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis());
                                            try {
                                                // 尝试将视频信息插入到MediaStore
                                                context.getContentResolver().insert("video".equalsIgnoreCase(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                            } catch (SecurityException e) {
                                                // 处理缺少WRITE_EXTERNAL_STORAGE权限的情况
                                                failed = true;
                                                progressDialog.dismiss();
                                                if (null != handler) {
                                                    handler.sendMessage(handler.obtainMessage(2));
                                                }
                                            } catch (IllegalStateException e) {
                                                // 处理存储设备状态不可读写等异常情况
                                                failed = true;
                                                progressDialog.dismiss();
                                                if (null != handler) {
                                                    handler.sendMessage(handler.obtainMessage(2));
                                                }
                                            } catch (UnsupportedOperationException e) {
                                                // 处理ContentProvider不支持的插入操作的情况
                                                failed = true;
                                                progressDialog.dismiss();
                                                if (null != handler) {
                                                    handler.sendMessage(handler.obtainMessage(2));
                                                }
                                            } catch (SQLiteConstraintException e) {
                                                // 处理插入操作违反数据库约束的情况
                                                failed = true;
                                                progressDialog.dismiss();
                                                if (null != handler) {
                                                    handler.sendMessage(handler.obtainMessage(2));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Message 0 is sent once the loop has finished, and only when no item sent
                        // message 2.
                        progressDialog.dismiss();
                        // failed also stays false when every selected file was skipped, so a run
                        // that exported nothing still reports code 0.
                        if (null != handler && !failed) {
                            handler.sendMessage(handler.obtainMessage(0));
                        }
                    }
                }, "ExportFiles").start();

                return;
            }

            String xh = (String) view.getTag();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Android6.0申请权限
                PermissionRequest.with(context)
                        .setPermissionListener(permissionCallback)
                        .setTitle(R.string.app_permission_title)
                        .setDeniedTitle(R.string.app_permission_deny)
                        .setDeniedMessage(R.string.app_permission_deny_msg)
                        .setSettingButtonText(R.string.tedpermission_setting)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check();
            }

            // 当前设备最新录制视频ID
            String xh1st = AppDatabase.getInstance().queryString("select max(xh) maxxh from files", "maxxh");
            // With no row in files the tap ends here without a toast or dialog.
            if (null == xh1st || "".equalsIgnoreCase(xh1st)) {
                return;
            }

            String recInfo = AppDatabase.getInstance().queryString("select size from files where xh=" + xh1st, "size");

            // 最新文件尚未写入完成，不可以导出
            if (xh1st.equalsIgnoreCase(xh) && "0".equals(recInfo)) {
                Toast.makeText(context, R.string.record_export_deny, Toast.LENGTH_SHORT).show();
                return;
            }

            // The card's type decides the file, its name and its MediaStore collection.
            String type = fileColumn(xh, "type");
            progressDialog = new ProgressDialog.Builder(context)
                    .setMax(100)
                    .setTextColor(Color.WHITE)
                    .setMessage(context.getString(R.string.record_export))
                    .setBackgroundColor(Color.DKGRAY)
                    .build();
            progressDialog.show();

            startThread(new Runnable() {
                @Override
                public void run() {

                    // 视频处理
                    File videoFile = new File(recordPath(xh));
                    // Same two routes as the batch export, but each route ends with its own code 0
                    // or 2 instead of one at the end.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ContentResolver resolver = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, xh + ("video".equalsIgnoreCase(type) ? ".mp4" : ".jpg"));
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "video".equalsIgnoreCase(type) ? "video/mp4" : "image/jpeg");
                        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            String relativeLocation = Environment.DIRECTORY_DCIM + "/Camera";
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
                        }

                        Uri externalUri = "video".equalsIgnoreCase(type) ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        try {
                            // 插入文件到 MediaStore 并获取 URI
                            Uri uri = resolver.insert(externalUri, values);
                            if (uri == null) {
                                throw new IOException("Failed to create MediaStore entry");
                            }
                            // 将文件内容写入 URI
                            try (OutputStream outStream = resolver.openOutputStream(uri);
                                 InputStream inStream = new FileInputStream(videoFile)) {
                                if (outStream == null) {
                                    throw new IOException("Failed to open output stream");
                                }
                                byte[] buffer = new byte[4096];
                                int bytesRead;
                                while ((bytesRead = inStream.read(buffer)) > 0) {
                                    outStream.write(buffer, 0, bytesRead);
                                }
                                // 确保所有数据都被写入
                                outStream.flush();
                            }

                            // Reached only after the write loop and flush finished without an
                            // exception.
                            progressDialog.dismiss();
                            if (null != handler) {
                                handler.sendMessage(handler.obtainMessage(0));
                            }
                        } catch (Exception e) {

                            progressDialog.dismiss();
                            if (null != handler) {
                                handler.sendMessage(handler.obtainMessage(2));
                            }
                        }
                    } else {
                        // The destination name uses xh, not the source's own file name.
                        String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/" + xh + ("video".equalsIgnoreCase(type) ? ".mp4" : ".jpg");
                        File destFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/");
                        if (!destFolder.exists()) {
                            destFolder.mkdir();
                        }
                        // A single export uses copyFile, so progress is measured against this one
                        // file. A failed copy ends with the failure message.
                        if (!copyFile(videoFile.getAbsolutePath(), destPath)) {
                            progressDialog.dismiss();
                            if (null != handler) {
                                handler.sendMessage(handler.obtainMessage(2));
                            }
                            return;
                        }
                        // 通知相册刷新视频列表
                        Uri uri = Uri.fromFile(new File(destPath));
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        context.sendBroadcast(mediaScanIntent);
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
                        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
                        values.put(MediaStore.Video.Media.DATA, destPath);
                        // 添加时间戳
                        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                        values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis());
                        try {
                            // 尝试将视频信息插入到MediaStore
                            context.getContentResolver().insert("video".equalsIgnoreCase(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            // Success is reported only after the MediaStore insert has returned.
                            progressDialog.dismiss();
                            if (null != handler) {
                                handler.sendMessage(handler.obtainMessage(0));
                            }
                        } catch (SecurityException e) {
                            // 处理缺少WRITE_EXTERNAL_STORAGE权限的情况
                            progressDialog.dismiss();
                            if (null != handler) {
                                handler.sendMessage(handler.obtainMessage(2));
                            }
                        } catch (IllegalStateException e) {
                            // 处理存储设备状态不可读写等异常情况
                            progressDialog.dismiss();
                            if (null != handler) {
                                handler.sendMessage(handler.obtainMessage(2));
                            }
                        } catch (UnsupportedOperationException e) {
                            // 处理ContentProvider不支持的插入操作的情况
                            progressDialog.dismiss();
                            if (null != handler) {
                                handler.sendMessage(handler.obtainMessage(2));
                            }
                        }
                    }
                }
            }, "ExportFile").start();
        }
    };

    // 分享按钮点击监听器
    private static View.OnClickListener shareClickListener = new View.OnClickListener() {
        // Shares through the app's FileProvider: multi-select mode sends every selected record
        // with ACTION_SEND_MULTIPLE, otherwise the tapped card goes through a chooser with
        // ACTION_SEND. The MIME type follows the current record type setting, and any other
        // setting leaves it unset.
        @Override
        public void onClick(View view) {

            // 是否启用多选模式
            if (SettingsManager.getInstance().getMultiSelectMode()) {
                ArrayList<Uri> imageUris = new ArrayList<>();
                for (int j = 0; j < SettingsManager.getInstance().getSelectedPositions().size(); j++) {
                    int key = SettingsManager.getInstance().getSelectedPositions().keyAt(j);
                    // get the object by the key.
                    boolean isSelected = SettingsManager.getInstance().getSelectedPositions().valueAt(j);
                    if (isSelected) {
                        {
                            String xh = ((RecordModel) recordList.getItem(key)).getXh();
                            // 视频处理
                            File videoFile = new File(recordPath(xh));
                            // getUriForFile throws IllegalArgumentException when the file lies
                            // outside the paths configured for that provider authority.
                            Uri contentUri = FileProvider.getUriForFile(context, "com.ixlaren.tachograph.fileprovider", videoFile);
                            imageUris.add(contentUri);
                        }
                    }
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                String recordType = SettingsManager.getInstance().getRecordType();
                if ("video".equalsIgnoreCase(recordType)) {
                    shareIntent.setType("video/*");
                } else if ("photo".equalsIgnoreCase(recordType)) {
                    shareIntent.setType("image/*");
                }
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                // Started directly, without the chooser that the single-card branch uses.
                context.startActivity(shareIntent);

                return;
            }

            String xh = (String) view.getTag();
            // 视频处理
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            File videoFile = new File(recordPath(xh));
            Uri contentUri = FileProvider.getUriForFile(context, "com.ixlaren.tachograph.fileprovider", videoFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            String recordType = SettingsManager.getInstance().getRecordType();
            if ("video".equalsIgnoreCase(recordType)) {
                shareIntent.setType("video/*");
            } else if ("photo".equalsIgnoreCase(recordType)) {
                shareIntent.setType("image/*");
            }

            // Lets the receiving app read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, "share"));
        }
    };

    // 锁定按钮点击监听器
    private static View.OnClickListener lockClickListener = new View.OnClickListener() {
        // Toggles the lock column, 0 to 1 and anything else to 0, for the tapped card or each
        // selected one, sets the pressed button's icon and sends code 3 so the list is rebuilt
        // with the new states.
        @Override
        public void onClick(View view) {

            // 是否启用多选模式
            if (SettingsManager.getInstance().getMultiSelectMode()) {
                for (int j = 0; j < SettingsManager.getInstance().getSelectedPositions().size(); j++) {
                    int key = SettingsManager.getInstance().getSelectedPositions().keyAt(j);
                    // get the object by the key.
                    boolean isSelected = SettingsManager.getInstance().getSelectedPositions().valueAt(j);
                    if (isSelected) {
                        {
                            String xh = ((RecordModel) recordList.getItem(key)).getXh();
                            // 查询目前的锁定状态
                            String isLock = AppDatabase.getInstance().queryString("select lock from files where xh='" + xh + "'", "lock");
                            String newLock = "";
                            if ("0".equals(isLock)) {
                                newLock = "1";
                            } else {
                                newLock = "0";
                            }

                            // 更新锁定状态
                            // Written at once, so the refresh sent below reads the new state.
                            AppDatabase.getInstance().getDb().execSQL(
                                    "update files set lock='" + newLock + "' where xh=" + xh + " and lock='" + isLock + "'");
                            // In multi-select mode the pressed button's icon and a toast follow
                            // each record in turn, so they end on the last record's state; the
                            // refresh then redraws every row.
                            if ("1".equals(newLock)) {
                                Toast.makeText(context, "video".equalsIgnoreCase(SettingsManager.getInstance().getRecordType()) ? R.string.record_lock_complete : R.string.photo_lock_complete, Toast.LENGTH_SHORT).show();
                                ((ImageButton) view).setImageResource(R.drawable.lock_red);

                            } else if ("0".equals(newLock)) {
                                Toast.makeText(context, R.string.record_unlock_complete, Toast.LENGTH_SHORT).show();
                                ((ImageButton) view).setImageResource(R.drawable.lock_gray);

                            }
                        }
                    }
                }

                if (null != handler) {
                    handler.sendMessage(handler.obtainMessage(3));
                }
                return;
            }

            String xh = (String) view.getTag();

            // 查询目前的锁定状态
            String isLock = AppDatabase.getInstance().queryString("select lock from files where xh='" + xh + "'", "lock");
            // Example: 1 becomes 0, and so does an empty or other value; the update's where clause
            // then requires the stored lock to still equal the value just read.
            String newLock = "";
            if ("0".equals(isLock)) {
                newLock = "1";
            } else {
                newLock = "0";
            }

            // 更新锁定状态
            // Written at once, so the refresh sent below reads the new state.
            AppDatabase.getInstance().getDb().execSQL(
                    "update files set lock='" + newLock + "' where xh=" + xh + " and lock='" + isLock + "'");
            if ("1".equals(newLock)) {
                Toast.makeText(context, "video".equalsIgnoreCase(SettingsManager.getInstance().getRecordType()) ? R.string.record_lock_complete : R.string.photo_lock_complete, Toast.LENGTH_SHORT).show();
                ((ImageButton) view).setImageResource(R.drawable.lock_red);

            } else if ("0".equals(newLock)) {
                Toast.makeText(context, R.string.record_unlock_complete, Toast.LENGTH_SHORT).show();
                ((ImageButton) view).setImageResource(R.drawable.lock_gray);

            }

            if (null != handler) {
                handler.sendMessage(handler.obtainMessage(3));
            }

        }
    };

    // 路线按钮点击监听器
    private static View.OnClickListener routeClickListener = new View.OnClickListener() {
        // Hands the trip ids to RouteFragment through its static field and then asks the activity
        // for fragment 5.
        @Override
        public void onClick(View view) {

            // 是否启用多选模式
            if (SettingsManager.getInstance().getMultiSelectMode()) {
                // Only a completely empty array returns here; entries that are all false still
                // open the fragment, with an empty id string.
                if (SettingsManager.getInstance().getSelectedPositions().size() == 0) {
                    return;
                }

                String tripIds = "";
                for (int j = 0; j < SettingsManager.getInstance().getSelectedPositions().size(); j++) {
                    int key = SettingsManager.getInstance().getSelectedPositions().keyAt(j);
                    // get the object by the key.
                    boolean isSelected = SettingsManager.getInstance().getSelectedPositions().valueAt(j);
                    if (isSelected) {
                        String xh = ((RecordModel) recordList.getItem(key)).getXh();
                        // Joined with a bar and the trailing bar removed. Example: selected
                        // records <a> and <b> give <a>|<b>.
                        tripIds = tripIds + xh + "|";
                    }
                }
                if (tripIds.length() != 0) {
                    tripIds = tripIds.substring(0, tripIds.length() - 1);
                }
                RouteFragment.tripIds = tripIds;

                ((AppMainActivity) context).showSettingsFragment(5);
                return;
            }

            String xh = (String) view.getTag();

            RouteFragment.tripIds = xh;
            ((AppMainActivity) context).showSettingsFragment(5);
        }
    };

    /**
     * Compresses video records from <xh>.mp4 into <xh>c.mp4 in Movies through VideoCompressor,
     * then points the row's path at the new file, sets compress to 1 and deletes the source. The
     * source path is built from Movies directly rather than taken from recordPath.
     */
    private static View.OnClickListener compressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // 是否启用多选模式
            if (SettingsManager.getInstance().getMultiSelectMode()) {
                // Parallel lists: index i of srcFiles pairs with index i of destFiles, and
                // onSuccess relies on that pairing.
                ArrayList<String> srcFiles = new ArrayList<>();
                ArrayList<String> destFiles = new ArrayList<>();
                for (int j = 0; j < SettingsManager.getInstance().getSelectedPositions().size(); j++) {
                    int key = SettingsManager.getInstance().getSelectedPositions().keyAt(j);
                    // get the object by the key.
                    boolean isSelected = SettingsManager.getInstance().getSelectedPositions().valueAt(j);
                    if (isSelected) {
                        {
                            String xh = ((RecordModel) recordList.getItem(key)).getXh();

                            // 当前设备最新录制视频ID
                            String maxXh = AppDatabase.getInstance().queryString("select max(xh) maxxh from files", "maxxh");
                            if (null == maxXh || "".equalsIgnoreCase(maxXh)) {
                                return;
                            }
                            String size = "0";
                            try
                            {
                                size = AppDatabase.getInstance().queryString("select size from files where xh=" + maxXh, "size");
                            }
                            catch (SQLiteException e)
                            {

                            }

                            // 跳过正在录制的最新文件
                            if (maxXh.equalsIgnoreCase(xh) && "0".equals(size) && ((AppMainActivity) context).isRecording) {
                                // Same skip rules as the batch delete: the newest file still being
                                // recorded and any locked record are left out.
                                continue;
                            }

                            String isLock = AppDatabase.getInstance().queryString("select lock from files where xh=" + xh, "lock");
                            if ("1".equals(isLock)) {
                                continue;
                            }

                            // 视频处理
                            File videoFile = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, xh + ".mp4"));
                            File destFile = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, xh + "c.mp4"));
                            srcFiles.add(videoFile.getAbsolutePath());
                            destFiles.add(destFile.getAbsolutePath());
                        }
                    }
                }

                VideoCompressor.CompressCallback callback = new VideoCompressor.CompressCallback() {
                    @Override
                    public void onStart() {
                        // The dialog is created only once the compressor calls onStart, replacing
                        // any earlier one in the static field.
                        progressDialog = new ProgressDialog.Builder(context)
                                .setMax(100)
                                .setTextColor(Color.WHITE)
                                .setMessage(context.getString(R.string.record_compress))
                                .setBackgroundColor(Color.DKGRAY)
                                .build();
                        progressDialog.show();
                    }

                    @Override
                    public void onProgress(float progress) {
                        if (null != handler) {
                            // Sent as code 4, so compression shares the export progress route
                            // through updateExportProgress; the fraction is cut to a whole number.
                            handler.sendMessage(handler.obtainMessage(4, (int) progress, 0));
                        }
                    }

                    @Override
                    public void onSuccess() {
                        long fileIn = 0;
                        long fileOut = 0;
                        for (int i = 0; i < srcFiles.size(); i++) {
                            // Rows are matched by their stored path equal to the source path, not
                            // by xh, and get the new path, compress 1 and the output size.
                            AppDatabase.getInstance().execAsync("update files set compress='1',path='" + destFiles.get(i) + "',size=" + (new File(destFiles.get(i))).length() + " where path='" + srcFiles.get(i) + "'");
                            // Sizes are summed before the sources are deleted below; after
                            // deletion length() would be 0.
                            fileIn += (new File(srcFiles.get(i))).length();
                            fileOut += (new File(destFiles.get(i))).length();
                        }
                        progressDialog.dismiss();

                        Bundle data = new Bundle();
                        data.putLong("fileIn", fileIn);
                        data.putLong("fileOut", fileOut);

                        if (null != handler) {
                            // Code 6 carries the totals in a Bundle under fileIn and fileOut,
                            // which handleMessage reads back for the result dialog.
                            handler.sendMessage(handler.obtainMessage(6, data));
                        }

                        // Sources are deleted only after the success message, since the
                        // destination files now take their place.
                        for (int i = 0; i < srcFiles.size(); i++) {
                            File file = new File(srcFiles.get(i));
                            file.delete();
                        }

                        if (null != handler) {
                            // Code 3 rebuilds the list, so the cards show the compressed state and
                            // sizes.
                            handler.sendMessage(handler.obtainMessage(3));
                        }
                    }

                    @Override
                    public void onFailure() {

                        progressDialog.dismiss();
                        if (null != handler) {
                            handler.sendMessage(handler.obtainMessage(7));
                        }
                    }
                };

                // The lists are passed even when every selection was skipped and both are empty.
                VideoCompressor.compressFiles(srcFiles, destFiles, callback);
                return;
            }

            String xh = (String) view.getTag();

            // 当前设备最新录制视频ID
            String maxXh = AppDatabase.getInstance().queryString("select max(xh) maxxh from files", "maxxh");
            if (null == maxXh || "".equalsIgnoreCase(maxXh)) {
                return;
            }
            String size = "0";
            try
            {
                size = AppDatabase.getInstance().queryString("select size from files where xh=" + maxXh, "size");
            }
            catch (SQLiteException e)
            {

            }

            // 正在录制的最新文件不可以压缩
            if (maxXh.equalsIgnoreCase(xh) && "0".equals(size) && ((AppMainActivity) context).isRecording) {
                Toast.makeText(context, R.string.record_compress_deny, Toast.LENGTH_SHORT).show();
                return;
            }

            String isLock = AppDatabase.getInstance().queryString("select lock from files where xh=" + xh, "lock");
            if ("1".equals(isLock)) {
                Toast.makeText(context, R.string.record_compress_islock, Toast.LENGTH_SHORT).show();
                return;
            }

            // 视频处理
            File videoFile = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, xh + ".mp4"));
            // The output sits next to the source with a c before the extension, the name
            // recordPath later finds through files.path.
            File destFile = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, xh + "c.mp4"));

            VideoCompressor.CompressCallback callback = new VideoCompressor.CompressCallback() {
                @Override
                public void onStart() {
                    progressDialog = new ProgressDialog.Builder(context)
                            .setMax(100)
                            .setTextColor(Color.WHITE)
                            .setMessage(context.getString(R.string.record_compress))
                            .setBackgroundColor(Color.DKGRAY)
                            .build();
                    progressDialog.show();
                }

                @Override
                public void onProgress(float progress) {
                    if (null != handler) {
                        handler.sendMessage(handler.obtainMessage(4, (int) progress, 0));
                    }
                }

                @Override
                public void onSuccess() {
                    // Matched by xh here, unlike the batch route; files.path now names the
                    // compressed file, so thumbnail, export, share and delete all use it.
                    AppDatabase.getInstance().execAsync("update files set compress='1',path='" + destFile.getAbsolutePath() + "',size=" + destFile.length() + " where xh=" + xh);
                    progressDialog.dismiss();

                    Bundle data = new Bundle();
                    // Both lengths are read before the source is deleted below.
                    data.putLong("fileIn", videoFile.length());
                    data.putLong("fileOut", destFile.length());

                    if (null != handler) {
                        handler.sendMessage(handler.obtainMessage(6, data));
                    }

                    ((ImageButton) view).setVisibility(View.GONE);
                    ((ImageButton) view).setOnClickListener(null);
                    ((ImageButton) view).setEnabled(false);
                    // Deleted last; no code 3 is sent on this route, so the button is hidden
                    // directly instead of through a list refresh.
                    videoFile.delete();
                }

                @Override
                public void onFailure() {

                    progressDialog.dismiss();
                    if (null != handler) {
                        handler.sendMessage(handler.obtainMessage(7));
                    }
                }
            };

            VideoCompressor.compressFile(videoFile.getAbsolutePath(), destFile.getAbsolutePath(), callback);
        }
    };

    /**
     * Closes whichever dialog an export or compression created last; does nothing before the first
     * one exists.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Refuses on an empty list; otherwise switches the mode on and refreshes so every row rebinds
     * with its check box showing.
     */
    public boolean enterMultiSelectMode() {
        if (recordList.getItemCount() == 0) {
            return false;
        }
        SettingsManager.getInstance().setMultiSelectMode(true);
        refreshList();
        return true;
    }

    @Override
    public void run()
    {
        Looper.prepare();
        // The handler is created on this background thread's looper, so every message it handles
        // runs off the UI thread. That includes thumbnails, progress and dialogs, and the methods
        // it calls switch to the UI thread themselves. Until this line runs the static handler is
        // null, which is why every sender checks it first. The newest adapter's handler is kept,
        // whichever thread starts first, so refreshes reach the list on screen.
        RecordHandler own = new RecordHandler(this);
        synchronized (threads) {
            // The check and the assignment share the lock the constructor uses when it sets
            // newest.
            if (newest == this) handler = own;
        }
        // Blocks here handling messages until code 5 quits the Looper.
        Looper.loop();
    }

    /**
     * Clears both the record and the header selections so the next multi-select starts empty, then
     * refreshes to hide the check boxes.
     */
    public void exitMultiSelectMode() {
        SettingsManager.getInstance().setMultiSelectMode(false);
        SettingsManager.getInstance().setSelectedPositions(new SparseBooleanArray());
        SettingsManager.getInstance().setDateSelectedPositions(new SparseBooleanArray());
        refreshList();
    }

    /**
     * Each call takes a new generation and reads the record type and Context on the calling
     * thread, then queries on a worker thread and posts the result to the main thread. A result is
     * dropped if a later refresh began meanwhile. Example: calls numbered 4, 5 and 6 in quick
     * succession apply only the result of 6, whatever order the queries finish in.
     */
    public void refreshList() {
        final int generation = ++refreshCount;
        final String recordType = SettingsManager.getInstance().getRecordType();
        final Context ctx = context;

        startThread(new Runnable() {
            @Override
            public void run() {
                final List<ListItem> items = queryItems(recordType, ctx);
                // Null means the date query failed in queryItems, so the rows already shown are
                // kept.
                if (items == null) {
                    return;
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compared on the main thread, where replaceItems also runs, so no other
                        // result can be applied between this check and the swap.
                        if (generation != refreshCount) {
                            return;
                        }
                        replaceItems(items);
                    }
                });
            }
        }, "RecordListRefresh").start();
    }

    /**
     * Called from the handler thread for code 3 and moves the call onto the UI thread, where
     * refreshList reads the current context and record type.
     */
    public void refreshListOnUi() {
        ((AppMainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    /**
     * Looks up the same popup as refreshSettingsPopup, on the UI thread, and refreshes its storage
     * bar, so space freed by compression shows.
     */
    public void refreshSettingsPopupOnUi() {
        ((AppMainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment settingsPopup = ((AppMainActivity) context).getFragmentManager().findFragmentById(R.id.settingsPopup);
                if (!(settingsPopup instanceof RecordFragment)) {
                    return;
                }
                RecordFragment settingsPopupFragment = (RecordFragment) settingsPopup;
                settingsPopupFragment.refreshStorageBar();
            }
        });
    }

    /**
     * Builds the dialog with the static context; its single button only closes it.
     */
    public void showExportSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setTitle(R.string.record_export_success);    // 标题
        builder.setMessage(R.string.record_export_info);    // 文字
        builder.setNegativeButton(R.string.record_del_yes, null);    // 事件(可以自己添加监听类)
        builder.show();
    }

    public void showExportFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setTitle(R.string.record_export_fail);    // 标题
        builder.setMessage(R.string.record_export_fail_info);    // 文字
        builder.setNegativeButton(R.string.record_del_yes, null);    // 事件(可以自己添加监听类)
        builder.show();
    }

    /**
     * Replaces the first %1 and the first %2 in the detail string with the input and output sizes
     * as formatted by SizeConverter.BTrim, then has the storage bar refreshed.
     */
    public void showCompressSuccess(long fileIn, long fileOut) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setTitle(R.string.record_compress_success);    // 标题
        SizeConverter sc = SizeConverter.BTrim;
        builder.setMessage(context.getString(R.string.record_compress_success_detail).replaceFirst("%1", sc.convert(fileIn)).replaceFirst("%2", sc.convert(fileOut)));    // 文字
        builder.setNegativeButton(R.string.record_compress_ok, null);    // 事件(可以自己添加监听类)
        builder.show();
        refreshSettingsPopupOnUi();
    }

    public void showCompressFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setTitle(R.string.record_compress_fail);    // 标题
        builder.setMessage(R.string.record_compress_fail_detail);    // 文字
        builder.setNegativeButton(R.string.record_compress_ok, null);    // 事件(可以自己添加监听类)
        builder.show();
    }

    /**
     * Takes a float although the handler passes the whole percent from arg1; the value goes to
     * whichever dialog the static field holds, export or compression.
     */
    public void updateExportProgress(final float progress) {
        ((AppMainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setCurrentValue(progress);
                }
            }
        });
    }

    /**
     * Called from message 1 on the background thread, so the image is set on the UI thread, and
     * only while the holder still shows record xh (a recycled holder shows another record).
     */
    public void setThumbnail(final RecyclerView.ViewHolder holder, final Bitmap bitmap, final String xh) {
        ((AppMainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cover was tagged with xh when bound; if the holder has since been rebound to
                // another record the tags differ and the bitmap is discarded.
                if (xh.equals(((RecordViewHolder) holder).coverImage.getTag())) {
                    ((RecordViewHolder) holder).coverImage.setImageBitmap(bitmap);
                }
            }
        });
    }

}
