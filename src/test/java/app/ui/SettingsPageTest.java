/*
 * Robolectric tests of the storage-limit settings page, run against a removable card with a fixed
 * free space and existing recordings. Each test builds the main activity afresh, opens the page
 * from the main menu and waits until the asynchronous free-space check enables the choices. The
 * tests then check which limits are offered, that a stale free-space result is ignored, what a
 * choice stores, and one car-menu button.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ixlaren.tachograph.AppTestSupport;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;

import app.camera.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    private AppMainActivity activity;

    @Before
    public void start() throws Exception {
        // Fresh database and settings before the activity is built, so limits stored by another
        // test do not carry over.
        AppTestSupport.reset();
        // Removable card with 2,048,000,000 bytes free; 3,000,000,000 bytes of recordings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sd");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", card, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        // Total, free and available blocks. With Robolectric's 4096-byte blocks, 500,000 available
        // blocks give the 2,048,000,000 bytes above.
        ShadowStatFs.registerStats(card, 600000, 500000, 500000);
        // Recordings count toward the space a limit may use, so this file plus the free space
        // gives the 5,048,000,000 bytes the tests rely on.
        movie("a.mp4", 3000000000L);
        activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
    }

    private static void movie(String name, long size) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(new File(DeviceUtils.getStorageDir(Environment.DIRECTORY_MOVIES), name), "rw")) {
            // setLength gives the file its size without writing the data.
            f.setLength(size);
        }
    }

    /** Clicks a button of the main menu (tag "menu") or the car menu (tag "autoMenu"). */
    private void click(String menu, int button) {
        // Looks up the menu fragment by tag on each call, then runs what the click posted to the
        // main looper.
        activity.getFragmentManager().findFragmentByTag(menu).getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsFragment openPage() throws Exception {
        click("menu", R.id.settingsButton);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment page = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings0");
        // Polls up to 400 times at 25 ms, about 10 s, until the free-space check has enabled the
        // smallest choice. The page is returned even if that never happens, and the later
        // assertions then fail.
        for (int i = 0; i < 400 && !option(page, "500MB").isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    private static View option(SettingsFragment page, String name) {
        // Choices are found by tag inside the capacity radio group.
        return page.getView().<RadioGroup>findViewById(R.id.capacity_group).findViewWithTag(name);
    }

    @Test
    public void settingsButtonOpensPageWithOnlyFittingChoices() throws Exception {
        SettingsFragment page = openPage();
        // With 5,048,000,000 bytes usable, every size up to 4GB fits and 8GB does not.
        for (String name : new String[]{"500MB", "1GB", "2GB", "4GB", "other"}) {
            assertTrue(name, option(page, name).isEnabled());
        }
        for (String name : new String[]{"8GB", "16GB", "64GB"}) {
            assertFalse(name, option(page, name).isEnabled());
        }

        page.getView().findViewById(R.id.back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The back button removes the page's fragment.
        assertNull(activity.getFragmentManager().findFragmentByTag("settings0"));
    }

    @Test
    public void staleFreeSpaceResultIsDropped() throws Exception {
        SettingsFragment page = openPage();
        // 60,000,000,000 more bytes of recordings make 65,048,000,000 usable, enough for 64GB once
        // a result is applied.
        movie("b.mp4", 60000000000L);
        // A task built with an older counter value must have its result dropped, so 64GB stays
        // disabled after the looper runs what the task posted.
        new FreeSpaceTask(page, page.refreshCounter - 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(option(page, "64GB").isEnabled());

        // The same task with the current counter applies its result.
        new FreeSpaceTask(page, page.refreshCounter).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(option(page, "64GB").isEnabled());
    }

    @Test
    public void choosingStoresTheLimit() throws Exception {
        SettingsFragment page = openPage();
        shadowOf(option(page, "2GB")).checkedPerformClick();
        // A fixed choice stores its constant in SettingsManager.
        assertEquals(SettingsManager.SPACE_2GB, SettingsManager.getInstance().getMaxSpaceAvailableInByte());

        // "other" is cut to what fits: 5,048,000,000 bytes hold 5 whole GB.
        EditText gb = page.getView().findViewById(R.id.custom_space_gb);
        // 9 GB does not fit in 5,048,000,000 bytes, so choosing "other" stores 5,000,000,000 and
        // rewrites the field to 5.
        gb.setText("9");
        shadowOf(option(page, "other")).checkedPerformClick();
        assertEquals(new BigInteger("5000000000"), SettingsManager.getInstance().getMaxSpaceAvailableInByte());
        assertEquals("5", gb.getText().toString());
    }

    @Test
    public void weChatButtonSaysUnavailable() {
        // The car menu's button only shows a toast and opens no page tagged settings7.
        click("autoMenu", R.id.weixinButton);
        assertEquals("微信不可用", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("settings7"));
    }
}
