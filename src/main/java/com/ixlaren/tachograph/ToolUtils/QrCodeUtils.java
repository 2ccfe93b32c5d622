/*
 * Encodes text into a square QR code bitmap with ZXing, black on white unless colors are given.
 * Blank text, a non-positive size, or any encoding or bitmap error gives null instead of an
 * exception.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeUtils {
    public static Bitmap createQrCode(String content, int size) {
        return createQrCodeWithColor(content, size, Color.BLACK, Color.WHITE);
    }

    public static Bitmap createQrCodeWithColor(String content, int size, int foregroundColor, int backgroundColor) {
        if (content == null || content.trim().isEmpty() || size <= 0) {
            return null;
        }

        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Sets medium error correction, UTF-8 so non-ASCII text survives, and a one-module
            // quiet zone in place of ZXing's default of four.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // Dimensions are read back from the matrix because ZXing enlarges it when size is
            // smaller than the code needs, so the bitmap can be wider than requested.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? foregroundColor : backgroundColor;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
