/*
 * Builds AppMainActivity through its full startup and drains the main looper so that work posted
 * during startup has run. It then prints the content view tree and the tree of every dialog still
 * showing, one indented line per view, depth first.
 */
package com.ixlaren.tachograph;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlaren.tachograph.TachographUI.AppMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): starts AppMainActivity as Android does, with the real MyApplication,
 * and prints the views on screen with their ids and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        // Runs the tasks posted to the main looper during setup, so any views or dialogs they
        // create appear in the output.
        ShadowLooper.idleMainLooper();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        // android.R.id.content holds the activity's own layout and leaves out the window decor.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), 0);
        // The shadow lists every dialog ever shown, so isShowing filters out the dismissed ones.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("=== dialog ===");
                print(dialog.getWindow().getDecorView().findViewById(android.R.id.content), 0);
            }
        }
    }

    private static void print(View view, int depth) {
        // Each level of depth adds two spaces of indent.
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // A view with no id gets no name. getResourceEntryName gives the bare entry name,
            // without package or type.
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), depth + 1);
            }
        }
    }
}
