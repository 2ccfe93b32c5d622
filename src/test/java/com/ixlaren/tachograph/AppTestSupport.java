/*
 * Shared helpers for the Robolectric tests. reset clears the database and settings singletons by
 * reflection and reruns the application's onCreate; tests call it first in their setup. awaitDb
 * joins the database's pending write threads. JpegOnlyCamera is a camera shadow that hands out
 * copies of the parameters and refuses picture formats other than JPEG.
 */
package com.ixlaren.tachograph;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.camera.AppDatabase;
import app.camera.SettingsManager;

/** Test helper: fresh database and settings for every test, and a wait for the async writes. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Drops the process-wide instances that the previous test left, so each test opens the
     * database in its own storage, then starts the application again as the program does.
     */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{AppDatabase.class, SettingsManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // Both classes must keep a static field named instance; if either is renamed,
            // getDeclaredField throws NoSuchFieldException.
            f.set(null, null);
        }
        // Reruns the application's start-up code against the cleared fields.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Waits for every statement queued through execAsync / execBatchAsync. */
    @SuppressWarnings("unchecked")
    public static void awaitDb() throws Exception {
        Field f = AppDatabase.class.getDeclaredField("threads");
        f.setAccessible(true);
        List<Thread> threads = (List<Thread>) f.get(AppDatabase.getInstance());
        List<Thread> copy;
        // Copied under the list's own lock, so threads added or removed meanwhile do not break the
        // loop. Threads started after the copy are not waited for.
        synchronized (threads) {
            copy = new ArrayList<>(threads);
        }
        for (Thread t : copy) {
            // Each join gives up after 5 s without failing, so a stuck write shows only in the
            // assertions that follow.
            t.join(5000);
        }
    }

    /**
     * A device camera that takes pictures in JPEG only. As on a device (and unlike Robolectric's
     * camera), getParameters gives a copy, and a set naming another picture format is refused whole.
     */
    @Implements(Camera.class)
    public static class JpegOnlyCamera extends ShadowCamera {
        @Implementation
        protected Camera.Parameters getParameters() {
            // Built empty through a hidden static method and filled from the flattened string, so
            // changes to the copy reach the camera only through setParameters.
            Camera.Parameters copy = ReflectionHelpers.callStaticMethod(Camera.class, "getEmptyParameters");
            copy.unflatten(super.getParameters().flatten());
            // Advertises JPEG as the only picture format.
            copy.set("picture-format-values", "jpeg");
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            // A parameter set without picture-format passes. One naming another format throws
            // before anything is applied.
            if (params.get("picture-format") != null && params.getPictureFormat() != ImageFormat.JPEG) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(params);
        }
    }
}
