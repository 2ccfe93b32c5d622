/*
 * Hosts the dashcam main screen: a camera preview with gesture zoom, exposure and tap focus, map
 * and navigation fragments with AR hints, a status area refreshed every second, and settings pages
 * stacked in settingsPopup. onCreate prepares singletons, AMap privacy state, views and the
 * ticker, then asks for privacy consent and starts a background service. Once that service is
 * bound, a one-second loop copies its location into fields used by recording, the map and the
 * status area. Recording is driven by setRecording, which writes one files row per segment and
 * restarts on a timer, while the RecordController methods let the service stop, resume and restart
 * recording.
 */
package com.ixlaren.tachograph.TachographUI;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.services.core.ServiceSettings;
import com.ixlaren.tachograph.DistanceDetect.Classifier;
import com.ixlaren.tachograph.MapNavi.GifView;
import com.ixlaren.tachograph.MapNavi.MapFragment;
import com.ixlaren.tachograph.MapNavi.MapSearchFragment;
import com.ixlaren.tachograph.Privacy.PrivacyPolicyActivity;
import com.ixlaren.tachograph.Privacy.TermsActivity;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.Services.PowerListenerService;
import com.ixlaren.tachograph.TachographUI.component.CameraView;
import com.ixlaren.tachograph.TachographUI.component.DriveWayView;
import com.ixlaren.tachograph.ToolUtils.CoordinateUtils;
import com.ixlaren.tachograph.TachographUI.component.FocusImageView;
import com.ixlaren.tachograph.TachographUI.component.InformationFragment;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import app.guide.GuideOverlay;
import app.recording.VideoRepair;
import app.ui.DateCallback;
import app.ui.AutoMenuFragment;
import app.ui.MenuFragment;
import app.ui.PlayerFragment;
import app.ui.RouteFragment;
import app.ui.SettingsFragment;
import app.ui.TimeTicker;
import app.ui.WxApiHelper;
import controller.RecordController;

import java.io.IOException;
import permission.PermissionListener;
import permission.PermissionRequest;

/**
 * 主界面: 各部分的宿主, 设置页等以 fragment 显示在 settingsPopup 中
 */
public class AppMainActivity extends FragmentActivity implements DateCallback, RecordController {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppDatabase and SettingsManager are obtained first so the settings read below and by the
        // fragments inflated later find them ready.
        AppDatabase.getInstance();
        SettingsManager.getInstance();
        VideoRepair.startRepairInBackground();
        if (SettingsManager.getInstance().getCheckPrivacy()) {
            // 已同意隐私政策: 在创建地图与导航之前打开高德 SDK 的隐私状态
            MapsInitializer.updatePrivacyShow(this, true, true);
            MapsInitializer.updatePrivacyAgree(this, true);
            ServiceSettings.updatePrivacyShow(this, true, true);
            ServiceSettings.updatePrivacyAgree(this, true);
            AMapLocationClient.updatePrivacyShow(this, true, true);
            AMapLocationClient.updatePrivacyAgree(this, true);
            NaviSetting.updatePrivacyShow(this, true, true);
            NaviSetting.updatePrivacyAgree(this, true);
        }
        // Inflating the layout creates the map, search and information fragments that are looked
        // up right after, so those lookups must follow setContentView.
        setContentView(R.layout.activity_main);
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        // 地图已在主界面: 指南针按 Compass 设置显示
        mapFragment.paintInVisible = false;
        mapSearchFragment = (MapSearchFragment) getFragmentManager().findFragmentById(R.id.mapSearchFragment);
        naviHint = findViewById(R.id.naviHint);
        turnHint = findViewById(R.id.turnHint);
        laneView = findViewById(R.id.laneView);
        // Must run before onResume, which calls cameraView.onResume on the field this method
        // assigns.
        initCameraScreen();
        informationFragment = (InformationFragment) getFragmentManager().findFragmentById(R.id.informationFragment);
        TimeTicker.getInstance().addListener(this);
        // TimeTicker is a thread and can be started only once; after a recreate it is already
        // running, so only the listener is re-added.
        if (TimeTicker.getInstance().getState() == Thread.State.NEW) {
            TimeTicker.getInstance().start();
        }
        // Shows either the consent dialog or, when consent is already stored, the first-run guide.
        askPrivacy();
        startPowerService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 回到主界面时关闭录像中离开所开的浮动小窗口
        if (powerBinder != null && powerBinder.getService().isFloatWindowShown()) {
            powerBinder.closeFloatWindow();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while recording hands recording over to the service's float window,
        // under the conditions checked in showPowerFloatWindow.
        showPowerFloatWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    protected void onPause() {
        // Cameras are closed before super.onPause so the device is free while the screen is
        // hidden; cameraView.onResume reopens them.
        cameraView.closeCameras();
        cameraView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Listeners are cleared first so a tick arriving during teardown does not reach this
        // activity's views; the ticker thread itself keeps running.
        TimeTicker.getInstance().clearListeners();
        // Recording stops before the camera threads stop, because stopping queues the files row
        // update on the camera view.
        setRecording(false);
        cameraView.stopAllThreads();
        // Removing the loop before unbinding ensures followPowerService no longer runs once this
        // activity is gone.
        powerHandler.removeCallbacks(followPowerService);
        unbindService(powerConnection);
        super.onDestroy();
    }

    /**
     * 编号对应的页面: 0 设置, 1 录像列表, 2 服务器, 3 播放, 5 轨迹, 7 微信; 尚无页面的编号返回 null
     */
    private Fragment newSettingsFragment(int n) {
        // For example n 4 or 6 falls to default and returns null, so show and replace do nothing
        // for it.
        switch (n) {
            case 0:
                return new SettingsFragment();
            case 1:
                return new app.ui.RecordFragment();
            case 2:
                return new app.ui.ServerInfoFragment();
            case 3:
                return new PlayerFragment();
            case 5:
                return new RouteFragment();
            case 7:
                // 微信没有页面: 注册, 不支持时提示
                WxApiHelper.register(this);
                // This branch runs on every show or replace of 7, even though no page is ever
                // added.
                if (!WxApiHelper.isSupported()) {
                    Toast.makeText(this, R.string.wechat_unavailable, Toast.LENGTH_SHORT).show();
                }
                return null;
            default:
                return null;
        }
    }

    /** 在 settingsPopup 中叠加显示编号 n 的页面 */
    public void showSettingsFragment(int n) {
        Fragment fragment = newSettingsFragment(n);
        // The settings+n tag keeps one instance per page: showing 1 again while settings1 is
        // present is ignored. commitAllowingStateLoss lets this run after state is saved, at the
        // cost of the change not being restored.
        if (fragment != null && getFragmentManager().findFragmentByTag("settings" + n) == null) {
            getFragmentManager().beginTransaction().add(R.id.settingsPopup, fragment, "settings" + n).commitAllowingStateLoss();
        }
    }

    /** 用编号 n 的页面替换 settingsPopup 中的页面 */
    public void replaceSettingsFragment(int n) {
        Fragment fragment = newSettingsFragment(n);
        if (fragment != null) {
            // replace removes every fragment in settingsPopup, including pages added by
            // showSettingsFragment under other tags.
            getFragmentManager().beginTransaction().replace(R.id.settingsPopup, fragment, "settings" + n).commitAllowingStateLoss();
        }
    }

    /** 移除编号 n 的页面 */
    public void removeSettingsFragment(int n) {
        Fragment fragment = getFragmentManager().findFragmentByTag("settings" + n);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /** 播放页 (3) 显示时返回键关闭它, 回到其下的列表 */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().findFragmentByTag("settings3") != null) {
            removeSettingsFragment(3);
        } else {
            super.onBackPressed();
        }
    }

    // ---- 隐私同意、状态信息区与首次引导 ----

    private InformationFragment informationFragment;

    /** 未同意隐私政策时先询问; 同意后 (或早已同意) 显示首次引导 */
    private void askPrivacy() {
        // With consent already stored, the dialog is skipped and only the guide is considered.
        if (SettingsManager.getInstance().getCheckPrivacy()) {
            showGuide();
            return;
        }
        View links = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
        links.findViewById(R.id.privacy_policy_button).setOnClickListener(v -> startActivity(new Intent(this, PrivacyPolicyActivity.class)));
        links.findViewById(R.id.terms_button).setOnClickListener(v -> startActivity(new Intent(this, TermsActivity.class)));
        // Not cancelable, so the dialog ends only through agree, which recreates the activity, or
        // decline, which finishes it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_title)
                .setMessage(R.string.privacy_message)
                .setView(links)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_agree, (dialog, which) -> {
                    SettingsManager.getInstance().setCheckPrivacy(true);
                    // 地图、导航与相机在创建时按同意状态初始化: 重建界面使其生效, 重建后显示首次引导
                    recreate();
                })
                .setNegativeButton(R.string.privacy_decline, (dialog, which) -> finish())
                .show();
    }

    /** 首次打开时逐个介绍主界面上的控件; GuideOverlay 显示时即把 IsFirstOpen 设为 "false" */
    private void showGuide() {
        // Only the exact string true shows the guide; any other value, including null, skips it.
        if (!"true".equals(SettingsManager.getInstance().getIsFirstOpen())) {
            return;
        }
        new GuideOverlay(this)
                .addSkippableStep(new GuideOverlay.Tip(getString(R.string.guide_clock), Gravity.BOTTOM | Gravity.RIGHT, findViewById(R.id.clockText)))
                .addSkippableStep(new GuideOverlay.Tip(getString(R.string.guide_battery), Gravity.BOTTOM | Gravity.LEFT, findViewById(R.id.battery_view)))
                .addSkippableStep(new GuideOverlay.Tip(getString(R.string.guide_speed), Gravity.TOP | Gravity.RIGHT, findViewById(R.id.speedText)))
                .addSkippableStep(new GuideOverlay.Tip(getString(R.string.guide_location), Gravity.TOP | Gravity.CENTER_HORIZONTAL, findViewById(R.id.locationText)))
                .showDialog(false);
    }

    /** TimeTicker 每秒回调: 刷新时间与状态 */
    @Override
    public void onTimeTick(Date date) {
        setClockText(date);
        updateDisplay();
        setIsRecordingTextFlick(isRecording);
    }

    public void setClockText(Date now) {
        informationFragment.setClockText(now);
    }

    /** 按当前设置刷新电量百分比、车速和节电模式 */
    public void updateDisplay() {
        informationFragment.updateDisplay();
    }

    public void setLocationText(String loc) {
        informationFragment.setLocationText(loc);
    }

    /** 录像中反复以 true 调用使提示闪烁, false 隐藏 */
    public void setIsRecordingTextFlick(boolean isOn) {
        informationFragment.setIsRecordingTextFlick(isOn);
    }

    // ---- 地图与导航 (MapFragment 和 MapSearchFragment 在 activity_main 中) ----
    public MapFragment mapFragment;
    public MapSearchFragment mapSearchFragment;
    /** 当前位置与城市: 搜索和路线规划的起点 */
    public double currentLatitude, currentLongitude;
    /**
     * Starts empty and is overwritten with the service's city on each loop pass.
     */
    public String currentCity = "";
    /** 位置: 搜索结果的距离和第三方地图的起点 */
    public double latitude, longitude;
    /** 正在预览规划的路线 */
    public boolean routePreviewing = false;
    private TextView naviHint;
    private GifView turnHint;
    private DriveWayView laneView;
    /**
     * Clearing FLAG_KEEP_SCREEN_ON does not turn the screen off; it only lets the system's normal
     * screen timeout apply again.
     */
    private final Handler screenOffHandler = new Handler(Looper.getMainLooper());
    private final Runnable screenOff = () -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    /** 车辆静止 (车速为 0) */
    public boolean isStopping() { return SettingsManager.getInstance().getCurrentCarSpeed() == 0; }

    /** 导航结束: 地图换下导航画面, 清除 AR 提示 */
    public void showViews() { endNavigation(); restoreMainView(); }
    public void endNavigation() { mapFragment.showMapView(); }
    public void restoreMainView() { naviHint.setText(""); hideTurnHint(); hideLaneInfo(); }

    /** 触摸地图时重新开始熄屏计时 */
    public void bindMapTouchListener() { mapFragment.getMapView().getMap().setOnMapTouchListener(event -> startScreenOffTimer()); }

    /** AR 导航时在画面上显示提示、转向动画和车道, 地图导航时隐藏 */
    public void switchToArMode() { findViewById(R.id.arGuide).setVisibility(View.VISIBLE); }
    public void switchToNavigatorMode() { findViewById(R.id.arGuide).setVisibility(View.GONE); }

    /** 熄屏计时: initTimer 保持常亮, startScreenOffTimer 在 AutoShutdownScreen 设置的时间后允许熄屏 */
    public void initTimer() { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * Cancelling first leaves at most one pending screenOff, so each map touch restarts the full
     * delay; postDelayed reads the setting value as milliseconds.
     */
    public void startScreenOffTimer() { cancelScreenOffTimer(); screenOffHandler.postDelayed(screenOff, SettingsManager.getInstance().getAutoShutdownScreenInteger()); }
    public void cancelScreenOffTimer() { screenOffHandler.removeCallbacks(screenOff); }

    /**
     * Null-tolerant, so callers can pass a polyline that was never drawn.
     */
    public void removePolyline(Polyline polyline) { if (polyline != null) polyline.remove(); }
    public Polyline addPolyline(PolylineOptions options) { return mapFragment.getMapView().getMap().addPolyline(options); }
    public void zoomToBounds(LatLngBounds bounds, int padding) { mapFragment.getMapView().getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding)); }
    /** 交通设施标记画在导航画面上 */
    public void addMarker(MarkerOptions options) { mapFragment.getAMapNaviView().getMap().addMarker(options); }

    /** 菜单: 行车记录仪模式用主菜单 (MenuFragment, tag "menu"), 其它模式用有退出导航键的车载菜单 (AutoMenuFragment, tag "autoMenu") */
    public boolean isMenuMode() { return "tachograph".equalsIgnoreCase(SettingsManager.getInstance().getAppMode()); }
    public void showFullMenu() { showMenu("menu"); }
    public void showCompactMenu() { showMenu("autoMenu"); }
    /**
     * An absent tag does nothing; otherwise both the fragment and its view are made visible.
     */
    private void showMenu(String tag) {
        Fragment menu = getFragmentManager().findFragmentByTag(tag);
        if (menu != null) getFragmentManager().beginTransaction().show(menu).commitAllowingStateLoss();
        // MenuFragment hides its view rather than itself.
        if (menu != null && menu.getView() != null) menu.getView().setVisibility(View.VISIBLE);
    }

    /** 地图导航前按设置重设导航画面 (显示完整的导航界面) */
    public void prepareMapNavi() { mapFragment.refreshMapStyle(); }
    /** 导航开始: 换上有退出导航键的车载菜单 */
    public void onNaviStarted() { showCompactMenu(); }
    public void showMapNavi() { mapFragment.switchToNaviView(); }
    public void showArNavi() { mapFragment.showNaviView(); }

    /** 打开第三方地图前请求悬浮窗权限 */
    public void requestOverlayPermission() {
        // Opens the system settings page for this package only when the permission is missing, and
        // does not wait for the user's choice, so the caller carries on at once.
        if (!Settings.canDrawOverlays(this)) startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
    }

    public void showNaviHint(String text) { naviHint.setText(text); }
    public void showTurnLeftHint() { turnHint.loadLeftTurn(); showTurnHint(); }
    public void showTurnRightHint() { turnHint.loadRightTurn(); showTurnHint(); }
    public void showLeftFrontHint() { turnHint.loadLeftFront(); showTurnHint(); }
    public void showRightFrontHint() { turnHint.loadRightFront(); showTurnHint(); }
    public void showStraightHint() { turnHint.loadStraight(); showTurnHint(); }
    public void showLeftUTurnHint() { turnHint.loadUturnLeft(); showTurnHint(); }
    public void showRightUTurnHint() { turnHint.loadUturnRight(); showTurnHint(); }
    /**
     * invalidate forces a redraw so the animation just loaded appears immediately.
     */
    private void showTurnHint() { turnHint.setVisibility(View.VISIBLE); turnHint.invalidate(); }
    public void hideTurnHint() { turnHint.setVisibility(View.GONE); }
    /**
     * Lanes are updated before the view is shown so stale lanes are never visible.
     */
    public void showLaneInfo(AMapLaneInfo laneInfo) { laneView.updateLanes(laneInfo); laneView.setVisibility(View.VISIBLE); }
    public void hideLaneInfo() { laneView.setVisibility(View.GONE); }

    // ---- 相机画面: 预览、对焦、菜单与录像 ----

    /** 预览画面(CameraView 的 context 就是本 activity) */
    public CameraView cameraView;
    /** 正在录像; 菜单按它切换录像键图标 */
    public static boolean isRecording = false;
    /** 录像时的抓拍状态: 为 true 时录像键只结束抓拍 */
    public boolean capturing = false;
    /** 菜单申请存储权限的请求码 */
    public static final int REQUEST_STORAGE_PERMISSION = 1000;
    /** 当前方向与地址, 与位置 latitude/longitude 一起在拍照时记入 spots */
    public double bearing;
    public String address;
    private FocusImageView focusView;
    private View detectionView;
    private List<Classifier.Recognition> detections = new ArrayList<>();
    /**
     * recordXh, recordPath and recordStartMs describe the segment in progress; the next start
     * overwrites them, so the stop branch copies them into finals first.
     */
    private int recordXh;
    private String recordPath;
    private long recordStartMs;
    private final Handler recordHandler = new Handler(Looper.getMainLooper());
    /** 单段录像到 MaxSinglePeriod 时换下一段 */
    private final Runnable segmentTask = () -> {
        // Stop then start: the stop queues the old row's size update, and the start inserts a new
        // row and reschedules this task, so segments chain until recording is turned off.
        setRecording(false);
        setRecording(true);
    };

    /**
     * 预览手势: 单击显示菜单并在该处对焦; 上/下划放大/缩小 7 级; 右划曝光调高一级, 左划曝光回到亮度设置
     */
    private void initCameraScreen() {
        cameraView = findViewById(R.id.cameraView);
        focusView = findViewById(R.id.focusView);
        // 主菜单(tag "menu")与车载菜单(tag "autoMenu", 先隐藏); 重建时由 FragmentManager 恢复
        if (getFragmentManager().findFragmentByTag("menu") == null) {
            AutoMenuFragment autoMenu = new AutoMenuFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.menuContainer, new MenuFragment(), "menu")
                    .add(R.id.menuContainer, autoMenu, "autoMenu").hide(autoMenu).commit();
        }
        GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The menu type follows AppMode on each tap, and focus is requested at the tap
                // point in view pixels.
                if (isMenuMode()) showFullMenu();
                else showCompactMenu();
                focusAt(new Point((int) e.getX(), (int) e.getY()));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The dominant axis decides the gesture. Screen y grows downward, so a negative
                // velocityY is an upward fling, which zooms in; a positive velocityX is a
                // rightward fling.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY < 0) cameraView.zoomIn();
                    else cameraView.zoomOut();
                } else if (velocityX > 0) {
                    cameraView.raiseExposure();
                } else {
                    cameraView.applyBrightness();
                }
                return true;
            }
        });
        // Always returns true so the view claims every event, including the down event
        // GestureDetector needs to recognise taps and flings.
        cameraView.setOnTouchListener((v, event) -> gestures.onTouchEvent(event) || true);
        // 目标检测的框, 画在预览之上, 不接收触摸
        detectionView = new View(this) {
            // After construction the overlay is inserted just after cameraView in the same parent,
            // so it draws over the preview but under siblings that come later; this one Paint is
            // reused for every box.
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setTextSize(32f);
                for (Classifier.Recognition r : detections) {
                    RectF box = r.getLocation();
                    // 检测在 300x300 的画面上进行, 框按预览大小缩放; 即将碰撞的框为红色
                    float sx = getWidth() / 300f, sy = getHeight() / 300f;
                    // Red only for a time to collision above 0 and at most 1.1 seconds; values of
                    // 0 or below and values above 1.1 stay green.
                    paint.setColor(r.secondsToCollision > 0 && r.secondsToCollision <= 1.1 ? Color.RED : Color.GREEN);
                    // Scaling example: a 1200x900 preview gives sx 4 and sy 3, so a box edge at x
                    // 50 is drawn at 200.
                    canvas.drawRect(box.left * sx, box.top * sy, box.right * sx, box.bottom * sy, paint);
                    // The title sits 4 px above the box's top edge.
                    canvas.drawText(r.getTitle(), box.left * sx, box.top * sy - 4, paint);
                }
            }
        };
        ((ViewGroup) cameraView.getParent()).addView(detectionView, ((ViewGroup) cameraView.getParent()).indexOfChild(cameraView) + 1);
    }

    private void focusAt(Point point) {
        focusView.showAt(point);
        // A new Point is passed so the camera side holds its own object. Both callbacks update
        // focusView: the first by its success flag, the second by the autofocus state, where only
        // FOCUSED_LOCKED counts as success and a missing state shows failure.
        cameraView.setFocusArea(new Point(point), (success, camera) -> {
            if (success) focusView.showSuccess();
            else focusView.showFailure();
        }, new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
                if (state != null && state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) focusView.showSuccess();
                else focusView.showFailure();
            }
        });
    }

    /** 目标检测的结果(工作线程调用); offset 为检测画面横向裁掉的一边宽度, 本画面显示整帧, 不用它 */
    public void refreshOverlay(List<Classifier.Recognition> results, int offset) {
        // Copying here means later changes the caller makes to results cannot alter what is drawn.
        final List<Classifier.Recognition> copy = new ArrayList<>(results);
        runOnUiThread(() -> {
            // The field is swapped only on the UI thread, so onDraw always iterates a complete
            // list.
            detections = copy;
            detectionView.invalidate();
        });
    }

    /** 录像键: 有相机与存储权限(录声音时还要录音权限)才开始录像 */
    public void checkRecordPermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // RecordSound must be the exact string true for the audio permission to be requested.
        if ("true".equals(SettingsManager.getInstance().getRecordSound())) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        PermissionRequest.with(this)
                .setPermissions(permissions.toArray(new String[0]))
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        setRecording(true);
                    }

                    // On denial nothing happens and recording does not start.
                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                    }
                })
                .check();
    }

    /**
     * 开始(true)或停止(false)录像. 开始: 新的 files 行(xh 为最大值加一), 存为 Movies/xh.mp4, 到单段时长换下一段;
     * 停止: 录像器写完文件后记下大小与时长(秒).
     */
    public void setRecording(boolean start) {
        // The segment task is removed on every call, so a pending restart never fires after a
        // manual stop or a new start.
        recordHandler.removeCallbacks(segmentTask);
        // A start while recording or a stop while idle does nothing beyond that removal, so
        // repeated presses have no further effect.
        if (start && !isRecording) {
            int maxXh = AppDatabase.getInstance().queryInt("select max(xh) maxxh from files", "maxxh");
            // Integer.MIN_VALUE from queryInt is treated as an empty table: the first recording
            // gets 1, otherwise a max of 41 gives 42.
            recordXh = maxXh == Integer.MIN_VALUE ? 1 : maxXh + 1;
            recordPath = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, recordXh + ".mp4");
            recordStartMs = System.currentTimeMillis();
            // The row is inserted with size 0 before recording begins and completed when it stops.
            AppDatabase.getInstance().getDb().execSQL("insert into files(xh,path,size,sj,lock,quality,codec,type) values(?,?,0,datetime('now','localtime'),'0',?,?,'video')",
                    new Object[]{recordXh, recordPath, SettingsManager.getInstance().getVideoQuality(), SettingsManager.getInstance().getCodec()});
            cameraView.setSavePath(recordPath);
            cameraView.startRecording();
            isRecording = true;
            // With a period of 300000 ms, for example, the segment task cuts a new file every five
            // minutes.
            recordHandler.postDelayed(segmentTask, SettingsManager.getInstance().getMaxSinglePeriodMS());
        } else if (!start && isRecording) {
            isRecording = false;
            // Copied to finals because the queued update runs later, possibly after a segment
            // restart has already overwritten recordXh and recordPath.
            final int xh = recordXh;
            final File file = new File(recordPath);
            // Whole seconds by integer division: 125400 ms gives 125.
            final long period = (System.currentTimeMillis() - recordStartMs) / 1000;
            cameraView.stopRecording(0, true);
            // 排在停止之后, 在 GL 线程上等录像器写完文件才执行
            cameraView.queueEvent(() -> AppDatabase.getInstance().getDb().execSQL("update files set size=?,period=? where xh=?",
                    new Object[]{file.length(), period, xh}));
        }
    }

    /** 菜单的退出键: 停止录像并关闭主界面 */
    public void stopRecordingAndExit() {
        setRecording(false);
        finish();
    }

    // ---- 后台服务 PowerListenerService: 启动并绑定, 事件录像的回调, 位置同步, 浮动窗口 ----
    private PowerListenerService.ServiceBinder powerBinder;
    /** 熄屏暂停(stopRecording(false))时正在录像, 解锁后 resumeRecording 恢复 */
    private boolean resumeOnUnlock;
    private final Handler powerHandler = new Handler(Looper.getMainLooper());
    private final ServiceConnection powerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is null-checked, then the service gets this activity as its
            // RecordController and the one-second loop starts.
            powerBinder = (PowerListenerService.ServiceBinder) service;
            if (powerBinder == null) {
                return;
            }
            powerBinder.getService().setRecordController(AppMainActivity.this);
            powerHandler.post(followPowerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the binder cleared, the loop's next run returns without reposting, so it stays
            // stopped until a new connection posts it again.
            powerBinder = null;
        }
    };
    /**
     * Makes startLocation run once per activity instance, and only after consent.
     */
    private boolean powerLocationStarted;
    /** 同意隐私政策后开始定位; 每秒把服务的定位结果同步到 latitude/longitude/bearing/address, 地址显示在状态信息区并叠加进录像 */
    private final Runnable followPowerService = new Runnable() {
        @Override
        public void run() {
            if (powerBinder == null) {
                return;
            }
            PowerListenerService service = powerBinder.getService();
            if (!powerLocationStarted && SettingsManager.getInstance().getCheckPrivacy()) {
                powerLocationStarted = true;
                service.startLocation();
            }
            latitude = service.latitude;
            longitude = service.longitude;
            bearing = service.bearing;
            address = service.getAddress();
            currentCity = service.city;
            cameraView.setAddress(address);
            // When PowerSave is the string true the status area's location text is left unchanged;
            // the address still goes to the camera view above.
            if (address != null && !"true".equals(SettingsManager.getInstance().getPowerSave())) {
                setLocationText(address);
            }
            // A latitude or longitude of exactly 0 is taken as no fix yet, and the map is left
            // alone.
            if (latitude != 0 && longitude != 0 && mapFragment != null) {
                // 地图跟随: 高德定位已是 GCJ-02 坐标, 系统定位(WGS-84)需转换
                Location fix = new Location(SettingsManager.getInstance().getSpeedProvider());
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                fix.setBearing((float) bearing);
                // Location speed is in metres per second, so the speed setting is divided by 3.6:
                // 72 becomes 20.
                fix.setSpeed(SettingsManager.getInstance().getCurrentCarSpeed() / 3.6f);
                boolean amap = "amap".equals(SettingsManager.getInstance().getSpeedProvider());
                // transform takes longitude then latitude, and its result is read in the same
                // order, index 0 longitude and index 1 latitude.
                double[] corrected = amap ? new double[]{longitude, latitude} : CoordinateUtils.transform(longitude, latitude);
                currentLongitude = corrected[0];
                currentLatitude = corrected[1];
                // Both moves receive the same fix and 17; the speed provider decides which one is
                // called.
                if (amap) {
                    mapFragment.moveCameraToRaw(fix, 17);
                } else {
                    mapFragment.moveCameraToCorrected(fix, 17);
                }
                mapFragment.setCarRotation(bearing);
            }
            // Rescheduled only at the end of a full pass, so the early return above ends the loop.
            powerHandler.postDelayed(this, 1000);
        }
    };

    private void startPowerService() {
        Intent intent = new Intent(this, PowerListenerService.class);
        // From Android O onward a service the app keeps running in the background must be started
        // with startForegroundService; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Because the service is also started, it keeps running after onDestroy unbinds;
        // BIND_AUTO_CREATE creates it if it is not running yet.
        bindService(intent, powerConnection, Context.BIND_AUTO_CREATE);
    }

    /** 录像中离开界面: 有悬浮窗权限时停止本界面录像, 显示浮动小窗口(可继续录像) */
    private void showPowerFloatWindow() {
        // Requires a bound service, an active recording and overlay permission; otherwise leaving
        // the screen changes nothing.
        if (powerBinder == null || !isRecording || !Settings.canDrawOverlays(this)) {
            return;
        }
        // Passing true clears resumeOnUnlock, so a later resumeRecording will not restart
        // recording here.
        stopRecording(true);
        powerBinder.showFloatWindow();
        try {
            // An IOException from createFloatView is only logged; showFloatWindow has already run
            // by then.
            powerBinder.createFloatView();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Context getContext() {
        // Gives the service this activity as its Context through RecordController.
        return this;
    }

    @Override
    public boolean isRecording() {
        // Reports the static flag, which all instances share.
        return isRecording;
    }

    /** 与录像键相同: 有权限时开始录像 */
    @Override
    public void startRecording() {
        // Goes through the permission check, so recording does not start if permissions are
        // denied.
        if (!isRecording) {
            checkRecordPermission();
        }
    }

    @Override
    public void stopRecording(boolean stop) {
        // Trace: false while recording sets the flag; true always clears it; false while idle
        // keeps an earlier flag, so repeated screen-off calls do not lose it.
        resumeOnUnlock = !stop && (isRecording || resumeOnUnlock);
        setRecording(false);
    }

    @Override
    public void resumeRecording() {
        // The flag is cleared before starting, so one unlock triggers at most one restart.
        if (resumeOnUnlock) {
            resumeOnUnlock = false;
            startRecording();
        }
    }
}
