/*
 * Draws the camera preview on a GLSurfaceView and, while recording, also renders each frame into
 * an offscreen texture sized to the video, passes it through a filter chain that ends in the
 * dashboard overlay, and hands the result to the recorder. onSurfaceCreated creates the camera
 * SurfaceTextures, and onSurfaceChanged allocates the offscreen framebuffer. onDrawFrame feeds the
 * recorder only while startRecording's flags are set. An orientation-sensor listener turns device
 * tilt into a rotation for frameRenderer. A separate looper thread, started by the constructor,
 * handles frame-sync and quit messages through DrawHandler.
 */
package camera.render;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.OrientationEventListener;

import recorder.EventManager;
import recorder.SurfaceScreenRecorder;

import app.camera.SettingsManager;
import app.overlay.DashboardOverlay;
import app.overlay.FrameRenderer;
import app.overlay.TextureFilter;

import com.ixlaren.tachograph.ToolUtils.EasyGlUtils;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class CameraDrawer implements GLSurfaceView.Renderer, Runnable {


    private OrientationEventListener orientationListener;
    /**
     * Volatile because run() assigns it on the "CameraDrawer" thread while release() reads it from
     * the caller's thread; it stays null until that thread has prepared its looper.
     */
    private volatile DrawHandler handler;

    /**
     * Both SurfaceTextures wrap external OES textures made on the GL thread in onSurfaceCreated;
     * only the camera one is updated and drawn in onDrawFrame.
     */
    private SurfaceTexture cameraTexture;
    private SurfaceTexture secondTexture;

    private int cameraTextureId;
    private int secondTextureId;

    private int videoWidth = 0;
    private int videoHeight = 0;

    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    private EventManager recorder;
    //用来保存 视频保存地址
    private String savePath;
    //记录视频的保存状态
    private int recordState;
    private boolean recordingPrepared;

    private Context context;

    /**
     * One framebuffer and its colour texture, the offscreen target at video size; onSurfaceChanged
     * deletes and recreates both.
     */
    private int[] frameBufferIds = new int[1];
    private int[] textureIds = new int[1];
    private float[] transformMatrix = new float[16];

    private final FrameRenderer frameRenderer;
    private final TextureFilter textureFilter;

    /**
     * Read by the orientation listener on each sensor callback: a lock forces rotation 0, and the
     * reverse flag swaps 90 and 270 in the two side bands.
     */
    public boolean rotationLocked = false;
    public boolean reverseLandscape = false;
    public boolean secondReverseLandscape = false;

    /**
     * 水印图管理
     */
    private SurfaceScreenRecorder encoder;
    private int stopMode;
    /**
     * Appended to textureFilter's chain, which onDrawFrame runs only while recording, so the
     * overlay reaches recorded frames but not the on-screen preview.
     */
    DashboardOverlay overlayFilter;

    public CameraDrawer(Context context, Resources res) {
        this.context = context;

        frameRenderer = new FrameRenderer(res);
        textureFilter = new TextureFilter(res);

        recordingPrepared = false;
        // The sensor listener is started here only when the privacy check is set;
        // initOrientationListener is public and can start it later.
        if (SettingsManager.getInstance().getCheckPrivacy()) {
            initOrientationListener();
        }

        overlayFilter = new DashboardOverlay(res);
        overlayFilter.setViewport(0, 0, 0, 0);
        textureFilter.addFilter(overlayFilter);

        // Started last, so handler may still be null for a short time after construction.
        Thread render = new Thread(this, "CameraDrawer");
        render.start();
    }

    public SurfaceTexture getSecondTexture() {
        return secondTexture;
    }

    public SurfaceTexture getTexture() {
        return cameraTexture;
    }

    /**
     * External OES textures accept only linear filtering and clamp-to-edge wrapping in GLES 2.0,
     * so these parameters are set before the texture goes to a SurfaceTexture.
     */
    private int createTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    public void onStateChanged(int state) {

    }

    public void initOrientationListener() {
        // Called again by CameraView: the listener enabled earlier is replaced, not left running.
        disableOrientation();
        this.orientationListener = new OrientationEventListener(this.context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings run 0–359 degrees. Each band has a margin so readings between bands,
                // such as 30, leave the last rotation in place. Example: 95 with orientation
                // setting "auto" falls in the 70–110 band, and since the setting is not "portrait"
                // the rotation becomes 180.
                if (CameraDrawer.this.rotationLocked) {
                    CameraDrawer.this.frameRenderer.setRotation(0);
                } else if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // For the "bike" and "motocycle" usages rotation is frozen while recordState
                    // is 1, so a recording in progress does not flip.
                    if (!"bike".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage())
                            || CameraDrawer.this.recordState != 1) {
                        if (!"motocycle".equalsIgnoreCase(SettingsManager.getInstance().getTachographUsage())
                                || CameraDrawer.this.recordState != 1) {
                                if ((orientation > 350) ||
                                        (orientation < 10)) {
                                    if ("landscape".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
                                        return;
                                    }
                                    CameraDrawer.this.frameRenderer.setRotation(CameraDrawer.this.reverseLandscape ? 270 : 90);
                                } else if ((orientation > 70) &&
                                        (orientation < 110)) {
                                    if ("portrait".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
                                        return;
                                    }
                                    CameraDrawer.this.frameRenderer.setRotation(180);
                                } else if ((orientation > 170) &&
                                        (orientation < 190)) {
                                    // The upside-down band applies only in "auto"; a fixed
                                    // landscape or portrait setting ignores it.
                                    if (!"auto".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
                                        return;
                                    }

                                    CameraDrawer.this.frameRenderer.setRotation(CameraDrawer.this.reverseLandscape ? 90 : 270);
                                } else if ((orientation > 250) &&
                                        (orientation < 290)) {
                                    if ("portrait".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
                                        return;
                                    }
                                    CameraDrawer.this.frameRenderer.setRotation(0);
                                }
                        }
                    }
                }
            }
        };
        // Devices without a usable sensor get the listener switched off instead of enabled; an
        // IllegalStateException from enable() is swallowed, leaving rotation unchanged.
        if (this.orientationListener.canDetectOrientation()) {
            try {
                this.orientationListener.enable();
            } catch (IllegalStateException e) {
            }
        } else {
            this.orientationListener.disable();
        }
    }

    public void disableOrientation() {
        // Safe before any listener exists, which initOrientationListener relies on for its first
        // call.
        if (this.orientationListener == null) return;
        this.orientationListener.disable();
    }


    public void setAddress(String address) {
        this.overlayFilter.setAddress(address);
    }

    /**
     * Hands a rotated copy to the overlay and recycles the input, so the caller must not use the
     * bitmap afterwards. An immutable input at 0 degrees is not copied: the overlay keeps it.
     */
    public void submitSecondBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate((float) degree);
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        // The rotation matrix swaps the output's width and height for 90 or 270 degrees, e.g. a
        // 640x480 input at 90 becomes 480x640.
        if (bitmapHeight < 0) return;
        if (bitmapWidth < 0) return;
        Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        this.overlayFilter.setSecondCamera(rotateBitmap);
        // The identity check stops recycling when createBitmap returns the input itself, which the
        // overlay now holds.
        if (rotateBitmap != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private static class DrawHandler extends Handler {
        /**
         * A weak reference lets the drawer be collected while the looper thread lives on; messages
         * that arrive afterwards are dropped.
         */
        private WeakReference<CameraDrawer> weakRef;

        public DrawHandler(CameraDrawer drawer) {
            this.weakRef = new WeakReference<>(drawer);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            CameraDrawer drawer = this.weakRef.get();
            if (drawer == null) {
                return;
            }
            switch (what) {
                case 1://帧同步
                    int timeStampHigh = msg.arg1;
                    int timeStampLow = msg.arg2;
                    // Message args are ints, so a 64-bit timestamp travels as two halves. The low
                    // half is masked to stop sign extension; high=1, low=-1 gives 4294967296 +
                    // 4294967295 = 8589934591.
                    long timeStamp = (long) timeStampLow & 4294967295L | ((long) timeStampHigh) << 32;
                    drawer.encodeFrame((float[]) obj, timeStamp);
                    break;
                case 2:
                    // Quitting ends Looper.loop() in run(), so the looper thread exits.
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private void encodeFrame(float[] matrix, long timestamp) {
        this.encoder.setPresentationTime(timestamp);
        this.encoder.drawFrame();
    }

    /**
     * Stops the sensor and asks the looper thread to quit; GL objects are left to the GL context.
     * If the handler does not exist yet, the quit message is not sent.
     */
    public void release() {
        if (overlayFilter != null) {
            overlayFilter.releaseBitmap();
        }
        this.disableOrientation();
        if (this.handler == null) return;
        this.handler.sendMessage(this.handler.obtainMessage(2));

    }

    public void updateRecordState(boolean isComplete) {
        if (isComplete) {
            if (this.recordState == 5) {
                this.recordState = 4;
            }
        } else if (this.recordState == 5) {
            this.recordState = 4;
        }
    }
    public void onTouchEvent(MotionEvent event) {

    }

    /**
     * Stores the size only; the offscreen texture and filter size pick it up at the next
     * onSurfaceChanged, so call this before the surface is sized.
     */
    public void setPreviewSize(int x, int y) {
        if (this.videoWidth == x && this.videoHeight == y) return;
        this.videoWidth = x;
        this.videoHeight = y;
    }

    /**
     * Must run on the GL thread: eglGetCurrentContext returns the context current on the calling
     * thread, and EGL_NO_CONTEXT on a thread without one.
     */
    public void startRecording() {
        this.recordingPrepared = true;
        this.recorder = EventManager.getInstance();
        Rect qualityRect = SettingsManager.getInstance().getVideoQualityRect();
        int width = qualityRect.width();
        int height = qualityRect.height();

        // Portrait output swaps the quality rect's sides, e.g. 1920x1080 becomes 1080x1920. "auto"
        // uses the current configuration, and any other setting keeps the rect as is.
        if ("landscape".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
            width = qualityRect.width();
            height = qualityRect.height();
        } else if ("portrait".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
            width = qualityRect.height();
            height = qualityRect.width();
        } else if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
            int orientation = this.context.getResources().getConfiguration().orientation;
            if (orientation == ORIENTATION_PORTRAIT) {
                width = qualityRect.height();
                height = qualityRect.width();
            } else if (orientation == ORIENTATION_LANDSCAPE) {
                width = qualityRect.width();
                height = qualityRect.height();
            }
        }

        recorder.setVideoSize(width, height);
        EventManager.RecordConfig config = new EventManager.RecordConfig(this.savePath, width, height, SettingsManager.getInstance().getBitRate(), EGL14.eglGetCurrentContext(), null);
        this.recorder.startRecording(config);
        // recordState 1 together with recordingPrepared and a non-null recorder is what
        // onDrawFrame checks before feeding frames.
        this.recordState = 1;
        this.overlayFilter.setIsRecording(true);
    }

    /**
     * Clearing the flags first means the next onDrawFrame stops handing textures over; the null
     * check allows a stop before any start.
     */
    public void stopRecording(int stopMode, boolean retrieve) {
        this.stopMode = stopMode;
        this.recordingPrepared = false;
        if (this.recorder != null) {
            this.recorder.stopRecording(stopMode, retrieve);
        }
        this.recordState = 0;
        this.overlayFilter.setIsRecording(false);
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        boolean recording = false;

        /* update texture */
        try {
            // A failed update is only logged and drawing continues with the texture's current
            // content.
            cameraTexture.updateTexImage();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // frameRenderer draws the external texture bound on unit 0: the camera's.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        // After requestSkipFrame, exactly two frames are skipped: the counter reaches 1, then 2,
        // then resets. The texture is still updated each time, so camera frames keep being
        // consumed.
        if (skipFrame) {
            skipCounter++;
            if (skipCounter > 1) {
                skipCounter = 0;
                skipFrame = false;
            }
            return;
        }
        if (this.recorder != null && this.recordingPrepared && this.recordState == 1) {
            recording = true;
        }

        if (recording) {
            // Recording path: the camera frame is first drawn at video size into the offscreen
            // texture, then the filter chain reads that texture.
            EasyGlUtils.bindFrameTexture(this.frameBufferIds[0], this.textureIds[0]);
            GLES20.glViewport(0, 0, this.videoWidth, this.videoHeight);
            this.frameRenderer.draw();
            EasyGlUtils.unBindFrameBuffer();
        }

        GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
        this.frameRenderer.draw();

        if(recording) {
            this.textureFilter.setTextureId(this.textureIds[0]);
            this.textureFilter.draw();
            // The recorder receives the filter chain's output texture, which includes the overlay,
            // and gets the camera SurfaceTexture with the frame notification.
            this.recorder.setTextureId(this.textureFilter.getOutputTexture());
            this.recorder.frameAvailable(cameraTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        /* Create buffer and texture */
        GLES20.glDeleteFramebuffers(1, frameBufferIds, 0);
        GLES20.glDeleteTextures(1, textureIds, 0);
        GLES20.glGenFramebuffers(1, frameBufferIds, 0);
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        // RGBA type texture
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.videoWidth, this.videoHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        setTextureParams();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Same orientation rule as startRecording, applied here to the filter's output size, so
        // portrait swaps width and height.
        if ("landscape".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
            this.textureFilter.setSize(this.videoWidth, this.videoHeight);
        } else if ("portrait".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
            this.textureFilter.setSize(this.videoHeight, this.videoWidth);
        } else if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getOrientation())) {
            int orientation = this.context.getResources().getConfiguration().orientation;
            if (orientation == ORIENTATION_PORTRAIT) {
                this.textureFilter.setSize(this.videoHeight, this.videoWidth);
            } else if (orientation == ORIENTATION_LANDSCAPE) {
                this.textureFilter.setSize(this.videoWidth, this.videoHeight);
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // The textures are recreated each time the surface is created, and getTexture() returns
        // null before the first time. The old GL textures went with the lost context; the old
        // SurfaceTextures are released here.
        if (cameraTexture != null) cameraTexture.release();
        if (secondTexture != null) secondTexture.release();
        cameraTextureId = createTexture();
        secondTextureId = createTexture();
        cameraTexture = new SurfaceTexture(cameraTextureId);
        secondTexture = new SurfaceTexture(secondTextureId);
        this.frameRenderer.create();
        this.textureFilter.create();
        // A recreated context ends any feeding of the recorder until startRecording is called
        // again.
        this.recordState = 0;
    }


    /**
     * Touched only in onDrawFrame on the GL thread; requestSkipFrame only raises skipFrame.
     */
    int skipCounter;

    boolean skipFrame = false;

    public void requestSkipFrame() {
        skipFrame = true;
    }

    /**
     * Acts on whatever GL_TEXTURE_2D is bound, so callers bind first. Clamp-to-edge with
     * non-mipmap filters keeps non-power-of-two sizes complete in GLES 2.0.
     */
    public void setTextureParams() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    }

    @Override
    public void run() {
        // The looper must be prepared on this thread before the handler is made, because a Handler
        // binds to the current thread's looper; loop() blocks until message 2 quits it.
        Looper.prepare();
        this.handler = new DrawHandler(this);
        Looper.loop();
    }

    public void setCameraId(int id) {
        // Forwarded to frameRenderer, which draws the camera texture and holds the rotation.
        this.frameRenderer.setCameraId(id);
    }

    /**
     * Read only when startRecording builds its config, so a new path applies to the next
     * recording.
     */
    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }


}
