/*
 * Wraps the legacy android.hardware.Camera API behind CameraApi and reads focus, scene,
 * frame-rate, exposure and stabilization choices from SettingsManager when a camera is opened.
 * openCamera must run first. It opens the device, applies the settings as one parameter set, then
 * reads back the sizes the camera really uses into the points that the getters and the
 * preview-frame callback rely on. Most other methods check the shared camera field for null, fetch
 * the parameters, change one value and write them back. They swallow RuntimeException, so a
 * rejected value leaves the camera as it was. close clears the field before releasing the device,
 * after which these methods return early.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;

import com.ixlaren.tachograph.ToolUtils.CameraUtils;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CameraController implements CameraApi {
    /**
     * Volatile because unsynchronized methods and the delayed main-thread runnable in startPreview
     * read it while openCamera and close replace it under the object lock.
     */
    private volatile Camera camera;
    /**
     * Sizes requested from chooseBestSize in openCamera; the camera may end up using others, which
     * is why picturePoint and previewPoint are read back separately.
     */
    private Camera.Size  pictureSize, previewSize;
    /**
     * Sizes the camera actually reports after configuration; null until openCamera has finished
     * with a camera.
     */
    private Point picturePoint,previewPoint;
    /**
     * Divides the exposure-compensation range into twelve units; computeExposureStep adds two of
     * them.
     */
    private static final float CAMERA_ANGLE_U = 12f;
    /**
     * Half the side of the focus and metering square in the camera's -1000..1000 area units, so an
     * unclamped area is 600 by 600 of the 2000 by 2000 field.
     */
    private static final int FOCUS_AREA_SIZE = 300;
    private CameraConfig config;
    private Comparator<Camera.Size> sizeComparator=new Comparator<Camera.Size>(){
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.height == rhs.height)
                return 0;
            else if (lhs.height < rhs.height)
                return 1;
            else
                return -1;
        }
    };
    /**
     * Tri-state: null means no idle state has been applied since the last startPreview, otherwise
     * it holds the last idle flag that setPreviewFpsIdle applied successfully.
     */
    private Boolean lastFpsIdle = null;

    public CameraController() {
        // Fills config from the settings so a controller is usable before setConfig is called.
        resetConfig();
    }

    /**
     * Builds a fresh CameraConfig from the video-quality rectangle in settings; openCamera calls
     * it first, so a config passed to setConfig earlier is replaced on each open.
     */
    private void resetConfig() {
        config = new CameraConfig();
        config.width = SettingsManager.getInstance().getVideoQualityRect().height();
        config.height = SettingsManager.getInstance().getVideoQualityRect().height();
        config.fps = SettingsManager.getInstance().getVideoQualityRect().width();
        config.bitrate = SettingsManager.getInstance().getVideoQualityRect().width();
        config.aspectRatio = 1.778f;
    }

    @Override
    public void resetExposure() {
        if (this.camera == null) {
            return;
        }
        try {
            Camera.Parameters params = this.camera.getParameters();
            // Zero is the neutral compensation, between the camera's minimum and maximum.
            params.setExposureCompensation(0);
            this.camera.setParameters(params);
        } catch (RuntimeException e) {
        }
    }

    @Override
    public void raiseExposure() {
        if (this.camera == null) {
            return;
        }
        try {
            Camera.Parameters params = this.camera.getParameters();
            int resetValue = params.getMaxExposureCompensation();
            // Moves up by two twelfths of the range from the current value, capped at the maximum,
            // the same step openCamera uses when the exposure setting is "false".
            int dimValue = computeExposureStep(params.getMinExposureCompensation(), params.getExposureCompensation(), resetValue);
            params.setExposureCompensation(dimValue);
            this.camera.setParameters(params);
        } catch (RuntimeException e) {
        }
    }

    @Override
    public boolean setFocusMode(int mode) {
        return false;
    }

    @Override
    public boolean close() {
        synchronized (this) {
            // The field is copied and nulled before release, so concurrent callers see null and
            // return instead of using a released camera.
            Camera camera = this.camera;
            this.camera = null;
            if (camera != null) {
                try {
                    camera.stopPreview();
                    // Both callback kinds are cleared before release so no frame is delivered to a
                    // listener after the camera is gone.
                    camera.setPreviewCallbackWithBuffer(null);
                    camera.setPreviewCallback(null);
                } catch (RuntimeException e) {
                }
                try {
                    camera.release();
                } catch (RuntimeException e) {
                }
            }
        }
        return false;
    }

    @Override
    public void startPreview() {
        // Forces the next setPreviewFpsIdle call to reapply its range, whatever the previous idle
        // state was.
        lastFpsIdle = null;
        // The work runs 500 ms later on the main thread, so the camera is checked again inside the
        // runnable, because close may have cleared it in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (CameraController.this.camera != null) {
                    try {
                        CameraController.this.camera.startPreview();
                        CameraController.this.camera.cancelAutoFocus();
                        // A one-shot autofocus runs only for modes other than these three
                        // settings, for example "auto"; its result is ignored.
                        if ("manual".equalsIgnoreCase(SettingsManager.getInstance().getFocus()) ||
                                "infinity".equalsIgnoreCase(SettingsManager.getInstance().getFocus()) ||
                                "continuous".equalsIgnoreCase(SettingsManager.getInstance().getFocus())) {
                            return;
                        }
                        CameraController.this.camera.autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success, Camera camera) {
                            }
                        });
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    @Override
    public void zoomOut() {
        if (this.camera == null) {
            return;
        }
        try {
            Camera.Parameters params = this.camera.getParameters();
            if (!params.isZoomSupported()) {
                return;
            }
            // Zoom moves in steps of seven indices. If the result would drop below zero, for
            // example from 5 to -2, the zoom is left unchanged rather than set to 0.
            int zoomIndex = params.getZoom() - 7;
            if (zoomIndex >= 0) {
                params.setZoom(zoomIndex);
                this.camera.setParameters(params);
            }
        } catch (RuntimeException e) {
        }
    }

    @Override
    public void applyBrightness() {
        if (this.camera == null) {
            return;
        }
        try {
            Camera.Parameters params = this.camera.getParameters();
            // The brightness setting is truncated toward zero, for example 2.7 becomes 2. A value
            // outside the camera's compensation range makes setParameters throw, and the catch
            // leaves exposure unchanged.
            params.setExposureCompensation((int) SettingsManager.getInstance().getBright());
            this.camera.setParameters(params);
        } catch (RuntimeException e) {
        }
    }

    @Override
    public boolean isFpsSupported(int fps) {
        if (this.camera == null) {
            return false;
        }
        try {
            List<int[]> rates = this.camera.getParameters().getSupportedPreviewFpsRange();
            if (rates == null || rates.size() == 0) {
                return false;
            }
            for (int[] arr : rates) {
                // Ranges are in thousandths of a frame per second. For example, 30 fps becomes
                // 30000, which lies inside [15000, 30000], so the result is true.
                if ((fps * 1000) >= arr[0] && (fps * 1000) <= arr[1]) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public Camera getCamera() {
        return this.camera;
    }

    @Override
    public int getMaxExposure() {
        // Reports 0 both when no camera is open and when the parameters cannot be read.
        if (this.camera == null) {
            return 0;
        }
        try {
            return this.camera.getParameters().getMaxExposureCompensation();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public Point getPictureSize() {
        // Reflects the size read back in openCamera, not the requested pictureSize.
        return picturePoint;
    }
    @Override
    public Point getPreviewSize() {
        return previewPoint;
    }

    @Override
    public boolean isContinuousFocusSupported() {
        if (this.camera == null) {
            return false;
        }
        try {
            List<String> modes = this.camera.getParameters().getSupportedFocusModes();
            if (modes == null) {
                return false;
            }
            if (modes.size() == 0) {
                return false;
            }
            // Checks the same "continuous-video" mode that openCamera selects for the "continuous"
            // focus setting.
            if (modes.contains("continuous-video")) {
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean isInfinityFocusSupported() {
        if (this.camera == null) {
            return false;
        }
        try {
            List<String> modes = this.camera.getParameters().getSupportedFocusModes();
            if (modes == null) {
                return false;
            }
            if (modes.size() == 0) {
                return false;
            }
            if (modes.contains("infinity")) {
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void zoomIn() {
        if (this.camera == null) {
            return;
        }
        try {
            Camera.Parameters params = this.camera.getParameters();
            if (!params.isZoomSupported()) {
                return;
            }
            int zoomIndex = params.getZoom() + 7;
            // The step is applied only if it stays strictly below the maximum. With maxZoom 30, a
            // zoom of 23 would become 30, which is not below 30, so the zoom stays at 23.
            if (zoomIndex < params.getMaxZoom()) {
                params.setZoom(zoomIndex);
                this.camera.setParameters(params);
            }
        } catch (RuntimeException e) {
        }
    }

    /** 打开编号为 camid 的相机 */
    @Override
    public synchronized void openCamera(int camid) {
        // Reloads config before choosing sizes, because chooseBestSize below takes its arguments
        // from config.
        resetConfig();
        // Camera.open can throw RuntimeException for a busy or missing camera; nothing here
        // catches it, so it reaches the caller with the field unchanged.
        this.camera = Camera.open(camid);
        if (this.camera != null) {
            Camera.Parameters params = this.camera.getParameters();
            // Each focus setting is applied only when the camera lists the matching mode;
            // otherwise the camera's default focus mode stays.
            if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getFocus())) {
                List<String> modes = params.getSupportedFocusModes();
                if (modes != null && modes.contains("auto")) {
                    params.setFocusMode("auto");
                }
            } else if ("infinity".equalsIgnoreCase(SettingsManager.getInstance().getFocus())) {
                List<String> modes = params.getSupportedFocusModes();
                if (modes != null && modes.contains("infinity")) {
                    params.setFocusMode("infinity");
                }
            } else if ("continuous".equalsIgnoreCase(SettingsManager.getInstance().getFocus())) {
                List<String> modes = params.getSupportedFocusModes();
                if (modes != null && modes.contains("continuous-video")) {
                    params.setFocusMode("continuous-video");
                }
            }
            List<String> sceneModes = params.getSupportedSceneModes();
            if (sceneModes != null) {
                    // The "xgame" usage gets the sports scene when supported, and everything else
                    // falls back to auto if available.
                    if ("xgame".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage()) && sceneModes.contains("sports")) {
                        params.setSceneMode("sports");
                    }else if (sceneModes.contains("auto")){
                        params.setSceneMode("auto");
                    }
            }

            CameraUtils<Camera.Size> camuttils = new CameraUtils();
            this.previewSize = camuttils.chooseBestSize(params.getSupportedPreviewSizes(), this.config.fps, this.config.width);
            this.pictureSize = camuttils.chooseBestSize(params.getSupportedPictureSizes(), this.config.bitrate, this.config.height);
            // Publishes the requested preview size to settings before the camera has accepted it;
            // previewPoint below holds the size actually used.
            SettingsManager.getInstance().setCameraRect(new Size(previewSize.width, previewSize.height));
            // A numeric rate is applied by setRecordFps after params below, which would undo it.
            int recordFps = 0;
            if ("15".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                recordFps = 15;
            } else if ("24".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                recordFps = 24;
            } else if ("25".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                recordFps = 25;
            } else if ("30".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                recordFps = 30;
            } else if ("60".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                recordFps = 60;
            } else if ("96".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                recordFps = 96;
            } else if ("100".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                recordFps = 100;
            } else if ("120".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                recordFps = 120;
            } else if ("240".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                recordFps = 240;
            }else if ("default".equalsIgnoreCase(SettingsManager.getInstance().getVideoFps())) {
                // Only "default" sets a rate inside this parameter set; every numeric choice waits
                // for setRecordFps.
                params.setPreviewFrameRate(30);
            }
            params.setPictureSize(this.pictureSize.width, this.pictureSize.height);
            params.setPreviewSize(this.previewSize.width, this.previewSize.height);
            String manufacturer = Build.MANUFACTURER;
            // Only manufacturers not containing "samsung" get NV21 for preview and picture. A
            // null manufacturer also keeps the defaults. Most cameras take pictures in JPEG only, and
            // one unsupported value makes the camera refuse the whole set.
            if (manufacturer != null && !manufacturer.toLowerCase().contains("samsung")) {
                params.setPreviewFormat(ImageFormat.NV21);
                if (params.getSupportedPictureFormats().contains(ImageFormat.NV21)) {
                    params.setPictureFormat(ImageFormat.NV21);
                }
            }

            int minExposure = params.getMinExposureCompensation();
            int maxExposure = params.getMaxExposureCompensation();
            int curExposure = params.getExposureCompensation();
            if ("false".equalsIgnoreCase(SettingsManager.getInstance().getExposure())) {
                // Exposure setting "false" raises compensation by one computeExposureStep from the
                // camera's current value, while "true" uses the brightness setting as
                // applyBrightness does.
                int dimValue = computeExposureStep(minExposure, curExposure, maxExposure);
                params.setExposureCompensation(dimValue);
            } else if ("true".equalsIgnoreCase(SettingsManager.getInstance().getExposure())) {
                int dimValue = (int) SettingsManager.getInstance().getBright();
                params.setExposureCompensation(dimValue);
            }

            // Stabilization is left off for the "watchdog" usage even when supported.
            if (params.isVideoStabilizationSupported()&&!"watchdog".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage())){//稳像
                params.setVideoStabilization(true);
            }
            // A rejected parameter set is ignored. The sizes below are read back from the camera, so
            // they are the ones it uses whether or not it accepted params.
            try {
                this.camera.setParameters(params);
            } catch (RuntimeException e) {
            }
            if (recordFps > 0) {
                // setRecordFps fetches and sets the parameters itself, so it runs after the main
                // set has been applied.
                setRecordFps(recordFps);
            }
            params = this.camera.getParameters();
            Camera.Size realPreSize = params.getPreviewSize();
            Camera.Size realPicSize = params.getPictureSize();
            picturePoint = new Point(realPicSize.width, realPicSize.height);
            previewPoint = new Point(realPreSize.width, realPreSize.height);
        }
    }

    // Raises the exposure by two twelfths of the supported range, capped at the maximum
    int computeExposureStep(int minExposure, int curExposure, int maxExposure) {
        // For example, with min -12, max 12 and cur 0, each unit is 24/12 = 2.0 and the step is 0
        // + 4 = 4. With cur 10 the sum 14 exceeds 12, so 12 is returned.
        float extense = (maxExposure - minExposure) / CAMERA_ANGLE_U;
        int step = (int) (curExposure + 2*extense);
        if (step <= maxExposure) {
            return step;
        } else {
            return maxExposure;
        }
    }

    public void focusAt(Point point, Camera.AutoFocusCallback callback) {
        if (this.camera == null) {
            return;
        }
        Camera.Parameters params;
        try {
            params = this.camera.getParameters();
            if (params == null) {
                return;
            }
        } catch (RuntimeException e) {
            return;
        }
        boolean willFocusAt;
        // Areas are set only when the camera supports at least one of each kind, but the same
        // rectangle is built for both.
        if (params.getMaxNumFocusAreas() > 0) {
            willFocusAt = true;
        } else {
            willFocusAt = false;
        }
        boolean willMeterAt;
        if (params.getMaxNumMeteringAreas() > 0) {
            willMeterAt = true;
        } else {
            willMeterAt = false;
        }
        List<Camera.Area> focusList = new ArrayList();
        List<Camera.Area> meterList = new ArrayList();
        // Map screen coordinates to the camera's -1000..1000 area space
        int areaX = (int) (((((float) point.x) / DeviceUtils.screenWidth) * 2000.0f) - 1000.0f);
        point.x = areaX;
        int areaY = (int) (((((float) point.y) / DeviceUtils.screenHeight) * 2000.0f) - 1000.0f);
        point.y = areaY;
        int left = areaX - FOCUS_AREA_SIZE;
        int top = areaY - FOCUS_AREA_SIZE;
        int right = areaX + FOCUS_AREA_SIZE;
        int bottom = areaY + FOCUS_AREA_SIZE;
        // Clamping keeps the rectangle inside the valid area space. At x = 0 the left edge, -1300,
        // becomes -1000, so areas near the edge come out smaller.
        if (left < -1000) {
            left = -1000;
        }
        if (top < -1000) {
            top = -1000;
        }
        if (right > 1000) {
            right = 1000;
        }
        if (bottom > 1000) {
            bottom = 1000;
        }
        // A weight of 100 is applied to the single area; with one area the weight has no other
        // area to compete with.
        focusList.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
        meterList.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
        if (willFocusAt) {
            params.setFocusAreas(focusList);
        }
        if (willMeterAt) {
            params.setMeteringAreas(meterList);
        }
        try {
            this.camera.setParameters(params);
            // autoFocus runs even when neither area kind was set, so the callback still fires on
            // cameras without focus areas.
            this.camera.autoFocus(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public synchronized void unlockCamera() {
        if (this.camera != null) {
            // Releases the lock so another process can access the camera; the camera stays open in
            // this object.
            this.camera.unlock();
        }
    }
    @Override
    public void setConfig(CameraConfig config) {
        // Used until the next openCamera, which replaces it through resetConfig before any size is
        // chosen.
        this.config = config;
    }

    public synchronized void setDisplayOrientation(int degrees) {
        if (this.camera != null) {
            this.camera.setDisplayOrientation(degrees);
        }
    }


    @Override
    public synchronized void setOnPreviewFrameCallback(final PreviewFrameCallback callback) {
        if (this.camera != null) {
            // A null callback detaches both callback kinds, matching what close does.
            if (callback == null) {
                this.camera.setPreviewCallbackWithBuffer(null);
                this.camera.setPreviewCallback(null);
                return;
            }
            this.camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera camera) {
                    try {
                        // Frames are reported with previewPoint, the size read back in openCamera,
                        // so the buffer layout matches the dimensions passed along.
                        callback.onPreviewFrame(data, previewPoint.x, previewPoint.y);
                    } finally {
                        try {
                            // The buffer is re-queued in finally so it returns to the camera even
                            // if the listener throws; otherwise the pool would shrink and frames
                            // would stop.
                            camera.addCallbackBuffer(data);
                        } catch (RuntimeException e) {
                        }
                    }
                }
            });
            // Frames reach a buffered callback only while a queued buffer is free, so without a
            // known preview size no buffers are added and no frames arrive.
            if (!(this.previewPoint == null || this.previewPoint.x <= 0 || this.previewPoint.y <= 0)) {
                // NV21 uses 12 bits per pixel. For example, 1920 by 1080 needs 1920*1080*3/2 =
                // 3,110,400 bytes, and three such buffers let the camera fill one while others are
                // being handled.
                int bufN = (((this.previewPoint.x * this.previewPoint.y) * 3) / 2);
                for (int x = 0; x < 3; x++) {
                    this.camera.addCallbackBuffer(new byte[bufN]);
                }
            }
        }
    }


    public synchronized void setPreviewDisplay(SurfaceHolder holder) {
        if (this.camera != null) {
            try {
                // Failures are only printed, so the caller gets no sign that the surface was not
                // attached.
                this.camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setPreviewFpsIdle(boolean in) {
        if (this.camera == null) {
            return;
        }
        // Parameters are applied only when the idle state changes. lastFpsIdle is set only after
        // setParameters succeeds, so a failed attempt is retried on the next call. startPreview
        // resets it to null, which forces the next call through.
        if (lastFpsIdle != null && lastFpsIdle == in) {  //变化时再进行设置，其它不变
            return;
        }
        try {
            Camera.Parameters params = this.camera.getParameters();
            List<int[]> rates = params.getSupportedPreviewFpsRange();
            if (rates == null || rates.isEmpty()) {
                return;
            }
            // Idle aims at 15 fps and active at 30, in the thousandths used by the camera's
            // ranges.
            int targetFix = (in ? 15 : 30) * 1000;
            int[] chosenRange = null;
            for (int[] range : rates){
                // An exact fixed range wins outright. For example, [30000, 30000] is taken for the
                // active state before any wider range is considered.
                if (range[0] == targetFix && range[1] == targetFix) { // 优先设置固定帧
                    chosenRange = range;
                    break;
                }
            }

            if (chosenRange == null) {
                int lowestUpper = Integer.MAX_VALUE;      //非固定帧时，找最合适的区间
                for( int[] range: rates){
                    // Otherwise the range containing the target with the lowest upper bound is
                    // taken. For a 15000 target with [15000, 30000] and [7500, 60000], the first
                    // is chosen.
                    if (targetFix >= range[0] && targetFix <= range[1] && range[1] < lowestUpper){
                        lowestUpper = range[1];
                        chosenRange = range;
                    }
                }

            }
            // If no range contains the target, nothing is applied and lastFpsIdle stays as it was,
            // so the next call tries again.
            if (chosenRange == null ) {
                return;
            } else {
                params.setPreviewFpsRange(chosenRange[0], chosenRange[1]);
                this.camera.setParameters(params);
            }

            lastFpsIdle = in;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    @Override
    public synchronized void setPreviewTexture(SurfaceTexture texture) {
        if (this.camera != null) {
            try {
                // Failures are only printed, so the caller cannot tell whether the texture was
                // attached.
                this.camera.setPreviewTexture(texture);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setRecordFps(int fps) {
        if (this.camera == null) {
            return;
        }
        try {
            Camera.Parameters params = this.camera.getParameters();
            // Ranges are scaled by 1000, as in isFpsSupported and setPreviewFpsIdle.
            params.setPreviewFpsRange(fps * 1000, fps * 1000);
            params.setPreviewFrameRate(fps);
            // The recording hint is set together with the rate, so every call, including the one
            // from openCamera, marks the camera for recording.
            params.setRecordingHint(true);
            this.camera.setParameters(params);
        } catch (RuntimeException e) {
        }
    }
}
