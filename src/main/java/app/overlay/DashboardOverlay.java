/*
 * Draws a dashboard layer into an ARGB bitmap and blends it over whatever framebuffer is bound, as
 * a texture. The layer holds the current time, an optional address line, a red recording dot and a
 * second-camera thumbnail. Setters may run on any thread and only mark the image dirty. On the GL
 * thread, create builds the program and texture, setSize allocates the bitmap, and draw repaints
 * and re-uploads only when something changed or the wall-clock second moved on, so the clock ticks
 * without a texture upload every frame. The bitmaps are guarded by the object's monitor, so
 * recycling one cannot overlap a paint.
 */
package app.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 烧进录像的仪表盘: 时间、地址、第二路相机画面和录像标记. 内容画在一张 Bitmap 上(每秒或内容变化时重画),
 * 作为纹理混合到帧上. setXxx 可在任意线程调用, create/setSize/draw 在 GL 线程.
 */
public class DashboardOverlay {

    private final Resources res;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final int[] texture = new int[1];

    private int program;
    private int x, y, viewWidth, viewHeight;
    private int width, height;
    private volatile String address;
    private volatile boolean recording;
    private Bitmap secondCamera;
    private Bitmap canvasBitmap;
    /**
     * It is volatile so that changes made by setters on other threads reach the GL thread's check
     * in draw without a lock.
     */
    private volatile boolean dirty = true;
    /**
     * It starts at -1, which no current epoch second equals, so the first draw always paints.
     */
    private long drawnSecond = -1;

    public DashboardOverlay(Resources res) {
        this.res = res;
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        dotPaint.setColor(Color.RED);
    }

    /** 叠加层在帧上的区域; 宽或高为 0 时铺满整帧 */
    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void setAddress(String address) {
        this.address = address;
        dirty = true;
    }

    /** 接管 bitmap, 替换下来的旧图被回收 */
    public synchronized void setSecondCamera(Bitmap bitmap) {
        Bitmap old = secondCamera;
        secondCamera = bitmap;
        // The identity check stops a repeated call with the same bitmap from recycling the image
        // it has just stored.
        if (old != null && old != bitmap && !old.isRecycled()) {
            old.recycle();
        }
        dirty = true;
    }

    public void setIsRecording(boolean recording) {
        this.recording = recording;
        dirty = true;
    }

    public synchronized void releaseBitmap() {
        if (secondCamera != null && !secondCamera.isRecycled()) {
            secondCamera.recycle();
        }
        secondCamera = null;
        if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
            canvasBitmap.recycle();
        }
        canvasBitmap = null;
    }

    void create() {
        program = FrameRenderer.createProgram(FrameRenderer.VERTEX_SHADER, FrameRenderer.TEXTURE_FRAGMENT_SHADER);
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A freshly generated texture has no image, so the next draw must upload even if the
        // second has not changed.
        dirty = true;
    }

    synchronized void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (canvasBitmap != null) canvasBitmap.recycle();
        // A zero or negative size leaves no bitmap, and draw then returns before touching GL, so
        // nothing is overlaid.
        canvasBitmap = width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
        dirty = true;
    }

    void draw() {
        long second = System.currentTimeMillis() / 1000;
        synchronized (this) {
            if (canvasBitmap == null) return;
            // At 30 frames per second with no setter calls, this branch runs about once in every
            // 30 frames, when the second rolls over.
            if (dirty || second != drawnSecond) {
                paint(canvasBitmap);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, canvasBitmap, 0);
                drawnSecond = second;
                dirty = false;
            }
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colours are added unscaled, with the destination weighted by one minus source
        // alpha, which treats the uploaded pixels as already carrying premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // A zero viewport width or height falls back to the bitmap size; for example,
        // setViewport(0, 0, 0, 0) after setSize(1920, 1080) covers 1920 by 1080 from the origin.
        GLES20.glViewport(x, y, viewWidth > 0 ? viewWidth : width, viewHeight > 0 ? viewHeight : height);
        FrameRenderer.drawQuad(program, GLES20.GL_TEXTURE_2D, texture[0], FrameRenderer.IMAGE_COORDS);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /** 左上角时间与地址, 右上角红点表示正在录像, 右下角四分之一处为第二路相机 */
    private void paint(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Canvas canvas = new Canvas(bitmap);
        // It clears to fully transparent first, so text from the previous second does not linger
        // under the new text.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Every size scales with the bitmap height; at a height of 1080 the text is 45 px, the
        // time baseline is at 67.5 and the address baseline is at 135, and the dot is centred at
        // (w - 67.5, 54) with a radius of 22.5.
        float textSize = h / 24f;
        textPaint.setTextSize(textSize);
        canvas.drawText(timeFormat.format(new Date()), textSize, textSize * 1.5f, textPaint);
        // The volatile field is read once, so a concurrent setAddress cannot change the value
        // between the empty check and drawText.
        String place = address;
        if (place != null && !place.isEmpty()) {
            canvas.drawText(place, textSize, textSize * 3f, textPaint);
        }
        if (recording) {
            canvas.drawCircle(w - textSize * 1.5f, textSize * 1.2f, textSize / 2f, dotPaint);
        }
        if (secondCamera != null && !secondCamera.isRecycled()) {
            // The thumbnail is stretched into the bottom-right quarter without keeping its aspect
            // ratio; at 1920 by 1080 that is (1440, 810) to (1920, 1080).
            canvas.drawBitmap(secondCamera, null, new Rect(w * 3 / 4, h * 3 / 4, w, h), null);
        }
    }
}
