/*
 * Adds the size of the movies storage folder to the card's free space. It then posts the total,
 * wrapped in a ResultRunnable, to the fragment's delayHandler. snapshot is the refresh counter
 * passed in at creation, which ResultRunnable compares to discard results from older refreshes.
 */
package app.ui;

import android.os.Environment;

import com.ixlaren.tachograph.ToolUtils.DeviceUtils;
import com.ixlaren.tachograph.ToolUtils.FileSizeUtils;

import java.io.File;
import java.math.BigInteger;

/**
 * 计算录像目录大小与存储卡剩余空间之和
 */
class FreeSpaceTask implements Runnable {
    final int snapshot;
    final SettingsFragment outer;

    FreeSpaceTask(SettingsFragment outer, int snapshot) {
        this.outer = outer;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        BigInteger freeSpace = FileSizeUtils.getFolderSize(new File(DeviceUtils.getStorageDir(Environment.DIRECTORY_MOVIES))).add(BigInteger.valueOf(FileSizeUtils.getTfFreeSpace()));
        outer.delayHandler.post(new ResultRunnable(this, freeSpace));
    }
}
