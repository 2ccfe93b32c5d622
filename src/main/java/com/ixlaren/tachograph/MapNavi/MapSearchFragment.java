/*
 * Lets the user find a destination by keyword search or from saved favorites, preview driving
 * routes to it on the host activity's map, and start navigation with the AMap navigation engine. A
 * search fills poiListView. Picking an item stores selectedPoi and, for car usage, starts five
 * drive-route searches whose results fill the shared routes list, sorted by duration. Tapping a
 * route draws it. Its start button asks the engine to recalculate along sampled waypoints, and the
 * engine's success callback hides the lists and starts GPS navigation. The engine exists only once
 * the stored privacy flag is true.
 */
package com.ixlaren.tachograph.MapNavi;

import android.app.Fragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.enums.IconType;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import app.map.CustomPoiItem;
import app.map.PoiListAdapter;
import prefs.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * One object serves as click listener, POI search listener, route search listener and both
 * navigation listeners, so every callback shares the fields below. Many navigation callbacks are
 * left empty; the ones with bodies mostly forward to AppMainActivity, which owns the map, markers
 * and hint views.
 */
public class MapSearchFragment extends Fragment implements View.OnClickListener, PoiSearch.OnPoiSearchListener,
        AMapNaviListener, AMapNaviViewListener, RouteSearch.OnRouteSearchListener {

    /**
     * Preference key read in onCreateView; a true value there is the only way naviEngine gets
     * created.
     */
    public static String privacyPrefsName = "sp_privacy";
    /**
     * Type filter passed as the second argument of every keyword POI query built in onClick.
     */
    private static String poiTypes = "01|02|03|04|05|06|07|08|09|10|11|12|13|14|15|16|17|18|19|22|97|99";
    private ImageButton searchButton;
    private ImageButton favoriteButton;
    private EditText searchInput;
    private ImageButton drawerSwitch;
    /**
     * Rebuilt from scratch on each search result and each favorites display, and then set on
     * poiListView.
     */
    PoiListAdapter poiAdapter;
    //地图搜索结果
    ListView poiListView;
    //驾车路线列表
    ListView routeListView;
    //导航工具
    AMapNavi naviEngine;
    /**
     * Current rows of poiListView, in the same order, so a click position indexes straight into
     * it; it stays null until the first search or favorites load.
     */
    ArrayList<PoiItem> poiItems;
    /**
     * Destination chosen in the POI list; calculateRoutes reads it as the end point, and
     * startNavigation reads it as the navigation end point.
     */
    PoiItem selectedPoi;
    //路线
    Polyline routePolyline;
    //驾车路线列表
    List<RouteOption> routes = new ArrayList<>();
    /**
     * Adapter over routes; created once in onViewCreated and refreshed after each drive-route
     * result.
     */
    RouteAdapter routeAdapter;
    //路线查询工具
    List<RouteSearch> routeSearches = new ArrayList<>();
    //用户同意了使用声明
    private boolean privacyAgreed = false;

    /**
     * Reads the privacy flag before the view exists, because onViewCreated uses it to decide
     * whether to build the navigation engine.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        privacyAgreed = (boolean) PrefUtils.get(getActivity(), privacyPrefsName, false);
        return inflater.inflate(R.layout.fragment_map_search, container, false);
    }

    /**
     * Wires the search, favorites and back buttons, the two list click handlers and the route
     * adapter; the navigation engine is set up only at the end, after the privacy check.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //主动搜索
        searchButton = view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        //收藏搜索
        favoriteButton = view.findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(this);
        // 搜索输入框
        searchInput = view.findViewById(R.id.poi_search_in_maps);
        //展开搜索结果（poiListView）
        drawerSwitch = view.findViewById(R.id.left_drawer_switch);
        drawerSwitch.setOnClickListener(this);
        //搜索结果
        poiListView = view.findViewById(R.id.search_result_list_view);
        // Choosing a search result or favorite starts route planning to it; which planner runs
        // depends on the usage setting read on each click.
        poiListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing has been searched or loaded yet, so there is no item to pick.
                if (poiItems == null) {
                    return;
                }
                try {
                    //目的地
                    selectedPoi = poiItems.get(position);
                    //设置返回图标
                    drawerSwitch.setImageResource(getResources().getIdentifier("ic_qu_appbar_back", "drawable", getActivity().getPackageName()));
                    //隐藏poiListView
                    poiListView.setVisibility(View.GONE);
                    //搜索路线,只支持汽车，摩托车、自行车、步行
                    if ("car".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage())) {
                        // Car routing goes through RouteSearch, not naviEngine, so it still runs
                        // when the engine was never created.
                        calculateRoutes();
                    } else if (naviEngine == null) {
                        return; // 未同意隐私协议时没有导航引擎, 步行和骑行无法规划
                    } else if ("walk".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage())) {
                        // The engine plans straight from the current position to the destination;
                        // the result comes back through this fragment's engine route callbacks,
                        // and no route list is shown for this mode.
                        naviEngine.calculateWalkRoute(new NaviLatLng(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude()));
                    } else if ("bike".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage())
                            || "motocycle".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage())) {
                        // Bike and the "motocycle" usage value share riding route planning; any
                        // other usage value only hides the list and changes the icon.
                        naviEngine.calculateRideRoute(new NaviLatLng(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude()));
                    }
                } catch (IndexOutOfBoundsException ex) {

                }
            }
        });
        //推荐路线
        routeListView = view.findViewById(R.id.trip_logic_list_view);
        routeListView.setAlpha(0.8f);
        // The adapter is bound once; later route results only mutate routes and notify it.
        routeAdapter = new RouteAdapter();
        routeListView.setAdapter(routeAdapter);
        routeListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click arriving for a row that a newer result has already
                // reshaped.
                if (position >= routes.size())
                    return;
                showRoute(position);
            }
        });

        // Without privacy consent no engine is made, so walk and ride planning and the
        // start-navigation button do nothing.
        if (!privacyAgreed) {
            return;
        }
        try {
            // getInstance can throw the maps AMapException; naviEngine then stays null and every
            // later use is skipped by the null checks.
            naviEngine = AMapNavi.getInstance(getActivity());
        } catch (com.amap.api.maps.AMapException e) {
            e.printStackTrace();
        }
        if (naviEngine == null) {
            return;
        }
        //添加导航监听
        naviEngine.addAMapNaviListener(this);
        // Lets the engine speak its own guidance; onCalculateRouteSuccess sets this again on the
        // instance before navigation starts.
        naviEngine.setUseInnerVoice(true);
    }

    /**
     * Detaches the engine listener so callbacks stop touching views and getActivity after the view
     * is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //视图销毁后不再接收导航回调
        if (naviEngine != null) {
            naviEngine.removeAMapNaviListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // One click handler serves three buttons, chosen by view id.
        int id = view.getId();
        if (id == R.id.btn_search) {
            //判断是否位置准确
            double latitude = ((AppMainActivity) getActivity()).currentLatitude;
            double longitude = ((AppMainActivity) getActivity()).currentLongitude;
            // A zero latitude or longitude is taken as "no location fix yet", so no search is sent
            // and a toast explains why.
            if (latitude == 0 || longitude == 0) {
                Toast.makeText(getActivity(), getResources().getString(R.string.map_location_fail), Toast.LENGTH_SHORT).show();
                return;
            }
            //设置返回按钮
            drawerSwitch.setImageResource(getResources().getIdentifier("ic_qu_appbar_back", "drawable", getActivity().getPackageName()));
            //搜索内容
            String query = searchInput.getText().toString().trim();
            //隐藏键盘
            hideKeyboard(searchInput);
            //开启隐私协议
            if (SettingsManager.getInstance().getCheckPrivacy()) {
                // Marks the privacy dialog as shown and agreed in the search SDK before a
                // PoiSearch is built, only when the privacy-check setting asks for it.
                ServiceSettings.updatePrivacyShow(getActivity(), true, true);
                ServiceSettings.updatePrivacyAgree(getActivity(), true);
            }
            //搜索city，如果提供了，就按照城市搜索,否则全国搜索
            String cityName = "";
            //启用只在当前城市搜索
            if ("true".equals(SettingsManager.getInstance().getCityLimit())) {
                // With the city-limit setting on, the search is keyed to the city the host
                // activity last resolved.
                cityName = ((AppMainActivity) getActivity()).currentCity;
            }
            // Keyword, the fixed type filter and the city (empty unless city limit is on) define
            // the query.
            PoiSearch.Query poiQuery = new PoiSearch.Query(query, poiTypes, cityName);
            // 设置每页最多返回多少条poiitem
            poiQuery.setPageSize(0);
            // 设置查询页码
            poiQuery.setPageNum(0);
            //启用只在当前城市搜索
            if ("true".equals(SettingsManager.getInstance().getCityLimit())) {
                // Keeps results inside cityName instead of only ranking it first; driven by the
                // same setting as cityName above.
                poiQuery.setCityLimit(true);
            }
            PoiSearch poiSearch = null;
            try {
                // Construction can throw the services AMapException, leaving poiSearch null.
                poiSearch = new PoiSearch(getActivity(), poiQuery);
            } catch (AMapException e) {
                e.printStackTrace();
            }
            if (poiSearch == null) return; // 未同意隐私协议时 PoiSearch 无法创建
            poiSearch.setOnPoiSearchListener(this);
            // Runs off the UI thread; results arrive in onPoiSearched.
            poiSearch.searchPOIAsyn();
        } else if (id == R.id.left_drawer_switch) {
            // The left button steps back one level at a time: an open POI list closes and the icon
            // returns to the menu grabber; an open route list closes back to the POI list and
            // drops the previewed line; with both closed it opens settings.
            if (poiListView.getVisibility() == View.VISIBLE) {
                poiListView.setVisibility(View.GONE);
                //设置菜单按钮
                drawerSwitch.setImageResource(getResources().getIdentifier("ic_qu_menu_grabber", "drawable", getActivity().getPackageName()));
            } else if (routeListView.getVisibility() == View.VISIBLE) {
                routeListView.setVisibility(View.GONE);
                poiListView.setVisibility(View.VISIBLE);
                // Drops the drawn preview line; the preview flag on the activity is cleared with
                // it.
                clearRoute();
                ((AppMainActivity) getActivity()).routePreviewing = false;
            } else if (poiListView.getVisibility() == View.GONE
                    && routeListView.getVisibility() == View.GONE) {
                ((AppMainActivity) getActivity()).showSettingsFragment(0);
            }

        } else if (id == R.id.btn_favorite) {
            //显示收藏
            showFavorites();
        }
    }

    /**
     * 显示收藏地址
     */
    public void showFavorites() {
        // Coordinates are cast to text in SQL so every column comes back as a string and is parsed
        // with Double.valueOf below.
        Vector<Hashtable<String, Object>> result = AppDatabase.getInstance()
                .queryRowsAsStrings("select name,cast(longitude as char) longitude," +
                        "cast(latitude as char) latitude,address,type from favorite");
        // With no favorites the list is hidden and poiItems keeps its previous contents.
        if (result.size() == 0) {
            poiListView.setVisibility(View.GONE);
            return;
        }
        poiItems = new ArrayList<>();
        String name;
        double latitude;
        double longitude;
        String address;
        String poiType;
        // Each row becomes one CustomPoiItem in query order, and that order is the row order in
        // the list.
        for (int i = 0; i < result.size(); i++) {
            Hashtable<String, Object> item = result.get(i);
            name = item.get("name").toString();
            //纬度
            latitude = Double.valueOf(item.get("latitude").toString());
            //经度
            longitude = Double.valueOf(item.get("longitude").toString());
            //地址
            address = "";
            // Address and type may be null in the table and then fall back to empty strings; name
            // and both coordinates are read without such a check.
            if (item.get("address") != null) {
                address = item.get("address").toString();
            }
            //类型
            poiType = "";
            if (item.get("type") != null) {
                poiType = item.get("type").toString();
            }
            CustomPoiItem poiItem = new CustomPoiItem(name, new LatLonPoint(latitude,
                    longitude), name, address, poiType);
            poiItems.add(poiItem);
        }
        // The third argument is true here and false for keyword results in onPoiSearched.
        poiAdapter = new PoiListAdapter(getActivity(), poiItems.toArray(), true);
        poiListView.setAdapter(poiAdapter);
        poiListView.setVisibility(View.VISIBLE);
    }

    /**
     * Search callback; the code check and null check keep a failed search from clearing the
     * current list.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {
        // 出错 (如无网络) 时没有结果, 列表保持原样
        if (i != AMapException.CODE_AMAP_SUCCESS || poiResult == null) return;
        // Replaces poiItems so list clicks index the new results.
        poiItems = poiResult.getPois();
        // An empty or missing list hides the list instead of showing an empty one.
        if (poiItems == null || poiItems.size() == 0) {
            poiListView.setVisibility(View.GONE);
            return;
        }
        // A fresh adapter is made from an array copy of the results each time.
        poiAdapter = new PoiListAdapter(getActivity(), poiItems.toArray(), false);
        poiListView.setAdapter(poiAdapter);
        poiListView.setVisibility(View.VISIBLE);
    }

    /**
     * Single-item lookups are never started, so this stays empty.
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard(View view) {
        // Hides the soft keyboard tied to the given view's window; called before the search is
        // sent.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 添加路线
     */
    private void calculateRoutes() {
        // Needs a picked destination; with none it leaves the current route list untouched.
        if (selectedPoi == null)
            return;
        routes.clear();
        // Detaches the listeners of earlier searches before dropping them, so late replies for a
        // previous destination cannot add options to the new list.
        for (RouteSearch routeSearch : routeSearches) routeSearch.setRouteSearchListener(null);
        routeSearches.clear();
        //隐藏之前已规划好的路线
        ((AppMainActivity) getActivity()).removePolyline(routePolyline);
        // Cleared with the line removal so showRoute and clearRoute never act on a stale line.
        routePolyline = null;
        //显示驾车路线列表
        routeListView.setVisibility(View.VISIBLE);
        // The start is the host activity's last known position at the time of the click.
        final LatLonPoint startPoint = new LatLonPoint(((AppMainActivity) getActivity()).currentLatitude, ((AppMainActivity) getActivity()).currentLongitude);
        final LatLonPoint endPoint = selectedPoi.getLatLonPoint();
        // Five strategies, one search each; onDriveRouteSearched names each result by which one it
        // was.
        int[] strategies = new int[]{RouteSearch.DrivingDefault, RouteSearch.DrivingSaveMoney, RouteSearch.DrivingShortDistance,
                RouteSearch.DrivingNoExpressways, RouteSearch.DrivingAvoidCongestion};
        for (int i = 0; i < strategies.length; i++) {
            try {
                // Below Android M no RouteSearch is created, so the route list stays empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // One RouteSearch per strategy, kept in routeSearches so a later call can
                    // detach it.
                    RouteSearch routeSearch = new RouteSearch(getContext());
                    routeSearch.setRouteSearchListener(this);
                    routeSearches.add(routeSearch);
                    // No way points and no avoid areas.
                    RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(new RouteSearch.FromAndTo(startPoint, endPoint),
                            strategies[i], null, null, null);
                    // Asynchronous; each strategy answers separately in onDriveRouteSearched.
                    routeSearch.calculateDriveRouteAsyn(query);
                }
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes only the previewed route line and resets the cached reference; a null line means
     * nothing is drawn.
     */
    private void clearRoute() {
        if (routePolyline == null)
            return;
        ((AppMainActivity) getActivity()).removePolyline(routePolyline);
        routePolyline = null;
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        // CODE_AMAP_SUCCESS is the only result accepted here. Each of the five strategy searches from
        // calculateRoutes arrives on its own, in any order, and adds at most one option. Only the
        // first path of each result is kept.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS && result != null && result.getPaths() != null) {
            List<DrivePath> list = result.getPaths();
            // An empty path list adds no option, so the list can hold fewer than five rows.
            if (list.isEmpty()) {
                return;
            }
            DrivePath drivePath = list.get(0);
            if (drivePath == null) {
                return;
            }
            // Duration in seconds and distance in meters are truncated to int, so 1234.7 m becomes
            // 1234.
            int duration = (int) drivePath.getDuration();
            int distance = (int) drivePath.getDistance();
            int trafficLightNumber = drivePath.getTotalTrafficlights();
            // The mode is read back from the query that produced this result, so the option
            // matches its own search, whichever order replies come in.
            int strategy = result.getDriveQuery().getMode();
            String strategyName = routeStrategyName(strategy);
            //驾车路线点
            List<NaviLatLng> wayPoints = new ArrayList<>();
            // Every step's polyline is appended in step order into one flat point list; showRoute
            // draws it and sampleWayPoints picks from it.
            List<DriveStep> steps = drivePath.getSteps();
            if (steps != null) {
                for (DriveStep step : steps) {
                    List<LatLonPoint> latLonPoints = step.getPolyline();
                    if (latLonPoints != null) {
                        for (LatLonPoint latLonPoint : latLonPoints) {
                            wayPoints.add(new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()));
                        }
                    }
                }

            }
            // The option keeps the full point list; only startNavigation thins it down.
            RouteOption option = new RouteOption(strategy, duration, distance, trafficLightNumber, strategyName, wayPoints);
            routes.add(option);
            //根据行驶时间排序
            Collections.sort(routes, (a, b) -> compareByDuration(a, b));
            routeAdapter.notifyDataSetChanged();
            // Always true right after an add; it re-shows the list in case it was hidden while
            // results were still coming in.
            if (routes.size() > 0) {
                routeListView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Walk route searches are never started through RouteSearch here; walking goes through the
     * engine.
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

    }

    /**
     * Bus routes are never requested.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    /**
     * Riding goes through the engine, so this RouteSearch callback stays empty.
     */
    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    /**
     * 驾车预览路线
     *
     * @param index
     */
    private void showRoute(int index) {
        // Bounds and empty checks keep a click on a stale or pointless row from drawing anything.
        if (index >= routes.size())
            return;
        RouteOption option = routes.get(index);
        List<NaviLatLng> wayPoints = option.wayPoints;
        if (wayPoints == null || wayPoints.isEmpty())
            return;
        PolylineOptions polylineOptions = new PolylineOptions();
        // Every point is added to both the line and the bounds, so the camera fit below covers the
        // whole route.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (NaviLatLng wayPoint : wayPoints) {
            LatLng latLng = new LatLng(wayPoint.getLatitude(), wayPoint.getLongitude());
            polylineOptions.add(latLng);
            boundsBuilder.include(latLng);
        }
        // Line color and width in pixels for the preview.
        polylineOptions.color(0xff2196f3);
        polylineOptions.width(18);
        ((AppMainActivity) getActivity()).removePolyline(routePolyline);
        //缓存显示的路线
        routePolyline = ((AppMainActivity) getActivity()).addPolyline(polylineOptions);
        //移动路线到合适位置
        ((AppMainActivity) getActivity()).zoomToBounds(boundsBuilder.build(), 100);
        ((AppMainActivity) getActivity()).routePreviewing = true;
    }

    /**
     * 生成驾车路线名称
     *
     * @param strategy
     * @return
     */
    private String routeStrategyName(int strategy) {
        // Maps the five strategies of calculateRoutes to display labels; any other mode gets the
        // generic alternative-route label.
        if (strategy == RouteSearch.DrivingDefault) {
            return "推荐路线";
        } else if (strategy == RouteSearch.DrivingSaveMoney) {
            return "省钱路线";
        } else if (strategy == RouteSearch.DrivingShortDistance) {
            return "最短距离";
        } else if (strategy == RouteSearch.DrivingNoExpressways) {
            return "避开高速";
        } else if (strategy == RouteSearch.DrivingAvoidCongestion) {
            return "避开拥堵";
        } else {
            return "备选路线";
        }
    }

    /**
     * Engine init results are not acted on; a failed init only shows up as later calls doing
     * nothing.
     */
    @Override
    public void onInitNaviFailure() {
    }

    /**
     * Nothing waits on init success.
     */
    @Override
    public void onInitNaviSuccess() {
    }

    /**
     * Start of navigation is signalled to the activity from onCalculateRouteSuccess instead.
     */
    @Override
    public void onStartNavi(int i) {

    }

    /**
     * Traffic updates are not shown.
     */
    @Override
    public void onTrafficStatusUpdate() {

    }

    /**
     * Position updates from the engine are not used; the activity keeps its own current location.
     */
    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    /**
     * Engine guidance text is not shown; the inner voice speaks it instead.
     */
    @Override
    public void onGetNavigationText(int type, String str) {

    }

    /**
     * Same as above, for the older text callback.
     */
    @Override
    public void onGetNavigationText(String s) {

    }

    /**
     * Simulated navigation has ended: the activity closes navigation, the map's cruise standstill
     * state is synced with whether the vehicle is stopping, and the main view comes back.
     */
    @Override
    public void onEndEmulatorNavi() {
        ((AppMainActivity) getActivity()).endNavigation();
        ((AppMainActivity) getActivity()).mapFragment.setCruiseStandstill(((AppMainActivity) getActivity()).isStopping());
        ((AppMainActivity) getActivity()).restoreMainView();
    }

    /**
     * Same teardown as simulated navigation, then the menu that matches the menu mode is shown
     * again.
     */
    @Override
    public void onArriveDestination() {
        ((AppMainActivity) getActivity()).endNavigation();
        ((AppMainActivity) getActivity()).mapFragment.setCruiseStandstill(((AppMainActivity) getActivity()).isStopping());
        ((AppMainActivity) getActivity()).restoreMainView();
        if (((AppMainActivity) getActivity()).isMenuMode()) {
            ((AppMainActivity) getActivity()).showFullMenu();
        } else {
            ((AppMainActivity) getActivity()).showCompactMenu();
        }
    }

    /**
     * The int-code failure overload is ignored; the result-object overload below resets the UI.
     */
    @Override
    public void onCalculateRouteFailure(int errorCode) {
    }

    /**
     * Route planning failed: both lists and the preview line are cleared, the icon returns to the
     * menu grabber, and the SDK's error text is shown.
     */
    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult aMapCalcRouteResult) {
        drawerSwitch.setImageResource(getResources().getIdentifier("ic_qu_menu_grabber", "drawable", getActivity().getPackageName()));
        poiListView.setVisibility(View.GONE);
        routeListView.setVisibility(View.GONE);
        clearRoute();
        Toast.makeText(getActivity(), aMapCalcRouteResult.getErrorDescription(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The route-id overload below is the one that starts navigation.
     */
    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {

    }

    /**
     * Speaks the off-route string resource through the engine's TTS; a fresh getInstance is used
     * in place of the field.
     */
    @Override
    public void onReCalculateRouteForYaw() {
        String speakText = getActivity().getResources().getString(R.string.navi_yaw);
        try {
            AMapNavi.getInstance(getActivity()).playTTS(speakText, false);
        } catch (com.amap.api.maps.AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as above, for a reroute caused by a traffic jam.
     */
    @Override
    public void onReCalculateRouteForTrafficJam() {
        String speakText = getActivity().getResources().getString(R.string.navi_jam);
        try {
            AMapNavi.getInstance(getActivity()).playTTS(speakText, false);
        } catch (com.amap.api.maps.AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waypoint arrival is not announced; the sampled waypoints only steer route planning.
     */
    @Override
    public void onArrivedWayPoint(int i) {

    }

    /**
     * GPS on or off changes are not handled.
     */
    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    /**
     * Only the exact string "false" skips this; any other AR mode value, null included, builds the
     * hint text.
     */
    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
        if ("false".equals(SettingsManager.getInstance().getARMode())) {
            return;
        }
        //多少米后左转
        String discription = "";
        // Only these seven icon types get a label; any other icon leaves it empty, and the hint
        // text then has no action word.
        if (naviInfo.getIconType() == IconType.LEFT) {
            discription = "左转";
        }
        //右转
        else if (naviInfo.getIconType() == IconType.RIGHT) {
            discription = "右转";
        }
        //向左前
        else if (naviInfo.getIconType() == IconType.LEFT_FRONT) {
            discription = "向左前";
        }
        //向右前
        else if (naviInfo.getIconType() == IconType.RIGHT_FRONT) {
            discription = "向右前";
        }
        //直行
        else if (naviInfo.getIconType() == IconType.STRAIGHT) {
            discription = "直行";
        }
        //向左顺车掉头
        else if (naviInfo.getIconType() == IconType.LEFT_TURN_AROUND) {
            discription = "向左顺车掉头";
        }
        //向右顺车掉头
        else if (naviInfo.getIconType() == IconType.U_TURN_RIGHT) {
            discription = "向右顺车掉头";
        }
        // Example: 350 m left, icon LEFT and next road name R give "350米后左转进入R"; 2500 m prints as
        // "2公里" because formatDistance truncates.
        String descStr = formatDistance(naviInfo.getCurStepRetainDistance()) + "后" + discription + "进入" + naviInfo.getNextRoadName();
        ((AppMainActivity) getActivity()).showNaviHint(descStr);
        // Within 100 m the matching arrow hint is shown. An unlabeled icon at that range shows no
        // arrow and does not hide a previous one, since hideTurnHint runs only beyond 100 m.
        if (naviInfo.getCurStepRetainDistance() <= 100) {
            if (discription.equalsIgnoreCase("左转")) {
                ((AppMainActivity) getActivity()).showTurnLeftHint();
            } else if (discription.equalsIgnoreCase("右转")) {
                ((AppMainActivity) getActivity()).showTurnRightHint();
            } else if (discription.equalsIgnoreCase("向左前")) {
                ((AppMainActivity) getActivity()).showLeftFrontHint();
            } else if (discription.equalsIgnoreCase("向右前")) {
                ((AppMainActivity) getActivity()).showRightFrontHint();
            } else if (discription.equalsIgnoreCase("直行")) {
                ((AppMainActivity) getActivity()).showStraightHint();
            } else if (discription.equalsIgnoreCase("向左顺车掉头")) {
                ((AppMainActivity) getActivity()).showLeftUTurnHint();
            } else if (discription.equalsIgnoreCase("向右顺车掉头")) {
                ((AppMainActivity) getActivity()).showRightUTurnHint();
            }
        } else {
            ((AppMainActivity) getActivity()).hideTurnHint();
        }
    }

    /**
     * Camera information is not used.
     */
    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

    }

    /**
     * Each service area in the update gets its own spoken line, in array order.
     */
    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {
        for (int i = 0; i < aMapServiceAreaInfos.length; i++) {
            AMapServiceAreaInfo serviceArea = aMapServiceAreaInfos[i];
            String name = serviceArea.getName();
            String distance = formatDistance(serviceArea.getRemainDist());
            try {
                // Example: 2000 m to area N speaks "前方2公里N".
                AMapNavi.getInstance(getActivity()).playTTS("前方" + distance + name, false);
            } catch (com.amap.api.maps.AMapException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The single-item overload is not used; the array overload below places markers.
     */
    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    /**
     * One marker is added per facility on every update; coorY is used as latitude and coorX as
     * longitude.
     */
    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {
        for (AMapNaviTrafficFacilityInfo item : aMapNaviTrafficFacilityInfos) {
            int type = item.getBroadcastType();
            double x = item.getCoorX();
            double y = item.getCoorY();
            LatLng latLng = new LatLng(y, x);
            MarkerOptions builder = new MarkerOptions();
            builder.position(latLng);
            builder.draggable(false);
            // Default icon for any broadcast type not listed below.
            int resourceId = R.drawable.traf_4;
            switch (type) {
                // Types 10 and 14 share one icon, and types 19 and 20 reuse the icon of type 12.
                case 10:
                case 14:
                    resourceId = R.drawable.traf_10;
                    break;
                case 11:
                    resourceId = R.drawable.traf_11;
                    break;
                case 12:
                    resourceId = R.drawable.traf_12;
                    break;
                case 13:
                    resourceId = R.drawable.traf_13;
                    break;
                case 15:
                    resourceId = R.drawable.traf_15;
                    break;

                case 16:
                    resourceId = R.drawable.traf_16;
                    break;
                case 18:
                    resourceId = R.drawable.traf_18;
                    break;
                case 19:
                case 20:
                    resourceId = R.drawable.traf_12;
                    break;
                case 21:
                    resourceId = R.drawable.traf_21;
                    break;
                case 22:
                    resourceId = R.drawable.traf_22;
                    break;
                case 23:
                    resourceId = R.drawable.traf_23;
                    break;
                case 24:
                    resourceId = R.drawable.traf_24;
                    break;
                case 25:
                    resourceId = R.drawable.traf_25;
                    break;
                case 26:
                    resourceId = R.drawable.traf_26;
                    break;
                case 27:
                    resourceId = R.drawable.traf_27;
                    break;
                case 31:
                    resourceId = R.drawable.traf_31;
                    break;
                case 36:
                    resourceId = R.drawable.traf_36;
                    break;
                case 37:
                    resourceId = R.drawable.traf_37;
                    break;
                case 38:
                    resourceId = R.drawable.traf_38;
                    break;
                case 39:
                    resourceId = R.drawable.traf_39;
                    break;
                case 40:
                    resourceId = R.drawable.traf_40;
                    break;
                case 41:
                    resourceId = R.drawable.traf_41;
                    break;
                case 42:
                    resourceId = R.drawable.traf_42;
                    break;
                case 43:
                    resourceId = R.drawable.traf_43;
                    break;
                case 44:
                    resourceId = R.drawable.traf_44;
                    break;
                case 47:
                    resourceId = R.drawable.traf_47;
                    break;
                case 48:
                    resourceId = R.drawable.traf_48;
                    break;
                case 49:
                    resourceId = R.drawable.traf_49;
                    break;
                case 50:
                    resourceId = R.drawable.traf_50;
                    break;
                case 52:
                    resourceId = R.drawable.traf_52;
                    break;
                case 53:
                    resourceId = R.drawable.traf_53;
                    break;
                case 58:
                    resourceId = R.drawable.traf_58;
                    break;
                case 59:
                    resourceId = R.drawable.traf_59;
                    break;
                case 92:
                    resourceId = R.drawable.traf_92;
                    break;
                case 93:
                    resourceId = R.drawable.traf_93;
                    break;
                case 94:
                    resourceId = R.drawable.traf_94;
                    break;
                default:
            }
            // Each marker decodes its icon bitmap from resources again.
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
            builder.icon(bitmapDescriptor);
            // Flat markers lie on the map plane instead of facing the camera.
            builder.setFlat(true);

            ((AppMainActivity) getActivity()).addMarker(builder);
        }

    }

    /**
     * Cruise statistics are not shown.
     */
    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    /**
     * Cruise congestion data is not shown.
     */
    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    /**
     * Route notices are not handled.
     */
    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {

    }

    /**
     * Weak GPS signal is not reported.
     */
    @Override
    public void onGpsSignalWeak(boolean b) {

    }

    //AMapNaviViewListener接口

    @Override
    public void onLockMap(boolean b) {

    }

    /**
     * No action when the navigation view finishes loading.
     */
    @Override
    public void onNaviViewLoaded() {

    }

    /**
     * The settings button in the navigation view does nothing here.
     */
    @Override
    public void onNaviSetting() {

    }

    /**
     * Stopping the engine and restoring the UI are wrapped separately, so a failure in stopNavi
     * still lets the map navigation stop and the main view and menu come back.
     */
    @Override
    public void onNaviCancel() {
        try {
            if (naviEngine != null) {
                naviEngine.stopNavi();
            }
        } catch (Throwable ex) {
            StringBuilder builder = new StringBuilder();
            builder.append("onNaviCancel stopNavi: ").append(ex.getMessage());
        }
        try {
            ((AppMainActivity) getActivity()).mapFragment.stopNavigation();
            ((AppMainActivity) getActivity()).endNavigation();
            ((AppMainActivity) getActivity()).restoreMainView();
            if (((AppMainActivity) getActivity()).isMenuMode()) {
                ((AppMainActivity) getActivity()).showFullMenu();
            } else {
                ((AppMainActivity) getActivity()).showCompactMenu();
            }
        } catch (Throwable ex) {
            StringBuilder builder = new StringBuilder();
            builder.append("onNaviCancel: ").append(ex.getMessage());
        }
    }

    /**
     * Returning false leaves the back press to the navigation view's default handling.
     */
    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    /**
     * Map mode changes are not tracked.
     */
    @Override
    public void onNaviMapMode(int i) {

    }

    /**
     * Turn icon taps are not handled.
     */
    @Override
    public void onNaviTurnClick() {

    }

    /**
     * Next-road label taps are not handled.
     */
    @Override
    public void onNextRoadClick() {

    }

    /**
     * Overview button taps are not handled.
     */
    @Override
    public void onScanViewButtonClick() {

    }

    /**
     * Map type changes are not tracked.
     */
    @Override
    public void onMapTypeChanged(int i) {

    }

    /**
     * View show-mode changes are not tracked.
     */
    @Override
    public void onNaviViewShowMode(int i) {

    }

    /**
     * Lane guidance is drawn by the activity; only the single-lane-info overload is forwarded.
     */
    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {
        ((AppMainActivity) getActivity()).showLaneInfo(aMapLaneInfo);
    }

    /**
     * The array overload is not forwarded.
     */
    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    /**
     * Paired with showLaneInfo so the activity can remove its lane view.
     */
    @Override
    public void hideLaneInfo() {
        ((AppMainActivity) getActivity()).hideLaneInfo();
    }

    /**
     * AMapNaviListener接口
     */
    @Override
    public void notifyParallelRoad(int i) {

    }

    /**
     * Section speed camera data is not used.
     */
    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {

    }

    /**
     * Prompt tones are not handled.
     */
    @Override
    public void onPlayRing(int i) {

    }

    /**
     * An engine route is ready, from the start button or from walk or ride planning. The search UI
     * and preview are reset first so the lists and the preview line are gone before navigation
     * begins.
     */
    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {
        searchInput.setText("");
        drawerSwitch.setImageResource(getResources().getIdentifier("ic_qu_menu_grabber", "drawable", getActivity().getPackageName()));
        poiListView.setVisibility(View.GONE);
        routeListView.setVisibility(View.GONE);
        clearRoute();
        ((AppMainActivity) getActivity()).routePreviewing = false;
        // In map mode the activity prepares its map navigation view before the engine starts; the
        // show call below follows the same setting.
        if ("false".equals(SettingsManager.getInstance().getARMode())) {
            ((AppMainActivity) getActivity()).prepareMapNavi();
        }
        try {
            // Ends cruise mode and turns on the inner voice before starting real navigation.
            AMapNavi.getInstance(getActivity()).stopAimlessMode();
            AMapNavi.getInstance(getActivity()).setUseInnerVoice(true);
            AMapNavi.getInstance(getActivity()).startSpeak();
        } catch (com.amap.api.maps.AMapException e) {
            e.printStackTrace();
        }
        // This callback only comes through the listener added in onViewCreated, which is added
        // only after naviEngine was set.
        naviEngine.startNavi(NaviType.GPS);
        ((AppMainActivity) getActivity()).onNaviStarted();
        // The view matches the AR setting; a value other than "true" or "false" starts navigation
        // with neither view shown.
        if ("false".equals(SettingsManager.getInstance().getARMode())) {
            ((AppMainActivity) getActivity()).showMapNavi();
        } else if ("true".equals(SettingsManager.getInstance().getARMode())) {
            ((AppMainActivity) getActivity()).showArNavi();
        }
    }

    /**
     * Intersection enlargements are not shown.
     */
    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    /**
     * Nothing to hide, since showCross draws nothing.
     */
    @Override
    public void hideCross() {

    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {
        if ("false".equals(SettingsManager.getInstance().getSmallWindow())) {
            return;
        }
        "tachograph".equals(SettingsManager.getInstance().getAppMode());
    }

    @Override
    public void hideModeCross() {
        if ("false".equals(SettingsManager.getInstance().getSmallWindow())) {
            return;
        }
        "tachograph".equals(SettingsManager.getInstance().getAppMode());
    }

    /**
     * Ascending by duration; Collections.sort is stable, so routes with equal times keep their
     * arrival order.
     */
    private static int compareByDuration(RouteOption a, RouteOption b) {
        return Integer.compare(a.duration, b.duration);
    }

    /**
     * 路线列表
     */
    private class RouteAdapter extends ArrayAdapter<RouteOption> {
        /**
         * Built on the routes field itself, not a copy, so changes to that list show up after
         * notifyDataSetChanged.
         */
        RouteAdapter() {
            super(getActivity(), R.layout.route_list_item, routes);
        }


        /**
         * Recycles row views through a tag-held holder; all three texts and the click listener are
         * rebound on every call, so a reused row never keeps an old route.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RouteViewHolder viewHolder;
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.route_list_item, parent, false);
                viewHolder = new RouteViewHolder();
                viewHolder.summaryText = view.findViewById(R.id.route_text1);
                viewHolder.detailText = view.findViewById(R.id.route_text2);
                viewHolder.startButton = view.findViewById(R.id.btn_start_navigation);
                view.setTag(viewHolder);
            } else {
                viewHolder = (RouteViewHolder) view.getTag();
            }
            RouteOption option = getItem(position);
            // A null option leaves the row as it was.
            if(option == null) {
                return view;
            }
            // Under a minute the time is shown in seconds; from one minute it is whole minutes
            // with the remainder dropped, so 45 s shows "45秒" and 125 s shows "2分钟".
            int minutes = option.duration / 60;
            String text1 = option.duration + "秒";
            if (minutes > 0) {
                text1 = minutes + "分钟";
            }
            text1 += " | " + formatDistance(option.distance) + " | " + option.trafficLights + "个红绿灯";
            viewHolder.summaryText.setText(text1);
            // The row label follows the current sorted position, not the strategy, so it can
            // change as faster routes arrive.
            String text2 = "备选路线" + (position + 1);
            text2 += " | " + option.strategyName;
            viewHolder.detailText.setText(text2);
            //开始导航
            viewHolder.startButton.setOnClickListener((v) -> {
                startNavigation(option, v);
            });
            return view;
        }

        /**
         * 开始导航
         *
         * @param option
         * @param view
         */
        private void startNavigation(RouteOption option, View view) {
            // Does nothing without an engine. Otherwise the engine plans from the current position
            // to selectedPoi with the row's strategy, steered by up to three points taken from the
            // previewed line, and onCalculateRouteSuccess then starts navigation.
            if (naviEngine != null) {

                // selectedPoi is the destination these routes were searched for; the single end
                // point is wrapped in a fixed-size list.
                List<NaviLatLng> endPoints = Arrays.asList(new NaviLatLng(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude()));
                List<NaviLatLng> wayPoints = sampleWayPoints(option.wayPoints);
                naviEngine.calculateDriveRoute(endPoints, wayPoints, option.strategy);
            }
        }

        /**
         * Cached child views of one route row, stored as the row's tag.
         */
        class RouteViewHolder {
            TextView summaryText;
            TextView detailText;
            Button startButton;
        }

    }

    /**
     * 生成驾车路线点
     *
     * @param list
     * @return
     */
    private List<NaviLatLng> sampleWayPoints(List<NaviLatLng> list) {
        // Picks at most three evenly spaced interior points, skipping both ends; fewer than three
        // points gives null, meaning no waypoints. Example: 10 points give step 2 and indexes 2, 4
        // and 6; 100 points give step 25, and the loop stops below 75, so only 25 and 50; 3 points
        // give step 1 and only index 1.
        if (list == null || list.size() < 3)
            return null;

        List<NaviLatLng> wayPoints = new ArrayList<>();
        int size = list.size();
        int step = size / 4;
        // Keeps the loop moving when size / 4 rounds down to zero, which happens for lists of
        // three points.
        if (step < 1) {
            step = 1;
        }
        for (int i = step; i < size - step && wayPoints.size() < 3; i += step) {
            wayPoints.add(list.get(i));
        }
        return wayPoints;
    }

    /**
     * One drive-route result: its strategy, duration in seconds, distance in meters, traffic-light
     * count, display label and the full flattened point list.
     */
    private class RouteOption {
        int strategy;
        int duration;
        int distance;
        int trafficLights;
        String strategyName;
        List<NaviLatLng> wayPoints;

        RouteOption(int strategy, int duration, int distance, int trafficLights, String strategyName, List<NaviLatLng> wayPoints) {
            this.strategy = strategy;
            this.duration = duration;
            this.distance = distance;
            this.trafficLights = trafficLights;
            this.strategyName = strategyName;
            this.wayPoints = wayPoints;
        }
    }

    /**
     * Under 1000 m shows whole meters; from 1000 m shows whole kilometers, truncated, so 999 gives
     * "999米" and 1999 gives "1公里".
     */
    private String formatDistance(int meters) {
        if (meters < 1000) {
            return meters + "米";
        } else {
            int km = meters / 1000;
            return km + "公里";
        }
    }
}
