/*
 * Builds a non-cancelable dialog in code: a vertical layout holding a message TextView above a
 * horizontal ProgressBar, with colours, text and maximum taken from the Builder. Every public call
 * goes through onMain, which runs the action directly on the main thread or posts it there
 * otherwise. Calls made from one background thread therefore still take effect in the order they
 * were made.
 */
package progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 进度对话框: 一行消息和一条进度条; show、dismiss、setCurrentValue 可在任意线程调用, 都转到主线程执行
 */
public class ProgressDialog {
    private final Dialog dialog;
    private final ProgressBar bar;
    /**
     * Bound to the main looper, so posted actions always run on the UI thread whichever thread
     * built the dialog.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ProgressDialog(Builder builder) {
        Context context = builder.context;
        dialog = new Dialog(context);
        // The user cannot close it with back or an outside tap; only dismiss() closes it.
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in raw pixels, so it looks smaller on denser screens.
        layout.setPadding(40, 30, 40, 30);
        layout.setBackgroundColor(builder.backgroundColor);
        TextView text = new TextView(context);
        text.setText(builder.message);
        text.setTextColor(builder.textColor);
        layout.addView(text);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(builder.max);
        layout.addView(bar);
        dialog.setContentView(layout);
    }

    private void onMain(Runnable r) {
        // Runs inline when already on the main thread, so show or dismiss from UI code takes
        // effect immediately instead of after the current message.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }

    public void show() {
        onMain(dialog::show);
    }

    public void dismiss() {
        onMain(() -> {
            // The isShowing check makes a second dismiss, or a dismiss before show, do nothing.
            if (dialog.isShowing()) dialog.dismiss();
        });
    }

    /** 当前进度, 与 setMax 同一单位 */
    public void setCurrentValue(float value) {
        // The fraction is dropped: 42.9 becomes 42. A value above max is capped by ProgressBar.
        onMain(() -> bar.setProgress((int) value));
    }

    public static class Builder {
        private final Context context;
        /**
         * Defaults: max 100, white text on dark grey, empty message.
         */
        private int max = 100;
        private int textColor = Color.WHITE;
        private int backgroundColor = Color.DKGRAY;
        private String message = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMax(int max) {
            this.max = max;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialog build() {
            return new ProgressDialog(this);
        }
    }
}
