/*
 * A thin wrapper over android.util.Log. info and error run String.format only when arguments are
 * given.
 */
package logging;

/**
 * 日志, 写到 android.util.Log
 */
public class Log {

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void info(String tag, String msg, Object... args) {
        // With no arguments the message is logged as it is, so a literal percent sign in it is
        // never treated as a format specifier.
        android.util.Log.i(tag, args.length == 0 ? msg : String.format(msg, args));
    }

    public static void error(String tag, String msg, Object... args) {
        android.util.Log.e(tag, args.length == 0 ? msg : String.format(msg, args));
    }
}
