/*
 * Base fragment that keeps its activity and window manager and recolours text views.
 * applyTextColor walks the view tree depth-first and gives every TextView the color resource,
 * except the view with id ssid.
 */
package app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixlaren.tachograph.R;

public abstract class ThemedFragment extends Fragment {
    protected Boolean darkMode = null;
    protected Activity activity = null;
    private WindowManager windowManager = null;

    /**
     * Must be called while attached; if getActivity returns null the next line throws
     * NullPointerException.
     */
    protected void initActivityAndWindow() {
        activity = getActivity();
        windowManager = activity.getWindowManager();
    }

    protected void applyTextColor(ViewGroup viewGroup, int color) {
        for (int index = 0; index < viewGroup.getChildCount(); index++) {
            View child = viewGroup.getChildAt(index);
            if (child instanceof TextView) {
                // The ssid view keeps its own colour, while other TextViews are recoloured.
                if (child.getId() != R.id.ssid) {
                    ((TextView) child).setTextColor(getResources().getColor(color));
                }
            } else if (child instanceof ViewGroup) {
                applyTextColor((ViewGroup) child, color);
            }
        }
    }

}
