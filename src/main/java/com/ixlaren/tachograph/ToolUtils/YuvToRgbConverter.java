/*
 * Turns one frame of YUV bytes into an ARGB_8888 Bitmap with the RenderScript YUV-to-RGB
 * intrinsic. The constructor creates the RenderScript context and the script. The first convert
 * call builds a one-dimensional U8 input allocation sized to data.length and a width-by-height
 * RGBA output allocation. Every later call reuses them, copying the new bytes in, running the
 * script over the output and copying the result into a freshly created bitmap.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

/**
 * Because the allocations keep the sizes from the first call, every call on one instance must pass
 * the same data length, width and height. Calls must not overlap, since they share the same input
 * and output buffers.
 */
public class YuvToRgbConverter {
    // 私有成员变量：RenderScript实例，用于处理高性能计算任务
    private RenderScript renderScript;
    // YUV转RGB的脚本容器
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    // 输入数据的内存分配器（YUV格式数据）
    private Allocation inputAllocation;
    // 输出数据的内存分配器（RGB位图）
    private Allocation outputAllocation;
    // 输入数据的类型构造器（用于定义YUV数据格式）
    private Type.Builder inputTypeBuilder;
    // 输出数据的类型构造器（用于定义RGB数据格式）
    private Type.Builder outputTypeBuilder;


    // 构造方法：初始化RenderScript实例和YUV转RGB脚本容器
    public YuvToRgbConverter(Context context) {
        // 创建RenderScript实例，绑定到当前应用的上下文
        renderScript = RenderScript.create(context);
        // 创建YUV转RGB的脚本容器，指定输出元素类型为U8_4（32位，每个像素4字节）
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    // 核心转换方法：将YUV数据转换为Bitmap
    public Bitmap convert(byte[] data, int width, int height) {
        // 如果输入数据的类型构造器未初始化，则进行初始化
        if (inputTypeBuilder == null) {
            // 初始化输入数据的类型构造器，指定数据类型为U8（无符号8位）
            inputTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(data.length);
            // 创建输入数据的内存分配器，使用USAGE_SCRIPT标志
            inputAllocation = Allocation.createTyped(renderScript, inputTypeBuilder.create(), Allocation.USAGE_SCRIPT);

            // 初始化输出数据的类型构造器，指定数据类型为RGBA_8888（每个像素4字节）
            outputTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height);
            // 创建输出数据的内存分配器，使用USAGE_SCRIPT标志
            outputAllocation = Allocation.createTyped(renderScript, outputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
        }

        // 将YUV数据复制到输入数据的内存分配器中
        inputAllocation.copyFrom(data);
        // 设置脚本的输入数据
        yuvToRgbScript.setInput(inputAllocation);
        // 执行转换操作
        yuvToRgbScript.forEach(outputAllocation);

        // 创建一个空的Bitmap对象，用于存储转换后的RGB图像
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 将输出数据的内存分配器中的数据复制到Bitmap中
        outputAllocation.copyTo(bmp);
        // 返回转换后的Bitmap对象
        return bmp;
    }

}
