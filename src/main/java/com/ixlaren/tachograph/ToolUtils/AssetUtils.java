package com.ixlaren.tachograph.ToolUtils;

import android.content.res.Resources;

import java.io.InputStream;

public class AssetUtils {

    /**
     * 读取assets目录下的文件内容
     *
     * @param fileName assets目录下的文件路径
     * @return 文件内容字符串，读取失败返回null
     */
    public static String readAssetAsString(String fileName) {
        // Returns null if the asset cannot be opened or read. CRLF pairs become LF, while a lone
        // CR is kept as is.
        Resources mResources = MyApplication.getContext().getResources();
        // 创建一个StringBuilder对象，用于存储读取到的字符串数据
        StringBuilder tmp = new StringBuilder();
        // 创建一个InputStream对象，用于读取assets文件
        InputStream in;
        // 创建一个byte数组，用于存储读取到的字节数据
        byte[] b = new byte[1024];
        int len;

        // 尝试读取assets文件
        try {
            // 打开assets中的文件
            in = mResources.getAssets().open(fileName);

            // 循环读取文件内容
            while (-1 != (len = in.read(b))) {
                // 将读取到的字节转换为字符串并添加到结果中
                tmp.append(new String(b, 0, len));
            }
        } catch (Exception e) {
            // 读取异常，返回null（而不是抛出异常）
            return null;
        }

        // 将\r\n换行替换为\n后返回结果
        return tmp
                .toString()
                .replaceAll("\\r\\n", "\n");
    }
}
