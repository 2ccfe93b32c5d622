/*
 * Callback that reports whether all requested permissions ended up granted.
 */
package permission;

import java.util.List;

/**
 * 权限申请结果
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
