package files;

/**
 * 录像文件的变化: recorder.EventManager 在每段录像写完(或失败)后通知它的监听者
 */
public interface FileListener {

    /**
     * 一段录像写完, 存储占用变了
     *
     * @param space 这段录像的大小(MB)
     * @param bySDK true 表示 MediaMuxer 正常收尾; false 表示文件没有收尾, 要靠索引修复
     */
    void onStorageUpdated(int space, boolean bySDK);

    /** 录像无法开始或中途出错 */
    void onError(Exception e);
}
