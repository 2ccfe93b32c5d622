/*
 * Shows a recorded route on an AMap map for the trips listed in the static tripIds. After the
 * layout is inflated, onViewCreated sets up the map and queries the spots and files tables for
 * those trips. It writes total distance, total duration and average speed into three text views.
 * It then adds start and end markers, zooms the camera to the route and draws each segment as a
 * polyline coloured by its speed. The lifecycle overrides pass each event on to the map view.
 */
package app.ui;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;

import app.camera.AppDatabase;
import app.camera.SettingsManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class RouteFragment extends Fragment {

    /**
     * Pipe-separated trip numbers such as "3|7", read in onViewCreated and placed as written into
     * SQL IN lists, so each part must be a valid SQL literal.
     */
    public static String tripIds = null;
    private ImageButton backButton;

    private TextureMapView mapView;
    private TextView totalDistanceText;
    private TextView avgSpeedText;
    private TextView timeText;

    /**
     * Accepts the two corners in any order: after the swaps lat1 and lon1 hold the larger values,
     * so coordinateTwo is south-west and coordinateOne north-east. Example: (10, 20) and (30, 5)
     * swap only the latitudes and give south-west (10, 5), north-east (30, 20).
     */
    public static LatLngBounds makeBounds(Double lat1, Double lon1, Double lat2, Double lon2) {
        if(!(lat1 >= lat2)) {
            Double temp = lat1;
            lat1 = lat2;
            lat2 = temp;
        }

        if(!(lon1 >= lon2)) {
            Double temp = lon1;
            lon1 = lon2;
            lon2 = temp;
        }

        LatLng coordinateOne = new LatLng(lat1, lon1);
        LatLng coordinateTwo = new LatLng(lat2, lon2);

        return new LatLngBounds(coordinateTwo, coordinateOne);
    }

    /**
     * Returns time2 minus time1 in whole seconds, negative if time2 is earlier; a null or
     * unparsable value is logged and gives 0, which the polyline loop skips.
     */
    private long secondsBetween(String time1, String time2) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date1 = format.parse(time1);
            Date date2 = format.parse(time2);
            return (date2.getTime() - date1.getTime()) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * In kilometres, so calculateDistance returns kilometres.
     */
    private static double EARTH_RADIUS = 6378.137;

    private static double toRadians(double d) {
        return d * Math.PI / 180d;
    }

    //计算两个经纬度的距离
    public double calculateDistance(double lng1, double lat1, double lng2, double lat2) {
        // Haversine great-circle distance, rounded to four decimal places. Example: lng/lat (0, 0)
        // to (1, 0) gives about 0.0174533 rad, times 6378.137 is 111.3195 km.
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double latDifference = radLat1 - radLat2;
        double lngDifference = toRadians(lng1) - toRadians(lng2);
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(latDifference / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(lngDifference / 2), 2)));
        distance = Math.round(distance * EARTH_RADIUS * 10000) / 10000d;
        return distance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_route, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the map's state in the bundle that onViewCreated later hands to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(R.id.back_button);
        // The host activity must be an AppMainActivity, or the casts throw on click.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppMainActivity)getActivity()).removeSettingsFragment(5);
                ((AppMainActivity)getActivity()).replaceSettingsFragment(1);
            }
        });

        mapView = view.findViewById(R.id.mapView);
        // mapView.onCreate must run before getMap, so the map is set up with any saved state.
        mapView.onCreate(savedInstanceState);
        AMap aMap = mapView.getMap();

        if(aMap != null) {
            UiSettings setting = aMap.getUiSettings();

            setting.setLogoBottomMargin(-50);

            aMap.setMyLocationEnabled(false);

            Resources resources = this.getResources();
            Configuration configuration = resources.getConfiguration();
            Locale locale = configuration.locale;
            String language = locale.getLanguage();
            // Only a Chinese system language picks Chinese map labels; every other locale gets
            // English.
            if (language.equals((new Locale("zh")).getLanguage())) {
                aMap.setMapLanguage("zh_cn");
            } else {
                aMap.setMapLanguage("en");
            }
        }

        totalDistanceText = view.findViewById(R.id.route_total_distance);
        avgSpeedText = view.findViewById(R.id.route_avg_speed);
        timeText = view.findViewById(R.id.route_time);

        // With no trip numbers, the three text views keep their layout text and no route is drawn.
        if(tripIds == null) {
            return;
        }

        // Joins the parts with commas for the IN lists, so "3|7" becomes "3,7" once the trailing
        // comma is cut.
        String[] arrTrip = tripIds.split("\\|");
        String strTrip = "";
        for(int i = 0; i < arrTrip.length; i++) {
            strTrip = strTrip + arrTrip[i] + ",";
        }
        strTrip = strTrip.substring(0, strTrip.length() - 1);
        String sql = "select longitude,latitude,loc,sj from spots where xh in (" + strTrip + ")";
        // Rows come back in the order the database gives them, and the sum and the polylines pair
        // each row with the one before it; longitude and latitude must be Double objects for the
        // casts below to unbox.
        Vector<Hashtable<String, Object>> locations = AppDatabase.getInstance().queryRowsTyped(sql);

        double distance = 0.0f;
        if(locations.size() > 0) {
            for (int i = 1; i < locations.size(); i++) {
                double lng1 = (double) locations.get(i - 1).get("longitude");
                double lat1 = (double) locations.get(i - 1).get("latitude");
                double lng2 = (double) locations.get(i).get("longitude");
                double lat2 = (double) locations.get(i).get("latitude");

                // A pair with any coordinate exactly 0 is left out, so such a row breaks the chain
                // on both sides.
                if(lng1 == 0d || lat1 == 0d || lng2 == 0d || lat2 == 0d) {
                    continue;
                }

                // Example: legs of 0.5 and 0.3456 km sum to 0.8456, which is shown as 0.85 Km
                // after 84.56 is rounded to 85.
                distance += calculateDistance(lng1, lat1, lng2, lat2);
            }
        }
        // Shown with two decimals.
        totalDistanceText.setText((Math.round(distance * 100) / 100d) + " Km");

        sql = "select sum(period) totaltime from files where xh in (" + strTrip + ")";
        // The period column is summed over the same trips and treated as seconds.
        int totalSecond = AppDatabase.getInstance().queryInt(sql, "totaltime");
        // Example: 3725 s gives hour 1, minute 2, second 5, shown as 01:02:05; hours do not wrap
        // at 24.
        int hour   = totalSecond / 3600;
        int minute = (totalSecond % 3600) / 60;
        int second = (totalSecond % 3600) % 60;
        timeText.setText((hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second));

        // Example: 10 km over 1800 s is 20 km/h; with totalSecond 0, the double division gives
        // Infinity or NaN rather than throwing.
        double avgSpeedKmh = distance * 3600 / totalSecond; //单位：km/h
        NumberFormat nf = new DecimalFormat("#0.00");
        // A speed unit other than km or mi leaves the average speed text as laid out.
        if("km".equals(SettingsManager.getInstance().getSpeedUnit())) {
            avgSpeedText.setText(nf.format(avgSpeedKmh) + " Km/h"); //保留2位小数
        } else if("mi".equals(SettingsManager.getInstance().getSpeedUnit())) {
            // 0.6213712096214294 is miles per kilometre, so 20 km/h shows as 12.43 Mi/h.
            avgSpeedText.setText(nf.format(avgSpeedKmh * 0.6213712096214294d) + " Mi/h"); //保留2位小数
        }

        if(locations.size() == 0) {
            return;
        }

        ArrayList<LatLng> latLngs = new ArrayList<>();
        for(int i = 0; i < locations.size(); i++) {
            double longitude = (double) locations.get(i).get("longitude");
            double latitude  = (double) locations.get(i).get("latitude");
            String address   = (String)locations.get(i).get("loc");
            // Zero coordinates are neither plotted nor marked, so if the first or last row has
            // one, its start or end marker is not added.
            if(latitude == 0d || longitude == 0d) {
                continue;
            }

            latLngs.add(new LatLng(latitude, longitude));

            if(i == 0) {
                //添加起点位置点
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title("起点")
                        .snippet(address);
                Marker marker = aMap.addMarker(markerOptions);
                marker.setZIndex(2f);
            }

            if(i == locations.size() - 1) {
                //添加终点位置点
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title("终点")
                        .snippet(address);
                Marker marker = aMap.addMarker(markerOptions);
                marker.setZIndex(2f);
            }
        }

        // No row had usable coordinates, so the bounds and camera steps are not run.
        if(latLngs.size() == 0) {
            return;
        }

        //构建指定区域: 包含轨迹的所有点
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLng : latLngs) boundsBuilder.include(latLng);
        LatLngBounds latLngBounds = boundsBuilder.build();
        //地图缩放到指定区域
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, 10);
        //参数1：定位区域（轨迹）
        //参数2：动画时间
        aMap.animateCamera(update, 1000, null);

        //添加折线覆盖物
        for(int i = 1; i < locations.size(); i++) {
            double lng1 = (double) locations.get(i - 1).get("longitude");
            double lat1 = (double) locations.get(i - 1).get("latitude");
            double lng2 = (double) locations.get(i).get("longitude");
            double lat2 = (double) locations.get(i).get("latitude");

            if(lat1 == 0d || lng1 == 0d || lat2 == 0d || lng2 == 0d) {
                continue;
            }

            // Segment speed needs the time between the two rows' sj values; 0 means equal or
            // unparsable times, and the segment is skipped to avoid dividing by zero.
            long seconds = secondsBetween((String)locations.get(i - 1).get("sj"), (String)locations.get(i).get("sj"));
            if(seconds == 0f) {
                continue;
            }
            // Reuses distance and overwrites the total, which was already displayed. Example: 0.25
            // km in 60 s gives 15 km/h.
            distance      = calculateDistance(lng1, lat1, lng2, lat2);
            double speedKmh = distance / seconds * 3600;

            int color;
            // Below 7 km/h is red, 7 up to 30 is yellow and 30 or more is green; a negative time
            // gap gives a negative speed and so red.
            if(speedKmh < 7) {
                color = Color.RED; //低速,红色
            } else if(speedKmh < 30) {
                color = Color.YELLOW; //中速,黄色
            } else {
                color = Color.GREEN; //高速,绿色
            }

            // Each segment is its own two-point polyline, so it can carry its own colour.
            aMap.addPolyline((new PolylineOptions())
                    .add(new LatLng(lat1, lng1), new LatLng(lat2, lng2))
                    .width(10)
                    .color(color)
                    .geodesic(true));
        }
    }
}
