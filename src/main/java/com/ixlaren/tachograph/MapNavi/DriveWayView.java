/*
 * Shows lane guidance as one perspective image. updateLanes drops the previous child and adds a
 * single ImageView. buildLaneView paints its bitmap with one arrow drawable and a pair of
 * separator lines for each backgroundLane entry. It then warps the strip into a trapezoid that is
 * narrower at the top.
 */
package com.ixlaren.tachograph.MapNavi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.navi.model.AMapLaneInfo;

/**
 * 车道协助View
 */
public class DriveWayView extends LinearLayout {


    public DriveWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DriveWayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private void addLaneView(AMapLaneInfo laneInfo) {
        View laneView = buildLaneView(laneInfo.backgroundLane);
        this.addView(laneView);
    }

    /**
     * The strip is 320 px wide per lane and 350 px high; an empty array gives a width of 0, which
     * Bitmap.createBitmap rejects with IllegalArgumentException.
     */
    private View buildLaneView(int[] type) {
        ImageView imageView = new ImageView(getContext());
        Bitmap bitmap=null;
        float laneW = 320f;
        float laneH = 350f;
        float lineH = 350f;
        bitmap = Bitmap.createBitmap((int) (type.length * laneW), (int) laneH, Bitmap.Config.ARGB_8888);
        Canvas   canvas = new Canvas(bitmap);
        Bitmap arrowBitmap = null;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(8);

        for (int i = 0; i < type.length; i++) {
            //将箭头的bitmap画在车道的bitmap上
            arrowBitmap = decodeLaneBitmap(getContext(), "line" + type[i]);

            //计算出src
            Rect src = new Rect(0, 0, (int) laneW, (int) lineH);
            //计算出在dst中的绘制位置
            Rect dst = new Rect((int) (i * laneW), 30, (int) ((i + 1) * laneW), 380);
            // The top-left 320 x 350 pixels of the arrow image go into the lane slot shifted 30 px
            // down, so their bottom 30 px fall outside the 350-px bitmap.
            canvas.drawBitmap(arrowBitmap, src,dst, null);

            //绘制分隔线
            float stopX = i * laneW;
            float startX =i* laneW;
            float startY = 0;
            float stopY = lineH ;
            // Each lane draws both of its borders, so every inner border is drawn twice, once by
            // each lane beside it.
            canvas.drawLine(startX,startY,stopX,stopY,paint);
            stopX = (i + 1) * laneW;
            startX =(i + 1) * laneW;
            canvas.drawLine(startX,startY,stopX,stopY,paint);
        }


        // 根据原图片的四个顶点坐标，使得bitmap变换后的四个顶点坐标
        float[] src ={
                0, 0,
                bitmap.getWidth(), 0,
                bitmap.getWidth(), bitmap.getHeight(),
                0, bitmap.getHeight(),
        };
        // 设置矩阵，使得bitmap变成上窄下宽的梯形
        float[] dst = src.clone();
        // Only the top corners move: with 3 lanes the 960 x 350 strip gets a top edge from x 380
        // to 580 at y 116, while the bottom edge keeps its full width.
        dst[0] = bitmap.getWidth()/2-100;
        dst[1] = bitmap.getHeight()/3;
        dst[2] = bitmap.getWidth()/2+100;
        dst[3] = bitmap.getHeight()/3;
        // 使用的是矩阵拉伸
        Matrix matrix = new Matrix();
        // src.length >> 1 gives 4 points, the most setPolyToPoly accepts.
        matrix.setPolyToPoly( src, 0, dst, 0, src.length >> 1);
        Bitmap laneBitmap = Bitmap.createBitmap((int) (type.length * laneW), (int) laneH, Bitmap.Config.ARGB_8888);
        Canvas laneCanvas =new Canvas(laneBitmap);
        laneCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG));
        // The warped strip is drawn into a fresh bitmap with filtering on, and after that the
        // unwarped source is recycled.
        laneCanvas.drawBitmap(bitmap,matrix,null);
        imageView.setImageBitmap(laneBitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return imageView;
    }

    private static Bitmap decodeLaneBitmap(Context mContext, String imageId) {
        Bitmap bitmap = null;
        // Looks up the drawable by name in the app's package, such as line3 for type 3; inScaled
        // false keeps the raw pixel size that the 320 x 350 source rectangle is measured in.
        int resId = mContext.getResources().getIdentifier(imageId, "drawable",
                mContext.getPackageName());
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inScaled = false;
        ops.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, ops);
        } catch (Exception e) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        }

        return bitmap;
    }


    public void updateLanes(AMapLaneInfo laneInfo) {
        // 清除所有旧的视图
        this.removeAllViews();

        // 新增车道视图
        addLaneView(laneInfo);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
