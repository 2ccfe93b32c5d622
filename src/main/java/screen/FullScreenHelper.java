/*
 * Switches an activity's window between full screen and normal through one shared instance that
 * keeps no state: apply sets the window's full-screen flag and hides the status and navigation
 * bars, and restore clears both.
 */
package screen;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * 全屏显示: apply 隐藏状态栏与导航栏, restore 恢复
 */
public class FullScreenHelper {
    private static final FullScreenHelper instance = new FullScreenHelper();

    public static FullScreenHelper getInstance() {
        return instance;
    }

    public void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setSystemUiVisibility replaces every visibility flag at once. The sticky immersive flag
        // lets a swipe show the bars for a moment while they stay hidden.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void restore(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
