/*
 * Stand-in for the WeChat pay service (the WeChat SDK is not served here): WeChat is never
 * available and pay never succeeds.
 */
package app.pay;

import android.content.Context;

import java.util.LinkedHashMap;

public class WechatPayHelper {
    public static void registerApp(Context context, String appId) {
    }

    public static boolean isAvailable() {
        return false;
    }

    public static boolean pay(Context context, LinkedHashMap<String, Object> params) {
        return false;
    }
}
