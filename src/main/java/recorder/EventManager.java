/*
 * Records video segments for a single process-wide instance. startRecording creates a Session with
 * its own HandlerThread. Its prepare, each encodeFrame and finish are posted to that thread, so
 * they run strictly in that order. The GL preview thread feeds frames through frameAvailable. When
 * sound is on, a separate audio thread encodes AAC and shares the muxer with the video thread
 * under muxerLock. The muxer starts only once the video track, and the audio track if there is
 * one, are known. After finish, every FileListener gets the file size and whether the file was
 * closed properly.
 */
package recorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.ixlaren.tachograph.ToolUtils.MyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.camera.SettingsManager;
import app.recording.IndexFile;
import app.recording.VideoRepair;
import files.FileListener;

/**
 * 录像: 预览的 GL 线程把每帧的录像纹理交给这里, 一条编码线程用 MediaCodec(输入为 Surface)编码视频,
 * 设置 RecordSound 为 "true" 时另一条线程录麦克风并编码 AAC, 两路写进 MediaMuxer 生成 mp4.
 * 写入的每个样本同时记进索引文件(IndexFile), 断电后 VideoRepair 凭它修复; 正常收尾后索引删除.
 * 每段录像写完(或失败)后通知监听者.
 */
public class EventManager {

    private static final EventManager instance = new EventManager();
    /**
     * Each dequeue waits at most 10 ms. When drain waits for end of stream, it gives up after 100
     * further empty polls, about 1 s.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Mono 16-bit PCM, so one second of sound is 2 × 44100 = 88200 bytes. The audio timestamp
     * maths relies on this.
     */
    private static final int SAMPLE_RATE = 44100;

    /**
     * Copy-on-write so session threads can iterate while other threads add or remove listeners.
     */
    private final List<FileListener> listeners = new CopyOnWriteArrayList<>();
    private int videoWidth;
    private int videoHeight;
    /**
     * Written on the GL thread and read in frameAvailable. Volatile so callers on other threads
     * see the latest value.
     */
    private volatile int textureId;
    private volatile Session session;
    /**
     * Kept after stopping so isRunning stays true while that session's thread is still finishing
     * the file.
     */
    private volatile Session stoppedSession;

    public static EventManager getInstance() {
        return instance;
    }

    /** 一段录像的参数; mimeType 为 null 时按 Codec 设置取 H.264 或 H.265 */
    public static class RecordConfig {
        final String path;
        final int width;
        final int height;
        final int bitrate;
        final EGLContext eglContext;
        final String mimeType;

        public RecordConfig(String path, int width, int height, int bitrate, EGLContext eglContext, String mimeType) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.eglContext = eglContext;
            this.mimeType = mimeType;
        }
    }

    public void addListener(FileListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FileListener listener) {
        listeners.remove(listener);
    }

    /** RecordConfig 未给出宽高时用的画面大小 */
    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    /** 下一帧要录的纹理, 在 GL 线程设置 */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /** 正在录像, 或上一段还在收尾 */
    public boolean isRunning() {
        // Reads the field once so the null check and the isAlive call use the same session.
        Session stopped = stoppedSession;
        return session != null || (stopped != null && stopped.thread.isAlive());
    }

    /** 开始一段录像; 上一段没停时先把它停下并等它写完 */
    public synchronized void startRecording(RecordConfig config) {
        if (session != null) {
            stopRecording(0, true);
        }
        session = new Session(config);
    }

    /**
     * 停止当前这段录像. stopMode 是调用方记下的停止原因, 收尾方式都一样; retrieve 为 true 时等文件写完
     * (最多 3 秒)再返回, 调用方随后就能读到文件大小.
     */
    public synchronized void stopRecording(int stopMode, boolean retrieve) {
        Session current = session;
        // Clearing the field first makes frameAvailable stop feeding frames before finish is
        // queued.
        session = null;
        if (current == null) return;
        stoppedSession = current;
        // finish is posted behind any frames already queued, so those frames are handled (and
        // skipped once stopping is set) before the file is closed.
        current.stop();
        if (retrieve) {
            try {
                // Waits at most 3000 ms. If finishing takes longer, this returns while the file is
                // still open.
                current.thread.join(3000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared, so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** 在 GL 线程调用: 录像纹理这一帧已画好 */
    public void frameAvailable(SurfaceTexture surfaceTexture) {
        Session current = session;
        if (current == null) return;
        // 编码线程在另一个上下文里读这张纹理, 先等本线程的绘制完成
        GLES20.glFinish();
        // SurfaceTexture timestamps are nanoseconds. Without a SurfaceTexture, System.nanoTime
        // stands in, since the encoder only needs increasing nanosecond times.
        current.frame(textureId, surfaceTexture != null ? surfaceTexture.getTimestamp() : System.nanoTime());
    }

    /**
     * Runs on the session thread, so listeners are called off the UI thread.
     */
    private void notifyError(Exception e) {
        for (FileListener listener : listeners) {
            listener.onError(e);
        }
    }

    /** 一段录像, 在自己的线程上准备、编码与收尾 */
    private final class Session {
        final RecordConfig config;
        /**
         * prepare, encodeFrame and finish all run in order on this thread, so the video encoder
         * and the EGL window are only used here.
         */
        final HandlerThread thread = new HandlerThread("EventManager");
        final Handler handler;
        /**
         * Frames posted but not yet run. frame uses it to drop new frames when the encoder falls
         * behind.
         */
        final AtomicInteger pendingFrames = new AtomicInteger();
        /**
         * Guards the muxer, track ids, muxerStarted, index and firstSampleUs between this thread
         * and the audio thread. It is also the monitor the video side waits on for the audio
         * track.
         */
        final Object muxerLock = new Object();

        MediaCodec videoEncoder;
        MediaCodec audioEncoder;
        AudioRecord audioRecord;
        Thread audioThread;
        SurfaceScreenRecorder screen;
        MediaMuxer muxer;
        IndexFile.Writer index;
        MediaFormat videoFormat;
        MediaFormat audioFormat;
        /**
         * -1 means the track has not been added to the muxer yet.
         */
        int videoTrack = -1;
        int audioTrack = -1;
        /**
         * Set when the muxer starts without waiting for the audio track any longer. Audio samples
         * that arrive later are then dropped.
         */
        boolean audioDropped;
        boolean muxerStarted;
        long lastAudioUs;
        /**
         * Presentation time of the first sample written, of either kind; -1 until then.
         */
        long firstSampleUs = -1;
        /**
         * Volatile because the audio thread polls it to know when to send end of stream.
         */
        volatile boolean stopping;

        Session(RecordConfig config) {
            this.config = config;
            thread.start();
            // getLooper blocks until the thread has started its looper, so the Handler is valid
            // right away.
            handler = new Handler(thread.getLooper());
            // Posted before any frame or stop message can be, so encoder setup always runs first.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    prepare();
                }
            });
        }

        void frame(final int textureId, final long timestampNs) {
            // 编码跟不上时丢帧, 不让消息堆积
            if (pendingFrames.get() > 2) return;
            pendingFrames.incrementAndGet();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Decremented before encoding, so the next frame can be queued while this one
                    // is being drawn.
                    pendingFrames.decrementAndGet();
                    encodeFrame(textureId, timestampNs);
                }
            });
        }

        void stop() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        private void prepare() {
            try {
                String mime = config.mimeType;
                if (mime == null) {
                    mime = "H265".equalsIgnoreCase(SettingsManager.getInstance().getCodec())
                            ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
                }
                // A width or height of 0 or less in the config falls back to the size from
                // setVideoSize.
                int width = config.width > 0 ? config.width : videoWidth;
                int height = config.height > 0 ? config.height : videoHeight;
                MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
                // The encoder takes its input from a Surface instead of byte buffers, which is
                // what lets SurfaceScreenRecorder draw into it.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                // 30 fps, with one key frame each second.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                videoEncoder = MediaCodec.createEncoderByType(mime);
                videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // MediaCodec requires the input surface to be created after configure and before
                // start.
                Surface inputSurface = videoEncoder.createInputSurface();
                videoEncoder.start();
                muxer = new MediaMuxer(config.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // The EGL context becomes current on this thread here, which is why every
                // drawFrame must also run on this thread.
                screen = new SurfaceScreenRecorder(config.eglContext, inputSurface);
                // Audio starts only after the muxer exists, because the audio thread may call
                // addTrack as soon as its encoder reports a format.
                if ("true".equals(SettingsManager.getInstance().getRecordSound())) {
                    startAudio();
                }
                // A single non-blocking poll. It returns at the first empty dequeue.
                drain(videoEncoder, false, false);
            } catch (Exception e) {
                e.printStackTrace();
                release();
                notifyError(e);
                thread.quitSafely();
            }
        }

        /** 声音录不了(无权限、无麦克风)时这段录像就没有声音 */
        private void startAudio() {
            Context context = MyApplication.getContext();
            // Without a context or the RECORD_AUDIO grant, the segment is recorded silently and
            // the muxer does not wait for audio.
            if (context == null || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            try {
                int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 8192) * 2);
                // A failed AudioRecord (for example no microphone) reports a state other than
                // STATE_INITIALIZED instead of throwing.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    record.release();
                    return;
                }
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
                MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                record.startRecording();
                // Assigned only after everything has started. A non-null audioEncoder is what
                // makes startMuxerIfReady wait for an audio track.
                audioRecord = record;
                audioEncoder = encoder;
                audioThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        recordAudio();
                    }
                }, "EventManagerAudio");
                audioThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing the field keeps the muxer from waiting for an audio track that will
                // never come.
                audioEncoder = null;
            }
        }

        /** 麦克风数据送进 AAC 编码器, 停止时送流尾并取完输出 */
        private void recordAudio() {
            boolean endSent = false;
            try {
                while (true) {
                    if (!endSent) {
                        // Only fills input until end of stream is queued. After that the loop only
                        // drains output.
                        int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
                        if (index >= 0) {
                            ByteBuffer buffer = audioEncoder.getInputBuffer(index);
                            buffer.clear();
                            // Once stopping is set, -1 stands for no data and ends the stream in
                            // the branch below.
                            int read = stopping ? -1 : audioRecord.read(buffer, buffer.remaining());
                            // 时间戳取这块声音开始的时刻, 且严格递增
                            long timeUs = System.nanoTime() / 1000 - Math.max(read, 0) * 1000000L / (2L * SAMPLE_RATE);
                            // Keeps audio timestamps strictly increasing, as the muxer expects,
                            // even if two reads give the same or an earlier time.
                            timeUs = Math.max(timeUs, lastAudioUs + 1);
                            lastAudioUs = timeUs;
                            if (read < 0) {
                                audioEncoder.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                endSent = true;
                            } else {
                                audioEncoder.queueInputBuffer(index, 0, read, timeUs, 0);
                            }
                        }
                    }
                    // Returns true once the encoder has emitted end of stream, which ends the
                    // thread.
                    if (drain(audioEncoder, true, endSent)) return;
                    // End of stream was queued but did not come out within about 1 s, so the
                    // thread stops anyway.
                    if (endSent) return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void encodeFrame(int textureId, long timestampNs) {
            // Skips frames that arrive after setup failed or after finish has signalled end of
            // input.
            if (screen == null || stopping) return;
            try {
                // Collects finished output before drawing, so encoded video keeps reaching the
                // muxer between frames. It is also where the video format change first appears.
                drain(videoEncoder, false, false);
                screen.setTextureId(textureId);
                screen.setPresentationTime(timestampNs);
                screen.drawFrame();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        /**
         * 取出编码器的输出写进 mp4; endOfStream 时一直取到流尾(最多约 1 秒). 返回 true 表示取到了流尾.
         */
        private boolean drain(MediaCodec codec, boolean audio, boolean endOfStream) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int idle = 0;
            while (true) {
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // Without endOfStream it returns at the first empty poll. With it, each empty poll
                // counts towards the limit of 100.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream || ++idle > 100) return false;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Each encoder reports its output format once before its first data, and that
                    // format defines the track.
                    addTrack(codec.getOutputFormat(), audio);
                } else if (index >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data is already part of the track format, so it is not
                        // written as a sample.
                        info.size = 0;
                    }
                    if (info.size > 0 && data != null) {
                        // Limits the buffer to this sample's bytes for writeSampleData.
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        writeSample(audio, data, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    // The output buffer is released first, then the end-of-stream flag ends the
                    // drain.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
                }
            }
        }

        private void addTrack(MediaFormat format, boolean audio) {
            synchronized (muxerLock) {
                // MediaMuxer cannot add tracks once started, so a format that arrives late is
                // ignored.
                if (muxerStarted) return;
                if (audio) {
                    audioFormat = format;
                    audioTrack = muxer.addTrack(format);
                } else {
                    videoFormat = format;
                    videoTrack = muxer.addTrack(format);
                }
                startMuxerIfReady();
            }
        }

        /** 视频轨已就绪, 且声音轨也已就绪(或这段录像没有声音)时开始写 mp4 */
        private void startMuxerIfReady() {
            if (muxerStarted || videoTrack < 0) return;
            // With an audio encoder running, this waits for its track, unless audio has been given
            // up.
            if (audioEncoder != null && !audioDropped && audioTrack < 0) return;
            muxer.start();
            muxerStarted = true;
            // Wakes the video thread if it is waiting in writeSample.
            muxerLock.notifyAll();
            try {
                // The index is opened only once the muxer runs. Its header includes the audio
                // format only when an audio track exists.
                index = IndexFile.open(config.path, new IndexFile.Header(videoFormat, audioTrack >= 0 ? audioFormat : null));
            } catch (IOException | RuntimeException e) {
                // 没有索引也照常录像, 只是断电后无法修复
                e.printStackTrace();
            }
        }

        private void writeSample(boolean audio, ByteBuffer data, MediaCodec.BufferInfo info) {
            synchronized (muxerLock) {
                // wait releases muxerLock, so the audio thread can still add its track and start
                // the muxer meanwhile.
                if (!muxerStarted && !audio) {
                    // 视频先出帧时等声音轨最多 1 秒, 等不到就不录声音, 不丢开头的关键帧
                    try {
                        muxerLock.wait(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (!muxerStarted) {
                        audioDropped = true;
                        startMuxerIfReady();
                    }
                }
                // Audio samples that come before the muxer starts, or after audio was given up,
                // are dropped.
                if (!muxerStarted || (audio && audioTrack < 0)) return;
                muxer.writeSampleData(audio ? audioTrack : videoTrack, data, info);
                if (firstSampleUs < 0) firstSampleUs = info.presentationTimeUs;
                if (index != null) {
                    try {
                        // 索引里的时间从录像第一个样本算起, VideoRepair 取最后的时间即为时长
                        index.append(new IndexFile.IndexEntry(audio ? 1 : 0, info.size, info.presentationTimeUs - firstSampleUs, info.flags));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // After a failed append the index is closed, and later samples are no
                        // longer indexed.
                        closeIndex();
                    }
                }
            }
        }

        private void finish() {
            // Set first so the audio thread sends end of stream and queued encodeFrame calls do
            // nothing.
            stopping = true;
            boolean finished = false;
            try {
                if (videoEncoder != null) {
                    // For Surface input, end of stream is signalled on the codec instead of
                    // through an input buffer.
                    videoEncoder.signalEndOfInputStream();
                }
                if (audioThread != null) {
                    // Gives the audio thread up to 2 s to flush its encoder into the muxer before
                    // video is finished.
                    audioThread.join(2000);
                }
                synchronized (muxerLock) {
                    // If audio never produced a track, the muxer may start with video only.
                    // Otherwise audioDropped stays false.
                    audioDropped = audioTrack < 0;
                    startMuxerIfReady();
                }
                if (videoEncoder != null) {
                    // Writes the remaining video until end of stream, or for about 1 s.
                    drain(videoEncoder, false, true);
                }
                synchronized (muxerLock) {
                    if (muxerStarted) {
                        // Only a muxer that started is stopped. finished is true only when stop
                        // returns without an exception.
                        muxer.stop();
                        muxerStarted = false;
                        finished = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyError(e);
            }
            // Runs on both success and failure, so the codecs, EGL window, recorder and muxer are
            // always freed.
            release();
            if (finished) {
                // 文件已完整, 不再需要索引
                VideoRepair.deleteIndexFile(config.path);
            }
            // length is 0 when no file was created.
            long size = new File(config.path).length();
            for (FileListener listener : listeners) {
                // Reports whole MiB, rounded down: 52428800 bytes gives 50, and anything under 1
                // MiB gives 0.
                listener.onStorageUpdated((int) (size >> 20), finished);
            }
            // Lets any messages already queued run, then ends the thread. isRunning then turns
            // false.
            thread.quitSafely();
        }

        private void closeIndex() {
            if (index == null) return;
            try {
                index.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            index = null;
        }

        private void release() {
            synchronized (muxerLock) {
                // Under the lock because the audio thread may still be appending to the index.
                closeIndex();
            }
            if (screen != null) {
                screen.release();
                screen = null;
            }
            if (audioRecord != null) {
                // stop throws IllegalStateException when the recorder never started. That is
                // ignored so release still runs.
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                }
                audioRecord.release();
                audioRecord = null;
            }
            // Either encoder may be null, after a failed setup or when recording without sound.
            for (MediaCodec codec : new MediaCodec[]{videoEncoder, audioEncoder}) {
                if (codec == null) continue;
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                }
                codec.release();
            }
            videoEncoder = null;
            audioEncoder = null;
            if (muxer != null) {
                try {
                    // The muxer may throw here if it was never started properly. That is ignored
                    // so the field is still cleared.
                    muxer.release();
                } catch (IllegalStateException e) {
                }
                muxer = null;
            }
        }
    }
}
