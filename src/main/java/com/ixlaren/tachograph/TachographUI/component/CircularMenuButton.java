/*
 * Square image button that draws a progress ring over an icon. init builds one stroke Paint and
 * sets a ProgressDrawable as the image, while setImage puts the icon in the background.
 * setProcess, setTotal and setStroke change shared fields and invalidate the drawable. Its draw
 * reads those fields and the view width to paint a faint track circle and a clockwise arc starting
 * at the top.
 */
package com.ixlaren.tachograph.TachographUI.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;

import com.ixlaren.tachograph.ToolUtils.DisplayUtil;

import app.camera.SettingsManager;

/**
 * 圆形菜单按钮
 * 支持画圆型进度条
 */
public final class CircularMenuButton extends MenuButton {

    /**画笔*/
    private Paint paint;
    /**圆形进度条图像*/
    private Drawable ringDrawable;
    /**进度条画区域*/
    private RectF arcRect;
    /**背景色*/
    private int backgroundColor=0x36ffffff;
    /**当前实际值*/
    private int process=0;
    /**总值*/
    private int total=100;

    /**线宽*/
    private int strokeWidth=5;
    /**前景色*/
    private int progressColor=0xff8f3bff;
    /**起始角*/
    private int startAngle=-90;

    public CircularMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 获取当前进度
     * @return
     */
    public int getProcess(){
        return process;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing one spec as both dimensions makes the view square: with wrap_content width the
        // height spec decides, otherwise the width spec does, so a 120 px wide button is also 120
        // px tall.
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    /**
     * 设置按钮是否可用
     * @param isEnable
     */
    public void setEnable(boolean isEnable){
        // Only the alpha changes, 0.5 when off and 1 when on; the view's enabled and click state
        // are left as they are.
        if(!isEnable){
            setAlpha(0.5f);
        }else {
            setAlpha(1f);
        }
    }

    /**
     * @param img 前景图标
     */
    public void setImage(@DrawableRes int img) {
        setBackgroundResource(img);
        if (SettingsManager.getInstance().autoRecordIncludes("true")){
            setAlpha(0.5f);
        }else {
            setAlpha(1f);
        }
    }


    /**
     * 设置进度*
     * **/
    public void setProcess(int process)
    {
        this.process = process;
        // Invalidation is posted to the view's thread, so progress may be set from any thread;
        // setStroke and setTotal invalidate directly instead.
        post(new Runnable() {
            @Override
            public void run() {
                ringDrawable.invalidateSelf();
            }
        });
    }

    /**
     * 设置线宽
     * @param width  线宽
     */
    public void setStroke(float width)
    {
        strokeWidth = DisplayUtil.dpToPx(getContext(), width);
        paint.setStrokeWidth(strokeWidth);
        ringDrawable.invalidateSelf();
    }

    /**
     * 设置最大进度值
     * @param total 总值
     */
    public void setTotal(int total)
    {
        this.total = total;
        ringDrawable.invalidateSelf();
    }

    /**初始化画笔*/
    private void init()
    {
        strokeWidth = DisplayUtil.dpToPx(getContext(), strokeWidth);
        paint = new Paint();
        paint.setColor(backgroundColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        ringDrawable = new ProgressDrawable();
        setImageDrawable(ringDrawable);
    }


    /** 自定义圆形进度图形 */
    private class ProgressDrawable extends Drawable
    {
        @Override
        public void draw(Canvas canvas) {
            int w = getWidth();

            // Half the stroke plus one pixel keeps the stroke inside the view: a 10 px stroke
            // gives offset 6, so on a 120 px view the circle has radius 54 around 60,60.
            int offset = strokeWidth / 2 + 1;
            // Set on every draw, so a new size or stroke moves the arc with the circle.
            if(arcRect == null)
            {
                arcRect = new RectF();
            }
            arcRect.set(offset, offset, w - offset, w - offset);

            paint.setStyle(Paint.Style.STROKE);

            //画背景
            paint.setColor(backgroundColor);
            canvas.drawCircle(w / 2, w / 2, w / 2 - offset, paint);

            //画进度
            paint.setColor(progressColor);
            // Sweep in degrees, clockwise from startAngle at the top: process 25 of total 100
            // gives 90, a quarter ring.
            float sw = 360.0f * process / total;
            canvas.drawArc(arcRect, startAngle, sw, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }
    }

}
