/*
 * Robolectric tests that start the main activity and drive its camera view: consent and camera
 * opening, orientation listeners, the choice of camera controller, menu taps and focus, photos,
 * segmented recording, the periodic danger check and the collision alert. Frames are pushed by
 * hand through the camera shadow's preview callback, and private fields are swapped by reflection
 * to plug in counting models and a stub detector. Saving, database writes, GL work and frame
 * checks run on other threads, so the helpers join or poll them and then idle the main looper
 * before asserting.
 */
package com.ixlaren.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ixlaren.tachograph.DistanceDetect.Classifier;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.TachographUI.component.CameraView;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import app.camera.AppDatabase;
import app.camera.Camera2Controller;
import app.camera.CameraController;
import app.camera.SettingsManager;
import app.recording.IndexFile;
import model.DangerModel;

/**
 * The camera screen from the program's start: preview, menu, focus, photo, recording and the
 * danger check. GL and MediaCodec do not render here; Robolectric's camera shadow gives Camera1.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    private SettingsManager settings;
    private AppMainActivity activity;

    @Before
    public void start() throws Exception {
        // Fresh database and settings come first. With the privacy flag true, the camera may open,
        // as the first test shows.
        AppTestSupport.reset();
        settings = SettingsManager.getInstance();
        settings.setCheckPrivacy(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers camera 0 facing back and camera 1 facing front, so the camera button has a
        // next camera to open.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        // This static flag outlives the previous test's activity, so it is cleared here.
        AppMainActivity.isRecording = false;
    }

    private AppMainActivity startApp() {
        activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        return activity;
    }

    private Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private Camera camera() throws Exception {
        // Null until the controller has opened a device, as the consent test checks.
        return ((CameraController) field(activity.cameraView, "primaryCamera")).getCamera();
    }

    /** Waits until the GL thread has run what was queued before, then for the main looper. */
    private void awaitGl() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // GL events run in the order queued, so when this one counts down the earlier ones have
        // finished. The main looper is then idled for what they posted.
        activity.cameraView.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, and idling the looper runs what it
        // posted.
        activity.cameraView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.cameraView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private void frames(int n) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        for (int i = 0; i < n; i++) {
            // Each frame holds width × height × 3 / 2 bytes, the size of a YUV 4:2:0 preview
            // frame; 640 × 480 gives 460,800.
            Shadows.shadowOf(camera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        }
    }

    private Hashtable<String, Object> row(int xh) throws Exception {
        AppTestSupport.awaitDb();
        // Waits for queued database writes first. get(0) throws when no row has that xh.
        return AppDatabase.getInstance().queryRowsAsStrings("select * from files where xh=" + xh).get(0);
    }

    /** Joins the view's worker threads: a frame that comes while one still checks a frame is dropped. */
    @SuppressWarnings("unchecked")
    private void awaitWorkers() throws Exception {
        List<Thread> threads = (List<Thread>) field(activity.cameraView, "workerThreads");
        List<Thread> running;
        synchronized (threads) {
            // Copied under the list's lock. Joining ensures the next frames find no busy worker,
            // since a frame that arrives during a check is dropped.
            running = new ArrayList<>(threads);
        }
        for (Thread t : running) {
            t.join(5000);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 s, idling the main looper each time. It never
        // fails by itself, so the assertion after it reports a timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void previewOpensCameraZeroOnceConsentIsGiven() throws Exception {
        // Without consent the activity must not open any camera.
        settings.setCheckPrivacy(false);
        ActivityController<AppMainActivity> controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        activity = controller.get();
        assertNull(camera());

        settings.setCheckPrivacy(true);
        // Resuming after consent opens camera 0. 500 ms on the main looper lets the preview start.
        controller.pause().resume();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(Shadows.shadowOf(camera()).isPreviewing());
    }

    @Test
    public void orientationIsTrackedByOneListenerEachForViewAndRenderer() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so that sensor listeners can register in the shadow.
        Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Exactly two listeners are expected, matched by the framework listener's class-name
        // prefix.
        startApp();
        // The map's compass listens too: count the orientation listeners only.
        assertEquals(2, Shadows.shadowOf(sensors).getListeners().stream()
                .filter(l -> l.getClass().getName().startsWith("android.view.OrientationEventListener")).count());
    }

    @Test
    public void wideAngleSettingChoosesTheCamera2Controller() throws Exception {
        // The setting is a string. "true" makes the view build a Camera2Controller as its primary
        // camera.
        settings.setWideAngle("true");
        startApp();
        assertTrue(field(activity.cameraView, "primaryCamera") instanceof Camera2Controller);
    }

    @Test
    public void menuSwitchesCameraFocusesAndTogglesSound() throws Exception {
        startApp();
        View menuBar = ((ViewGroup) activity.findViewById(R.id.menuContainer)).getChildAt(0);
        // The menu bar is the container's first child and starts invisible.
        assertEquals(View.INVISIBLE, menuBar.getVisibility());

        // A tap shows the menu and focuses where it landed.
        tap(100, 100);
        assertEquals(View.VISIBLE, menuBar.getVisibility());
        View focus = activity.findViewById(R.id.focusView);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // The tap also asked the camera to focus.
        assertTrue(Shadows.shadowOf(camera()).hasRequestedAutoFocus());

        // A successful focus hides the frame after a second, but a new tap meanwhile keeps it.
        Shadows.shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        ShadowLooper.idleMainLooper();
        // Timeline from the successful focus at 0: the second tap comes at 500 ms, the frame is
        // still shown at 2,000 ms and is gone by 5,000 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        tap(200, 200);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, focus.getVisibility());
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, focus.getVisibility());

        // The camera button opens the next camera and hides the menu.
        activity.findViewById(R.id.camerButton).performClick();
        // The camera after 0 is the front camera 1, and the view reports the same id.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, activity.cameraView.getCameraId());
        assertEquals(View.INVISIBLE, menuBar.getVisibility());

        ImageButton sound = activity.findViewById(R.id.soundButton);
        // Record sound is stored as the string "true" or "false". Each click flips it and swaps
        // the button's drawable.
        assertEquals("true", settings.getRecordSound());
        sound.performClick();
        assertEquals("false", settings.getRecordSound());
        assertEquals(R.drawable.icon_menu_mute, Shadows.shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertEquals("true", settings.getRecordSound());
        assertEquals(R.drawable.icon_menu_sound, Shadows.shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void carMenuShowsOutsideTachographModeAndHidesItself() throws Exception {
        // In navigator mode the car menu fragment, tagged autoMenu, exists and starts hidden.
        settings.setAppMode("navigator");
        startApp();
        android.app.Fragment carMenu = activity.getFragmentManager().findFragmentByTag("autoMenu");
        assertTrue(carMenu.isHidden());
        tap(100, 100);
        assertFalse(carMenu.isHidden());
        // The car menu's own sound button changes the same setting and hides that menu.
        carMenu.getView().findViewById(R.id.soundButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("false", settings.getRecordSound());
        assertTrue(carMenu.isHidden());
    }

    @Test
    public void takePhotoSavesTheNextFrameWithItsRows() throws Exception {
        startApp();
        // These activity fields are what the photo's spots row stores.
        activity.latitude = 31.5;
        activity.longitude = 121.25;
        activity.bearing = 90;
        activity.address = "人民广场";
        // takePhoto only prepares a capture; the picture comes from the next preview frame.
        activity.cameraView.takePhoto();
        ShadowLooper.idleMainLooper();
        frames(1);
        // The first photo in a fresh database gets number 1, which is also its file name.
        File jpg = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, "1.jpg"));
        // The file and both rows are written on other threads, so the test polls for the file and
        // a spots row.
        waitFor(() -> jpg.length() > 0 && AppDatabase.getInstance().queryInt("select count(*) n from spots", "n") > 0);

        Hashtable<String, Object> file = row(1);
        assertEquals("photo", file.get("type"));
        assertEquals(jpg.getAbsolutePath(), file.get("path"));
        // Sizes come back from the database as strings.
        assertEquals(String.valueOf(jpg.length()), file.get("size"));
        Hashtable<String, Object> spot = AppDatabase.getInstance().queryRowsAsStrings("select * from spots where xh=1").get(0);
        assertEquals(31.5, Double.parseDouble((String) spot.get("latitude")), 1e-9);
        assertEquals(121.25, Double.parseDouble((String) spot.get("longitude")), 1e-9);
        assertEquals(90, Double.parseDouble((String) spot.get("course")), 1e-9);
        assertEquals("人民广场", spot.get("loc"));

        // Only the one frame was taken: the next goes nowhere.
        frames(1);
        // A fixed wait, since what is checked is that nothing happens.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, AppDatabase.getInstance().queryInt("select count(*) n from files", "n"));

        // Two more photos before either is saved: each gets its own number, file and rows.
        activity.cameraView.takePhoto();
        // Each takePhoto is followed by its frame before anything is saved, and the saves must
        // still get numbers 2 and 3.
        frames(1);
        activity.cameraView.takePhoto();
        frames(1);
        waitFor(() -> AppDatabase.getInstance().queryInt("select count(*) n from spots", "n") == 3);
        for (int xh = 2; xh <= 3; xh++) {
            File photo = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh + ".jpg"));
            assertTrue(photo.length() > 0);
            assertEquals(photo.getAbsolutePath(), row(xh).get("path"));
        }
        assertEquals(3, AppDatabase.getInstance().queryInt("select count(*) n from files", "n"));
    }

    @Test
    public void recordButtonRecordsSegmentsAndStopStoresSizeAndPeriod() throws Exception {
        // Segments last 0 minutes 1 second, so one second of main-looper time ends the first one.
        settings.setMaxSinglePeriod("other");
        settings.setMaxSinglePeriodMinute(0);
        settings.setMaxSinglePeriodSecond(1);
        startApp();
        ImageButton record = activity.findViewById(R.id.playButton);
        record.performClick();
        ShadowLooper.idleMainLooper();
        // Waits for the GL thread to set up the recording and for what it posted to the main
        // looper.
        awaitGl();
        assertTrue(AppMainActivity.isRecording);
        assertEquals(R.drawable.icon_menu_stop, Shadows.shadowOf(record.getDrawable()).getCreatedFromResId());
        File mp4 = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, "1.mp4"));
        assertEquals("video", row(1).get("type"));
        assertEquals(mp4.getAbsolutePath(), row(1).get("path"));
        // While a segment is being written, its row holds size 0.
        assertEquals("0", row(1).get("size"));
        // The index file sits beside the open segment and is deleted when the segment is finished.
        File idx = new File(IndexFile.getIndexPath(mp4.getAbsolutePath()));
        waitFor(idx::exists);
        assertTrue(mp4.exists());
        assertTrue(idx.exists());
        // index times count from the first sample, so the last one is the clip's length for VideoRepair
        waitFor(() -> indexEntries(idx).size() > 0);
        assertEquals(0, indexEntries(idx).get(0).timeUs);

        // After MaxSinglePeriod the next segment starts as 2.mp4 and the first is finished.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Joins the GL work of the segment change before reading the rows.
        awaitGl();
        // A finished segment has a stored size equal to the file's length, a period, and no index
        // file left.
        assertEquals(mp4.length(), Long.parseLong((String) row(1).get("size")));
        assertNotEquals("", row(1).get("period"));
        assertFalse(idx.exists());
        File second = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, "2.mp4"));
        assertEquals(second.getAbsolutePath(), row(2).get("path"));

        // A second click stops recording and finishes the open segment 2 the same way.
        record.performClick();
        ShadowLooper.idleMainLooper();
        awaitGl();
        assertFalse(AppMainActivity.isRecording);
        assertEquals(R.drawable.icon_menu_record, Shadows.shadowOf(record.getDrawable()).getCreatedFromResId());
        assertTrue(second.length() > 0);
        assertEquals(second.length(), Long.parseLong((String) row(2).get("size")));
        assertNotEquals("", row(2).get("period"));
        // Exactly two segments were recorded.
        assertEquals(2, AppDatabase.getInstance().queryInt("select count(*) n from files", "n"));
    }

    private static List<IndexFile.IndexEntry> indexEntries(File idx) {
        try {
            // An IOException means the index is missing or not yet readable. The empty list lets
            // waitFor keep polling.
            return IndexFile.read(idx).entries;
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /** Starts the app driving at 40 km/h with the danger check on and a model that counts its calls. */
    private Field startWithDangerModel(AtomicInteger calls, float danger) throws Exception {
        settings.setCarSafe("true");
        settings.setAutoDistanceDetect("true");
        // Speed 40 with both safety settings on enables the danger check, as the test below shows
        // by turning each one off.
        settings.setCurrentCarSpeed(40);
        startApp();
        Field model = CameraView.class.getDeclaredField("dangerModel");
        model.setAccessible(true);
        // The replacement model counts its calls and returns the given score without looking at
        // the bitmap.
        model.set(activity.cameraView, new DangerModel(null) {
            @Override
            public Float predict(Bitmap bitmap) {
                calls.incrementAndGet();
                return danger;
            }
        });
        // The field is returned so that a test can swap in another model later.
        return model;
    }

    @Test
    public void dangerModelRunsOnEveryNinthFrameOnlyWhenTheSettingsAllow() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        Field model = startWithDangerModel(calls, 0f);

        // Eight frames start no check; the ninth starts one on a worker thread.
        frames(8);
        Thread.sleep(200);
        assertEquals(0, calls.get());
        frames(1);
        waitFor(() -> calls.get() == 1);
        assertEquals(1, calls.get());
        // The previous check must finish first, or the next ninth frame could be dropped as busy.
        awaitWorkers();
        frames(9);
        waitFor(() -> calls.get() == 2);
        assertEquals(2, calls.get());

        // The green light alone lets frames through, but not to the danger model.
        settings.setAutoDistanceDetect("false");
        settings.setGreenLight("true");
        // These 18 frames include two ninth frames, yet the model is not called while auto
        // distance detection is off.
        frames(18);
        Thread.sleep(300);
        assertEquals(2, calls.get());

        // Standing still, nothing is checked either.
        settings.setAutoDistanceDetect("true");
        settings.setCurrentCarSpeed(0);
        // At speed 0 the same 18 frames lead to no check.
        frames(18);
        Thread.sleep(300);
        assertEquals(2, calls.get());

        // While a slow check runs, the frames meanwhile are dropped, not kept waiting for it.
        settings.setCurrentCarSpeed(40);
        awaitWorkers();
        CountDownLatch slow = new CountDownLatch(1);
        // This model blocks on the latch for up to 5 s, keeping its worker busy.
        model.set(activity.cameraView, new DangerModel(null) {
            @Override
            public Float predict(Bitmap bitmap) {
                calls.incrementAndGet();
                try {
                    slow.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return 0f;
            }
        });
        frames(9);
        waitFor(() -> calls.get() == 3);
        // These 27 frames include three ninth frames, all dropped while the check runs, so the
        // count is still 3 after the release.
        frames(27);
        slow.countDown();
        Thread.sleep(300);
        assertEquals(3, calls.get());
        // Once the worker is free, the next ninth frame is checked again.
        frames(9);
        waitFor(() -> calls.get() == 4);
        assertEquals(4, calls.get());
    }

    @Test
    public void dangerAlertStillPlaysAfterAPlayerCouldNotBeCreated() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // A score of 0.9 makes the check raise the alert sound.
        startWithDangerModel(calls, 0.9f);
        Field player = CameraView.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        // The clip cannot be opened: the first alert's player is not created.
        frames(9);
        // No media info is registered yet, so creating the player fails and the field stays null
        // after the check.
        waitFor(() -> calls.get() == 1 && getQuietly(player) == null);
        assertNull(player.get(activity.cameraView));
        awaitWorkers();

        // With a 200 ms clip and no preparation delay the shadow can create players, and the next
        // alert must succeed despite the earlier failure.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        frames(9);
        waitFor(() -> getQuietly(player) != null);
        MediaPlayer played = (MediaPlayer) player.get(activity.cameraView);
        assertNotNull(played);
        // The player plays the raw adas resource.
        assertEquals(R.raw.adas, Shadows.shadowOf(played).getSourceResId());
    }

    private Object getQuietly(Field field) {
        try {
            return field.get(activity.cameraView);
        } catch (IllegalAccessException e) {
            // Wraps the checked exception so that the field can be read inside lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    @Config(shadows = AppTestSupport.JpegOnlyCamera.class)
    public void aCameraThatTakesOnlyJpegPicturesGetsTheSettingsAndTheFrameRate() throws Exception {
        // 15 fps must reach the preview frame rate even though this camera accepts only JPEG
        // pictures.
        settings.setVideoFps("15");
        startApp();
        // This shadow's getParameters returns a copy, so it shows what was actually set on the
        // camera.
        Camera.Parameters params = camera().getParameters();
        // 800x600 is the picture size nearest the quality setting's 1280x720.
        assertEquals(800, params.getPictureSize().width);
        assertEquals(600, params.getPictureSize().height);
        assertEquals(15, params.getPreviewFrameRate());
        // The recording hint is set as well.
        assertEquals("true", params.get("recording-hint"));
    }

    @Test
    public void carWhoseBoxGrowsFastIsMarkedRedAsACollision() throws Exception {
        settings.setCarSafe("true");
        settings.setAutoDistanceDetect("true");
        settings.setCurrentCarSpeed(40);
        // Media info is provided up front so that the alert player can be created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        startApp();
        // One car in the middle, 40 px wide, then 50 px wide 200 ms later: 0.2 s / (1.25 - 1) = 0.8 s.
        float[] half = {20f};
        // Classifier's constructor that takes an Interpreter is private and is reached by
        // reflection.
        Constructor<Classifier> constructor = Classifier.class.getDeclaredConstructor(Interpreter.class);
        constructor.setAccessible(true);
        // The stub fills the outputs directly: one box, class 2, score 0.9 and a detection count
        // of 1.
        Classifier detector = constructor.newInstance(new Interpreter(null) {
            @Override
            public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
                float[] box = ((float[][][]) outputs.get(0))[0][0];
                // Coordinates are divided by 300. With half = 20 the box runs from 0.4333 to
                // 0.5667, which is 40 px around 150; with 25 it is 50 px wide.
                box[0] = box[1] = (150 - half[0]) / 300f;
                box[2] = box[3] = (150 + half[0]) / 300f;
                ((float[][]) outputs.get(1))[0][0] = 2;
                ((float[][]) outputs.get(2))[0][0] = 0.9f;
                ((float[]) outputs.get(3))[0] = 1;
            }
        });
        Field field = CameraView.class.getDeclaredField("detector");
        field.setAccessible(true);
        // The stub replaces the view's detector.
        field.set(activity.cameraView, detector);
        @SuppressWarnings("unchecked")
        java.util.function.Supplier<List<Classifier.Recognition>> detections = () -> {
            try {
                // The activity holds the detections list that the view's checks update.
                return (List<Classifier.Recognition>) field(activity, "detections");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };

        frames(9);
        // The first sighting has no earlier box to compare with, so its time to collision is 0.
        waitFor(() -> detections.get().size() == 1);
        assertEquals(0, detections.get().get(0).secondsToCollision, 0);
        // The first check must finish, or the next ninth frame is dropped.
        awaitWorkers();
        // Advancing the main looper by 200 ms gives the next sighting the time gap used in the
        // estimate.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        half[0] = 25f;
        frames(9);
        waitFor(() -> detections.get().get(0).secondsToCollision > 0);
        assertEquals(0.8, detections.get().get(0).secondsToCollision, 0.01);

        // Under 1.1 s the spoken alert plays the clip for its side, object and language.
        IntSupplier clip = () -> {
            try {
                // The source resource id of the view's current player; the test waits until it is
                // nonzero.
                return Shadows.shadowOf((MediaPlayer) field(activity.cameraView, "mediaPlayer")).getSourceResId();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        waitFor(() -> clip.getAsInt() != 0);
        // The entry name combines the side, front, the object, car, and the language, English.
        assertEquals("front_car_en", activity.getResources().getResourceEntryName(clip.getAsInt()));
    }
}
