/*
 * Lets a background component drive recording: read context and state, start, stop or pause, then
 * resume.
 */
package controller;

import android.content.Context;

/**
 * 后台服务(PowerListenerService)控制主界面录像的回调, 由 AppMainActivity 实现
 */
public interface RecordController {
    Context getContext();

    boolean isRecording();

    void startRecording();

    /**
     * @param stop true: 停止后不再恢复; false: 暂停, 解锁后 resumeRecording 可恢复
     */
    void stopRecording(boolean stop);

    void resumeRecording();
}
