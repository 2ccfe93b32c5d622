/*
 * Draws a compass dial whose direction letters turn against the current heading. onMeasure derives
 * the dial's geometry from one square side and adds an extra third of height below it. onDraw
 * applies a camera tilt, fills a radial-gradient disc, rotates N, E, S and W by minus the heading,
 * and prints the heading in whole degrees at the centre. The draw helpers all use the canvas held
 * in mCanvas, so they are called from onDraw. setVal is the only place heading changes, and it
 * redraws only for moves of 2 degrees or more.
 */
package com.ixlaren.tachograph.MapNavi;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.ixlaren.tachograph.R;

public class CompassView extends View {
    /**
     * Heading in degrees as last accepted by setVal, stored as passed rather than wrapped to
     * 0–360; the letters rotate by its negative and the centre text shows its integer part.
     */
    private float heading = 0;

    /**
     * Geometry set by onMeasure from size; at size 400 it gives baseY 133, centerX 200, centerY
     * 333, gradientOffset 150, radius 120 and borderWidth 3, with baseY as the dial centre one
     * third of the way down.
     */
    private int baseY;
    private int gradientOffset;
    private int radius;
    private int centerX;
    private int centerY;
    private int size;
    private float borderWidth;

    private Context mContext;
    /**
     * Canvas of the draw pass in progress, assigned at the start of onDraw so the helper methods
     * can draw on it without taking a parameter.
     */
    private Canvas mCanvas;
    private Paint darkRedPaint;
    private Paint grayStrokePaint;
    private Paint lightGrayFillPaint;
    private Paint whiteTextPaint;
    private Paint redFillPaint;
    private Paint lightGrayFillPaint2;
    private Path tickPath;
    private Path needlePath;
    private Paint redTextPaint;
    private Paint grayTextPaint;
    private Paint degreeTextPaint;
    private Paint eightAnglePaint;

    private Rect ratoteRequireRect;
    private Rect numberRequireRect;
    private Rect eightAngleRequireRect;
    private Rect degreeTextRequireRect;
    private Shader mShader;

    private Paint circlePaint;
    private Paint circlePaintNeedle;
    private Matrix rotateMatrix;
    private Camera camera;

    private String northLabel = "北";


    public CompassView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompassView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        darkRedPaint = new Paint();
        darkRedPaint.setStyle(Paint.Style.STROKE);
        darkRedPaint.setAntiAlias(true);
        darkRedPaint.setColor(context.getResources().getColor(R.color.darkRed));

        grayStrokePaint = new Paint();
        grayStrokePaint.setStyle(Paint.Style.STROKE);
        grayStrokePaint.setAntiAlias(true);
        grayStrokePaint.setColor(context.getResources().getColor(R.color.deepGray));

        lightGrayFillPaint = new Paint();
        lightGrayFillPaint.setStyle(Paint.Style.FILL);
        lightGrayFillPaint.setAntiAlias(true);
        lightGrayFillPaint.setColor(context.getResources().getColor(R.color.lightGray));

        grayTextPaint = new Paint();
        grayTextPaint.setStyle(Paint.Style.STROKE);
        grayTextPaint.setAntiAlias(true);
        grayTextPaint.setTextSize(60);
        grayTextPaint.setColor(context.getResources().getColor(R.color.white));

        redFillPaint = new Paint();
        redFillPaint.setStyle(Paint.Style.FILL);
        redFillPaint.setAntiAlias(true);
        redFillPaint.setColor(context.getResources().getColor(R.color.red));

        lightGrayFillPaint2 = new Paint();
        lightGrayFillPaint2.setStyle(Paint.Style.FILL);
        lightGrayFillPaint2.setAntiAlias(true);
        lightGrayFillPaint2.setColor(context.getResources().getColor(R.color.lightGray));

        ratoteRequireRect = new Rect();

        tickPath = new Path();
        needlePath = new Path();

        redTextPaint = new Paint();
        redTextPaint.setStyle(Paint.Style.STROKE);
        redTextPaint.setAntiAlias(true);
        redTextPaint.setTextSize(25);
        redTextPaint.setColor(context.getResources().getColor(R.color.red));

        whiteTextPaint = new Paint();
        whiteTextPaint.setStyle(Paint.Style.STROKE);
        whiteTextPaint.setAntiAlias(true);
        whiteTextPaint.setTextSize(25);
        whiteTextPaint.setColor(context.getResources().getColor(R.color.white));

        numberRequireRect = new Rect();

        degreeTextRequireRect = new Rect();

        degreeTextPaint = new Paint();
        degreeTextPaint.setStyle(Paint.Style.STROKE);
        degreeTextPaint.setAntiAlias(true);
        degreeTextPaint.setTextSize(25);
        degreeTextPaint.setColor(context.getResources().getColor(R.color.white));

        eightAnglePaint = new Paint();
        eightAnglePaint.setStyle(Paint.Style.STROKE);
        eightAnglePaint.setAntiAlias(true);
        eightAnglePaint.setTextSize(30);
        eightAnglePaint.setColor(context.getResources().getColor(R.color.lightGray));

        eightAngleRequireRect = new Rect();

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);

        circlePaintNeedle = new Paint();
        circlePaintNeedle.setStyle(Paint.Style.STROKE);
        circlePaintNeedle.setAntiAlias(true);
        circlePaintNeedle.setColor(context.getResources().getColor(R.color.red));

        rotateMatrix = new Matrix();
        camera = new Camera();
    }

    /**
     * Size and radius that the cached mShader was built for; drawCircle rebuilds the gradient only
     * when either of them differs.
     */
    private int lastDrawnSize = -1;
    private int lastRadius = -1;

    private void drawNumber() {
        mCanvas.save();

        redTextPaint.getTextBounds("N", 0, "N".length(), numberRequireRect);
        int redTextWidth = numberRequireRect.width();
        int redTextHeight = numberRequireRect.height();
        redTextPaint.getTextBounds("W", 0, "W".length(), numberRequireRect);
        int wTextWidth = numberRequireRect.width();
        int wTextHeight = numberRequireRect.height();
        eightAnglePaint.getTextBounds("30", 0, 1, eightAngleRequireRect);
        eightAngleRequireRect.width();
        eightAngleRequireRect.height();

        // Android rotates clockwise for positive angles, so turning by minus the heading around
        // the dial centre moves N to where north lies: at heading 90 it lands on the left.
        mCanvas.rotate(-heading, size / 2, baseY);

        // 240 steps of 1.5 degrees make one full turn, so step 60 is 90 degrees (E), 120 is 180
        // (S) and 180 is 270 (W); each letter is drawn at the top of the canvas as it has been
        // rotated so far.
        for (int i = 0; i < 240; i++) {
            if (i == 0) {
                // The baseline is one text height below baseY - radius + 40, the top edge of the
                // disc of radius - 40, so the letter sits just inside the rim; at size 400 that
                // edge is at y 53.
                mCanvas.drawText("N", size / 2 - redTextWidth / 2, baseY - radius + 40 + redTextHeight, redTextPaint);
            } else if (i == 60) {
                mCanvas.drawText("E", size / 2 - redTextWidth / 2, baseY - radius + 40 + redTextHeight, whiteTextPaint);
            } else if (i == 120) {
                mCanvas.drawText("S", size / 2 - redTextWidth / 2, baseY - radius + 40 + redTextHeight, whiteTextPaint);
            } else if (i == 180) {
                mCanvas.drawText("W", size / 2 - wTextWidth / 2, baseY - radius + 40 + wTextHeight, whiteTextPaint);
            }
            mCanvas.rotate(1.5f, centerX, baseY);
        }

        // Restoring undoes every rotation, so drawDegree prints upright text.
        mCanvas.restore();
    }

    private void drawDegree() {
        // The cast truncates, so 359.7 shows as 359°.
        String degreeText = (int) heading + "°";

        degreeTextPaint.getTextBounds(degreeText, 0, degreeText.length(), degreeTextRequireRect);
        int degreeTextWidth = degreeTextRequireRect.width();
        int degreeTextHeight = degreeTextRequireRect.height();

        mCanvas.drawText(degreeText, size / 2 - degreeTextWidth / 2, baseY + degreeTextHeight / 5, degreeTextPaint);
    }

    private void drawCircle() {
        if (mShader == null || lastDrawnSize != size || lastRadius != radius) {
            lastDrawnSize = size;
            lastRadius = radius;

            // The gradient centre lies gradientOffset below the disc centre; at size 400 the disc
            // centre is at y 133 and the gradient centre at y 283. Its radius is clamped like the
            // disc's, as RadialGradient rejects a radius of 0 or less.
            mShader = new RadialGradient(size / 2, gradientOffset + baseY,
                    Math.max(radius - 40, 1), Color.parseColor("#323232"), Color.parseColor("#000000"), Shader.TileMode.CLAMP);
            circlePaint.setShader(mShader);
        }

        // The disc is 40 px smaller than radius and clamped to 1: at size 400 it is 80, while at
        // size 136 radius is 40 and the disc shrinks to 1 px.
        float shaderRadius = radius - 40;
        if (shaderRadius <= 0) {
            shaderRadius = 1;
        }
        mCanvas.drawCircle(size / 2, baseY, shaderRadius, circlePaint);
    }

    /**
     * 设置相机的变换
     */
    private void applyTransform() {
        rotateMatrix.reset();
        camera.save();
        camera.rotateX(rotationX);
        camera.rotateY(rotationY);
        camera.getMatrix(rotateMatrix);
        camera.restore();

        // Moving the view centre to the origin before the camera matrix and back after it makes
        // the tilt pivot on the centre instead of the top-left corner.
        rotateMatrix.preTranslate(-getWidth() / 2, -getHeight() / 2);
        rotateMatrix.postTranslate(getWidth() / 2, getHeight() / 2);
        mCanvas.concat(rotateMatrix);
    }

    /**
     * Tilt angles in degrees for applyTransform; while both are 0, the camera matrix is the
     * identity and the dial stays flat.
     */
    private float rotationX;
    private float rotationY;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;

        // The transform goes first so that all layers share it, and the disc is drawn before the
        // letters and the number so it does not hide them.
        applyTransform();
        drawCircle(); //绘制圆盘
        drawNumber(); // 绘制方位字母
        drawDegree(); // 绘制角度
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthModel = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);

        // The square side is the smaller spec size, unless one dimension is UNSPECIFIED, in which
        // case the other's size is used; when both are UNSPECIFIED, the height wins.
        size = Math.min(widthSize, heightSize);
        if (widthModel == MeasureSpec.UNSPECIFIED) {
            size = heightSize;
        } else if (heightModel == MeasureSpec.UNSPECIFIED) {
            size = widthSize;
        }


        baseY = size / 3;

        centerX = size / 2;
        centerY = size / 2 + size / 3;

        gradientOffset = size * 3 / 8;
        radius = gradientOffset * 4 / 5;
        borderWidth = gradientOffset * 0.02f;

        setMeasuredDimension(size, size + size / 3);

    }

    private float initial = 10f;

    public void setVal(float newHeading) {
        // Distance is taken the short way round: from 359 to 1 the raw difference of 358 becomes
        // 2, which is accepted, while 10 to 11.5 gives 1.5 and is ignored.
        float delta = Math.abs(newHeading - heading);
        if (delta > 180) {
            delta = 360 - delta; // 通过360计算最短距离，确保其在[0,180]范围内
        }

        if (delta < 2) {
            return; // 如果变化小于2度，则不更新
        }
        // Only accepted values are stored, so small steps don't add up: a move from 10 to 11 is
        // dropped, and a later 12 then counts as 2 from the stored 10.
        heading = newHeading;
        invalidate();
    }

    public float getVal() {
        return heading;
    }

}
