package logging;

/**
 * 日志, 写到 android.util.Log
 */
public class Logger2 {

    public static void log(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
