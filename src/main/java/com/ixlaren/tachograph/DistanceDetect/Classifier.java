/*
 * Wraps a TensorFlow Lite SSD interpreter built from an asset file. recognizeImage turns a bitmap
 * into the model input and runs it with four output arrays: boxes, class numbers, scores and a
 * count. Each valid slot becomes a Recognition holding a label, a score, a box in 300x300 pixels
 * and a time in seconds. The two public Recognition fields are not set here, so they start as
 * false and 0.
 */
package com.ixlaren.tachograph.DistanceDetect;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;

import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.DangerModel;

/**
 * 目标检测(SSD, 输入 300x300): 找出画面中的行人、车辆、红绿灯等, 位置以 300x300 画面的像素计
 */
public class Classifier {

    private static final int INPUT_SIZE = 300;
    /**
     * The model fills a fixed ten slots per call, and count says how many of them are used.
     */
    private static final int MAX_RESULTS = 10;
    /** COCO 的 80 类, 下标即模型输出的类别号 */
    private static final String[] LABELS = {"person", "bicycle", "car", "motorcycle", "airplane", "bus", "train", "truck",
            "boat", "traffic light", "fire hydrant", "stop sign", "parking meter", "bench", "bird", "cat", "dog", "horse",
            "sheep", "cow", "elephant", "bear", "zebra", "giraffe", "backpack", "umbrella", "handbag", "tie", "suitcase",
            "frisbee", "skis", "snowboard", "sports ball", "kite", "baseball bat", "baseball glove", "skateboard",
            "surfboard", "tennis racket", "bottle", "wine glass", "cup", "fork", "knife", "spoon", "bowl", "banana",
            "apple", "sandwich", "orange", "broccoli", "carrot", "hot dog", "pizza", "donut", "cake", "chair", "couch",
            "potted plant", "bed", "dining table", "toilet", "tv", "laptop", "mouse", "remote", "keyboard", "cell phone",
            "microwave", "oven", "toaster", "sink", "refrigerator", "book", "clock", "vase", "scissors", "teddy bear",
            "hair drier", "toothbrush"};

    private final Interpreter interpreter;

    /**
     * Private, so instances come only from create.
     */
    private Classifier(Interpreter interpreter) {
        this.interpreter = interpreter;
    }

    /** 从 assets 读入模型; 没有这个文件时抛 IOException */
    public static Classifier create(AssetManager assets, String path) throws IOException {
        return new Classifier(new Interpreter(DangerModel.readModel(assets, path)));
    }

    /** 一个检测结果. 可序列化(CameraView 以序列化深拷贝上一帧的结果), 所以位置存为四个数 */
    public static class Recognition implements Serializable {
        private final String title;
        private final Float confidence;
        private final float left, top, right, bottom;
        private final double currentTimestamp;
        /** 已与上一帧的某个结果配对 */
        public boolean isChecked;
        /** 估计的碰撞时间 */
        public double secondsToCollision;

        public Recognition(String title, Float confidence, RectF location, double currentTimestamp) {
            this.title = title;
            this.confidence = confidence;
            this.left = location.left;
            this.top = location.top;
            this.right = location.right;
            this.bottom = location.bottom;
            this.currentTimestamp = currentTimestamp;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            // Returns a new RectF on each call, so changing it does not change the stored box.
            return new RectF(left, top, right, bottom);
        }

        /** 检测时刻, 秒(SystemClock.uptimeMillis / 1000) */
        public double getCurrentTimestamp() {
            return currentTimestamp;
        }
    }

    public List<Recognition> recognizeImage(Bitmap bitmap) {
        float[][][] locations = new float[1][MAX_RESULTS][4];
        float[][] classes = new float[1][MAX_RESULTS];
        float[][] scores = new float[1][MAX_RESULTS];
        float[] count = new float[1];
        // The keys are the model's output indices, in the order boxes, classes, scores, count.
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, locations);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, count);
        interpreter.runForMultipleInputsOutputs(new Object[]{DangerModel.toInput(bitmap, INPUT_SIZE)}, outputs);
        // One time value is shared by all results of this frame.
        double now = SystemClock.uptimeMillis() / 1000.0;
        List<Recognition> results = new ArrayList<>();
        // count is a float from the model; it is truncated and capped at MAX_RESULTS, so a larger
        // value cannot index past the arrays.
        for (int i = 0; i < Math.min((int) count[0], MAX_RESULTS); i++) {
            int label = (int) classes[0][i];
            // Class numbers outside LABELS are skipped rather than failing, so the list may hold
            // fewer results than count.
            if (label < 0 || label >= LABELS.length) continue;
            // 输出的框为 [上, 左, 下, 右], 取值 0..1
            RectF location = new RectF(locations[0][i][1] * INPUT_SIZE, locations[0][i][0] * INPUT_SIZE,
                    locations[0][i][3] * INPUT_SIZE, locations[0][i][2] * INPUT_SIZE);
            // No score threshold is applied here, so low-confidence slots are kept.
            results.add(new Recognition(LABELS[label], scores[0][i], location, now));
        }
        return results;
    }

}
