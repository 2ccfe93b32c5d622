/*
 * Robolectric tests for the server page. Each test opens the page against a running MainService
 * and talks raw HTTP to it over loopback. The setup seeds two file rows and two spot rows and
 * hands the service's binder to the activity. It then opens the page and reads the port from the
 * shown URL. get sends one request and reads the whole reply; head and body split that reply at
 * the first blank line.
 */
package com.ixlaren.tachograph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.ixlaren.tachograph.HttpServer.webserver.MainService;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.camera.AppDatabase;
import app.server.BaseServerFragment;
import http.error.StatusTextHandler;
import server.HttpResponseImpl;

@RunWith(RobolectricTestRunner.class)
public class ServerPageTest {
    /**
     * Created per test in openServerPage and destroyed in stopService after the activity.
     */
    private ServiceController<MainService> service;
    private ActivityController<AppMainActivity> controller;
    private AppMainActivity activity;
    /**
     * Taken from the URL on the page, and read again in the restart test because a restarted
     * server may listen elsewhere.
     */
    private int port;

    @Before
    public void openServerPage() throws Exception {
        // Clears state left by earlier tests, since the database and the bound flag outlive a
        // single activity.
        AppTestSupport.reset();
        controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        activity = controller.get();
        AppDatabase db = AppDatabase.getInstance();
        db.getDb().execSQL("insert into files(xh,sj,quality,codec,compress,type) values(?,?,?,?,?,?)",
                new Object[]{1, "2024-05-01 08:30:00", "highdefinition", "H264", "1", "video"});
        db.getDb().execSQL("insert into files(xh,sj,quality,codec,compress,type) values(?,?,?,?,?,?)",
                new Object[]{2, "2024-05-02 09:00:00", "good", "H264", "0", "photo"});
        // Both spot rows belong to file 1, and the page is expected to join them as "起点->终点" in
        // insertion order.
        db.getDb().execSQL("insert into spots(xh,loc,sj) values(?,?,?),(?,?,?)",
                new Object[]{1, "起点", "2024-05-01 08:30:01", 1, "终点", "2024-05-01 08:31:00"});
        // Android binds the page to the service; here Robolectric hands over the service's binder.
        service = Robolectric.buildService(MainService.class).create();
        // Without this, bindService from the page would get no binder under Robolectric and the
        // server would never start.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, MainService.class), service.get().onBind(new Intent()));
        // Index 2 opens the fragment that later goes under the tag "settings2".
        activity.showSettingsFragment(2);
        ShadowLooper.idleMainLooper();
        String url = ((TextView) activity.findViewById(R.id.ipText)).getText().toString();
        assertTrue(url, url.matches("http://[0-9.]+:\\d+/"));
        // For example, a URL ending in ":8080/" yields 8080.
        port = Integer.parseInt(url.replaceAll(".*:(\\d+)/", "$1"));
    }

    @After
    public void stopService() {
        // The activity is destroyed before the service so the page unbinds from a live service.
        controller.destroy();
        service.destroy();
    }

    @Test
    public void pageServesRecordingsToBrowser() throws Exception {
        View qr = activity.findViewById(R.id.qrCodeImage);
        // The QR image appears only after some asynchronous work, so this polls at most 100 times
        // at 50 ms each (about 5 s), running main-looper tasks between tries.
        for (int i = 0; i < 100 && qr.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, qr.getVisibility());

        String index = new String(get("GET / HTTP/1.1\r\nHost: x\r\n\r\n"), StandardCharsets.UTF_8);
        assertTrue(index, index.startsWith("HTTP/1.1 200 OK"));
        // The page must list the newer file row before the older one.
        assertTrue(index.indexOf("2024-05-02") < index.indexOf("2024-05-01"));
        assertTrue(index.contains("起点->终点"));
        // Video links carry the stored name plus the row's timestamp, while photo links keep the
        // plain name.
        assertTrue(index.contains("'1c_20240501_083000.mp4'"));
        assertTrue(index.contains("'2.jpg'"));

        byte[] icon = get("GET /icon.png HTTP/1.1\r\n\r\n");
        assertTrue(head(icon).contains("Content-Type: image/png"));
        assertTrue(head(icon).contains("filename=icon.png"));
        assertTrue(body(icon).length > 0);

        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The page serves the bytes of this file unchanged, so the reply body must equal them
        // exactly.
        write(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, "2.jpg"), photo);
        byte[] got = get("GET /2.jpg HTTP/1.1\r\n\r\n");
        assertTrue(head(got).contains("Content-Type: image/jpeg"));
        assertArrayEquals(photo, body(got));

        // At 100000 bytes, the video is large enough that the reply cannot be a single small
        // buffer.
        byte[] video = new byte[100000];
        Arrays.fill(video, (byte) 7);
        write(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, "1c.mp4"), video);
        // The timestamped name resolves to the stored file 1c.mp4.
        got = get("GET /1c_20240501_083000.mp4 HTTP/1.1\r\n\r\n");
        assertTrue(head(got).contains("Content-Type: video/mp4"));
        assertTrue(head(got).contains("filename=1c_20240501_083000.mp4"));
        assertArrayEquals(video, body(got));

        // A missing thumbnail is drawn; a missing video or page is not found.
        got = get("GET /1.jpg HTTP/1.1\r\n\r\n");
        assertTrue(head(got).startsWith("HTTP/1.1 200"));
        assertTrue(body(got).length > 0);
        // File 9 has no row, so this name fails even though the form is valid.
        assertTrue(head(get("GET /9_20240501_083000.mp4 HTTP/1.1\r\n\r\n")).startsWith("HTTP/1.1 404"));
        assertTrue(head(get("GET /nothing HTTP/1.1\r\n\r\n")).startsWith("HTTP/1.1 404"));

        activity.findViewById(R.id.back_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(BaseServerFragment.isServiceBound());
        // Leaving the page must unbind exactly one connection and clear the bound flag.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(activity.getFragmentManager().findFragmentByTag("settings2") == null);
    }

    @Test
    public void startStopButtonStopsAndRestartsTheServer() throws Exception {
        View startStop = activity.findViewById(R.id.startStopButton);
        startStop.performClick();
        ShadowLooper.idleMainLooper();
        // The connect attempt below must then throw, because nothing listens on the old port.
        assertFalse(BaseServerFragment.getServerBinder().getServiceState().isRunning());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            fail("the stopped server still accepts connections");
        } catch (IOException expected) {
        }
        startStop.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(BaseServerFragment.getServerBinder().getServiceState().isRunning());
        String url = ((TextView) activity.findViewById(R.id.ipText)).getText().toString();
        port = Integer.parseInt(url.replaceAll(".*:(\\d+)/", "$1"));
        assertTrue(head(get("GET / HTTP/1.1\r\n\r\n")).startsWith("HTTP/1.1 200"));
    }

    @Test
    public void pageAsksForWriteSettingsOnlyThroughItsOwnScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // writing the system settings is not allowed yet
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity.findViewById(R.id.back_button).performClick();
        ShadowLooper.idleMainLooper();
        // Drains activities started so far, so that only the intents from the reopened page are
        // checked below.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        // reopened from the recordings list with the runtime permissions granted
        activity.findViewById(R.id.computerText).performClick();
        ShadowLooper.idleMainLooper();
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Explicit intents are recorded by class name and implicit ones by action, so one list
            // can compare both.
            started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        // The only thing started is the system screen for write-settings access, with no other
        // prompt.
        assertEquals(List.of(Settings.ACTION_MANAGE_WRITE_SETTINGS), started);
    }

    @Test
    public void malformedRequestsGetTheirStatus() throws Exception {
        // Each pair is a raw request and the status it must get. A 3000-character path gives 414,
        // and the last request lacks the blank line that ends the headers, so it gets 400.
        String[][] cases = {
                {"BROKEN\r\n\r\n", "400"}, {"GET / HTTP/1.1\r\nNo colon\r\n\r\n", "400"},
                {"BREW / HTTP/1.1\r\n\r\n", "501"}, {"GET / HTTP/2.0\r\n\r\n", "505"},
                {"POST / HTTP/1.1\r\n\r\n", "411"}, {"HEAD / HTTP/1.1\r\n\r\n", "405"},
                {"GET /" + "a".repeat(3000) + " HTTP/1.1\r\n\r\n", "414"},
                {"GET /%zz HTTP/1.1\r\n\r\n", "400"}, {"GET / HTTP/1.1\r\n", "400"}};
        for (String[] c : cases) {
            assertTrue(c[0], head(get(c[0])).startsWith("HTTP/1.1 " + c[1] + " "));
        }
        // A status text's length counts bytes, not characters.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The empty braces make an anonymous subclass. The two characters encode to 3 bytes each
        // in UTF-8, so Content-Length must be 6, not 2.
        new StatusTextHandler("HTTP/1.1 400 Bad Request", "错误") {
        }.handle(new HttpResponseImpl(out));
        assertTrue(head(out.toByteArray()).contains("Content-Length: 6"));
        assertEquals("错误", new String(body(out.toByteArray()), StandardCharsets.UTF_8));
    }

    private byte[] get(String request) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // ISO-8859-1 maps each request character to one byte, so the bytes sent match the
            // string as written.
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            // Half-closing the socket signals the end of the request, so readAllBytes waits only
            // for the server to close its side.
            socket.shutdownOutput();
            return socket.getInputStream().readAllBytes();
        }
    }

    private static int split(byte[] response) {
        String text = new String(response, StandardCharsets.ISO_8859_1);
        // Decoding as ISO-8859-1 keeps one character per byte, so the index is also a byte offset.
        // If there is no blank line, the result is -1.
        return text.indexOf("\r\n\r\n");
    }

    private static String head(byte[] response) {
        // With a split of -1, the constructor throws, so a reply without a header end fails the
        // test.
        return new String(response, 0, split(response), StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(byte[] response) {
        // Skips the four bytes of the CRLF CRLF separator.
        return Arrays.copyOfRange(response, split(response) + 4, response.length);
    }

    private static void write(String path, byte[] data) throws Exception {
        // Overwrites any earlier file at the path, so each test starts from its own bytes.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            out.write(data);
        }
    }
}
