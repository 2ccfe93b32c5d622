/*
 * Stand-in for com.serenegiant.usb.widget.CameraViewInterface (UVCCamera is not served here):
 * the members CameraView overrides. The framework does the work: CameraView is a GLSurfaceView
 * and its surface comes from its own SurfaceTexture.
 */
package com.serenegiant.usb.widget;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.serenegiant.usb.encoder.IVideoEncoder;

public interface CameraViewInterface {

    interface Callback {
    }

    void setAspectRatio(int width, int height);

    void setAspectRatio(double aspectRatio);

    double getAspectRatio();

    void setCallback(Callback callback);

    SurfaceTexture getSurfaceTexture();

    Surface getSurface();

    boolean hasSurface();

    void setVideoEncoder(IVideoEncoder encoder);

    Bitmap captureStillImage(int width, int height);
}
