/*
 * Gathers storage figures for recording: folder sizes, free space on external storage or a
 * removable volume, and fixed paths chosen by whether the code runs on Android. getFolderSize runs
 * a bounded recursive sum on a separate thread and gives up after a timeout.
 * adjustMaxSpaceAvailable combines that size with getTfFreeSpace to lower the recording space
 * limit held by SettingsManager when the volume can't hold it.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.os.Environment;
import android.os.StatFs;

import app.camera.SettingsManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FileSizeUtils {


    /**
     * 递归求取目录中所有文件的总大小（字节）
     *
     * @param dir 目录路径
     * @return 总大小，目录无法列出时返回0
     */
    public static long getDirectorySize(String dir) {
        File dirFile = new File(dir);
        File[] files = dirFile.listFiles();
        long size = 0;
        // listFiles returns null for a path that is not a directory or can't be read, so a plain
        // file path also gives 0. Subdirectories are followed without depth or link limits; for
        // example, 100 bytes of files plus a subfolder holding 50 gives 150.
        if (files == null)
            return 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                size = size + getDirectorySize(files[i].getAbsolutePath());
            } else {
                size = size + files[i].length();
            }
        }

        return size;
    }


    public static BigInteger getFolderSize(File folder) {
        return getFolderSizeWithTimeout(folder, 4500); // 4.5秒超时
    }

    public static BigInteger getFolderSizeWithTimeout(File folder, long timeoutMillis) {
        // 基础校验
        if (folder == null || !folder.exists()) {
            return BigInteger.ZERO;
        }

        // 检查文件夹读取权限
        if (!folder.canRead()) {
            return BigInteger.ZERO;
        }

        // 检查路径有效性
        try {
            // The canonical path is discarded; the call only serves to turn a path that can't be
            // resolved into a zero result.
            folder.getCanonicalPath();
        } catch (IOException e) {
            return BigInteger.ZERO;
        }

        // A new single-thread executor per call keeps the walk off the calling thread, so get can
        // stop waiting after timeoutMillis, and shutdownNow in finally releases that thread on
        // every path. A timeout, interruption or exception yields zero, never a partial sum.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<BigInteger> future = executor.submit(new Callable<BigInteger>() {
            @Override
            public BigInteger call() {
                return sumFileSizes(folder, 0);
            }
        });

        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker, and sumFileSizes checks that flag before each
            // entry, so an abandoned walk stops soon after.
            future.cancel(true);
            return BigInteger.ZERO;
        } catch (InterruptedException | ExecutionException e) {
            return BigInteger.ZERO;
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * The root call uses depth 0, and a folder reached at depth 21 or deeper adds nothing. Entries
     * that isSymbolicLink reports are neither counted nor followed.
     */
    private static BigInteger sumFileSizes(File folder, int recursionDepth) {
        // 限制最大递归深度
        final int MAX_DEPTH = 20;
        if (recursionDepth > MAX_DEPTH) {
            return BigInteger.ZERO;
        }

        // 检查是否为符号链接
        if (isSymbolicLink(folder)) {
            return BigInteger.ZERO;
        }

        BigInteger size = BigInteger.ZERO;
        File[] files;
        try {
            files = folder.listFiles();
        } catch (SecurityException e) {
            return BigInteger.ZERO;
        }

        if (files == null) {
            return size;
        }

        for (File file : files) {
            // 检查线程中断状态
            if (Thread.currentThread().isInterrupted()) {
                return size;
            }

            try {
                // 跳过符号链接
                if (isSymbolicLink(file)) {
                    continue;
                }

                if (file.isDirectory()) {
                    size = size.add(sumFileSizes(file, recursionDepth + 1));
                } else {
                    long length = file.length();
                    if (length > 0) {  // 跳过0字节文件
                        size = size.add(BigInteger.valueOf(length));
                    }
                }
            } catch (SecurityException e) {
                // 无权限访问文件，跳过
            }
        }

        return size;
    }

    public static boolean isAndroidRuntime() {
        String runtimeName = System.getProperty("java.runtime.name");
        return runtimeName.equals("Android Runtime");
    }

    /**
     * On Android these roots are fixed paths under /sdcard; elsewhere the working directory or the
     * HOME variable is used.
     */
    public static String getFlowPilotRoot() {
        if (FileSizeUtils.isAndroidRuntime()) {
            return "/sdcard/flowpilot/";
        } else {
            return Paths.get(System.getProperty("user.dir")).toString();
        }
    }

    public static String getFlowdriveDir() {
        if (FileSizeUtils.isAndroidRuntime()) {
            return "/sdcard/flowpilot/.flowdrive";
        } else {
            return System.getenv("HOME") + "/.flowdrive";
        }
    }

    public static String getModelDir() {
        return DeviceUtils.getStorageFilePath(Environment.DIRECTORY_DOWNLOADS, "supercombo");
    }

    public static long getSDFreeSpace() {
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }

    /**
     * Returns 0 when primary external storage is not mounted, and the primary storage's free space
     * when DeviceUtils finds no removable volume path. Otherwise it returns available blocks times
     * block size from StatFs; for example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000
     * bytes. A StatFs failure leaves 0.
     */
    public static long getTfFreeSpace() {
        long freeBytes = 0;
        if (!isSdCardMounted()) {
            return freeBytes;
        }
        String sdCard = DeviceUtils.getVolumePath(MyApplication.getContext(), true);
        if (sdCard == null) {
            return getSDFreeSpace();
        }
        StatFs fs;
        try {
            fs = new StatFs(sdCard);
            long availableBlocks = fs.getAvailableBlocksLong();
            freeBytes = fs.getBlockSizeLong() * availableBlocks;
        } catch (Exception e) {
            // 无法获取存储信息时返回0
        }

        return freeBytes;
    }

    public static String getVideoStorageDir() {
        return getFlowdriveDir() + "/media/0/videos";
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Compares canonical and absolute paths, so any path whose resolved form differs counts, not
     * only links; one containing '..' segments is an example. An IOException also counts, which
     * makes the walk skip the entry.
     */
    private static boolean isSymbolicLink(File file) {
        try {
            String canonicalPath = file.getCanonicalPath();
            String absolutePath = file.getAbsolutePath();
            return !canonicalPath.equals(absolutePath);
        } catch (IOException e) {
            return true; // 安全起见，假设是符号链接以避免处理
        }
    }

    public static void adjustMaxSpaceAvailable(){
        // The movies folder's current size is added to the volume's free space, so the budget
        // covers both what recordings already hold and what is still free. If the size walk times
        // out, it contributes zero.
        BigInteger folderSize = getFolderSize(new File(DeviceUtils.getStorageDir(Environment.DIRECTORY_MOVIES)));
        BigInteger freeSpace = folderSize.add(BigInteger.valueOf(getTfFreeSpace()));
        if ("other".equals(SettingsManager.getInstance().getMaxSpaceAvailable())) {
            if (freeSpace.compareTo(SettingsManager.getInstance().getMaxSpaceAvailableInByte())< 0) {
                // The custom limit becomes the whole number of SPACE_1GB units that fit, rounded
                // down by divide; for example, a total of 10.7 units is stored as 10.
                BigInteger freeSpaceInGb = freeSpace.divide(SettingsManager.SPACE_1GB);
                SettingsManager.getInstance().setMaxCustomSpaceAvailable(freeSpaceInGb.intValue());
            }
        }else {
            // 逐级降低最大可用空间设置，直到不超过实际可用空间或降至最小档位
            while (freeSpace.compareTo(SettingsManager.getInstance().getMaxSpaceAvailableInByte()) < 0) {

                // Each pass lowers a preset by one step along 64GB, 16GB, 8GB, 4GB, 2GB, 1GB,
                // 500MB and re-reads the limit in bytes. It stops once the limit fits in the
                // total, or at 500MB. If each preset's byte limit matches its label, a total of 5
                // GB moves 64GB to 16GB, then 8GB, then 4GB.
                if ("500MB".equals(SettingsManager.getInstance().getMaxSpaceAvailable())) {
                    break;
                }
                if ("64GB".equals(SettingsManager.getInstance().getMaxSpaceAvailable())) {
                    SettingsManager.getInstance().setMaxSpaceAvailable("16GB");
                    continue;
                }
                if ("16GB".equals(SettingsManager.getInstance().getMaxSpaceAvailable())) {
                    SettingsManager.getInstance().setMaxSpaceAvailable("8GB");
                    continue;
                }
                if ("8GB".equals(SettingsManager.getInstance().getMaxSpaceAvailable())) {
                    SettingsManager.getInstance().setMaxSpaceAvailable("4GB");
                    continue;
                }
                if ("4GB".equals(SettingsManager.getInstance().getMaxSpaceAvailable())) {
                    SettingsManager.getInstance().setMaxSpaceAvailable("2GB");
                    continue;
                }
                if ("2GB".equals(SettingsManager.getInstance().getMaxSpaceAvailable())) {
                    SettingsManager.getInstance().setMaxSpaceAvailable("1GB");
                    continue;
                }
                if ("1GB".equals(SettingsManager.getInstance().getMaxSpaceAvailable())) {
                    SettingsManager.getInstance().setMaxSpaceAvailable("500MB");
                }
            }
        }
    }
}
