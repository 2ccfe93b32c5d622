/*
 * Loads a whole file from the app's assets through the context held by MyApplication. The bytes
 * are collected in memory and decoded once with the platform default charset, and Windows line
 * endings become plain newlines. Any open or read failure is swallowed and reported to the caller
 * as null.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.util.IoUtils;

public class AssetUtils {

    /**
     * 读取assets目录下的文件内容
     *
     * @param fileName assets目录下的文件路径
     * @return 文件内容字符串，读取失败返回null
     */
    public static String readAssetAsString(String fileName) {
        Resources mResources = MyApplication.getContext().getResources();
        // 创建一个ByteArrayOutputStream对象，用于存储读取到的全部字节（读完后整体解码，
        // 跨1024字节块边界的多字节字符不会被拆开）
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        // 创建一个InputStream对象，用于读取assets文件
        InputStream in = null;
        // 创建一个byte数组，用于存储读取到的字节数据
        byte[] b = new byte[1024];
        // len holds the count returned by each read call, between 1 and 1024 inside the loop, so
        // only the fresh bytes of a short final chunk are copied out of b.
        int len;

        // 尝试读取assets文件
        try {
            // 打开assets中的文件
            in = mResources.getAssets().open(fileName);

            // 循环读取文件内容
            while (-1 != (len = in.read(b))) {
                // 将读取到的字节添加到结果中
                tmp.write(b, 0, len);
            }
        } catch (Exception e) {
            // 读取异常，返回null（而不是抛出异常）
            return null;
        } finally {
            // 无论成功与否都关闭assets文件
            IoUtils.closeQuietly(in);
        }

        // 将字节解码为字符串，把\r\n换行替换为\n后返回结果
        return tmp
                .toString()
                .replaceAll("\\r\\n", "\n");
    }
}
