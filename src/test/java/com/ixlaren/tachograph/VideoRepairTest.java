/*
 * Tests the startup repair of MP4 recordings cut off before their moov box. Each case writes a
 * recording by hand: an ftyp box, an mdat of H.264 and AAC chunks, the IndexFile sidecar listing
 * each chunk's track, size, time and key flag, and a files row. startProgram then starts
 * AppMainActivity, waits for the RecordRepair thread and for database writes. boxes turns the
 * result into a line of box types to compare with the expected layout.
 */
package com.ixlaren.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Environment;

import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.camera.AppDatabase;
import app.recording.IndexFile;
import app.recording.VideoRepair;

/** Recordings left without a moov are repaired when the program starts. */
@RunWith(RobolectricTestRunner.class)
public class VideoRepairTest {

    /**
     * An H.264 NAL with header 0x65, an IDR slice, and 30 payload bytes, 35 bytes in all. record
     * flags only this very array as a key frame.
     */
    private static final byte[] IDR = nal(0x65, 30);
    private static final byte[] P_FRAME = nal(0x41, 20);
    /**
     * Six bytes written as one audio chunk. Only their count enters the expected mdat sizes.
     */
    private static final byte[] AAC = new byte[]{0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};
    /** A chunk in the index whose bytes never reached the file. */
    private static final byte[] LOST = new byte[500];

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void startRepairsRecordingFromItsIndex() throws Exception {
        // Expected mdat: 8-byte header + 35 + 2 × 25 + 2 × 6 = 105 bytes. The chunk times run to
        // 2,533,333 µs, and the row is expected to show period 2.
        File mp4 = record(100, true, new Chunk(0, IDR, 0), new Chunk(1, AAC, 20000),
                new Chunk(0, P_FRAME, 1_500_000), new Chunk(1, AAC, 1_520_000), new Chunk(0, P_FRAME, 2_533_333));
        // Robolectric has no MP4 parser: the extractor and the frame grabber are told what a device reads.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp4.getAbsolutePath()), videoFormat(), new byte[0]);
        // Every source opened from a file descriptor is keyed as recording, which matches the
        // frame registered on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("recording"), 1, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));

        startProgram();

        assertFalse(new File(mp4 + ".idx").exists());
        String boxes = boxes(Files.readAllBytes(mp4.toPath()));
        // ftyp and mdat stay first, with mdat's size now filled in, and moov follows them.
        assertTrue(boxes, boxes.startsWith("ftyp mdat:" + (8 + IDR.length + 2 * P_FRAME.length + 2 * AAC.length) + " moov mvhd trak tkhd"));
        // Only the video track gets an stss sync table. The audio table has none and holds 2
        // samples.
        assertTrue(boxes, boxes.contains("stsd avc1 stts stss stsc stsz:3 stco"));
        assertTrue(boxes, boxes.contains("stsd mp4a stts stsc stsz:2 stco"));
        AppDatabase db = AppDatabase.getInstance();
        assertEquals(mp4.length(), (long) db.queryFloat("select size from files where xh=100", "size"));
        assertEquals(2, db.queryInt("select period from files where xh=100", "period"));
        assertTrue(new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, "100.jpg")).length() > 0);
    }

    @Test
    public void badChunkTrimsToGoodPrefixAndAudioWithoutTrackIsSkipped() throws Exception {
        byte[] bad = nal(0x41, 20);
        // The length byte now claims 99 bytes where only 21 follow.
        bad[3] = 99; // NAL length past the chunk
        // The index names a last audio chunk that power loss kept out of the file.
        File cut = record(101, true, new Chunk(0, IDR, 0), new Chunk(0, P_FRAME, 2_000_000),
                new Chunk(0, bad, 2_033_333), new Chunk(0, P_FRAME, 2_066_666), new Chunk(1, LOST, 9_000_000));
        // A header without audio, yet with an audio chunk in mdat.
        File noAudio = record(102, false, new Chunk(0, IDR, 0), new Chunk(1, AAC, 20000), new Chunk(0, P_FRAME, 1_000_000));
        for (File f : new File[]{cut, noAudio}) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), videoFormat(), new byte[0]);
        }

        startProgram();

        String boxes = boxes(Files.readAllBytes(cut.toPath()));
        // Only the prefix before the bad chunk stays: 8 + 35 + 25 = 68, so the good P frame after
        // it is dropped too. Audio keeps its mp4a entry with 0 samples, since its only chunk lies
        // past the end of the file.
        assertTrue(boxes, boxes.startsWith("ftyp mdat:" + (8 + IDR.length + P_FRAME.length) + " moov"));
        assertTrue(boxes, boxes.contains("avc1 stts stss stsc stsz:2 stco") && boxes.contains("mp4a stts stsc stsz:0"));
        // Only kept chunks count: 2 s, not the 9 s of the chunk never written.
        assertEquals(2, AppDatabase.getInstance().queryInt("select period from files where xh=101", "period"));

        boxes = boxes(Files.readAllBytes(noAudio.toPath()));
        // The header has no audio, so the 6-byte AAC chunk in mdat is skipped and no mp4a entry is
        // written.
        assertTrue(boxes, boxes.contains("avc1 stts stss stsc stsz:2 stco") && !boxes.contains("mp4a"));
        assertEquals(noAudio.length(), (long) AppDatabase.getInstance().queryFloat("select size from files where xh=102", "size"));
    }

    @Test
    public void unrepairableRecordingIsDeletedWithRowsAndThumbnail() throws Exception {
        File mp4 = record(103, true, new Chunk(0, IDR, 0));
        // 16 bytes is exactly the ftyp box that record writes.
        Files.write(mp4.toPath(), Arrays.copyOf(Files.readAllBytes(mp4.toPath()), 16)); // only the ftyp is left
        // A spots row and a one-byte thumbnail are planted so that their removal along with the
        // recording can be checked.
        AppDatabase.getInstance().getDb().execSQL("insert into spots(xh,longitude,latitude) values(?,?,?)", new Object[]{103, 116.4, 39.9});
        File jpg = new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, "103.jpg"));
        Files.write(jpg.toPath(), new byte[]{1});

        startProgram();

        assertFalse(mp4.exists() || jpg.exists() || new File(mp4 + ".idx").exists());
        AppDatabase db = AppDatabase.getInstance();
        assertEquals(0, db.queryInt("select count(*) n from files where xh=103", "n"));
        assertEquals(0, db.queryInt("select count(*) n from spots where xh=103", "n"));
    }

    @Test
    public void recordingInUseIsLeftAloneAndDeleteIndexFileRemovesIndex() throws Exception {
        String path = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, "104.mp4");
        Files.write(new File(path).toPath(), new byte[]{0, 0, 0, 8, 'm', 'd', 'a', 't'});
        insertRow(104, path);
        // The writer stays open across the start, so the recording counts as in use. Repair must
        // leave the file, its index and its row untouched.
        IndexFile.Writer writer = IndexFile.open(path, new IndexFile.Header(videoFormat(), null));

        startProgram();

        assertTrue(new File(path).exists() && new File(IndexFile.getIndexPath(path)).exists());
        assertEquals(1, AppDatabase.getInstance().queryInt("select count(*) n from files where xh=104", "n"));
        writer.close();
        // deleteIndexFile removes only the sidecar, and the mp4 survives.
        VideoRepair.deleteIndexFile(path);
        assertFalse(new File(path + ".idx").exists());
        assertTrue(new File(path).exists());
    }

    /**
     * One chunk for record. Track 0 is video and track 1 is audio, as the calls use them, and the
     * time is in microseconds.
     */
    private static final class Chunk {
        final int track;
        final byte[] data;
        final long timeUs;

        Chunk(int track, byte[] data, long timeUs) {
            this.track = track;
            this.data = data;
            this.timeUs = timeUs;
        }
    }

    /** A recording cut off before its moov: ftyp, an mdat of the chunks, its index and its files row. */
    private static File record(int xh, boolean hasAudio, Chunk... chunks) throws Exception {
        String path = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, xh + ".mp4");
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
        IndexFile.Writer index = IndexFile.open(path, new IndexFile.Header(videoFormat(), hasAudio ? audio : null));
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
            // In the MP4 box format, size 0 means a box that runs to the end of the file, so the
            // repair has to write the real size.
            out.write(new byte[]{0, 0, 0, 0, 'm', 'd', 'a', 't'});
            for (Chunk c : chunks) {
                // LOST is indexed but not written, so the index names 500 bytes past the end of
                // the file.
                if (c.data != LOST) out.write(c.data);
                // The key flag compares references, so only the shared IDR array counts as a key
                // frame.
                index.append(new IndexFile.IndexEntry(c.track, c.data.length, c.timeUs, c.data == IDR ? 1 : 0));
            }
        }
        index.close();
        // The row starts with size 0 and period 0, so the values asserted later come from the
        // repair.
        insertRow(xh, path);
        return new File(path);
    }

    private static void insertRow(int xh, String path) {
        AppDatabase.getInstance().getDb().execSQL("insert into files(xh,path,size,sj,lock,period,type) values(?,?,0,datetime('now'),'0',0,'video')",
                new Object[]{xh, path});
    }

    private static MediaFormat videoFormat() {
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x4d, 0, 0x1e, (byte) 0xab, 0x40}));
        f.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80}));
        return f;
    }

    /** One NAL unit with its 4-byte length. */
    private static byte[] nal(int header, int payload) {
        // The 4-byte big-endian length counts the header byte too. Only its low byte is set, so
        // payload must stay below 255. nal(0x65, 30) gives 00 00 00 1F 65 01 … 1E, 35 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(payload + 1);
        out.write(header);
        for (int i = 0; i < payload; i++) out.write(i + 1);
        return out.toByteArray();
    }

    /** Starts AppMainActivity as Android does and waits for the repair it starts. */
    private static void startProgram() throws Exception {
        joinRepair(); // one started by an earlier test would make this start a no-op
        Robolectric.buildActivity(AppMainActivity.class).setup();
        // The second join waits for the repair that this start launched.
        joinRepair();
        AppTestSupport.awaitDb();
    }

    private static void joinRepair() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each join is limited to 10 s, so a repair that hangs lets the test go on instead of
            // blocking it.
            if (t.getName().equals("RecordRepair")) t.join(10000);
        }
    }

    /** Box types in file order (containers opened), with the mdat size, stsd entry and stsz count. */
    private static String boxes(byte[] d) {
        List<String> out = new ArrayList<>();
        walk(ByteBuffer.wrap(d), 0, d.length, out);
        return String.join(" ", out);
    }

    private static void walk(ByteBuffer b, int from, int to, List<String> out) {
        List<String> containers = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");
        // Each box starts with its big-endian 32-bit size, which moves p to the next sibling box.
        for (int p = from; p + 8 <= to; p += b.getInt(p)) {
            String type = new String(b.array(), p + 4, 4, StandardCharsets.US_ASCII);
            if (type.equals("mdat")) type += ":" + b.getInt(p);
            // In stsz, after size, type, version-flags and the fixed sample size, the sample count
            // sits at offset 16.
            if (type.equals("stsz")) type += ":" + b.getInt(p + 16);
            out.add(type);
            // stsd is not entered. The type of its first entry, after 16 bytes of header and 4 of
            // entry size, is read at offset 20.
            if (type.equals("stsd")) out.add(new String(b.array(), p + 20, 4, StandardCharsets.US_ASCII));
            // Only the listed containers are opened. Their children start right after the 8-byte
            // header and end at the box's own size.
            if (containers.contains(type)) walk(b, p + 8, p + b.getInt(p), out);
        }
    }
}
