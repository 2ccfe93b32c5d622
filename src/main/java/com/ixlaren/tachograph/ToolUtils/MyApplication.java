/*
 * An Application subclass that offers a process-wide Context and the foreground activity through
 * static getters. onCreate stores the application context and passes it to SettingsManager. It
 * then registers lifecycle callbacks that set the current activity on resume and clear it on
 * pause. Both fields stay null until onCreate has run.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.camera.SettingsManager;

public class MyApplication extends Application {
    private static Context context;
    /**
     * Holds an activity only between its resume and its pause, so this field does not keep a
     * paused activity.
     */
    private static Activity currentActivity;

    public static Context getContext() {
        return context;
    }

    /**
     * 当前在前台的 activity, 没有时为 null
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // SettingsManager gets its context here, before any activity of the process is created.
        SettingsManager.getInstance().setContext(context);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The most recently resumed activity replaces any earlier value.
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The identity check stops a late pause of an older activity from clearing one
                // that has already resumed.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
