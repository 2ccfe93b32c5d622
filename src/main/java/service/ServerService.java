/*
 * Owns one HttpServer for the life of the service. onCreate asks the subclass for a factory,
 * builds the binder and starts the server, and onDestroy stops it. start and stop are synchronized
 * on the service and announce each step with a broadcast limited to this package. accessUrl is
 * rebuilt from the port actually bound, and its host comes from Wi-Fi, then from any interface
 * that is up, then from loopback.
 */
package service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

import app.server.BaseServerFragment;
import app.server.ServerBinder;
import server.HttpServer;
import server.ServerFactory;

/**
 * Runs the server that a subclass's factory builds while a page is bound. The server starts when
 * the service is created and stops when the last page unbinds. Each change of state is broadcast
 * inside the app with one of the ACTION_ names.
 */
public abstract class ServerService extends Service implements ServerBinder.ServiceState, ServerBinder.Controller {
    public static final String ACTION_STARTING = "service.ServerService.STARTING";
    public static final String ACTION_STARTED = "service.ServerService.STARTED";
    public static final String ACTION_STOPPING = "service.ServerService.STOPPING";
    public static final String ACTION_STOPPED = "service.ServerService.STOPPED";
    /**
     * Starting failed; EXTRA_FAILED_URL names the address that could not be served.
     */
    public static final String ACTION_ERROR = "service.ServerService.ERROR";
    public static final String EXTRA_FAILED_URL = "failedUrl";
    /**
     * The value accessUrl holds whenever no server is running.
     */
    public static final String INITIALIZING = "Initializing";

    private ServerFactory serverFactory;
    private ServerBinder binder;
    private HttpServer server;
    /**
     * Volatile because getAccessUrl reads it without the service's lock.
     */
    private volatile String accessUrl = INITIALIZING;

    /**
     * The page that shows this service.
     */
    protected abstract Class<? extends BaseServerFragment> getFragmentClass();

    protected abstract ServerFactory createServerFactory(Context appContext);

    @Override
    public void onCreate() {
        super.onCreate();
        // The factory must exist before start, which is called right below.
        serverFactory = createServerFactory(getApplicationContext());
        binder = new ServerBinder(this, this);
        start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        broadcast(new Intent(ACTION_STARTING));
        // A new server is built on each start; it is kept only if it starts.
        HttpServer newServer = serverFactory.createServer();
        try {
            newServer.start();
        } catch (IOException e) {
            // The failure URL names DEFAULT_PORT because no port was bound. server stays null, so
            // isRunning is false and a later start tries again.
            broadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_FAILED_URL, url(HttpServer.DEFAULT_PORT)));
            return;
        }
        server = newServer;
        // Uses the bound port, which differs from 8080 when that port was taken.
        accessUrl = url(server.getPort());
        broadcast(new Intent(ACTION_STARTED));
    }

    @Override
    public synchronized void stop() {
        // Nothing is broadcast when no server started, so STOPPING and STOPPED only follow a
        // successful start.
        if (server == null) {
            return;
        }
        broadcast(new Intent(ACTION_STOPPING));
        server.stop();
        server = null;
        accessUrl = INITIALIZING;
        broadcast(new Intent(ACTION_STOPPED));
    }

    @Override
    public synchronized boolean isRunning() {
        // Also false when the server's socket has been closed by other means.
        return server != null && server.isRunning();
    }

    @Override
    public String getAccessUrl() {
        return accessUrl;
    }

    @Override
    public String getConnectWifiSsid() {
        WifiInfo info = connectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Gives "" when there is no Wi-Fi info or the SSID is the platform's unknown value. Quotes
        // are stripped only from a string longer than one character, so "\"Home\"" becomes "Home"
        // while a lone quote stays as it is instead of being cut to an invalid range.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // The SSID of a UTF-8 network comes in double quotes.
        return ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    private WifiInfo connectionInfo() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    private String url(int port) {
        return "http://" + localAddress() + ":" + port + "/";
    }

    /**
     * The Wi-Fi address; else the first IPv4 address of an interface that is up, as on a
     * hotspot; else loopback.
     */
    private String localAddress() {
        WifiInfo info = connectionInfo();
        // 0 stands for no Wi-Fi address, in which case the network interfaces are searched
        // instead.
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) {
            // WifiInfo gives the IPv4 address with its first octet in the lowest byte, so
            // 0x0500000A becomes 10.0.0.5. The mask after each shift also drops the sign bits that
            // >> copies in.
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when there are no interfaces; that case is handled
            // as an empty list.
            for (NetworkInterface ni : interfaces == null ? Collections.<NetworkInterface>emptyList() : Collections.list(interfaces)) {
                // Down and loopback interfaces are skipped; IPv6 addresses are passed over, and
                // the first IPv4 address found wins.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        // Reached when no interface has a usable IPv4 address or listing them failed. The URL then
        // only works on the device itself.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
