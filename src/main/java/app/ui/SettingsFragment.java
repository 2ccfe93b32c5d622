/*
 * Builds one radio button per fixed capacity, plus an "other" button with a custom whole-GB field,
 * all disabled at first. Each resume starts a FreeSpaceTask thread with a fresh counter value. The
 * result comes back through updateCapacityOptions, which stores the total and enables only the
 * options that fit. A click on an option stores its tag as the chosen name in SettingsManager;
 * when the option is "other", the custom size is clamped and saved first.
 */
package app.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;

import java.math.BigInteger;

import app.camera.SettingsManager;
import screen.FullScreenHelper;

/**
 * 设置页(编号 0): 录像存储容量的选择。可选的档位由 FreeSpaceTask 在后台算出的
 * 录像目录大小与剩余空间之和决定。
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * NAMES and SIZES are parallel: NAMES[i] is both the button tag and the stored setting for
     * SIZES[i].
     */
    private static final String[] NAMES = {"500MB", "1GB", "2GB", "4GB", "8GB", "16GB", "64GB"};
    private static final BigInteger[] SIZES = {SettingsManager.SPACE_500MB, SettingsManager.SPACE_1GB,
            SettingsManager.SPACE_2GB, SettingsManager.SPACE_4GB, SettingsManager.SPACE_8GB,
            SettingsManager.SPACE_16GB, SettingsManager.SPACE_64GB};

    final Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped each time the page is shown; a FreeSpaceTask result carrying an older value is dropped.
     */
    int refreshCounter = 0;
    /**
     * Movies folder plus free space from the last result, null until one arrives.
     */
    private BigInteger total = null;

    private RadioGroup capacityGroup;
    private EditText customSpaceText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        view.findViewById(R.id.back_button).setOnClickListener(this);
        capacityGroup = view.findViewById(R.id.capacity_group);
        customSpaceText = view.findViewById(R.id.custom_space_gb);
        String current = SettingsManager.getInstance().getMaxSpaceAvailable();
        // Runs one step past NAMES so that the last button becomes the "other" option.
        for (int i = 0; i <= NAMES.length; i++) {
            RadioButton button = new RadioButton(getActivity());
            String name = i < NAMES.length ? NAMES[i] : "other";
            button.setTag(name);
            button.setText(i < NAMES.length ? name : getString(R.string.space_other));
            // 结果到来之前不知道哪些档位放得下
            button.setEnabled(false);
            button.setOnClickListener(this);
            capacityGroup.addView(button);
            // The button is added to the group before check is called, because RadioGroup assigns
            // a generated id to a child only when the child is added.
            if (name.equals(current)) capacityGroup.check(button.getId());
        }
        customSpaceText.setText(String.valueOf(SettingsManager.getInstance().getMaxCustomSpaceAvailable()));
        customSpaceText.setEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pre-increment gives this run a value that no earlier run had.
        new Thread(new FreeSpaceTask(this, ++refreshCounter)).start();
    }

    /**
     * Enables the sizes that fit in total; "other" needs at least 1GB.
     */
    void updateCapacityOptions(BigInteger total) {
        this.total = total;
        for (int i = 0; i < NAMES.length; i++) {
            // A size is enabled when it is no larger than total; a size equal to total counts as
            // fitting.
            capacityGroup.findViewWithTag(NAMES[i]).setEnabled(SIZES[i].compareTo(total) <= 0);
        }
        boolean other = SettingsManager.SPACE_1GB.compareTo(total) <= 0;
        capacityGroup.findViewWithTag("other").setEnabled(other);
        customSpaceText.setEnabled(other);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            AppMainActivity activity = (AppMainActivity) getActivity();
            activity.removeSettingsFragment(0);
            FullScreenHelper.getInstance().restore(activity);
            return;
        }
        String name = (String) v.getTag();
        // The option buttons stay disabled until a result has set total, so total is not null on
        // this path.
        if ("other".equals(name)) {
            // Whole GB between 1 and what fits; an unreadable entry keeps the stored value.
            int gb = SettingsManager.getInstance().getMaxCustomSpaceAvailable();
            try {
                gb = Integer.parseInt(customSpaceText.getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
            // Example: an entry of 10 with total worth 3.5 times SPACE_1GB gives min(10, 3) = 3,
            // since divide truncates; an entry of 0 or less gives 1.
            gb = Math.max(1, Math.min(gb, total.divide(SettingsManager.SPACE_1GB).intValue()));
            customSpaceText.setText(String.valueOf(gb));
            SettingsManager.getInstance().setMaxCustomSpaceAvailable(gb);
        }
        // Runs for every option button, "other" included, after any custom size has been saved.
        SettingsManager.getInstance().setMaxSpaceAvailable(name);
    }
}
