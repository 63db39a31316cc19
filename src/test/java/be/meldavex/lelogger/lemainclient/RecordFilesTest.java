/*
 * Checks the parsers behind the event log, the graph series and the debug log by loading files
 * written to a temporary folder, with the app clock pinned to the host time. Event and sample
 * files hold 8-byte little-endian records that start with a 4-byte time in seconds. Tests load
 * several files one after another into the same object and check the merge rules: newest-first
 * order, skipping repeats and anything older than the last record read, ignoring a partial
 * trailing record, and trimming to the window set by setPeriod/setRange and computeStartTime. They
 * also check that missing or empty files leave the loaded content as it was.
 */
package be.meldavex.lelogger.lemainclient;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import android.os.SystemClock;

import org.achartengine.model.TimeSeries;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final long DAY = 24 * 3600;
    private long now;

    @Before
    public void setClock() {
        // with the app's package instrumented its clock is Robolectric's, which starts in 1970
        now = System.currentTimeMillis() / 1000;
        // Setting the app clock to the host time makes computeStartTime's window and the test's
        // own now agree to the second.
        SystemClock.setCurrentTimeMillis(now * 1000);
    }

    /**
     * Returns the path as a string because each loadFile takes a path.
     */
    private String write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    /**
     * Layout: time cut to 32 bits, code byte, day byte, then 16-bit data, all little-endian.
     */
    private static byte[] event(long t, int code, int day, int data) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putInt((int) t).put((byte) code).put((byte) day).putShort((short) data).array();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Matches the two-digit-year time prefix of event entries.
     */
    private static String when(long t) {
        return new SimpleDateFormat("dd/MM/yy  HH:mm:ss").format(new Date(t * 1000));
    }

    /**
     * Bounds are inclusive; computeStartTime reads the clock sometime between now and after, so an
     * exact value cannot be asserted.
     */
    private static void assertWithin(long lo, long value, long hi) {
        assertTrue(lo + " <= " + value + " <= " + hi, value >= lo && value <= hi);
    }

    @Test
    public void eventLogNewestFirstNoDuplicatesSlidingWindow() throws Exception {
        EventLog log = new EventLog(RuntimeEnvironment.getApplication());
        long t1 = now - 5 * DAY, t2 = now - 2 * DAY, t3 = now - DAY, t4 = now - 3600;
        log.loadFile(write("ev1.bin", join(
            event(t1, 0x05, 2, 105),
            event(t2, 0x10, 3, 0xABCD),
            event(t3, 0x63, 4, 1),
            event(t3, 0x63, 4, 1),          // same record again: skipped
            event(t3, 0x3C, 4, 0),          // same time, other text: kept
            event(now - 3 * DAY, 0x20, 1, 0), // older than the last one read: skipped
            event(t3, 0x99, 7, 0),
            new byte[] {1, 2, 3, 4, 5})));  // partial record
        // The returned list is the log's live list: it is checked again after later loads without
        // being fetched again.
        ArrayList<String> e = log.getEntries();
        // Entries sharing a time appear in reverse file order. Data 105 shows as "V1.05" for 0x05,
        // and 0xABCD as "(ABCD)" for 0x10.
        String[] expected = {
            when(t3) + "   08   Unknown event",
            when(t3) + "   04   Alarms acknowledged (Local)",
            when(t3) + "   05   Maintenance started (MyMeldavex)", // codes from 0x60 count days from 1
            when(t2) + "   03   Device reset (ABCD)",
            when(t1) + "   02   Device started (V1.05)"};
        assertArrayEquals(expected, e.toArray());

        log.setPeriod(1); // 3 days back, older than t3: the download resumes at the newest event
        assertEquals(t3, log.computeStartTime());

        // the next download repeats the last event; entries older than the 3-day window go
        log.loadFile(write("ev2.bin", join(event(t3, 0x63, 4, 1), event(t4, 0x20, 0, 0))));
        // Still five: the repeated t3 record is skipped and t4 is added, while t1, five days old,
        // falls out of the three-day window.
        assertEquals(5, e.size());
        assertEquals(when(t4) + "   00   Power failure", e.get(0));
        assertEquals(expected[0], e.get(1));
        assertEquals(expected[3], e.get(4));

        // A missing file raises nothing and leaves the entries as they were.
        log.loadFile(new File(tmp.getRoot(), "missing.bin").getPath());
        assertEquals(5, e.size());

        log.reset();
        assertTrue(e.isEmpty());
        assertEquals(0, log.getPeriod());
        long after = System.currentTimeMillis() / 1000;
        // At period 0 the start time is the current time.
        assertWithin(now, log.computeStartTime(), after);
        log.setPeriod(3);
        // Period 3 reaches 14 days back.
        assertWithin(now - 14 * DAY, log.computeStartTime(), after - 14 * DAY);

        // a window that has moved past every loaded entry drops them all
        log.setPeriod(1);
        log.loadFile(write("ev3.bin", event(t1, 0x05, 1, 100)));
        // t1 is kept because trimming uses the window from the last computeStartTime, still 14
        // days at this point.
        assertEquals(1, e.size());
        // The result is unused; the call matters because it moves the window to three days, so the
        // next load, even of an empty file, drops t1.
        log.computeStartTime();
        log.loadFile(write("ev4.bin", new byte[0]));
        assertTrue(e.isEmpty());
    }

    /**
     * Sample layout: 4-byte time, then a 32-bit raw integer, or a float in the other overload.
     */
    private static byte[] sample(long t, int raw) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt((int) t).putInt(raw).array();
    }

    private static byte[] sample(long t, float v) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt((int) t).putFloat(v).array();
    }

    @Test
    public void graphDataFillsSeriesFromChannelRecords() throws Exception {
        GraphData g = new GraphData(RuntimeEnvironment.getApplication());
        long t1 = now - 2 * DAY, t2 = now - 3600, t3 = now - 1800;
        g.loadFile(write("ch3.bin", join(
            sample(t1, 1234),
            sample(t2, 0xFFFFFFFF),        // unsigned
            sample(now - 7200, 5),         // older than the last point: skipped
            new byte[] {1, 2, 3})), 2, 2);
        TimeSeries s = g.getTrendSeries(2);
        assertEquals(2, s.getItemCount());
        assertEquals(t1 * 1000.0, s.getX(0), 0);
        assertEquals(12.34, s.getY(0), 1e-9);
        assertEquals(t2 * 1000.0, s.getX(1), 0);
        // 0xFFFFFFFF is read unsigned, 4294967295 / 100 = 42949672.95.
        assertEquals(42949672.95, s.getY(1), 1e-6);

        g.setRange(2, 2);
        assertEquals(t2, g.computeStartTime(2)); // resume after the newest point

        // the repeated point is skipped, points older than the 1-day window are dropped
        g.loadFile(write("ch3b.bin", join(sample(t2, 7), sample(t3, 250))), 2, 2);
        // t1 (two days old) falls out of the one-day window, and the repeated t2 keeps its old
        // value rather than 7; t3's 250 becomes 2.5.
        assertEquals(2, s.getItemCount());
        assertEquals(t2 * 1000.0, s.getX(0), 0);
        assertEquals(42949672.95, s.getY(0), 1e-6);
        assertEquals(t3 * 1000.0, s.getX(1), 0);
        assertEquals(2.5, s.getY(1), 1e-9);

        // rate -1: float values, other rates: whole or scaled integers; series stay apart
        g.loadFile(write("ch6.bin", join(sample(t1, -21.5f), sample(t3, 3.25f))), 5, -1);
        g.loadFile(write("ch7.bin", sample(t1, 42)), 6, 0);
        assertEquals(-21.5, g.getTrendSeries(5).getY(0), 0);
        assertEquals(3.25, g.getTrendSeries(5).getY(1), 0);
        assertEquals(42.0, g.getTrendSeries(6).getY(0), 0);
        assertEquals(2, s.getItemCount());

        // a window that moved past every point empties the series before loading
        g.setRange(6, 1);
        g.computeStartTime(6);
        g.loadFile(write("ch7b.bin", new byte[0]), 6, 0);
        assertEquals(0, g.getTrendSeries(6).getItemCount());
        assertEquals(2, g.getTrendSeries(5).getItemCount());

        g.loadFile(new File(tmp.getRoot(), "missing.bin").getPath(), 2, 2);
        assertEquals(2, s.getItemCount());

        g.clear();
        assertEquals(0, s.getItemCount());
        assertEquals(0, g.getTrendSeries(5).getItemCount());
        // clear() also resets every range to 0, so the start time returns to the current time, and
        // range 7 reaches 90 days back.
        assertEquals(0, g.getRange(2));
        long after = System.currentTimeMillis() / 1000;
        assertWithin(now, g.computeStartTime(2), after);
        g.setRange(2, 7);
        assertWithin(now - 90 * DAY, g.computeStartTime(2), after - 90 * DAY);
    }

    @Test
    public void debugLogIsReplacedOnlyByANonEmptyFile() throws Exception {
        LogBuffer log = new LogBuffer(RuntimeEnvironment.getApplication());
        log.loadFile(write("d1.log", "first\r\nsecond\nlast".getBytes(StandardCharsets.UTF_8)));
        // CRLF is turned into LF and a final newline is added after the last line.
        assertEquals("first\nsecond\nlast\n", log.getContent().toString());
        String stamp = log.getLastLoaded();
        assertFalse(stamp.isEmpty());

        log.loadFile(write("d2.log", new byte[0]));
        log.loadFile(new File(tmp.getRoot(), "missing.log").getPath());
        assertEquals("first\nsecond\nlast\n", log.getContent().toString());
        // An empty or missing file leaves both the content and the last-loaded stamp untouched.
        assertEquals(stamp, log.getLastLoaded());

        log.loadFile(write("d3.log", "other\n".getBytes(StandardCharsets.UTF_8)));
        // A non-empty file replaces the content rather than appending to it.
        assertEquals("other\n", log.getContent().toString());
    }
}
