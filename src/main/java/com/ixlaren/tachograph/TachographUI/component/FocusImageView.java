/*
 * Focus indicator that jumps to a touch point and hides itself. showAt centres it there with the
 * focusing image, plays the show animation and schedules a hide after 3500 ms. showSuccess and
 * showFailure swap in a result image and hide after 1000 ms. Each of the three first clears the
 * shared Handler, so only the latest call's timers stay queued.
 */
package com.ixlaren.tachograph.TachographUI.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlaren.tachograph.R;

/**
 * 聚焦图
 * */
public class FocusImageView  extends ImageView {
    /**正在聚焦图片*/
    private int focusImage = -1;
    /**聚焦成功图片*/
    private int succeedImage = -1;
    /** 聚焦失败图片*/
    private int failureImage = -1;
    /** 动画*/
    private Animation showAnimation;
    /**
     * Bound to the constructing thread's looper, so every posted image swap and hide runs on that
     * thread.
     */
    private Handler handler = new Handler();
    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.focusview_show);
        // Unset attributes give -1.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FocusImageView);
        focusImage = typedArray.getResourceId(R.styleable.FocusImageView_focus_focusing, -1);
        succeedImage = typedArray.getResourceId(R.styleable.FocusImageView_focus_success, -1);
        failureImage = typedArray.getResourceId(R.styleable.FocusImageView_focus_failure, -1);
        typedArray.recycle();
    }

    /**对焦失败显示*/
    public void showFailure() {
        // Queued at the front so the result image is swapped in before other pending work.
        // An earlier hide still pending would cut this result short.
        handler.removeCallbacksAndMessages(null);
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                setImageResource(failureImage);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        }, 1000);
    }

    /**对焦成功显示*/
    public void showSuccess() {
        // Same sequence as showFailure; clearing here also drops the pending 3500 ms hide from
        // showAt, so the success image shows for 1000 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                setImageResource(succeedImage);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        }, 1000);
    }

    /**正在对焦显示*/
    public void showAt(Point point){
        // Margins centre the view on the point: at (300, 200) an 80 by 80 view gets left 260 and
        // top 160. The cast needs a RelativeLayout parent, and before first layout the size is 0,
        // so the corner sits on the point.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = point.y - getHeight() / 2;
        layoutParams.leftMargin = point.x - getWidth() / 2;
        setLayoutParams(layoutParams);
        setVisibility(VISIBLE);
        setImageResource(focusImage);
        //图片渐现动画
        startAnimation(showAnimation);
        //延迟3500ms后隐藏
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        }, 3500);
    }

    public void setFocusImg(int img){
        focusImage = img;
    }
    public void setFocusSucceedImg(int img){
        succeedImage = img;
    }
}
