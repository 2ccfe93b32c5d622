/*
 * Draws a battery icon scaled to the view's size, and redraws it whenever the charge level or
 * charging state is set.
 */
package com.ixlaren.tachograph.BatteryIcon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 电池图标: 外框、正极和按电量填充的电芯; 充电中为绿色, 电量不超过20为红色, 其余为白色
 */
public class BatteryViewSelf extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean charging = false;
    private int power = 100;

    public BatteryViewSelf(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
        invalidate();
    }

    /** 电量 0..100, 超出范围的取边界值 */
    public void setPower(int power) {
        this.power = Math.max(0, Math.min(100, power));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // The stroke is a tenth of the height but at least 2 px, and the terminal takes the right
        // tenth of the width.
        float stroke = Math.max(2f, h / 10f);
        float head = w / 10f;
        // 外框
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // Inset by half the stroke so that the outline stays inside the view.
        canvas.drawRect(stroke / 2, stroke / 2, w - head - stroke / 2, h - stroke / 2, paint);
        // 正极
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w - head, h / 3, w, h * 2 / 3, paint);
        // 电芯
        paint.setColor(charging ? Color.GREEN : power <= 20 ? Color.RED : Color.WHITE);
        // Example at 100x40: stroke is 4, head 10 and inner 78; at 50% the cell spans x 6 to 45,
        // inside a frame from 2 to 88.
        float inner = w - head - stroke * 3;
        canvas.drawRect(stroke * 1.5f, stroke * 1.5f, stroke * 1.5f + inner * power / 100f, h - stroke * 1.5f, paint);
    }
}
