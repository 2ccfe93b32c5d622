/*
 * Runs one permission request at a time through a chained builder. with() creates it, the setters
 * fill it in, and check() either answers at once or hands the request to RequestActivity. The
 * hand-off goes through the static pending field: check stores the request, and the activity takes
 * it and clears it in onCreate. The activity always calls finish before it invokes the listener,
 * so the callback runs after the transparent screen has been asked to close.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请: 已有全部权限时直接回调 onPermissionGranted; 否则打开一个透明的
 * PermissionRequest.RequestActivity 向系统申请, 仍被拒绝时弹出说明框(可去系统设置), 再回调 onPermissionDenied.
 * WRITE_SETTINGS 不能在运行时申请, 只检查 Settings.System.canWrite.
 */
public class PermissionRequest {
    /**
     * Set by check and cleared by RequestActivity.onCreate. A second check before the activity
     * starts replaces the first request, and that first request never gets a callback.
     */
    private static PermissionRequest pending;

    private final Context context;
    private PermissionListener listener;
    /**
     * The default is empty, so a request with no permissions goes straight to onPermissionGranted.
     */
    private String[] permissions = new String[0];
    /**
     * String resource ids. 0 means unset and selects the fallback in finishWith.
     */
    private int title, deniedTitle, deniedMessage, settingButtonText;

    private PermissionRequest(Context context) {
        this.context = context;
    }

    public static PermissionRequest with(Context context) {
        return new PermissionRequest(context);
    }

    public PermissionRequest setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionRequest setTitle(int title) {
        this.title = title;
        return this;
    }

    public PermissionRequest setDeniedTitle(int deniedTitle) {
        this.deniedTitle = deniedTitle;
        return this;
    }

    public PermissionRequest setDeniedMessage(int deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public PermissionRequest setSettingButtonText(int settingButtonText) {
        this.settingButtonText = settingButtonText;
        return this;
    }

    public PermissionRequest setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        List<String> denied = deniedPermissions(context, permissions);
        if (denied.isEmpty()) {
            if (listener != null) listener.onPermissionGranted();
            return;
        }
        // The activity reads this static field in onCreate, so it must be set before
        // startActivity.
        pending = this;
        Intent intent = new Intent(context, RequestActivity.class);
        // Starting an activity from a non-Activity context (for example the application) needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the permissions not currently held, in the order given. It is used both before
     * asking and after the system answers.
     */
    private static List<String> deniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // WRITE_SETTINGS has no runtime grant, so its state comes from
            // Settings.System.canWrite instead of checkSelfPermission.
            boolean granted = Manifest.permission.WRITE_SETTINGS.equals(permission)
                    ? Settings.System.canWrite(context)
                    : context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) denied.add(permission);
        }
        return denied;
    }

    /** 透明的申请界面, 只在申请期间存在 */
    public static class RequestActivity extends Activity {
        private PermissionRequest request;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Takes the request and clears the static field at once, so a later onCreate does not
            // reuse it.
            request = pending;
            pending = null;
            // With no pending request (for example when the activity is created again) there is
            // nothing to ask for, so it just closes.
            if (request == null) {
                finish();
                return;
            }
            List<String> runtime = deniedPermissions(this, request.permissions);
            // WRITE_SETTINGS cannot be passed to requestPermissions, so only the runtime
            // permissions are asked for.
            runtime.remove(Manifest.permission.WRITE_SETTINGS);
            if (runtime.isEmpty()) {
                // Only WRITE_SETTINGS is missing, so there is no system prompt and the result goes
                // straight to finishWith.
                finishWith(deniedPermissions(this, request.permissions));
            } else {
                requestPermissions(runtime.toArray(new String[0]), 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Checks the full list again instead of reading grantResults, so a still-missing
            // WRITE_SETTINGS also counts as denied.
            finishWith(deniedPermissions(this, request.permissions));
        }

        private void finishWith(List<String> denied) {
            if (denied.isEmpty()) {
                finish();
                if (request.listener != null) request.listener.onPermissionGranted();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(request.deniedTitle != 0 ? request.deniedTitle : request.title)
                    .setMessage(request.deniedMessage != 0 ? getString(request.deniedMessage) : denied.toString())
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(dialog -> {
                        finish();
                        if (request.listener != null) request.listener.onPermissionDenied(denied);
                    });
            if (request.settingButtonText != 0) {
                // The button is only added when a text resource is set. It opens this app's
                // details page in system settings.
                builder.setPositiveButton(request.settingButtonText, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))));
            }
            builder.show();
        }
    }
}
