/*
 * Shows one or two camera previews through a GL renderer, records video, saves photos taken from
 * preview frames, and runs on-device object detection that plays spoken alerts. initialize picks
 * Camera1 or Camera2 style controllers from settings and starts a looper thread. The GL surface
 * callbacks and onResume call openCamera, which connects the drawer's textures to the cameras.
 * refreshPreview decides on the main thread whether the primary camera should deliver raw frames.
 * Those frames feed two paths: a detection pass on a worker thread, run on one frame in nine, and
 * a JPEG save when a photo is pending. Detection state is shared under lock, and every alert
 * thread swaps the shared mediaPlayer field.
 */
package com.ixlaren.tachograph.TachographUI.component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.renderscript.RSIllegalArgumentException;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixlaren.tachograph.DistanceDetect.Classifier;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.CameraUtils;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;
import com.ixlaren.tachograph.ToolUtils.YuvToRgbConverter;
import com.serenegiant.usb.encoder.IVideoEncoder;
import com.serenegiant.usb.widget.CameraViewInterface;

import app.camera.AppDatabase;
import app.camera.Camera2Controller;
import app.camera.CameraController;
import app.camera.CameraApi;
import app.camera.SettingsManager;
import model.DangerModel;
import camera.render.CameraDrawer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as its own GLSurfaceView.Renderer by passing each GL callback to glRenderer. The Runnable
 * part is the body of the "CameraView" thread started in initialize, which hosts renderHandler's
 * looper. The aspect-ratio and encoder methods of CameraViewInterface are empty here.
 */
public class CameraView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, Runnable, CameraViewInterface
{

    /**
     * The photo and detection code casts this to AppMainActivity, and the permission code casts it
     * to Activity, so the view has to live inside such an activity.
     */
    private Context context;
    private CameraViewInterface.Callback callback;

    /**
     * Owns the preview textures, draws every frame, and carries out recording; most calls to it
     * from other threads go through queueEvent so they run on the GL thread.
     */
    private CameraDrawer glRenderer;
    /**
     * Set in initialize from the wide-angle setting. Both stay null when that setting is neither
     * "true" nor "false", and secondaryCamera is created only when the dual-camera setting is
     * "true".
     */
    private CameraApi primaryCamera;
    private CameraApi secondaryCamera;

    /**
     * Positions in cameraIds. They start at 0 and 1 and are advanced together by switchCamera.
     */
    private int primaryIndex;
    private int secondaryIndex;
    private List<Integer> cameraIds;
    /**
     * Turns the byte arrays from preview callbacks into Bitmaps, both for detection and for photo
     * saves.
     */
    private YuvToRgbConverter converter;

    private OrientationEventListener orientationListener;

    /**
     * Holds the threads made by createTrackedThread until each one finishes. The list's own
     * monitor guards it, because threads remove themselves concurrently.
     */
    private final List<Thread> workerThreads = new ArrayList<>();
    /**
     * Last preview size read in openCamera. It stays 0 until a camera opens and is passed to the
     * drawer again after each surface callback.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Counts frames in a cycle of nine, so that only one frame in nine reaches detection.
     */
    private int frameCounter = 0;

    /**
     * The id of the camera now shown. An id of 1 turns off detection and the raw-frame callback,
     * except when a photo is pending.
     */
    public int cameraId;
    public int secondCameraId;


    /**
     * Guards detecting, previousResults, currentResults and each detection pass.
     */
    private Object lock = new Object();// 同步锁
    private boolean detecting = false;  // 检测状态
    /**
     * True while a frame's detection thread runs; processPreviewFrame drops frames meanwhile, so
     * no thread waits on lock with its bitmap.
     */
    private volatile boolean frameInDetection = false;
    private Classifier detector;


    /**
     * Each model gets at most two load attempts. After two failures it stays null, and that
     * detection step is skipped for the life of the view.
     */
    private int modelLoadAttempts = 0;
    private int detectorLoadAttempts = 0;

    /**
     * Filled by deepCopy, so its Recognition objects are separate instances from those in
     * currentResults. Flags set on the current frame's objects do not reach them.
     */
    private List<Classifier.Recognition> previousResults = new ArrayList<>(); // 上一帧的数据
    private List<Classifier.Recognition> currentResults = new ArrayList<>(); // 当前帧的数据

    /**
     * Written by the orientation listener and read by both detection methods to rotate frames. It
     * stays 0 when orientation tracking never starts. secondaryRotation is passed to the drawer
     * with each second-camera bitmap.
     */
    private int rotationDegrees = 0; // 图像方向
    private int secondaryRotation = 0; // 图像方向
    /**
     * Shared by the shutter, green-light and collision-alert threads. Each one creates a new
     * player, stores it here, then releases the old one. recordPlayer plays only the start and
     * stop recording sounds.
     */
    private MediaPlayer mediaPlayer=new MediaPlayer();
    private MediaPlayer recordPlayer = new MediaPlayer();

    private DangerModel dangerModel;


    /**
     * Non-null only while detectObjects holds lock and runs detectionTask, which reads the frame
     * from here.
     */
    private volatile Bitmap latestBitmap;
    /**
     * Assigned on the "CameraView" thread once its looper is prepared, so it is null until that
     * thread gets there.
     */
    private volatile MessageHandler renderHandler;
    /**
     * Set by takePhoto. The frame callback clears it after it has handled one frame.
     */
    private boolean photoPending = false;
    /**
     * Records whether previewFrameCallback is registered, so updatePreview changes the
     * registration only when it needs to. Code that closes or reopens cameras resets it to false.
     */
    private volatile boolean previewCallbackSet = false;
    private volatile boolean recording = false;
    /**
     * removeCallbacksAndMessages(null) on this handler drops every pending preview update,
     * including previewRefreshTask.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 800 ms after each refreshPreview as a second pass of updatePreview.
     */
    private final Runnable previewRefreshTask = new Runnable() {
        @Override
        public void run() {
            updatePreview();
        }
    };

    /**
     * Registered on the primary camera only while needsPreviewCallback holds. It runs both the
     * detection path and, when a photo is pending, the photo save.
     */
    private final CameraApi.PreviewFrameCallback previewFrameCallback = new CameraApi.PreviewFrameCallback() {
        @Override
        public void onPreviewFrame(byte[] data, int width, int height) {
            // Detection gets every frame the callback sees; only the photo path below depends on
            // photoPending.
            processPreviewFrame(data, width, height);
            if (photoPending) {
                // queryInt returning Integer.MIN_VALUE is taken as an empty table, so numbering
                // starts at 1. Otherwise the new index is the largest xh plus one; a photo still
                // being saved has no row yet, so the last index given out here counts too.
                photoIndex = Math.max(photoIndex, AppDatabase.getInstance().queryInt("select max(xh) maxxh from files", "maxxh"));
                if (photoIndex == Integer.MIN_VALUE) {
                    photoIndex = 1;
                } else {
                    // For example, a table maximum of 7 and a last handed-out index of 9, whose
                    // save is still running, give max 9, so this photo gets 10.
                    photoIndex++;
                }
            } else {
                return;
            }
            // The save below runs later, when photoIndex may already belong to the next photo.
            final int index = photoIndex;
            // The frame is converted on the camera callback thread. The AsyncTask writes it on a
            // background thread, and onPostExecute recycles it on the main thread.
            Bitmap frame;
            try {
                frame = converter.convert(data, width, height);
                // Writes index.jpg into the pictures folder at JPEG quality 90. It returns the
                // absolute path, or null if opening or writing the file throws.
                new AsyncTask<Bitmap, Void, String>() {
                    @Override
                    protected String doInBackground(Bitmap... args) {
                        try {
                            String path = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, index + ".jpg");
                            File out = new File(path);
                            try (FileOutputStream fos = new FileOutputStream(out)) {
                                args[0].compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.flush();
                                return out.getAbsolutePath();
                            }
                        } catch (IOException e) {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // The frame is recycled whether or not the save worked, and only after the
                        // write has finished with it.
                        if (frame != null && !frame.isRecycled())
                            frame.recycle();
                        if (result != null) {
                            Toast.makeText(context, context.getString(R.string.photo_saved), Toast.LENGTH_LONG).show();

                            // File size is read after the write. Location, address and bearing
                            // come from the activity at the moment the save completes, not when
                            // the frame was captured.
                            File outputfile = new File(result);
                            long filesize = outputfile.length();
                            double lat = ((AppMainActivity) CameraView.this.context).latitude;
                            double lng = ((AppMainActivity) CameraView.this.context).longitude;
                            String locInfo = ((AppMainActivity) CameraView.this.context).address;

                            double bearing = ((AppMainActivity) CameraView.this.context).bearing;
                            // 单引号转义，避免路径或地址中的引号破坏SQL
                            String[] sqlList = new String[2];
                            // Both rows share index as xh, which links the file row to its
                            // location row.
                            sqlList[0] = "insert into files(xh,path,size,sj,lock,quality,codec,type) values(" + index + ",'" + result.replace("'", "''") + "'," + filesize + ",datetime('now','localtime'),'0','" + SettingsManager.getInstance().getVideoQuality() + "','JPEG','photo')";
                            sqlList[1] = "insert into spots(xh,longitude,latitude,loc,sj,course) values(" + index + "," + lng + "," + lat + ",'" + String.valueOf(locInfo).replace("'", "''") + "'," + "datetime('now','localtime')," + bearing + ")";
                            // Any exception while queuing the batch is ignored; the JPEG stays on
                            // disk and the scan broadcast below still goes out.
                            try {
                                AppDatabase.getInstance().execBatchAsync(sqlList);

                            } catch (Exception ex) {

                            }
                            // Asks the media scanner to index the new file so other apps can see
                            // it.
                            CameraView.this.context.sendBroadcast(
                                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(result)))
                            );


                        } else {
                            Toast.makeText(context, R.string.photo_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute(frame);
            } catch (RSIllegalArgumentException ex) {
                // If conversion fails, no task is started, but photoPending is still cleared
                // below, so the photo request is dropped.
                ex.printStackTrace();
            }
            // Clearing the flag before refreshPreview lets updatePreview remove the frame callback
            // when nothing else needs frames.
            photoPending = false;
            refreshPreview();
        }
    };
    public int frameSequence = 0;
    private int photoIndex = Integer.MIN_VALUE;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }


    /**
     * Returns an unstarted thread that is already in workerThreads. The wrapper removes it in a
     * finally, so a thread that throws still leaves the list. It is added before being returned,
     * so stopAllThreads can reach it as soon as it starts.
     */
    private Thread createTrackedThread(Runnable runnable, String name) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    synchronized (workerThreads) {
                        workerThreads.remove(Thread.currentThread());
                    }
                }
            }
        }, name);
        synchronized (workerThreads) {
            workerThreads.add(t);
        }
        return t;

    }

    /**
     * Copies a list by Java serialization, so every element must be Serializable. On any failure
     * it prints the trace and returns an empty list; used for previousResults, that means the next
     * pass finds no previous detections to match.
     */
    public static <E> List<E> deepCopy(List<E> src) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            new ObjectOutputStream(byteOut).writeObject(src);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            return (List) new ObjectInputStream(byteIn).readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Must run on the main thread; refreshPreview and previewRefreshTask make sure of that. It
     * registers or removes the frame callback to match needsPreviewCallback, and then updates the
     * frame rate. If the camera throws, the flag is reset so the next call tries again, and the
     * frame-rate update is skipped.
     */
    private void updatePreview() {
        if (primaryCamera == null) return;
        try {
            if (needsPreviewCallback()) {
                if (!previewCallbackSet) {
                    primaryCamera.setOnPreviewFrameCallback(previewFrameCallback);
                    previewCallbackSet = true;
                }
            } else if (previewCallbackSet) {
                primaryCamera.setOnPreviewFrameCallback(null);
                previewCallbackSet = false;
            }
        } catch (RuntimeException ex) {
            previewCallbackSet = false;
            ex.printStackTrace();
            return;
        }
        // Runs after the callback change because idle mode depends on needsPreviewCallback too.
        updatePreviewFps();
    }

    private void initialize() {
        // RENDERMODE_WHEN_DIRTY draws only when requestRender is called, which onFrameAvailable
        // does for each new camera frame.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Keeps the GL context, and with it the drawer's textures, across onPause.
        setPreserveEGLContextOnPause(true);
        setCameraDistance(100);
        glRenderer = new CameraDrawer(this.context.getApplicationContext(), getResources());
        // The wide-angle setting picks Camera2Controller for "true" and CameraController for
        // "false"; the dual-camera setting then decides whether a second controller of the same
        // kind is made.
        if ("true".equals(SettingsManager.getInstance().getWideAngle())) {
            primaryCamera = new Camera2Controller();
            if ("true".equalsIgnoreCase(SettingsManager.getInstance().getDualCamera())) {
                secondaryCamera = new Camera2Controller();
            }
        } else if ("false".equals(SettingsManager.getInstance().getWideAngle())) {
            primaryCamera = new CameraController();
            if ("true".equalsIgnoreCase(SettingsManager.getInstance().getDualCamera())) {
                secondaryCamera = new CameraController();
            }
        }

        converter = new YuvToRgbConverter(context);
        // Orientation tracking starts only after the privacy check has passed; otherwise
        // rotationDegrees stays 0.
        if (SettingsManager.getInstance().getCheckPrivacy()) {
            startOrientationTracking();
        }
        // This thread runs run(), which prepares a looper and creates renderHandler.
        new Thread(this, "CameraView").start();

        // The primary camera takes the first id and the secondary the second. With fewer than two
        // ids secondCameraId stays at its default of 0, and with none cameraId stays 0 too.
        cameraIds = CameraUtils.getCameraIds(this.context);
        primaryIndex = 0;
        secondaryIndex = 1;

        if (cameraIds.size() > 0) {
            cameraId = cameraIds.get(primaryIndex);
        }
        if (secondaryIndex >= 0 && secondaryIndex < cameraIds.size()) {
            secondCameraId = cameraIds.get(secondaryIndex);
        }
        // Tells the drawer which streams come from front cameras so it can mirror them.
        glRenderer.reverseLandscape = CameraUtils.isFrontCamera(this.context, cameraId);
        glRenderer.secondReverseLandscape = CameraUtils.isFrontCamera(this.context, secondCameraId);
    }


    public void setAddress(String address) {
        glRenderer.setAddress(address);
    }


    /**
     * A pending photo always needs frames. Otherwise frames are off for camera id 1 or when
     * car-safe is exactly "false". Past that, frames are needed unless both auto distance
     * detection and green light are exactly "false". A null or any other value counts as on.
     */
    private boolean needsPreviewCallback() {
        if (photoPending) {
            return true;
        }
        if (cameraId == 1) {
            return false;
        }
        if ("false".equals(SettingsManager.getInstance().getCarSafe())) {
            return false;
        }
        return !"false".equals(SettingsManager.getInstance().getAutoDistanceDetect())
                || !"false".equals(SettingsManager.getInstance().getGreenLight());
    }

    /**
     * Repeats the gates of needsPreviewCallback except the photo case, because the callback keeps
     * delivering frames while a photo is pending.
     */
    private void processPreviewFrame(byte[] byteArray, int width, int height) {
        if ("false".equals(SettingsManager.getInstance().getCarSafe())) {
            return;
        }

        if ("false".equals(SettingsManager.getInstance().getAutoDistanceDetect())
                && "false".equals(SettingsManager.getInstance().getGreenLight())) {
            return;
        }
        if (cameraId == 1) {
            return;
        }

        // The counter goes 1 to 8, dropping each frame. The ninth frame resets it to 0 and passes,
        // so with 30 frames a second about 3 reach this point.
        frameCounter++;
        if (frameCounter <= 8) return;
        if (frameCounter > 8) frameCounter = 0;
        // Checked after the counter reset, so a frame that arrives while a pass is still running
        // uses up its turn and the next candidate comes nine frames later.
        if (frameInDetection) return;

        // A conversion error or out-of-memory leaves bitmap null and the frame is dropped.
        Bitmap bitmap = null;
        try {
            bitmap = converter.convert(byteArray, width, height);
        } catch (RSIllegalArgumentException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }

        if (bitmap == null) return;
        final Bitmap frame = bitmap;

        // A new thread per processed frame, one at a time. The converted bitmap passes to
        // detectDanger, which recycles it.
        frameInDetection = true;
        createTrackedThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // detectObjects must come first because detectDanger recycles the frame it is
                    // given.
                    detectObjects(frame);
                    detectDanger(frame);
                } finally {
                    // Cleared in a finally, so an exception in either step does not block later
                    // frames.
                    frameInDetection = false;
                }
            }
        }, "ImageScaleAndObjectDetection").start();

    }

    /**
     * Runs detectionTask (green light and collision tracking) on the frame before detectDanger,
     * which recycles it. The detector is loaded like the danger model, on at most two frames.
     */
    private void detectObjects(Bitmap frame) {
        // The lock is held through model loading and the whole of detectionTask, so detectDanger
        // and any other pass wait until it ends.
        synchronized (lock) {
            if (detector == null && detectorLoadAttempts < 2) {
                detectorLoadAttempts++;
                try {
                    // If create throws IOException, OpenCV is not initialised and detector stays
                    // null, so this frame returns below.
                    detector = Classifier.create(context.getAssets(), "ssd/ssd_mobilenet_v3_small_20260927.tflite");
                    OpenCVLoader.initLocal();
                } catch (IOException e) {
                }
            }
            if (detector == null) return;
            // The frame is handed over through the field because detectionTask takes no arguments;
            // it is cleared again once the task returns.
            latestBitmap = frame;
            detectionTask.run();
            latestBitmap = null;
            // detectionTask returns early (no results, empty frame) with detecting still set.
            detecting = false;
        }
    }


    /**
     * Runs while the caller holds lock; synchronized is reentrant, so taking it again here does
     * not block. It detects objects, keeps confident road-related ones, checks for a green traffic
     * light when stopped, and then compares with the last frame to estimate time to collision and
     * play an alert.
     */
    Runnable detectionTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // 保持检测线程单线程
                if (detecting) return;
                if (latestBitmap == null) return;

                detecting = true;

                Matrix mat = new Matrix();

                // Rotation comes first, then scaling to 300 by 300 pixels. With rotationDegrees 0
                // or 180 a 1280 by 720 frame is scaled by about 0.234 across and 0.417 down,
                // giving 300 by 300.
                mat.postRotate(rotationDegrees);// 图像方向旋转再缩放
                int frameHeight = latestBitmap.getHeight();// 图像的纵向像素
                int frameWidth = latestBitmap.getWidth();// 图像的横向像素

                if (frameHeight < 0) {
                    return;
                }
                if (frameWidth < 0) {
                    return;
                }


                // 缩放
                mat.postScale(300.0f / frameWidth, 300.0f / frameHeight);

                // 创建位图
                Bitmap bit = Bitmap.createBitmap(latestBitmap, 0, 0, frameWidth, frameHeight, mat, false);
                try {
                    // 目标检测
                    List<Classifier.Recognition> results = detector.recognizeImage(bit);


                    if (results == null) {
                        return;
                    }


                    // 将上次的结果保存，将这次的结果取代上一次的结果
                    previousResults = deepCopy(currentResults);
                    // 将最新的结果保存
                    currentResults = new ArrayList<>();

                    String title;
                    float confidence;

                    // A result is kept only if it has a location, confidence of at least 0.65, and
                    // one of the listed labels.
                    for (int i = 0; i < results.size(); i++) {
                        Classifier.Recognition result = results.get(i);
                        title = result.getTitle();

                        RectF location = result.getLocation();
                        if (location == null) {
                            continue;
                        }

                        confidence = result.getConfidence();
                        // Detections below 0.65 confidence or outside the listed labels never
                        // enter currentResults, so they cannot be tracked or alerted on.
                        if (confidence < 0.65f) {
                            continue;
                        }
                        if ((!"person".equals(title) && !"bicycle".equals(title) && !"car".equals(title) &&
                                !"motorcycle".equals(title) && !"bus".equals(title) && !"truck".equals(title) &&
                                !"umbrella".equals(title) && !"traffic light".equals(title))
                        ) {
                            continue;
                        }
                        currentResults.add(result);
                    }
                    ((AppMainActivity) CameraView.this.context).refreshOverlay(currentResults, (frameWidth - frameHeight) / 2);

                    // An empty result list resets the flag and returns; the finally below still
                    // recycles bit.
                    if(currentResults.size()!=0){
                        // While any sound is playing, the green-light check and collision tracking
                        // are both skipped for this frame.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            detecting = false;
                            return;
                        }
                        // The green-light check runs only when that setting is exactly "true" and
                        // the reported speed is 0.
                        if("true".equals(SettingsManager.getInstance().getGreenLight()) && SettingsManager.getInstance().getCurrentCarSpeed()==0){
                            for (Classifier.Recognition ret : currentResults) {
                                if(bit!=null && "traffic light".equals(ret.getTitle())){
                                    // The float box is cut down to ints by the casts, for example
                                    // left 12.7 becomes 12.
                                    Bitmap crop = Bitmap.createBitmap(bit, (int) ret.getLocation().left, (int) ret.getLocation().top, (int)ret.getLocation().width(), (int) ret.getLocation().height());
                                    Mat src = new Mat();
                                    try {
                                        // The crop is recycled as soon as its pixels are in the
                                        // Mat, so only Mats are used after this.
                                        Utils.bitmapToMat(crop, src);
                                    } finally {
                                        if (crop != null && !crop.isRecycled()) {
                                            crop.recycle();
                                        }
                                    }
                                    Mat hsv = new Mat();
                                    // For 8-bit images OpenCV keeps hue from 0 to 180, so red lies
                                    // at both ends and needs two ranges joined with bitwise_or.
                                    Imgproc.cvtColor(src, hsv, Imgproc.COLOR_RGB2HSV);

                                    // 红色
                                    Mat redMask1 = new Mat();
                                    Core.inRange(hsv, new Scalar(0, 100, 100), new Scalar(10, 255, 255), redMask1);
                                    Mat redMask2 = new Mat();
                                    Core.inRange(hsv, new Scalar(160, 100, 100), new Scalar(180, 255, 255), redMask2);
                                    Mat redMask = new Mat();
                                    Core.bitwise_or(redMask1, redMask2, redMask);

                                    // 黄色
                                    Mat yellowMask = new Mat();
                                    Core.inRange(hsv, new Scalar(15, 150, 150), new Scalar(35, 255, 255), yellowMask);
                                    // 绿色
                                    Mat greenMask = new Mat();
                                    Core.inRange(hsv, new Scalar(40, 50, 50), new Scalar(90, 255, 255), greenMask);

                                    Mat redPixels = new Mat();
                                    // A median blur of size 5 removes scattered single mask pixels
                                    // before the counts are taken.
                                    Imgproc.medianBlur(redMask, redPixels, 5);
                                    Mat yellowPixels = new Mat();
                                    Imgproc.medianBlur(yellowMask, yellowPixels, 5);
                                    Mat greenPixels = new Mat();
                                    Imgproc.medianBlur(greenMask, greenPixels, 5);

                                    int redCount = Core.countNonZero(redPixels);
                                    int yellowCount = Core.countNonZero(yellowPixels);
                                    int greenCount = Core.countNonZero(greenPixels);
                                    // The strongest colour must cover more than 10 pixels, and
                                    // only a green win plays a sound. For example red 4, yellow 12
                                    // and green 30 give green. A tie where green equals the
                                    // maximum also counts as green.
                                    int maxCount = Math.max(redCount, greenCount);
                                    maxCount = Math.max(maxCount, yellowCount);
                                    if (maxCount > 10) {
                                        if (maxCount == greenCount) {
                                            if(mediaPlayer != null && mediaPlayer.isPlaying()){
                                                // When a sound is already playing, this light is
                                                // skipped and the next one is tried.
                                                continue;
                                            }
                                            String language;
                                            // The country code picks a suffix for the raw resource
                                            // green_<suffix>; unlisted countries use "en".
                                            String cc = Locale.getDefault().getCountry();
                                            if ("DE".equals(cc)) {
                                                language = "de";
                                            } else if ("FR".equals(cc)) {
                                                language = "fr";
                                            } else if ("IT".equals(cc)) {
                                                language = "en";
                                            } else if ("JP".equals(cc)) {
                                                language = "jp";
                                            } else if ("KR".equals(cc) || "KP".equals(cc)) {
                                                language = "ko";
                                            } else if ("PT".equals(cc) || "BR".equals(cc)) {
                                                language = "pt";
                                            } else if ("RU".equals(cc)) {
                                                language = "ru";
                                            } else if ("CN".equals(cc) || "HK".equals(cc) || "MO".equals(cc) || "TW".equals(cc)) {
                                                language = "cn";
                                            } else {
                                                language = "en";
                                            }
                                            // getIdentifier returns 0 when no resource has that
                                            // name.
                                            int resourceId = CameraView.this.context.getResources().getIdentifier("green_" + language, "raw", CameraView.this.context.getPackageName());

                                            try{

                                              // The new player is stored before the old one is
                                              // released, so the field never holds a released
                                              // player.
                                              MediaPlayer old = mediaPlayer;
                                              mediaPlayer = MediaPlayer.create(CameraView.this.context, resourceId);
                                              CameraView.releasePlayer(old);
                                              mediaPlayer.start(); // 开始播放
                                            }catch (Exception ex){

                                            }
                                            // At most one green-light sound per pass.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        detecting = false;
                        return;
                    }
                } finally {
                    // bit is recycled here once all crops from it are done. currentResults
                    // keeps only Recognition objects, not pixels.
                    if (bit != null && !bit.isRecycled()) {
                        bit.recycle();
                    }
                }

                // Collision tracking needs auto distance detection on and a nonzero speed.
                if ("false".equals(SettingsManager.getInstance().getAutoDistanceDetect())) {
                    detecting = false;
                    return;
                }

                if (SettingsManager.getInstance().getCurrentCarSpeed() == 0) {
                    detecting = false;
                    return;
                }

                // 遍历当前帧检测出的目标，与前一帧检测出的目标进行比较，看看是否有关联

                for (Classifier.Recognition resultOld : previousResults) {
                    for (Classifier.Recognition result : currentResults) {
                        if (!result.isChecked &&
                                resultOld.getTitle().equalsIgnoreCase(result.getTitle()) &&
                                Math.abs(resultOld.getLocation().left - result.getLocation().left) <= 80 &&
                                Math.abs(resultOld.getLocation().top - result.getLocation().top) <= 20 &&
                                Math.abs(resultOld.getConfidence().floatValue() - result.getConfidence().floatValue()) <= 0.1) {

                            // 宽高比应当接近
                            if (Math.abs(((result.getLocation().right - result.getLocation().left) / (result.getLocation().bottom - result.getLocation().top)) - ((resultOld.getLocation().right - resultOld.getLocation().left) / (resultOld.getLocation().bottom - resultOld.getLocation().top))) > 0.318f) {
                                continue;
                            }
                            // Set before the filters below, so a match that is rejected later is
                            // still used up.
                            result.isChecked = true;
                            // 面积没有变大则不处理
                            if ((result.getLocation().right - result.getLocation().left) * (result.getLocation().bottom - result.getLocation().top) < (resultOld.getLocation().right - resultOld.getLocation().left) * (resultOld.getLocation().bottom - resultOld.getLocation().top)) {
                                break;
                            }

                            // Thresholds depend on speed. permit applies to persons, carPermit to
                            // car, bus, train and truck, and motocPermit to bicycles and
                            // motorcycles. scale is the minimum vehicle width, and the ratios mark
                            // the side zones. The defaults apply under 30, where the zone bounds
                            // come to about 107.1 and 192.9 on the 300-pixel frame. From 30 they
                            // are 120 and 180, and from 60 they are 135 and 165.
                            float permit=1.5f;
                            float carPermit=1.3f;
                            float motocPermit=1.3f;
                            float centerRightRatio=0.64285713f;
                            float centerLeftRatio=0.35714287f;
                            float scale=30;
                            int  currentCarSpeed=SettingsManager.getInstance().getCurrentCarSpeed();
                                if (currentCarSpeed < 30) {

                                    carPermit=1.4f;
                                    motocPermit=1.3f;
                                } else if (currentCarSpeed >= 30 && currentCarSpeed < 60) {

                                    carPermit=1.3f;
                                    motocPermit=1.2f;
                                    permit=1.2f;
                                    scale=28;

                                    centerRightRatio=0.6f;
                                    centerLeftRatio=0.4f;

                                } else if (currentCarSpeed >= 60 && currentCarSpeed < 100) {

                                    carPermit=1.2f;
                                    motocPermit=1.1f;
                                    permit=1;
                                    scale=10;

                                    centerRightRatio=0.55f;
                                    centerLeftRatio=0.45f;

                                }else if (currentCarSpeed >= 100) {

                                    carPermit=1.1f;
                                    motocPermit=1f;
                                    permit=1;
                                    scale=10;
                                    centerRightRatio=0.55f;
                                    centerLeftRatio=0.45f;
                                }

                            // Compares area growth with the label's threshold. At speed 40
                            // carPermit is 1.3, so a car going from 40 by 40 to 44 by 44, a growth
                            // of 1.21, is ignored.
                            if (((result.getLocation().right - result.getLocation().left) * (result.getLocation().bottom - result.getLocation().top)) /
                                    ((resultOld.getLocation().right - resultOld.getLocation().left) * (resultOld.getLocation().bottom - resultOld.getLocation().top)) < carPermit &&
                                    (result.getTitle().equalsIgnoreCase("car") || result.getTitle().equalsIgnoreCase("bus") || result.getTitle().equalsIgnoreCase("train") || result.getTitle().equalsIgnoreCase("truck"))) {
                                break;
                            }

                            if (((result.getLocation().right - result.getLocation().left) * (result.getLocation().bottom - result.getLocation().top)) /
                                    ((resultOld.getLocation().right - resultOld.getLocation().left) * (resultOld.getLocation().bottom - resultOld.getLocation().top)) < motocPermit &&
                                    (result.getTitle().equalsIgnoreCase("bicycle") || result.getTitle().equalsIgnoreCase("motorcycle"))) {
                                break;
                            }
                            if (((result.getLocation().right - result.getLocation().left) * (result.getLocation().bottom - result.getLocation().top)) /
                                    ((resultOld.getLocation().right - resultOld.getLocation().left) * (resultOld.getLocation().bottom - resultOld.getLocation().top)) < permit && result.getTitle().equalsIgnoreCase("person"
                            )) {
                                break;
                            }
                            // Vehicles narrower than scale pixels are ignored, for example a 25
                            // pixel wide car at speed 20, where scale is 30.
                            if (
                                    (result.getLocation().right - result.getLocation().left) < scale &&
                                            (result.getTitle().equalsIgnoreCase("car") || result.getTitle().equalsIgnoreCase("bus") || result.getTitle().equalsIgnoreCase("train") || result.getTitle().equalsIgnoreCase("truck"))) {
                                break;
                            }

                            float oldCenter = (resultOld.getLocation().left + resultOld.getLocation().right) / 2f;
                            float newCenter = (result.getLocation().left + result.getLocation().right) / 2f;

                            float rightBound = 300 * centerRightRatio;
                            float leftBound = 300 * centerLeftRatio;

                            // An object already in the right zone that moves further right, by
                            // center or left edge, is ignored; the next check does the same for
                            // the left zone.
                            if (oldCenter >= rightBound && (newCenter > oldCenter || result.getLocation().left > resultOld.getLocation().left)) {
                                break;
                            }
                            if (oldCenter < leftBound && (newCenter < oldCenter || result.getLocation().left < resultOld.getLocation().left)) {
                                break;
                            }
                            // Estimated time to collision is the timestamp gap divided by the
                            // width growth minus one, in seconds. For example, timestamps 0.5 s apart
                            // and a width going from 50 to 55 give 0.5 / (1.1 - 1) = 5.
                            double timeCollison = (result.getCurrentTimestamp() - resultOld.getCurrentTimestamp()) / ((result.getLocation().right - result.getLocation().left) / (resultOld.getLocation().right - resultOld.getLocation().left) - 1);
                            result.secondsToCollision = timeCollison;

                            // A time between 0 and 1.1 seconds refreshes the overlay, which now
                            // also carries secondsToCollision.
                            if (timeCollison <= 1.1f && timeCollison > 0) {
                                ((AppMainActivity) CameraView.this.context).refreshOverlay(currentResults, (frameWidth - frameHeight) / 2);
                            }
                            // Anything above 1.1 seconds ends the inner loop without an alert.
                            if (result.secondsToCollision > 1.1f) {
                                break;
                            }

                            // Side is taken from the new center: up to leftBound is left,
                            // beyond rightBound is right, and anything between is front.
                            String side = "";
                            String target;
                            // For example, at speed 20 a center of 100 is left, 150 is front and
                            // 200 is right.
                            if (newCenter <= leftBound) {
                                side = "left";
                            } else if (newCenter > rightBound) {
                                side = "right";
                            } else {
                                side = "front";
                            }
                            // Umbrella maps to pedestrian. Any label without a mapping gives an
                            // empty target.
                            if (result.getTitle().equalsIgnoreCase("person")) {
                                target = "pedestrian";
                            } else if (result.getTitle().equalsIgnoreCase("car")) {
                                target = "car";
                            } else if (result.getTitle().equalsIgnoreCase("bus")) {
                                target = "bus";
                            } else if (result.getTitle().equalsIgnoreCase("train")) {
                                target = "train";
                            }else  if (result.getTitle().equalsIgnoreCase("truck")) {
                                target = "truck";
                            } else if (result.getTitle().equalsIgnoreCase("umbrella")) {
                                target = "pedestrian";
                            } else if (result.getTitle().equalsIgnoreCase("bicycle")) {
                                target = "bicycle";
                            } else if (result.getTitle().equalsIgnoreCase("motorcycle")) {
                                target = "motocycle";
                            }else{
                                target="";
                            }

                            // Same country mapping as the green-light sound, except that IT maps
                            // to "it" here.
                            String language;
                            String cc = Locale.getDefault().getCountry();
                            if ("DE".equals(cc)) {
                                language = "de";
                            } else if ("FR".equals(cc)) {
                                language = "fr";
                            } else if ("IT".equals(cc)) {
                                language = "it";
                            } else if ("JP".equals(cc)) {
                                language = "jp";
                            } else if ("KR".equals(cc) || "KP".equals(cc)) {
                                language = "ko";
                            } else if ("PT".equals(cc) || "BR".equals(cc)) {
                                language = "pt";
                            } else if ("RU".equals(cc)) {
                                language = "ru";
                            } else if ("CN".equals(cc) || "HK".equals(cc) || "MO".equals(cc) || "TW".equals(cc)) {
                                language = "cn";
                            } else {
                                language = "en";
                            }
                            // Names a raw resource, for example front_car_en.
                            final String alertName=side+"_"+target+"_"+language;

                            // The sound plays on its own thread, so player creation does not run
                            // under lock. The loop goes on, so a later match may start another
                            // thread, which returns if a sound is already playing.
                            CameraView.this.createTrackedThread(new Runnable() {
                                @Override
                                public void run() {
                                    int resourceId = CameraView.this.context.getResources().getIdentifier(alertName, "raw", CameraView.this.context.getPackageName());

                                    try{
                                        // A failed create leaves the field null. The check is
                                        // inside the try: another alert may release the player
                                        // just read.
                                        if(mediaPlayer != null && mediaPlayer.isPlaying()){
                                            return;
                                        }

                                        MediaPlayer old = mediaPlayer;
                                        mediaPlayer = MediaPlayer.create(CameraView.this.context, resourceId);
                                        CameraView.releasePlayer(old);
                                        mediaPlayer.start(); // 开始播放
                                    }catch (Exception ex){

                                    }

                                }
                            }, "SpeakAlert2").start();

                        }
                    }
                }
                // Reached after the tracking loops finish or end early, so the next frame can run
                // detection.
                detecting = false;
            }
        }
    };

    /**
     * Owns the bitmap it is given and recycles it on every path. It scales the frame to the
     * model's input, asks dangerModel for a probability, and plays the ADAS sound above the
     * configured threshold.
     */
    private void detectDanger(Bitmap bitmap) {
        synchronized (lock) {
            // detecting is false here after detectObjects, so this drop happens only when another
            // pass holds the flag.
            if (detecting) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return;
            }
            if (bitmap == null) return;
            // The frame gate also lets frames through for the green light alone.
            if (SettingsManager.getInstance().getCurrentCarSpeed() == 0
                    || "false".equals(SettingsManager.getInstance().getAutoDistanceDetect())) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return;
            }
            detecting = true;
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationDegrees);
                int frameHeight = bitmap.getHeight();
                int frameWidth = bitmap.getWidth();
                if (frameHeight < 0) return;
                if (frameWidth < 0) return;

                // Which scale goes on which axis depends on orientation. In landscape a 1280 by
                // 720 frame gets postScale(300/1280, 300/720), giving 300 by 300. In portrait,
                // with a 90 degree rotation making it 720 by 1280, the swapped factors give the
                // same size. An unknown orientation value adds no scaling.
                float scaleX = 300.0f / frameHeight;
                float scaleY = 300.0f / frameWidth;
                if ("portrait".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {

                    matrix.postScale(scaleX, scaleY);
                } else if ("landscape".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {

                    matrix.postScale(scaleY, scaleX);
                } else if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
                    int orientation = CameraView.this.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                        matrix.postScale(scaleX, scaleY);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {


                        matrix.postScale(scaleY, scaleX);
                    }
                }
                // The scaled copy replaces the original, which is recycled and set to null at once
                // so the outer finally skips it.
                Bitmap crop = Bitmap.createBitmap(bitmap, 0, 0, frameWidth, frameHeight, matrix, false);
                bitmap.recycle();
                bitmap = null;
                Float prob;
                try {
                    if (dangerModel == null && modelLoadAttempts < 2) {
                        modelLoadAttempts++;
                        try {
                            dangerModel = DangerModel.load(context.getAssets(), "ssd/ssd_mobilenet_v3_small_20260927.tflite");
                        } catch (Exception e) {
                        }
                    }
                    // With no model or no prediction the method returns here; both finally blocks
                    // still recycle the crop and reset detecting.
                    prob = (dangerModel == null) ? null : dangerModel.predict(crop);
                    if (prob == null) return;


                    if (prob > SettingsManager.getInstance().getDangerProbThreshold()) {

                        createTrackedThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A failed create leaves the field null. The check is inside
                                    // the try: another alert may release the player just read.
                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                        return;
                                    }
                                    // The old player is released once replaced, so each alert
                                    // holds only one player and the field never holds a released
                                    // one.
                                    MediaPlayer old = mediaPlayer;
                                    mediaPlayer = MediaPlayer.create(CameraView.this.context, R.raw.adas);
                                    CameraView.releasePlayer(old);
                                    if (mediaPlayer != null) {
                                        mediaPlayer.start();
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }, "ADASAlert").start();
                    }
                } finally {
                    if (crop != null && !crop.isRecycled()) {
                        crop.recycle();
                    }
                }
            } finally {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // Set back on every path after the flag was set, including returns and exceptions.
                detecting = false;
            }
        }
    }

    /**
     * Stops the player if it is playing, then releases it. An IllegalStateException at either step
     * is ignored, and release is still tried after stop fails.
     */
    private static void releasePlayer(MediaPlayer player) {
        if (player == null) return;
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException e) {
        }
        try {
            player.release();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Does nothing without a live Activity or non-blank permissions. It drops null and blank
     * entries, then makes the request on the UI thread, running it now or posting it there.
     */
    private void requestPermissions(final String[] permissions) {
        if (context == null || !(context instanceof Activity)) return;
        final Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (permissions == null || permissions.length == 0) return;

        final List<String> cleanedPermissions = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            if (permission != null && !permission.trim().isEmpty()) {
                cleanedPermissions.add(permission);
            }
        }
        if (cleanedPermissions.isEmpty()) return;

        final String[] finalCleanedPermissions = cleanedPermissions.toArray(new String[0]);

        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestPermissionsSafely(activity, finalCleanedPermissions);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestPermissionsSafely(activity, finalCleanedPermissions);
                }
            });
        }
    }

    /**
     * Checks the activity again, since it may finish before a posted request runs. Request code 1
     * is fixed, and the two listed exceptions are ignored.
     */
    private void requestPermissionsSafely(Activity activity, String[] permissions) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (permissions == null || permissions.length == 0) return;
        try {
            ActivityCompat.requestPermissions(activity, permissions, 1);
        } catch (IllegalArgumentException | IllegalStateException e) {
        }
    }

    private void updatePreviewFps() {
        if (primaryCamera == null) return;
        // Idle only when not recording and no frame callback is needed; a pending photo or active
        // detection keeps the camera out of idle.
        boolean idle = !recording && !needsPreviewCallback();
        primaryCamera.setPreviewFpsIdle(idle);

    }


    public boolean isContinuousFocusSupported() {
        if (primaryCamera != null) {
            return primaryCamera.isContinuousFocusSupported();
        }
        return false;
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    public boolean isInfinityFocusSupported() {
        if (primaryCamera != null) {
            return primaryCamera.isInfinityFocusSupported();
        }
        return false;
    }

    @Override

    public boolean hasSurface() {
        // True once the drawer has created its texture, which happens on the GL thread.
        return getSurfaceTexture() != null;
    }

    public boolean isFpsSupported(int fps) {
        if (primaryCamera == null) return false;
        return primaryCamera.isFpsSupported(fps);

    }

    /**
     * Interrupts live tracked threads and empties the list; threads that finish later try to
     * remove themselves from the emptied list. It then releases the drawer and sends WHAT_QUIT to
     * stop the looper thread.
     */
    public void stopAllThreads() {
        synchronized (workerThreads) {
            for (Thread t : workerThreads) {
                if (t != null && t.isAlive()) {
                    t.interrupt();
                }
            }
            workerThreads.clear();
        }

        if (glRenderer != null) {
            glRenderer.release();
        }
        if (renderHandler != null) {
            renderHandler.sendMessage(renderHandler.obtainMessage(MessageHandler.WHAT_QUIT));
        }
    }

    public void handleTouchRender(final MotionEvent event) {
        // queueEvent runs the touch handling on the GL thread, where the drawer's state is used.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                glRenderer.onTouchEvent(event);
            }
        });
    }

    @Override
    public Bitmap captureStillImage(int width, int height) {
        // Returns null; photos come from takePhoto and the frame callback instead.
        return null;
    }


    public void raiseExposure() {

        if (primaryCamera != null) {
            primaryCamera.raiseExposure();

        }
    }

    public void applyBrightness() {

        if (primaryCamera != null) {
            primaryCamera.applyBrightness();

        }
    }

    public void resetExposure() {

        if (primaryCamera != null) {
            primaryCamera.resetExposure();

        }
    }

    @Override
    public void setAspectRatio(int width, int height) {

    }

    @Override
    public void setAspectRatio(double v) {

    }

    @Override
    public double getAspectRatio() {
        return 0;
    }


    public int getMaxExposure() {
        return primaryCamera.getMaxExposure();
    }

    @Override
    public Surface getSurface() {
        SurfaceTexture st = getSurfaceTexture();
        // Wraps the drawer's current texture in a new Surface on each call, or returns null before
        // the texture exists.
        return st != null ? new Surface(st) : null;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return glRenderer.getTexture();
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Only runs once the privacy check has passed. Order: cancel pending refreshes, close both
     * cameras, set up, attach textures, register callbacks, then start the preview.
     */
    public synchronized void openCamera(final int id) {
        // Synchronized with closeCameras, so opening and closing never overlap on this view.
        if (!SettingsManager.getInstance().getCheckPrivacy()) {
            return;
        }

        // Drops pending preview updates so none of them touch a camera that is being closed.
        mainHandler.removeCallbacksAndMessages(null);
        previewCallbackSet = false;
        primaryCamera.close();
        if (secondaryCamera != null) {
            secondaryCamera.close();
        }
        if ("true".equalsIgnoreCase(SettingsManager.getInstance().getDualCamera())) {
            if (secondaryCamera != null) {
                secondaryCamera.close();
            }
        }

        try {
            // If opening throws, the method returns with the cameras closed and nothing attached.
            primaryCamera.openCamera(id);
            if ("true".equalsIgnoreCase(SettingsManager.getInstance().getDualCamera())) {
                if (secondaryCamera != null) {
                    secondaryCamera.openCamera(secondCameraId);
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return;
        }

        glRenderer.setCameraId(id);
        Point previewSize = primaryCamera.getPreviewSize();
        // Without a preview size the textures are not attached and the preview never starts.
        if (previewSize == null) return;
        previewWidth = previewSize.x;
        previewHeight = previewSize.y;
        glRenderer.setPreviewSize(previewWidth, previewHeight);
        SurfaceTexture surfaceTexture = glRenderer.getTexture();
        SurfaceTexture secondSurfaceTexture = glRenderer.getSecondTexture();

        if (surfaceTexture != null) {
            // Each new frame on this texture triggers requestRender.
            surfaceTexture.setOnFrameAvailableListener(this);
        }

        primaryCamera.setPreviewTexture(surfaceTexture);
        if (secondaryCamera != null) {
            secondaryCamera.setPreviewTexture(secondSurfaceTexture);
        }

        try {
            // The reopened camera has no callback yet, so the flag is reset before refreshPreview
            // registers one if it is needed.
            previewCallbackSet = false;
            refreshPreview();
            if ("true".equalsIgnoreCase(SettingsManager.getInstance().getDualCamera())) {
                if (secondaryCamera != null) {
                    // Second-camera frames go to the drawer as bitmaps with secondaryRotation. The
                    // setting is read on every frame, so turning dual mode off stops new
                    // submissions.
                    secondaryCamera.setOnPreviewFrameCallback(new CameraApi.PreviewFrameCallback() {
                        @Override
                        public void onPreviewFrame(byte[] byteArray, int width, int height) {
                            if ("false".equalsIgnoreCase(SettingsManager.getInstance().getDualCamera())) {
                                return;
                            }
                            Bitmap bitmap = converter.convert(byteArray, width, height);
                            glRenderer.submitSecondBitmap(bitmap, secondaryRotation);

                        }
                    });
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return;
        }

        try {
            // The preview starts last, after textures and callbacks are in place.
            primaryCamera.startPreview();
            if ("true".equalsIgnoreCase(SettingsManager.getInstance().getDualCamera())) {
                if (secondaryCamera != null) {
                    secondaryCamera.startPreview();
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }


    public void refreshPreview() {
        // Cancels earlier updates, runs updatePreview on the main thread now or by posting, and
        // schedules previewRefreshTask 800 ms later. Each call therefore updates twice, and a
        // newer call cancels an older delayed one.
        mainHandler.removeCallbacksAndMessages(null);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updatePreview();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updatePreview();
                }
            });
        }
        mainHandler.postDelayed(previewRefreshTask, 800);
    }


    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void updateRecordState(final boolean complete) {
        // Runs on the GL thread, where the drawer handles recording.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                glRenderer.updateRecordState(complete);
            }
        });
    }

    public void setSavePath(String path) {
        glRenderer.setSavePath(path);
    }

    public void setRecordFps(int fps) {
        if (primaryCamera == null) {
            return;
        }
        primaryCamera.setRecordFps(fps);
    }

    public void startRecording() {
        // Set before updatePreviewFps so the camera leaves idle mode for recording.
        recording = true;
        updatePreviewFps();
        // The permission request is made only when no rationale is due, and recording goes ahead
        // whether or not audio permission is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.RECORD_AUDIO)) {

                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The start sound is skipped while the old recordPlayer is playing or once a
                // create has left the field null.
                glRenderer.startRecording();
                if (recordPlayer == null) {
                    return;
                }
                if (recordPlayer.isPlaying()) {
                    return;
                }
                recordPlayer = MediaPlayer.create(context, R.raw.startrec);
                if (recordPlayer == null) {
                    return;
                }
                recordPlayer.start();
            }
        });
    }

    public void stopRecording(final int switchCamera, final boolean command) {
        recording = false;
        // refreshPreview may put the camera back into idle mode now that recording is false.
        refreshPreview();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                glRenderer.stopRecording(switchCamera, command);
                if (recordPlayer == null) {
                    return;
                }
                if (recordPlayer.isPlaying()) {
                    return;
                }
                recordPlayer = MediaPlayer.create(context, R.raw.stoprec);
                if (recordPlayer == null) {
                    return;
                }
                recordPlayer.start();
            }
        });
    }

    public void switchCamera() {
        if (cameraIds == null) return;
        if (cameraIds.size() == 0) return;
        // Both indexes move forward by one and wrap to 0 at the list size. With ids [0, 1, 2] the
        // pairs go (0,1), then (1,2), then (2,0). With a single id, secondaryIndex moves past the
        // end, and secondCameraId keeps its value.
        ++primaryIndex;
        ++secondaryIndex;
        if (primaryIndex == cameraIds.size()) {
            primaryIndex = 0;
        }
        if (secondaryIndex == cameraIds.size()) {
            secondaryIndex = 0;
        }
        if (primaryIndex >= 0 && primaryIndex < cameraIds.size()) {
            cameraId = cameraIds.get(primaryIndex);
        }
        if (secondaryIndex >= 0 && secondaryIndex < cameraIds.size()) {
            secondCameraId = cameraIds.get(secondaryIndex);
        }
        glRenderer.reverseLandscape = CameraUtils.isFrontCamera(this.context, cameraId);
        glRenderer.secondReverseLandscape = CameraUtils.isFrontCamera(this.context, secondCameraId);
        // The drawer skips a frame before the camera is reopened on the new id.
        glRenderer.requestSkipFrame();
        openCamera(cameraId);
    }

    public void setIsUsingUsbCamera(boolean isUsingUsbCamera) {
        // Passed on to the drawer as a rotation lock.
        glRenderer.rotationLocked = isUsingUsbCamera;
    }

    @Override

    public void setVideoEncoder(IVideoEncoder encoder) {

    }

    public void zoomOut() {
        if (primaryCamera != null) {
            primaryCamera.zoomOut();
        }
    }


    public void zoomIn() {
        if (primaryCamera != null) {
            primaryCamera.zoomIn();
        }

    }

    public void takePhoto() {
        // Setting the flag before refreshPreview makes updatePreview register the frame callback,
        // so the next delivered frame is saved.
        photoPending = true;
        refreshPreview();
        createTrackedThread(new Runnable() {
            @Override
            public void run() {
                // The shutter sound is skipped while another sound plays; creating the new player
                // after the check lets it run on its own thread.
                if (mediaPlayer == null) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    return;
                }
                try{

                    MediaPlayer old = mediaPlayer;
                    mediaPlayer = MediaPlayer.create(context, R.raw.shutter);
                    CameraView.releasePlayer(old);
                    mediaPlayer.start();
                }catch (Exception ex){

                }

            }
        }, "ShutterSound").start();
    }


    public boolean setAutoFocusMode(int afMode) {
        if (primaryCamera == null) return false;
        // Returns false with no camera or with a CameraController; otherwise the controller's
        // result is returned.
        if (primaryCamera instanceof CameraController) {
            return false;
        }

        return primaryCamera.setFocusMode(afMode);
    }

    public void setFocusArea(Point point, Camera.AutoFocusCallback callback, CameraCaptureSession.CaptureCallback captureCallback) {
        // CameraController takes an AutoFocusCallback and Camera2Controller a CaptureCallback; any
        // other controller type does nothing.
        if (primaryCamera instanceof CameraController) {
            ((CameraController) primaryCamera).focusAt(point, callback);
        } else if (primaryCamera instanceof Camera2Controller) {
            ((Camera2Controller) primaryCamera).focusOnPoint(point, captureCallback);
        }
    }


    public void applyFilter(final int filterIndex) {
        // Filter changes run on the GL thread through queueEvent.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                glRenderer.onStateChanged(filterIndex);
            }
        });
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        glRenderer.onDrawFrame(gl);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Needed because the view draws only when requested.
        requestRender();
    }

    @Override
    public void onResume() {
        super.onResume();
        // openCamera closes both cameras first, so calling it again reopens them.
        openCamera(cameraId);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Runs on the GL thread. Like onSurfaceCreated, it opens the camera only after the privacy
        // check and with camera permission. When permission is missing and a rationale is due,
        // nothing is requested here.
        glRenderer.onSurfaceChanged(gl, width, height);
        if (!SettingsManager.getInstance().getCheckPrivacy()) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {

                requestPermissions(new String[]{Manifest.permission.CAMERA});
            }
        } else {
            openCamera(cameraId);
        }
        // Applies the last known preview size to the drawer after the surface change.
        glRenderer.setPreviewSize(previewWidth, previewHeight);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The drawer creates its textures here, before openCamera tries to attach them.
        glRenderer.onSurfaceCreated(gl, config);
        if (!SettingsManager.getInstance().getCheckPrivacy()) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA});

            }
        } else {
            openCamera(cameraId);
        }
        glRenderer.setPreviewSize(previewWidth, previewHeight);
    }

    public synchronized void closeCameras() {
        // Same teardown steps as the start of openCamera, without reopening.
        mainHandler.removeCallbacksAndMessages(null);
        previewCallbackSet = false;
        if (primaryCamera != null) {
            primaryCamera.close();
        }
        if (secondaryCamera != null) {
            secondaryCamera.close();
        }
    }

    public void startOrientationTracking() {
        // Turns device orientation into frame rotations in four 20 to 40 degree windows. For
        // example 355 gives 90 and 270, and 90 gives 180 and 180. Angles outside the windows, such
        // as 200, keep the previous values.
        orientationListener = new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                if (orientation > 350 || orientation < 10) {
                    rotationDegrees = 90;
                    secondaryRotation = 270;
                } else if (orientation > 70 && orientation < 110) {
                    rotationDegrees = 180;
                    secondaryRotation = 180;
                } else if (orientation > 170 && orientation < 190) {
                    rotationDegrees = 270;
                    secondaryRotation = 90;
                } else if (orientation > 250 && orientation < 290) {
                    rotationDegrees = 0;
                    secondaryRotation = 0;
                }
            }
        };

        // Devices without a usable sensor leave the listener disabled, so the rotations stay 0.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
        // The drawer sets up its own orientation listener too.
        glRenderer.initOrientationListener();
    }

    @Override
    public void run() {
        // Prepares a looper for this thread so renderHandler can receive messages; loop blocks
        // until WHAT_QUIT quits it.
        Looper.prepare();
        renderHandler = new MessageHandler(this);
        Looper.loop();
    }


    /**
     * Handles messages on the "CameraView" thread. WHAT_TOAST shows msg.obj as a toast and
     * WHAT_QUIT ends the looper. Any other code throws. The view is held weakly, so a queued
     * message does not keep it in memory, and messages arriving after it is gone are dropped.
     */
    private static class MessageHandler extends Handler {
        private static final int WHAT_TOAST = 0;
        private static final int WHAT_QUIT = 1;

        private WeakReference<CameraView> viewRef;

        public MessageHandler(CameraView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            CameraView view = viewRef.get();
            if (view == null) {
                return;
            }
            switch (what) {
                case WHAT_TOAST:
                    view.showToast((String) obj);
                    break;
                case WHAT_QUIT:
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
