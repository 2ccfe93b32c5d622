package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.ixlaren.tachograph.ToolUtils.DeviceUtils;
import com.ixlaren.tachograph.ToolUtils.MyApplication;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CameraController 的 camera2 版(广角设置为 "true" 时用): 方法的含义与 CameraController 相同
 * (zoomIn/zoomOut 放大/缩小 7 级, raiseExposure/resetExposure 调高/复位曝光).
 * 预览帧由 ImageReader 取出, 转成 NV21 交给 PreviewFrameCallback.
 */
public class Camera2Controller implements CameraApi {

    private static final float CAMERA_ANGLE_U = 12f;
    private static final int FOCUS_AREA_SIZE = 300;
    /** 变焦级数: 0 为不放大, MAX_ZOOM 为最大数码变焦 */
    private static final int MAX_ZOOM = 30;

    private final CameraManager manager;
    private final HandlerThread thread = new HandlerThread("Camera2Controller");
    private final Handler handler;

    private CameraConfig config;
    private CameraCharacteristics characteristics;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private ImageReader reader;
    private SurfaceTexture previewTexture;
    private volatile PreviewFrameCallback frameCallback;
    private Point previewPoint, picturePoint;
    private boolean previewRequested;
    private int zoom = 0;
    private int exposure = 0;
    private Range<Integer> fpsRange;
    private Boolean lastFpsIdle = null;
    /** 每次打开或关闭加一; 打开完成时已不是这一次(期间被关闭或重开)的相机立即关掉 */
    private int openCount = 0;

    public Camera2Controller() {
        manager = (CameraManager) MyApplication.getContext().getSystemService(Context.CAMERA_SERVICE);
        thread.start();
        handler = new Handler(thread.getLooper());
        resetConfig();
    }

    private void resetConfig() {
        config = new CameraConfig();
        Rect rect = SettingsManager.getInstance().getVideoQualityRect();
        config.width = rect.width();
        config.height = rect.height();
    }

    /** 打开第 camid 个相机; 尺寸立刻可读, 打开本身在相机线程上完成 */
    @Override
    public synchronized void openCamera(int camid) {
        resetConfig();
        try {
            String[] ids = manager.getCameraIdList();
            String id = camid >= 0 && camid < ids.length ? ids[camid] : String.valueOf(camid);
            characteristics = manager.getCameraCharacteristics(id);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size preview = chooseBestSize(map.getOutputSizes(SurfaceTexture.class), config.width, config.height);
            Size picture = chooseBestSize(map.getOutputSizes(ImageFormat.JPEG), config.width, config.height);
            previewPoint = new Point(preview.getWidth(), preview.getHeight());
            picturePoint = new Point(picture.getWidth(), picture.getHeight());
            SettingsManager.getInstance().setCameraRect(preview);
            reader = ImageReader.newInstance(preview.getWidth(), preview.getHeight(), ImageFormat.YUV_420_888, 3);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    deliverFrame(imageReader);
                }
            }, handler);
            String fps = SettingsManager.getInstance().getVideoFps();
            fpsRange = null;
            final int thisOpen = ++openCount;
            if (fps != null && fps.matches("\\d+")) {
                setRecordFps(Integer.parseInt(fps));
            }
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    synchronized (Camera2Controller.this) {
                        if (thisOpen != openCount) {
                            camera.close();
                            return;
                        }
                        device = camera;
                        createSession();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
    }

    /** 与 CameraUtils.chooseBestSize 相同: 宽高相同时直接取, 否则取面积差最小的 */
    private static Size chooseBestSize(Size[] sizes, int width, int height) {
        Size best = sizes[0];
        long bestDiff = Long.MAX_VALUE;
        for (Size size : sizes) {
            if (size.getWidth() == width && size.getHeight() == height) return size;
            long diff = Math.abs((long) size.getWidth() * size.getHeight() - (long) width * height);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    /** 相机已打开且预览纹理已给出时建立会话: 预览纹理与取帧的 ImageReader 两路输出 */
    private void createSession() {
        if (device == null || previewTexture == null || session != null) return;
        try {
            previewTexture.setDefaultBufferSize(previewPoint.x, previewPoint.y);
            Surface preview = new Surface(previewTexture);
            request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            request.addTarget(preview);
            request.addTarget(reader.getSurface());
            applySettings();
            device.createCaptureSession(Arrays.asList(preview, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    synchronized (Camera2Controller.this) {
                        session = captureSession;
                        if (previewRequested) repeat();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /** 对焦、场景、曝光、防抖按设置, 与 CameraController.openCamera 相同 */
    private void applySettings() {
        SettingsManager settings = SettingsManager.getInstance();
        if ("auto".equalsIgnoreCase(settings.getFocus()) && hasAfMode(CameraMetadata.CONTROL_AF_MODE_AUTO)) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        } else if ("infinity".equalsIgnoreCase(settings.getFocus()) && isInfinityFocusSupported()) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            request.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        } else if ("continuous".equalsIgnoreCase(settings.getFocus()) && isContinuousFocusSupported()) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        }
        if ("xgame".equalsIgnoreCase(settings.getTachographUsage())) {
            request.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_SPORTS);
            request.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
        }
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if ("false".equalsIgnoreCase(settings.getExposure()) && range != null) {
            exposure = computeExposureStep(range.getLower(), 0, range.getUpper());
        } else if ("true".equalsIgnoreCase(settings.getExposure())) {
            exposure = (int) settings.getBright();
        }
        request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
        int[] stabilization = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (contains(stabilization, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON)
                && !"watchdog".equalsIgnoreCase(settings.getTachographUsage())) {
            request.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        }
        if (fpsRange != null) {
            request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        }
    }

    /** 按当前参数重发预览请求 */
    private void repeat() {
        if (session == null || request == null) return;
        try {
            session.setRepeatingRequest(request.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void deliverFrame(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) return;
        try {
            PreviewFrameCallback callback = frameCallback;
            if (callback != null) {
                callback.onPreviewFrame(toNv21(image), image.getWidth(), image.getHeight());
            }
        } finally {
            image.close();
        }
    }

    /** YUV_420_888 转 NV21: 先 Y, 再交错的 V、U */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        int pos = copyPlane(planes[0], width, height, nv21);
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[pos++] = planes[2].getBuffer().get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                nv21[pos++] = planes[1].getBuffer().get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return nv21;
    }

    private static int copyPlane(Image.Plane plane, int width, int height, byte[] out) {
        ByteBuffer buffer = plane.getBuffer();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[pos++] = buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
            }
        }
        return pos;
    }

    private boolean hasAfMode(int mode) {
        return characteristics != null && contains(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), mode);
    }

    private static boolean contains(int[] values, int value) {
        if (values == null) return false;
        for (int v : values) {
            if (v == value) return true;
        }
        return false;
    }

    /** 与 CameraController 相同: 在当前值上加可调范围的 2/12, 不超过最大值 */
    int computeExposureStep(int minExposure, int curExposure, int maxExposure) {
        float extense = (maxExposure - minExposure) / CAMERA_ANGLE_U;
        int step = (int) (curExposure + 2 * extense);
        return Math.min(step, maxExposure);
    }

    private synchronized void setExposure(int value) {
        if (request == null) return;
        exposure = value;
        request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        repeat();
    }

    /** 变焦级别换成传感器上的裁剪区域 */
    private synchronized void setZoomLevel(int level) {
        if (request == null || characteristics == null) return;
        zoom = level;
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (active == null || maxZoom == null) return;
        float ratio = 1f + (maxZoom - 1f) * level / MAX_ZOOM;
        int w = (int) (active.width() / ratio);
        int h = (int) (active.height() / ratio);
        int left = (active.width() - w) / 2;
        int top = (active.height() - h) / 2;
        request.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + w, top + h));
        repeat();
    }

    @Override
    public boolean setFocusMode(int mode) {
        synchronized (this) {
            if (!hasAfMode(mode) || request == null) return false;
            request.set(CaptureRequest.CONTROL_AF_MODE, mode);
            repeat();
            return true;
        }
    }

    @Override
    public synchronized boolean close() {
        openCount++;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        request = null;
        previewRequested = false;
        lastFpsIdle = null;
        return false;
    }

    /** 同 CameraController: 是否有某个帧率范围包含 fps */
    @Override
    public boolean isFpsSupported(int fps) {
        Range<Integer>[] ranges = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null) return false;
        for (Range<Integer> range : ranges) {
            if (range.contains(fps)) return true;
        }
        return false;
    }

    /** 放大 7 级, 不到最大时才放大 */
    @Override
    public void zoomIn() {
        if (zoom + 7 < MAX_ZOOM) setZoomLevel(zoom + 7);
    }

    @Override
    public void applyBrightness() {
        setExposure((int) SettingsManager.getInstance().getBright());
    }

    /** 曝光回到 0 */
    @Override
    public void resetExposure() {
        setExposure(0);
    }

    /** 曝光在当前值上调高一级 */
    @Override
    public void raiseExposure() {
        Range<Integer> range = characteristics == null ? null : characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (range == null) return;
        setExposure(computeExposureStep(range.getLower(), exposure, range.getUpper()));
    }

    /** 开始预览(相机或会话还没就绪时, 就绪后开始) */
    @Override
    public synchronized void startPreview() {
        previewRequested = true;
        lastFpsIdle = null;
        repeat();
    }

    /** 缩小 7 级, 不小于 0 */
    @Override
    public void zoomOut() {
        if (zoom - 7 >= 0) setZoomLevel(zoom - 7);
    }

    /** 支持无限远对焦(可手动对焦) */
    @Override
    public boolean isInfinityFocusSupported() {
        Float minFocus = characteristics == null ? null : characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return minFocus != null && minFocus > 0;
    }

    /** 支持录像连续对焦 */
    @Override
    public boolean isContinuousFocusSupported() {
        return hasAfMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public int getMaxExposure() {
        Range<Integer> range = characteristics == null ? null : characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range == null ? 0 : range.getUpper();
    }

    @Override
    public Point getPictureSize() {
        return picturePoint;
    }

    @Override
    public Point getPreviewSize() {
        return previewPoint;
    }

    @Override
    public void setConfig(CameraConfig config) {
        this.config = config;
    }

    /** 空闲时 15 帧, 否则 30 帧, 与 CameraController 选范围的方式相同 */
    @Override
    public synchronized void setPreviewFpsIdle(boolean idle) {
        if (lastFpsIdle != null && lastFpsIdle == idle) return;
        Range<Integer>[] ranges = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null || request == null) return;
        int target = idle ? 15 : 30;
        Range<Integer> chosen = null;
        for (Range<Integer> range : ranges) {
            if (range.getLower() == target && range.getUpper() == target) {
                chosen = range;
                break;
            }
            if (range.contains(target) && (chosen == null || range.getUpper() < chosen.getUpper())) {
                chosen = range;
            }
        }
        if (chosen == null) return;
        request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chosen);
        repeat();
        lastFpsIdle = idle;
    }

    @Override
    public synchronized void setPreviewTexture(SurfaceTexture previewTexture) {
        this.previewTexture = previewTexture;
        createSession();
    }

    @Override
    public void setOnPreviewFrameCallback(PreviewFrameCallback callback) {
        this.frameCallback = callback;
    }

    @Override
    public synchronized void setRecordFps(int fps) {
        fpsRange = new Range<>(fps, fps);
        if (request != null) {
            request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
            repeat();
        }
    }

    /** 在 point(屏幕坐标)处对焦测光, 结果由 callback 收到 */
    public synchronized void focusOnPoint(Point point, CameraCaptureSession.CaptureCallback callback) {
        if (session == null || request == null || characteristics == null) return;
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active == null) return;
        int x = (int) ((float) point.x / DeviceUtils.screenWidth * active.width());
        int y = (int) ((float) point.y / DeviceUtils.screenHeight * active.height());
        int half = FOCUS_AREA_SIZE * active.width() / 2000;
        Rect area = new Rect(Math.max(x - half, 0), Math.max(y - half, 0),
                Math.min(x + half, active.width() - 1), Math.min(y + half, active.height() - 1));
        MeteringRectangle[] regions = {new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX)};
        Integer maxAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Integer maxAe = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (maxAf != null && maxAf > 0) request.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        if (maxAe != null && maxAe > 0) request.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
        try {
            request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            session.capture(request.build(), callback, handler);
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            repeat();
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
