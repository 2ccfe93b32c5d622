/*
 * Declares what a camera backend offers its callers: opening a camera by id, preview onto a
 * SurfaceTexture with a callback for each frame's bytes and size, focus, zoom and exposure
 * controls, and frame rate and size settings carried in CameraConfig.
 */
package app.camera;

import android.graphics.Point;
import android.graphics.SurfaceTexture;

public interface CameraApi {
    class CameraConfig {
        public int bitrate;
        public int fps;
        public int width;
        public int height;
        /**
         * The default 1.778 is 16 divided by 9 rounded to three places, the ratio of a 1920 by
         * 1080 frame.
         */
        public float aspectRatio =1.778f; // 16/9 预览比率
    }
    interface PreviewFrameCallback {
        void onPreviewFrame(byte[] data, int width, int height);
    }
    boolean setFocusMode(int mode);
    boolean close();
    boolean isFpsSupported(int fps);
    void zoomIn();
    void applyBrightness();
    void openCamera(int cameraId);
    void resetExposure();
    void raiseExposure();
    void startPreview();
    void zoomOut();
    boolean isInfinityFocusSupported();
    boolean isContinuousFocusSupported();
    int getMaxExposure();
    Point getPictureSize();
    Point getPreviewSize();
    void setConfig(CameraConfig config);
    void setPreviewFpsIdle(boolean idle);
    void setPreviewTexture(SurfaceTexture previewTexture);
    void setOnPreviewFrameCallback(PreviewFrameCallback callback);
    void setRecordFps(int fps);
}
