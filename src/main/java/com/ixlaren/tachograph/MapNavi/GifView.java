/*
 * Plays one of seven GIF resources by redrawing itself repeatedly. A load method decodes the
 * chosen resource into movie. onDraw picks the frame from the time since its first draw, draws it
 * centred and calls invalidate again, so drawing repeats while a movie with a nonzero duration is
 * set.
 */
package com.ixlaren.tachograph.MapNavi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.ixlaren.tachograph.R;

public class GifView extends View {
    /**
     * 图片资源
     */
    private Movie movie;
    /**
     * 动画开始时间
     */
    private long startTime;

    /**
     * 创建GifView
     *
     * @param context 上下文
     * @param attrs   属性
     */
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * 加载左偏图片资源
     */
    @SuppressLint("ResourceType")
    public void loadLeftFront() {
        // Each load method replaces the current Movie with a decoded raw resource stream; none of
        // them calls invalidate, so the new animation shows on the next redraw.
        movie = Movie.decodeStream(getResources().openRawResource(R.drawable.leftfront));
    }

    /**
     * 加载左拐图片资源
     */
    @SuppressLint("ResourceType")
    public void loadLeftTurn() {
        movie = Movie.decodeStream(getResources().openRawResource(R.drawable.leftturn));
    }

    /**
     * 加载右偏图片资源
     */
    @SuppressLint("ResourceType")
    public void loadRightFront() {
        movie = Movie.decodeStream(getResources().openRawResource(R.drawable.rightfront));
    }

    /**
     * 加载右拐图片资源
     */
    @SuppressLint("ResourceType")
    public void loadRightTurn() {
        movie = Movie.decodeStream(getResources().openRawResource(R.drawable.rightturn));
    }

    /**
     * 加载直行图片资源
     */
    @SuppressLint("ResourceType")
    public void loadStraight() {
        movie = Movie.decodeStream(getResources().openRawResource(R.drawable.straight));
    }

    /**
     * 加载向左掉头图片资源
     */
    @SuppressLint("ResourceType")
    public void loadUturnLeft() {
        movie = Movie.decodeStream(getResources().openRawResource(R.drawable.uturnleft));
    }

    /**
     * 加载向右掉头图片资源
     */
    @SuppressLint("ResourceType")
    public void loadUturnRight() {
        movie = Movie.decodeStream(getResources().openRawResource(R.drawable.uturnright));
    }

    /**
     * 真正绘制图片到画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 三星 API 22 设备上不绘制
        String manufacturer = Build.MANUFACTURER;
        int sdkVersion = Build.VERSION.SDK_INT;
        if ("samsung".equals(manufacturer) && sdkVersion == 22) {
            return;
        }

        // 获得画布宽高
        int canvasWidth = canvas.getWidth();
        // The canvas size is used for centring: a 200-wide movie on a 400-wide canvas is drawn
        // from x 100.
        int canvasHeight = canvas.getHeight();
        // 获取当前的时间
        long currentTime = SystemClock.uptimeMillis();
        // startTime is set on the first draw and never reset, so a newly loaded movie starts at
        // the elapsed time modulo its own duration, not at frame 0.
        if (startTime == 0) {   //第一次播放
            // 记录开始时间
            startTime = currentTime;
        }

        // 绘制动画
        if (movie != null) {
            // 获取图片宽高
            int movieWidth = movie.width();
            int movieHeight = movie.height();
            // 获取动画时长
            int duration = movie.duration();
            // A zero duration would make the modulo divide by zero, and returning here also skips
            // invalidate, which ends the redraw loop. Otherwise, with a start at 1000 ms, a
            // current time of 3500 ms and a duration of 1200 ms, the frame time is 2500 % 1200 =
            // 100 ms.
            if (duration == 0) {
                return;
            }
            // 计算进度
            int relTime = (int) ((currentTime - startTime) % duration);
            // 设置绘制的时间点
            movie.setTime(relTime);
            // 画到画布的中间
            movie.draw(canvas, canvasWidth / 2 - movieWidth / 2, canvasHeight / 2 - movieHeight / 2);
            // 调用 onDraw 方法，不断绘制
            invalidate();
        }

        super.onDraw(canvas);
    }

}
