/*
 * Re-encodes recorded mp4 files at a lower bit rate on a worker thread. compressFiles starts one
 * thread that runs a Transcoder for each file in turn, maps each file's 0..100 progress onto the
 * whole batch, and posts every callback through a main-looper Handler. Transcoder.run decodes the
 * first video track, copies the raw frames into an AVC encoder, and drainEncoder writes the
 * encoded samples to a MediaMuxer. After the video ends, the first audio track is copied unchanged
 * into the same muxer. Because the muxer can only start once the encoder reports its format, the
 * audio track is also added inside drainEncoder.
 */
package com.ixlaren.tachograph.VideoCompress;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 录像压缩: 用 MediaExtractor 读出画面, MediaCodec 解码后以原码率的一半重新编码为 H.264,
 * 声音原样复制, MediaMuxer 写成新的 mp4. 在后台线程执行, 回调都在主线程.
 */
public class VideoCompressor {

    public interface CompressCallback {
        void onStart();

        /** @param progress 0..100 */
        void onProgress(float progress);

        void onSuccess();

        void onFailure();
    }

    /**
     * Every dequeue call waits at most 10 ms, so each loop pass blocks only briefly when a codec
     * has nothing ready.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Wraps the single pair into lists so that it follows the same path and callback order as a
     * batch.
     */
    public static void compressFile(String src, String dst, CompressCallback callback) {
        ArrayList<String> srcFiles = new ArrayList<>();
        ArrayList<String> dstFiles = new ArrayList<>();
        srcFiles.add(src);
        dstFiles.add(dst);
        compressFiles(srcFiles, dstFiles, callback);
    }

    /** 依次压缩 srcFiles[i] 到 dstFiles[i]; 任何一个失败即停止并回调 onFailure */
    public static void compressFiles(ArrayList<String> srcFiles, ArrayList<String> dstFiles, CompressCallback callback) {
        // onStart is posted before the thread starts, so it is queued ahead of any progress post.
        mainHandler.post(callback::onStart);
        new Thread(() -> {
            boolean ok = true;
            // Stops after the first failure, and later files are not attempted. srcFiles and
            // dstFiles must line up by index.
            for (int i = 0; i < srcFiles.size() && ok; i++) {
                final int index = i;
                try {
                    // Gives each file an equal share of the batch. With 4 files, 50 percent of the
                    // file at index 2 gives (200 + 50) / 4 = 62.5.
                    new Transcoder(srcFiles.get(i), dstFiles.get(i)).run(progress -> mainHandler.post(
                            () -> callback.onProgress((index * 100f + progress) / srcFiles.size())));
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    // Removes the partial output so a failed file leaves nothing at its dst path.
                    new File(dstFiles.get(i)).delete();
                    ok = false;
                }
            }
            // Exactly one of onSuccess or onFailure is posted, after all progress posts of the
            // batch.
            mainHandler.post(ok ? callback::onSuccess : callback::onFailure);
        }, "VideoCompressor").start();
    }

    private interface ProgressListener {
        void onProgress(float progress);
    }

    /** 一个文件的转码 */
    private static class Transcoder {
        private final String src;
        private final String dst;
        /**
         * Used by drainEncoder for encoder output and later for the audio copy. Both run on this
         * thread one after the other, so sharing is possible.
         */
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private MediaMuxer muxer;
        /**
         * These stay -1 until drainEncoder sees the encoder's output format. run then uses them to
         * tell whether the muxer started and whether audio has a track.
         */
        private int muxerVideoTrack = -1;
        private int muxerAudioTrack = -1;
        /**
         * Set in run before encoding begins, so drainEncoder can add the audio track before
         * muxer.start. No track can be added after the muxer starts.
         */
        private MediaFormat audioFormat;

        Transcoder(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }

        void run(ProgressListener listener) throws Exception {
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec decoder = null;
            MediaCodec encoder = null;
            try {
                extractor.setDataSource(src);
                int videoTrack = -1;
                int audioTrack = -1;
                // Only the first video track and the first audio track are used; any others are
                // ignored.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/") && videoTrack < 0) videoTrack = i;
                    else if (mime.startsWith("audio/") && audioTrack < 0) audioTrack = i;
                }
                if (videoTrack < 0) throw new IllegalArgumentException("no video track: " + src);
                MediaFormat inFormat = extractor.getTrackFormat(videoTrack);
                int width = inFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = inFormat.getInteger(MediaFormat.KEY_HEIGHT);
                long durationUs = inFormat.containsKey(MediaFormat.KEY_DURATION) ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0;
                // 原文件的平均码率, 压缩后取一半
                long bitRate = durationUs > 0 ? new File(src).length() * 8 * 1000000L / durationUs : width * height * 4L;
                MediaFormat outFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // Frames are copied byte for byte below with no conversion, so the encoder gets
                // whatever layout the decoder produced.
                outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // Half the estimate, but never under 100000: 8000000 becomes 4000000.
                outFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int) Math.max(bitRate / 2, 100000));
                outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, inFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
                outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

                decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
                // Neither codec gets a Surface, so frames pass between them through ByteBuffers.
                decoder.configure(inFormat, null, null, 0);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                decoder.start();
                encoder.start();
                // The output file is created here, but the muxer only starts inside drainEncoder.
                muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                if (audioTrack >= 0) audioFormat = extractor.getTrackFormat(audioTrack);

                // Only the video track is selected while encoding, so readSampleData returns video
                // samples only.
                extractor.selectTrack(videoTrack);
                boolean inputDone = false;
                boolean decodeDone = false;
                // Each pass drains the encoder once first. The loop ends only when drainEncoder
                // sees the encoder's end-of-stream flag, which follows the last frame fed below.
                while (!drainEncoder(encoder)) {
                    if (!inputDone) {
                        int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                        if (in >= 0) {
                            int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                            // A negative size means the extractor has run out. An empty buffer
                            // flagged end-of-stream tells the decoder to flush its remaining
                            // frames.
                            if (size < 0) {
                                decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    if (!decodeDone) {
                        // A separate BufferInfo is needed because drainEncoder, called below while
                        // waiting, overwrites info.
                        MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
                        int out = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
                        if (out >= 0) {
                            int in;
                            // Draining encoder output while waiting for an input buffer frees
                            // encoder buffers, so the wait can end when all of them are full.
                            while ((in = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                                drainEncoder(encoder);
                            }
                            ByteBuffer frame = decoder.getOutputBuffer(out);
                            ByteBuffer input = encoder.getInputBuffer(in);
                            // size is the smaller of the decoded length and the room in the
                            // encoder buffer, and it is also the length queued to the encoder.
                            int size = Math.min(decoded.size, input.remaining());
                            frame.position(decoded.offset).limit(decoded.offset + size);
                            input.put(frame);
                            // The decoder's end-of-stream flag is passed to the encoder with the
                            // last frame, which later makes drainEncoder return true.
                            decodeDone = (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            encoder.queueInputBuffer(in, 0, size, decoded.presentationTimeUs,
                                    decodeDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            decoder.releaseOutputBuffer(out, false);
                            // Progress from the frame timestamp is capped at 99, so 100 is only
                            // reported after audio is copied. A frame at 30 s of 60 s gives 50.
                            if (durationUs > 0) listener.onProgress(Math.min(99f, decoded.presentationTimeUs * 100f / durationUs));
                        }
                    }
                }

                // muxerAudioTrack is set only when drainEncoder added the audio format, so audio
                // is copied only when the muxer has a track for it.
                if (muxerAudioTrack >= 0) {
                    // 声音不重新编码, 原样写入
                    extractor.unselectTrack(videoTrack);
                    extractor.selectTrack(audioTrack);
                    // Seeks back to the start, since the extractor has already read past the
                    // video.
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    // Each sample must fit in 256 KiB. readSampleData refills from offset 0 every
                    // time, after the previous sample has been written.
                    ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
                    int size;
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                        muxer.writeSampleData(muxerAudioTrack, buffer, info);
                        extractor.advance();
                    }
                }
                listener.onProgress(100f);
            } finally {
                // Runs whether run succeeds or fails. stop is called only when muxerVideoTrack
                // shows the muxer was started, because stopping an unstarted MediaMuxer throws.
                extractor.release();
                if (decoder != null) decoder.release();
                if (encoder != null) encoder.release();
                if (muxer != null) {
                    if (muxerVideoTrack >= 0) muxer.stop();
                    muxer.release();
                }
            }
        }

        /** 取出编码好的数据写入 muxer; 编码结束时返回 true */
        private boolean drainEncoder(MediaCodec encoder) {
            // On a timeout or any other info code, this returns false.
            int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The video track is added first, then audio, then start follows. The format
                // change comes once, and no tracks can be added once the muxer has started.
                muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioFormat != null) muxerAudioTrack = muxer.addTrack(audioFormat);
                muxer.start();
            } else if (out >= 0) {
                // Codec-config buffers are not written as samples, and empty buffers are skipped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerVideoTrack >= 0) {
                    muxer.writeSampleData(muxerVideoTrack, encoder.getOutputBuffer(out), info);
                }
                encoder.releaseOutputBuffer(out, false);
                return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
            return false;
        }
    }
}
