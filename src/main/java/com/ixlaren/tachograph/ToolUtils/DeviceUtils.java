/*
 * Device queries. Screen size is read once when the class loads, public storage directories are
 * created on demand, and there are lookups for storage volume roots and installed packages.
 * getStorageFilePath builds on getStorageDir, so asking for a file path also creates its folder.
 * The other methods stand alone and take a Context only where a system service is needed.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public class DeviceUtils {

    /** 屏幕像素尺寸, 相机对焦区域换算用 */
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    /**
     * Like screenWidth, this is read from Resources.getSystem() when the class loads. It keeps the
     * orientation in effect then and is not refreshed after a rotation.
     */
    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    /**
     * 公共存储目录(Movies、Pictures、Documents 等)下的目录路径, 不存在时创建
     */
    public static String getStorageDir(String name) {
        File dir = Environment.getExternalStoragePublicDirectory(name);
        // mkdirs returns false when the directory already exists, so its result is not checked and
        // the path is returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 公共存储目录 envDir 下名为 name 的文件路径
     */
    public static String getStorageFilePath(String envDir, String name) {
        return new File(getStorageDir(envDir), name).getAbsolutePath();
    }

    /**
     * 可移除(removable 为 true)或内置存储卷的根路径, 没有时返回 null
     */
    public static String getVolumePath(Context context, boolean removable) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // StorageVolume.getDirectory needs API 30 (R). Older devices therefore always get null, as
        // does a missing StorageManager.
        if (storageManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            // The first volume whose removable flag matches and that has a directory wins. Volumes
            // without a directory, such as unmounted ones, are skipped.
            if (volume.isRemovable() == removable && volume.getDirectory() != null) {
                return volume.getDirectory().getAbsolutePath();
            }
        }
        return null;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only whether the package is present. NameNotFoundException is the
            // not-installed signal, and any other exception still propagates.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
