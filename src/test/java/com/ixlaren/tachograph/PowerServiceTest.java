/*
 * Robolectric tests of the foreground service that the main activity starts and binds, driving it
 * through broadcasts, location fixes, float-window clicks and looper time. Each test calls
 * startApp, which creates the service itself and registers its binder so the activity's bind
 * reaches the same instance the test holds. The checks then read the files and spots tables, files
 * on storage, the foreground notification and the static AppMainActivity.isRecording flag. Work
 * done off the main thread is awaited through AppTestSupport.awaitDb before rows are read, and
 * stop tears the service down and clears recording so no state leaks into the next test.
 */
package com.ixlaren.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;

import com.ixlaren.tachograph.Services.PowerListenerService;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.CoordinateUtils;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import camera.CameraWrapper;
import permission.PermissionRequest;

@RunWith(RobolectricTestRunner.class)
public class PowerServiceTest {

    private Application app;
    private ActivityController<AppMainActivity> controller;
    private AppMainActivity activity;
    /**
     * Built by hand in startApp rather than by the activity, so tests can call its callbacks
     * directly; null when startApp never ran, which is why stop checks it.
     */
    private ServiceController<PowerListenerService> serviceController;
    private PowerListenerService service;

    @After
    public void stop() {
        if (serviceController != null) serviceController.destroy();
        // isRecording is static and outlives the activity, so it is cleared here or the next test
        // would start in a recording state.
        activity.setRecording(false);
    }

    @Before
    public void start() throws Exception {
        AppTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts; the last test withdraws and regrants RECORD_AUDIO to
        // reach the permission request path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Starts AppMainActivity; the service is created as Android creates it for the activity's
     * start, and the activity's binding receives its binder.
     */
    private void startApp() {
        Intent intent = new Intent(app, PowerListenerService.class);
        serviceController = Robolectric.buildService(PowerListenerService.class, intent).create();
        service = serviceController.get();
        // Robolectric hands this binder to any bindService for the component, so the activity's
        // binding receives the very service the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        activity = controller.get();
        // Runs the posted start and bind work so the started-service record and the connection
        // exist before the asserts.
        ShadowLooper.idleMainLooper();
        // The activity must also start the service explicitly, not only bind it, for it to keep
        // running after the activity unbinds.
        assertEquals(intent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        // The start command is run by hand because the started-service record alone does not run
        // it; START_STICKY asks the system to recreate the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
    }

    @Test
    public void activityStartsServiceWithItsNotification() {
        startApp();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("im_channel_id", notification.getChannelId());
        assertEquals(activity.getString(R.string.service_name), shadowOf(notification).getContentText());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel has to be registered with the NotificationManager as well, since on Android
        // 8 and later a notification on an unknown channel is not shown.
        assertNotNull(nm.getNotificationChannel("im_channel_id"));
    }

    private long rowCount(String sql) {
        // Every query aliases its value as n; for a single-row select this returns that value,
        // e.g. a count or one row's xh.
        return AppDatabase.getInstance().queryInt(sql, "n");
    }

    /**
     * Creates an empty file under the given public folder; the sizes the cleanup works from come
     * from the files rows, not from the file lengths.
     */
    private File file(String dir, String name) throws Exception {
        File f = new File(DeviceUtils.getStorageFilePath(dir, name));
        f.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so a file left from an earlier
        // run is accepted as well.
        assertTrue(f.createNewFile() || f.exists());
        return f;
    }

    @Test
    public void cleanupDeletesOldestUnlockedThenLockedUntilUnderLimit() throws Exception {
        // Trace: 900MB is over the 500MB limit; unlocked rows go oldest sj first, row 1 (200MB)
        // leaves 700MB and row 3 (100MB) leaves 600MB; still over, so the oldest locked row 2
        // (300MB) goes, leaving 300MB, and row 4 survives.
        startApp();
        // limit 500MB (default); 900MB in rows: 1 unlocked (compressed, own path), 2 locked oldest, 3 unlocked, 4 locked newest
        File compressed = file(Environment.DIRECTORY_MOVIES, "1_compress.mp4");
        File video3 = file(Environment.DIRECTORY_MOVIES, "3.mp4");
        File video2 = file(Environment.DIRECTORY_MOVIES, "2.mp4");
        File video4 = file(Environment.DIRECTORY_MOVIES, "4.mp4");
        File thumb3 = file(Environment.DIRECTORY_PICTURES, "3.jpg");
        android.database.sqlite.SQLiteDatabase db = AppDatabase.getInstance().getDb();
        db.execSQL("insert into files(xh,path,size,sj,lock) values(1,?,200000000,'2024-01-02 00:00:00','0')", new Object[]{compressed.getPath()});
        db.execSQL("insert into files(xh,path,size,sj,lock) values(2,?,300000000,'2024-01-01 00:00:00','1')", new Object[]{video2.getPath()});
        db.execSQL("insert into files(xh,path,size,sj,lock) values(3,?,100000000,'2024-01-03 00:00:00','0')", new Object[]{video3.getPath()});
        db.execSQL("insert into files(xh,path,size,sj,lock) values(4,?,300000000,'2024-01-04 00:00:00','1')", new Object[]{video4.getPath()});
        // A track point of row 3, which must go with that row, as must its thumbnail
        // Pictures/3.jpg.
        db.execSQL("insert into spots(xh,longitude,latitude) values(3,121.0,31.0)");

        // Moves the clock ten seconds so the delayed cleanup posted on the recording thread
        // becomes due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // The test holds no reference to that thread, so it is found by name among live threads
        // and its looper is idled on the spot, running the cleanup synchronously.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("CycleRecordThread".equals(t.getName())) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
        assertEquals(1, rowCount("select count(*) n from files"));
        // The single row left must be xh 4, the newest locked one.
        assertEquals(4, rowCount("select xh n from files"));
        assertFalse(compressed.exists());
        assertFalse(video2.exists());
        assertFalse(video3.exists());
        assertFalse(thumb3.exists());
        assertTrue(video4.exists());
        assertEquals(0, rowCount("select count(*) n from spots"));
    }

    /** Leaves the app while it records (overlay allowed): the activity stops, the float window shows. */
    private View leaveWhileRecording() throws Exception {
        // Overlay permission granted first, since without it the service cannot add its window.
        ShadowSettings.setCanDrawOverlays(true);
        activity.startRecording();
        // Stopping the activity while it records hands recording over: the activity's flag drops
        // and the service adds its float window.
        controller.pause().stop();
        AppTestSupport.awaitDb();
        assertFalse(AppMainActivity.isRecording);
        List<View> windows = floatWindows();
        // The last window is returned because windows from earlier hand-offs would come first;
        // null when none was added.
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    private List<View> floatWindows() {
        List<View> windows = new ArrayList<>();
        // Only views holding ctl_record are kept, so other windows the service adds through its
        // WindowManager are not counted.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Service.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(R.id.ctl_record) != null) windows.add(v);
        }
        return windows;
    }

    @Test
    public void comingBackClosesTheMiniWindowAndReleasesItsCamera() throws Exception {
        startApp();
        View floatView = leaveWhileRecording();
        // Starts recording from the float window; its segment is row xh 2.
        floatView.findViewById(R.id.ctl_record).performClick();
        // Android creates the window's surface: the service opens camera 0 onto it
        SurfaceHolder holder = ((SurfaceView) floatView.findViewById(R.id.previewScreen)).getHolder();
        // Robolectric creates no real surface, so the holder callback is invoked by hand.
        service.surfaceCreated(holder);
        // The wrapper keeps its Camera in a private field, read through reflection.
        Camera camera = (Camera) field(CameraWrapper.getInstance(), "camera");
        assertFalse(shadowOf(camera).isReleased());

        // Coming back must remove the window, stop the service's recording and close the float
        // segment, so row 2 no longer has a null period.
        controller.restart().resume();
        AppTestSupport.awaitDb();
        assertTrue(floatWindows().isEmpty());
        assertFalse(((PowerListenerService.ServiceBinder) service.onBind(null)).isServiceRecording());
        assertEquals(0, rowCount("select count(*) n from files where xh=2 and period is null"));
        // the window's surface goes with it, and so does its camera
        service.surfaceDestroyed(holder);
        assertTrue(shadowOf(camera).isReleased());

        // A second hand-off shows exactly one window, which proves the first one was removed
        // rather than left stacked.
        leaveWhileRecording();
        assertEquals(1, floatWindows().size());
    }

    @Test
    @Config(shadows = AppTestSupport.JpegOnlyCamera.class)
    public void miniWindowCameraTakesItsSettingsWhenItTakesOnlyJpegPictures() throws Exception {
        // Set before startApp so the camera the service opens already reads this setting.
        SettingsManager.getInstance().setExposure("false");
        startApp();
        View floatView = leaveWhileRecording();
        service.surfaceCreated(((SurfaceView) floatView.findViewById(R.id.previewScreen)).getHolder());
        Camera camera = (Camera) field(CameraWrapper.getInstance(), "camera");
        // exposure raised by two twelfths of -6..6, and the frame buffer for the encoder queued
        assertEquals(2, camera.getParameters().getExposureCompensation());
        assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
    }

    @Test
    public void floatWindowRecordAndLockWriteTheirRows() throws Exception {
        startApp();
        View floatView = leaveWhileRecording();
        floatView.findViewById(R.id.ctl_record).performClick();
        AppTestSupport.awaitDb();
        // The float segment is named after its xh under Movies.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/2.mp4",
                AppDatabase.getInstance().queryString("select path from files where xh=2", "path"));
        // power connected while the float window records starts no second segment
        SettingsManager.getInstance().setAutoRecord("power");
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        // in bluetooth mode a device without a name is not the configured one
        SettingsManager.getInstance().setAutoRecord("bluetooth");
        SettingsManager.getInstance().setBluetooth("CarKit");
        app.sendBroadcast(bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, null));
        ShadowLooper.idleMainLooper();
        AppTestSupport.awaitDb();
        // Two rows only, the activity's segment and the float one: neither broadcast started
        // another segment.
        assertEquals(2, rowCount("select count(*) n from files"));
        // The lock button marks the float segment's own row.
        floatView.findViewById(R.id.ctl_lock).performClick();
        AppTestSupport.awaitDb();
        assertEquals("1", AppDatabase.getInstance().queryString("select lock from files where xh=2", "lock"));
        // A second click stops the float recording and writes the segment's period.
        floatView.findViewById(R.id.ctl_record).performClick();
        AppTestSupport.awaitDb();
        assertEquals(0, rowCount("select count(*) n from files where xh=2 and period is null"));
    }

    private Intent bluetooth(String action, String name) {
        // A fixed address gives one device per adapter; its name is set on the shadow, and a null
        // name leaves it nameless.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /** Sends the broadcast with AutoRecord = mode and the activity recording or not; returns whether it records after. */
    private boolean after(String mode, boolean recordingBefore, Intent broadcast) {
        SettingsManager.getInstance().setAutoRecord(mode);
        SettingsManager.getInstance().setBluetooth("CarKit");
        activity.setRecording(recordingBefore);
        app.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
        return AppMainActivity.isRecording;
    }

    @Test
    public void eventsStartStopOrResumeAsAutoRecordSays() {
        startApp();
        Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF), present = new Intent(Intent.ACTION_USER_PRESENT);
        Intent powerOn = new Intent(Intent.ACTION_POWER_CONNECTED), powerOff = new Intent(Intent.ACTION_POWER_DISCONNECTED);
        // screen off stops in every mode; unlock resumes only what screen-off paused, in mode "true"
        assertFalse(after("false", true, screenOff));
        assertFalse(after("false", false, present));
        assertFalse(after("true", true, screenOff));
        // Unlock after the screen-off of the previous line resumes, but the same unlock again
        // right after does not, because nothing is paused any more.
        assertTrue(after("true", false, present));
        assertFalse(after("true", false, present));
        // power
        assertFalse(after("false", false, powerOn));
        // Power mode starts recording on power and swaps the notification text.
        assertTrue(after("power", false, powerOn));
        assertEquals(activity.getString(R.string.service_power_on_recording),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // Plain power mode keeps recording when power goes; with ",off" added it stops and the
        // notification returns to the service name.
        assertTrue(after("power", true, powerOff));
        assertFalse(after("power,off", true, powerOff));
        assertEquals(activity.getString(R.string.service_name),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // bluetooth: only the named device
        assertFalse(after("bluetooth", false, bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "Headset")));
        assertFalse(after("bluetooth", false, bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, null)));
        // Names match regardless of case: "carkit" matches the configured "CarKit".
        assertTrue(after("bluetooth", false, bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "carkit")));
        // Outside bluetooth mode even the configured device starts nothing.
        assertFalse(after("power", false, bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "CarKit")));
        // Only the configured device disconnecting stops recording.
        assertTrue(after("bluetooth", true, bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Headset")));
        assertFalse(after("bluetooth", true, bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "CarKit")));
        // shutdown
        assertFalse(after("false", true, new Intent(Intent.ACTION_SHUTDOWN)));
    }

    @Test
    public void removingTheTaskStopsRecordingAndService() {
        startApp();
        activity.setRecording(true);
        // Swiping the task away must stop recording as well as the service itself.
        service.onTaskRemoved(new Intent());
        assertFalse(AppMainActivity.isRecording);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Speed 15 m/s becomes 15 × 3.6 = 54 km/h, the value checked after the first fix.
        location.setAccuracy(5f);
        location.setSpeed(15f);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The main looper is idled for a second so the location listeners run before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls real time every 100 ms up to waitMs, since the track is written off the main thread;
     * course 180 means due south, as the second fix lies south of the first.
     */
    private long spotsAfter(long count, long waitMs) throws Exception {
        long end = System.currentTimeMillis() + waitMs;
        while (rowCount("select count(*) n from spots where xh=2 and course=180") < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return rowCount("select count(*) n from spots where xh=2 and course=180");
    }

    @Test
    public void locationFixSetsSpeedAndRecordingLogsSouthwardTrackEveryFiveSeconds() throws Exception {
        // Privacy accepted and the platform provider chosen before start, so the app listens to
        // LocationManager fixes.
        SettingsManager.getInstance().setCheckPrivacy(true);
        SettingsManager.getInstance().setSpeedProvider("google");
        startApp();
        fix(31.0, 121.0);
        assertEquals(54, SettingsManager.getInstance().getCurrentCarSpeed());
        fix(30.99, 121.0);
        assertEquals(30.99, activity.latitude, 1e-9);
        // the map's position for search is the fix converted to GCJ-02
        assertEquals(CoordinateUtils.transform(121.0, 30.99)[1], activity.currentLatitude, 1e-9);
        // No track points are written while nothing records.
        assertEquals(0, rowCount("select count(*) n from spots"));
        // leave while recording: the float window records segment 1 and the track follows it
        leaveWhileRecording().findViewById(R.id.ctl_record).performClick();
        // One point within six seconds, none more in the next 2.5 seconds, then a second: points
        // follow about every five seconds.
        assertEquals(1, spotsAfter(1, 6000));
        Thread.sleep(2500);
        assertEquals(1, rowCount("select count(*) n from spots"));
        assertEquals(2, spotsAfter(2, 6000));
    }

    @Test
    public void amapFixSetsSpeedAndItsAddressShowsInStatusOverlayAndVideo() throws Exception {
        SettingsManager.getInstance().setSpeedProvider("amap");
        startApp();
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        location.setSpeed(10f);
        location.setAddress("上海市黄浦区南京东路");
        location.setCity("上海市");
        // An AMap fix is delivered straight to the service's listener; 10 m/s × 3.6 = 36 km/h.
        service.onLocationChanged(location);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(36, SettingsManager.getInstance().getCurrentCarSpeed());
        assertEquals(121.4737, activity.longitude, 1e-9);
        assertEquals(121.4737, activity.currentLongitude, 1e-9);
        // the city for city-only search
        assertEquals("上海市", activity.currentCity);
        assertEquals("上海市黄浦区南京东路", ((TextView) activity.findViewById(R.id.locationText)).getText().toString());
        // the same address is burned into the video by the dashboard overlay
        Object overlay = field(field(activity.cameraView, "glRenderer"), "overlayFilter");
        assertEquals("上海市黄浦区南京东路", field(overlay, "address"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // and not in a superclass.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void floatSegmentsRotateAndTimerIsRearmedAfterPermissionRequest() throws Exception {
        startApp();
        leaveWhileRecording().findViewById(R.id.ctl_record).performClick();
        // Three minutes of main-looper time rotate the float segment: row 2 gets its period and
        // row 3 starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AppTestSupport.awaitDb();
        assertEquals(3, rowCount("select max(xh) n from files"));
        assertEquals(1, rowCount("select count(*) n from files where xh=2 and period is not null"));
        // audio permission withdrawn: the tick asks for it and holds the segment
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Empties the queue of started activities so the next one read is the permission request.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // With audio denied the tick asks for the permission and holds the segment, so max xh
        // stays 3.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AppTestSupport.awaitDb();
        assertEquals(3, rowCount("select max(xh) n from files"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting and running the request activity restarts at once with segment 4, and the next
        // three minutes show the timer armed again with segment 5.
        Robolectric.buildActivity(PermissionRequest.RequestActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AppTestSupport.awaitDb();
        assertEquals(4, rowCount("select max(xh) n from files"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AppTestSupport.awaitDb();
        assertEquals(5, rowCount("select max(xh) n from files"));
    }
}
