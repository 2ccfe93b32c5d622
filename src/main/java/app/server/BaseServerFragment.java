/*
 * Ties a group of server pages to one bound service and to its broadcasts. The first page to start
 * binds through the application context and records its own connection in static fields. Later
 * pages reuse that binding, and only that page's destruction or an explicit unbindServer call ends
 * it. Each started page registers its own receiver, turns each heard action into the matching
 * hook, then reports the binder's current state. The binder arrives later in onServiceConnected,
 * so getServerBinder stays null between binding and connection.
 */
package app.server;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.ixlaren.tachograph.TachographUI.AppMainActivity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.ui.ThemedFragment;
import service.ServerService;

/**
 * A page of a server service. From onStart it stays bound to the service (which starts the
 * server) until unbindServer() or its destruction, and while started it hears the service's
 * broadcasts and passes them to the hooks. The binding is kept statically: one page at a time.
 */
public abstract class BaseServerFragment extends ThemedFragment {
    /**
     * Weak, so holding the last attached activity in a static field does not keep it from being
     * collected; the getter returns null once it is gone.
     */
    private static WeakReference<AppMainActivity> mainActivity = new WeakReference<>(null);
    private static Context boundContext;
    /**
     * Non-null exactly while a binding made by onStart is in place. It holds the connection of the
     * page that made the binding, which is how onDestroy knows whether that page owns it.
     */
    private static ServiceConnection boundConnection;
    private static ServerBinder serverBinder;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serverBinder = (ServerBinder) service;
            // The binder is kept even when the page has no view, but the hooks only run while the
            // view exists.
            if (serverBinder != null && getView() != null) {
                // A server already running at connection time gets the started hook here, before
                // the state report, in the same order a broadcast produces.
                if (serverBinder.getServiceState().isRunning()) {
                    onServerStarted();
                }
                onServiceStateChanged(serverBinder.getServiceState());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service goes away unexpectedly; a deliberate unbind
            // clears the field in unbindServer instead.
            serverBinder = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ServerService.ACTION_STARTING.equals(action)) {
                onServerStarting();
            } else if (ServerService.ACTION_STARTED.equals(action)) {
                onServerStarted();
            } else if (ServerService.ACTION_STOPPING.equals(action)) {
                onServerStopping();
            } else if (ServerService.ACTION_STOPPED.equals(action)) {
                onServerStopped();
            } else if (ServerService.ACTION_ERROR.equals(action)) {
                onServerError(intent.getStringExtra(ServerService.EXTRA_FAILED_URL));
            }
            // Every heard action ends with a state report once the binder is connected, including
            // extra actions a subclass adds to getIntentActions.
            if (serverBinder != null) {
                onServiceStateChanged(serverBinder.getServiceState());
            }
        }
    };

    /**
     * The main activity this page was last attached to, or null.
     */
    public static AppMainActivity getMainActivity() {
        return mainActivity.get();
    }

    public static boolean isServiceBound() {
        return boundConnection != null;
    }

    /**
     * The binder of the bound service, or null until it is connected.
     */
    public static ServerBinder getServerBinder() {
        return serverBinder;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppMainActivity) {
            mainActivity = new WeakReference<>((AppMainActivity) context);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        for (String action : getIntentActions()) {
            filter.addAction(action);
        }
        Context context = getActivity();
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Only one binding exists at a time: a page starting while another page's binding is live
        // just uses that binding.
        if (boundConnection == null) {
            // The application context keeps the binding beyond this activity.
            Context appContext = context.getApplicationContext();
            // If bindService returns false, nothing is recorded, so the next onStart of any page
            // tries again.
            if (appContext.bindService(new Intent(appContext, getServiceClass()), connection, Context.BIND_AUTO_CREATE)) {
                boundContext = appContext;
                boundConnection = connection;
            }
        }
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A page that did not make the binding leaves it alone when destroyed.
        if (boundConnection == connection) {
            unbindServer();
        }
        super.onDestroy();
    }

    /**
     * Ends the binding; the service stops its server once no page is bound.
     */
    protected void unbindServer() {
        if (boundConnection == null) {
            return;
        }
        // All static fields are cleared together, so isServiceBound turns false and the next
        // onStart binds afresh.
        boundContext.unbindService(boundConnection);
        boundConnection = null;
        boundContext = null;
        serverBinder = null;
    }

    protected void onServerStarting() {
    }

    protected void onServerStarted() {
    }

    protected void onServerStopping() {
    }

    protected void onServerStopped() {
    }

    /**
     * @param failedUrl the address that could not be served
     */
    protected void onServerError(String failedUrl) {
    }

    protected void onServiceStateChanged(ServerBinder.ServiceState state) {
    }

    /**
     * The broadcast actions this page hears while started.
     */
    protected Set<String> getIntentActions() {
        // Returns a new set on each call; a subclass may override it to add actions, which then
        // only produce a state report.
        return new HashSet<>(Arrays.asList(ServerService.ACTION_STARTING, ServerService.ACTION_STARTED,
                ServerService.ACTION_STOPPING, ServerService.ACTION_STOPPED, ServerService.ACTION_ERROR));
    }

    protected abstract Class<? extends ServerService> getServiceClass();
}
