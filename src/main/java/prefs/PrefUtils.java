/*
 * Stores and reads single values in the private "config" preferences file. The typed
 * SharedPreferences call is chosen from the runtime type of the value being written or of the
 * default being read.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写, 值的类型由默认值或写入的值决定
 */
public class PrefUtils {
    private static final String PREFS_NAME = "config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, including Double and null, is stored as its String.valueOf text:
            // 1.5d becomes "1.5", and null becomes "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply returns at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * The default decides which typed getter is used. It must match the type that was stored,
     * because SharedPreferences throws ClassCastException otherwise.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A null or String default reads a string. A non-String default of any other type, such as
        // Double, fails this cast.
        return sp.getString(key, (String) defaultValue);
    }
}
