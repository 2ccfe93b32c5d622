/*
 * Dialog that shows an optional tip line under a title, and can animate zero to three dots after
 * the tip, stepping once a second. onCreate inflates the layout, binds the two text views and only
 * then runs updateView, which needs them. The dot animation starts only when message is non-null
 * and the title view was found. The runnable keeps rescheduling itself on dotsHandler until
 * dismiss removes it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixlaren.tachograph.R;

public class LoadingDialog extends Dialog {

    /**
     * When non-zero this resource wins over the tips string in updateView.
     */
    private int tipsResId = 0;// 提示语的资源id
    private String tips = null; // 提示语
    private String message = null; // 标题
    private TextView titleView;
    private boolean cancelable = false; // 是否可碰其他控件取消Dialog
    private TextView tipsView;

    public LoadingDialog(Context context) {
        super(context, R.style.dialog_style);
    }

    private void updateView() {
        //设置提示语
        if (tipsResId != 0) {
            tipsView.setText(tipsResId);
        } else if (tips != null) {
            // An empty string is still set here, but the check below then hides the view.
            tipsView.setText(tips);
        }

        //设置加载提示
        if (tipsResId == 0 && TextUtils.isEmpty(tips)) {
            tipsView.setVisibility(View.GONE);
        } else {
            tipsView.setVisibility(View.VISIBLE);
        }

        //将...动画应用上
        if (message != null && titleView != null) {
            titleView.setText(message);
            // Restarting at zero makes the first frame show the tip with no dots; the new Handler
            // is bound to the calling thread's looper, which is the UI thread when called from
            // onCreate.
            dotIndex = 0;
            dotsHandler = new Handler();
            dotsHandler.post(dotsAnimator);
        }

    }

    private void bindViews() {
        tipsView = (TextView) findViewById(R.id.tipsLoding);
        titleView = (TextView) findViewById(androidx.media.R.id.title);
    }

    @Override
    public void dismiss() {
        // dotsHandler stays null if the animation never started, so there is nothing to remove
        // then.
        if (dotsHandler != null) {
            dotsHandler.removeCallbacks(dotsAnimator);//销毁任务
        }
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_loading);
        // With cancelable false, the back key does not close the dialog; it closes only through
        // dismiss.
        setCancelable(cancelable);
        bindViews();
        updateView();
    }

    public void setTips(String tips) {
        this.tips = tips;
        // Before onCreate the view is null, so the value is only stored and updateView applies it
        // later.
        if (tipsView != null && tips != null) {
            tipsView.setText(tips);
            tipsView.setVisibility(View.VISIBLE);
        }
    }
    //--------------------------------------------------- 以下是在提示语后循环显示...-----------------------------
    /**
     * 显示...
     */
    private Handler dotsHandler = null;
    private Runnable dotsAnimator = new Runnable() {

        @Override
        public void run() {
            try {
                // 1000毫秒更新一次界面
                dotsHandler.postDelayed(dotsAnimator, 1000);
                String msg = null;
                // Cycles through four suffixes; for example dotIndex 6 gives 6 % 4 = 2, so ".." is
                // appended to the tip.
                switch (dotIndex % 4) {
                    case 0:
                        msg = "";
                        break;
                    case 1:
                        msg = ".";
                        break;
                    case 2:
                        msg = "..";
                        break;
                    case 3:
                        msg = "...";
                        break;
                }
                tipsView.setText(tips + msg);

                dotIndex++;
            } catch (Exception e) {
                e.toString();
            }
        }
    };
    // 当前显示的状态
    int dotIndex = 0;
}
