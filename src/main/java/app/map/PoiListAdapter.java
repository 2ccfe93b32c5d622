/*
 * Fills a map search list from an array of POI items, one row per item, showing its name, the
 * first part of its type, its distance and its address. Each row has a button that adds the item
 * to the favorite table or deletes it from there, depending on the favorites flag, and icons that
 * launch an installed navigation app through its route URI. The adapter relies on its Activity
 * being AppMainActivity: it reads that activity's current latitude and longitude for distances and
 * route starts, and calls it for the overlay permission and the favorites refresh. Listeners are
 * attached once per inflated row and read the position that getView stores in the row's
 * ViewHolder.
 */
package app.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amap.api.services.core.PoiItem;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import app.camera.AppDatabase;
import app.camera.SettingsManager;

public class PoiListAdapter extends ArrayAdapter {
    /**
     * Backing data for getCount and getView; each element is cast to PoiItem, so every entry must
     * be one.
     */
    Object[] pois = null;
    Activity activity = null;
    /**
     * When true, rows show the remove icon and a click deletes the favorite; when false, rows show
     * the add icon and a click inserts it.
     */
    boolean favorites = false;

    public PoiListAdapter(@NonNull Activity context, Object[] items, boolean fav) {
        // The superclass gets no items, so its own list stays empty; getCount is overridden to
        // report pois.length instead.
        super(context, R.layout.maplistview_item);
        pois = items;
        activity = context;
        favorites = fav;
    }

    /**
     * Haversine great-circle distance on a sphere, in meters. For example, from (30.00, 120) to
     * (30.01, 120) dLat is 0.01 degrees, about 0.000175 radians, so the result is about 6371000 x
     * 0.000175, roughly 1112 m.
     */
    private float distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000; // 地球平均半径（米）
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return (float) (R * c);
    }

    // Doubles single quotes so text values cannot break out of an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a route-plan URI and starts it with an implicit intent. Coordinates go latitude
     * first, as the one caller passes them, e.g. tocoord=31.2,121.4. If no app handles the URI,
     * the exception is printed and nothing else happens.
     */
    private void openQqMapRoute(final Context context, @NonNull final String type,
                                final String coordType, final String from, final String fromCoord,
                                @NonNull final String to, @NonNull final String toCoord,
                                final String policy, @NonNull final String referer) {
        // Values are appended as passed, the destination name encoded. Optional parameters are
        // left out when null or empty.
        final StringBuffer uriBuffer = new StringBuffer("qqmap://map/");
        uriBuffer.append("routeplan?");
        uriBuffer.append("type=");
        uriBuffer.append(type);
        //终点，非空
        uriBuffer.append("&to=");
        uriBuffer.append(Uri.encode(to));
        //终点坐标，非空
        uriBuffer.append("&tocoord=");
        uriBuffer.append(toCoord);
        //服务referer，非空
        uriBuffer.append("&referer=");
        uriBuffer.append(referer);
        //起点，可选
        if (!TextUtils.isEmpty(from)) {
            uriBuffer.append("&from=");
            uriBuffer.append(from);
        }
        //起点坐标，可选
        if (!TextUtils.isEmpty(fromCoord)) {
            uriBuffer.append("&fromcoord=");
            uriBuffer.append(fromCoord);
        }
        //导航策略，可选
        if (!TextUtils.isEmpty(policy)) {
            uriBuffer.append("&policy=");
            uriBuffer.append(policy);
        }
        //坐标系类型，可选
        if (!TextUtils.isEmpty(coordType)) {
            uriBuffer.append("&coord_type=");
            uriBuffer.append(coordType);
        }

        final Intent intent = new Intent();
        intent.setData(Uri.parse(uriBuffer.toString()));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it can be called without an adapter. The destination joins the encoded name and
     * the latitude,longitude pair in gcj02 coordinates, and the origin is the literal my-location
     * text. Unlike the other two launchers, it does not catch ActivityNotFoundException from
     * startActivity here.
     */
    public static void openBaiduMapRoute(Context context, String destName, double destLat, double destLon) {
        String travelType = "driving";
        if ("car".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
            travelType = "driving";
        else if ("walk".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
            travelType = "driving";
        else if ("bike".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
            travelType = "driving";
        else if ("motocycle".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
            travelType = "driving";
        String latlng = destLat + "," + destLon;
        String latlngparam = "name:" + Uri.encode(destName) + "|latlng:" + latlng;
        Uri uri = Uri.parse("baidumap://map/direction?origin=我的位置&destination=" + latlngparam + "&" +
                        "coord_type=gcj02&mode=" + travelType + "&src=andr.baidu.openAPIdemo");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Both the start and the destination are passed longitude first.
     */
    private void openAmapRoute(double sLon, double sLat, double dLon, double dLat, String name, String mode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String url = "androidamap://route?sourceApplication=amap&dlat="
                + dLat + "&dlon=" + dLon
                + "&dname=" + Uri.encode(name) + "&dev=0&t=" + mode;
        // The start point is added only when both start coordinates are non-zero; when either is
        // 0, the URI carries only the destination, its name and the travel mode.
        if (sLat != 0 && sLon != 0) {
            url = "androidamap://route?sourceApplication=amap&slat=" + sLat + "&slon=" + sLon + "&dlat=" + dLat + "&dlon=" +
                    dLon + "&dname=" + Uri.encode(name) + "&dev=0&t=" + mode;
        }
        new StringBuilder().append("经度：").append(sLon).append(" ,纬度：").append(sLat);
        intent.setData(Uri.parse(url));
        try {
            // Launches from the stored activity rather than a passed context; a missing handler is
            // printed and ignored.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ae) {
            ae.printStackTrace();
            return;
        }
    }

    /**
     * Each route icon calls this before launching a navigation app; the cast fails unless the
     * activity is an AppMainActivity.
     */
    private void requestOverlayPermission() {
        ((AppMainActivity)activity).requestOverlayPermission();
    }

    @Override
    public int getCount() {
        return pois.length;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A fresh holder is made on every call, but it is replaced by the tagged one when a row is
        // recycled.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.maplistview_item, parent, false);
            holder.favIcon = convertView.findViewById(R.id.imgFav);
            holder.amapIcon = convertView.findViewById(R.id.imgAmap);
            holder.tencentIcon = convertView.findViewById(R.id.imgTencent);
            holder.baiduIcon = convertView.findViewById(R.id.imgBaidu);
            holder.nameView = convertView.findViewById(R.id.name);
            holder.typeView = convertView.findViewById(R.id.type);
            holder.distanceView = convertView.findViewById(R.id.distance);
            holder.addressView = convertView.findViewById(R.id.address);
            convertView.setTag(holder);
            // Final alias so the anonymous listeners can read the holder whose position getView
            // updates on each bind.
            final ViewHolder row = holder;


            // Icon visibility and click listeners are set only when a row is first inflated;
            // recycled rows keep them, and the listeners act on the row's current position.
            if (DeviceUtils.isPackageInstalled(activity, "com.autonavi.minimap"))
                holder.amapIcon.setVisibility(View.VISIBLE);
            else
                holder.amapIcon.setVisibility(View.GONE);
            if (DeviceUtils.isPackageInstalled(activity, "com.tencent.map"))
                holder.tencentIcon.setVisibility(View.VISIBLE);
            else
                holder.tencentIcon.setVisibility(View.GONE);
            if (DeviceUtils.isPackageInstalled(activity, "com.baidu.BaiduMap"))
                holder.baiduIcon.setVisibility(View.VISIBLE);
            else
                holder.baiduIcon.setVisibility(View.GONE);

            // The favorites flag is fixed for the adapter's life, so the icon chosen at inflation
            // stays correct on recycled rows.
            if (favorites) {
                holder.favIcon.setImageResource(R.drawable.removefav);
            } else {
                holder.favIcon.setImageResource(R.drawable.shoucang);
            }
            holder.favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = row.position;
                    if (favorites) {
                        // Rows are matched by the longitude and latitude text, so the delete
                        // removes every favorite stored at exactly those coordinates.
                        String sql = "delete from favorite where longitude='" + ((PoiItem) pois[position]).getLatLonPoint().getLongitude() + "' and latitude='" + ((PoiItem) pois[position]).getLatLonPoint().getLatitude() + "'";
                        // 同步删除, 刷新时被删的行不会再出现
                        AppDatabase.getInstance().getDb().execSQL(sql);
                        ((AppMainActivity) activity).mapSearchFragment.showFavorites();
                    } else {
                        // Duplicate check: any name from queryString other than the empty string
                        // means these coordinates are already stored, so a toast is shown and
                        // nothing is inserted.
                        String sql = "select name from favorite where longitude='" + ((PoiItem) pois[position]).getLatLonPoint().getLongitude() + "' and latitude='" + ((PoiItem) pois[position]).getLatLonPoint().getLatitude() + "'";
                        String name = AppDatabase.getInstance().queryString(sql, "name");
                        if (!"".equals(name)) {
                            Toast.makeText(getContext(), R.string.map_favorite_already_exist, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        PoiItem poiItem = ((PoiItem) pois[position]);
                        String type = poiItem.getTypeDes();
                        if (type != null) {
                            // Only the first segment of a semicolon-separated type is stored, e.g.
                            // A;B;C becomes A, matching what getView shows.
                            if (type.contains(";"))
                                type = type.split(";")[0];
                        }

                        String snippet = poiItem.getSnippet();
                        if (snippet == null)
                            snippet = "";
                        sql = "insert into favorite(longitude,latitude,name,address,type) values('" + poiItem.getLatLonPoint().getLongitude() + "','" + poiItem.getLatLonPoint().getLatitude() + "','" + escapeSql(poiItem.getTitle()) + "','" + escapeSql(snippet) + "','" + escapeSql(type == null ? "" : type) + "')";
                        // The insert runs asynchronously, unlike the synchronous delete, and the
                        // list is not refreshed after adding.
                        AppDatabase.getInstance().execAsync(sql);
                    }


                }
            });

            holder.amapIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = row.position;
                    requestOverlayPermission();
                    // Travel mode for the route URI: car or an unrecognised usage gives 0, walk
                    // gives 2, and bike or motocycle gives 3.
                    String mode = "0";
                    if ("car".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
                        mode = "0";
                    else if ("walk".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
                        mode = "2";
                    else if ("bike".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage())
                            || "motocycle".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
                        mode = "3";
                    // The start is the activity's current position, passed longitude first as
                    // openAmapRoute expects.
                    openAmapRoute(((AppMainActivity) activity).longitude, ((AppMainActivity) activity).latitude, ((PoiItem) pois[position]).getLatLonPoint().getLongitude(), ((PoiItem) pois[position]).getLatLonPoint().getLatitude(), ((PoiItem) pois[position]).getTitle(), mode);
                }
            });
            holder.tencentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = row.position;
                    requestOverlayPermission();
                    // Only walk changes the type to walk; every other usage, including an
                    // unrecognised one, stays drive.
                    String type = "drive";
                    if ("car".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
                        type = "drive";
                    else if ("walk".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
                        type = "walk";
                    else if ("bike".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
                        type = "drive";
                    else if ("motocycle".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()))
                        type = "drive";
                    // The arguments map to coordType null, from null, fromCoord the current
                    // latitude,longitude, to the title and toCoord the item's latitude,longitude;
                    // the null optional values are left out of the URI.
                    openQqMapRoute(activity, type, null, null, ((AppMainActivity) activity).latitude + "," + ((AppMainActivity) activity).longitude, ((PoiItem) pois[position]).getTitle(), ((PoiItem) pois[position]).getLatLonPoint().getLatitude() + "," + ((PoiItem) pois[position]).getLatLonPoint().getLongitude(), null, "Demo Dashcam");
                }
            });
            holder.baiduIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = row.position;
                    requestOverlayPermission();
                    openBaiduMapRoute(activity, ((PoiItem) pois[position]).getTitle(), ((PoiItem) pois[position]).getLatLonPoint().getLatitude(), ((PoiItem) pois[position]).getLatLonPoint().getLongitude());
                }
            });
        } else {
            // Recycled rows reset the three app icons to their default images, while visibility
            // and listeners keep what was set at inflation.
            holder = (ViewHolder) convertView.getTag();
            holder.amapIcon.setImageResource(R.drawable.amap);
            holder.tencentIcon.setImageResource(R.drawable.tencent);
            holder.baiduIcon.setImageResource(R.drawable.baidu);
        }

        // Must be set on both paths before returning, because the click handlers index pois with
        // it.
        holder.position = position;
        PoiItem nowPoiItem = (PoiItem) pois[position];

        holder.nameView.setText(nowPoiItem.getTitle());


        String typeDes = nowPoiItem.getTypeDes();

        // A null or empty type clears the view, so a recycled row shows no stale text; a semicolon
        // list shows only its first part.
        if (typeDes != null && !typeDes.isEmpty()) {
            if (typeDes.contains(";")) {
                String[] parts = typeDes.split(";");
                typeDes = parts[0];
            }
            holder.typeView.setText(typeDes);
        } else {
            holder.typeView.setText("");
        }

        float disance = nowPoiItem.getDistance();
        String disancestr = "";
        // A positive distance from the search result is used as it is: 850 shows 850米 and 2500
        // shows 2.50公里.
        if (disance > 0) {
            if (disance < 1000)
                disancestr = String.format("%.0f米", disance);
            else
                disancestr = String.format("%.2f公里", disance / 1000);
            holder.distanceView.setText(disancestr);
        } else {
            // Otherwise the distance is computed from the activity's position; a latitude or
            // longitude of 0 is treated as no position, and the field is cleared.
            if ((((AppMainActivity) activity).latitude != 0 && ((AppMainActivity) activity).longitude != 0)) {

                disance = distanceMeters(((AppMainActivity) activity).latitude, ((AppMainActivity) activity).longitude,
                        nowPoiItem.getLatLonPoint().getLatitude(), nowPoiItem.getLatLonPoint().getLongitude());
                if (disance < 1000)
                    disancestr = String.format("%.0f米", disance);
                else
                    disancestr = String.format("%.2f公里", disance / 1000);
                holder.distanceView.setText(disancestr);
            } else
                holder.distanceView.setText("");
        }

        String snippet = nowPoiItem.getSnippet();

        // Empty text is set explicitly so a recycled row loses the previous address.
        if (snippet != null && !snippet.isEmpty()) {
            holder.addressView.setText(snippet);
        } else {
            holder.addressView.setText("");
        }


        return convertView;
    }

    /**
     * Caches a row's views, stored as the row tag, together with the position the row currently
     * shows.
     */
    static class ViewHolder {
        int position;
        ImageView amapIcon;
        ImageView tencentIcon;
        ImageView baiduIcon;
        ImageView favIcon;
        TextView nameView;
        TextView typeView;
        TextView distanceView;
        TextView addressView;
    }
}
