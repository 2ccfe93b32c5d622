/*
 * Records preview frames to one MP4 file at a time through a single shared instance. start builds
 * the video encoder, the muxer and, if sound is on, a microphone reader thread. Callers then pass
 * each preview frame to encode, which rearranges it for the encoder and queues it. queue feeds an
 * encoder, and drain hands its output to write, which buffers samples until addTrack has seen
 * every expected track format and started the muxer. stop ends the audio thread, sends end of
 * stream to the video encoder and releases everything. The audio thread and the caller of encode
 * both reach the muxer, so track and write state changes under the instance lock.
 */
package camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import app.camera.SettingsManager;
import logging.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 浮动窗口录像编码: CameraWrapper 的 NV21 预览帧 (previewWidth x previewHeight) 经 MediaCodec
 * 编码, 由 MediaMuxer 写成 MP4; RecordSound 为 "true" 时同时录制麦克风声音 (AAC).
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    private static final int SAMPLE_RATE = 44100;
    private static VideoEncoder instance;

    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private AudioRecord audioRecord;
    private Thread audioThread;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * Set once every expected track has been added; samples written before that wait in the
     * pending lists.
     */
    private boolean muxerStarted;
    /**
     * True means the encoder takes I420; it is false whenever the encoder lists the semi-planar
     * format.
     */
    private boolean planar;
    private int width, height;
    /**
     * Base for presentation times, shared by audio and video so that both tracks use one clock.
     */
    private long startNs;
    /**
     * Volatile because the audio thread reads it without the lock to know when to stop.
     */
    private volatile boolean running;
    /** 混合器启动前(音视频轨道未齐)已编码的数据, 暂不释放 */
    private final List<OutputBuffer> pendingVideo = new ArrayList<>();
    private final List<OutputBuffer> pendingAudio = new ArrayList<>();

    public static synchronized VideoEncoder getInstance() {
        if (instance == null) {
            instance = new VideoEncoder();
        }
        return instance;
    }

    /**
     * 开始写入 path, rotation 为播放时的旋转角度 (0/90/180/270)
     */
    public synchronized void start(String path, int rotation) {
        // Calling start while recording closes the current file first.
        if (running) {
            stop();
        }
        width = CameraWrapper.previewWidth;
        height = CameraWrapper.previewHeight;
        String mime = "H265".equalsIgnoreCase(SettingsManager.getInstance().getCodec())
                ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        try {
            videoCodec = MediaCodec.createEncoderByType(mime);
            // Semi-planar wins whenever the encoder lists it; planar is only the fallback.
            planar = true;
            for (int format : videoCodec.getCodecInfo().getCapabilitiesForType(mime).colorFormats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    planar = false;
                }
            }
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, planar
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, SettingsManager.getInstance().getBitRate());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoCodec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(rotation);
            if ("true".equals(SettingsManager.getInstance().getRecordSound())) {
                startAudio();
            }
            // startNs is set before running so that the first timestamps count from this point.
            // running must be true before the audio thread starts, or its loop would exit at once.
            startNs = System.nanoTime();
            running = true;
            if (audioThread != null) {
                audioThread.start();
            }
            Log.info(TAG, "start %s %sx%s", path, width, height);
        } catch (Exception | Error e) {
            Log.error(TAG, "start failed: %s", e);
            release();
        }
    }

    private void startAudio() throws Exception {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096) * 2);
        } catch (Exception e) {
            // 没有录音权限或麦克风: 只录画面
            Log.error(TAG, "no audio: %s", e);
            audioRecord = null;
            return;
        }
        // A recorder that failed to initialise is released, and recording continues without sound
        // because audioCodec and audioThread stay null.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            return;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
        audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioCodec.start();
        audioRecord.startRecording();
        // The thread uses these local copies, so release setting the fields to null does not
        // affect it.
        final MediaCodec codec = audioCodec;
        final AudioRecord record = audioRecord;
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] pcm = new byte[4096];
                while (running) {
                    int read = record.read(pcm, 0, pcm.length);
                    if (read > 0) {
                        queue(codec, pcm, read, false);
                    }
                }
                // After running turns false, one empty end-of-stream input makes drain wait for
                // the last AAC output.
                queue(codec, pcm, 0, true);
            }
        }, "VideoEncoderAudio");
    }

    /**
     * 编码一帧 NV21 预览数据; 未在录像时忽略
     */
    public void encode(byte[] nv21) {
        // A frame needs width*height*3/2 bytes; at 1280x720 that is 1,382,400, and shorter arrays
        // are skipped.
        if (!running || nv21 == null || nv21.length < width * height * 3 / 2) {
            return;
        }
        queue(videoCodec, toEncoderLayout(nv21), width * height * 3 / 2, false);
    }

    /** NV21 (Y + VU 交错) 转为编码器的 NV12 (Y + UV 交错) 或 I420 (Y + U + V) */
    private byte[] toEncoderLayout(byte[] nv21) {
        // Example for a 4x2 frame: ySize is 8 and quarter is 2. The input Y0..Y7 V0 U0 V1 U1
        // becomes Y0..Y7 U0 U1 V0 V1 when planar, or Y0..Y7 U0 V0 U1 V1 otherwise.
        int ySize = width * height;
        byte[] out = new byte[ySize * 3 / 2];
        System.arraycopy(nv21, 0, out, 0, ySize);
        int quarter = ySize / 4;
        for (int i = 0; i < quarter; i++) {
            byte v = nv21[ySize + 2 * i];
            byte u = nv21[ySize + 2 * i + 1];
            if (planar) {
                out[ySize + i] = u;
                out[ySize + quarter + i] = v;
            } else {
                out[ySize + 2 * i] = u;
                out[ySize + 2 * i + 1] = v;
            }
        }
        return out;
    }

    private void queue(MediaCodec codec, byte[] data, int length, boolean end) {
        try {
            // Waits up to 10 ms for an input buffer; if none is free the data is dropped, but
            // drain still runs.
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(data, 0, Math.min(length, input.remaining()));
                // The presentation time is in microseconds since start.
                codec.queueInputBuffer(index, 0, length, (System.nanoTime() - startNs) / 1000,
                        end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
            drain(codec, end);
        } catch (Exception e) {
            Log.error(TAG, "encode failed: %s", e);
        }
    }

    /**
     * 取出编码结果写入混合器; end 时一直取到流结束 (最多约 1 秒)
     */
    private void drain(MediaCodec codec, boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // tries counts only empty polls while ending. In normal calls the first empty poll
        // returns, so feeding a frame never waits for output.
        for (int tries = 0; tries < 100; ) {
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format-changed signal carries the track format the muxer needs.
                addTrack(codec, codec.getOutputFormat());
            } else if (index >= 0) {
                OutputBuffer buffer = new OutputBuffer();
                buffer.index = index;
                buffer.data = codec.getOutputBuffer(index);
                buffer.bufferInfo = info;
                write(codec, buffer);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
                // A fresh BufferInfo is needed because a buffered pending sample keeps a reference
                // to the previous one.
                info = new MediaCodec.BufferInfo();
            } else if (!end) {
                return;
            } else {
                tries++;
            }
        }
    }

    /**
     * Synchronized because the video and audio threads both add tracks. The muxer starts once
     * video is added and audio is either added or not recorded; then all buffered samples are
     * written in arrival order.
     */
    private synchronized void addTrack(MediaCodec codec, MediaFormat format) {
        if (muxer == null || muxerStarted) {
            return;
        }
        if (codec == videoCodec) {
            videoTrack = muxer.addTrack(format);
        } else {
            audioTrack = muxer.addTrack(format);
        }
        if (videoTrack >= 0 && (audioCodec == null || audioTrack >= 0)) {
            muxer.start();
            muxerStarted = true;
            flush(videoCodec, pendingVideo, videoTrack);
            // With no audio codec the pending audio list is empty, so flush never touches the null
            // codec.
            flush(audioCodec, pendingAudio, audioTrack);
        }
    }

    private synchronized void write(MediaCodec codec, OutputBuffer buffer) {
        // Codec config buffers are released without being written because the muxer takes that
        // data from the track format. Empty buffers, and buffers arriving after release, are
        // dropped as well.
        if ((buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || buffer.bufferInfo.size == 0 || muxer == null) {
            codec.releaseOutputBuffer(buffer.index, false);
        } else if (!muxerStarted) {
            (codec == videoCodec ? pendingVideo : pendingAudio).add(buffer);
        } else {
            muxer.writeSampleData(codec == videoCodec ? videoTrack : audioTrack, buffer.data, buffer.bufferInfo);
            codec.releaseOutputBuffer(buffer.index, false);
        }
    }

    private void flush(MediaCodec codec, List<OutputBuffer> pending, int track) {
        for (OutputBuffer buffer : pending) {
            muxer.writeSampleData(track, buffer.data, buffer.bufferInfo);
            codec.releaseOutputBuffer(buffer.index, false);
        }
        pending.clear();
    }

    /**
     * 结束当前文件
     */
    public void stop() {
        Thread audio;
        synchronized (this) {
            if (!running) {
                return;
            }
            // Cleared under the lock first, so encode stops feeding and the audio loop exits.
            running = false;
            audio = audioThread;
        }
        if (audio != null) {
            try {
                // Joined outside the lock, because the audio thread's last drain needs the lock
                // for write and addTrack.
                audio.join(2000);
            } catch (InterruptedException ignore) {
            }
        }
        synchronized (this) {
            // The video end of stream is queued after audio has finished, so both tracks are
            // complete before the muxer stops.
            queue(videoCodec, new byte[0], 0, true);
            release();
        }
        Log.info(TAG, "stop");
    }

    private synchronized void release() {
        running = false;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignore) {
            }
            audioRecord.release();
        }
        // A failing stop is ignored so that release still runs.
        for (MediaCodec codec : new MediaCodec[]{videoCodec, audioCodec}) {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignore) {
                }
                codec.release();
            }
        }
        if (muxer != null) {
            try {
                // An unstarted muxer is only released, because stopping it would throw.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Log.error(TAG, "muxer stop failed: %s", e);
            }
            muxer.release();
        }
        pendingVideo.clear();
        pendingAudio.clear();
        audioRecord = null;
        audioThread = null;
        videoCodec = null;
        audioCodec = null;
        muxer = null;
        // Tracks go back to -1 so that the next file's addTrack waits for fresh formats.
        videoTrack = -1;
        audioTrack = -1;
        muxerStarted = false;
    }
}
