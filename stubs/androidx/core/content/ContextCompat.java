/*
 * Stand-in for androidx.core.content.ContextCompat (AndroidX is not served here):
 * hands on to the framework's Context.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Both calls here need API 23, while AndroidX's ContextCompat also supports older versions.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
