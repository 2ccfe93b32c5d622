/*
 * Static wrapper over WechatPayHelper that registers the app and starts a payment with the given
 * parameters, turning any exception into silence or false.
 */
package app.ui;

import android.content.Context;

import java.util.LinkedHashMap;

import app.pay.WechatPayHelper;

/**
 * 与外部 wxapi 的薄封装。
 */
public class WxApiHelper {
    public static void register(Context context) {
        try {
            // Any exception from registration is swallowed and leaves no trace.
            WechatPayHelper.registerApp(context, "YOUR_WECHAT_APP_ID");
        } catch (Exception ignored) {
        }
    }

    public static boolean isSupported() {
        return WechatPayHelper.isAvailable();
    }

    public static boolean launch(Context context, LinkedHashMap<String, Object> params) {
        try {
            // When the helper reports it is unavailable, false is returned without calling pay.
            if (!WechatPayHelper.isAvailable()) return false;
            return WechatPayHelper.pay(context, params);
        } catch (Exception ignored) {
            return false;
        }
    }
}
