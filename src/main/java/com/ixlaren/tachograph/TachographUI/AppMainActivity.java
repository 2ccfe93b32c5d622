package com.ixlaren.tachograph.TachographUI;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.Services.PowerListenerService;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import app.recording.VideoRepair;
import controller.LocationListenerCallback;

import java.io.IOException;

/**
 * 主界面: 各部分的宿主, 设置页等以 fragment 显示在 settingsPopup 中
 */
public class AppMainActivity extends FragmentActivity implements LocationListenerCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDatabase.getInstance();
        SettingsManager.getInstance();
        VideoRepair.startRepairInBackground();
        setContentView(R.layout.activity_main);
        startPowerService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        showPowerFloatWindow();
    }

    @Override
    protected void onDestroy() {
        powerHandler.removeCallbacks(followPowerService);
        unbindService(powerConnection);
        super.onDestroy();
    }

    /**
     * 编号对应的页面: 0 设置, 1 录像列表, 2 服务器, 3 播放, 5 轨迹, 7 微信; 尚无页面的编号返回 null
     */
    private Fragment newSettingsFragment(int n) {
        switch (n) {
            case 2:
                return new app.ui.ServerInfoFragment();
            default:
                return null;
        }
    }

    /** 在 settingsPopup 中叠加显示编号 n 的页面 */
    public void showSettingsFragment(int n) {
        Fragment fragment = newSettingsFragment(n);
        if (fragment != null && getFragmentManager().findFragmentByTag("settings" + n) == null) {
            getFragmentManager().beginTransaction().add(R.id.settingsPopup, fragment, "settings" + n).commitAllowingStateLoss();
        }
    }

    /** 用编号 n 的页面替换 settingsPopup 中的页面 */
    public void replaceSettingsFragment(int n) {
        Fragment fragment = newSettingsFragment(n);
        if (fragment != null) {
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

    // ---- 后台服务 PowerListenerService: 启动并绑定, 事件录像的回调, 位置同步, 浮动窗口 ----
    private PowerListenerService.ServiceBinder powerBinder;
    /** 熄屏暂停(stopRecording(false))时正在录像, 解锁后 resumeRecording 恢复 */
    private boolean resumeOnUnlock;
    private final Handler powerHandler = new Handler(Looper.getMainLooper());
    private final ServiceConnection powerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            powerBinder = (PowerListenerService.ServiceBinder) service;
            if (powerBinder == null) {
                return;
            }
            powerBinder.getService().setActivity(AppMainActivity.this);
            powerBinder.getService().startLocation();
            powerHandler.post(followPowerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            powerBinder = null;
        }
    };
    /** 每秒把服务的定位结果同步到 latitude/longitude/bearing/v4 */
    private final Runnable followPowerService = new Runnable() {
        @Override
        public void run() {
            if (powerBinder == null) {
                return;
            }
            PowerListenerService service = powerBinder.getService();
            latitude = service.latitude;
            longitude = service.longitude;
            bearing = service.bearing;
            v4 = service.getAddress();
            powerHandler.postDelayed(this, 1000);
        }
    };

    private void startPowerService() {
        Intent intent = new Intent(this, PowerListenerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, powerConnection, Context.BIND_AUTO_CREATE);
    }

    /** 录像中离开界面: 有悬浮窗权限时停止本界面录像, 显示浮动小窗口(可继续录像) */
    private void showPowerFloatWindow() {
        if (powerBinder == null || !isRecording || !Settings.canDrawOverlays(this)) {
            return;
        }
        stopRecording(true);
        powerBinder.showFloatWindow();
        try {
            powerBinder.createFloatView();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public void startRecording() {
        if (!isRecording) {
            toggleRecording();
        }
    }

    @Override
    public void stopRecording(boolean stop) {
        resumeOnUnlock = !stop && (isRecording || resumeOnUnlock);
        if (isRecording) {
            toggleRecording();
        }
    }

    @Override
    public void resumeRecording() {
        if (resumeOnUnlock) {
            resumeOnUnlock = false;
            startRecording();
        }
    }

    // TEMPORARY until issue 5 lands (its recording members replace these)
    public static boolean isRecording;
    public double latitude, longitude, bearing;
    public String v4;
    public void toggleRecording() {
        isRecording = !isRecording;
    }
}
