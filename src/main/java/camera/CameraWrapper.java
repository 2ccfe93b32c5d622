/*
 * Wraps the legacy android.hardware.Camera as a lazily created singleton: the caller sets a camera
 * id, then openCamera opens that camera, attaches the preview surface and runs initCamera.
 * initCamera applies the focus, exposure and size settings from SettingsManager and queues one
 * NV21 frame buffer. startPreview and stopPreview work only after a successful init. While
 * previewing, PreviewCallback sends each frame to VideoEncoder and hands the buffer back to the
 * camera. The static previewWidth and previewHeight hold the size actually in use, for other
 * classes to read.
 */
package camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.util.Size;
import android.view.SurfaceView;

import com.ixlaren.tachograph.ToolUtils.CameraUtils;
import logging.Log;
import app.camera.SettingsManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CameraWrapper {

    /**
     * Null until openCamera succeeds, and null again after releaseCamera.
     */
    private Camera camera;
    /**
     * Guards startPreview and stopPreview against repeating themselves; releaseCamera leaves it
     * unchanged.
     */
    private boolean previewing = false;
    private static CameraWrapper instance;
    /**
     * -1 means unset, and openCamera throws on it; switchCamera turns 0 into 1 and any other id
     * into 0.
     */
    private int cameraId = -1;
    /**
     * When true, the display is rotated 90 degrees, otherwise 0.
     */
    private boolean screenPort;

    /**
     * Static so other classes can read the size; the constructor seeds it from the quality
     * setting, and initCamera overwrites it with the size the camera actually uses.
     */
    public static int previewWidth = 1280;
    public static int previewHeight = 720;

    /**
     * Set only by startRecording and stopRecording, and only logged here.
     */
    boolean recording = false;

    /**
     * Kept from initCamera; the debug logs at its end read this object, not the parameters read
     * back from the camera.
     */
    private Parameters parameters;

    /**
     * Created at the end of initCamera and registered by startPreview.
     */
    private PreviewCallback previewCallback;

    private CameraWrapper() {

        Rect rect = SettingsManager.getInstance().getVideoQualityRect();
        previewWidth = rect.width();
        previewHeight = rect.height();

    }

    /**
     * Adds one sixth of the range to the current value and caps it at max, e.g. min -12, current
     * 0, max 12 gives 0 + 24/12*2 = 4.
     */
    private int calculateExposureCompensation(int min, int current, int max) {
        int ret = (int) (current + (max - min) / 12.0f * 2.0f);
        return ret <= max ? ret : max;
    }

    /**
     * Returns false without a camera or when getParameters throws; otherwise it builds parameters,
     * applies them, re-reads the accepted preview size and returns true.
     */
    private boolean initCamera() {

        if (camera == null) {
            return false;
        }

        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            return false;
        }

        // The focus setting is matched without regard to case; an unsupported mode or any other
        // value keeps the camera's default.
        if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getFocus())) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            }
        } else if ("infinity".equalsIgnoreCase(SettingsManager.getInstance().getFocus())) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_INFINITY)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
            }
        } else if ("continuous".equalsIgnoreCase(SettingsManager.getInstance().getFocus())) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }

        List<String> sceneModes = parameters.getSupportedSceneModes();
        if (sceneModes != null && sceneModes.contains(Parameters.SCENE_MODE_AUTO)) {
            parameters.setSceneMode(Parameters.SCENE_MODE_AUTO);
        }

        List<android.hardware.Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (android.hardware.Camera.Size size : sizes) {
            Log.debug(TAG, "support preview width=" + size.width + "," + size.height);
        }

        // Picks from the supported sizes against the requested size, then publishes the choice to
        // SettingsManager and to the static fields.
        CameraUtils<android.hardware.Camera.Size> cameraUtils = new CameraUtils<>();
        android.hardware.Camera.Size best = cameraUtils.chooseBestSize(parameters.getSupportedPreviewSizes(),
                previewWidth, previewHeight);

        SettingsManager.getInstance().setCameraRect(new android.util.Size(best.width, best.height));

        previewWidth = best.width;
        previewHeight = best.height;

        // NV21 fixes the buffer size at 12 bits per pixel, which the frame-size formula below
        // relies on.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setDisplayOrientation(this.screenPort ? 90 : 0);
        parameters.setPreviewSize(previewWidth, previewHeight);

        String manufacturer = Build.MANUFACTURER;
        // On devices whose maker name lacks "samsung", the picture format is also switched to
        // NV21, but only when listed as supported.
        if (manufacturer != null && !manufacturer.toLowerCase().contains("samsung")) {
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Most cameras take pictures in JPEG only; an unsupported format refuses the whole set.
            if (parameters.getSupportedPictureFormats().contains(ImageFormat.NV21)) {
                parameters.setPictureFormat(ImageFormat.NV21);
            }
        }

        int minCompensation = parameters.getMinExposureCompensation();
        int maxCompensation = parameters.getMaxExposureCompensation();
        int compensation = parameters.getExposureCompensation();

        // "false" raises exposure by calculateExposureCompensation; "true" uses the brightness
        // setting truncated to int; any other value keeps the current compensation.
        if ("false".equalsIgnoreCase(SettingsManager.getInstance().getExposure())) {
            compensation = calculateExposureCompensation(minCompensation, compensation, maxCompensation);
            parameters.setExposureCompensation(compensation);
        } else if ("true".equalsIgnoreCase(SettingsManager.getInstance().getExposure())) {
            parameters.setExposureCompensation((int) SettingsManager.getInstance().getBright());
        }

        if (parameters.isVideoStabilizationSupported()) {
            // enable image stabilization
            parameters.setVideoStabilization(true);
        }

        // Parameters are read back so the buffer matches the size the camera accepted; a rejected
        // set leaves the camera's own, and the buffer and the encoder's size follow those.
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // A failure is only printed, and init still reports success with the camera's previous
            // parameters.
            e.printStackTrace();
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            Log.info(TAG, "camera width : " + size.width + "  height  : " + size.height);
            previewWidth = size.width;
            previewHeight = size.height;
            // NV21 needs width*height*3/2 bytes, e.g. 1280x720 gives 1382400.
            int mFrameSize = (size.width * size.height) * 3 / 2;
            // A single buffer is queued; the camera fills it only once it is given back in
            // onPreviewFrame.
            camera.addCallbackBuffer(new byte[mFrameSize]);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        Log.debug(TAG, "getMaxNumDetectedFaces =" + parameters.getSupportedVideoSizes());
        Log.debug(TAG, "getMaxNumDetectedFaces =" + parameters.getMaxNumDetectedFaces());
        Log.debug(TAG, "getMaxNumFocusAreas =" + parameters.getMaxNumFocusAreas());
        Log.debug(TAG, "getMaxNumMeteringAreas =" + parameters.getMaxNumMeteringAreas());

        int range[] = new int[2];
        parameters.getPreviewFpsRange(range);
        Log.debug(TAG, "getPreviewFpsRange =" + Arrays.toString(range));

        List<int[]> fps = parameters.getSupportedPreviewFpsRange();
        if (fps != null) {
            for (int[] fpsRange : fps) {
                Log.info(TAG, "initCamera: fps %s", Arrays.toString(fpsRange));
            }
        }

        Log.debug(TAG, "getSupportedPreviewFormats =" + parameters.getSupportedPreviewFormats());
        Log.debug(TAG, "getSupportedSceneModes =" + parameters.getSupportedSceneModes());

        previewCallback = new PreviewCallback();

        // Lets startPreview and stopPreview proceed; nothing here resets it.
        initialized = true;
        return true;
    }

    private static final String TAG = "CameraWrapper";
    boolean initialized = false;

    /**
     * Checks again inside the lock, so two threads arriving together create one instance.
     */
    public static CameraWrapper getInstance() {
        if (instance == null) {
            synchronized (CameraWrapper.class) {
                if (instance == null) {
                    instance = new CameraWrapper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false if opening throws or yields null; a failed setPreviewDisplay is only printed.
     * Otherwise it returns initCamera's result.
     */
    public boolean openCamera(SurfaceView surfaceView) {

        Log.info(TAG, "Camera open.... openCameraId=%s", cameraId);

        if (cameraId == -1) {
            throw new RuntimeException("openCameraId is -1");
        }

        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.info(TAG, "doOpenCamera: open fail %s %s", cameraId, e);
            return false;
        }
        if (camera == null) {
            return false;
        }

        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Camera errors are only logged with their code; the camera is not released or reopened.
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int i, Camera camera) {
                Log.error(TAG, "onError: %s", i);
            }
        });

        Log.info(TAG, "Camera open over....");
        return initCamera();
    }

    /**
     * Stopping the preview leaves a recording running: frames reach the encoder again once the
     * preview restarts (the float window restarts it on every size change).
     */
    public void stopPreview() {
        if (!initialized) {
            Log.error(TAG, "camera InitSuccess is false");
            return;
        }

        if (previewing) {
            if (camera != null) {
                camera.stopPreview();
            }
            previewing = false;
            Log.debug(TAG, "camera stopPreview");
        } else {
            Log.debug(TAG, "camera mIsPreviewing is false");
        }
    }

    /**
     * Returns this, so the caller can chain openCamera right after.
     */
    public CameraWrapper setCameraId(int cameraId) {
        this.cameraId = cameraId;
        return this;
    }

    public void startPreview() {

        if (!initialized) {
            Log.error(TAG, "camera InitSuccess is false");
            return;
        }

        if (camera == null) {
            Log.error(TAG, "camera is null");
            return;
        }

        if (!previewing) {
            // Registered before startPreview so the buffer queued in initCamera receives frames.
            camera.setPreviewCallbackWithBuffer(previewCallback);
            try {
                camera.startPreview();
            } catch (RuntimeException e) {
                // Not previewing: the next startPreview (on the next surface change) tries again.
                return;
            }
            previewing = true;
            Log.debug(TAG, "camera startPreview");
        } else {
            Log.error(TAG, "camera mIsPreviewing is true");
        }

    }

    /**
     * Starts the encoder whether or not the preview runs; frames reach it only through
     * PreviewCallback.
     */
    public void startRecording(String path, int rotation) {
        recording = true;
        Log.info(TAG, "startRecording: %s %s", recording, path);
        VideoEncoder.getInstance().start(path, rotation);
    }

    public void stopRecording() {
        recording = false;
        Log.info(TAG, "stopRecording: %s", recording);
        VideoEncoder.getInstance().stop();
    }

    public void switchCamera(SurfaceView surfaceView) {
        releaseCamera();
        // Toggled after release, so the old camera is closed before the other one opens.
        cameraId = cameraId == 0 ? 1 : 0;

        // Its boolean result is ignored; the null check below stands in for it.
        openCamera(surfaceView);
        if (camera != null) {
            camera.setDisplayOrientation(screenPort ? 90 : 0);
            // releaseCamera leaves previewing as it was, so stopPreview clears it; without this,
            // startPreview would only log and the new camera would show nothing.
            stopPreview();
            startPreview();
        }
    }

    /** 释放相机 (切换相机, 或浮动窗口的预览表面销毁时) */
    public void releaseCamera() {
        // Clears the callback before release so no frame reaches the encoder after the camera is
        // gone.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void setScreenPort(boolean screenPort) {
        this.screenPort = screenPort;
    }

    /**
     * Runs for each filled buffer while the preview runs.
     */
    class PreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            VideoEncoder.getInstance().encode(data);
            // Returns the same array to the camera, so frames keep coming with a single buffer.
            camera.addCallbackBuffer(data);
        }

        private PreviewCallback() {
        }
    }
}
