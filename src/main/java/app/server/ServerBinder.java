/*
 * A plain holder that the service hands out as its binder. The page casts the binder back, then
 * reads the state or drives the server through the two interfaces given at construction.
 */
package app.server;

import android.os.Binder;

/**
 * What a bound server service hands to its page: the state to show and the start/stop control.
 */
public class ServerBinder extends Binder {
    private final ServiceState serviceState;
    private final Controller controller;

    /**
     * Both arguments are stored as given; nothing here checks them for null.
     */
    public ServerBinder(ServiceState serviceState, Controller controller) {
        this.serviceState = serviceState;
        this.controller = controller;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public Controller getController() {
        return controller;
    }

    public interface ServiceState {
        boolean isRunning();

        /**
         * The address to open in a browser, or "Initializing" while it is not known.
         */
        String getAccessUrl();

        /**
         * The SSID of the connected Wi-Fi, or an empty string when there is none.
         */
        String getConnectWifiSsid();
    }

    public interface Controller {
        void start();

        void stop();
    }
}
