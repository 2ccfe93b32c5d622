/*
 * Overlay fragment showing the clock, battery, speed, location and a recording marker. A static
 * battery receiver, registered in onResume and removed in onPause, colours the percent text and
 * feeds the battery icon through static view fields filled in onViewCreated. The host pushes other
 * values in through setClockText, setLocationText, setIsRecordingTextFlick and updateDisplay,
 * which reads speed and display settings from SettingsManager. Most setters assume onViewCreated
 * has run; only setClockTextColor checks for a missing view.
 */
package com.ixlaren.tachograph.TachographUI.component;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ixlaren.tachograph.BatteryIcon.BatteryViewSelf;
import com.ixlaren.tachograph.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import logging.Log;
import app.camera.SettingsManager;

/**
 * 信息显示区
 * 包含项目为:时间 电池电量 车速 位置 录制状态
 */
public final class InformationFragment extends Fragment {

    /*时间控件格式*/
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Static, so the static receiver can reach them; they point at the views of whichever instance
     * ran onViewCreated last.
     */
    private static BatteryViewSelf batteryView = null;
    private static TextView batteryText = null;
    /**
     * One receiver shared by all instances of this fragment; the battery broadcast is sticky, so
     * registering in onResume delivers the current state straight away.
     */
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){
                //获取当前电量
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                //获取手机总电量
                int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                //获取充电状态
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                Log.info("InformationFragment","status"+status);
                // Integer percent of the reported scale: level 45 on scale 50 gives 90; with both
                // extras absent the defaults give 0.
                int percent = (level * 100/total);

                // For 90 the text is "90%", length 3, so the colour covers indices 0 to 1 and the
                // shrink covers index 2.
                SpannableString percentText = new SpannableString(percent + "%");
                if (percent <= 20) {
                    // The colour spans every character but the trailing "%", which is shrunk at
                    // the last setSpan. Up to 20 is red, 21–79 orange, 80 and up green.
                    percentText.setSpan(new ForegroundColorSpan(Color.RED), 0, percentText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (percent > 20 && percent <= 79)
                {
                    percentText.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9800")), 0, percentText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else if (percent > 79){
                    percentText.setSpan(new ForegroundColorSpan(Color.GREEN), 0, percentText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                percentText.setSpan(new RelativeSizeSpan(0.65f), percentText.length() - 1, percentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // When the setting is not "true" the text is left untouched; updateDisplay clears
                // it for "false".
                if ("true".equals(SettingsManager.getInstance().getShowBatteryPercent())){
                    batteryText.setText(percentText);
                }


                // Both branches pass the same percent and differ only in the charging flag; any
                // status other than charging, such as discharging or full, takes the else branch.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    Log.info("InformationFragment","充电中");
                    batteryView.setCharging(true);

                    batteryView.setPower(percent);
                }else{
                    Log.info("InformationFragment","充电完成");
                    batteryView.setCharging(false);
                    batteryView.setPower(percent);
                }


            }

        }
    };

    //各个文字显示控件声明
    private TextView clockText = null;

    public TextView speedText = null;
    public TextView locationText = null;
    public TextView recordingAlert = null;

    /**
     * Untruncated location, kept for the toast shown when the shortened text is tapped.
     */
    private String fullLocation = "";

    /**
     * 刷新状态,在设置修改后调用
     */
    public void updateDisplay() {
        //根据设置显示电量百分比
        // The receiver stays registered (onResume/onPause pair it) so the icon keeps updating;
        // only the percent text is cleared.
        if ("false".equals(SettingsManager.getInstance().getShowBatteryPercent())) {
            batteryText.setText("");
        }
        //节电模式关闭速度显示
        if("true".equals( SettingsManager.getInstance().getPowerSave())) {
            speedText.setText("");
            locationText.setText("");
        }
        //显示速度
        else
        {
            //获取当前速度
            int speed = SettingsManager.getInstance().getCurrentCarSpeed();
            // Only "km" and "mi" are handled; any other unit leaves speedText as it was.
            if ("km".equals( SettingsManager.getInstance().getSpeedUnit())) {
                SpannableString speedstr = new SpannableString(SettingsManager.getInstance().getCurrentCarSpeedText());

                // The text's last four characters are treated as the unit. Speeds up to 60 are
                // green, 61 to 100 orange and above 100 red; for a 7-character text, indices 0 to
                // 2 are coloured and 3 to 6 shrunk. An empty text gets no spans.
                if (speed <= 60 && speedstr.length()!=0) {
                    speedstr.setSpan(new ForegroundColorSpan(Color.GREEN), 0, speedstr.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if (speed > 60 && speed <= 100 && speedstr.length()!=0)
                {
                    speedstr.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9800")), 0, speedstr.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else if (speed > 100 && speedstr.length()!=0){
                    speedstr.setSpan(new ForegroundColorSpan(Color.RED), 0, speedstr.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (speedstr.length()!=0)
                {
                    //缩小单位文字
                    speedstr.setSpan(new RelativeSizeSpan(0.65f), speedstr.length() - 4, speedstr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                speedText.setText(speedstr);
                // setTextSize takes scaled pixels here, so 24 sp follows the user's font scale.
                speedText.setTextSize(24);
            } else if ("mi".equals(SettingsManager.getInstance().getSpeedUnit())) {

                // Speed is converted to miles before the thresholds: 100 gives about 62.1 (orange)
                // and 120 gives about 74.6 (red). Here the unit suffix is the last three
                // characters.
                float miles=0.6213712f*speed;

                            SpannableString speedstr = new SpannableString(SettingsManager.getInstance().getCurrentCarSpeedText());
                if (miles < 37f && speedstr.length()!=0) {
                    speedstr.setSpan(new ForegroundColorSpan(Color.GREEN), 0, speedstr.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if (miles >= 37f &&miles < 74f && speedstr.length()!=0)
                {
                    speedstr.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9800")), 0, speedstr.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else if (miles >=74f && speedstr.length()!=0){
                    speedstr.setSpan(new ForegroundColorSpan(Color.RED), 0, speedstr.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (speedstr.length()!=0)
                {
                    //缩小单位文字
                    speedstr.setSpan(new RelativeSizeSpan(0.65f), speedstr.length() - 3, speedstr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                speedText.setText(speedstr);

                speedText.setTextSize(24);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // it is caught here, and registration in onResume is guarded the same way.
        try {
            getActivity().unregisterReceiver(batteryReceiver);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            getActivity().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clockText = view.findViewById(R.id.clockText);

        // getView() already returns the inflated view at this point, so this matches
        // view.findViewById.
        batteryView =  getView().findViewById(R.id.battery_view);
        batteryText=view.findViewById(R.id.batteryText);

        speedText = view.findViewById(R.id.speedText);
        locationText = view.findViewById(R.id.locationText);

        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //位置被截断时弹出完整位置
                if(locationText.getText().length() >= 3 && locationText.getText().subSequence(   locationText.getText().length() - 3, locationText.getText().length()).equals("..."))
                {
                    // Toast only when the shown text ends in "...", which setLocationText adds
                    // whenever it shortens the location.
                    Toast.makeText(getActivity(), fullLocation, Toast.LENGTH_SHORT).show();
                }
            }
        });

        recordingAlert = view.findViewById(R.id.isRecordingAlert);
    }

    /**
     * 设置时间UI
     * @param now
     */
    public final void setClockText(Date now) {
        if (now == null) {
            return;
        }
        clockText.setText(timeFormat.format(now));
    }
    public void setClockTextColor(int color)
    {
        if (clockText == null)
        {
            return;
        }
        // color is a colour resource id, resolved through the fragment's resources; calls made
        // before onViewCreated are ignored.
        clockText.setTextColor(getResources().getColor(color));
    }

    /**
     * 设置录制状态
     * @param isOn
     */
    public void setIsRecordingTextFlick(final boolean isOn)
    {
        // Posted to the UI thread, so a background timer can call this. Each true call flips
        // visibility, so calling it periodically makes the marker blink, while false hides it at
        // once.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isOn)
                {
                    recordingAlert.setVisibility(View.INVISIBLE);
                }
                else
                {
                    recordingAlert.setVisibility((recordingAlert.getVisibility() == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * 设置地理位置UI
     * @param loc
     */
    public void setLocationText(String loc) {
        fullLocation = loc;

        // A 30-character location shows its first 20 characters plus "..." in landscape; in
        // portrait that result is cut again to 5 plus "...". fullLocation keeps the whole string.
        if (loc.length() > 20)
        {
            loc = loc.substring(0, 20) + "...";
        }
        if("portrait".equals(SettingsManager.getInstance().getOrientation()))
        {
            if(loc.length() > 5)
            {
                loc = loc.substring(0, 5) + "...";
            }
        }
        locationText.setText(loc);
    }

}
