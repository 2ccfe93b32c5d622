package com.ixlaren.tachograph.TachographUI;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ixlaren.tachograph.R;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import app.ui.SignUtils;
import app.ui.WxApiHelper;
import app.recording.VideoRepair;

/**
 * 主界面: 各部分的宿主, 设置页等以 fragment 显示在 settingsPopup 中
 */
public class AppMainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDatabase.getInstance();
        SettingsManager.getInstance();
        VideoRepair.startRepairInBackground();
        setContentView(R.layout.activity_main);
    }

    /**
     * 编号对应的页面: 0 设置, 1 录像列表, 2 服务器, 3 播放, 5 轨迹, 7 微信; 尚无页面的编号返回 null
     */
    private Fragment newSettingsFragment(int n) {
        switch (n) {
            case 0:
                return new SignUtils();
            case 2:
                return new app.ui.ServerInfoFragment();
            case 7:
                // 微信没有页面: 注册, 不支持时提示
                WxApiHelper.register(this);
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
}
