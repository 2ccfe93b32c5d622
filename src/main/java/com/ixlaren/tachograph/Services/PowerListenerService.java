/*
 * Keeps a foreground service alive that records dashcam video in one of two ways. It records
 * itself through a draggable overlay window with its own record, lock, mute and minimize buttons,
 * or it drives a RecordController when the overlay is not shown; the recording and
 * floatWindowShown flags decide which path every button, timer and broadcast takes. Each overlay
 * segment gets a row in the files table and a numbered mp4, and segmentTick closes and reopens
 * segments once per configured period. Location from AMap or LocationHelper fills shared latitude,
 * longitude, bearing and speed fields, which two Timers turn into a track point every 5 seconds
 * and a reverse-geocoded address every 60 seconds. A HandlerThread loop deletes the oldest
 * recordings while the summed file sizes exceed the storage limit, and setRecordController must be
 * called before the overlay is built or returnToApp can act.
 */
package com.ixlaren.tachograph.Services;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.location.LocationHelper;
import app.recording.VideoRepair;
import camera.CameraWrapper;
import app.camera.CameraController;
import app.camera.AppDatabase;
import app.camera.SettingsManager;
import recorder.EventManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.MyApplication;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;
import com.ixlaren.tachograph.ToolUtils.FileSizeUtils;
import com.ixlaren.tachograph.ToolUtils.BitmapUtils;
import com.ixlaren.tachograph.ToolUtils.HttpClientManager;

import controller.RecordController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import permission.PermissionListener;
import permission.PermissionRequest;


/**
 * Android 内后台录像服务（伴随应用生命周期，可带或不带浮动窗）
 * 负责采集视频、监听系统广播、维护数据库索引与定位信息。
 */
public class PowerListenerService extends Service implements SurfaceHolder.Callback, AMapLocationListener, Runnable {
    /**
     * In this file the flag is only ever set, to true, by showFloatWindow.
     */
    public static boolean serviceRunning=false;
    private ServiceBinder binder = new ServiceBinder();
    private CameraController recorder = null;
    /**
     * True only while this service records overlay segments itself; the controller path keeps its
     * own state, read through recordController.isRecording(). The spot task, the cleanup loop and
     * rotateSegment all check this flag, and rotateSegment returns without touching the camera
     * while it is false.
     */
    private boolean recording = false; //录像开关控制
    private RecordController recordController;//控制
    /**
     * Static so the receiver registered in onCreate can be unregistered in onDestroy, which also
     * clears it to null.
     */
    private static BroadcastReceiver sReceiver;
    /**
     * The xh key of the current segment's files row, which is also its file name (<xh>.mp4) and
     * thumbnail name (<xh>.jpg). insertRecordEntry and setRecordState set it; stopCamera, the lock
     * button and the spot task read it, so it must still name the closing segment when stopCamera
     * runs.
     */
    private int recordId;
    private String recordPath;
    /**
     * Starts at -1, a value the orientation listener never produces, so the first valid reading
     * always rotates the buttons.
     */
    private int lastOrientation = -1;
    /**
     * Rotation in degrees handed to startRecording for each new segment; the orientation listener
     * maps device angles to it, and a segment keeps the value it started with.
     */
    private int rotation = 0;
    private OrientationEventListener orientationListener;
    private WindowManager windowManager;
    private WindowManager.LayoutParams floatParams;
    private View floatView;
    private SurfaceView previewSurface;
    private SurfaceHolder surfaceHolder;
    private ImageView cameraButton,recordButton,lockButton,minButton,muteButton,returnButton;
    private HandlerThread cycleThread;
    /**
     * volatile because it is assigned on the main thread in onCreate and read inside the cleanup
     * runnable on cycleThread.
     */
    private volatile Handler cycleHandler;//循环清理录像

    /**
     * Built with the no-argument constructor while the service object is constructed, so it is
     * tied to that thread's looper; segmentTick is posted to and removed from this handler only,
     * and removeCallbacks cancels only ticks posted here.
     */
    private Handler handler=new Handler();//录像分段计时
    public AMapLocationClient locationClient = null;//定位
    public AMapLocationClientOption locationOption = null;//定位参数
    /**
     * Degrees; a value of exactly 0 also means no fix yet, which the address task checks before
     * geocoding.
     */
    public double latitude;
    public double longitude;
    /**
     * km/h: each provider callback multiplies metres per second by 3.6, so 12.5 m/s is stored as
     * 45.0.
     */
    public float speed;
    private String address;
    /** 高德定位所在城市, 供城市内搜索; 系统定位不给城市, 为 "" */
    public String city = "";
    /**
     * Degrees, replaced by 0 whenever a provider gives NaN.
     */
    public double bearing=0;
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager = null;
    /**
     * Chosen in startForegroundNotification as the current time in milliseconds modulo 10000, so 0
     * to 9999; updateNotificationText and AMap's background location reuse it so they replace that
     * same notification.
     */
    private int notificationId;
    boolean pending=false;
    private TimerTask addressTask; //定位地址
    /**
     * Created here so onCreate can schedule on it directly; startTimers and stopTimers replace or
     * drop it, because a cancelled Timer cannot take new tasks.
     */
    private Timer addressTimer =new Timer();//地址获取间隔

    private TimerTask spotTask; //定位点
    private Timer spotTimer=new Timer();//定位获取间隔
    private boolean floatWindowShown=false;
    /**
     * The previous fix's bearing and position, saved before each location update; the spot task
     * computes its course from prevLatitude and prevLongitude to the current position.
     */
    public double prevBearing;
    public double prevLatitude;
    public double prevLongitude;
    /**
     * When the MediaRecorder reports its maximum duration, the finished segment is closed and
     * given its size and thumbnail, the camera is unlocked, and a new row and file are started.
     */
    private MediaRecorder.OnInfoListener mediaInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder recorder, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopCamera();
                PowerListenerService.this.recorder.unlockCamera();
                insertRecordEntry();
            }
        }
    };
    /**
     * Returned from onBind; clients call getService for the service's public methods and use the
     * other methods to drive the overlay.
     */
    public class ServiceBinder extends Binder {
        /**
         * 获取服务
         */
        public PowerListenerService getService() {
            return PowerListenerService.this;
        }


        /**
         * 返回当前录像运行状态
         */
        public boolean isServiceRecording() {
            return recording;
        }

        /**
         * 关闭浮动窗口 (其返回按钮, 或主界面回到前台时)
         */
        public void closeFloatWindow() {
            // Any running segment is finalized before the window is removed. Clearing
            // floatWindowShown sends later ticks and broadcasts down the controller
            // path; the return button then brings the app to the front.
            if (recording) {
                stopCamera();
                handler.removeCallbacks(segmentTick);
            }
            recording = false;
            removeFloatView();
            floatWindowShown = false;
        }

        /**
         * 展示浮动窗口
         */
        public void showFloatWindow(){
            // Only marks the service running and prepares windowManager and floatParams; nothing
            // is shown until createFloatView adds the view, and that method and DragTouchListener
            // both depend on these two fields being set here first.
            serviceRunning=true;
            windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
            floatParams = new WindowManager.LayoutParams();
            // From API 26 overlays must use TYPE_APPLICATION_OVERLAY, while older releases use
            // TYPE_SYSTEM_ALERT; either needs the draw-over-apps permission that createFloatView
            // checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                floatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }else {
                floatParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            floatParams.format = PixelFormat.RGBA_8888;
            floatParams.gravity = Gravity.CENTER;
            // Not focusable, so keys stay with the app underneath; not touch modal, so touches
            // outside the toolbar pass to other windows; and the screen stays on while the overlay
            // is attached.
            floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            // WRAP_CONTENT lets the window follow its content, so minimizing the preview shrinks
            // the whole overlay.
            floatParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            floatParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        /**
         * 创建浮动窗口
         * @throws IOException
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void createFloatView() throws IOException {
            //判断是否获取悬浮窗权限
            if (Settings.canDrawOverlays(recordController.getContext())) {
                // Reached only with overlay permission. Without it the method builds nothing and
                // leaves floatWindowShown unchanged.
                LayoutInflater layoutInflater = LayoutInflater.from(recordController.getContext());
                // Inflated without a parent; the window's layout comes from floatParams when
                // addView runs.
                floatView = layoutInflater.inflate(R.layout.float_toolbar, null);
                //添加touch监听
                floatView.setOnTouchListener(new DragTouchListener());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    floatView.setForceDarkAllowed(false);
                }
                previewSurface=floatView.findViewById(R.id.previewScreen);
                // Registering the service as the surface callback ties the camera to the overlay:
                // surfaceCreated opens camera 0 into previewSurface, and surfaceDestroyed releases
                // it when the view is removed.
                surfaceHolder = previewSurface.getHolder();
                surfaceHolder.addCallback(getService());

                cameraButton = floatView.findViewById(R.id.ctl_camera);
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CameraWrapper.getInstance().switchCamera(previewSurface);
                    }
                });
                //录像声音静音按钮
                muteButton = floatView.findViewById(R.id.ctl_mute);
                // The setting is stored as the string "true" or "false"; anything other than
                // "true" shows the mute icon, and a click then turns it into "true".
                if (("true").equals(SettingsManager.getInstance().getRecordSound())) {
                    muteButton.setBackgroundResource(R.drawable.icon_menu_sound);
                } else {
                    muteButton.setBackgroundResource(R.drawable.icon_menu_mute);
                }
                muteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (("true").equals(SettingsManager.getInstance().getRecordSound())){
                            SettingsManager.getInstance().setRecordSound("false");
                            muteButton.setBackgroundResource(R.drawable.icon_menu_mute);
                        } else {
                            SettingsManager.getInstance().setRecordSound("true");
                            muteButton.setBackgroundResource(R.drawable.icon_menu_sound);
                        }
                    }
                });

                recordButton = floatView.findViewById(R.id.ctl_record);
                recordButton.setBackgroundResource(R.drawable.icon_menu_record);
                recordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!recording) {
                            cameraButton.setEnabled(false);//录像时禁用预览
                            cameraButton.setAlpha(0.3f);
                            // The row and file are created first, then the segment timer is armed
                            // for one period. recording is set before the first tick can run,
                            // because rotateSegment returns early while it is false.
                            insertRecordEntry();
                            handler.postDelayed(segmentTick, SettingsManager.getInstance().getMaxSinglePeriodMS());
                            recording = true;
                            recordButton.setBackgroundResource(R.drawable.icon_menu_stop);
                        } else {
                            cameraButton.setEnabled(true);//禁用预览后的可用
                            cameraButton.setAlpha(1.0f);
                            // Stopping closes the file and writes its size and thumbnail before
                            // the pending tick is removed, so no later rotation can start a new
                            // segment.
                            stopCamera();
                            handler.removeCallbacks(segmentTick);
                            recording = false;
                            recordButton.setBackgroundResource(R.drawable.icon_menu_record);
                        }
                    }
                });

                returnButton = floatView.findViewById(R.id.ctl_return_app);
                returnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The overlay is closed first, which ends any segment and releases the
                        // camera through surfaceDestroyed; only then is the app asked to come to
                        // the front.
                        closeFloatWindow();
                        returnToApp();
                    }
                });

                lockButton = floatView.findViewById(R.id.ctl_lock);
                lockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Locking applies only to the segment being recorded on the overlay path.
                        // A row whose lock is '0' becomes '1'; any other value, including a row
                        // the query does not find, leaves everything unchanged and shows no
                        // message.
                        String xh = "" + recordId;
                        if (!recording) {
                            return;
                        }
                        String lockValue = AppDatabase.getInstance().queryString("select lock from files where xh='" + xh + "'", "lock");
                        if ("0".equals(lockValue)) {
                            // The extra lock condition makes the update do nothing if the row
                            // changed since it was read. Locked rows are deleted by
                            // deleteRecordsAboveLimit only after no unlocked candidate is left.
                            AppDatabase.getInstance().execAsync("update files set lock='1' where xh=" + xh + " and lock='" + lockValue + "'");
                            Toast.makeText(getApplicationContext(), R.string.record_lock_complete, Toast.LENGTH_SHORT).show();
                        } else {
                            return;
                        }
                    }
                });

                minButton = floatView.findViewById(R.id.ctl_min);
                minButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //最小化..预览缩为 1*1
                        if (previewSurface.getLayoutParams().height != 1) {
                            ViewGroup.LayoutParams layoutParams = previewSurface.getLayoutParams();
                            layoutParams.height = 1;
                            layoutParams.width = 1;
                            previewSurface.setLayoutParams(layoutParams);
                            minButton.setImageResource(R.drawable.toolbar_to_max);
                        } else {
                            ViewGroup.LayoutParams layoutParams = previewSurface.getLayoutParams();
                            // dpToPx scales by screen density: at 480 dpi, 168 dp gives 504 px and
                            // 224 dp gives 672 px. It reads the metrics through the controller
                            // cast to Activity.
                            int widthInPx = dpToPx(168);
                            int heightInPx = dpToPx(224);
                            layoutParams.width = widthInPx;
                            layoutParams.height = heightInPx;
                            previewSurface.setLayoutParams(layoutParams);
                            minButton.setImageResource(R.drawable.min_to_toolbar);
                        }
                    }
                });


                //把view添加到windows managers
                windowManager.addView(floatView, floatParams);

                // Set only after addView returns, so if adding the view throws, the flag stays
                // false and broadcasts and ticks keep taking the controller path.
                floatWindowShown=true;

            }
        }
    }
    /**
     * Fires once per period after a segment starts, and rotateSegment re-arms it; with a period of
     * 60000 ms a new numbered file starts about every minute while the overlay records.
     */
    private Runnable segmentTick = new Runnable() {
        @Override
        public void run() {
            // Below API 23 permissions are granted at install time, so the tick rotates without a
            // runtime check.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
                rotateSegment();
                return;
            }
            else if (ContextCompat.checkSelfPermission(PowerListenerService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(PowerListenerService.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                rotateSegment();
                return;
            }
            // When storage or audio permission is missing, this tick leaves the current segment as
            // it is until the request is granted; onPermissionGranted then rotates and re-arms it.
            PermissionRequest.with(PowerListenerService.this)
                    .setPermissionListener(storagePermissionListener)
                    .setTitle(R.string.app_permission_title)
                    .setDeniedTitle(R.string.app_permission_deny)
                    .setDeniedMessage(R.string.app_permission_deny_msg)
                    .setSettingButtonText(R.string.tedpermission_setting)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO)
                    .check();
        }
    };
    /*
     * 关键权限授权检测回调
     */
    PermissionListener storagePermissionListener=new PermissionListener(){
        // This callback forwards only when WRITE_EXTERNAL_STORAGE is granted, and RECORD_AUDIO is not
        // rechecked. onPermissionGranted then runs the segment tick that the request held up.
        @Override
        public void onPermissionGranted() {
            //  判断存储权限授权
            if (ContextCompat.checkSelfPermission(PowerListenerService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED){
                PowerListenerService.this.onPermissionGranted();
            }
        }
        @Override
        public void onPermissionDenied(List<String> deniedPermissions){
            Toast.makeText(PowerListenerService.this,"申请权限失败\n"+deniedPermissions.toString(),Toast.LENGTH_SHORT).show();
        }

    };
    /*
     * 权限已申请授权时的回调
     */
    public void onPermissionGranted(){
        // Called once the permission request grants storage; rotateSegment still returns early
        // unless recording is true, and re-arms the tick only while the overlay is shown.
        rotateSegment();
    }
    /**
     * Neither callback does anything, so the WRITE_SETTINGS request made in onCreate has no
     * follow-up in this class.
     */
    PermissionListener settingsPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
        }
        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
        }
    };
    /**
     * Lets the controller path share its state: the lock button and spot task then use this
     * recordId, and recording=true also makes the cleanup loop run every 10 seconds.
     */
    public void setRecordState(boolean recordStatus,int recordId){
        recording=recordStatus;
        this.recordId=recordId;
    }
    /**
     * 启动定位及地址轮询
     */
    public void startTimers(){
        // Runs only when power saving is "false", ignoring case. Both timers are rebuilt along
        // with fresh tasks, because a cancelled Timer rejects new tasks and a TimerTask can be
        // scheduled only once; calling this twice leaves one pair running, not two.
        if ("false".equalsIgnoreCase(SettingsManager.getInstance().getPowerSave())){
            //如果定时器已经存在，先销毁它们
            if (addressTimer != null) {
                addressTimer.cancel(); // 停止标准定时器
                addressTimer = null;
            }
            if (spotTimer != null) {
                spotTimer.cancel(); // 停止标准定时器
                spotTimer = null;
            }
            addressTimer =new Timer();
            spotTimer=new Timer();
            createAddressTask();
            createSpotTask();
            // Both start after 500 ms; the address task then repeats every 60 seconds and the spot
            // task every 5 seconds, each on its own Timer's background thread.
            addressTimer.schedule(addressTask,500,60000);
            spotTimer.schedule(spotTask,500,5000);
        }
    }
    /**
     * Does nothing until the privacy agreement is accepted. For AMap an existing client is
     * restarted instead of built again, keeping its options and listener; for Google every call
     * goes through startGoogleLocation.
     */
    public void startLocation(){
            if (!SettingsManager.getInstance().getCheckPrivacy()) {
                return;
            }
            if ("google".equals(SettingsManager.getInstance().getSpeedProvider())) {
                startGoogleLocation();
            } else if ("amap".equals(SettingsManager.getInstance().getSpeedProvider())) {
                if (locationClient == null) {
                    startAmapLocation();
                } else {
                    locationClient.startLocation();
                }
            }
    }

    /**
     * Leaves both timers null; startTimers builds new ones when it runs again.
     */
    public void stopTimers(){
        if (addressTimer != null) {
            addressTimer.cancel(); // 停止标准定时器
            addressTimer = null;
        }
        if (spotTimer != null) {
            spotTimer.cancel(); // 停止标准定时器
            spotTimer = null;
        }
    }
    /**
     * Only the AMap client is paused here; Google updates are removed only in onDestroy, through
     * LocationHelper.removeUpdates.
     */
    public void stopLocation(){
        if ("amap".equals(SettingsManager.getInstance().getSpeedProvider())) {
            if (locationClient !=null) {
                locationClient.stopLocation();
            }
        }
    }

    /**
     * Takes a fix from outside the built-in providers. The position is first shifted into prev*,
     * and a repeated position restores prevBearing: with bearing 90 at fix A and 100 at a new fix
     * B, a second report of B sets bearing back to 90.
     */
    public void updateLocation(double lat,double lon,double dir,String address_txt){
        prevLatitude=latitude;
        prevLongitude=longitude;
        longitude=lon;
        latitude=lat;
        if (prevLatitude==latitude && prevLongitude==longitude){
            bearing= prevBearing;
        }else{
            prevBearing=bearing;
            bearing=dir;
        }
        if (Double.isNaN(bearing)) bearing=0;
        // A null or empty address keeps the last known one.
        if (address_txt!=null && !address_txt.isEmpty()) {
            address = address_txt;
        }
    }


    /**
     * 从窗口管理器移除浮动窗口
     */
    public void removeFloatView(){
        // Removing a view that is not attached throws IllegalArgumentException, for example after
        // a power or Bluetooth disconnect already closed the window; that case is logged and
        // ignored.
        try {
            windowManager.removeView(floatView);
        } catch(IllegalArgumentException ex){
            ex.printStackTrace();
        } catch(ClassCastException ex){
            ex.printStackTrace();
        }
    }

    /**
     * 供应用UI读取的逆地理详细地址
     */
    public String getAddress(){
        return address;
    }

    /**
     * 应用内绑定录像服务
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same ServiceBinder instance.
        return binder;
    }

    /**
     * 初始化提醒+线程+监听+方向传感器+权限+定位
     */
    @Override
    public void onCreate() {
        //初始化通知

        super.onCreate();
        // Runs first so the foreground notification and notificationBuilder exist before
        // startAmapLocation hands that builder to AMap for background location. The cycleRecord
        // thread started next runs this service's run(), which prepares a Looper on it and blocks
        // in Looper.loop.
        startForegroundNotification();

        //启动工作线程
        new Thread(this,"cycleRecord").start();
        //添加广播接收
        registerStateReceiver();
        setupOrientationListener();
        // Asked only from API 23, where WRITE_SETTINGS is no longer granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //  获取权限请求
            PermissionRequest.with(this)
                    .setPermissionListener(settingsPermissionListener)
                    .setTitle(R.string.app_permission_title)
                    .setDeniedTitle(R.string.app_permission_deny)
                    .setDeniedMessage(R.string.app_permission_deny_msg)
                    .setSettingButtonText(R.string.tedpermission_setting)
                    .setPermissions(Manifest.permission.WRITE_SETTINGS)
                    .check();
        }

        //HandlerThread处理录像删除的线程
        cycleThread=new HandlerThread("CycleRecordThread");
        // Cleanup runs on its own looper thread, so deleting files and database rows does not
        // block the main thread or the segment handler.
        cycleThread.start();
        cycleHandler=new Handler(cycleThread.getLooper());
        if (cycleHandler != null ) {
            // First run after 10 seconds. The next delay is 10 seconds while either path is
            // recording and 60 seconds otherwise, and the controller is asked only when the
            // overlay flag was false. Exceptions from the cleanup are swallowed so the reschedule
            // in finally still happens; once cycleThread has quit in onDestroy, posting to its
            // looper runs nothing.
            cycleHandler.postDelayed(new Runnable() {
                @Override
                public void run()  {
                    boolean isRecording = recording;
                    try {
                        // 录像管理,循环录像
                        FileSizeUtils.adjustMaxSpaceAvailable();
                        deleteRecordsAboveLimit();
                    } catch (Exception ignore) {
                    } finally {
                        if (!isRecording && recordController != null) {
                            isRecording = recordController.isRecording();
                        }
                        if (cycleHandler != null ) {
                            cycleHandler.postDelayed(this, isRecording ? 10000 : 60000);
                        }
                    }
                }
            }, 10000);

        }


        // The tasks are always built but scheduled only when power saving is "false"; the timers
        // are non-null here because the fields create them when the service is constructed.
        createSpotTask();
        createAddressTask();
        //定位地址和轨迹(60秒地址1次,5秒轨迹1次)
        if ("false".equalsIgnoreCase(SettingsManager.getInstance().getPowerSave())){
            addressTimer.schedule(addressTask,500,60000);//60秒查询一次详细地址
            spotTimer.schedule(spotTask,500,5000);//5秒查询定位轨迹点置入库..
        }
        // Location waits for the privacy agreement and, here, also for MyApplication to report no
        // current activity; startLocation starts it without that second condition.
        if (!SettingsManager.getInstance().getCheckPrivacy()) {
            return;
        }
        if ("google".equals(SettingsManager.getInstance().getSpeedProvider())) {
            if (MyApplication.getCurrentActivity()==null) {
                startGoogleLocation();
            }
        } else if ("amap".equals(SettingsManager.getInstance().getSpeedProvider())) {
            if (MyApplication.getCurrentActivity()==null) {
                startAmapLocation();
            }
        }
    }

    /**
     * 注销广播、停止线程、定位与定时器
     */
    @Override
    public void onDestroy() {
        // The receiver is unregistered before anything else is torn down, and the static field is
        // cleared.
        unregisterReceiver(sReceiver);
        sReceiver = null;
        // Quitting the looper stops the cleanup loop, because its next postDelayed no longer runs.
        if (cycleThread != null) {
            cycleThread.quit();
        }
        LocationHelper.removeUpdates();
        // The AMap client is stopped, destroyed and nulled, so a later startLocation builds a new
        // one through startAmapLocation.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        if (addressTimer != null) {
            addressTimer.cancel();
            addressTimer = null;
        }
        if (spotTimer != null) {
            spotTimer.cancel();
            spotTimer = null;
        }
    }

    /**
     * 服务被系统杀死后自动重启
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // intent can be null and is not read here, since onCreate does all the setup.
        return START_STICKY;
    }


    /**
     * 任务移除时主动停录+Service停止
     * @param rootIntent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //当app被销毁时执行
        if (recordController!=null){
            // Both paths are stopped: the controller's recording and any overlay segment, whose
            // pending tick is removed so it cannot open a new file after the service stops.
            recordController.stopRecording(false);
        }
        stopCamera();
        if (handler != null) {
            handler.removeCallbacks(segmentTick);
        }
        recording = false;
        this.stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * 工作线程消息循环
     */
    @Override
    public void run() {
        // Looper.prepare throws if the thread already has a looper, hence the check; loop then
        // blocks this thread until its looper quits.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        Looper.loop();
    }




    /**
     * 浮动窗口是否已显示
     */
    public boolean isFloatWindowShown(){
        // True from a successful createFloatView until closeFloatWindow (the return button or the
        // main screen coming back), shutdown, or a power or Bluetooth disconnect clears it.
        return floatWindowShown;
    }





    /**
     * 尝试前置应用到最前端（包含服务级通知与系统差异处理）
     */
    public void returnToApp(){
        // Only brings the app's UI to the front. It returns at once without
        // a controller or when the app process is already in the foreground. The strategy depends
        // on SDK level: 34 and up (35 handled inside), 33, 29 to 32, and older.
        if (recordController ==null){return;}
        if (isAppInForeground(recordController.getContext())){return;}
        Log.d("Recorder", "Android版本: " +  Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // 策略一：需要发送全屏通知，先发后启动
            notifyAndLaunchApi34();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifyAndLaunchApi33();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            notifyAndLaunchApi29();
        } else {
            bringAppToFront();
        }
    }

    /**
     * 判断应用进程是否在前台
     */
    public static boolean isAppInForeground(Context context) {
        // getRunningAppProcesses may return null, which counts as background. A match needs
        // foreground importance and this app's own process name.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(context.getApplicationInfo().processName)) {
                return true;
            }
        }
        return false;
    }

/**
 * The controller supplies the context for the overlay and for returnToApp, and dpToPx casts it to
 * Activity, so the minimize button needs a controller that is an Activity.
 */
public void setRecordController(RecordController recordController){
        this.recordController= recordController;
    }

    //启动定位
    private void startAmapLocation(){
        // These guards repeat the checks in startLocation, so onCreate can call this method
        // directly.
        if (!"amap".equals(SettingsManager.getInstance().getSpeedProvider())){
            return;
        }
        // 隐私合规检查
        if (!SettingsManager.getInstance().getCheckPrivacy()) {
            return;
        }

        // 更新隐私协议状态
        AMapLocationClient.updatePrivacyAgree(this, true);
        AMapLocationClient.updatePrivacyShow(this, true, true);

        // AMap requires the privacy consent state to be set before a client is created, which is
        // why both consent calls come before the constructor.
        try {
            locationClient = new AMapLocationClient(this);
        } catch (Exception e){
            e.printStackTrace();
        }

        // notificationBuilder is set only on API 26 and up, so on older releases AMap gets no
        // foreground notification for background location.
        if (notificationBuilder != null) {
            locationClient.enableBackgroundLocation(notificationId,notificationBuilder.build());
        }
        //初始化定位参数
        locationOption = new AMapLocationClientOption();
        //设置定位监听
        locationClient.setLocationListener(this);
        //设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        locationOption.setInterval(1200);
        //设置定位参数
        if ("amap".equalsIgnoreCase(SettingsManager.getInstance().getReverseGeocode()))
        {
            // The AMap address is requested only when reverse geocoding is set to "amap";
            // onLocationChanged copies getAddress into address either way.
            locationOption.setNeedAddress(true);
        } else {
            locationOption.setNeedAddress(false);
        }
        // GPS is preferred, but a single fix waits at most 1500 ms for it; network requests time
        // out after 2500 ms, and updates arrive every 1200 ms.
        locationOption.setGpsFirst(true);
        //设置单次定位GPS定位超时时间
        locationOption.setGpsFirstTimeout(1500);
        locationOption.setHttpTimeOut(2500);
        locationOption.setSensorEnable(true);
        locationOption.setLocationCacheEnable(true);

        //设置定位参数
        locationClient.setLocationOption(locationOption);
        //启动定位
        locationClient.startLocation();
    }


    private void startGoogleLocation(){
        if (!"google".equals(SettingsManager.getInstance().getSpeedProvider())){
            return;
        }
        LocationHelper.requestLocation(MyApplication.getCurrentActivity(),125 ,1, new LocationHelper.LocationCallback() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes less accurate than 10 m, or faster than 55 m/s (198 km/h), are dropped
                // before any field changes. A fix at 20 m/s becomes speed 72.0 and a stored car
                // speed of 72. Unlike the AMap path, this callback sets neither address nor city.
                if ( location.getAccuracy() > 10.0f ) return;
                if ( location.getSpeed() > 55f) return;
                speed=location.getSpeed()*3.6f;
                SettingsManager.getInstance().setCurrentCarSpeed((int)speed);
                prevLatitude=latitude;
                prevLongitude=longitude;
                longitude=location.getLongitude();
                latitude=location.getLatitude();
                if (prevLatitude==latitude && prevLongitude==longitude){
                    bearing= prevBearing;
                }else{
                    prevBearing=bearing;
                    bearing=location.getBearing();
                }
                if (Double.isNaN(bearing)) bearing=0;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onLastLocation(Location lastLocation) {

            }
        });
    }

    /**
     * Numbers the new segment as the largest xh plus one, or 1 when the query yields
     * Integer.MIN_VALUE; with a largest xh of 41 the segment is row 42 and file <Movies>/42.mp4.
     * The row starts with size 0 and lock '0', and saveThumbnail fills in size and period when the
     * segment closes. The insert goes through execAsync and recording starts right after it.
     */
    private void insertRecordEntry(){
        int maxId = AppDatabase.getInstance().queryInt("select max(xh) maxxh from files", "maxxh");
        recordId = maxId != Integer.MIN_VALUE ? maxId + 1 : 1;
        recordPath = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, recordId + ".mp4");
        AppDatabase.getInstance().execAsync("insert into files(xh,path,size,sj,lock,quality,codec) values(" +
                recordId + ",'" + recordPath + "',0,datetime('now','localtime'),'0','" +
                SettingsManager.getInstance().getVideoQuality() +"','"+SettingsManager.getInstance().getCodec()+ "')");
        CameraWrapper.getInstance().startRecording(recordPath,rotation);
    }


    /**
     * Runs on spotTimer's thread every 5 seconds and writes nothing unless the overlay or the
     * controller is recording. On the overlay path the point belongs to recordId; on the
     * controller path it goes to the row with the largest xh, or to recordId when that query
     * yields Integer.MIN_VALUE or throws.
     */
    private void createSpotTask(){
        //5000毫秒一个轨迹点
        spotTask=new TimerTask() {
            @Override
            public void run() {

                boolean shouldRecord = false;
                try {
                    shouldRecord = (recordController != null && recordController.isRecording());
                } catch (Exception ignore) {}
                if (!recording && !(shouldRecord)) return; //无录像状态

                int xh = recordId;

                if (recording) {
                    xh = recordId;
                } else if (shouldRecord) {
                    try {
                        int maxId = AppDatabase.getInstance().queryInt("select max(xh) maxxh from files", "maxxh");
                        if (maxId != Integer.MIN_VALUE) {
                            xh = maxId;
                        }
                    } catch (Exception ignore) {}
                }

                // The course comes from the last two positions, not from the provider's bearing:
                // moving from (0, 0) to (0, 1) gives 90, and an unchanged position gives 0.
                double course=calculateBearing(prevLatitude, prevLongitude, latitude, longitude);

                // A NaN coordinate would give NaN in calculateBearing, so NaN becomes 0.
                if (Double.isNaN(course)) course=0;
                // A null address is stored as an empty string, and single quotes are doubled so
                // the text stays inside its SQL literal.
                String loc = address == null ? "" : address;
                String sql="insert into spots(xh,longitude,latitude,loc,sj,course) values("+xh+","+longitude+","+latitude+",'"+loc.replace("'", "''")+"',datetime('now','localtime'),"+course+")";
                try {
                    AppDatabase.getInstance().execAsync(sql);
                } catch (Exception ignore) {
                }
            }
        };
    }

    /**
     * Runs on addressTimer's thread every 60 seconds. With provider "false" it does nothing; with
     * AMap it only replaces a null or blank address with the waiting text, since onLocationChanged
     * supplies the real one. Any other provider looks up a cached address and, on a miss, asks the
     * configured reverse geocoder over HTTP.
     */
    private void createAddressTask(){
        //反向地理/地址更新 60秒轮训一次
        addressTask=new TimerTask() {
            @Override
            public void run() {

                if ("false".equalsIgnoreCase(SettingsManager.getInstance().getSpeedProvider())){
                    //定位未开启不处理地址..
                }
                else if ("amap".equalsIgnoreCase(SettingsManager.getInstance().getSpeedProvider())) {
                    if (address==null){
                        address=getResources().getString(R.string.information_location_wait);
                    }
                    else if ("".equalsIgnoreCase(address) || "".equalsIgnoreCase(address.trim())){
                        address=getResources().getString(R.string.information_location_wait);
                    }
                } else {
                    //请求反向地理
                    if (latitude==0 || longitude==0) {//不处理0点
                        // A coordinate of exactly 0 counts as no fix and shows the waiting text
                        // without a lookup.
                        address=getResources().getString(R.string.information_location_wait);
                        return;
                    }
                    String loc;
                    // The cache key is rounded to 4 decimals, about 11 m of latitude: 31.234567
                    // becomes round(312345.67) / 10000 = 31.2346, so nearby fixes share one cached
                    // address.
                    double round_lat= (double) Math.round(latitude*10000)/10000;
                    double round_lon= (double) Math.round(longitude*10000)/10000;
                    String sql="select loc from location where longitude="+round_lon+" and latitude="+round_lat;
                    try {
                        loc= AppDatabase.getInstance().queryString(sql, "loc");
                    }catch(Exception e){
                        loc="";
                    }
                    // A cache hit ends the run. On a miss, or when the query throws, the chosen
                    // service is asked and its callback sets address later on an OkHttp thread; a
                    // reverse geocode setting other than osm, baidu or tencent leaves the address
                    // as it was.
                    if (!"".equalsIgnoreCase(loc)) {
                        address=loc;
                        return;
                    }
                    if ("osm".equalsIgnoreCase(SettingsManager.getInstance().getReverseGeocode())) {
                        //openstreetmap调用
                        String url="https://nominatim.openstreetmap.org/reverse?format=jsonv2&lat="+latitude+"&lon="+longitude;
                        // Nominatim's address object is joined as road, house number and building,
                        // each missing key becoming empty: road "R" with house number "H" and no
                        // building gives "R H".
                        try {
                            HttpClientManager.getInstance().enqueueRequest(url, new okhttp3.Callback() {
                                @Override
                                public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                                    address=getResources().getString(R.string.information_location_wait);
                                }
                                @Override
                                public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                                    String str = response.body().string();
                                    JSONObject json,jsonRoot;
                                    String building,house_number,road;
                                    try {
                                        jsonRoot=new JSONObject(str);
                                        json=jsonRoot.getJSONObject("address");
                                        try {
                                            house_number=json.getString("house_number");//门牌号
                                        }catch (JSONException ex){
                                            house_number="";
                                        }
                                        try{
                                            building=json.getString("building");//建筑
                                        }catch(JSONException ex){
                                            building="";
                                        }
                                        try{
                                            road=json.getString("road");//街道
                                        }catch(JSONException ex){
                                            road="";
                                        }
                                        if ("".equals(house_number)){
                                            address=road+" "+building;
                                        }
                                        else if ("".equals(building)){
                                            address=road+" "+house_number;
                                        }
                                        else {
                                            address = road+" "+house_number +" "+building;
                                        }
                                        // Non-blank results are cached under round_lon and
                                        // round_lat as they were when the request was sent, not at
                                        // the position current when the reply arrives; a blank
                                        // result shows the waiting text and is not cached.
                                        if (!"".equalsIgnoreCase(address.trim())){
                                            String insertSql="insert into location(longitude,latitude,loc) values("+round_lon+","+round_lat+",'"+address.replace("'", "''")+"')";
                                            AppDatabase.getInstance().execAsync(insertSql);
                                        }
                                        if ("".equalsIgnoreCase(address.trim())){
                                            address=getResources().getString(R.string.information_location_wait);
                                        }
                                    }catch (JSONException ex){
                                        address=getResources().getString(R.string.information_location_wait);
                                    }
                                }
                            });
                        } catch (Exception ignore) {
                        }
                    } else if ("baidu".equalsIgnoreCase(SettingsManager.getInstance().getReverseGeocode())) {
                        //百度实时请求地址
                        String url="http://api.map.baidu.com/reverse_geocoding/v3/?ak=YOUR_BAIDU_AK&output=json&coordtype=wgs84ll&location="+latitude+","+longitude;
                        HttpClientManager.getInstance().enqueueRequest(url, new okhttp3.Callback() {
                            @Override
                            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                                address=getResources().getString(R.string.information_location_wait);
                            }
                            @Override
                            public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                                String str = response.body().string();
                                JSONObject json,jsonRoot;
                                try {
                                    jsonRoot=new JSONObject(str);
                                    json=jsonRoot.getJSONObject("result");
                                    // A missing result object or formatted_address throws
                                    // JSONException, which shows the waiting text and caches
                                    // nothing.
                                    address=json.getString("formatted_address");
                                    if (!"".equalsIgnoreCase(address.trim())){
                                        String insertSql="insert into location(longitude,latitude,loc) values("+round_lon+","+round_lat+",'"+address.replace("'", "''")+"')";
                                        AppDatabase.getInstance().execAsync(insertSql);
                                    }
                                    if ("".equalsIgnoreCase(address.trim())){
                                        address=getResources().getString(R.string.information_location_wait);
                                    }
                                }catch (JSONException ex){
                                    address=getResources().getString(R.string.information_location_wait);
                                }
                            }
                        });
                    } else if ("tencent".equalsIgnoreCase(SettingsManager.getInstance().getReverseGeocode())) {
                        //腾讯实时请求地址
                        String url="https://apis.map.qq.com/ws/geocoder/v1/?location="+latitude+","+longitude+"&key=YOUR_TENCENT_KEY&get_poi=0";
                        HttpClientManager.getInstance().enqueueRequest(url, new okhttp3.Callback() {

                            @Override
                            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                                address=getResources().getString(R.string.information_location_wait);
                            }

                            @Override
                            public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                                String str = response.body().string();
                                JSONObject json,jsonRoot;
                                try {
                                    jsonRoot=new JSONObject(str);
                                    json=jsonRoot.getJSONObject("result");
                                    // Handled the same way as the Baidu reply, but reading
                                    // result.address.
                                    address=json.getString("address");
                                    if (!"".equalsIgnoreCase(address.trim())){
                                        String insertSql="insert into location(longitude,latitude,loc) values("+round_lon+","+round_lat+",'"+address.replace("'", "''")+"')";
                                        AppDatabase.getInstance().execAsync(insertSql);
                                    }
                                    if ("".equalsIgnoreCase(address.trim())){
                                        address=getResources().getString(R.string.information_location_wait);
                                    }
                                }catch (JSONException ex){
                                    address=getResources().getString(R.string.information_location_wait);
                                }
                            }
                        });
                    }
                }
            }
        };
    }


    // 全屏通知
    private void showFullScreenNotification(NotificationManager notificationManager) {
        // Creating a channel that already exists only updates it, so every call can repeat this
        // step. The notification always uses id 9999, so each call replaces the previous one; it
        // opens AppMainActivity through its full-screen intent or on a tap, and auto-cancel
        // removes it after a tap even though it is ongoing.
        if (notificationManager == null) return;

        try {
            // 设置通道（Android 8.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "full_screen_channel",
                        "全屏通知",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("用于在后台时将应用切换到前台");
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }

            // 创建PendingIntent
            Intent intent = new Intent(this, AppMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From API 31 a PendingIntent needs an explicit mutability flag; request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent for both notifications and the launch
            // fallback.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 创建通知
            Notification notification = new NotificationCompat.Builder(this, "full_screen_channel").setSmallIcon(notificationIcon()).setContentTitle(getString(R.string.app_name)).setContentText("点击返回应用继续录像").setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM).setFullScreenIntent(pendingIntent, true).setContentIntent(pendingIntent).setAutoCancel(true).setOngoing(true).build();

            notificationManager.notify(9999, notification);
        } catch (Exception e) {
            Log.e("Recorder", "全屏通知发送失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Used when full-screen intents are not allowed: same target and channel settings, but posted
     * under id 9998, not ongoing, and acting only when tapped.
     */
    private void showHighPriorityNotification(NotificationManager notificationManager) {
        if (notificationManager == null) return;

        try {
            // 设置通道（Android 8.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "high_priority_channel",
                        "应用通知",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("用于通知用户返回应用");
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }

            // 创建PendingIntent
            Intent intent = new Intent(this, AppMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, "high_priority_channel")
                    .setSmallIcon(notificationIcon())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("点击返回应用继续录像")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            notificationManager.notify(9998, notification);
        } catch (Exception e) {
            Log.e("Recorder", "高优先级通知发送失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Forward bearing in degrees from start to end on a sphere, 0..360 from atan2 of the east and
     * north parts: due north gives 0, due east along the equator 90, due south 180, and identical
     * points 0.
     */
    private double calculateBearing(double startLat, double startLng, double endLat, double endLng) {
        startLat = startLat*Math.PI / 180;
        endLat = endLat*Math.PI / 180;
        double deltaLng = endLng*Math.PI / 180 - startLng*Math.PI / 180;
        double north = Math.cos(startLat) * Math.sin(endLat) - Math.sin(startLat) * Math.cos(endLat) * Math.cos(deltaLng);
        double east = Math.cos(endLat) * Math.sin(deltaLng);
        // Adding 360 before the modulo moves atan2's range of -180 to 180 into 0 to 360, so a
        // westward result of -90 becomes 270.
        return (Math.atan2(east, north) * 180 / Math.PI + 360) % 360;
    }
    private int notificationIcon() {
        return R.drawable.notificationicon;
    }
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id is the current time modulo 10000, so a clock ending in ...12345 gives 2345.
            // The low-importance channel is created before the builder refers to it.
            notificationId = (int) (System.currentTimeMillis() % 10000);
            NotificationChannel notificationChannel = new NotificationChannel("im_channel_id", "System", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new Notification.Builder(this, "im_channel_id")
                    .setSmallIcon(notificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(getString(R.string.service_name));
            // On API 26 and up startForegroundCompat adds a service type where the release needs
            // one; older releases call startForeground directly, and notificationBuilder stays
            // null there.
            startForegroundCompat(notificationId, notificationBuilder.build());
        } else {
            notificationId = (int) (System.currentTimeMillis() % 10000);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(notificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.service_name))
                    .setWhen(System.currentTimeMillis());

            startForeground(notificationId, builder.build());
        }
    }
    /**
     * Starts AppMainActivity in a new task, reusing an existing instance through CLEAR_TOP and
     * SINGLE_TOP. If startActivity throws, the same launch is tried once more through a
     * PendingIntent sent from this service; failures of both are only logged.
     */
    private void launchAppActivity() {
        try {
            Intent intent = new Intent(this, AppMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityOptions options = ActivityOptions.makeBasic();
                startActivity(intent, options.toBundle());
            } else {
                startActivity(intent);
            }

        } catch (Exception e) {
            Log.e("Recorder", "Activity启动失败: " + e.getMessage());
            e.printStackTrace();

            // 如果直接启动Activity失败，尝试使用PendingIntent
            try {
                Intent intent = new Intent(this, AppMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                pendingIntent.send();
            } catch (Exception ex) {
                Log.e("Recorder", "PendingIntent发送失败: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
    /**
     * Ends the current segment even when the overlay is gone, but opens the next file and re-arms
     * the tick only while the overlay is shown; a tick after the window closed therefore closes
     * the last segment without starting another.
     */
    private void rotateSegment() {
        if (!this.recording) {
            return;
        }
        //停止
        stopCamera();
        //浮动窗口是否显示
        if (!isFloatWindowShown()) {
            return;
        }
        insertRecordEntry();
        handler.postDelayed(segmentTick, SettingsManager.getInstance().getMaxSinglePeriodMS());
    }

    /**
     * The camera is stopped before saveThumbnail runs on this same thread, so the file is complete
     * when its size and frame are read.
     */
    private void stopCamera() {
        CameraWrapper.getInstance().stopRecording();
        saveThumbnail(recordId);
    }

    /**
     * Polls every 20 ms until EventManager stops running or the timeout passes, so 2000 ms allows
     * about 100 polls; an interrupt ends the wait early. Shutdown calls it after asking the
     * controller to stop.
     */
    private static void waitWhileCameraRunning(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (!EventManager.getInstance().isRunning()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignore) {
                break;
            }
        }
    }

    /**
     * Reposts through startForegroundCompat with the same id, which replaces the running
     * foreground notification; below API 26 notificationBuilder is null and nothing changes.
     */
    private void updateNotificationText(String text) {
        if (notificationBuilder == null) return;
        notificationBuilder.setContentText(text);
        Notification notification = notificationBuilder.build();
        startForegroundCompat(notificationId, notification);
    }
    /**
     * The thumbnail and index file are removed first. The rows in files and spots are deleted only
     * once the video is gone, so a video that cannot be deleted keeps its row. The video is the
     * row's path (a compressed file after compression), or <Movies>/<xh>.mp4 when it has none.
     */
    private void deleteRecord(String xh) {
        //录像文件以及db记录删除
        String recordFilePath = DatabaseUtils.stringForQuery(AppDatabase.getInstance().getDb(), "select ifnull(max(path),'') from files where xh=?", new String[]{xh});
        // ifnull(max(path),'') turns a missing row or a null path into '', which then falls back
        // to the default <Movies>/<xh>.mp4.
        if (recordFilePath.isEmpty()) recordFilePath = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, xh+".mp4");
        String recordScreenShotPath = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh+".jpg");
        File recordFile = new File(recordFilePath); // 选择一个文件
        File recordScreenShotFile = new File(recordScreenShotPath); // 选择一个文件

        // 删除录像的截图
        recordScreenShotFile.delete();

        // 删除录像
        VideoRepair.deleteIndexFile(recordFilePath);
        boolean ok = recordFile.delete();
        // A file that was already missing counts as deleted, so its rows are still removed.
        if (ok || !recordFile.exists()) {
            try{
                // Rows are removed with direct execSQL on the cleanup thread, not execAsync, so
                // the next size sum in deleteRecordsAboveLimit already excludes them; the database
                // is reopened first if it was closed.
                if (!AppDatabase.getInstance().getDb().isOpen()) {
                    AppDatabase.getInstance().initDatabase();
                }
                AppDatabase.getInstance().getDb().execSQL("delete from files where xh="+xh);
                AppDatabase.getInstance().getDb().execSQL("delete from spots where xh="+xh);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        Log.v("PowerListenerService", "删除录像 xh=" + xh + " 文件删除成功=" + ok);
    }
    /**
     * Deletes at most 200 recordings per run: the oldest unlocked rows by sj first, then, if still
     * over the limit, the oldest locked ones. Each loop stops when no candidate is left. A row
     * whose file cannot be deleted stays, so the same xh can be picked again until the cap is
     * reached.
     */
    private void deleteRecordsAboveLimit() {
        try {
            BigInteger fileAreaLimit = SettingsManager.getInstance().getMaxSpaceAvailableInByte();
            long usedBefore = getUsedStorage();
            Log.d("PowerListenerService", "deleteRecordWhenAboveLimit开始: 使用=" + usedBefore + "B, 上限=" + fileAreaLimit + "B");

            int deletedCount = 0;
            while (deletedCount < 200 && isOverStorageLimit(fileAreaLimit)) {
                // Rows whose size is null are never chosen; rows created by insertRecordEntry
                // start at size 0 and are therefore candidates.
                String xh = AppDatabase.getInstance().queryString("select xh from files where lock='0' and size is not null order by sj asc limit 0,1", "xh");
                if (xh == null || xh.isEmpty()) break;
                deleteRecord(xh);
                deletedCount++;
            }
            while (deletedCount < 200 && isOverStorageLimit(fileAreaLimit)) {
                String xh = AppDatabase.getInstance().queryString("select xh from files where lock='1' and size is not null order by sj asc limit 0,1", "xh");
                if (xh == null || xh.isEmpty()) break;
                deleteRecord(xh);
                deletedCount++;
            }

            long usedAfter = getUsedStorage();
            Log.d("PowerListenerService", "deleteRecordWhenAboveLimit结束: 本次删除" + deletedCount + "条, 当前使用=" + usedAfter + "B, 上限=" + fileAreaLimit + "B");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isOverStorageLimit(BigInteger fileAreaLimit) {
        // Used space is the summed files.size, compared in bytes against the limit; a total equal
        // to the limit counts as within it.
        BigInteger usedStorage = BigInteger.valueOf(getUsedStorage());
        return usedStorage.compareTo(fileAreaLimit) > 0;
    }

    private long getUsedStorage() {
        // The size column is summed as a float, and a negative result counts as 0 bytes.
        float usedStorage = AppDatabase.getInstance().queryFloat("select sum(size) totalsum from files", "totalsum");
        if(usedStorage<0){
            return 0;
        }
        return (long)usedStorage;
    }

    /**
     * 展示前台通知
     * @param id 通知ID
     * @param notification 通知
     */
    private void startForegroundCompat(int id, Notification notification) {
        // On API 34 and up the camera type is tried first and special use second; on API 33 the
        // camera type is tried, then no type. Failures are logged and not rethrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(
                        id,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                );
            } catch (Throwable t) {
                Log.w("PowerListenerService", "startForeground(camera) failed: " + t.getMessage());
                try {
                    startForeground(
                            id,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    );
                } catch (Throwable t2) {
                    Log.w("PowerListenerService", "startForeground(specialUse) failed: " + t2.getMessage());
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                startForeground(
                        id,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                );
            } catch (Throwable t) {
                Log.w("PowerListenerService", "startForeground(camera) failed: " + t.getMessage());
                // 失败时尝试不带类型
                try {
                    startForeground(id, notification);
                } catch (Throwable t2) {
                    Log.w("PowerListenerService", "startForeground failed: " + t2.getMessage());
                }
            }
        } else {
            startForeground(id, notification);
        }
    }

    /**
     * Each action splits on isFloatWindowShown: with the overlay shown the service starts or stops
     * its own segments and updates the toolbar, otherwise it drives recordController. Power and
     * Bluetooth actions act only when autoRecordIncludes accepts "power", "off" or "bluetooth",
     * and a Bluetooth event counts only for a device whose name matches the configured one,
     * ignoring case.
     */
    private void registerStateReceiver() {
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Without the overlay the controller is asked to stop and the receiver waits up to
                // 2 seconds for EventManager to stop running; with it the segment is closed and
                // both flags cleared, while the window stays attached.
                if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    if (!isFloatWindowShown()) {
                        if (recordController != null) {
                            recordController.stopRecording(false);
                        }
                        waitWhileCameraRunning(2000);
                        return;
                    } else {
                        stopCamera();
                        if (handler != null) handler.removeCallbacks(segmentTick);
                        recording = false;
                        floatWindowShown = false;
                        // recordButton is non-null here because floatWindowShown is set only after
                        // the window is built.
                        recordButton.setBackgroundResource(R.drawable.icon_menu_record);
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Screen off stops controller recording; overlay segments keep going.
                    if (recordController == null) return;
                    recordController.stopRecording(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // 亮屏时不处理
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    if (recordController == null) return;
                    // Unlocking the device resumes controller recording only when auto-record
                    // includes "true".
                    if (SettingsManager.getInstance().autoRecordIncludes("true")) {
                        recordController.resumeRecording();
                    }
                } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    // Mirrors the record button: the camera switch is disabled, a row and file are
                    // created, the tick is armed and the notification text changes. An overlay
                    // that is already recording is left alone.
                    if (isFloatWindowShown()) {
                        if (!SettingsManager.getInstance().autoRecordIncludes("power")) return;
                        if (recording) return;
                        cameraButton.setEnabled(false);
                        cameraButton.setAlpha(0.3f);
                        insertRecordEntry();
                        handler.postDelayed(segmentTick, SettingsManager.getInstance().getMaxSinglePeriodMS());
                        recording = true;
                        recordButton.setBackgroundResource(R.drawable.icon_menu_stop);
                        updateNotificationText(getString(R.string.service_power_on_recording));
                    } else {
                        if (!SettingsManager.getInstance().autoRecordIncludes("power")) return;
                        // The app is brought forward before starting, and the notification text
                        // changes even when the controller is already recording.
                        returnToApp();
                        if (recordController == null) return;
                        updateNotificationText(getString(R.string.service_power_on_recording));
                        if (recordController.isRecording()) return;
                        recordController.startRecording();
                    }
                } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    // With "off" enabled, unplugging ends the segment and removes the overlay
                    // altogether, so later events take the controller path; without the overlay
                    // the controller is stopped with true.
                    if (isFloatWindowShown()) {
                        if (!SettingsManager.getInstance().autoRecordIncludes("off")) return;
                        stopCamera();
                        handler.removeCallbacks(segmentTick);
                        recording = false;
                        floatWindowShown=false;
                        removeFloatView();
                        recordButton.setBackgroundResource(R.drawable.icon_menu_record);
                        updateNotificationText(getString(R.string.service_name));
                    } else {
                        if (!SettingsManager.getInstance().autoRecordIncludes("off")) return;
                        if (recordController == null) return;
                        updateNotificationText(getString(R.string.service_name));
                        recordController.stopRecording(true);
                    }
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    if (isFloatWindowShown()) {
                        if (!SettingsManager.getInstance().autoRecordIncludes("bluetooth")) return;

                        // getName can return null, and equalsIgnoreCase(null) is false, so such a
                        // device is ignored.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (!SettingsManager.getInstance().getBluetooth().equalsIgnoreCase(device.getName())) return;
                        if (recording) return;
                        cameraButton.setEnabled(false);
                        cameraButton.setAlpha(0.3f);
                        insertRecordEntry();
                        handler.postDelayed(segmentTick, SettingsManager.getInstance().getMaxSinglePeriodMS());
                        recording = true;
                        recordButton.setBackgroundResource(R.drawable.icon_menu_stop);
                        updateNotificationText(getString(R.string.service_bluetooth_recording));
                    } else {
                        if (!SettingsManager.getInstance().autoRecordIncludes("bluetooth")) return;

                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (!SettingsManager.getInstance().getBluetooth().equalsIgnoreCase(device.getName())) return;

                        returnToApp();
                        if (recordController == null) return;
                        updateNotificationText(getString(R.string.service_bluetooth_recording));
                        if (recordController.isRecording()) return;
                        recordController.startRecording();
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    if (isFloatWindowShown()) {
                        if (!SettingsManager.getInstance().autoRecordIncludes("bluetooth")) return;

                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (!SettingsManager.getInstance().getBluetooth().equalsIgnoreCase(device.getName())) return;

                        // A disconnect of the configured device closes the overlay exactly as
                        // unplugging power does.
                        stopCamera();
                        handler.removeCallbacks(segmentTick);
                        recording = false;
                        floatWindowShown = false;
                        removeFloatView();
                        recordButton.setBackgroundResource(R.drawable.icon_menu_record);
                        updateNotificationText(getString(R.string.service_name));
                    } else {
                        if (!SettingsManager.getInstance().autoRecordIncludes("bluetooth")) return;
                        // 检查蓝牙设备是否为配置的设备

                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (!SettingsManager.getInstance().getBluetooth().equalsIgnoreCase(device.getName())) return;
                        if (recordController == null) return;
                        updateNotificationText(getString(R.string.service_name));
                        recordController.stopRecording(true);
                    }
                }
            }
        };
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        iFilter.addAction(Intent.ACTION_USER_PRESENT);
        iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        iFilter.addAction(Intent.ACTION_SHUTDOWN);
        iFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        iFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered in code because screen on and off broadcasts are delivered only to receivers
        // registered at runtime.
        registerReceiver(sReceiver, iFilter);
    }

    /**
     * Runs the work directly on the calling thread; the Runnable is never posted anywhere. It
     * writes the file's size and its period, the seconds between the row's sj and now, so sj
     * 10:00:00 and now 10:01:30 give 90. It then saves a 400x225 JPEG at quality 80 to
     * <Pictures>/<xh>.jpg, always reading <Movies>/<xh>.mp4 rather than the row's path.
     */
    private void saveThumbnail(int xh) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long videoSize;
                String videoPath = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, xh+".mp4");
                File videoFile = new File(videoPath);
                if (videoFile.exists() && videoFile.isFile()) {
                    videoSize = videoFile.length();
                } else {
                    videoSize = 0L;
                }
                // A missing video still updates the row, with size 0. The input stream is opened
                // before the output, so a missing video throws FileNotFoundException before any
                // jpg file is created.
                AppDatabase.getInstance().execAsync("update files set size="+videoSize+",period=strftime('%s',datetime('now','localtime'))-strftime('%s',sj) where xh="+xh);

                // 保存缩略图
                try (FileInputStream fis = new FileInputStream(new File(videoPath).getAbsolutePath());
                     FileOutputStream fos = new FileOutputStream(new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh+".jpg")))) {
                    Bitmap origin = null;
                    Bitmap bitmap = null;
                    // 点播录像截图
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(fis.getFD());
                    origin = retriever.getFrameAtTime();
                    // 缩略图渲染：400x225
                    bitmap = BitmapUtils.scaleBitmap(origin, 400, 225);
                    // 本地存储
                    if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.release();
                    }
                    fos.flush();
                    // Both bitmaps are recycled once the JPEG is written, releasing their pixel
                    // memory at once; when scaling gives null, no thumbnail bytes are written.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    if (origin != null && !origin.isRecycled()) {
                        origin.recycle();
                    }
                } catch (FileNotFoundException e) { // 没有录像时捕捉 java.io.FileNotFoundException: No such file or directory
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                }

            }
        };
        runnable.run();
    }
/**
 * Needs the privacy agreement. Readings snap to four ranges 20 or 40 degrees wide: a reading of 80
 * counts as 90 and sets rotation 180, while 45 falls in no range, leaves rotation unchanged and
 * treats the buttons as upright.
 */
private void setupOrientationListener() {
        // 同意隐私协议后才启用方向监听
        if (!SettingsManager.getInstance().getCheckPrivacy()) {
            return;
        }

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return; //手机平放时，检测不到有效的角度
                }
                //可以根据不同角度检测处理，这里只检测四个角度的改变
                if (orientation > 350 || orientation < 10) { //0度
                    rotation = 90;
                    orientation = 0;
                } else if (orientation > 70 && orientation < 110) { //90度
                    rotation = 180;
                    orientation = 90;
                } else if (orientation > 170 && orientation < 190) { //180度
                    rotation = 270;
                    orientation = 180;
                } else if (orientation > 250 && orientation < 290) { //270度
                    rotation = 0;
                    orientation = 270;
                } else {
                    orientation = 0;
                }
                // Buttons are rotated only when the snapped angle changes; before the overlay is
                // built they are null and rotateView skips them.
                if (orientation != lastOrientation) {
                    lastOrientation = orientation;
                    rotateView(cameraButton, orientation);
                    rotateView(muteButton, orientation);
                    rotateView(recordButton, orientation);
                    rotateView(lockButton, orientation);
                    rotateView(minButton, orientation);
                    rotateView(returnButton, orientation);
                }
            }
        };
        // Without a usable sensor the listener stays disabled, the buttons stay upright and
        // rotation stays 0.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }
private void rotateView(ImageView view, int orientation) {
        if (view == null) {
            return;
        }
        // 90 and 270 are swapped so the icons turn against the device; with the device at 90 they
        // turn by 270.
        if(orientation==90){ orientation=270;}
        else if(orientation==270){ orientation=90;}

        // Equal start and end angles with fillAfter apply the rotation at once and keep it after
        // the animation ends.
        RotateAnimation animation = new RotateAnimation(orientation, orientation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) recordController).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Scales by densityDpi over 160 in integer arithmetic, dropping any fraction: 168 dp at
        // 320 dpi gives 336 px.
        return dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }
    /**
     * Moves this package's first running task to the front with MOVE_TASK_WITH_HOME and reports
     * whether one was found. Any exception, such as a missing permission, is logged and gives
     * false.
     */
    private boolean bringTaskToFront() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // 获取所有运行中的任务
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);

            for (ActivityManager.RunningTaskInfo task : taskList) {
                if (task.topActivity != null &&
                        task.topActivity.getPackageName().equals(getPackageName())) {
                    Log.d("Recorder", "找到任务，尝试移到前台: " + task.id);
                    am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("Recorder", "moveTaskToFront失败: " + e.getMessage());
        }
        return false;
    }
    /**
     * API 35: the task is moved directly first. Without notification permission the activity is
     * launched; otherwise a full-screen notification is posted when allowed, else a high-priority
     * one, and the task move is retried once after 300 ms instead of launching the activity.
     */
    private void notifyAndLaunchApi35() {
        //  先尝试直接移到前台
        if (bringTaskToFront()) {
            return;
        }

        //  检查通知权限
        if (!canPostNotifications()) {
            launchAppActivity();
            return;
        }

        //  发送全屏通知
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null && notificationManager.canUseFullScreenIntent()) {
            showFullScreenNotification(notificationManager);
        } else {
            showHighPriorityNotification(notificationManager);
        }

        // 延迟重试移到前台
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                bringTaskToFront();
            }
        }, 300);
    }
    /**
     * API 34: the same notification choice as API 35 but without the first task move, followed by
     * launchAppActivity after 500 ms on the main looper.
     */
    private void notifyAndLaunchApi34() {
        Log.d("Recorder", "使用Android 14+策略, SDK: " + Build.VERSION.SDK_INT );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            notifyAndLaunchApi35();
            return;
        }

        //  检查通知权限
        if (!canPostNotifications()) {
            launchAppActivity();
            return;
        }

        //  发送全屏通知
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null && notificationManager.canUseFullScreenIntent()) {
            showFullScreenNotification(notificationManager);
        } else {
            showHighPriorityNotification(notificationManager);
        }

        // 延迟启动
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                launchAppActivity();
            }
        }, 500);
    }
    /**
     * API 33 posts the full-screen notification without checking canUseFullScreenIntent, then
     * launches after 500 ms.
     */
    private void notifyAndLaunchApi33() {
        // 对于Android 13，检查通知权限
        if (!canPostNotifications()) {
            launchAppActivity();
            return;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // 发送全屏通知
        showFullScreenNotification(notificationManager);

        // 延迟启动
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                launchAppActivity();
            }
        }, 500);
    }
    /**
     * Below API 33 no notification permission is checked; the notification is posted and the
     * activity launched 500 ms later.
     */
    private void notifyAndLaunchApi29() {
        // 对于Android 10-12，尝试发送全屏通知
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // 发送全屏通知
        showFullScreenNotification(notificationManager);

        // 延迟执行，确保通知已发送
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                launchAppActivity();
            }
        }, 500); // 延迟500ms
    }
    /**
     * Below API 29 the first task whose top activity is in this package is moved to the front;
     * when none is found the activity is launched.
     */
    private void bringAppToFront() {
        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.topActivity.getPackageName().equals(getPackageName())) {
                // 找到我们的任务，将其移到前台
                am.moveTaskToFront(task.id, 0);
                return;
            }
        }
        launchAppActivity();
    }
    /**
     * POST_NOTIFICATIONS is a runtime permission from API 33; earlier releases always allow
     * posting.
     */
    private boolean canPostNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * AMap fixes skip the accuracy and speed filters of the Google path, and they replace address
     * and city on every update with whatever the fix carries, empty values included.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        speed = amapLocation.getSpeed() * 3.6f;
        SettingsManager.getInstance().setCurrentCarSpeed((int) (speed));
        prevLatitude = latitude;
        prevLongitude = longitude;
        longitude = amapLocation.getLongitude();
        latitude = amapLocation.getLatitude();
        if (prevLatitude == latitude && prevLongitude == longitude) {
            bearing = prevBearing;
        } else {
            prevBearing = bearing;
            bearing = amapLocation.getBearing();
        }
        if (Double.isNaN(bearing)) bearing = 0;
        address = amapLocation.getAddress();
        city = amapLocation.getCity();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change restarts the preview on the current surface.
        CameraWrapper.getInstance().stopPreview();
        CameraWrapper.getInstance().startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraWrapper.getInstance().setScreenPort(true);
        // Camera 0 is opened in portrait mode each time the overlay's surface is created, and
        // surfaceDestroyed releases it again.
        CameraWrapper.getInstance().setCameraId(0).openCamera(previewSurface);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // 窗口关闭时释放相机, 主界面预览与下一个窗口才能再打开它
        CameraWrapper.getInstance().releaseCamera();
    }




    /**
     * Drags the overlay by adding each move's raw screen delta to floatParams.x and y; with CENTER
     * gravity these are offsets from the screen centre. Moving from (100, 200) to (130, 190)
     * shifts the window 30 px right and 10 px up. Returning true keeps the event stream coming to
     * this listener.
     */
    private class DragTouchListener implements View.OnTouchListener {
        private int startX;
        private int startY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = (int) event.getRawX();
                    startY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int newX = (int) event.getRawX();
                    int newY = (int) event.getRawY();
                    int devX = newX - startX;
                    int devY = newY - startY;
                    // The start point advances after every move, so each delta covers only the
                    // last step and the offsets do not compound.
                    startX = newX;
                    startY = newY;
                    floatParams.x = floatParams.x + devX;
                    floatParams.y = floatParams.y + devY;
                    windowManager.updateViewLayout(v, floatParams);
                    break;
            }
            return true;
        }
    }
}
