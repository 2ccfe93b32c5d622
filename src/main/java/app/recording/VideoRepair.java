/*
 * Repairs mp4 recordings left without a moov box, on a background thread. startRepairInBackground
 * lets only one run at a time; repairAll collects candidate paths from *.mp4.idx files in the
 * movies directory and from video rows whose size is 0, then hands each one that IndexFile does
 * not report in use to repairFile. repairFile drops the index when the video is gone or already
 * has moov; otherwise rebuildFile keeps the leading run of chunks that fit and validate, truncates
 * mdat there, rewrites its header and appends a moov built with Mp4Writer and Mp4Copier. On
 * success the database size, period and thumbnail are updated; on failure the video, index,
 * thumbnail and rows are removed.
 */
package app.recording;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.ixlaren.tachograph.ToolUtils.BitmapUtils;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.AppDatabase;
import app.mp4.Mp4Copier;
import app.mp4.Mp4Writer;

/**
 * mp4 录像修复工具, 在后台线程异步执行:
 * 扫描 .idx 与数据库中 size=0 的录像, 找出缺失 moov 箱的录像, 用 .idx 逐 chunk 验证 mdat 数据是否完好,
 * 只保留验证通过的 chunk 裁剪 mdat 并追加 moov, 使文件恢复为可播放的 mp4.
 * 不能修复的文件连同缩略图与数据库记录一起删除.
 */
public class VideoRepair {

    /**
     * Set by compareAndSet in startRepairInBackground and cleared in its finally block, so calls
     * through that method never run two repair threads at once.
     */
    private static final AtomicBoolean repairRunning = new AtomicBoolean(false);

    // -------------------- 退化删除与 fsync --------------------

    /** 不能修复的文件: 删除录像、.idx、缩略图与数据库记录 */
    private static void deleteRecord(String path, String xh) {
        // All four steps share one try block, so an exception in an earlier step skips the later
        // ones.
        try {
            new File(path).delete();
            deleteIndexFile(path);
            String jpgPath = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, xh + ".jpg");
            new File(jpgPath).delete();
            deleteDbRows(xh);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Removes the rows keyed by xh from both the files and spots tables; a failure is swallowed so
     * the caller's cleanup goes on.
     */
    private static void deleteDbRows(String xh) {
        try {
            AppDatabase db = AppDatabase.getInstance();
            db.execAsync("delete from files where xh=" + xh);
            db.execAsync("delete from spots where xh=" + xh);
        } catch (Exception e) {
            // ignore
        }
    }

    /** 删除 mp4 录像的 .idx */
    public static void deleteIndexFile(String videoPath) {
        try {
            // File.delete just returns false when the index file does not exist, so calling this
            // for a video that never had an index is harmless.
            new File(IndexFile.getIndexPath(videoPath)).delete();
        } catch (Exception e) {
            // ignore
        }
    }

    /** 文件已有 moov 但数据库 size 为空或 <=0: 回填文件大小与时长 */
    private static void refreshSizeIfEmpty(String xh, File mp4) {
        try {
            // A null, empty or non-positive size triggers the update; a non-numeric value makes
            // parseDouble throw, and nothing is updated.
            String sizeStr = AppDatabase.getInstance()
                    .queryString("select size from files where xh=" + xh, "size");
            if (sizeStr == null || sizeStr.length() == 0 || Double.parseDouble(sizeStr) <= 0) {
                updateDbSize(xh, mp4, getDurationUs(mp4));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /** 把录像文件的页缓存刷盘 */
    public static void fsyncFile(String path) {
        RandomAccessFile raf = null;
        try {
            // Mode "rw" creates an empty file if the path does not exist; force(true) flushes both
            // content and metadata.
            raf = new RandomAccessFile(path, "rw");
            raf.getChannel().force(true);
        } catch (Exception e) {
            // ignore
        } finally {
            if (raf != null) { try { raf.close(); } catch (IOException e) { /* ignore */ } }
        }
    }

    /** 异步版本 fsync */
    public static void fsyncInBackground(String path) {
        // Each call starts a new thread with no guard against overlapping calls on the same path.
        if (path == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                fsyncFile(path);
            }
        }, "mp4-fsync").start();
    }

    /** 仅判断文件是否存在 moov 顶层箱, 不判断其有效性 */
    private static boolean hasMoovBox(File f) {
        // Walks the top-level boxes from offset 0, reading a 4-byte big-endian size and a 4-byte
        // type at each one. Example: ftyp of size 24 at 0 moves the scan to 24; mdat of size 1000
        // there moves it to 1024, and so on until moov is found or the data runs out.
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            long len = raf.length();
            long pos = 0;
            byte[] t = new byte[4];
            // A header needs at least 8 bytes, so a trailing fragment shorter than that ends the
            // scan.
            while (pos + 8 <= len) {
                raf.seek(pos);
                long size = readBoxSize(raf);
                raf.readFully(t);
                String type = new String(t, "US-ASCII");
                if ("moov".equals(type)) {
                    return true;
                }
                long next;
                // Size 1 means a 64-bit size follows the type field, so a valid box is at least 16
                // bytes long.
                if (size == 1) { // largesize
                    long largeSize = (long) raf.readUnsignedByte() << 56
                            | (long) raf.readUnsignedByte() << 48
                            | (long) raf.readUnsignedByte() << 40
                            | (long) raf.readUnsignedByte() << 32
                            | (long) raf.readUnsignedByte() << 24
                            | (long) raf.readUnsignedByte() << 16
                            | (long) raf.readUnsignedByte() << 8
                            | (long) raf.readUnsignedByte();
                    if (largeSize < 16) return false;
                    next = pos + largeSize;
                } else if (size == 0) {
                    // Size 0 means the box runs to the end of the file, so no moov can follow it.
                    return false;
                } else if (size < 8) {
                    return false;
                } else {
                    next = pos + size;
                }
                // Catches a 64-bit size so large that pos + size overflows and goes negative,
                // which would otherwise move the scan backwards.
                if (next <= pos) return false;
                pos = next;
            }
            return false;
        } catch (Exception e) {
            // Any read failure, such as a header cut off by truncation, counts as "no moov" and
            // sends the caller down the repair path.
            return false;
        } finally {
            if (raf != null) { try { raf.close(); } catch (IOException e) { /* ignore */ } }
        }
    }

    /**
     * Bounds of the mdat box found by findMdatBox; end is clamped to the file length.
     */
    private static class BoxInfo {
        long start;      // box 起始偏移
        long dataStart;  // box 内数据起始偏移
        long end;        // box 结束(exclusive)
        int headerSize;  // box 头长度, 8 或 16
    }

    /**
     * A chunk accepted by the scan in rebuildFile: its track (0 video, 1 audio) and the file
     * offset where its bytes begin.
     */
    private static class PendingSample {
        final int trackIndex;
        final IndexFile.IndexEntry chunk;
        final long offset;

        PendingSample(int trackIndex, IndexFile.IndexEntry chunk, long offset) {
            this.trackIndex = trackIndex;
            this.chunk = chunk;
            this.offset = offset;
        }
    }

    /**
     * The checks run in order: a missing video only clears the index and rows; a video that
     * already has moov keeps its data and only gets its size backfilled; only then is the index
     * read for a rebuild.
     */
    private static void repairFile(String path) {
        File video = new File(path);
        File idxFile = new File(IndexFile.getIndexPath(path));

        if (!video.exists()) {
            idxFile.delete();
            deleteDbRows(resolveRecordId(path, null));
            return;
        }

        if (hasMoovBox(video)) {
            idxFile.delete();
            refreshSizeIfEmpty(resolveRecordId(path, null), video);
            return;
        }

        // 1) 读 .idx(无 idx / 空 idx / 读取失败 / 无 chunk 视为不可修复)
        if (!idxFile.exists() || idxFile.length() == 0) {
            deleteRecord(path, resolveRecordId(path, null));
            return;
        }
        IndexFile.IndexData idx;
        try {
            // A read that throws is treated the same way as a missing index.
            idx = IndexFile.read(idxFile);
        } catch (Exception e) {
            deleteRecord(path, resolveRecordId(path, null));
            return;
        }

        if (idx.entries.isEmpty()) {
            deleteRecord(path, resolveRecordId(path, null));
            return;
        }

        // 2) 尝试重建; 失败则删录像与 DB 行
        boolean repaired = false;
        long durationUs = 0;
        try {
            // rebuildFile returns at least 1 once any chunk is kept, and 0 otherwise. An exception
            // here can come after mdat was already truncated, and it still ends in deletion.
            durationUs = rebuildFile(video, idx);
            repaired = (durationUs > 0) && hasTracks(video);
        } catch (Exception e) {
            // ignore
        }

        if (repaired) {
            // The index is deleted first, then the file is flushed, so the size written to the
            // database is the final length including the appended moov.
            idxFile.delete();
            fsyncFile(path);
            String xh = resolveRecordId(path, null);
            updateDbSize(xh, video, durationUs);
            saveThumbnail(xh, video);
            return;
        }

        deleteRecord(path, resolveRecordId(path, null));
    }

    /**
     * 按 .idx 中各 chunk 的大小顺序校验 mdat 数据, 在第一处无法通过校验的位置截断 mdat,
     * 再在文件末尾追加 moov.
     * 返回最后保留的 chunk 的时间戳(微秒), 没有可用数据时返回 0.
     */
    private static long rebuildFile(File mp4, IndexFile.IndexData idx) throws Exception {
        // The length is taken before any change; findMdatBox uses it as the upper bound for the
        // box scan.
        long fileLen = mp4.length();

        // 1) 定位 mdat 并依次校验 chunk
        RandomAccessFile raf = new RandomAccessFile(mp4, "rw");
        try {
            BoxInfo mdat = findMdatBox(raf, fileLen);
            if (mdat == null) return 0;

            boolean isHevc = idx.header.isHevc();
            ArrayList<IndexFile.IndexEntry> video = new ArrayList<>();
            ArrayList<IndexFile.IndexEntry> audio = new ArrayList<>();

            // Track 0 is treated as video and any other track value as audio; each list keeps the
            // index order.
            for (IndexFile.IndexEntry chunk : idx.entries) {
                if (chunk.track == 0) video.add(chunk);
                else audio.add(chunk);
            }
            // With no video chunks, nothing is accepted and the file is left untouched.
            if (video.isEmpty()) return 0;

            ArrayList<PendingSample> pending = new ArrayList<>();
            long destOffset = mdat.dataStart;
            int vi = 0;
            int ai = 0;

            // Chunks are assumed to lie back to back from dataStart. At each offset the next video
            // chunk is taken if it fits and its NAL units validate; otherwise the next audio chunk
            // is taken if it merely fits. Example: video 5000 and audio 300 bytes: video passes at
            // dataStart, so the offset moves by 5000; the next video fails at that offset, so
            // audio is taken there and the offset moves by 300.
            while (destOffset < mdat.end) {
                IndexFile.IndexEntry nextVideo = vi < video.size() ? video.get(vi) : null;
                IndexFile.IndexEntry nextAudio = ai < audio.size() ? audio.get(ai) : null;
                boolean videoReady = nextVideo != null && destOffset + nextVideo.size <= mdat.end
                        && validateSamples(raf, destOffset, nextVideo.size, isHevc);
                boolean audioReady = nextAudio != null && destOffset + nextAudio.size <= mdat.end;

                if (videoReady) {
                    // Presentation time comes from the chunk entry at addSample.
                    pending.add(new PendingSample(0, nextVideo, destOffset));
                    destOffset += nextVideo.size;
                    vi++;
                } else if (audioReady) {
                    pending.add(new PendingSample(1, nextAudio, destOffset));
                    destOffset += nextAudio.size;
                    ai++;
                } else {
                    break;
                }
            }

            // Returning here leaves the file unmodified, because truncation only happens below.
            if (pending.isEmpty()) return 0;

            // 2) 裁剪 mdat 到已验证数据的末尾并改写 mdat 头
            raf.setLength(destOffset);
            rewriteMdatHeader(raf, mdat, destOffset - mdat.dataStart);

            // 3) 按已验证的 chunk 构建样本表
            Mp4Writer writer = new Mp4Writer();
            writer.setCacheFile(mp4);
            writer.setRotation(0);
            writer.setSize(idx.header.width, idx.header.height);

            // The audio track is added only when the header declares audio and audio chunks exist;
            // otherwise audioTrackIndex stays -1.
            int videoTrackIndex = writer.addTrack(idx.header.getVideoFormat(), false);
            int audioTrackIndex = -1;
            if (idx.header.hasAudio && !audio.isEmpty()) {
                audioTrackIndex = writer.addTrack(idx.header.getAudioFormat(), true);
            }

            for (PendingSample sample : pending) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // The BufferInfo offset field is 0 because the real file position is passed
                // separately to addSample; size, time and flags come from the index entry.
                info.set(0, sample.chunk.size, sample.chunk.timeUs, sample.chunk.flags);
                int trackIndex = sample.trackIndex == 0 ? videoTrackIndex : audioTrackIndex;
                // Audio chunks kept without an audio track (header.hasAudio false) stay unreferenced in mdat.
                if (trackIndex < 0) continue;
                writer.addSample(trackIndex, sample.offset, info);
            }

            // 4) 在 mdat 之后写入 moov
            RandomAccessFile outRaf = new RandomAccessFile(mp4, "rw");
            try {
                FileChannel dst = outRaf.getChannel();
                dst.position(destOffset);
                new Mp4Copier().writeMoov(writer, dst);
            } finally {
                outRaf.close();
            }

            // 计算时长: 取最后一个参与重建的 chunk 的时间戳
            IndexFile.IndexEntry lastVideo = vi > 0 ? video.get(vi - 1) : null;
            IndexFile.IndexEntry lastAudio = ai > 0 && audioTrackIndex >= 0 ? audio.get(ai - 1) : null;
            long videoEndUs = lastVideo != null ? lastVideo.timeUs : 0;
            if (lastAudio != null && lastAudio.timeUs > videoEndUs) {
                videoEndUs = lastAudio.timeUs;
            }
            return Math.max(1L, videoEndUs);
        } finally {
            raf.close();
        }
    }

    // -------------------- 箱扫描 / 校验 --------------------

    private static BoxInfo findMdatBox(RandomAccessFile raf, long fileLen) throws IOException {
        // Uses the same box walk as hasMoovBox, but returns the bounds of the first mdat found.
        byte[] typeBuf = new byte[4];
        long pos = 0;
        while (pos + 8 <= fileLen) {
            raf.seek(pos);
            long size = readBoxSize(raf);
            raf.readFully(typeBuf);
            String type = new String(typeBuf, "US-ASCII");
            BoxInfo info = new BoxInfo();
            // For a 64-bit mdat the stored size is skipped and the end is taken as the file
            // length. Any other 64-bit box stops the scan, so null is returned.
            if (size == 1) {
                raf.skipBytes(8); // largesize
                info.start = pos;
                info.dataStart = pos + 16;
                info.end = fileLen;
                info.headerSize = 16;
                if ("mdat".equals(type)) return info;
                // 跳过非 mdat 扩展大小箱, 无法再定位后续箱
                break;
            }
            // Size 0 means "to end of file". Clamping to fileLen keeps a header that claims more
            // than was written inside the real data. Example: mdat size 0 at 32 in a
            // 1,000,000-byte file gives end 1,000,000.
            long end = size == 0 ? fileLen : pos + size;
            if ("mdat".equals(type)) {
                info.start = pos;
                info.dataStart = pos + 8;
                info.end = Math.min(end, fileLen);
                info.headerSize = 8;
                return info;
            }
            // Stops on a non-mdat box that is open-ended, does not advance, or runs past the end
            // of the file; none of these can be followed reliably.
            if (size == 0 || end <= pos || end > fileLen) break;
            pos = end;
        }
        return null;
    }

    private static void rewriteMdatHeader(RandomAccessFile raf, BoxInfo mdat, long newDataLen) throws IOException {
        // Keeps the original header length so that dataStart, and every chunk offset computed from
        // it, stays valid. Example: a 16-byte header with 10000 data bytes writes 1, "mdat", then
        // 10016.
        raf.seek(mdat.start);
        if (mdat.headerSize == 16) {
            writeInt32(raf, 1); // largesize 标志
            raf.writeBytes("mdat");
            writeInt64(raf, newDataLen + 16);
        } else {
            writeInt32(raf, newDataLen + 8);
            raf.writeBytes("mdat");
        }
    }

    // -------------------- 工具方法 --------------------

    private static long getDurationUs(File f) {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getAbsolutePath());
            if (ex.getTrackCount() > 0) {
                // Reads the duration of track 0 only; any exception, including a missing duration
                // key, yields 0.
                MediaFormat fmt = ex.getTrackFormat(0);
                return fmt.getLong(MediaFormat.KEY_DURATION);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try { ex.release(); } catch (Exception ignore) {}
        }
    }

    private static long readBoxSize(RandomAccessFile raf) throws IOException {
        // Assembles four bytes big-endian into a long so that sizes at or above 2^31 stay
        // positive. Example: bytes 00 00 01 00 give 256.
        return (long) raf.readUnsignedByte() << 24
                | (long) raf.readUnsignedByte() << 16
                | (long) raf.readUnsignedByte() << 8
                | raf.readUnsignedByte();
    }

    private static boolean isAvcNalType(int t) {
        // The type is the low 5 bits of the first NAL byte; types 7 and 8 (SPS, PPS) are not
        // accepted, so a chunk that carries them in-band fails validation.
        return t == 1 || t == 5 || t == 6 || t == 9; // non-IDR/IDR/SEI/AUD
    }

    private static boolean isHevcNalType(int t) {
        // The type comes from bits 1 to 6 of the first NAL header byte and must fall in one of
        // three ranges: 0–9, 16–21 or 32–39.
        return t >= 0 && t <= 9 || t >= 16 && t <= 21 || t >= 32 && t <= 39;
    }

    private static boolean validateSamples(RandomAccessFile raf, long dataStart, int dataLen, boolean isHevc) throws IOException {
        // A chunk must consume exactly dataLen bytes as 4-byte big-endian lengths, each followed
        // by a NAL unit whose first byte has an accepted type. Under 5 bytes there is no room for
        // a prefix and a header byte. Example: dataLen 20 with length 16 leaves 16; the type is
        // checked, 15 bytes are skipped, and remaining ends at 0.
        if (dataLen < 5) return false;
        raf.seek(dataStart);
        long remaining = dataLen;
        byte[] lenBuf = new byte[4];
        while (remaining > 0) {
            if (remaining < 4) return false;
            raf.readFully(lenBuf);
            long nalLen = ((long) (lenBuf[0] & 0xff) << 24)
                    | ((long) (lenBuf[1] & 0xff) << 16)
                    | ((long) (lenBuf[2] & 0xff) << 8)
                    | (long) (lenBuf[3] & 0xff);
            remaining -= 4;
            // A zero length, or one that would overrun the chunk, means the bytes here are not
            // this chunk's NAL data.
            if (nalLen <= 0 || nalLen > remaining) return false;
            int b0 = raf.read();
            if (b0 < 0) return false;
            int type = isHevc ? ((b0 >> 1) & 0x3f) : (b0 & 0x1f);
            if (isHevc ? !isHevcNalType(type) : !isAvcNalType(type)) return false;
            long skip = nalLen - 1;
            while (skip > 0) {
                // skipBytes may skip fewer bytes than asked, and returns 0 at end of file, so the
                // loop repeats and treats no progress as failure.
                int bytes = raf.skipBytes((int) Math.min(Integer.MAX_VALUE, skip));
                if (bytes <= 0) return false;
                skip -= bytes;
            }
            remaining -= nalLen;
        }
        return remaining == 0;
    }

    private static boolean hasTracks(File f) {
        // Confirms that the rebuilt file parses and has at least one track.
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getAbsolutePath());
            return ex.getTrackCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            try { ex.release(); } catch (Exception ignore) {}
        }
    }

    private static void writeInt32(RandomAccessFile raf, long v) throws IOException {
        // Writes the low 32 bits big-endian; writeInt64 below does the same for all 64 bits.
        raf.write((int) ((v >> 24) & 0xff));
        raf.write((int) ((v >> 16) & 0xff));
        raf.write((int) ((v >> 8) & 0xff));
        raf.write((int) (v & 0xff));
    }

    private static void writeInt64(RandomAccessFile raf, long v) throws IOException {
        for (int i = 56; i >= 0; i -= 8) {
            raf.write((int) ((v >> i) & 0xff));
        }
    }

    private static String resolveRecordId(String path, String xh) {
        try {
            // Matches the stored path exactly, doubling single quotes to fit the SQL string
            // literal.
            String dbXh = AppDatabase.getInstance().queryString(
                    "select xh from files where path='" + path.replace("'", "''") + "'", "xh");
            if (dbXh != null && dbXh.length() > 0) return dbXh;
        } catch (Exception e) {
            // ignore
        }
        // Every caller passes null, so the fallback is the file name without ".mp4". Example:
        // "/m/123.mp4" with no row gives "123".
        if (xh != null) return xh;
        String fileName = new File(path).getName();
        if (fileName.endsWith(".mp4")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    private static void updateDbSize(String xh, File video, long durationUs) {
        try {
            // Size is the current file length; period is whole seconds, rounded down, with a floor
            // of 1. Example: 9,990,000 µs gives 9, and 500,000 µs gives 1.
            long s = video.length();
            long period = durationUs / 1000000;
            if (period < 1) period = 1;
            AppDatabase.getInstance().execAsync(
                    "update files set size=" + s + ",period=" + period + " where xh=" + xh);
        } catch (Exception e) {
            // ignore
        }
    }

    /** 用 MediaMetadataRetriever 从录像提取一帧, 缩放后保存为缩略图 */
    private static void saveThumbnail(String xh, File video) {
        MediaMetadataRetriever retriever = null;
        FileInputStream fis = null;
        Bitmap bitmap = null, scaled = null;
        FileOutputStream fos = null;
        try {
            retriever = new MediaMetadataRetriever();
            fis = new FileInputStream(video.getAbsolutePath());
            retriever.setDataSource(fis.getFD());
            // getFrameAtTime() with no argument leaves the choice of frame to the retriever; the
            // frame is scaled to 400x225 and saved at JPEG quality 80.
            bitmap = retriever.getFrameAtTime();
            scaled = BitmapUtils.scaleBitmap(bitmap, 400, 225);
            File jpgFile = new File(DeviceUtils.getStorageFilePath(
                    Environment.DIRECTORY_PICTURES, xh + ".jpg"));
            // Opening the stream creates or truncates the jpg, so when scaling returns null an
            // empty file is left in place.
            fos = new FileOutputStream(jpgFile);
            if (scaled != null) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
            fos.flush();
        } catch (Exception e) {
            // ignore
        } finally {
            // Both bitmaps are recycled after the stream is written, and the recycled checks avoid
            // recycling one twice.
            if (scaled != null && !scaled.isRecycled()) scaled.recycle();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            if (fos != null) try { fos.close(); } catch (IOException e) { /* ignore */ }
            if (fis != null) try { fis.close(); } catch (IOException e) { /* ignore */ }
            if (retriever != null) {
                try { retriever.release(); } catch (Exception e) { /* ignore */ }
            }
        }
    }

    /** CAS 保护: 同一时间只运行一个修复线程 */
    public static void startRepairInBackground() {
        // A call made while a run is active returns at once and is not queued; the finally block
        // clears the flag even if repairAll throws.
        if (!repairRunning.compareAndSet(false, true)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    repairAll();
                } finally {
                    repairRunning.set(false);
                }
            }
        }, "RecordRepair").start();
    }

    private static void repairAll() {
        try {
            File moviesDir = new File(DeviceUtils.getStorageDir(Environment.DIRECTORY_MOVIES));
            // A set, so a path found both on disk and in the database is repaired only once.
            Set<String> candidates = new HashSet<>();

            // 1) 磁盘扫描: 目录内任意 *.mp4.idx
            File[] files = moviesDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    if (name.endsWith(".idx")) {
                        // Strips ".idx" and keeps only names that then end in ".mp4". Example:
                        // "a.mp4.idx" becomes "<movies>/a.mp4".
                        String mp4Name = name.substring(0, name.length() - 4);
                        if (mp4Name.endsWith(".mp4")) {
                            candidates.add(new File(moviesDir, mp4Name).getAbsolutePath());
                        }
                    }
                }
            }

            // 2) DB 扫描: size=0 的视频记录
            try {
                AppDatabase db = AppDatabase.getInstance();
                for (Hashtable<String, Object> row : db.queryRowsTyped(
                        "select xh,path from files where size=0 and type='video'")) {
                    Object p = row.get("path");
                    if (p instanceof String && ((String) p).endsWith(".mp4")) {
                        candidates.add((String) p);
                    }
                }
            } catch (Exception e) {
                // ignore
            }

            for (String path : candidates) {
                // Paths reported in use are skipped; they are seen again on a later run while
                // their index or size-0 row remains.
                if (IndexFile.isInUse(path)) continue;
                // Each file gets its own try block, so one failure does not stop the remaining
                // candidates; the outer Throwable catch ends the run quietly.
                try {
                    repairFile(path);
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }
}
