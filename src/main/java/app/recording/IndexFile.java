/*
 * Writes and reads a small index file stored next to each recording. The file has a header
 * describing the encoded video and optional AAC audio, then one fixed-size record for each chunk
 * written to the media data. While a Writer is open, it registers the recording's absolute path in
 * a process-wide set, so isInUse can tell a recording still being written from one left behind.
 * Records are flushed one at a time. read loads the whole file, parses the header and keeps only
 * whole records. Header rebuilds MediaFormat objects from the codec-specific data it stored.
 */
package app.recording;

import android.media.MediaFormat;

import java.io.ByteArrayInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 录像索引文件 (与录像同目录的 xxx.mp4.idx): 录像时每向 mdat 写入一个 chunk 就追加一条记录,
 * 崩溃或断电后 VideoRepair 用它逐 chunk 校验 mdat 并重建 moov.
 *
 * 格式(大端):
 *   头: "TIDX", 版本(int), 宽(int), 高(int), 标志(byte: bit0 有音频, bit1 HEVC),
 *       视频 mime(UTF), csd 个数(byte) 及每个 csd 的长度(int)与数据;
 *       有音频时再写 采样率(int), 声道数(int), csd 个数(byte) 及各 csd.
 *   记录: 每条 17 字节: track(byte, 0 视频, 1 音频), size(int), timeUs(long, 从录像第一个样本算起), flags(int).
 * 记录的顺序就是 chunk 在 mdat 里的顺序, chunk 首尾相接; 视频 chunk 是 4 字节长度前缀的 NAL.
 * 写到一半的最后一条记录(断电)读取时忽略.
 */
public class IndexFile {

    private static final int MAGIC = 0x54494458; // "TIDX"
    private static final int VERSION = 1;
    /**
     * 1 byte of track, 4 of size, 8 of time and 4 of flags, the same order as append writes them.
     */
    private static final int ENTRY_SIZE = 17;

    /** 正在写入的录像(绝对路径) */
    private static final Set<String> openFiles = new HashSet<>();

    public static String getIndexPath(String mp4) {
        return mp4 + ".idx";
    }

    /** 录像仍在写入(本进程中有打开的 Writer) */
    public static boolean isInUse(String path) {
        synchronized (openFiles) {
            // The path is resolved to absolute form the same way the Writer resolves it, so a
            // relative and an absolute spelling of one recording match.
            return openFiles.contains(new File(path).getAbsolutePath());
        }
    }

    public static class Header {
        public final int width;
        public final int height;
        public final boolean hasAudio;
        private final boolean hevc;
        private final String videoMime;
        private final byte[][] videoCsd;
        private final int sampleRate;
        private final int channelCount;
        private final byte[][] audioCsd;

        /** 由编码器输出的 MediaFormat 组成; audioFormat 为 null 表示无音频 */
        public Header(MediaFormat videoFormat, MediaFormat audioFormat) {
            // With no audio format, the rate and channel count become 0 and the audio csd is null;
            // an audio format without csd keys gives an empty, non-null array and still counts as
            // audio.
            this(videoFormat.getInteger(MediaFormat.KEY_WIDTH), videoFormat.getInteger(MediaFormat.KEY_HEIGHT),
                    videoFormat.getString(MediaFormat.KEY_MIME), csdOf(videoFormat),
                    audioFormat == null ? 0 : audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    audioFormat == null ? 0 : audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                    audioFormat == null ? null : csdOf(audioFormat));
        }

        private Header(int width, int height, String videoMime, byte[][] videoCsd,
                       int sampleRate, int channelCount, byte[][] audioCsd) {
            this.width = width;
            this.height = height;
            this.videoMime = videoMime;
            // HEVC is derived from the mime string, so read ignores flag bit 1 and recomputes it.
            this.hevc = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(videoMime);
            this.videoCsd = videoCsd;
            this.hasAudio = audioCsd != null;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.audioCsd = audioCsd;
        }

        public boolean isHevc() {
            return hevc;
        }

        public MediaFormat getVideoFormat() {
            MediaFormat f = MediaFormat.createVideoFormat(videoMime, width, height);
            putCsd(f, videoCsd);
            return f;
        }

        public MediaFormat getAudioFormat() {
            if (!hasAudio) return null;
            MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            putCsd(f, audioCsd);
            return f;
        }

        private void write(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(width);
            out.writeInt(height);
            // Bit 0 marks audio and bit 1 marks HEVC; for example, HEVC with audio writes 3.
            out.writeByte((hasAudio ? 1 : 0) | (hevc ? 2 : 0));
            // writeUTF puts a two-byte length before the modified UTF-8 bytes, and readUTF reads
            // it back the same way.
            out.writeUTF(videoMime);
            writeCsd(out, videoCsd);
            if (hasAudio) {
                out.writeInt(sampleRate);
                out.writeInt(channelCount);
                writeCsd(out, audioCsd);
            }
        }

        private static Header read(DataInputStream in) throws IOException {
            // The version must match exactly, so a file written with any other VERSION is rejected
            // instead of being parsed.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("not an index file");
            int width = in.readInt();
            int height = in.readInt();
            int flags = in.readByte();
            String mime = in.readUTF();
            byte[][] videoCsd = readCsd(in);
            if ((flags & 1) == 0) return new Header(width, height, mime, videoCsd, 0, 0, null);
            int rate = in.readInt();
            int channels = in.readInt();
            return new Header(width, height, mime, videoCsd, rate, channels, readCsd(in));
        }
    }

    public static class IndexEntry {
        public final int track;
        public final int size;
        public final long timeUs;
        public final int flags;

        /** track 0 视频, 其他为音频; flags 为 MediaCodec.BufferInfo.flags */
        public IndexEntry(int track, int size, long timeUs, int flags) {
            this.track = track;
            this.size = size;
            this.timeUs = timeUs;
            this.flags = flags;
        }
    }

    public static class IndexData {
        public final Header header;
        public final List<IndexEntry> entries;

        IndexData(Header header, List<IndexEntry> entries) {
            this.header = header;
            this.entries = entries;
        }
    }

    /** 录像端: 开始写 mdat 时 open, 每写入一个 chunk 后 append, 录像结束时 close */
    public static class Writer implements Closeable {
        private final String videoPath;
        private final DataOutputStream out;

        /**
         * FileOutputStream replaces any existing index for this path, and a failure to open it
         * throws before the path is registered.
         */
        private Writer(String mp4Path, Header header) throws IOException {
            videoPath = new File(mp4Path).getAbsolutePath();
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getIndexPath(mp4Path))));
            synchronized (openFiles) {
                openFiles.add(videoPath);
            }
            try {
                header.write(out);
                out.flush();
            } catch (IOException e) {
                // Closing here removes the path that was just registered, so a failed header write
                // does not leave the recording marked in use.
                close();
                throw e;
            }
        }

        /** 每条记录写完即 flush, 进程崩溃也不会丢失 */
        public synchronized void append(IndexEntry entry) throws IOException {
            // writeByte keeps only the low 8 bits of the track number.
            out.writeByte(entry.track);
            out.writeInt(entry.size);
            out.writeLong(entry.timeUs);
            out.writeInt(entry.flags);
            out.flush();
        }

        @Override
        public synchronized void close() throws IOException {
            try {
                out.close();
            } finally {
                // The path is unregistered in finally so that an exception from close still clears
                // the in-use mark.
                synchronized (openFiles) {
                    openFiles.remove(videoPath);
                }
            }
        }
    }

    public static Writer open(String mp4Path, Header header) throws IOException {
        return new Writer(mp4Path, header);
    }

    public static IndexData read(File idxFile) throws IOException {
        // The whole file is read into memory; an empty or truncated header then fails in
        // Header.read with an exception.
        byte[] data = new byte[(int) idxFile.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(idxFile))) {
            in.readFully(data);
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        Header header = Header.read(in);
        List<IndexEntry> entries = new ArrayList<>();
        // For a ByteArrayInputStream, available is the exact number of bytes left; with 40 bytes
        // after the header, two records are read and the last 6 bytes are ignored.
        while (bytes.available() >= ENTRY_SIZE) {
            IndexEntry e = new IndexEntry(in.readByte(), in.readInt(), in.readLong(), in.readInt());
            // A non-positive size can only come from a damaged record; nothing after it is trusted.
            if (e.size <= 0) break;
            entries.add(e);
        }
        return new IndexData(header, entries);
    }

    private static byte[][] csdOf(MediaFormat f) {
        List<byte[]> list = new ArrayList<>();
        // It collects csd-0, csd-1 and so on, stopping at the first missing index, so a gap drops
        // every buffer after it.
        for (int i = 0; f.containsKey("csd-" + i); i++) {
            // It duplicates and rewinds so that everything from 0 to the limit is copied without
            // moving the caller's buffer position.
            ByteBuffer b = f.getByteBuffer("csd-" + i).duplicate();
            b.rewind();
            byte[] a = new byte[b.remaining()];
            b.get(a);
            list.add(a);
        }
        return list.toArray(new byte[0][]);
    }

    private static void putCsd(MediaFormat f, byte[][] csd) {
        for (int i = 0; i < csd.length; i++) {
            // ByteBuffer.wrap shares the stored array, so every format made from one Header refers
            // to the same bytes.
            f.setByteBuffer("csd-" + i, ByteBuffer.wrap(csd[i]));
        }
    }

    private static void writeCsd(DataOutputStream out, byte[][] csd) throws IOException {
        // The count is stored in one byte and read back with readUnsignedByte as 0 to 255.
        out.writeByte(csd.length);
        for (byte[] b : csd) {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    private static byte[][] readCsd(DataInputStream in) throws IOException {
        byte[][] csd = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < csd.length; i++) {
            int len = in.readInt();
            // A length that is negative or larger than the bytes remaining is rejected before
            // allocation, so a damaged header cannot ask for a huge array.
            if (len < 0 || len > in.available()) throw new IOException("bad csd");
            csd[i] = new byte[len];
            in.readFully(csd[i]);
        }
        return csd;
    }
}
