/*
 * Builds a cancelable dialog in code: a message, then one full-width button per item, stacked
 * vertically. Each button's id is its index in items. onClick passes that index to the
 * DialogListener and then dismisses the dialog. Cancelling by back or an outside tap never reaches
 * the listener.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChoiceDialog extends Dialog implements View.OnClickListener {

    DialogListener listener;
    String[] items;
    String message;
    String title;

    public ChoiceDialog(Context context, DialogListener listener, String title, String message, String[] items) {
        super(context);
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.items = items;
    }

    @Override
    public void onClick(View v) {
            // The listener is told before dismiss runs.
            listener.onDialogButtonClicked(this, v.getId());
            this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setPadding(8, 8, 8, 8);
        tv.setText(message);
        ll.addView(tv);

        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

        // With null items only the message shows, so no button can call the listener.
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                Button btn = new Button(context);
                // Ids run from 0 to n-1 as item indices. For example, items {"A","B"} gives button
                // ids 0 and 1.
                btn.setId(i);
                btn.setText(items[i]);
                btn.setOnClickListener(this);
                btn.setLayoutParams(layoutParams);
                buttonsLayout.addView(btn);
            }
            ll.addView(buttonsLayout);
        }
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.setTitle(title);
        this.setContentView(ll);
    }
}
