package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixlaren.tachograph.ToolUtils.MyApplication;

/**
 * 系统 GPS 定位 (SpeedProvider 为 "google" 时使用): 一次只有一个监听
 */
public class LocationHelper {

    public interface LocationCallback {
        void onLocationChanged(Location location);

        void onStatusChanged(String provider, int status, Bundle extras);

        void onLastLocation(Location lastLocation);
    }

    private static LocationManager locationManager;
    private static LocationListener listener;

    /**
     * 请求 GPS 位置更新; activity 为 null (后台服务)时用应用 context.
     * 没有定位权限时有 activity 则申请权限, 本次不开始定位.
     */
    public static synchronized void requestLocation(Activity activity, long minTimeMs, float minDistance, final LocationCallback callback) {
        Context context = activity != null ? activity : MyApplication.getContext();
        if (context == null) {
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (activity != null) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
            return;
        }
        removeUpdates();
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            callback.onLastLocation(last);
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                callback.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistance, listener, Looper.getMainLooper());
        } catch (IllegalArgumentException | SecurityException e) {
            // 设备没有 GPS
            listener = null;
        }
    }

    /**
     * 停止位置更新
     */
    public static synchronized void removeUpdates() {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
        listener = null;
    }
}
