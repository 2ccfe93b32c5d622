/*
 * Helpers over the legacy android.hardware.Camera API. One picks the size closest to a target, one
 * lists camera ids, and one tells whether an id faces the front. The size choice is an instance
 * method generic over Camera.Size. The other two are static and ask Camera for the count directly.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils<T extends Camera.Size> {

    /**
     * 选出与 width x height 最接近的尺寸: 宽高相同时直接返回, 否则取面积差最小的一个
     */
    public T chooseBestSize(List<T> sizes, int width, int height) {
        // Stays null when sizes is empty, so an empty list gives null.
        T best = null;
        long bestDiff = Long.MAX_VALUE;
        for (T size : sizes) {
            if (size.width == width && size.height == height) {
                return size;
            }
            // Areas are compared as long so that large sizes cannot overflow int. For a 1920x1080
            // target, 1280x720 differs by 1152000 and 2560x1440 by 1612800, so 1280x720 is chosen.
            long diff = Math.abs((long) size.width * size.height - (long) width * height);
            // The strict less-than keeps the earliest size when two differences are equal.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    public static List<Integer> getCameraIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            ids.add(i);
        }
        return ids;
    }

    public static boolean isFrontCamera(Context context, int cameraId) {
        // An id out of range returns false instead of reaching getCameraInfo.
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
