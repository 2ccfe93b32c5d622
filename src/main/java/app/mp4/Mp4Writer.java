/*
 * Keeps, for each track, a list of samples already written to a media file: the absolute byte
 * offset, size, presentation time and whether each is a sync sample. It also keeps the source
 * file, rotation and frame size needed to describe them. Callers add every track first and pass
 * the returned index to addSample. Samples keep their arrival order, so they must be added in
 * decoding order.
 */
package app.mp4;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.util.ArrayList;

/**
 * 样本表: 记下已经写在 mdat 里的各轨道样本(文件偏移、大小、时间、关键帧),
 * 由 Mp4Copier.writeMoov 据此写出 moov. 视频 AVC/HEVC, 音频 AAC.
 */
public class Mp4Writer {

    /**
     * One immutable record per sample; the offset counts from the start of the file, not from the
     * media data.
     */
    static final class Sample {
        final long offset;
        final int size;
        final long timeUs;
        final boolean sync;

        Sample(long offset, int size, long timeUs, boolean sync) {
            this.offset = offset;
            this.size = size;
            this.timeUs = timeUs;
            this.sync = sync;
        }
    }

    static final class Track {
        final MediaFormat format;
        final boolean isAudio;
        /**
         * Holds samples in insertion order, which callers must keep equal to decoding order.
         */
        final ArrayList<Sample> samples = new ArrayList<>();

        Track(MediaFormat format, boolean isAudio) {
            this.format = format;
            this.isAudio = isAudio;
        }
    }

    File cacheFile;
    int rotation;
    int width;
    int height;
    final ArrayList<Track> tracks = new ArrayList<>();

    /** 样本所在的文件; 其修改时间记为 moov 的创建时间 */
    public void setCacheFile(File file) {
        cacheFile = file;
    }

    /** 视频顺时针旋转角度: 0, 90, 180, 270 */
    public void setRotation(int degrees) {
        rotation = degrees;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** 返回轨道序号, 供 addSample 使用 */
    public int addTrack(MediaFormat format, boolean isAudio) {
        tracks.add(new Track(format, isAudio));
        // The index is the list position; tracks are never removed, so an index stays valid for
        // the object's lifetime.
        return tracks.size() - 1;
    }

    /** 样本按解码顺序加入; fileOffset 为样本数据在文件中的绝对偏移 */
    public void addSample(int track, long fileOffset, MediaCodec.BufferInfo info) {
        // An index that addTrack never returned throws IndexOutOfBoundsException.
        Track t = tracks.get(track);
        // Audio samples are always marked sync whatever their flags are; video samples are sync
        // only when the key-frame flag is set.
        boolean sync = t.isAudio || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        t.samples.add(new Sample(fileOffset, info.size, info.presentationTimeUs, sync));
    }
}
