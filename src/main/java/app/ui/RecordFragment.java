/*
 * Shows recorded videos or photos as a grid grouped by day, with a storage bar summarising locked,
 * used and total space. Each reload bumps loadId, clears the shared records list and starts a
 * RecordFilesTask thread that builds items through loadRecordItems. A RecordListUpdater then fills
 * records on the main thread, but only if its token is still the latest. A radio group switches
 * the record type stored in SettingsManager and triggers a reload, while storage events from
 * EventManager refresh the list and the bar two seconds later. The activity reference lives in a
 * static field set in onCreate, so onCreate must run before any click or event handler.
 */
package app.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.TachographUI.adaptor.DateTimeModel;
import com.ixlaren.tachograph.TachographUI.adaptor.ListItem;
import com.ixlaren.tachograph.TachographUI.adaptor.RecordList;
import com.ixlaren.tachograph.TachographUI.adaptor.RecordModel;
import com.ixlaren.tachograph.TachographUI.adaptor.recycleViewAdapter;
import com.ixlaren.tachograph.TachographUI.component.StorageBarView;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;
import com.ixlaren.tachograph.ToolUtils.FileSizeUtils;
import com.ixlaren.tachograph.ToolUtils.SizeConverter;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import app.theme.DayNightAware;
import files.FileListener;
import map.MapListener;
import permission.PermissionListener;
import permission.PermissionRequest;
import recorder.EventManager;
import screen.FullScreenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

// 录像文件列表：按日期分组加载录像/照片记录，并显示存储容量
public class
RecordFragment extends ThemedFragment implements MapListener, View.OnClickListener, Runnable, PermissionListener, FileListener, DayNightAware {

    /**
     * Shared by every instance and read by the static click listener below; onCreate assigns it,
     * so the handlers that use it assume onCreate has already run.
     */
    private static AppMainActivity mainActivity;

    /**
     * Closes settings fragment 1 and restores full-screen mode, as the back button does, but
     * without leaving multi-select mode first.
     */
    private static View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mainActivity.removeSettingsFragment(1);
            FullScreenHelper.getInstance().restore(mainActivity);
        }
    };

    /**
     * Replaced by a new instance on each type switch and each configuration change, all wrapping
     * the same records list; a finished load notifies whichever adapter is current when it lands.
     */
    recycleViewAdapter adapter;
    public StorageBarView storageBar = null;
    private RecyclerView videoList = null;
    /**
     * Changed only on the main thread, cleared by reloadRecords and filled by RecordListUpdater,
     * and shared with every adapter created here.
     */
    RecordList records = new RecordList();
    private ImageButton backButton;
    private LinearLayout mainLayout;
    private TextView computerText;
    private int orientation;
    private TextView multiSelectButton;
    private TextView allSelectButton;
    private RadioGroup typeGroup;

    /**
     * Creates the thread without starting it; the caller starts it. Each thread is added to
     * threads while holding that list's lock, so concurrent callers cannot corrupt it.
     */
    private Thread newThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        synchronized (threads) {
            threads.add(thread);
        }
        return thread;
    }

    /**
     * Declared after newThread, but as an instance field it is initialised before any method can
     * run.
     */
    private final List<Thread> threads = new ArrayList<>();

    // 不带MB单位时按GB计算，无法解析时默认64GB
    private static long parseCapacity(String s) {
        // Upper-cases the text, then strips everything except digits and dots before parsing:
        // "32GB" gives 32 × 1024³ = 34359738368 bytes and "512 MB" gives 512 × 1024² = 536870912.
        // Text with no digits or with two dots throws NumberFormatException and falls through to
        // the 64 GB default in the catch.
        try {
            if (s == null || s.isEmpty()) return 64L * 1024 * 1024 * 1024;
            s = s.toUpperCase().trim();
            double val = Double.parseDouble(s.replaceAll("[^0-9.]", ""));
            if (s.contains("MB")) return (long) (val * 1024 * 1024);
            return (long) (val * 1024 * 1024 * 1024);
        } catch (Exception e) {
            return 64L * 1024 * 1024 * 1024;
        }
    }

    /**
     * Load token: reloadRecords increments it on the main thread and each task keeps its own copy,
     * so only the newest load's result is applied; volatile so that every thread reads the latest
     * value.
     */
    volatile int loadId = 0;
    /**
     * Bound to the main looper so background tasks can post list updates to the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 每个日期先加一个日期标题，后面跟着当天的文件记录
    final List<ListItem> loadRecordItems(String type, Resources res) {
        // Runs on a worker thread. Returns null only when the day query itself throws, which makes
        // the task skip posting; no matching rows gives an empty list.
        List<ListItem> list = new ArrayList<>();
        android.database.Cursor cursor = null,fileCursor=null;
        // Groups this type's files by calendar day, newest day first; strftime('%w') is SQLite's
        // weekday, 0 for Sunday through 6 for Saturday, which the branches below turn into labels.
        // Rows whose date cannot be parsed form a null day and are dropped by the outer filter.
        String sql = "select sj1,sj2 from (select date(sj) as sj1,strftime('%w',sj) as sj2 from files where type='" + type + "' " + "group by date(sj)) where sj1 is not null order by sj1 desc";
        try {
            cursor = AppDatabase.getInstance().getDb().rawQuery(sql, null);
            if (cursor.getCount() == 0) {
                cursor.close();
                return list;
            }
        } catch (Exception ex) {
            if (cursor != null) cursor.close();
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return list;
        }
        for (int n = 0; n < cursor.getCount(); n++) {
            cursor.moveToPosition(n);
            String day = cursor.getString(0);
            String weekday = cursor.getString(1);
            String weekStr = "";
            // Without Resources, as when the fragment was detached at reload time, fixed English
            // abbreviations are used; an unexpected weekday value leaves the label empty, so the
            // header ends in " ()".
            if ("0".equals(weekday))
                weekStr = res == null ? "SUN" : res.getString(R.string.record_sunday);
            else if ("1".equals(weekday))
                weekStr = res == null ? "MON" : res.getString(R.string.record_monday);
            else if ("2".equals(weekday))
                weekStr = res == null ? "TUES" : res.getString(R.string.record_tuesday);
            else if ("3".equals(weekday))
                weekStr = res == null ? "WED" : res.getString(R.string.record_wednesday);
            else if ("4".equals(weekday))
                weekStr = res == null ? "THUR" : res.getString(R.string.record_thursday);
            else if ("5".equals(weekday))
                weekStr = res == null ? "FRI" : res.getString(R.string.record_friday);
            else if ("6".equals(weekday))
                weekStr = res == null ? "SAT" : res.getString(R.string.record_saturday);
            // Each header comes before that day's files, so the list runs header, files, next
            // header, in the day query's descending order.
            DateTimeModel date = new DateTimeModel(day + " (" + weekStr + ")");
            list.add(date);

            // Files of one day, latest time first; a day with no files still keeps its header,
            // because continue only skips the file loop.
            sql = "select xh,date(sj) sj1,time(sj) sj,size,lock,quality,size,codec,compress,period,type from files where date(sj)='" + day + "' and type='" + type + "' order by sj desc";
            fileCursor = AppDatabase.getInstance().getDb().rawQuery(sql, null);
            if (fileCursor.getCount() == 0) {
                fileCursor.close();
                continue;
            } else if (!fileCursor.moveToFirst()) {
                fileCursor.close();
                continue;
            }
            for (int m = 0; m < fileCursor.getCount(); m++) {
                fileCursor.moveToPosition(m);
                String id = fileCursor.getString(0);
                String time = fileCursor.getString(2);
                String quality = fileCursor.getString(5);
                String size = fileCursor.getString(3);
                String lock = fileCursor.getString(4);
                String codec = fileCursor.getString(7);
                String compress = fileCursor.getString(8);
                String period = fileCursor.getString(9);
                String model_type=fileCursor.getString(10);
                String quality_model = "";
                // Stored quality keys become display labels, and an unknown key leaves the label
                // empty. A non-empty codec is appended upper-cased: highdefinition with h264 shows
                // as 1080P/H264, and an unknown quality with h265 shows as /H265.
                if ("4k".equals(quality))
                    quality_model = "4K";
                else if ("2k".equals(quality))
                    quality_model = "2K";
                else if ("highdefinition".equals(quality))
                    quality_model = "1080P";
                else if ("good".equals(quality))
                    quality_model = "720P";
                else if ("middle".equals(quality))
                    quality_model = "XGA";
                else if ("bad".equals(quality))
                    quality_model = "480P";
                if(codec!=null&&!"".equals(codec)){
                    quality_model+="/"+codec.toUpperCase();
                }
                // Earliest location spot of this file by time; an empty result becomes the ____
                // placeholder. Only videos shorten it to ten characters plus an ellipsis, because
                // photos show the start location on its own.
                sql = "select loc from spots where xh=" + id + " order by sj asc limit 0,1";
                String locStart = AppDatabase.getInstance().queryString(sql, "loc");
                locStart = locStart.equalsIgnoreCase("") ? "____" : locStart;
                if("video".equalsIgnoreCase(model_type)&&locStart.length()>10){
                    locStart = locStart.substring(0, 10)+"...";
                }
                // Latest spot, always shortened to ten characters plus an ellipsis; it is only
                // shown for videos, as start->end.
                sql = "select loc from spots where xh=" + id + " order by sj desc limit 0,1";
                String locEnd = AppDatabase.getInstance().queryString(sql, "loc");
                locEnd = locEnd.equalsIgnoreCase("") ? "____" : locEnd;
                if (locEnd.length() > 10) {
                    locEnd = locEnd.substring(0, 10)+"...";
                }
                // Photos show just the unshortened start location; videos get both ends joined by
                // ->.
                RecordModel model = new RecordModel(id, quality_model, time, lock, size, compress, "video".equalsIgnoreCase(model_type)?(locStart + "->" + locEnd):locStart, period, model_type);
                list.add(model);
            }
            // Closed for each day, so at most one file cursor is open at a time next to the day
            // cursor.
            if(fileCursor!=null)fileCursor.close();
        }
        cursor.close();
        return list;
    }

    private void reloadRecords() {
        // Pre-increment gives this load a unique token; a task still running from an earlier load
        // will see a mismatch in RecordListUpdater and drop its result.
        final int token = ++loadId;
        // Clearing and notifying now empties the grid at once instead of showing the old items
        // until the query finishes.
        records.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        final String type = SettingsManager.getInstance().getRecordType();
        // Resources are taken on the main thread; when the fragment is detached, null makes
        // loadRecordItems fall back to English weekday labels.
        final Resources res = isAdded() ? getResources() : null;
        newThread(new RecordFilesTask(this, type, res, token), "RecordFilesRetrieve").start();
    }


    @Override
    public void onStorageUpdated(int space, boolean bySDK) {

        // Storage events may arrive off the main thread, so run() is posted to the UI thread;
        // neither argument is used.
        mainActivity.runOnUiThread(this);
    }

    @Override
    public void onSelectionReset() {
    }
    @Override
    public void onFilesSelected(List<String> fileList) {
    }

    @Override
    public void applyDayNightMode(){
        // Called from onViewCreated after mainLayout is set; any earlier call does nothing.
        if(mainLayout==null)return;
        if ("day".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
            mainLayout.setBackgroundResource(R.drawable.popup_background);

            applyTextColor(mainLayout, R.color.blackColor);
        } else if ("night".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
            mainLayout.setBackgroundResource(R.drawable.popup_background_night);
            applyTextColor(mainLayout, R.color.whiteColor);

        } else if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
            // Auto mode follows the system night flag only on API 23 and above; on older versions
            // the current background and text colour stay as they are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int currentNightMode = getContext().getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                    // 夜间模式
                    mainLayout.setBackgroundResource(R.drawable.popup_background_night);
                    applyTextColor(mainLayout, R.color.whiteColor);
                } else {
                    // 白天模式
                    mainLayout.setBackgroundResource(R.drawable.popup_background);
                    applyTextColor(mainLayout, R.color.blackColor);
                }

            }
        }
    }

    /**
     * Builds a one-line summary: bytes of locked files, bytes of all files, size of the map
     * directory from DeviceUtils, then the configured total. Labels come from resources when
     * attached and fall back to built-in Chinese strings otherwise. For the other setting the
     * custom value gets a GB suffix; any other setting is shown as stored.
     */
    public String getCapacity(){
        float lockedSize = AppDatabase.getInstance().queryFloat("select sum(size) locksum from files where lock='1'", "locksum");
        String capacity = "" + (isAdded()?getResources().getString(R.string.record_activity_lock):"锁定:") + SizeConverter.BTrim.convert(lockedSize) + " ";
        float usedSize = AppDatabase.getInstance().queryFloat("select sum(size) totalsum from files", "totalsum");
        capacity = capacity + (isAdded()?getResources().getString(R.string.record_activity_used):"使用容量:") + SizeConverter.BTrim.convert(usedSize) + " ";
        capacity = capacity + (isAdded() ? getResources().getString(R.string.map_size) : "离线地图容量:") + SizeConverter.BTrim.convert(FileSizeUtils.getDirectorySize(DeviceUtils.getStorageDir("AMap"))) + " ";
        capacity = capacity + (isAdded() ? getResources().getString(R.string.record_acitivity_total) : "总容量") + (
                "other".equalsIgnoreCase(SettingsManager.getInstance().getMaxSpaceAvailable()) ?
                        (SettingsManager.getInstance().getMaxCustomSpaceAvailable() + "GB") :
                        SettingsManager.getInstance().getMaxSpaceAvailable()
        );
        return capacity;
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onPermissionGranted() {
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                // Multi-select is left first, so the adapter and both buttons are reset before
                // settings fragment 1 is removed and full-screen mode is restored.
                if (SettingsManager.getInstance().getMultiSelectMode()) {
                    adapter.exitMultiSelectMode();
                    multiSelectButton.setText(R.string.video_activity_select);
                    allSelectButton.setVisibility(View.GONE);
                }
                mainActivity.removeSettingsFragment(1);
                FullScreenHelper.getInstance().restore(mainActivity);
                break;
            case R.id.computerText:
                // On API 23 and above a write-storage permission check is started; fragment 2 is
                // shown right after without waiting, and the permission callbacks here do nothing.
                if (Build.VERSION.SDK_INT >= 23) {
                    PermissionRequest.with(mainActivity).setPermissionListener(this)
                            .setTitle(R.string.app_permission_title)
                            .setDeniedTitle(R.string.app_permission_deny)
                            .setDeniedMessage(R.string.app_permission_deny_msg)
                            .setSettingButtonText(R.string.tedpermission_setting)
                            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).check();
                }
                mainActivity.showSettingsFragment(2);
                break;
            case R.id.multi_select_button:
                if (!SettingsManager.getInstance().getMultiSelectMode()) {
                    // The buttons change only when the adapter reports that it entered
                    // multi-select mode.
                    if (adapter.enterMultiSelectMode()) {
                        multiSelectButton.setText(R.string.picker_cancel);
                        allSelectButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    adapter.exitMultiSelectMode();
                    multiSelectButton.setText(R.string.video_activity_select);
                    allSelectButton.setVisibility(View.GONE);
                }
                break;

            case R.id.all_select_button:
                adapter.selectAll();
                break;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Columns follow the orientation read from resources: 3 in landscape, 2 in portrait or
        // undefined, 3 for anything else. A new adapter over the same records then replaces the
        // old one.
        int span = 3;
        orientation = getResources().getConfiguration().orientation;
        if(orientation==Configuration.ORIENTATION_LANDSCAPE)span=3;
        else if(orientation==Configuration.ORIENTATION_PORTRAIT||orientation==Configuration.ORIENTATION_UNDEFINED)span=2;
        GridLayoutManager manager = new GridLayoutManager(mainActivity, span);
        videoList.setLayoutManager(manager);
        videoList.setItemViewCacheSize(20);

        adapter = new recycleViewAdapter(records);
        videoList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view is created, so onViewCreated and the click handlers can use the
        // static reference.
        mainActivity = (AppMainActivity) getActivity();


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onViewCreated, so storage events stop reaching this
        // fragment.
        EventManager.getInstance().removeListener(this);
        adapter.dismissProgress();
        // Removing the listener keeps later check changes from reloading records for a destroyed
        // fragment.
        if (typeGroup != null) typeGroup.setOnCheckedChangeListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the platform Fragment's private child fragment manager field to null through
            // reflection; if the field is missing or not accessible, the exception is ignored and
            // detach completes normally.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Makes the activity's location text clickable again after onResume turned that off.
            View view = getActivity().findViewById(R.id.locationText);
            if (view != null) view.setClickable(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            View view = getActivity().findViewById(R.id.locationText);
            // While this fragment is resumed, the activity's location text does not take clicks.
            if (view != null) view.setClickable(false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Does nothing until onViewCreated has found the storage bar.
        refreshStorageBar();

    }


    /**
     * Handles video/photo switches: stores the type, clears selections, reloads and swaps in a
     * fresh adapter. reloadRecords notifies the old adapter, and the new one is attached
     * afterwards, so it gets the loaded list later through the fragment's adapter field.
     */
    private RadioGroup.OnCheckedChangeListener typeCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            if (id == R.id.rdVideo) {
                SettingsManager.getInstance().setRecordType("video");
                typeGroup.check(R.id.rdVideo);
            } else if (id == R.id.rdPhoto) {
                SettingsManager.getInstance().setRecordType("photo");
                typeGroup.check(R.id.rdPhoto);
            }
            // Selections are positions in the other type's list, so none of them carries over.
            SettingsManager.getInstance().setSelectedPositions(new SparseBooleanArray());
            reloadRecords();
            adapter = new recycleViewAdapter(records);
            videoList.setAdapter(adapter);
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mainLayout=view.findViewById(R.id.mainLayout);
        FullScreenHelper.getInstance().apply(mainActivity);
        storageBar = view.findViewById(R.id.storageBarView);

        videoList = view.findViewById(R.id.videoList);
        videoList.setHasFixedSize(true);
        videoList.setItemViewCacheSize(20);
        videoList.setDrawingCacheEnabled(true);
        videoList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        typeGroup = (RadioGroup) view.findViewById(R.id.videoPhotoGroup);
        // The listener is attached before the saved type is checked, so checking a different
        // button fires it and starts a load. The reloadRecords call below then bumps the token
        // again, and only that later load is applied.
        if (typeGroup != null) typeGroup.setOnCheckedChangeListener(typeCheckListener);
        String type = SettingsManager.getInstance().getRecordType();
        if ("video".equalsIgnoreCase(type)) {
            typeGroup.check(R.id.rdVideo);
        } else if ("photo".equalsIgnoreCase(type)) {
            typeGroup.check(R.id.rdPhoto);
        }
        reloadRecords();

        int span = 3;

        // Columns come from the orientation setting: 3 for landscape and 2 for portrait; for auto
        // the current configuration decides, as in onConfigurationChanged. An unknown setting
        // keeps 3.
        if("landscape".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())){
            span=3;
        }else if("portrait".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())){
            span=2;
        }else if("auto".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())){
            orientation = getResources().getConfiguration().orientation;
            if(orientation==Configuration.ORIENTATION_LANDSCAPE)span=3;
            else if(orientation==Configuration.ORIENTATION_PORTRAIT||orientation==Configuration.ORIENTATION_UNDEFINED)span=2;
        }

        GridLayoutManager manager = new GridLayoutManager(mainActivity, span);
        videoList.setLayoutManager(manager);
        videoList.setItemViewCacheSize(20);
        adapter = new recycleViewAdapter(records);
        videoList.setAdapter(adapter);
        computerText = view.findViewById(R.id.computerText);
        Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
        computerText.setTypeface(typeface);
        TextPaint paint = computerText.getPaint();
        paint.setFakeBoldText(true);
        computerText.setOnClickListener(this);
        // Keeps the screen on for as long as the window holds this flag.
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registers for storage events, which arrive through onStorageUpdated; onDestroy removes
        // the registration.
        EventManager.getInstance().addListener(this);
        multiSelectButton = view.findViewById(R.id.multi_select_button);
        multiSelectButton.setOnClickListener(this);
        allSelectButton = view.findViewById(R.id.all_select_button);
        allSelectButton.setOnClickListener(this);
        applyDayNightMode();
    }

    @Override
    public void run() {
        // Skipped while the fragment is hidden or detached. The Handler is created on the UI
        // thread, so after the 2000 ms delay both refreshes run there.
        if (!isVisible()) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.refreshList();
                refreshStorageBar();
            }
        }, 2000);
    }

    public void refreshStorageBar() {
        // Does nothing before the view exists or while the fragment is detached.
        if (storageBar == null || !isAdded()) return;
        float lockedSize = AppDatabase.getInstance().queryFloat("select sum(size) locksum from files where lock='1'", "locksum");
        float usedSize = AppDatabase.getInstance().queryFloat("select sum(size) totalsum from files", "totalsum");

        String lockStr = isAdded() ? getResources().getString(R.string.record_activity_lock) : "锁定:";
        String usedStr = isAdded() ? getResources().getString(R.string.record_activity_used) : "使用容量:";

        String fileSizeStr = SizeConverter.BTrim.convert(usedSize);
        String lockSizeStr = SizeConverter.BTrim.convert(lockedSize);
        String maxSpace = SettingsManager.getInstance().getMaxSpaceAvailable();
        long totalLimit;
        String totalDisplayInfo;

        if ("other".equalsIgnoreCase(maxSpace)) {
            // The custom setting is in GB: 32 gives 32 × 1024³ = 34359738368 bytes.
            totalLimit = (long) (SettingsManager.getInstance().getMaxCustomSpaceAvailable() * 1024.0 * 1024.0 * 1024.0);
            totalDisplayInfo = (isAdded() ? getResources().getString(R.string.record_acitivity_total) : "总容量") +
                    SettingsManager.getInstance().getMaxCustomSpaceAvailable() + "GB";
        } else {
            totalDisplayInfo = (isAdded() ? getResources().getString(R.string.record_acitivity_total) : "总容量") +
                    maxSpace;
            totalLimit = parseCapacity(maxSpace);
        }

        // Available = limit − used (used already holds the locked files), never below 0. Example: a
        // 64 GB limit with 10 GB used, 2 GB of it locked, gives 54 GB.
        String availableSizeStr = SizeConverter.BTrim.convert(Math.max(totalLimit - usedSize, 0.0F));
        // The limit in MB, the same unit as the first two values passed below: 64 GB gives 65536.
        long availableSaParsed = totalLimit / 1024L / 1024L;

        // Used and locked bytes are divided by 1024² to get MB; 10 GB used gives 10240.
        storageBar.setStorageInfo(
                (long) (usedSize / (1024f * 1024f)),
                (long) (lockedSize / (1024f * 1024f)),
                availableSaParsed,
                usedStr, lockStr, "可用:",
                fileSizeStr, lockSizeStr, availableSizeStr, totalDisplayInfo
        );
    }

}
