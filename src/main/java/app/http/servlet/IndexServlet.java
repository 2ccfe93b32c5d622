package app.http.servlet;

import com.ixlaren.tachograph.HttpServer.http.exception.ServletException;
import com.ixlaren.tachograph.R;

import java.util.Hashtable;
import java.util.Vector;

import http.HttpServlet;
import http.HttpRequest;
import http.HttpResponse;

import app.camera.AppDatabase;
import app.camera.SettingsManager;

public class IndexServlet extends HttpServlet {

    @Override
    public void service(HttpRequest request, HttpResponse response) throws ServletException {
        // The app name is read from resources twice, once for the title and once for the page
        // header.
        response.getWriter().print("<html><head><title>" + SettingsManager.getInstance().getContext().getResources().getString(R.string.app_name) + "</title><meta http-equiv='Content-Type' content='text/html; charset=utf-8'>" +
                "<style type='text/css'>.image2{border-radius:5px;box-shadow:2px 2px 6px #000000;}</style><link rel='icon' href='icon.png' type='image/x-icon'/></head>");
        response.getWriter().print("<body bgcolor='#99CCFF'><table style='width: 100%;'><tr><td  colspan='4'>" +
                "<p align='center'><img class='image2' src='icon.png' width='64' height='64'/>" +
                "<font size='24' color='#336699'>" + SettingsManager.getInstance().getContext().getResources().getString(R.string.app_name) + "</font></p></td></tr>");
        // Integer.MIN_VALUE is treated as the no-result value; in that case the table is closed
        // right after the header row and no day queries run.
        int maxXh = AppDatabase.getInstance().queryInt("select max(xh) maxxh from files", "maxxh");
        if (maxXh == Integer.MIN_VALUE) {
            response.getWriter().print("</table></body></html>");
            return;
        }
        // The inner select groups rows by calendar date and takes strftime('%w'), SQLite's weekday
        // number 0-6 with 0 for Sunday. Null dates are dropped and days come newest first. Values
        // come back as strings, hence the casts below.
        Vector<Hashtable<String, Object>> vecDays = AppDatabase.getInstance().queryRowsAsStrings("select sj1,sj2 from (select date(sj) as sj1,strftime('%w',sj) as sj2 from files  group by date(sj)) where sj1 is not null order by sj1 desc");

        String day;
        String weekday;
        String time;
        int rowNum;
        String quality;
        String xh = "";
        String type;
        String codec;
        String loc1;
        String loc2;
        String route;
        for (int k = 0; k < vecDays.size(); k++) {
            day = (String) vecDays.get(k).get("sj1");
            weekday = (String) vecDays.get(k).get("sj2");
            // Any value outside "0".."6", including null, leaves the weekday label empty.
            if ("0".equals(weekday)) {//Sunday
                weekday = SettingsManager.getInstance().getContext().getString(R.string.record_sunday);
            } else if ("1".equals(weekday)) {//Monday
                weekday = SettingsManager.getInstance().getContext().getString(R.string.record_monday);
            } else if ("2".equals(weekday)) {//Tuesday
                weekday = SettingsManager.getInstance().getContext().getString(R.string.record_tuesday);
            } else if ("3".equals(weekday)) {//Wednesday
                weekday = SettingsManager.getInstance().getContext().getString(R.string.record_wednesday);
            } else if ("4".equals(weekday)) {//Thursday
                weekday = SettingsManager.getInstance().getContext().getString(R.string.record_thursday);
            } else if ("5".equals(weekday)) {//Friday
                weekday = SettingsManager.getInstance().getContext().getString(R.string.record_friday);
            } else if ("6".equals(weekday)) {//Saturday
                weekday = SettingsManager.getInstance().getContext().getString(R.string.record_saturday);
            } else {
                weekday = "";
            }

            // The day header spans all four columns, for example "<day>(<weekday>) ".
            response.getWriter().print("<tr><td colspan='4'><b><font color='#336699'>" + day + "(" + weekday + ") " + "</font></b></td></tr>");
            // The day string from the previous query is placed into the SQL, and rows come back
            // latest first. time(sj) is aliased as sj, so the per-row time is HH:MM:SS.
            Vector<Hashtable<String, Object>> vecData = AppDatabase.getInstance().queryRowsAsStrings("select xh,date(sj) sj1,time(sj) sj,size,lock,quality,codec,compress,type from files where date(sj)='" + day + "' order by sj desc");
            // rowNum counts cards in the current row. It restarts for each day, so every day
            // begins on a fresh row.
            rowNum = 0;
            response.getWriter().print("<tr>");
            for (int m = 0; m < vecData.size(); m++) {
                xh = (String) vecData.get(m).get("xh");
                time = (String) vecData.get(m).get("sj");//47:16
                quality = (String) vecData.get(m).get("quality");
                codec = (String) vecData.get(m).get("codec");
                String compress = (String) vecData.get(m).get("compress");
                type = (String) vecData.get(m).get("type");

                // Stored quality keywords map to display labels; anything unknown or null shows as
                // an empty label, leaving just "/codec".
                if ("4k".equals(quality)) {
                    quality = "4K";
                } else if ("2k".equals(quality)) {
                    quality = "2K";
                } else if ("highdefinition".equals(quality)) {
                    quality = "1080P";
                } else if ("good".equals(quality)) {
                    quality = "720P";
                } else if ("middle".equals(quality)) {
                    quality = "VGA";
                } else if ("bad".equals(quality)) {
                    quality = "480P";
                } else {
                    quality = "";
                }

                // compress must be non-null here. A value of "1", in any case, adds a "c" to the
                // video download name; anything else adds nothing.
                if (compress.equalsIgnoreCase("1")) {
                    compress = "c";
                } else {
                    compress = "";
                }

                // This takes the first location by time for the recording, and an empty result is
                // shown as "____". Only video captions are cut to seven characters plus "...", so
                // a photo keeps its full first location.
                loc1 = AppDatabase.getInstance().queryString("select loc from spots where xh=" + xh + " order by sj asc limit 0,1", "loc");
                if ("".equalsIgnoreCase(loc1)) {
                    loc1 = "____";
                }
                if (loc1.length() > 7 && "video".equalsIgnoreCase(type)) {
                    loc1 = loc1.substring(0, 7) + "...";
                }

                // This takes the last location by time. Unlike loc1 it is always cut past seven
                // characters, but it only appears in video captions.
                loc2 = AppDatabase.getInstance().queryString("select loc from spots where xh=" + xh + " order by sj desc limit 0,1", "loc");
                if ("".equalsIgnoreCase(loc2)) {
                    loc2 = "____";
                }
                if (loc2.length() > 7) {
                    loc2 = loc2.substring(0, 7) + "...";
                }
                route = loc1;
                // Videos show "start->end"; other types show the start location only.
                if ("video".equalsIgnoreCase(type)) {
                    route = loc1 + "->" + loc2;
                }
                // Videos download xh + compress + "_" + date without dashes + "_" + time without
                // colons + ".mp4". For example, xh 12, compress "c" and time 08:15:30 give
                // "12c_<yyyymmdd>_081530.mp4", the form VideoServlet cuts back to "12c" at the
                // first underscore. Other types download "<xh>.jpg".
                response.getWriter().print("<td><table><tr bgcolor='#336699'><td colspan='2' align='center'><font color='#FFFFFF'>"
                        + route
                        + "</font></td></tr><tr><td colspan='2'><img class='image2' src='"
                        + xh
                        + ".jpg' width='400' height='225'/></td></tr>"
                        + "<tr bgcolor='#336699'><td bgcolor='#38B0D1'  align='center'>"
                        + "<font color='#FFFFFF'>" + quality + "/" + codec + "</font>"
                        + "</td><td  align='right'><font color='#FFFFFF'>"
                        + time
                        + "</font></td></tr><tr>"
                        + "<td></td><td><p align='right'><input type='button' value='"
                        + SettingsManager.getInstance().getContext().getResources().getString(R.string.record_download)
                        + "' onclick=\"window.open("
                        + "'" + xh
                        + ("video".equalsIgnoreCase(type) ? (compress + "_" + day.replaceAll("-", "") + "_" + time.replaceAll(":", "") + ".mp4") : ".jpg") + "'"
                        + ")\"/></p></td></tr>" + "</table></td>");
                rowNum++;
                // After the third card the row is closed and a new one opened, giving three cards
                // per row. A day whose card count is a multiple of three ends with an empty row.
                if (rowNum == 3) {
                    response.getWriter().print("</tr><tr>");
                    rowNum = 0;
                }
            }
            // Closes the last, possibly partial, row of the day.
            response.getWriter().print("</tr>");
        }

        response.getWriter().print("</table><hr/><p align='center'><font color='#336699'>Copyright by Example Corp.</font></p></body></html>");
    }
}
