/*
 * Robolectric tests of the settings layer as the program starts it. Each test clears state through
 * AppTestSupport, starts AppMainActivity so the program opens its database and loads settings,
 * then reads the SettingsManager singleton. The tests cover the stored defaults, unknown values
 * falling back and being written back, derived values, singletons first built on another thread,
 * and directory sizes above 2 GiB.
 */
package com.ixlaren.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;
import com.ixlaren.tachograph.ToolUtils.FileSizeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.List;

import app.camera.AppDatabase;
import app.camera.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsManager settings;

    @Before
    public void start() throws Exception {
        // Reset runs before the activity is built, so the state each test checks comes from this
        // start and not from an earlier test.
        AppTestSupport.reset();
        Robolectric.buildActivity(AppMainActivity.class).setup();
        settings = SettingsManager.getInstance();
    }

    @Test
    public void startCreatesDatabaseWithDefaults() throws Exception {
        assertTrue(new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_DOCUMENTS, "db")).isFile());
        assertEquals("good", settings.getVideoQuality());
        assertEquals("500MB", AppDatabase.getInstance().queryString("select value from config where name='MaxSpaceAvailable'", "value"));
        // In SQLite, synchronous 0 means OFF: the database is opened without waiting for each
        // write to reach storage.
        assertEquals(0, AppDatabase.getInstance().queryInt("PRAGMA synchronous", "synchronous"));
    }

    @Test
    public void unknownValuesFallBackAndAreStored() throws Exception {
        settings.setCodec("vp9");
        settings.setExposure("maybe");
        settings.setSpeedProvider("gps");
        settings.setMaxSpaceAvailable("3TB");
        // The setters store values through the database's write threads. Waiting here lets the
        // queries below see the stored fallbacks.
        AppTestSupport.awaitDb();
        // Each unknown value reads back as its default: vp9 gives H264, maybe gives true, gps
        // gives false and 3TB gives 500MB.
        assertEquals("H264", settings.getCodec());
        assertEquals("true", settings.getExposure());
        assertEquals("false", settings.getSpeedProvider());
        assertEquals("500MB", settings.getMaxSpaceAvailable());
        AppDatabase db = AppDatabase.getInstance();
        assertEquals("H264", db.queryString("select value from config where name='Codec'", "value"));
        assertEquals("true", db.queryString("select value from config where name='Exposure'", "value"));
        assertEquals("false", db.queryString("select value from config where name='SpeedProvider'", "value"));
    }

    @Test
    public void derivedValues() {
        settings.setVideoQuality("highdefinition");
        settings.setCodec("H264");
        assertEquals(5000000, settings.getBitRate());
        settings.setCodec("H265");
        // At the same quality, H265 halves the bit rate: 5,000,000 becomes 2,500,000.
        assertEquals(2500000, settings.getBitRate());

        settings.setMaxSinglePeriod("other");
        settings.setMaxSinglePeriodMinute(2);
        settings.setMaxSinglePeriodSecond(30);
        // With the period set to other, the custom values give (2 × 60 + 30) × 1000 = 150,000 ms.
        assertEquals(150000, settings.getMaxSinglePeriodMS());
        settings.setMaxSinglePeriod("7min");
        // 7min gives 180,000 ms, which is three minutes, and the custom minutes and seconds no
        // longer count.
        assertEquals(180000, settings.getMaxSinglePeriodMS());

        settings.setMaxSpaceAvailable("64GB");
        // Gigabytes are decimal: 64 × 1,000,000,000, not 64 × 2^30.
        assertEquals(new BigInteger("64000000000"), settings.getMaxSpaceAvailableInByte());
        settings.setMaxCustomSpaceAvailable(32);
        settings.setMaxSpaceAvailable("other");
        assertEquals(new BigInteger("32000000000"), settings.getMaxSpaceAvailableInByte());
    }

    /** Drops the instance of c and starts its first use on another thread; returns once it is published. */
    private static void firstUseOnAnotherThread(Class<?> c) throws Exception {
        // Reflection clears the private static instance field, so the next getInstance builds a
        // new object.
        Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        new Thread(c == AppDatabase.class ? AppDatabase::getInstance : SettingsManager::getInstance).start();
        // The wait ends as soon as the field is set, which may be before the other thread's
        // getInstance returns. The callers then check that the main thread already gets a usable
        // object.
        while (f.get(null) == null) {
            Thread.onSpinWait();
        }
    }

    @Test
    public void aSecondThreadGetsOpenDatabaseAndLoadedSettingsAndWritesLeaveNoThreads() throws Exception {
        // first use on a fresh install: no database file yet
        assertTrue(new File(DeviceUtils.getStorageFilePath(Environment.DIRECTORY_DOCUMENTS, "db")).delete());
        firstUseOnAnotherThread(AppDatabase.class);
        // The config row must already be there, even though the database file was just deleted and
        // rebuilt on another thread.
        assertEquals("video", AppDatabase.getInstance().queryString("select value from config where name='recordType'", "value"));
        firstUseOnAnotherThread(SettingsManager.class);
        assertEquals("good", SettingsManager.getInstance().getVideoQuality());
        assertEquals("video", SettingsManager.getInstance().getRecordType());
        // the load's writes are done: the next write is the only thread the database keeps
        AppTestSupport.awaitDb();
        SettingsManager.getInstance().setCodec("H265");
        // threads is a private list in AppDatabase. After awaitDb, the setCodec write should be
        // the only entry left in it.
        Field f = AppDatabase.class.getDeclaredField("threads");
        f.setAccessible(true);
        assertEquals(1, ((List<?>) f.get(AppDatabase.getInstance())).size());
    }

    @Test
    public void directorySizeCountsPast2GiB() throws Exception {
        File dir = new File(DeviceUtils.getStorageDir("sizes"));
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "big.bin"), "rw")) {
            // setLength grows the file without writing its bytes. 3 GiB is 3,221,225,472 bytes,
            // which is more than Integer.MAX_VALUE (2,147,483,647), so a sum kept in an int could
            // not match.
            f.setLength(3L * 1024 * 1024 * 1024);
        }
        assertEquals(3L * 1024 * 1024 * 1024, FileSizeUtils.getDirectorySize(dir.getAbsolutePath()));
    }
}
