/*
 * Shows a queue of guide steps in a full-screen dimmed dialog whose content view is an
 * EdgeClampLayout. Callers queue steps with the add methods and then call showDialog, which builds
 * the dialog and, through startWhenReady, posts the first showNext. Each showNext polls one step
 * and has renderTips rebuild the container's children from that step's tips. The next step is
 * triggered either by a delayed handler message when auto-advance is on, or by a tap on the
 * container while the current step is visible. After the last step, dismiss closes the dialog and
 * writes the first-open setting as "false". The step queue, current step, container and last label
 * bitmap are shared by these methods.
 */
package app.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.camera.SettingsManager;

import com.ixlaren.tachograph.R;

import java.util.LinkedList;

/**
 * 教学引导层 使用全屏Dialog来实现
 */
public class GuideOverlay {
    /**
     * Steps waiting to be shown, taken front first by showNext. A shown step is removed from the
     * queue, so an empty queue means the current step is the last one.
     */
    private LinkedList<Step> steps = new LinkedList<>();
    /**
     * Step on screen now; it is null until the first showNext runs.
     */
    private Step currentStep;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {// 自动引导下一步
            // The message code is ignored, so any message advances. With no steps left, the
            // handler dismisses only when the current step is visible (or missing). A last step
            // added with visible false therefore stays on screen after its timer fires.
            if (!steps.isEmpty()) {
                showNext();
            } else if (currentStep == null || currentStep.visible)
                dismiss();
        }
    };

    /**
     * Supplies resources, the context for created views and the window manager used for the screen
     * height.
     */
    private Activity activity;
    private Dialog dialog;
    /**
     * Set on each showDialog call and read by showNext to decide whether to schedule the next
     * step.
     */
    private boolean autoAdvance;
    private RelativeLayout container;
    /**
     * Called from the dialog's own dismiss listener after pending handler messages are cleared.
     */
    public DialogInterface.OnDismissListener dismissListener;
    /**
     * Only the text bitmap from the most recent anchored tip is kept here. Each such tip replaces
     * it, and dismiss recycles just this last one.
     */
    Bitmap labelBitmap;

    // 基于一个活动来构建引导层
    public GuideOverlay(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Expects at least one queued step: poll on an empty list returns null, and reading its tips
     * would then throw.
     */
    private void showNext() {
        currentStep = steps.poll();// 获取引导层中的显示内容
        // 编辑视图
        renderTips(container, currentStep.tips);
        if (autoAdvance) {
            // Display time is 1500 ms per tip, clamped to 2000..6000. One tip gives 1500, raised
            // to 2000; three give 4500; five give 7500, cut to 6000.
            int time = currentStep.tips.length * 1500;// 指定显示引导层时间
            if (time < 2000) {
                time = 2000;
            } else if (time > 6000) {
                time = 6000;
            }
            handler.sendEmptyMessageDelayed(1, time);// 发送1消息到handleMessage()自动引导下一步
        }
    }

    /**
     * TargetApi covers View.setBackground, which needs API 16. Each call empties the container and
     * adds one label per tip, either the tip's custom view or a drawn text-and-arrow bitmap. A tip
     * with no anchors is placed against the container edges. A tip with anchors is placed around
     * the bounding box of its visible anchors, optionally over snapshots of those anchors. The
     * call also replaces the container's click handler.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void renderTips(RelativeLayout container, Tip... tips) {
        // right_bottom is the arrow used when the horizontal gravity is none of center, left or
        // right.
        Bitmap rotBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.right_bottom);

        container.removeAllViews();
        int[] containerPos = new int[2];
        // Anchor screen positions are made relative to this point, so margins measured from the
        // container's top-left line up with the real controls.
        container.getLocationOnScreen(containerPos);
        // Incremented once per tip, so the first tip uses 89599. Snapshots take this id, and the
        // anchored label's relative rules point at it.
        int id = 89598;
        for (Tip tipElement : tips) {// 循环遍历原型中的Tip类对象    支持多个引导层
            id += 1;
            // The arrow image is chosen from the horizontal gravity bits alone. A decoded bitmap
            // replaces the one decoded before it.
            switch (tipElement.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {// 根据水平对齐方式选择箭头图片
                case Gravity.CENTER_HORIZONTAL:// 居中
                    rotBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.up);
                    break;
                case Gravity.LEFT:// 靠左
                    rotBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.left_bottom);
                    break;
                case Gravity.RIGHT:// 靠右
                    rotBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.right_bottom);
                    break;
            }
            View[] targets = tipElement.anchorViews;// 待引导的控件数组
            if (targets == null || targets.length == 0) {
                // 没有待引导的控件时，相对于父布局放置提示
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                switch (tipElement.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL://居中
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                    case Gravity.RIGHT://居右
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, id);
                        break;
                    case Gravity.LEFT://居左
                    default:
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, id);
                }
                // Vertical gravity other than center or top falls to bottom, just as horizontal
                // falls to left.
                switch (tipElement.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.CENTER_VERTICAL://居中
                        params.addRule(RelativeLayout.CENTER_VERTICAL, id);
                        break;
                    case Gravity.TOP://靠顶部
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, id);
                        break;
                    case Gravity.BOTTOM://靠底部
                    default:
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, id);
                }

                View view;
                if (tipElement.customView != null) {
                    view = tipElement.customView;
                } else {//构建带底色的指示文本图片
                    // The unanchored label is a 600x600 yellow square with white bold 35 px text.
                    // If the horizontal gravity matches no case below, it stays plain yellow, with
                    // no text and no arrow.
                    Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    Typeface font = Typeface.create("", Typeface.BOLD);
                    paint.setAntiAlias(true);
                    paint.setColor(Color.YELLOW);
                    Rect fullRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    canvas.drawRoundRect(new RectF(fullRect), 0, 0, paint);
                    paint.setColor(Color.WHITE);
                    paint.setTypeface(font);
                    paint.setTextSize(35);
                    switch (tipElement.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                        case Gravity.CENTER_HORIZONTAL://居中
                            canvas.drawText(tipElement.text, 0, 70, paint);
                            canvas.drawBitmap(rotBitmap, 100, 0, paint);
                            break;
                        case Gravity.LEFT://在左方
                            canvas.drawText(tipElement.text, 0, 30, paint);
                            canvas.drawBitmap(rotBitmap, 100, 45, paint);
                            break;
                        case Gravity.RIGHT://在右方
                            canvas.drawText(tipElement.text, 0, 30, paint);
                            canvas.drawBitmap(rotBitmap, 100, 45, paint);
                            break;
                    }
                    ImageView imageView = new ImageView(activity);
                    imageView.setImageBitmap(bitmap);
                    view = imageView;
                }
                if (tipElement.clickListener != null) {
                    view.setOnClickListener(tipElement.clickListener);
                }

                // Each offset moves the two opposite margins in opposite directions, so the label
                // shifts the same way whichever edge rule applies. An offset of 20 adds 20 to left
                // and takes 20 from right.
                params.leftMargin += tipElement.horizontalOffset;
                params.rightMargin -= tipElement.horizontalOffset;
                params.topMargin += tipElement.verticalOffset;
                params.bottomMargin -= tipElement.verticalOffset;

                container.addView(view, params);
                // Skips the anchor-based placement below; this tip's view is already added.
                continue;
            }

            int[] loc = new int[2];
            Rect targetRect = null;
            for (View targetElement : targets) {
                if (targetElement.getVisibility() != View.VISIBLE) {// 控件不可见则跳过
                    continue;
                }

                // 获取在屏幕上的位置
                targetElement.getLocationOnScreen(loc);
                // For example, an anchor at screen (300, 500) inside a container at (0, 50) ends
                // up at (300, 450).
                loc[0] -= containerPos[0];
                loc[1] -= containerPos[1];
                int w = targetElement.getMeasuredWidth();
                int h = targetElement.getMeasuredHeight();

                // The anchor has not been measured yet. It is measured at its layout size when
                // that is a positive pixel value, and unconstrained otherwise.
                if (w <= 0 || h <= 0) {// 检测控件
                    ViewGroup.LayoutParams layoutParams = targetElement.getLayoutParams();
                    int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    targetElement.measure(layoutParams.width > 0 ? View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY) : unspecified,
                            layoutParams.height > 0 ? View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY) : unspecified);// 测量自己建议多大的矩形
                    w = targetElement.getMeasuredWidth();// 获取测量宽高
                    h = targetElement.getMeasuredHeight();
                }

                // An anchor that still has no size gets no snapshot and does not widen the box.
                if (w <= 0 || h <= 0) {
                    continue;
                }

                // captureViews is true unless changed, so each visible anchor is copied as a
                // bitmap. The copy is shown above the dim background, which makes the real control
                // appear uncovered.
                if (tipElement.captureViews) {
                    // 在控件原位置添加控件的截图
                    targetElement.setDrawingCacheEnabled(true);// 开启绘制缓存
                    targetElement.buildDrawingCache();
                    Bitmap cache = targetElement.getDrawingCache();
                    Bitmap bitmap;//缓冲区
                    // When getDrawingCache gives null, the anchor is drawn directly into a new
                    // w-by-h bitmap instead.
                    if (cache != null) {
                        bitmap = Bitmap.createBitmap(cache);
                    } else {
                        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        targetElement.draw(canvas);
                    }
                    // The cache is turned off and destroyed only after the bitmap has been taken
                    // from it.
                    targetElement.setDrawingCacheEnabled(false);
                    targetElement.destroyDrawingCache();

                    ImageView imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setImageBitmap(bitmap);
                    imageView.setId(id);
                    if (tipElement.background != null) {
                        imageView.setBackground(tipElement.background);
                    }
                    if (tipElement.clickListener != null) {
                        imageView.setOnClickListener(tipElement.clickListener);
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Margins alone place the snapshot at the anchor's container-relative
                    // position, since no alignment rule is added.
                    params.leftMargin = loc[0];
                    params.topMargin = loc[1];
                    container.addView(imageView, params);
                }

                // Grows one box over all visible anchors: (10,10,50,40) and (100,20,140,60) give
                // (10,10,140,60).
                if (targetRect == null) {
                    targetRect = new Rect(loc[0], loc[1], loc[0] + w, loc[1] + h);
                } else {
                    if (targetRect.left > loc[0]) {
                        targetRect.left = loc[0];
                    }
                    if (targetRect.right < loc[0] + w) {
                        targetRect.right = loc[0] + w;
                    }
                    if (targetRect.top > loc[1]) {
                        targetRect.top = loc[1];
                    }
                    if (targetRect.bottom < loc[1] + h) {
                        targetRect.bottom = loc[1] + h;
                    }
                }
            }
            // A tip whose anchors are all hidden or sizeless adds nothing for this step.
            if (targetRect == null) {
                continue;
            }

            int width;
            int height;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            View view;
            if (tipElement.customView != null) {
                view = tipElement.customView;
                // Unconstrained measuring gives the custom view's natural size, which the
                // centering math below needs.
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            } else {//构建指示文本图片
                // Text labels are always 500x500, so width and height below are 500 for every
                // drawn label.
                labelBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_4444);//创建具有指定宽度、高度和透明度的位图
                Canvas canvas = new Canvas(labelBitmap);
                Paint paint = new Paint();
                Typeface font = Typeface.create("", Typeface.BOLD);
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setTypeface(font);//字体类型
                paint.setTextSize((int) activity.getResources().getDimension(com.amap.api.navi.R.dimen.amap_navi_font_48));//设置字体大小
                switch (tipElement.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL://居中
                        canvas.drawText(tipElement.text, 100, 400, paint);
                        canvas.drawBitmap(rotBitmap, -55, 20, paint);
                        break;
                    case Gravity.LEFT://在左方
                        canvas.drawText(tipElement.text, 0, 50, paint);
                        canvas.drawBitmap(rotBitmap, -5, 45, paint);
                        break;
                    case Gravity.RIGHT://在右方
                        canvas.drawText(tipElement.text, 50, 100, paint);
                        canvas.drawBitmap(rotBitmap, 50, 95, paint);
                        break;
                }

                height = labelBitmap.getHeight();//获取高度
                width = labelBitmap.getWidth();//获取宽度

                ImageView imageView = new ImageView(activity);
                view = imageView;
                params.width = width;
                params.height = height;
                imageView.setImageBitmap(labelBitmap);
            }
            // 水平方向定位
            switch (tipElement.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL://居中
                    params.rightMargin = targetRect.width() / 2 - width / 2;
                    params.addRule(RelativeLayout.ALIGN_RIGHT, id);
                    break;
                case Gravity.RIGHT://居右
                    // Places the label's left edge at the id view's right edge.
                    params.addRule(RelativeLayout.RIGHT_OF, id);
                    break;
                case Gravity.LEFT://居左
                default:
                    // The right edge of the label lands on the left edge of the box, so the label
                    // sits entirely to its left.
                    params.rightMargin += targetRect.width();
                    params.addRule(RelativeLayout.ALIGN_RIGHT, id);
            }
            // 垂直方向定位
            switch (tipElement.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL://居中
                    // Box height 100 and label 500 give topMargin -200, which puts the label's
                    // centre on the box's centre.
                    params.topMargin = targetRect.height() / 2 - height / 2;
                    params.addRule(RelativeLayout.ALIGN_TOP, id);
                    break;
                case Gravity.TOP://靠顶部
                    // The label's bottom is raised by the box height, to the box's top edge, so it
                    // sits above the box.
                    params.bottomMargin = targetRect.height();
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, id);
                    break;
                case Gravity.BOTTOM://靠底部
                default:
                    // The label's top is moved down to the box's bottom edge. Labels that end up
                    // past the container's edges are shifted back in by EdgeClampLayout.
                    params.topMargin = targetRect.height();
                    params.addRule(RelativeLayout.ALIGN_TOP, id);
            }

            params.leftMargin += tipElement.horizontalOffset;//设置图标左边距
            params.rightMargin -= tipElement.horizontalOffset;
            params.topMargin += tipElement.verticalOffset;//设置图标上边距
            params.bottomMargin -= tipElement.verticalOffset;

            container.addView(view, params);
        }

        // 设置点击事件
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStep != null && currentStep.visible) {
                    if (steps.isEmpty()) {
                        dismiss();
                    } else {
                        // Cancels the pending auto-advance so the tap does not advance twice. The
                        // new message is queued, so the step listener below runs while currentStep
                        // is still the tapped step.
                        handler.removeCallbacksAndMessages(null);// 清除消息状态
                        handler.sendEmptyMessage(1);// 发送下个显示消息状态
                    }
                }
                if (currentStep != null && currentStep.listener != null) {
                    currentStep.listener.onClick(v);// 回调当前步骤的点击监听器
                }
            }
        });
        // Runs after every label has been drawn; only the last decoded arrow is recycled.
        if (rotBitmap != null && !rotBitmap.isRecycled()) {// 回收箭头图片
            rotBitmap.recycle();
        }
    }

    /**
     * Takes the first anchor of the first tip that has one, searching steps in queue order.
     * Posting through that view delays the first step until the view can run posted work, so its
     * position and size are more likely to be set.
     */
    private void startWhenReady() {
        // 查找第一个待引导的控件
        View firstChild = null;
        for (Step step : steps) {
            for (Tip tip : step.tips) {
                if (tip.anchorViews != null && tip.anchorViews.length > 0) {
                    firstChild = tip.anchorViews[0];
                    break;
                }
            }
            if (firstChild != null) {
                break;
            }
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        };
        if (firstChild != null) {
            // 如果至少有一个等待引导的控件存在，在其视图绘制完成后再开始
            firstChild.post(r);
        } else {
            // 否则直接发送
            handler.post(r);
        }
    }

    /**
     * visible decides whether a tap or the last timer message may advance or dismiss this step.
     * listener runs on every tap while the step is shown.
     */
    private class Step {
        private Tip[] tips;
        private View.OnClickListener listener;
        private boolean visible;

        public Step(boolean visible, View.OnClickListener listener, Tip[] tips) {
            this.visible = visible;
            this.tips = tips;
            this.listener = listener;
        }
    }

    /**
     * Settings for one label. captureViews starts true, and the offsets start at 0 until
     * setPlacement sets them.
     */
    public static class Tip {
        View.OnClickListener clickListener;
        View[] anchorViews;
        public int gravity;
        private Drawable background;
        private String text;
        private View customView;
        private int horizontalOffset;
        private int verticalOffset;

        boolean captureViews = true;

        /**
         * Called with no anchors, the varargs give an empty array, and the tip is placed against
         * the container edges.
         */
        public Tip(String text, int gravity, View... anchorViews) {
            this.anchorViews = anchorViews;//待引导控件 支持多个引导序列
            this.gravity = gravity;
            this.text = text;
        }

        /**
         * Replaces gravity and both offsets together and returns this tip, so it can be used while
         * building a step.
         */
        public Tip setPlacement(int gravity, int horizontalOffset, int verticalOffset) {
            this.gravity = gravity;
            this.horizontalOffset = horizontalOffset;
            this.verticalOffset = verticalOffset;
            return this;
        }
    }

    // 获取无虚拟按键的屏幕高度
    public int getScreenHeight() {
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    //获取Dialog的消失监听器
    public DialogInterface.OnDismissListener getOnDismissListener(){
        return this.dismissListener;
    }

    // 添加一个引导步骤
    public GuideOverlay addStepWithListener(boolean visible, View.OnClickListener listener, Tip... tips) {
        // Appends to the queue and returns this overlay so calls can be chained. Steps added after
        // showDialog are still picked up by later advances.
        steps.add(new Step(visible, listener, tips));
        return this;
    }

    /**
     * Adds a step that has no tap listener.
     */
    public GuideOverlay addStep(boolean visible, Tip... tips) {
        return addStepWithListener(visible, null, tips);
    }

    /**
     * 添加一个可点击跳过的引导步骤
     *
     * @param tips 要显示的提示
     */
    public GuideOverlay addSkippableStep(Tip... tips) {
        // visible true means a tap on the overlay moves past this step.
        return addStep(true, tips);
    }

    /**
     * Dismissing the dialog triggers the listener set in showDialog, which clears pending messages
     * and calls dismissListener. The first-open setting is written on every call, including the
     * one showDialog makes before showing.
     */
    public void dismiss() {
        if(labelBitmap != null && !labelBitmap.isRecycled()) {
            labelBitmap.recycle();//清除缓存
            labelBitmap = null;
        }

        if (dialog != null) {
            dialog.dismiss();//关闭消失
        }
        dialog = null;
        SettingsManager.getInstance().setIsFirstOpen("false");
    }

    // 打开引导层
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public GuideOverlay showDialog(boolean autoAdvance) {
        // Order matters here: any earlier dialog is closed, queued messages are dropped, and then
        // a new container and dialog are built. The queue itself is not cleared, so a repeated
        // call resumes from the remaining steps.
        this.autoAdvance = autoAdvance;

        dismiss();
        handler.removeCallbacksAndMessages(null);// 删除所有回调和消息


        container = new EdgeClampLayout(activity);// 构建一个可操作的布局 View内部控件
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);//全屏显示Dialog
        // The alpha byte 0xAF (175 of 255) gives black at about 69 % opacity behind the labels.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xAF000000));//设置背景
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        dialog.setContentView(container);// 将自己构建的代替原来的Dialog的XML布局文件
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);// 设置背景大小与屏幕一致
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {//在Dialog消失时删除句柄回调，并调用自定义的消失监听器
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacksAndMessages(null);// 清除消息的回调句柄
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });
        dialog.show();
        // Started after show, so the container belongs to a showing window when its screen
        // position is read.
        startWhenReady();// 控件就绪后显示引导层
        return this;
    }

    // 设置消失监听器 便于自定义回调
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

}
