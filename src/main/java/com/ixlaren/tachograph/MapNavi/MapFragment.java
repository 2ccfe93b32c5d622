/*
 * Hosts two stacked map surfaces, a plain map view and a navigation view, and switches which one
 * is visible while keeping both in step with the SettingsManager values for compass mode, traffic,
 * day/night style and electronic-dog cruise. onCreateView inflates and configures both views, and
 * only when the privacy flag is set does it apply the navigation options, start cruise mode and
 * build the sensor listener. onResume registers the sensors, refreshes the orientation fields and
 * reapplies every style through refreshMapStyle. The sensor callback writes the shared degrees
 * field, which feeds the custom compass and, in "auto" compass mode at low speed, the camera
 * bearing in both moveCamera methods. The resumed and naviViewPaused flags gate camera moves and
 * keep the navigation view's pause and resume calls paired; the host must be AppMainActivity
 * because several methods cast the activity to it.
 */
package com.ixlaren.tachograph.MapNavi;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.ThemedFragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.AimlessModeListener;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.enums.AimLessMode;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.CoordinateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import app.camera.SettingsManager;

/**
 * Registered as the navigation view's listener in onCreateView, so the view's events arrive here;
 * only onNaviCancel does any work, and the other callbacks are empty.
 */
public class MapFragment extends ThemedFragment implements AMapNaviViewListener {

    /**
     * Null until onCreateView runs, which is why most methods null-check it before use.
     */
    private TextureMapView mapView = null;
    /**
     * Custom compass used in place of the SDK compass. Its visibility is set by navi_config,
     * refreshMapStyle, showMapView and switchToNaviView, and the sensor listener feeds its heading
     * through setVal.
     */
    private CompassView compass;
    private AMapNaviView naviView;

    /**
     * Rotated only through setCarRotation, so it stays null and unusable until onCreateView has
     * run.
     */
    private ImageView carIcon;

    /**
     * When true, both moveCamera methods force tilt and bearing to 0 whatever the compass setting
     * is, which keeps the map north-up and flat.
     */
    public boolean northFixed = false;

    //传感器相关
    private SensorManager sensorManager;
    /**
     * Created by initSensors only when the privacy flag is set; while it is null, onResume skips
     * sensor registration and the compass never gets a heading.
     */
    private SensorEventListener sensorEventListener;
    /**
     * Last heading in the range 0..360 after the landscape offset. The sensor callback writes it,
     * and the moveCamera methods read it as the bearing below 3 m/s in "auto" mode.
     */
    private double degrees;
    /**
     * Holds the result of registering the magnetic sensor in onResume; while it is false, tapping
     * the compass shows the no-magnet toast.
     */
    private boolean sensorAvailable = false;

    //为true时不显示指南针
    public boolean paintInVisible = true;

    /**
     * Refreshed by updateDisplayInfo on resume and on configuration change; together with rotation
     * it decides the landscape offset added to the azimuth.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private int rotation = 0;

    //巡航监听, 每次只登记一个, 销毁时移除
    private AimlessModeListener aimlessModeListener;

    /**
     * Copies an asset into the app's internal files directory on first use and returns the copy's
     * absolute path. Later calls find the file and return at once without rewriting it, so
     * refreshMapStyle can call this on every resume cheaply. The whole stream is read into one
     * buffer sized by available(), and the file is written in a single write.
     */
    public static String getAssetFilePath(Context context, String assetFileName) {

        FileOutputStream fos = null;
        InputStream is = null;
        String path = null;
        try {
            // 获取内部存储的路径
            path = context.getFilesDir().getAbsolutePath();

            File outfile = new File(path + "/" + assetFileName);

            // If the copy already exists it is reused as it is, so changes to the asset do not
            // reach a device that already has the file.
            if (outfile.exists()) {
                return path + "/" + assetFileName;
            }

            // 获取assets目录存放的assetFileName文件的输入流
            is = context.getAssets().open("" + assetFileName);

            // 获取输入流中文件的大小
            int length = is.available();

            // 创建byte数组，用于存放数据
            byte[] buffer = new byte[length];

            // 将数据写入到byte数组中
            is.read(buffer);
            // Creates the file just before writing; the output stream would also create it.
            outfile.createNewFile();
            fos = new FileOutputStream(outfile);
            fos.write(buffer);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes both streams whether the copy succeeded or not; a failure while closing is
            // only printed.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns the expected path even after an IOException, so callers pass it to the style
        // options without knowing whether the file was written.
        return path + "/" + assetFileName;
    }


    //导航View是否已暂停
    private boolean naviViewPaused = false;

    /**
     * 停止导航
     *
     */
    private void stopNaviEngine() {
        // Returns quietly when the fragment is detached. Any Throwable from the SDK is caught so
        // that callers such as onNaviCancel can still go on to restore the activity's views.
        try {
            if (getActivity() == null) return;
            AMapNavi aMapNavi = AMapNavi.getInstance(getActivity());
            aMapNavi.stopNavi();
        } catch (Throwable t) {
            new StringBuilder().append("stopNaviEngine: ").append(t.getMessage());
        }
    }

    /**
     * 更新屏幕方向和旋转信息
     */
    private void updateDisplayInfo() {
        // When the fragment is detached, the previous orientation and rotation are kept.
        if (getActivity() == null) return;
        mOrientation = getResources().getConfiguration().orientation;
        try {
            // If reading the rotation throws, the last known rotation value stays in place.
            rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        } catch (Exception e) {
            new StringBuilder().append("Failed to get display rotation: ").append(e.getMessage());
        }
    }

    /**
     * 导航配置
     */
    private AMapNaviViewOptions navi_config(AMapNaviViewOptions viewOptions) {
        // Mutates and returns the same options object. Callers must still pass it to
        // setViewOptions, as onCreateView and refreshMapStyle do, for the changes to take effect.
        viewOptions.setAfterRouteAutoGray(true);                 //导航结束后是否自动黑屏
        // The electronic-dog setting is compared with "true" case-sensitively here, unlike the AR
        // mode check below, which ignores case.
        viewOptions.setCameraInfoUpdateEnabled("true".equals(SettingsManager.getInstance().getElectronicDog()) ? true : false);            //是否更新摄像头信息
        Bitmap carBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_icon_car_small, null);
        viewOptions.setCarBitmap(carBitmap);               //设置导航小车图标
        // Any AR mode value other than "true" or "false" leaves the layout visibility as the
        // options object already had it.
        if ("false".equalsIgnoreCase(SettingsManager.getInstance().getARMode())) {
            viewOptions.setLayoutVisible(true); //是否显示整个界面
        } else if ("true".equalsIgnoreCase(SettingsManager.getInstance().getARMode())) {
            viewOptions.setLayoutVisible(false); //是否显示整个界面
        }
        viewOptions.setScreenAlwaysBright(false);              //导航过程中屏幕是否一直亮着
        // This false is overwritten at the traffic-layer call below, which uses the traffic
        // setting; the later call is the one that takes effect.
        viewOptions.setTrafficLayerEnabled(false);       //导航过程中是否显示实时路况图层
        viewOptions.setAutoDisplayOverview(false);  //是否全览模式自动显示

        viewOptions.setTrafficLine("true".equals(SettingsManager.getInstance().getMapShowTraffic()) ? true : false);
        viewOptions.setTrafficBarEnabled("true".equals(SettingsManager.getInstance().getMapShowTraffic()) ? true : false);
        viewOptions.setTrafficLayerEnabled("true".equals(SettingsManager.getInstance().getMapShowTraffic()) ? true : false);
        // The compass shows only when paintInVisible is false and the setting is "true" or "auto".
        // For example, setting "auto" with paintInVisible false gives visible, while setting
        // "false" always gives hidden.
        boolean showCompass = "true".equals(SettingsManager.getInstance().getCompass()) && !paintInVisible ? true : false;
        // 设置指南针是否显示 “auto” 只有翻转 “true” 一直显示 “false” 隐藏不显示
        if ("auto".equals(SettingsManager.getInstance().getCompass())) {
            if (!paintInVisible)
                showCompass = true;
        }
        // The SDK's own compass is always turned off, and the custom CompassView shown or hidden
        // above stands in for it.
        viewOptions.setCompassEnabled(false);
        //自定义指南针控件
        if (compass != null) {
            if (showCompass) {
                compass.setVisibility(View.VISIBLE);
            } else {
                compass.setVisibility(View.GONE);
            }
        }
        viewOptions.setCameraBubbleShow("true".equals(SettingsManager.getInstance().getElectronicDog()) ? true : false);            //是否在电子眼提示信息处显示摄像头提示小气泡
        viewOptions.setTrafficInfoUpdateEnabled("true".equals(SettingsManager.getInstance().getElectronicDog()) ? true : false);   //是否在路线详情处显示交通路况信息
        viewOptions.setAutoChangeZoom(true);             //是否自动放大地图
        viewOptions.setAutoLockCar(true);                //是否进行车标自动锁定
        viewOptions.setLeaderLineEnabled(Color.GRAY);               //引导线颜色

        // Tilt is 40 only for the "auto" compass setting, compared ignoring case; every other
        // value gives a flat 0.
        int tilt = 0;
        if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getCompass()))
            tilt=40;
        viewOptions.setTilt(tilt); //地图视角：地图自动缩放时，在此基础上倾斜俯视角



        // The day/night choice is applied only on API 23 and later; on older devices the options
        // keep whatever night state they already had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UiModeManager mUiModeManager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
            // "day" turns off night mode. "night" loads the custom style file copied from assets.
            // "auto" follows the system UI night mode, and any other system state, or an unknown
            // setting, changes nothing.
            if ("day".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
                viewOptions.setNaviNight(false);
            } else if ("night".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
                viewOptions.setCustomMapStylePath(getAssetFilePath(getContext(), "style.data"));
            } else if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
                if (mUiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                    viewOptions.setCustomMapStylePath(getAssetFilePath(getContext(), "style.data"));
                } else if (mUiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_NO) {
                    viewOptions.setNaviNight(false);
                }
            }
        }

        return viewOptions;
    }


    /**
     * 巡航模式
     */
    private void setupAimlessMode() {
        // Starts cruise mode with camera and special-road detection plus voice when the
        // electronic-dog setting is "true", and stops it otherwise. SDK exceptions are only
        // printed, so the rest of the caller's setup still runs.
        try {
            AMapNavi.getInstance(getActivity()).setUseInnerVoice(true);
            if ("true".equals(SettingsManager.getInstance().getElectronicDog()) ? true : false) {
                // Removes the listener registered by the previous call before adding a new one.
                // Because refreshMapStyle calls this on every resume, this keeps only one cruise
                // listener registered at a time.
                AMapNavi.getInstance(getActivity()).removeAimlessModeListener(aimlessModeListener);
                // Every callback of this listener is empty, so the cruise updates it receives are
                // not used by this class.
                AMapNavi.getInstance(getActivity()).addAimlessModeListener(aimlessModeListener = new AimlessModeListener() {

                    @Override
                    public void onUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

                    }

                    @Override
                    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

                    }

                    @Override
                    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

                    }

                    @Override
                    public void onUpdateAimlessModeElecCameraInfo(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

                    }

                });
                AMapNavi.getInstance(getActivity()).startAimlessMode(AimLessMode.CAMERA_AND_SPECIALROAD_DETECTED);//开始巡航
                AMapNavi.getInstance(getActivity()).startSpeak();//开始语音播报
            } else {
                AMapNavi.getInstance(getActivity()).stopAimlessMode();
            }

            AMapNavi.getInstance(getActivity()).setUseInnerVoice(true);//使用内部语音
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }



    /**
     * 停止导航
     */
    public void stopNavigation() {
        // Stops guidance, restores the activity's views, then starts or stops cruise to match the
        // activity's stopping state. setCruiseStandstill does nothing while the navigation view is
        // still visible, and this method does not hide that view itself.
        stopNaviEngine();
        ((AppMainActivity) getActivity()).showViews();
        setCruiseStandstill(((AppMainActivity) getActivity()).isStopping());
        ((AppMainActivity) getActivity()).bindMapTouchListener();
    }

    /**
     * 显示导航的View
     */
    public void showNaviView() {
        ((AppMainActivity) getActivity()).switchToArMode();

        // Resumes the navigation view first if setCruiseStandstill had paused it, then shows it
        // and forces its built-in layout hidden, whatever the AR mode setting says.
        if (naviView != null) {
            if (naviViewPaused) {
                naviView.onResume();
                naviViewPaused = false;
            }
            naviView.setVisibility(View.VISIBLE);
            AMapNaviViewOptions options = naviView.getViewOptions();
            options.setLayoutVisible(false); // 设置是否显示整个界面
            naviView.setViewOptions(options);
        }

        try {
            // GPS start failures are ignored, so the navigation view is shown even without
            // location updates.
            AMapNavi.getInstance(getActivity()).startGPS();
        } catch (Exception e) {

        }

        if (mapView != null) {
            mapView.setVisibility(View.GONE);
        }

        ((AppMainActivity) getActivity()).cancelScreenOffTimer();
        ((AppMainActivity) getActivity()).initTimer();
    }

    /**
     * True between onResume and onPause. refreshMapStyle and both camera moves return early while
     * it is false.
     */
    private boolean resumed = false;

    /**
     * 显示地图的View
     */
    public void showMapView() {
        ((AppMainActivity) getActivity()).switchToNavigatorMode();

        // Makes the compass visible unconditionally, unlike refreshMapStyle and navi_config, which
        // follow the compass setting and paintInVisible.
        if (naviView != null) {
            naviView.setVisibility(View.GONE);
        }
        if (mapView != null) {
            mapView.setVisibility(View.VISIBLE);
        }
        if (compass != null) {
            compass.setVisibility(View.VISIBLE);
        }
        ((AppMainActivity) getActivity()).initTimer();
        ((AppMainActivity) getActivity()).startScreenOffTimer();
    }

    /**
     * @Description: 打开导航的View（比showNaviView轻量级，仅是将导航的View显示出来，不改变别处代码设置）
     */
    public void switchToNaviView() {
        // Shows the navigation view the way showNaviView does, but without switching the activity
        // to AR mode or changing the view options, and it also hides the compass.
        if (naviView != null) {
            if (naviViewPaused) {
                naviView.onResume();
                naviViewPaused = false;
            }
            naviView.setVisibility(View.VISIBLE);
        }

        try {
            AMapNavi.getInstance(getActivity()).startGPS();
        } catch (Exception e) {

        }

        if (mapView != null) {
            mapView.setVisibility(View.GONE);
        }
        if (compass != null) {
            compass.setVisibility(View.GONE);
        }

        ((AppMainActivity) getActivity()).cancelScreenOffTimer();
        ((AppMainActivity) getActivity()).initTimer();
    }

    /**
     * 导航Navi的View
     */
    public AMapNaviView getAMapNaviView() {
        return naviView;
    }

    /**
     * 车辆所在位置点标志
     */
    public ImageView getCarIcon() {
        return carIcon;
    }

    /**
     * 指南针
     */
    public CompassView getCompass() {
        return compass;
    }

    /**
     * 地图的View
     */
    public TextureMapView getMapView() {
        return mapView;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps mOrientation and rotation current so the compass offset follows the device as it
        // turns.
        updateDisplayInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        //隐私合规
        if (SettingsManager.getInstance().getCheckPrivacy()) {
            MapsInitializer.updatePrivacyShow(getActivity(), true, true);
            MapsInitializer.updatePrivacyAgree(getActivity(), true);
        }

        mapView = v.findViewById(R.id.mapView);

        // Forwards the creation lifecycle to the map view, together with the saved state, before
        // getMap is used on the lines below.
        mapView.onCreate(savedInstanceState);

        //开启交通图和室内地图
        mapView.getMap().setTrafficEnabled("true".equals(SettingsManager.getInstance().getMapShowTraffic()) ? true : false);//开启交通图
        mapView.getMap().showIndoorMap(true);
        // Any device language other than Chinese falls back to English; for example "fr" gives
        // "en".
        String language = getResources().getConfiguration().locale.getLanguage();
        Locale locale = new Locale("zh");
        if (language.equals(locale.getLanguage())) {
            mapView.getMap().setMapLanguage("zh_cn");//中文
        } else {
            mapView.getMap().setMapLanguage("en");//英文
        }
        carIcon = v.findViewById(R.id.myLocation);
        if (SettingsManager.getInstance().getCheckPrivacy()) {
            NaviSetting.updatePrivacyShow(getActivity(), true, true);
            NaviSetting.updatePrivacyAgree(getActivity(), true);
        }


        naviView = v.findViewById(R.id.navi_view);

        if (naviView != null) {
            naviView.setAMapNaviViewListener(this);
        }

        if (naviView != null) {
            naviView.onCreate(savedInstanceState);
        }
        // The options are read here but rebuilt and applied only when the privacy flag is set.
        AMapNaviViewOptions options = naviView.getViewOptions();

        if (SettingsManager.getInstance().getCheckPrivacy()) {
            options = navi_config(options);
            naviView.setViewOptions(options);
        }

        // North-up is used only for the "true" compass setting; "auto" and "false" both keep car-up.
        int naviMode = AMapNaviView.CAR_UP_MODE;

        if ("true".equals(SettingsManager.getInstance().getCompass())) {
            naviMode = AMapNaviView.NORTH_UP_MODE;
        } else if ("auto".equals(SettingsManager.getInstance().getCompass())) {

        }

        if (naviView != null) {
            naviView.setNaviMode(naviMode);
        }

        if (SettingsManager.getInstance().getCheckPrivacy()) {
            initNaviPrivacy();
        }

        // The click handler only reports a missing magnetic sensor; when the sensor registered
        // successfully, a tap does nothing.
        compass = v.findViewById(R.id.cv);

        compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sensorAvailable)
                    Toast.makeText(getActivity(), R.string.mapnavi_compass_no_magnet, Toast.LENGTH_SHORT).show();
            }
        });

        // Only builds the listener. The first registration happens in the onResume that follows
        // onCreateView.
        if (SettingsManager.getInstance().getCheckPrivacy()) {
            initSensors();
        }

        return v;
    }


    @Override
    public void onDestroy() {
        // Tears down both map views, unregisters the sensors and removes the cruise listener so
        // the navigation singleton no longer holds a reference to this fragment's listener.
        super.onDestroy();
        //在onDestroy时执行mapView.onDestroy()，实现地图生命周期管理
        if (naviView != null) {
            naviView.onDestroy();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
        if (aimlessModeListener != null) {
            try {
                AMapNavi.getInstance(getActivity()).removeAimlessModeListener(aimlessModeListener);
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLockMap(boolean isLock) {

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onMapTypeChanged(int i) {

    }

    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    /**
     * Mirrors stopNavigation and also notifies the search fragment when it exists. Exceptions
     * after the engine stop are swallowed so the cancel callback does not throw back into the SDK.
     */
    @Override
    public void onNaviCancel() {
        stopNaviEngine();
        try {
            ((AppMainActivity) getActivity()).showViews();
            setCruiseStandstill(((AppMainActivity) getActivity()).isStopping());
            ((AppMainActivity) getActivity()).bindMapTouchListener();
            if (((AppMainActivity) getActivity()).mapSearchFragment != null)
                ((AppMainActivity) getActivity()).mapSearchFragment.onNaviCancel();
        } catch (Throwable t) {
            new StringBuilder().append("onNaviCancel: ").append(t.getMessage());
        }
    }

    @Override
    public void onNaviMapMode(int i) {

    }

    @Override
    public void onNaviSetting() {

    }

    @Override
    public void onNaviTurnClick() {

    }

    @Override
    public void onNaviViewLoaded() {

    }

    @Override
    public void onNaviViewShowMode(int i) {

    }

    @Override
    public void onNextRoadClick() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first so any camera move or style refresh arriving during the pause is ignored.
        resumed = false;
        // Unregistering here stops compass updates while the fragment is not in the foreground;
        // onResume registers the sensors again.
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener);
        if (mapView == null) return;
        mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void onResume() {
        super.onResume();
        //在onResume时执行mapView.onResume()，实现地图生命周期管理
        if (mapView != null) {
            mapView.onResume();
        }
        // Must be set before refreshMapStyle below, which returns early while resumed is false.
        resumed = true;
        if (sensorManager != null && sensorEventListener != null) {
            // Only the magnetic sensor's registration result is recorded; the accelerometer result
            // is ignored.
            sensorAvailable = sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);// 磁场
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);//加速度
        }
        // Orientation is refreshed before the first sensor events are handled and before the
        // styles are reapplied.
        updateDisplayInfo();
        refreshMapStyle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在onSaveInstanceState时执行mapView.onSaveInstanceState(outState)，实现地图生命周期管理
        if (mapView != null) {
            // Forwards the saved state so the map view can restore itself in onCreate.
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onScanViewButtonClick() {

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        super.initActivityAndWindow();
    }


    /**
     * Does nothing when the view or its map is missing, in which case the listener is never
     * called.
     */
    public void takeMapScreenshot(AMap.OnMapScreenShotListener screenShotListener) {
        if (mapView == null) return;
        if (mapView.getMap() == null) return;
        mapView.getMap().getMapScreenShot(screenShotListener);
    }

    /**
     * Gives the navigation SDK its privacy consent first, then configures cruise mode, which
     * depends on that consent.
     */
    public void initNaviPrivacy() {
        NaviSetting.updatePrivacyShow(getActivity(), true, true); //隐私展示接口,在Navi初始化前调用。
        NaviSetting.updatePrivacyAgree(getActivity(), true); //隐私授权接口,在Navi初始化前调用。

        setupAimlessMode();
    }


    /**
     * The listener keeps the latest accelerometer and magnetometer readings and recomputes the
     * heading on every event from either sensor.
     */
    public void initSensors() {
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        sensorEventListener = new SensorEventListener() {
            // Both arrays start as zeros and are replaced by copies of each event's values, so
            // neither keeps a reference to the event's own array.
            float[] gravity = new float[3]; //用来保存加速度传感器的值
            float[] geomagnetic = new float[3]; //用来保存地磁传感器的值

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    gravity = event.values.clone();//保存加速度传感器的值
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    geomagnetic = event.values.clone();//保存地磁传感器的值
                }
                // This local array named R hides the app resource class R for the rest of the
                // callback.
                float[] R = new float[9];
                float[] values = new float[3];
                //getRotationMatrix()通过加速度传感器和地磁传感器来得到旋转矩阵R(3X3的矩阵数组)
                SensorManager.getRotationMatrix(R, null, gravity, geomagnetic);
                //getOrientation()通过上面的R返回手机此时的旋转角度。值为：values[0(z),1(x),2(y)]
                SensorManager.getOrientation(R, values);
                //将弧度转化为角度
                degrees = (Math.toDegrees(values[0]));
                // The azimuth from getOrientation lies between -180 and 180 degrees. In landscape,
                // 90 is added for ROTATION_90 and 270 for ROTATION_270; portrait and the other
                // rotations use the raw azimuth.
                int aspect = 0;
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (rotation == Surface.ROTATION_90) {
                        aspect = 90; //竖纵偏角
                        degrees = degrees + aspect;
                    } else if (rotation == Surface.ROTATION_270) {
                        aspect = 270;
                        degrees = degrees + aspect;
                    }
                }
                // One subtraction is enough because the largest possible sum is 180 + 270 = 450,
                // which becomes 90. Example: azimuth 150 at ROTATION_270 gives 420, then 60.
                // Negative sums, such as -170 + 90 = -80, become 280, so CompassView gets 0..360.
                if (degrees > 360) degrees -= 360;
                if (degrees < 0) degrees += 360;

                // compass is assigned in onCreateView before initSensors runs, so it exists by the
                // time sensor events arrive.
                compass.setVal((float) degrees);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * 设置车标的旋转角度
     */
    public void setCarRotation(double degrees) {
        // Animates the car icon to an absolute angle instead of adding to its current rotation.
        this.carIcon.animate().rotation((float) degrees);
    }

    public void setCompassVisible(int visibility) {
        this.compass.setVisibility(visibility);
    }

    /**
     * Returns early when the privacy flag is off, when the fragment is detached, or when the
     * navigation view is visible, so cruise and GPS are left alone during guidance. When stopped,
     * it ends cruise and GPS and pauses the navigation view once. When moving, it starts GPS,
     * resumes the view and restarts cruise if the electronic dog is on.
     */
    public void setCruiseStandstill(boolean isStopping) {
        if (SettingsManager.getInstance().getCheckPrivacy() == false) return;
        if (getActivity() == null) return;
        if (isNaviViewVisible()) return;

        try {
            AMapNavi aMapNavi = AMapNavi.getInstance(getActivity());
            if (isStopping) {
                aMapNavi.stopAimlessMode();
                aMapNavi.stopGPS();

                if (naviView != null && naviViewPaused == false) {
                    naviView.onPause();
                    naviViewPaused = true;
                }

            } else {
                aMapNavi.startGPS();

                if (naviView != null && naviViewPaused) {
                    naviView.onResume();
                    naviViewPaused = false;
                }

                if ("true".equals(SettingsManager.getInstance().getElectronicDog()) ? true : false) {
                    aMapNavi.setUseInnerVoice(true);
                    // The cruise listener added by setupAimlessMode is not removed when stopping,
                    // so restarting here needs no new registration.
                    aMapNavi.startAimlessMode(AimLessMode.CAMERA_AND_SPECIALROAD_DETECTED);
                    aMapNavi.startSpeak();
                }
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description: 通过navivView判断当前有没有开启导航
     */
    public boolean isNaviViewVisible() {
        // The navigation view's visibility is what this class uses to tell whether navigation is
        // open.
        if (naviView == null) return false;
        return (naviView.getVisibility() == View.VISIBLE) ? true : false;
    }

    /**
     * 刷新地图样式
     */
    public void refreshMapStyle() {
        // Applies the current settings to both views: the compass, traffic layer and day/night
        // style on the map view, then the navigation options, navigation mode and the same style
        // on the navigation view, and finally the privacy consent and cruise setup. It runs only
        // while resumed and the map view exists.
        if (mapView == null) return;
        if (resumed == false) return;
        if (mapView.getMap() != null) {
            UiSettings settings = mapView.getMap().getUiSettings();
            settings.setZoomControlsEnabled(false);
            boolean showCompass = "true".equals(SettingsManager.getInstance().getCompass()) && !paintInVisible ? true : false;
            // 设置指南针是否显示 “auto” 只有翻转 “true” 一直显示 “false” 隐藏不显示
            if ("auto".equals(SettingsManager.getInstance().getCompass())) {
                if (!paintInVisible)
                    showCompass = true;
            }
            settings.setCompassEnabled(false);
            if (compass != null) {
                if (showCompass) {
                    compass.setVisibility(View.VISIBLE);
                } else {
                    compass.setVisibility(View.GONE);
                }
            }
            mapView.getMap().setTrafficEnabled("true".equals(SettingsManager.getInstance().getMapShowTraffic()) ? true : false);//开启交通图

            getResources().getConfiguration().locale.getLanguage();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                UiModeManager mUiModeManager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
                if ("day".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
                    // "day" switches to the normal map type and turns off any custom style, which
                    // undoes an earlier "night" style.
                    mapView.getMap().setMapType(AMap.MAP_TYPE_NORMAL);
                    mapView.getMap().setCustomMapStyle(new CustomMapStyleOptions().setEnable(false));
                } else if ("night".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
                    mapView.getMap().setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleDataPath(getAssetFilePath(getContext(), "style.data")).   // 设置自定义样式文件
                            setStyleExtraPath(getAssetFilePath(getContext(), "style_extra.data")));          // 设置自定义样式文件
                } else if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
                    if (mUiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                        mapView.getMap().setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleDataPath(getAssetFilePath(getContext(), "style.data")).   // 设置自定义样式文件
                                setStyleExtraPath(getAssetFilePath(getContext(), "style_extra.data")));          // 设置自定义样式文件

                    } else if (mUiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_NO) {
                        mapView.getMap().setMapType(AMap.MAP_TYPE_NORMAL);
                        mapView.getMap().setCustomMapStyle(new CustomMapStyleOptions().setEnable(false));
                    } else if (mUiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_AUTO) {

                    }
                }
            }
        }

        if (naviView != null && naviView.getMap() != null) {
            UiSettings uiSettings = naviView.getMap().getUiSettings();
            uiSettings.setLogoBottomMargin(-50);//隐藏logo
            // Zoom controls stay on for the navigation view, while the map view above keeps them
            // off.
            uiSettings.setZoomControlsEnabled(true);

            AMapNaviViewOptions options = naviView.getViewOptions();
            options = navi_config(options);
            naviView.setViewOptions(options);

            // Uses the same mode rule as onCreateView, so a compass setting changed elsewhere
            // takes effect on the next resume.
            int naviMode = AMapNaviView.CAR_UP_MODE;

            if ("true".equals(SettingsManager.getInstance().getCompass())) {
                naviMode = AMapNaviView.NORTH_UP_MODE;
            } else if ("auto".equals(SettingsManager.getInstance().getCompass())) {

            }
            naviView.setNaviMode(naviMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                UiModeManager mUiModeManager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
                if ("day".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
                    naviView.getMap().setMapType(AMap.MAP_TYPE_NORMAL);
                    naviView.getMap().setCustomMapStyle(new CustomMapStyleOptions().setEnable(false));
                } else if ("night".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
                    naviView.getMap().setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleDataPath(getAssetFilePath(getContext(), "style.data")).   // 设置自定义样式文件
                            setStyleExtraPath(getAssetFilePath(getContext(), "style_extra.data")));          // 设置自定义样式文件
                } else if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
                    if (mUiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                        naviView.getMap().setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleDataPath(getAssetFilePath(getContext(), "style.data")).   // 设置自定义样式文件
                                setStyleExtraPath(getAssetFilePath(getContext(), "style_extra.data")));          // 设置自定义样式文件
                    } else if (mUiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_NO) {
                        naviView.getMap().setMapType(AMap.MAP_TYPE_NORMAL);
                        naviView.getMap().setCustomMapStyle(new CustomMapStyleOptions().setEnable(false));
                    }
                }
            }
        }

        // The styles above have already been applied by this point; only the consent calls and the
        // cruise setup depend on the privacy flag.
        if (SettingsManager.getInstance().getCheckPrivacy() == false) return;
        NaviSetting.updatePrivacyShow(getActivity(), true, true); //隐私展示接口,在Navi初始化前调用。
        NaviSetting.updatePrivacyAgree(getActivity(), true); //隐私授权接口,在Navi初始化前调用。

        setupAimlessMode();

    }


    /**
     * Converts the raw location with CoordinateUtils before moving the camera. Unlike
     * moveCameraToRaw, it does not skip a (0, 0) location.
     */
    public void moveCameraToCorrected(Location location, int zoom) {
        if (mapView == null) return;
        if (resumed == false) return;

        double[] target = CoordinateUtils.transform(location.getLongitude(), location.getLatitude());

        // XXX 高德地图使用的是GCJ02坐标系，因此需要坐标转换
        LatLng latLng = new LatLng(target[1], target[0]);

        int tilt = 0;
        if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getCompass()))
            tilt=40;
        if (northFixed) {
            tilt = 0;
        }
        float bearing = 0;
        if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getCompass())) {
            // In "auto" mode the heading source depends on speed in metres per second. At 3 or
            // more the GPS bearing is used; below that the sensor heading is used, so 2.5 m/s with
            // a compass reading of 280 gives bearing 280.
            if (location.getSpeed() >= 3) {
                bearing = location.getBearing(); //车速大了，开启根据车速的转动角度
            } else {
                bearing = (float) degrees; //车速小了，开启随手机传感器转动
            }
        }
        if (northFixed) {
            bearing = 0;
        }
        // The camera position combines target, zoom, tilt and bearing, and northFixed has already
        // forced tilt and bearing to 0 when it is set.
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, tilt, bearing));

        mapView.getMap().animateCamera(update); // 动画移动地图

    }

    /**
     * Uses the location's coordinates as given, without conversion, for sources that already match
     * the map's coordinate system.
     */
    public void moveCameraToRaw(Location location, int zoom) {
        if (mapView == null) return;
        if (resumed == false) return;

        // 坐标为0时不移动地图
        if ((location.getLatitude() == 0) && (location.getLongitude() == 0))
            return;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        int tilt = 0;
        if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getCompass()))
            tilt=40;
        if (northFixed) {
            tilt = 0;
        }
        float bearing = 0;
        if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getCompass())) {
            if (location.getSpeed() >= 3) {
                bearing = location.getBearing(); //车速大了，开启根据车速的转动角度
            } else {
                bearing = (float) degrees; //车速小了，开启随手机传感器转动
            }
        }
        if (northFixed) {
            bearing = 0;
        }
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, tilt, bearing));

        mapView.getMap().animateCamera(update); // 动画移动地图

    }

}
