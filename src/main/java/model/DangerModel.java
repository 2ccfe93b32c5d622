/*
 * Wraps a TensorFlow Lite Interpreter for a model with one output value. load reads the model from
 * assets into a direct buffer with readModel and builds the interpreter from it. predict turns a
 * frame into packed RGB bytes with toInput, runs the model and returns its single float.
 */
package model;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 危险概率模型: 输入 300x300 的 RGB 画面, 输出前方将要碰撞的概率(0..1)
 */
public class DangerModel {

    private static final int INPUT_SIZE = 300;

    private final Interpreter interpreter;

    protected DangerModel(Interpreter interpreter) {
        this.interpreter = interpreter;
    }

    /** 从 assets 读入模型; 没有这个文件时抛 IOException */
    public static DangerModel load(AssetManager assets, String path) throws IOException {
        return new DangerModel(new Interpreter(readModel(assets, path)));
    }

    public static ByteBuffer readModel(AssetManager assets, String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = assets.open(path)) {
            byte[] buffer = new byte[16384];
            // Reads until read returns -1. The greater-than-zero test also stops on 0, which
            // InputStream.read returns only for an empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The interpreter is given a direct buffer in native order, so the bytes are copied there.
        // rewind moves the position back to 0 so the whole model is read.
        ByteBuffer model = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
        model.put(bytes.toByteArray()).rewind();
        return model;
    }

    /** 每像素 R, G, B 三个字节, 缩放到 size x size */
    public static ByteBuffer toInput(Bitmap bitmap, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        int[] pixels = new int[size * size];
        scaled.getPixels(pixels, 0, size, 0, 0, size, size);
        // createScaledBitmap can return the source itself when it already has the target size, so
        // only a new copy is recycled and the caller's bitmap stays usable.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        ByteBuffer input = ByteBuffer.allocateDirect(size * size * 3).order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            // Each ARGB int is split into R, G and B bytes, and alpha is dropped. 0xFF336699 gives
            // 0x33, 0x66, 0x99. At INPUT_SIZE the buffer holds 300·300·3 = 270000 bytes.
            input.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
        }
        // Rewinding lets the interpreter read from the first byte.
        input.rewind();
        return input;
    }

    /** 画面的危险概率; 模型没有给出结果时为 null */
    public Float predict(Bitmap bitmap) {
        // Sized [1][1] for a single output value for one image.
        float[][] output = new float[1][1];
        interpreter.run(toInput(bitmap, INPUT_SIZE), output);
        float prob = output[0][0];
        // NaN becomes null. Any other value is returned as it is, even outside 0..1.
        return Float.isNaN(prob) ? null : prob;
    }
}
