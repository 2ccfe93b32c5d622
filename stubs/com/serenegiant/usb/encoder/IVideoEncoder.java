/*
 * Stand-in for com.serenegiant.usb.encoder.IVideoEncoder (UVCCamera is not served here):
 * the encoder type that CameraViewInterface.setVideoEncoder takes; CameraView records through
 * recorder.EventManager and ignores it.
 */
package com.serenegiant.usb.encoder;

public interface IVideoEncoder {
}
