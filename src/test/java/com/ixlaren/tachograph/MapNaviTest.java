/*
 * Exercises the map and navigation parts of AppMainActivity by calling its search fragment's SDK
 * callbacks directly with hand-built search, route and navigation results, so no network answer is
 * needed. start() resets state, grants consent and builds a fresh activity, keeping the controller
 * so tests can pause, resume or destroy it. Helpers build POIs, deliver them as a search result
 * and render list rows. The tests then click through favourites, hand-off to other map apps, route
 * choice, map and AR guidance, trip replay and the compass. Result code 1000 is fed as success and
 * 1804 as failure throughout.
 */
package com.ixlaren.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import app.ui.RouteFragment;

@RunWith(RobolectricTestRunner.class)
public class MapNaviTest {

    private ActivityController<AppMainActivity> controller;
    private AppMainActivity activity;

    @Before
    public void start() throws Exception {
        AppTestSupport.reset();
        // Consent is granted before the activity is built, so these tests run with the privacy
        // agreement accepted.
        SettingsManager.getInstance().setCheckPrivacy(true);
        controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        activity = controller.get();
    }

    private static PoiItem poi(String name, double lat, double lon) {
        // The address is the name followed by "路1号", and the type description has two parts split
        // by ';', of which a row shows only the first.
        PoiItem item = new PoiItem(name, new LatLonPoint(lat, lon), name, name + "路1号");
        item.setTypeDes("餐饮服务;中餐厅");
        return item;
    }

    private void showResults(PoiItem... items) {
        // Wraps the items as one page of size 20 whose total equals the item count, and delivers
        // it with code 1000, as a successful search would.
        activity.mapSearchFragment.onPoiSearched(PoiResult.createPagedResult(new PoiSearch.Query("饭店", ""),
                null, null, null, 20, items.length, new ArrayList<>(Arrays.asList(items))), 1000);
    }

    private View row(int position) {
        // Passes no view to reuse, so each call returns a freshly built and bound row.
        ListView list = activity.findViewById(R.id.search_result_list_view);
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void searchAndFavourites() throws Exception {
        assertNotNull(activity.mapFragment.getMapView());
        ListView list = activity.findViewById(R.id.search_result_list_view);
        // No current position is set yet, so searching only shows the location-failure toast.
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(activity.getString(R.string.map_location_fail), ShadowToast.getTextOfLatestToast());

        // 有位置时搜索发出, 无网络: SDK 以错误结束, 列表不变
        activity.currentLatitude = 30.0;
        activity.currentLongitude = 120.0;
        ((TextView) activity.findViewById(R.id.poi_search_in_maps)).setText("饭店");
        activity.findViewById(R.id.btn_search).performClick();
        // Gives the real search about five seconds (50 rounds of 100 ms), idling the looper each
        // round so its callback can run.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // Failure code 1804 must leave the list hidden with no adapter.
        activity.mapSearchFragment.onPoiSearched(null, 1804);
        assertEquals(View.GONE, list.getVisibility());
        assertNull(list.getAdapter());
        // 成功但没有列表: 同样不显示
        activity.mapSearchFragment.onPoiSearched(PoiResult.createPagedResult(new PoiSearch.Query("饭店", ""),
                null, null, null, 20, 0, null), 1000);
        assertEquals(View.GONE, list.getVisibility());

        // Row distances are measured from this point: the first POI is 0.009 degrees north, about
        // 0.009 × 111.2 km ≈ 1.00 km, shown as "1.00公里".
        activity.latitude = 30.0;
        activity.longitude = 120.0;
        showResults(poi("老王饭店", 30.009, 120.0), poi("小李面馆", 30.02, 120.0));
        View first = row(0);
        assertEquals("老王饭店", text(first, R.id.name));
        assertEquals("餐饮服务", text(first, R.id.type));
        assertEquals("1.00公里", text(first, R.id.distance));
        assertEquals("老王饭店路1号", text(first, R.id.address));

        // 复用第一行的视图显示第二行: 收藏的是第二个地点
        View recycled = list.getAdapter().getView(1, first, list);
        recycled.findViewById(R.id.imgFav).performClick();
        AppTestSupport.awaitDb();
        AppDatabase db = AppDatabase.getInstance();
        assertEquals("小李面馆", db.queryString("select name from favorite", "name"));
        // The second click finds the same place already stored, shows a toast and adds nothing, so
        // the count stays 1.
        recycled.findViewById(R.id.imgFav).performClick();
        assertEquals(activity.getString(R.string.map_favorite_already_exist), ShadowToast.getTextOfLatestToast());
        AppTestSupport.awaitDb();
        assertEquals(1, db.queryInt("select count(*) n from favorite", "n"));

        // The favourites button switches the list to stored favourites; clicking the star there
        // deletes the place, and with none left the list is hidden.
        activity.findViewById(R.id.btn_favorite).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("小李面馆", text(row(0), R.id.name));
        row(0).findViewById(R.id.imgFav).performClick();
        assertEquals(0, db.queryInt("select count(*) n from favorite", "n"));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void withoutConsentSearchAndWalkRouteAskNothingOfTheSdk() throws Exception {
        // 未同意隐私协议 (新进程中 SDK 也未同意): 不能创建搜索, 没有导航引擎
        controller.pause().stop().destroy();
        // The first activity is destroyed before the flags change; then both the app's flag and
        // the SDK's own privacy agreement are set to false, so the new activity has neither.
        SettingsManager.getInstance().setCheckPrivacy(false);
        SettingsManager.getInstance().setTachographUsage("walk");
        ServiceSettings.updatePrivacyAgree(activity, false);
        activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        activity.currentLatitude = 30.0;
        activity.currentLongitude = 120.0;
        activity.findViewById(R.id.btn_search).performClick();
        showResults(poi("老王饭店", 30.1, 120.1));
        ListView pois = activity.findViewById(R.id.search_result_list_view);
        // Picking a POI normally hides the results and shows routes; here both lists must end
        // hidden, so no route list opens.
        pois.performItemClick(row(0), 0, 0);
        assertEquals(View.GONE, pois.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.trip_logic_list_view).getVisibility());
    }

    @Test
    public void handOffToOtherMapApps() {
        // Installing both packages makes their hand-off buttons usable, while imgAmap stays hidden
        // in the row.
        for (String pkg : new String[]{"com.tencent.map", "com.baidu.BaiduMap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        ShadowSettings.setCanDrawOverlays(false);
        activity.latitude = 31.5;
        activity.longitude = 121.5;
        showResults(poi("老王饭店", 30.1, 120.1), poi("小李面馆", 30.2, 120.2));
        View second = row(1);
        assertEquals(View.GONE, second.findViewById(R.id.imgAmap).getVisibility());
        second.findViewById(R.id.imgBaidu).performClick();
        second.findViewById(R.id.imgTencent).performClick();
        String started = "";
        // Drains the started intents newest first into "action data" lines, decoding the data so
        // names compare as plain text. imgBaidu is clicked before imgTencent, so index 0 is the
        // last app opened, 1 its permission request, 2 the first app opened and 3 its permission
        // request.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) started += i.getAction() + " " + Uri.decode(String.valueOf(i.getData())) + "\n";
        // 最近启动的在前: 每次先请求悬浮窗权限, 再打开地图 App
        String[] lines = started.split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[1].startsWith(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION) && lines[1].equals(lines[3]));
        // The first app gets the second POI by name and coordinates as its destination, with
        // "我的位置" as the origin.
        assertTrue(lines[2], lines[2].contains("baidumap://map/direction?origin=我的位置&destination=name:小李面馆|latlng:30.2,120.2&"));
        // The second app gets the destination name and coordinates, and gets the start only as
        // coordinates taken from latitude and longitude (31.5,121.5), never as a named from.
        assertTrue(lines[0], lines[0].contains("&to=小李面馆&tocoord=30.2,120.2&") && lines[0].endsWith("&fromcoord=31.5,121.5") && !lines[0].contains("&from="));
    }

    /**
     * Builds a result with one path of one step whose polyline is read from latLons in latitude
     * and longitude pairs, so the count must be even. Every path is 12345 m with 3 traffic lights,
     * and the query carries the strategy that the rows label.
     */
    private static DriveRouteResult route(int strategy, long seconds, double... latLons) {
        DriveStep step = new DriveStep();
        ArrayList<LatLonPoint> points = new ArrayList<>();
        for (int i = 0; i < latLons.length; i += 2) points.add(new LatLonPoint(latLons[i], latLons[i + 1]));
        step.setPolyline(points);
        DrivePath path = new DrivePath();
        path.setDuration(seconds);
        path.setDistance(12345);
        path.setTotalTrafficlights(3);
        path.setSteps(Collections.singletonList(step));
        DriveRouteResult result = new DriveRouteResult();
        result.setPaths(Collections.singletonList(path));
        result.setDriveQuery(new RouteSearch.DriveRouteQuery(null, strategy, null, null, ""));
        return result;
    }

    @Test
    public void routePlanningAndGuidance() {
        activity.currentLatitude = 30.0;
        activity.currentLongitude = 120.0;
        showResults(poi("老王饭店", 30.1, 120.1));
        ListView pois = activity.findViewById(R.id.search_result_list_view);
        // With a current position set, clicking a POI swaps the result list for the route list.
        pois.performItemClick(row(0), 0, 0);
        ListView routes = activity.findViewById(R.id.trip_logic_list_view);
        assertEquals(View.VISIBLE, routes.getVisibility());
        assertEquals(View.GONE, pois.getVisibility());

        // Two routes and one failure arrive; only successes add rows, and the 45 s route, which
        // arrives second, must be listed as row 0.
        activity.mapSearchFragment.onDriveRouteSearched(route(0, 900, 30, 120, 30.1, 120.1), 1000);
        activity.mapSearchFragment.onDriveRouteSearched(route(4, 45, 30, 120, 30.05, 120.05, 30.1, 120.1), 1000);
        activity.mapSearchFragment.onDriveRouteSearched(null, 1804);
        assertEquals(2, routes.getAdapter().getCount());
        View fastest = routes.getAdapter().getView(0, null, routes);
        // 12345 m shows as "12公里"; strategy 4 is labelled 避开拥堵 and strategy 0 推荐路线, while the 备选路线
        // number follows the row position.
        assertEquals("45秒 | 12公里 | 3个红绿灯", text(fastest, R.id.route_text1));
        assertEquals("备选路线1 | 避开拥堵", text(fastest, R.id.route_text2));
        assertEquals("备选路线2 | 推荐路线", text(routes.getAdapter().getView(1, null, routes), R.id.route_text2));
        routes.performItemClick(fastest, 0, 0);
        assertTrue(activity.routePreviewing);

        fastest.findViewById(R.id.btn_start_navigation).performClick();
        AMapCalcRouteResult failure = new AMapCalcRouteResult();
        failure.setErrorDescription("网络连接失败");
        // A failed calculation shows the SDK's error description unchanged as a toast.
        activity.mapSearchFragment.onCalculateRouteFailure(failure);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());

        // 地图导航
        activity.mapSearchFragment.onCalculateRouteSuccess(new int[]{1});
        // Success leaves preview and shows the navigation view; arriving hides it again and brings
        // back the map view.
        assertFalse(activity.routePreviewing);
        assertTrue(activity.mapFragment.isNaviViewVisible());
        activity.mapSearchFragment.onArriveDestination();
        assertFalse(activity.mapFragment.isNaviViewVisible());
        assertEquals(View.VISIBLE, activity.mapFragment.getMapView().getVisibility());

        // AR 导航: 提示、转向动画、车道, 取消后恢复
        SettingsManager.getInstance().setARMode("true");
        activity.mapSearchFragment.onCalculateRouteSuccess(new int[]{1});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.arGuide).getVisibility());
        NaviInfo info = new NaviInfo();
        // Icon type 2 appears as 左转 in the hint, which is built from the remaining distance and
        // the next road name.
        info.setIconType(2);
        info.setCurStepRetainDistance(80);
        info.setNextRoadName("长江路");
        activity.mapSearchFragment.onNaviInfoUpdate(info);
        assertEquals("80米后左转进入长江路", text(activity.getWindow().getDecorView(), R.id.naviHint));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.turnHint).getVisibility());
        // At 80 m the turn hint shows and at 300 m it hides, so its threshold lies between the
        // two.
        info.setCurStepRetainDistance(300);
        activity.mapSearchFragment.onNaviInfoUpdate(info);
        assertEquals(View.GONE, activity.findViewById(R.id.turnHint).getVisibility());
        AMapLaneInfo lanes = new AMapLaneInfo();
        lanes.laneCount = 3;
        lanes.backgroundLane = new int[]{1, 0, 2};
        lanes.frontLane = new int[]{255, 0, 1};
        activity.mapSearchFragment.showLaneInfo(lanes);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laneView).getVisibility());
        // Three lanes with these background and front values must give five children in laneView.
        assertEquals(5, ((android.view.ViewGroup) activity.findViewById(R.id.laneView)).getChildCount());
        // Cancelling must undo all AR state: the guide and the lanes are hidden and the hint text
        // is emptied.
        activity.mapFragment.onNaviCancel();
        assertFalse(activity.mapFragment.isNaviViewVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.arGuide).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.laneView).getVisibility());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.naviHint));
    }

    @Test
    public void tripReplay() throws Exception {
        AppDatabase db = AppDatabase.getInstance();
        // 11 个点, 每 5 秒向北 0.001 度 (约 111 米)
        for (int i = 0; i <= 10; i++) {
            // Every row belongs to trip 7, each timed 5 s after the one before, so the span is 50
            // s, shown as "00:00:50".
            db.getDb().execSQL("insert into spots(xh,longitude,latitude,loc,sj) values(7,120.0,?,'杭州',?)",
                    new Object[]{30.0 + i * 0.001, String.format("2024-05-01 08:00:%02d", i * 5)});
        }
        db.getDb().execSQL("insert into files(xh,path,period) values(7,'/x/7.mp4',50)");
        // tripIds chooses the trips the route page loads; the files row gives trip 7 a video with
        // period 50.
        RouteFragment.tripIds = "7";
        activity.showSettingsFragment(5);
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Ten steps of 0.001 degrees add up to about 1.113 km, shown as "1.11 Km"; the average is
        // that distance over 50 s, 1.113 × 72 ≈ 80.14 km/h.
        assertEquals("1.11 Km", text(root, R.id.route_total_distance));
        assertEquals("00:00:50", text(root, R.id.route_time));
        assertEquals("80.14 Km/h", text(root, R.id.route_avg_speed));
        // Back must remove the page shown for index 5, found under the tag "settings5".
        root.findViewById(R.id.back_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("settings5"));
    }

    @Test
    @Config(qualifiers = "land")
    public void compassFollowsItsSettingAndSensors() {
        // Compass "false" (the default) hides it; "true" shows it once the map resumes
        View compass = activity.findViewById(R.id.cv);
        assertEquals(View.GONE, compass.getVisibility());
        SettingsManager.getInstance().setCompass("true");
        // pause().resume() applies the new setting without rebuilding the activity.
        controller.pause().resume();
        assertEquals(View.VISIBLE, compass.getVisibility());
        // 90dp at mdpi is 90 px, less than the dial's 40 px margin needs: the first draw still succeeds
        ShadowLooper.idleMainLooper();
        // Drawing onto a bitmap the size of the laid-out view must not throw.
        compass.draw(new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888)));

        // 没有磁力传感器: 注册失败, 点指南针提示
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).setForceListenersToFail(true);
        // Resume is repeated after every sensor change, because registration happens there; with
        // registration forced to fail, clicking the compass shows the no-magnet toast.
        controller.pause().resume();
        compass.performClick();
        assertEquals(activity.getString(R.string.mapnavi_compass_no_magnet), ShadowToast.getTextOfLatestToast());

        shadowOf(sensors).setForceListenersToFail(false);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The rotation is set before resume, so the heading is computed with it.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.pause().resume();
        // 平放, 方位角 -170 度; 横屏 ROTATION_90 加 90 度得 -80, 即 280 度
        double a = Math.toRadians(-170);
        // Gravity straight along z means the device lies flat; the field has a horizontal strength
        // of 30 turned by the angle, plus -40 on the vertical axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                new float[]{(float) (-30 * Math.sin(a)), (float) (30 * Math.cos(a)), -40}).build());
        // The heading must be 280 degrees, give or take half a degree.
        assertEquals(280, activity.mapFragment.getCompass().getVal(), 0.5);
    }
}
