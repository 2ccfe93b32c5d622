package com.ixlaren.tachograph;

import org.robolectric.RuntimeEnvironment;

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
            f.set(null, null);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Waits for every statement queued through execAsync / execBatchAsync. */
    @SuppressWarnings("unchecked")
    public static void awaitDb() throws Exception {
        Field f = AppDatabase.class.getDeclaredField("threads");
        f.setAccessible(true);
        List<Thread> threads = (List<Thread>) f.get(AppDatabase.getInstance());
        List<Thread> copy;
        synchronized (threads) {
            copy = new ArrayList<>(threads);
        }
        for (Thread t : copy) {
            t.join(5000);
        }
    }
}
