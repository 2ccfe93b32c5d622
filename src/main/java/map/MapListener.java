package map;

/**
 * 录像事件监听 (recorder.EventManager 回调): 存储占用变化与出错
 */
public interface MapListener {
    void onStorageUpdated(int space, boolean bySDK);

    void onError(Exception e);
}
