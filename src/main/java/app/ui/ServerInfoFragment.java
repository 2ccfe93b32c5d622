/*
 * Shows the server's access address as text and as a QR code, the connected Wi-Fi SSID, and back
 * and start/stop buttons that act on the service through BaseServerFragment's static binder. State
 * changes, onResume and configuration changes pass an address to setAccessUrl, which trims it into
 * accessUrl and calls renderQrCode. That starts a worker thread: QrCodeLoader builds the bitmap,
 * QrBitmapPoster hands it to the UI thread, and QrBitmapApplier shows it only if it still matches
 * accessUrl, after fitQrCodeToParent sizes the view. Nothing shows until onViewCreated binds the
 * views.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlaren.tachograph.HttpServer.webserver.MainService;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.DisplayUtil;
import com.ixlaren.tachograph.ToolUtils.QrCodeUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import app.camera.SettingsManager;
import screen.FullScreenHelper;
import permission.PermissionListener;
import permission.PermissionRequest;
import app.server.BaseServerFragment;
import app.server.ServerBinder;
import app.theme.DayNightAware;
import service.ServerService;

public class ServerInfoFragment extends BaseServerFragment implements View.OnClickListener,
        DayNightAware {
    private TextView ipText;
    private TextView _ssidText;
    private Button startStopButton;
    private ImageButton backButton;
    private ImageView uploadImage;
    /**
     * Package-private so the static nested runnables below can read it through their fragment
     * reference.
     */
    ImageView qrCodeImage;
    /**
     * Content of the QR code currently on screen; null when none is shown, so renderQrCode knows
     * whether to hide or regenerate.
     */
    String lastQrContent = null;

    // 页面根布局，用于切换日夜配色
    private LinearLayout mainLayout;

    /**
     * 二维码边长（像素），按 120dp 换算。
     */
    private int qrSize = 0;

    /**
     * Set on the root layout in onCreateView; it absorbs taps on the page background and does
     * nothing with them.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Single listener for the back and start/stop buttons, which are told apart by view id.
     */
    private class ControlClickListener implements View.OnClickListener {
        private AppMainActivity activity;

        public ControlClickListener(AppMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Both buttons are assigned in onViewCreated before this listener is attached, so the
            // id comparisons here cannot see null fields.
            if (id == backButton.getId()) {
                AppMainActivity activity = BaseServerFragment.getMainActivity();
                if (activity == null) {
                    return;
                }

                // Unbinding happens only when bound; otherwise a toast is shown, but navigation
                // below still goes ahead.
                if (BaseServerFragment.isServiceBound()) {
                    unbindServer();
                } else {
                    Toast.makeText(activity, "Background service not bound!", Toast.LENGTH_SHORT).show();
                }

                activity.removeSettingsFragment(2);
                activity.replaceSettingsFragment(1);
                // Full-screen mode is applied again after the fragment swap.
                FullScreenHelper.getInstance().apply(activity);
            } else if (id == startStopButton.getId()) {
                ServerBinder binder = BaseServerFragment.getServerBinder();
                AppMainActivity activity = BaseServerFragment.getMainActivity();
                if (BaseServerFragment.isServiceBound() && binder != null) {
                    // Toggles on the current service state: a running server is stopped, any other
                    // state triggers start.
                    if (binder.getServiceState().isRunning()) {
                        binder.getController().stop();
                    } else {
                        binder.getController().start();
                    }
                } else {
                    if (activity != null) {
                        Toast.makeText(activity, "Background service not bound!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onServerStarted() {
        // The only place in this class that changes ipText's visibility.
        ipText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onServerStarting() {
    }

    /**
     * 在后台线程生成二维码位图，再回到主线程显示。
     */
    private static class QrCodeLoader implements Runnable {
        /**
         * Runs on the "HTTPServerQrCode" worker thread; the fragment and activity are held
         * explicitly because the class is static.
         */
        final ServerInfoFragment fragment;
        final String content;
        final int size;
        final AppMainActivity activity;

        QrCodeLoader(ServerInfoFragment fragment, String content, int size, AppMainActivity activity) {
            this.fragment = fragment;
            this.content = content;
            this.size = size;
            this.activity = activity;
        }

        @Override
        public void run() {
            // If encoding yields no bitmap the chain ends here and the view keeps its previous
            // state.
            Bitmap qr = QrCodeUtils.createQrCode(content, size);
            if (qr == null) {
                return;
            }
            // View work must happen on the UI thread, so the bitmap is passed there.
            activity.runOnUiThread(new QrBitmapPoster(this, qr));
        }
    }

    private static class QrBitmapPoster implements Runnable {
        final QrCodeLoader loader;
        final Bitmap bitmap;

        QrBitmapPoster(QrCodeLoader loader, Bitmap bitmap) {
            this.loader = loader;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            // With no view to show it, the bitmap is recycled at once to release its pixel memory.
            if (loader.fragment.qrCodeImage == null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                return;
            }

            // 通过控件的 post 再调整尺寸并设置位图
            loader.fragment.qrCodeImage.post(new QrBitmapApplier(this));
        }
    }

    private static class QrBitmapApplier implements Runnable {
        final QrBitmapPoster poster;

        QrBitmapApplier(QrBitmapPoster poster) {
            this.poster = poster;
        }

        @Override
        public void run() {
            // A code for an address that is no longer current is dropped.
            if (poster.loader.fragment.qrCodeImage == null || !poster.loader.content.equals(poster.loader.fragment.accessUrl)) {
                // Example: if the address changed from A to B while A was encoding, A's bitmap is
                // recycled here and B's loader does the update.
                if (!poster.bitmap.isRecycled()) {
                    poster.bitmap.recycle();
                }
                return;
            }
            // Sizing runs before the bitmap is set, so the image is drawn at the clamped size.
            poster.loader.fragment.fitQrCodeToParent();
            poster.loader.fragment.qrCodeImage.setImageBitmap(poster.bitmap);
            // Setting VISIBLE together with lastQrContent lets renderQrCode skip a rebuild for the
            // same address.
            poster.loader.fragment.qrCodeImage.setVisibility(View.VISIBLE);
            // Loaders are never cancelled, but only the one for the current address gets here.
            poster.loader.fragment.lastQrContent = poster.loader.content;
        }
    }

    /**
     * 描述二维码控件自身与向上逐层（最多 5 层）父布局的尺寸/边界/可见性，用于调试。
     */
    final String describeQrCodeView() {
        // Debug helper; it only reads view state and never changes it.
        if (qrCodeImage == null) {
            return "qrCodeImage=null";
        }
        StringBuilder sb = new StringBuilder();
        // getLeft/Top/Right/Bottom are relative to the view's own parent, not the screen.
        sb.append("bounds=[").append(qrCodeImage.getLeft()).append(",").append(qrCodeImage.getTop())
                .append(",").append(qrCodeImage.getRight()).append(",").append(qrCodeImage.getBottom()).append("]");
        sb.append(" size=").append(qrCodeImage.getWidth()).append("x").append(qrCodeImage.getHeight());
        sb.append(" vis=").append(qrCodeImage.getVisibility());
        sb.append(" alpha=").append(qrCodeImage.getAlpha());
        sb.append(" drawable=").append(qrCodeImage.getDrawable() == null ? "null" : "ok");
        // A non-null window token means the view is attached to a window.
        sb.append(" inWindow=").append(qrCodeImage.getWindowToken() != null);

        android.view.ViewParent parent = qrCodeImage.getParent();
        int depth = 0;
        // depth grows for every parent, View or not, so at most five levels are printed; a
        // non-View parent is skipped but still counted.
        while (parent != null && depth < 5) {
            if (parent instanceof android.view.View) {
                android.view.View pv = (android.view.View) parent;
                sb.append("\n  父").append(depth).append(": ").append(pv.getClass().getSimpleName());
                sb.append(" size=").append(pv.getWidth()).append("x").append(pv.getHeight());
                sb.append(" bounds=[").append(pv.getLeft()).append(",").append(pv.getTop())
                        .append(",").append(pv.getRight()).append(",").append(pv.getBottom()).append("]");
                sb.append(" vis=").append(pv.getVisibility());
            }
            parent = parent.getParent();
            depth++;
        }
        return sb.toString();
    }

    /**
     * 把二维码控件的尺寸限制在其父布局之内，并按 computeRightMargin 的结果向右偏移。
     */
    final void fitQrCodeToParent() {
        if (qrCodeImage == null) {
            return;
        }
        android.view.ViewParent parent = qrCodeImage.getParent();
        if (!(parent instanceof android.view.View)) {
            return;
        }
        android.view.View parentView = (android.view.View) parent;
        int containerWidth = parentView.getWidth();
        int containerHeight = parentView.getHeight();
        // Before the first layout the parent reports zero size, so this returns and relies on a
        // later posted call to run again.
        if (containerWidth <= 0 || containerHeight <= 0) {
            return;
        }

        // qrSize 尚未计算时按 120dp 换算
        if (qrSize <= 0) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Lazy fallback for when sizing runs before renderQrCode has set qrSize.
            qrSize = DisplayUtil.dpToPx(activity, 120.0F);
        }

        // 把二维码尺寸收敛到容器最小边长，避免控件比容器还大
        int minSide = Math.min(containerWidth, containerHeight);
        // Example: qrSize 240 in a 300x180 container gives minSide 180, so side is 180.
        int side = Math.min(qrSize, minSide);
        if (side < 1) {
            side = 1;
        }

        // 向右的偏移量
        int rightMargin = computeRightMargin(parentView);

        // 按 FrameLayout.LayoutParams 修改布局参数
        android.widget.FrameLayout.LayoutParams lp =
                (android.widget.FrameLayout.LayoutParams) qrCodeImage.getLayoutParams();
        // lp is cast to FrameLayout.LayoutParams, so the QR view is expected to sit in a
        // FrameLayout; other params types would throw ClassCastException.
        if (lp == null) {
            return;
        }
        // 尺寸与偏移没有变化时不重新布局
        if (lp.width == side && lp.height == side && lp.rightMargin == -rightMargin) {
            return;
        }
        // Example: side 180 and rightMargin 48 give a 180x180 view with rightMargin -48.
        lp.width = side;
        lp.height = side;
        // 负的右边距使二维码向右偏移
        lp.rightMargin = -rightMargin;
        qrCodeImage.setLayoutParams(lp);
    }

    /**
     * 计算二维码向右的偏移量：24dp，但不超过父布局右侧剩余的空间。
     */
    private int computeRightMargin(android.view.View parentView) {
        // Without an activity the dp conversion is impossible, so no offset is used.
        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        int baseOffset = DisplayUtil.dpToPx(activity, 24.0F);
        if (baseOffset <= 0) {
            return 0;
        }
        // 偏移量不超过容器右侧到其父布局右边界的空白宽度
        if (parentView.getParent() instanceof android.view.View) {
            // Both values are in the grandparent's coordinates, so this is the empty width to the
            // right of the container. Example: width 1080 and right 1060 give 20, which caps a 48
            // px offset to 20; a negative gap gives 0.
            int gap = ((android.view.View) parentView.getParent()).getWidth() - parentView.getRight();
            if (gap < baseOffset) {
                baseOffset = Math.max(0, gap);
            }
        }
        return baseOffset;
    }

    @Override
    protected void onServerStopping() {
    }

    @Override
    protected void onServerStopped() {
    }

    @Override
    protected void onServerError(String failedUrl) {
        final Activity activity = BaseServerFragment.getMainActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    @NonNull
    protected Set<String> getIntentActions() {
        return super.getIntentActions();
    }

    @Override
    @NonNull
    protected Class<MainService> getServiceClass() {
        return MainService.class;
    }
    /**
     * Request code for the write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_WRITESETTINGS = 100;

    //WRITE_SETTINGS
    private boolean canWriteSettings = false;
    /**
     * Settings.System.canWrite exists only from API 23, so below that the flag stays false.
     */
    private void checkWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View layout = inflater.inflate(R.layout.fragment_server, container, false);
        layout.setOnClickListener(this);
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the platform Fragment's private mChildFragmentManager to null after detach; if
            // that field is missing or not accessible, the exception is ignored and nothing
            // changes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 获取父布局
        mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);

        AppMainActivity activity = BaseServerFragment.getMainActivity();
        if (activity != null) {
            // Full-screen mode is applied only when the main activity is available.
            FullScreenHelper.getInstance().apply(activity);
        }
        // qrCodeImage must be bound before renderQrCode below, which returns while it is null.
        uploadImage = (ImageView) view.findViewById(R.id.uploadImage);
        qrCodeImage = (ImageView) view.findViewById(R.id.qrCodeImage);

        // 控件完成布局后再调整二维码尺寸
        qrCodeImage.post(new Runnable() {
            @Override
            public void run() {
                fitQrCodeToParent();
            }
        });
        // Uses the stored accessUrl; on a first creation it is empty, so nothing is generated
        // until onResume or a state change supplies an address.
        renderQrCode();
        ipText = (TextView) view.findViewById(R.id.ipText);
        _ssidText = (TextView) view.findViewById(R.id.ssid);
        // The SSID text opens system settings: the tethering screen when Wi-Fi is not connected,
        // otherwise the Wi-Fi list.
        _ssidText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //手机wifi 设置
                if (!isWifiConnected(getActivity())) {
                    //未连接
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Explicit component of the system settings app; if the device lacks it,
                    // ActivityNotFoundException is caught and the tap does nothing.
                    ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ire) {

                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Same launch pattern as above, aimed at the Wi-Fi settings screen.
                    ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ire) {
                    }
                }
            }
        });

        // 返回按钮与屏幕常亮
        TextView noteText = (TextView) view.findViewById(R.id.note);
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        startStopButton = (Button) view.findViewById(R.id.startStopButton);
        if (activity != null) {
            // Without an activity the buttons get no listener.
            ControlClickListener controlListener = this.new ControlClickListener(activity);
            backButton.setOnClickListener(controlListener);
            startStopButton.setOnClickListener(controlListener);

            // The keep-screen-on flag goes on the activity's window and is not cleared anywhere in
            // this class.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Runtime permission checks apply from API 23; the listener's callbacks are empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //1 建立请求
            PermissionRequest.with(getActivity())
                    .setPermissionListener(permissionListener)
                    .setTitle(R.string.app_permission_title)
                    .setDeniedTitle(R.string.app_permission_deny)
                    .setDeniedMessage(R.string.app_permission_deny_msg)
                    .setSettingButtonText(R.string.tedpermission_setting)
                    .setPermissions(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_WIFI_STATE

                    )
                    .check();
        }
        //WRITE_SETTINGS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(getActivity())) {
            // canWriteSettings becomes true only through checkWriteSettings after returning from
            // the settings screen; until then the user is sent to grant access.
            if (canWriteSettings) {
            } else {
                // Opens this app's own write-settings page; the result returns to onActivityResult
                // under REQUEST_CODE_WRITESETTINGS.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                try {
                    startActivityForResult(intent, REQUEST_CODE_WRITESETTINGS);
                } catch (ActivityNotFoundException mE) {
                    Toast.makeText(getActivity(), R.string.app_permission_deny_msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // 应用当前配置的日夜主题
        applyDayNightMode();
    }

    /**
     * 按当前日夜模式即时刷新本页配色。
     */
    @Override
    public void applyDayNightMode() {
        // Before onViewCreated mainLayout is null, so earlier calls are no-ops; onViewCreated
        // calls this again at its end.
        if (mainLayout == null) {
            return;
        }

        // Modes are compared case-insensitively; any value other than day, night or auto leaves
        // the colours unchanged.
        if ("day".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
            mainLayout.setBackgroundResource(R.drawable.popup_background);
            applyTextColor(mainLayout, R.color.blackColor);
        } else if ("night".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
            mainLayout.setBackgroundResource(R.drawable.popup_background_night);
            applyTextColor(mainLayout, R.color.whiteColor);
        } else if ("auto".equalsIgnoreCase(SettingsManager.getInstance().getDayNightMode())) {
            // In auto mode nothing changes below API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Configuration config = getContext().getResources().getConfiguration();
                // Only the night bits of uiMode are compared, so other uiMode flags do not affect
                // the choice.
                if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    mainLayout.setBackgroundResource(R.drawable.popup_background_night);
                    applyTextColor(mainLayout, R.color.whiteColor);
                } else {
                    mainLayout.setBackgroundResource(R.drawable.popup_background);
                    applyTextColor(mainLayout, R.color.blackColor);
                }
            }
        }
    }

    @Override
    protected void onServiceStateChanged(ServerBinder.ServiceState state) {
        // ipText shows the raw address, while setAccessUrl stores a trimmed copy for the QR code.
        ipText.setText(state.getAccessUrl());
        setAccessUrl(state.getAccessUrl());
        _ssidText.setText(state.getConnectWifiSsid());
    }

    /**
     * 记录访问网址（去掉首尾空白，null 视为空串）并刷新二维码。
     */
    private void setAccessUrl(String url) {
        accessUrl = (url == null) ? "" : url.trim();
        renderQrCode();
    }

    /**
     * 把 accessUrl 当前值反映到二维码控件：有可用网址时在后台生成二维码；
     * 暂无网址时，若之前显示过二维码则将控件置为 GONE。
     */
    private void renderQrCode() {
        if (qrCodeImage == null) {
            return;
        }
        // 没有可用网址：不生成二维码，隐藏之前显示的二维码
        if (accessUrl == null || accessUrl.isEmpty() || ServerService.INITIALIZING.equals(accessUrl)) {
            // An empty or INITIALIZING address counts as none. The view is hidden only if a code
            // was shown, and clearing lastQrContent makes the next real address regenerate.
            if (lastQrContent != null) {
                qrCodeImage.setVisibility(View.GONE);
                lastQrContent = null;
            }
            return;
        }

        // 同一网址且二维码已显示时无需重新生成
        if (accessUrl.equals(lastQrContent) && qrCodeImage.getVisibility() == View.VISIBLE) {
            // Regenerates when the address differs or the view is not visible, for example after
            // it was hidden.
            return;
        }
        final String content = accessUrl;
        AppMainActivity activity = getMainActivity();
        if (activity == null) {
            return;
        }

        // 二维码边长按 120dp 换算成像素
        qrSize = DisplayUtil.dpToPx(activity, 120.0F);
        // Each new address starts its own thread; older threads are not stopped, but
        // QrBitmapApplier discards their results.
        new Thread(new QrCodeLoader(this, content, qrSize, activity), "HTTPServerQrCode").start();
    }



    /**
     * Never null once set through setAccessUrl; read on the UI thread by QrBitmapApplier for its
     * staleness check.
     */
    private String accessUrl = "";

    /**
     * 取当前最新的访问网址：优先由后台服务状态提供，否则回退到 ipText 已显示的值。
     */
    private String currentAccessUrl() {
        // Any failure while reading the service state is ignored, so the method falls back to the
        // displayed text.
        try {
            ServerBinder binder = BaseServerFragment.getServerBinder();
            if (binder != null) {
                ServerBinder.ServiceState state = binder.getServiceState();
                if (state != null) {
                    String url = state.getAccessUrl();
                    // A value made only of spaces, or the INITIALIZING marker, counts as missing.
                    if (url != null && !url.trim().isEmpty() && !ServerService.INITIALIZING.equals(url)) {
                        return url.trim();
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // The fallback is whatever ipText last showed, trimmed here because ipText holds the raw
        // value.
        if (ipText != null && ipText.getText() != null) {
            String cached = ipText.getText().toString().trim();
            if (!cached.isEmpty() && !ServerService.INITIALIZING.equals(cached)) {
                return cached;
            }
        }

        // An empty result makes renderQrCode hide any code that is shown.
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();

        // 用最新网址刷新二维码，并刷新 SSID 显示
        setAccessUrl(currentAccessUrl());

        ServerBinder binder = BaseServerFragment.getServerBinder();
        if (binder == null) {
            return;
        }

        if (null != _ssidText) {
            // Refreshes the SSID only once a binder exists; without one onResume ends after the QR
            // refresh.
            _ssidText.setText(binder.getServiceState().getConnectWifiSsid());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_WRITESETTINGS) {
            // Rechecks on the main thread 500 ms later and ignores resultCode; the permission is
            // read from the system instead.
            new Handler(Looper.getMainLooper()).postDelayed(() -> checkWriteSettings(), 500);
        }
    }

    /**
     * Both callbacks are empty, so the page behaves the same whether the permissions are granted
     * or denied.
     */
    PermissionListener permissionListener = new PermissionListener() {

        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
        }

    };

    //检查手机是否已连接 WiFi
    public boolean isWifiConnected(Context context) {
        // Returns false for a null context or when no Wi-Fi NetworkInfo exists; otherwise Wi-Fi
        // must be both available and connected.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isAvailable() & mWiFiNetworkInfo.isConnected();
            }
        }
        return false;
    }


    /**
     * 屏幕配置变化（如横竖旋转）时，按新尺寸重新调整二维码，
     * 并用最新网址刷新二维码。
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (qrCodeImage != null) {
            // Posting defers the fit to a later turn of the UI message queue instead of reading
            // parent sizes immediately.
            qrCodeImage.post(new Runnable() {
                @Override
                public void run() {
                    fitQrCodeToParent();
                }
            });
        }
        // 以最新网址刷新二维码
        setAccessUrl(currentAccessUrl());
    }
}
