/*
 * Robolectric tests of the recordings list that the main activity's video button opens. Each test
 * inserts files and spots rows, and when needed the files themselves, straight into AppDatabase,
 * opens the list and waits with until, because loading, thumbnails, exports and compression finish
 * off the main thread. Cards are found by their time text and their buttons clicked; the tests
 * then check rows, files on disk, toasts, AlertDialogs, started intents and MediaStore inserts
 * recorded by ShadowContentResolver. Dialogs are counted as they appear, so each new result dialog
 * is read by its index.
 */
package com.ixlaren.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.ixlaren.tachograph.RecordPlayer.media.IjkPlayerView;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.TachographUI.adaptor.recycleViewAdapter;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import app.ui.PlayerFragment;
import app.ui.RecordFragment;
import app.ui.RouteFragment;

/** The recordings list, opened from the program's start by the menu's video button (showSettingsFragment(1)). */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
    private ActivityController<AppMainActivity> controller;
    private AppMainActivity activity;

    @Before
    public void start() throws Exception {
        AppTestSupport.reset();
        // as on a device, the public folders lie in the external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // the user agreed to the privacy policy on an earlier start
        SettingsManager.getInstance().setCheckPrivacy(true);
        controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        activity = controller.get();
        // Cleared after setup so dialogs shown during startup are not seen by alerts or
        // getLatestDialog.
        ShadowDialog.reset();
        // The static flag is cleared because delete refuses while it is set and an earlier test
        // may have left it on.
        AppMainActivity.isRecording = false;
    }

    @After
    public void close() {
        AppMainActivity.isRecording = false;
        // Cleared again so the flag set in the delete test cannot reach the next test.
        controller.destroy();
    }

    /** A files row; the file itself (when content is given) at path, else at Movies/xh.mp4 or Pictures/xh.jpg. */
    private String row(int xh, String sj, String type, String lock, int size, String file, String content) throws Exception {
        // For example, row 1 as video with no file name gets Movies/1.mp4 and row 4 as photo gets
        // Pictures/4.jpg; a given name such as 1c.mp4 is used instead.
        String dir = "photo".equals(type) ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
        String path = DeviceUtils.getStorageFilePath(dir, file != null ? file : xh + ("photo".equals(type) ? ".jpg" : ".mp4"));
        // Every row has period 65, quality good and codec h265, which the cards show as 01:05 and
        // 720P/H265; a file name ending in c.mp4 marks the row compressed.
        AppDatabase.getInstance().getDb().execSQL("insert into files(xh,path,size,sj,lock,period,quality,codec,compress,type) values(?,?,?,?,?,?,?,?,?,?)",
                new Object[]{xh, path, size, sj, lock, 65, "good", "h265", file != null && file.endsWith("c.mp4") ? "1" : "0", type});
        // With content null no file exists on disk, which the failing export relies on.
        if (content != null) write(path, content);
        return path;
    }

    private static void write(String path, String content) throws Exception {
        // Overwrites the file; the size stored in the row stays independent of these bytes.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void spot(int xh, String sj, String loc) {
        AppDatabase.getInstance().getDb().execSQL("insert into spots(xh,loc,sj) values(?,?,?)", new Object[]{xh, loc, sj});
    }

    private void until(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 20 ms looper time plus 10 ms real sleep, so both posted main-thread
        // work and background threads can progress; the final assert fails the test if the
        // condition never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView open() throws Exception {
        // the menu's video button: showSettingsFragment(1)
        activity.findViewById(R.id.videoButton).performClick();
        RecyclerView[] list = new RecyclerView[1];
        // An array holds the view because the lambda can only capture effectively final locals;
        // the wait ends once the list exists and has laid out a child.
        until(() -> (list[0] = activity.findViewById(R.id.videoList)) != null && list[0].getChildCount() > 0);
        return list[0];
    }

    /** The texts of the list's rows, top to bottom: day titles and card times. */
    private List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.titleDateText);
            // A child with a day title is a header; any other child is a card, read by its time.
            rows.add(((TextView) (title != null ? title : list.getChildAt(i).findViewById(R.id.timeView))).getText().toString());
        }
        return rows;
    }

    private View card(RecyclerView list, String time) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.timeView);
            // Only laid-out children are searched, so a card scrolled off screen cannot be found.
            if (t != null && time.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no card " + time);
    }

    private void click(RecyclerView list, String time, int button) {
        card(list, time).findViewById(button).performClick();
    }

    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private int count(String sql) {
        return AppDatabase.getInstance().queryInt(sql, "n");
    }

    private void confirm() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the latest AlertDialog's positive button, then runs its posted work and waits for
        // the database writes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.awaitDb();
    }

    private List<AlertDialog> alerts() {
        List<AlertDialog> alerts = new ArrayList<>();
        for (Object d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) alerts.add((AlertDialog) d);
        return alerts;
    }

    /** Waits for the next AlertDialog after the ones shown so far, and returns its title. */
    private String nextAlert(int before) throws Exception {
        until(() -> alerts().size() > before);
        // Alerts are kept in the order shown, so index before is the first alert after those
        // counted earlier.
        return String.valueOf(shadowOf(alerts().get(before)).getTitle());
    }

    /** The export's progress dialog (the one dialog that is not an AlertDialog) is closed. */
    private void progressClosed() throws Exception {
        Dialog progress = null;
        // The last shown dialog that is not an AlertDialog is taken as the progress dialog; the
        // assert fails if export showed none.
        for (Object d : ShadowDialog.getShownDialogs()) if (!(d instanceof AlertDialog)) progress = (Dialog) d;
        assertNotNull(progress);
        Dialog shown = progress;
        until(() -> !shown.isShowing());
    }

    @Test
    public void listShowsDaysNewestFirstWithCardsOfTheChosenType() throws Exception {
        row(1, "2024-05-06 09:00:00", "video", "1", 2 << 20, null, null);
        spot(1, "2024-05-06 09:00:01", "北京市海淀区中关村大街一号");
        spot(1, "2024-05-06 09:01:00", "首都机场");
        row(2, "2024-05-07 10:00:00", "video", "0", 3 << 20, null, null);
        row(3, "2024-05-07 11:00:00", "video", "0", 1 << 20, null, null);
        row(4, "2024-05-07 12:00:00", "photo", "0", 500, null, "jpeg");
        spot(4, "2024-05-07 12:00:00", "西湖文化广场东门");

        RecyclerView list = open();
        // Days are newest first and so are cards within a day; the 12:00 photo is absent because
        // the list shows videos.
        assertEquals(List.of("2024-05-07 (星期二)", "11:00:00", "10:00:00", "2024-05-06 (星期一)", "09:00:00"), rows(list));
        // two columns in portrait: the two cards of a day share a row
        assertEquals(card(list, "11:00:00").getTop(), card(list, "10:00:00").getTop());
        assertTrue(card(list, "10:00:00").getLeft() > card(list, "11:00:00").getLeft());
        View locked = card(list, "09:00:00");
        // 2 << 20 bytes is 2MB.
        assertEquals("2MB", text(locked, R.id.fileSize));
        assertEquals("01:05", text(locked, R.id.periodTime));
        assertEquals("720P/H265", text(locked, R.id.qualityView));
        // The route joins the first and last track points with "->"; the first is cut to its first
        // ten characters plus "...".
        assertEquals("北京市海淀区中关村大...->首都机场", text(locked, R.id.routeView));
        assertEquals(R.drawable.lock_red, shadowOf(((ImageButton) locked.findViewById(R.id.lockButton)).getDrawable()).getCreatedFromResId());

        // the storage bar: used (all files), locked, and what the 500MB limit leaves
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.storageBarView).draw(canvas);
        List<String> legend = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) legend.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        // Used is 2 + 3 + 1 MB of videos plus the 500-byte photo, shown as 6MB; 500 − 6 = 494MB
        // remains.
        assertEquals(List.of("使用容量: 6MB", "锁定: 2MB", "可用: 494MB", "总容量500MB"), legend);

        activity.findViewById(R.id.rdPhoto).performClick();
        until(() -> rows(list).size() == 2);
        // Switching to photos also stores the chosen type in the settings.
        assertEquals("photo", SettingsManager.getInstance().getRecordType());
        assertEquals(List.of("2024-05-07 (星期二)", "12:00:00"), rows(list));
        assertEquals("西湖文化广场东门", text(card(list, "12:00:00"), R.id.routeView));
        ImageView cover = card(list, "12:00:00").findViewById(R.id.coverImage);
        // The cover loads asynchronously, so the test waits for a bitmap drawable.
        until(() -> cover.getDrawable() instanceof BitmapDrawable);
        assertTrue(shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getDescription().contains("Pictures/4.jpg"));
    }

    @Test
    public void lockButtonTogglesTheRowAndItsIcon() throws Exception {
        row(1, "2024-05-06 09:00:00", "video", "0", 2048, null, null);
        RecyclerView list = open();
        click(list, "09:00:00", R.id.lockButton);
        AppTestSupport.awaitDb();
        assertEquals("录像已锁定", ShadowToast.getTextOfLatestToast());
        assertEquals("1", AppDatabase.getInstance().queryString("select lock from files where xh=1", "lock"));
        // The icon changes after the row is reloaded, hence the wait.
        until(() -> shadowOf(((ImageButton) card(list, "09:00:00").findViewById(R.id.lockButton)).getDrawable()).getCreatedFromResId() == R.drawable.lock_red);

        click(list, "09:00:00", R.id.lockButton);
        AppTestSupport.awaitDb();
        assertEquals("已解除锁定", ShadowToast.getTextOfLatestToast());
        assertEquals("0", AppDatabase.getInstance().queryString("select lock from files where xh=1", "lock"));
    }

    @Test
    public void deleteRemovesRowsFileIndexAndThumbnailButRefusesLockedAndRecording() throws Exception {
        // a compressed card: its file is 1c.mp4 (files.path)
        String video = row(1, "2024-05-06 09:00:00", "video", "0", 2048, "1c.mp4", "mp4");
        write(video + ".idx", "idx");
        String thumb = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, "1.jpg");
        write(thumb, "jpg");
        spot(1, "2024-05-06 09:00:00", "起点");
        row(2, "2024-05-06 10:00:00", "video", "1", 2048, null, "mp4");
        // With isRecording set, this newest row is the one refused below as being recorded.
        row(3, "2024-05-06 11:00:00", "video", "0", 0, null, "mp4");
        AppMainActivity.isRecording = true;
        RecyclerView list = open();

        click(list, "11:00:00", R.id.removeButton);
        assertEquals("正在录制的文件不能删除", ShadowToast.getTextOfLatestToast());
        click(list, "10:00:00", R.id.removeButton);
        assertEquals("录像已锁定，不能删除", ShadowToast.getTextOfLatestToast());
        // Both refusals only toast; no confirmation dialog is opened.
        assertTrue(alerts().isEmpty());

        click(list, "09:00:00", R.id.removeButton);
        confirm();
        assertEquals(0, count("select count(*) n from files where xh=1"));
        assertEquals(0, count("select count(*) n from spots where xh=1"));
        assertFalse(new File(video).exists());
        // Delete also removes the .idx file beside the video and the thumbnail, which is named
        // after xh (1.jpg), not after the compressed file name.
        assertFalse(new File(video + ".idx").exists());
        assertFalse(new File(thumb).exists());
        assertEquals(2, count("select count(*) n from files"));
        until(() -> rows(list).equals(List.of("2024-05-06 (星期一)", "11:00:00", "10:00:00")));
    }

    @Test
    public void selectAllActsOnEveryRowEvenThoseNotOnScreen() throws Exception {
        SettingsManager.getInstance().setRecordType("photo");
        for (int xh = 1; xh <= 7; xh++) {
            row(xh, "2024-05-06 0" + xh + ":00:00", "photo", xh == 1 ? "1" : "0", 100, null, "jpeg " + xh);
        }
        RecyclerView list = open();
        // Seven cards plus a header are eight children, so fewer means some cards were never laid
        // out.
        assertTrue(list.getChildCount() < 8);
        activity.findViewById(R.id.multi_select_button).performClick();
        until(() -> card(list, "07:00:00").findViewById(R.id.checkImage).getVisibility() == View.VISIBLE);
        assertEquals("取消", ((TextView) activity.findViewById(R.id.multi_select_button)).getText().toString());
        activity.findViewById(R.id.all_select_button).performClick();

        // With all selected, sharing sends every row, newest first; the last uri is 1.jpg, six
        // bytes of "jpeg 1".
        click(list, "07:00:00", R.id.shareButton);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(7, uris.size());
        assertEquals("content://com.ixlaren.tachograph.fileprovider/pictures/7.jpg", uris.get(0).toString());
        assertFile(uris.get(6), "1.jpg", 6);

        click(list, "07:00:00", R.id.routeButton);
        // Route ids are joined with "|", newest first.
        assertEquals("7|6|5|4|3|2|1", RouteFragment.tripIds);

        click(list, "07:00:00", R.id.removeButton);
        assertEquals("确定删除选中的7个文件吗？", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        confirm();
        // The locked row 1 survives deleting the whole selection.
        assertEquals(1, count("select count(*) n from files"));
        assertEquals(1, count("select count(*) n from files where xh=1"));
        assertFalse(new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, "4.jpg")).exists());
        until(() -> rows(list).size() == 2);

        activity.findViewById(R.id.computerText).performClick();
        until(() -> activity.getFragmentManager().findFragmentByTag("settings2") != null);
        ((View) list.getParent()).findViewById(R.id.back_button).performClick();
        until(() -> activity.getFragmentManager().findFragmentByTag("settings1") == null);
        assertFalse(SettingsManager.getInstance().getMultiSelectMode());
    }

    @Test
    public void checkedCardsStayCheckedWhenTheListReloadsOrTheTypeChanges() throws Exception {
        String first = row(1, "2024-05-06 09:00:00", "video", "0", 100, null, "first");
        String second = row(2, "2024-05-06 10:00:00", "video", "0", 100, null, "second");
        row(3, "2024-05-06 11:00:00", "photo", "0", 100, null, "photo");
        RecyclerView list = open();
        activity.findViewById(R.id.multi_select_button).performClick();
        until(() -> card(list, "09:00:00").findViewById(R.id.checkImage).getVisibility() == View.VISIBLE);
        card(list, "09:00:00").findViewById(R.id.checkImage).performClick();

        // a recording ends meanwhile: the recorder's callback reloads the list with a new card on top
        row(4, "2024-05-06 11:30:00", "video", "0", 100, null, "new");
        ((RecordFragment) activity.getFragmentManager().findFragmentByTag("settings1")).onStorageUpdated(0, true);
        until(() -> rows(list).size() == 4);
        // The remove button of the new top card acts on the selection, so only the checked row 1
        // is deleted and row 2 stays.
        click(list, "11:30:00", R.id.removeButton);
        assertEquals("确定删除选中的1个文件吗？", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        confirm();
        assertFalse(new File(first).exists());
        assertTrue(new File(second).exists());
        assertEquals(2, count("select count(*) n from files where type='video'"));

        // a checked video card selects nothing among the photos
        until(() -> rows(list).size() == 3);
        card(list, "11:30:00").findViewById(R.id.checkImage).performClick();
        activity.findViewById(R.id.rdPhoto).performClick();
        until(() -> rows(list).equals(List.of("2024-05-06 (星期一)", "11:00:00")));
        int shown = alerts().size();
        click(list, "11:00:00", R.id.removeButton);
        // Only a video is checked, so removing among photos opens no dialog.
        assertEquals(shown, alerts().size());
    }

    /** Export writes into MediaStore; the test stands in for the media provider's output streams. */
    private ByteArrayOutputStream mediaOut(String collection, int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentResolver resolver = activity.getContentResolver();
        // The uri has to match the id the resolver gives the matching insert.
        shadowOf(resolver).registerOutputStream(Uri.parse("content://media/external_primary/" + collection + "/media/" + id), out);
        return out;
    }

    @Test
    public void exportOnePhotoAndOneVideo() throws Exception {
        row(1, "2024-05-06 09:00:00", "photo", "0", 100, null, "photo bytes");
        row(2, "2024-05-06 10:00:00", "video", "0", 100, "2c.mp4", "video bytes");
        row(3, "2024-05-06 11:00:00", "video", "0", 100, null, null);
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        // Inserts then get ids 1, 2, ..., so the photo lands at images id 1 and the later video at
        // video id 2.
        media.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream photo = mediaOut("images", 1);
        ByteArrayOutputStream video = mediaOut("video", 2);

        SettingsManager.getInstance().setRecordType("photo");
        RecyclerView list = open();
        click(list, "09:00:00", R.id.exportButton);
        assertEquals("导出成功", nextAlert(0));
        progressClosed();
        assertEquals("photo bytes", photo.toString(StandardCharsets.UTF_8));
        assertEquals("1.jpg", media.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", media.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));

        activity.findViewById(R.id.rdVideo).performClick();
        until(() -> rows(list).size() == 3);
        click(list, "10:00:00", R.id.exportButton);
        assertEquals("导出成功", nextAlert(1));
        assertEquals("video bytes", video.toString(StandardCharsets.UTF_8));
        assertEquals("2.mp4", media.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // no file on disk: the failure dialog
        click(list, "11:00:00", R.id.exportButton);
        assertEquals("导出失败", nextAlert(2));
    }

    @Test
    public void exportOfSelectedPhotosGoesToImagesAndClosesTheDialogAfterTheLast() throws Exception {
        SettingsManager.getInstance().setRecordType("photo");
        row(1, "2024-05-06 09:00:00", "photo", "0", 100, null, "first");
        row(2, "2024-05-06 10:00:00", "photo", "0", 100, null, "second");
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(1);
        // Id 2 receives row 1 and id 1 receives row 2: the selection is exported newest first.
        ByteArrayOutputStream first = mediaOut("images", 2);
        ByteArrayOutputStream second = mediaOut("images", 1);
        RecyclerView list = open();
        activity.findViewById(R.id.multi_select_button).performClick();
        activity.findViewById(R.id.all_select_button).performClick();
        click(list, "09:00:00", R.id.exportButton);
        assertEquals("导出成功", nextAlert(0));
        progressClosed();
        assertEquals("first", first.toString(StandardCharsets.UTF_8));
        assertEquals("second", second.toString(StandardCharsets.UTF_8));
        assertEquals("image/jpeg", shadowOf(activity.getContentResolver()).getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // with one file gone the export says it failed, and no success follows
        new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, "2.jpg")).delete();
        // The retry inserts at ids 3 and 4; row 2, now missing, comes first and fails, and row 1
        // still lands at id 4.
        mediaOut("images", 3);
        ByteArrayOutputStream again = mediaOut("images", 4);
        click(list, "09:00:00", R.id.exportButton);
        assertEquals("导出失败", nextAlert(1));
        // Waits for the export threads, then posts through the adapter's static handler and waits
        // for it, so any result already queued has been handled before the count.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("ExportFiles".equals(t.getName())) t.join(5000);
        Field field = recycleViewAdapter.class.getDeclaredField("handler");
        field.setAccessible(true);
        CountDownLatch handled = new CountDownLatch(1);
        ((Handler) field.get(null)).post(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertEquals("first", again.toString(StandardCharsets.UTF_8));
        // Two alerts: the earlier success and this failure, with no success after the failure.
        assertEquals(2, alerts().size());
    }

    @Test
    public void shareSendsTheCardsOwnFileThroughTheFileProvider() throws Exception {
        row(1, "2024-05-06 09:00:00", "video", "0", 100, "1c.mp4", "small video");
        RecyclerView list = open();
        click(list, "09:00:00", R.id.shareButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.ixlaren.tachograph.fileprovider/movies/1c.mp4", uri.toString());
        // Eleven bytes: "small video".
        assertFile(uri, "1c.mp4", 11);
    }

    /** The provider serves the file behind the uri: its name and size. */
    private void assertFile(Uri uri, String name, long size) {
        // Reads the provider's OpenableColumns for the uri, the name and size a receiving app
        // would see.
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(name, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void coverOpensThePlayerWithItsFileAndQuality() throws Exception {
        String path = row(1, "2024-05-06 09:00:00", "video", "0", 3 << 20, null, "mp4");
        write(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, "1.jpg"), "jpeg");
        // ShadowMediaPlayer can only prepare a source registered beforehand; this one lasts 65000
        // ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
        click(open(), "09:00:00", R.id.coverImage);
        until(() -> activity.getFragmentManager().findFragmentByTag("settings3") instanceof PlayerFragment);
        assertEquals(path, PlayerFragment.videoPath);
        assertEquals("good", PlayerFragment.quality);
        IjkPlayerView player = activity.findViewById(R.id.player_view);
        assertTrue(player.coverView.getDrawable() instanceof BitmapDrawable);
        Field field = IjkPlayerView.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) field.get(player);
        until(mediaPlayer::isPlaying);
        assertEquals(DataSource.toDataSource(path), shadowOf(mediaPlayer).getDataSource());

        // Back closes the player onto the list under it; with the list shown it leaves as before
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("settings3"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("settings1"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void compressReplacesTheFileWhenTheCompressorSucceeds() throws Exception {
        String path = row(2, "2024-05-06 09:00:00", "video", "0", 3 << 20, null, "original video bytes");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        // Registers a one-second 320×240 AVC track for the original so the extractor can read it;
        // without it compression fails, as in the next test.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[4096]);
        int before = alerts().size();
        click(open(), "09:00:00", R.id.compressButton);
        assertEquals(activity.getString(R.string.record_compress_success), nextAlert(before));
        AppTestSupport.awaitDb();
        String compressed = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, "2c.mp4");
        assertEquals("1", AppDatabase.getInstance().queryString("select compress from files where xh=2", "compress"));
        assertEquals(compressed, AppDatabase.getInstance().queryString("select path from files where xh=2", "path"));
        // After success the row points to 2c.mp4 with that file's real length, and the original is
        // deleted.
        assertEquals(new File(compressed).length(), count("select size n from files where xh=2"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void compressFailureKeepsTheOriginalAndSaysSo() throws Exception {
        // No track is registered for these bytes, so compression fails.
        String path = row(3, "2024-05-06 09:00:00", "video", "0", 3 << 20, null, "not a video");
        int before = alerts().size();
        click(open(), "09:00:00", R.id.compressButton);
        assertEquals(activity.getString(R.string.record_compress_fail), nextAlert(before));
        AppTestSupport.awaitDb();
        assertEquals("0", AppDatabase.getInstance().queryString("select compress from files where xh=3", "compress"));
        assertTrue(new File(path).exists());
        assertFalse(new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, "3c.mp4")).exists());
    }
}
