/*
 * Scales a bitmap to an exact width and height with filtering, so the aspect ratio is not kept. A
 * null source gives null instead of throwing.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * 缩放图片到指定宽高
     */
    public static Bitmap scaleBitmap(Bitmap origin, int width, int height) {
        if (origin == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(origin, width, height, true);
    }
}
