/*
 * Tests DeviceConfig together with SettingsReader, which parses an eco16 XML file into numbered
 * settings, per-input channel slots and per-profile schedule slots, and ConfigXmlWriter, which
 * writes those slots back out. The tests check the slot each attribute lands in, and that save,
 * reload and save again gives identical text. They also cover how pos values are bounded, the
 * backup kept while editing, and the decoding of live channel bytes and status bytes. FULL is the
 * shared input, and dump() flattens a configuration into text so that two can be compared with one
 * assertion.
 */
package be.meldavex.lelogger.lemainclient;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.os.SystemClock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The real time in seconds; start times that the code computes must fall between this value
     * and a later reading.
     */
    private long now;

    @Before
    public void setClock() {
        // with the app's package instrumented its clock is Robolectric's, which starts in 1970
        now = System.currentTimeMillis() / 1000;
        // Sets the app's clock to the real time, so a start time taken from the clock can be
        // compared with now.
        SystemClock.setCurrentTimeMillis(now * 1000);
    }

    /**
     * Holds every element the reader handles, plus attributes it has no slot for (extra, note,
     * cal) and an unknown xtra element, to check that they pass through unchanged; profile 2 and
     * input 3 carry almost nothing.
     */
    private static final String FULL = "<?xml version='1.0' encoding='UTF-8' ?>\n<eco16>"
        + "<rev>1700000000</rev>"
        + "<gen name=\"Plant A\" mode=\"2\" mydinec=\"3\" vloop=\"1\" inputs=\"3\" alpro=\"2\" extra=\"g1\"/>"
        + "<lic upload=\"600\" recmin=\"300\"/>"
        + "<rec val1=\"10\" unit1=\"0\" val2=\"30\" unit2=\"2\" val3=\"2\" unit3=\"1\"/>"
        + "<ble mode=\"1\"/>"
        + "<net ena=\"1\" dhcp=\"0\" add=\"10.0.0.5\" mask=\"255.255.255.0\" gate=\"10.0.0.1\" dns=\"8.8.8.8\"/>"
        + "<mdm ena=\"1\" apn=\"internet.be\"/>"
        + "<mlg ena=\"1\" host=\"smtp.x.be\" port=\"587\" from=\"a@x.be\" user=\"bob\" pwd=\"pw\"/>"
        + "<apf pos=\"1\" enaRL=\"1\" enaR1=\"1\" enaR5=\"1\" enaR10=\"1\" note=\"p1\"/>"
        + "<apf pos=\"2\"/>"
        + "<alr ena=\"1\" apf=\"2\" ack=\"1\" del=\"12:00:00\"/>"
        + "<rly kcp=\"1\" del=\"00:00:30\" ack=\"1\"/>"
        + "<rcp typ1=\"1\" dst1=\"+3247\" typ3=\"2\" dst3=\"m@x.be\" typ10=\"1\" dst10=\"+3248\"/>"
        + "<inp pos=\"1\" type=\"3\" name=\"Temp\" ndec=\"1\" unit=\"C\" mode=\"2\" inh=\"1\" meas=\"1\" rec=\"2\" rmc=\"1\""
        + " min=\"-20.0\" max=\"80.0\" alr=\"1\" amin=\"5\" amax=\"30\" adel=\"00:10:00\" apf=\"1\" cal=\"7\"/>"
        + "<inp pos=\"2\" type=\"2\" name=\"Door\" ndec=\"0\" dfr=\"3\" rec=\"1\"/>"
        + "<inp pos=\"3\" type=\"0\"/>"
        + "<xtra a=\"1\" b=\"two\"/>"
        + "</eco16>\n";

    private DeviceConfig newConfig() {
        return new DeviceConfig(RuntimeEnvironment.getApplication());
    }

    /**
     * SettingsReader and ConfigXmlWriter take paths, so the text is written to the temporary
     * folder first.
     */
    private String file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * With started true, the file's revision is ignored and the start time is taken from the
     * clock.
     */
    private DeviceConfig load(String path, boolean started) {
        DeviceConfig c = newConfig();
        assertTrue(new SettingsReader(path).parseSettings(c, started));
        return c;
    }

    /**
     * Covers all 56 settings, 16 slots for each channel and 12 for each profile, as key=value
     * lines, so a failed comparison shows the first slot that differs.
     */
    private static String dump(DeviceConfig c) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 56; i++) b.append(i).append('=').append(c.getSetting(i)).append('\n');
        for (int i = 0; i < c.getChannelCount(); i++)
            for (int k = 0; k < 16; k++) b.append("inp").append(i).append('/').append(k).append('=').append(c.getChannelValue(i, k)).append('\n');
        for (int i = 0; i < c.getScheduleCount(); i++)
            for (int k = 0; k < 12; k++) b.append("apf").append(i).append('/').append(k).append('=').append(c.getScheduleValue(i, k)).append('\n');
        return b.toString();
    }

    @Test
    public void configSurvivesSaveAndReload() throws Exception {
        DeviceConfig a = load(file("in.xml", FULL), false);
        // each name lands in the slot the rest of the app reads
        String set = "0=Plant A;2=2;3=3;55=1;5=600;4=300;6=10;7=0;8=30;9=2;10=2;11=1;27=1;12=1;13=0;14=10.0.0.5;"
            + "15=255.255.255.0;16=10.0.0.1;17=8.8.8.8;18=1;19=internet.be;20=1;21=smtp.x.be;22=587;23=a@x.be;"
            + "24=bob;25=pw;28=1;29=2;30=1;31=12:00:00;32=1;33=00:00:30;34=1;35=1;36=+3247;39=2;40=m@x.be;53=1;54=+3248";
        for (String kv : set.split(";")) {
            // Splits each pair at "=", which none of these values contains.
            String[] p = kv.split("=");
            assertEquals("setting " + p[0], p[1], a.getSetting(Integer.parseInt(p[0])));
        }
        // Slot order of an input: name, type, unit, decimals, mode, then the remaining fields up
        // to the alarm profile in slot 15.
        String[] inp1 = {"Temp", "3", "C", "1", "2", "1", "1", "2", "1", "-20.0", "80.0", "1", "5", "30", "00:10:00", "1"};
        for (int k = 0; k < 16; k++) assertEquals("inp1/" + k, inp1[k], a.getChannelValue(0, k));
        assertEquals("3", a.getChannelValue(1, 4)); // dfr shares slot 4 with mode
        // The counts come from gen inputs="3" and alpro="2", not from how many elements follow.
        assertEquals(3, a.getChannelCount());
        assertEquals(2, a.getScheduleCount());
        // Slot 0 reads "1" for both profiles, even for the second, which carries only pos.
        String[] apf1 = {"1", "1", "1", "0", "0", "0", "1", "0", "0", "0", "0", "1"};
        for (int k = 0; k < 12; k++) assertEquals("apf1/" + k, apf1[k], a.getScheduleValue(0, k));
        assertEquals("1", a.getScheduleValue(1, 0));
        // rev gives both the start time and the base time when the file is not loaded as started.
        assertEquals(1700000000L, a.startTime);
        assertEquals(1700000000L, a.baseTime);

        // Set by hand, so the test can show that a successful save clears it.
        a.pending = true;
        String out = new File(tmp.getRoot(), "out.xml").getPath();
        assertTrue(new ConfigXmlWriter(out).save(a, false));
        assertFalse(a.pending);
        String text = read(out);
        assertTrue(text, text.contains("<rev>1700000000</rev>"));
        // generic attributes go back on their own element, unknown elements are written whole
        for (String s : new String[] {"alpro=\"2\" extra=\"g1\"", "enaR10=\"1\" note=\"p1\"",
                "apf=\"1\" cal=\"7\"", "<xtra a=\"1\" b=\"two\"", "dfr=\"3\"", "unit=\"C\" mode=\"2\""})
            assertTrue(s, text.contains(s));

        // Reading the saved file must give every slot back unchanged.
        DeviceConfig b = load(out, false);
        assertEquals(dump(a), dump(b));
        assertEquals(1700000000L, b.startTime);
        // generic tags read back once, on the same elements
        String out2 = new File(tmp.getRoot(), "out2.xml").getPath();
        assertTrue(new ConfigXmlWriter(out2).save(b, false));
        // The second save is identical text, so extra attributes are neither lost nor doubled on a
        // second round trip.
        assertEquals(text, read(out2));
    }

    @Test
    public void revisionIsOmittedOrIgnored() throws Exception {
        String in = file("in.xml", FULL);
        DeviceConfig a = load(in, false);
        String out = new File(tmp.getRoot(), "norev.xml").getPath();
        // Passing true leaves the rev element out.
        assertTrue(new ConfigXmlWriter(out).save(a, true));
        assertFalse(read(out).contains("<rev"));

        DeviceConfig b = load(out, false);
        DeviceConfig c = load(in, true);
        long after = System.currentTimeMillis() / 1000;
        for (DeviceConfig x : new DeviceConfig[] {b, c}) {
            // Both the file without rev and the file read as started take their start time from
            // the clock, inside the window around the reads.
            assertTrue(x.startTime >= now && x.startTime <= after);
            assertEquals(x.startTime, x.baseTime);
        }
        assertTrue(c.started);
        assertEquals("Plant A", c.getSetting(0));
        // A missing parent folder makes save return false instead of creating it.
        assertFalse(new ConfigXmlWriter(new File(tmp.getRoot(), "no/dir.xml").getPath()).save(a, false));
    }

    @Test
    public void unreadableFilesAndBadPositions() throws Exception {
        DeviceConfig c = newConfig();
        c.setSetting(0, "Kept");
        // A missing file fails the parse and leaves the values already held in place.
        assertFalse(new SettingsReader(new File(tmp.getRoot(), "missing.xml").getPath()).parseSettings(c, false));
        assertEquals("Kept", c.getSetting(0));
        // The gen element is never closed, so the XML is malformed.
        assertFalse(new SettingsReader(file("bad.xml", "<eco16><gen name=\"X\"></eco16>")).parseSettings(c, false));

        // pos is 1 based and bounded by the count; rejected elements leave no trace
        DeviceConfig d = load(file("pos.xml", "<eco16><inp type=\"3\" name=\"NoPos\"/><inp pos=\"0\" name=\"Zero\"/>"
            + "<inp pos=\"17\" name=\"High\"/><inp pos=\"16\" name=\"Last\"/><apf pos=\"5\" enaRL=\"1\"/></eco16>"), false);
        // Without a gen element the input count stays at its default of 16, so pos 16 is accepted
        // and found at index 15.
        assertEquals(16, d.getChannelCount());
        assertEquals(15, d.findChannel("Last"));
        String out = new File(tmp.getRoot(), "pos-out.xml").getPath();
        assertTrue(new ConfigXmlWriter(out).save(d, false));
        String text = read(out);
        for (String s : new String[] {"NoPos", "Zero", "High", "enaRL"}) assertFalse(s, text.contains(s));

        // gen inputs/alpro set the bounds for the elements after it
        DeviceConfig e = load(file("gen.xml", "<eco16><gen inputs=\"2\" alpro=\"5\"/><inp pos=\"2\" name=\"Two\"/>"
            + "<inp pos=\"3\" name=\"Three\"/><apf pos=\"5\" enaRL=\"1\"/></eco16>"), false);
        // inputs="2" limits the channels, so pos 3 is dropped and findChannel gives -1 for it.
        assertEquals(2, e.getChannelCount());
        assertEquals(1, e.findChannel("Two"));
        assertEquals(-1, e.findChannel("Three"));
        assertEquals(5, e.getScheduleCount());
        // alpro="5" admits profile pos 5, and its enaRL lands in slot 1 of index 4.
        assertEquals("1", e.getScheduleValue(4, 1));

        // a bad number fails the parse, as a malformed file does
        assertFalse(new SettingsReader(file("rev.xml", "<eco16><gen name=\"Early\"/><rev>abc</rev></eco16>")).parseSettings(c, false));
    }

    @Test
    public void editUndoCycle() throws Exception {
        DeviceConfig c = newConfig();
        c.setSetting(0, "X"); // not started: no backup kept
        assertFalse(c.hasPendingChanges());
        assertFalse(c.needsSave());

        // Backups and pending changes are tracked only from start() on.
        c.start();
        c.setSetting(0, "X"); // same value: no change
        assertFalse(c.hasPendingChanges());
        c.setSetting(0, "Y");
        assertTrue(c.hasPendingChanges());
        assertTrue(c.needsSave());
        // Once synced is set, needsSave is false even with changes pending.
        c.synced = true;
        assertFalse(c.needsSave());
        c.setSetting(0, "X"); // back to the original: the edit is gone
        assertFalse(c.hasPendingChanges());

        // "No name" is the default input name, so setting it back cancels the change.
        c.setChannelValue(2, 0, "Pump");
        assertTrue(c.hasPendingChanges());
        c.setChannelValue(2, 0, "No name");
        assertFalse(c.hasPendingChanges());
        c.setScheduleValue(1, 3, "1");
        assertTrue(c.hasPendingChanges());
        c.setSetting(0, "Y");
        c.setChannelValue(2, 0, "Pump");
        c.setChannelValue(2, 0, "Fan"); // backup keeps the first value
        c.undoChanges(); // undo: every slot back to its value before the edits
        assertFalse(c.hasPendingChanges());
        assertEquals("X", c.getSetting(0));
        assertEquals("No name", c.getChannelValue(2, 0));
        assertEquals("0", c.getScheduleValue(1, 3));

        // revertSetting restores the value from before the edit, here the default of 900.
        c.setSetting(4, "60");
        c.revertSetting(4);
        assertEquals("900", c.getSetting(4));
        assertFalse(c.hasPendingChanges());
        c.setSetting(5, "120");
        c.keepChanges(); // uploaded: edits kept, nothing pending, start time back to the base (0)
        assertEquals("120", c.getSetting(5));
        assertFalse(c.hasPendingChanges());
        assertEquals(0, c.startTime);
        c.setSetting(5, "30");
        // The edit right after keepChanges leaves needsSave false.
        assertFalse(c.needsSave());

        c.start();
        c.setChannelValue(0, 0, "Gone");
        c.start(); // restart: channels rebuilt, loaded settings kept
        assertEquals("No name", c.getChannelValue(0, 0));
        assertEquals("30", c.getSetting(5));

        // a new configuration after a load: back to the defaults
        assertTrue(new SettingsReader(file("in.xml", FULL)).parseSettings(c, false));
        // start() after a load rebuilds the defaults: default name, setting 5 back to 900, 16
        // channels and a base time of 0.
        c.start();
        assertEquals("No name", c.getSetting(0));
        assertEquals("900", c.getSetting(5));
        assertEquals(16, c.getChannelCount());
        assertEquals(0, c.baseTime);
        c.setSetting(0, "Z");
        c.reset(); // defaults are rebuilt only once
        assertEquals("Z", c.getSetting(0));
    }

    @Test
    public void channelTypesGateFormattingAndLiveValues() {
        DeviceConfig c = newConfig();
        c.start();
        // By default the level passes at most 1 but not at most 0; setting 3 to "3" makes even at
        // most 2 fail.
        assertTrue(c.isLevelAtMost(1));
        assertFalse(c.isLevelAtMost(0));
        c.setSetting(3, "3");
        assertFalse(c.isLevelAtMost(2));
        // Only types 3 to 5 count as analog, and only 6 and 7 hold integers rather than floats.
        for (int t = 0; t <= 8; t++) {
            c.setChannelValue(9, 1, String.valueOf(t));
            assertEquals("analog " + t, t >= 3 && t <= 5, c.isAnalogType(9));
            assertEquals("float " + t, t != 6 && t != 7, c.isFloatType(9));
        }
        // Each row gives type, decimals and unit for channels 0 to 5.
        String[][] def = {{"3", "1", "°C"}, {"6", "0", ""}, {"7", "2", "m3"}, {"7", "0", ""}, {"4", "0", "%"}, {"0", "0", "u"}};
        for (int i = 0; i < def.length; i++) {
            c.setChannelValue(i, 1, def[i][0]);
            c.setChannelValue(i, 3, def[i][1]);
            c.setChannelValue(i, 2, def[i][2]);
        }
        // 5 bytes a channel: state, value LE; 3 trailing bytes make no record
        c.updateChannelValues(ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putFloat(21.26f)
            .put((byte) 0x41).putInt(1).put((byte) 5).putInt(1234).put((byte) 1).putInt(0xFFFFFFFF)
            .put((byte) 1).putFloat(12.5f).put((byte) 1).putInt(7).put(new byte[] {9, 9, 9}).array());
        // Channel 0: type 3 reads a float, 21.26 with one decimal gives 21.3, and the unit follows
        // after a space.
        assertEquals("21.3 °C", c.formatChannelValue(0));
        // Channel 1 is type 6 with value 1, shown as ON; its state byte 0x41 does not count as
        // active.
        assertEquals("ON", c.formatChannelValue(1));
        // Channel 2 is type 7 with two decimals: the integer 1234 is shown as 12.34 m3.
        assertEquals("12.34 m3", c.formatChannelValue(2));
        // All four bytes 0xFF are read as unsigned, giving 4294967295 rather than -1.
        assertEquals("4294967295", c.formatChannelValue(3));
        // 12.5 with no decimals rounds up to 13.
        assertEquals("13 %", c.formatChannelValue(4));
        // Type 0 shows nothing, and so does channel 16, which is past the last channel.
        assertEquals("", c.formatChannelValue(5));
        assertEquals("", c.formatChannelValue(16));
        assertTrue(c.isChannelActive(0));
        assertFalse(c.isChannelActive(1));
        assertTrue(c.isFlagSet(2));
        // The three trailing bytes made no seventh record, so channel 6 keeps state 0.
        assertEquals(0, c.getState(6));

        // A single update is channel number, state byte and four value bytes: channel 1 set to 0
        // shows OFF.
        c.updateChannelValue(new byte[] {1, 0x01, 0, 0, 0, 0});
        assertEquals("OFF", c.formatChannelValue(1));
        // Channel 0 gets state 3 and the float -5, shown with its one decimal.
        c.updateChannelValue(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) 3).putFloat(-5f).array());
        assertEquals("-5.0 °C", c.formatChannelValue(0));
        assertEquals(3, c.getState(0));
        c.updateChannelValue(new byte[] {16, 1, 1, 0, 0, 0}); // beyond the channels: ignored
    }

    @Test
    public void periodsAndDeviceStatusText() {
        DeviceConfig c = newConfig();
        // The default periods are 15 minutes, 60 minutes and 4 hours.
        assertEquals("T1: 15 minutes", c.describePeriod(1));
        assertEquals("T2: 60 minutes", c.describePeriod(2));
        assertEquals("T3: 4 hours", c.describePeriod(3));
        // Setting 7 to "3" leaves T1 with no text.
        c.setSetting(7, "3");
        assertEquals("", c.describePeriod(1));

        // After the first byte come four addresses of four bytes each, every one stored in reverse
        // order.
        byte[] st = {15, 1, 0, (byte) 168, (byte) 192, 0, (byte) 255, (byte) 255, (byte) 255,
            (byte) 254, 0, (byte) 168, (byte) 192, 8, 8, 4, 4};
        c.parseStatus(st);
        assertEquals("On-line", c.getDeviceInfo(8));
        assertEquals("192.168.0.1", c.getDeviceInfo(9));
        assertEquals("255.255.255.0", c.getDeviceInfo(10));
        assertEquals("192.168.0.254", c.getDeviceInfo(11));
        assertEquals("4.4.8.8", c.getDeviceInfo(12));
        st[0] = 3;
        c.parseStatus(st);
        // Status byte 3 is shown as off-line with the raw value in brackets, while 15 gave
        // on-line.
        assertEquals("Off-line (3)", c.getDeviceInfo(8));
        // MAC bytes are written in order, as two-digit upper-case hex joined by hyphens.
        assertEquals("00-1A-AB-FF-10-7F",
            c.formatMac(new byte[] {0, 0x1A, (byte) 0xAB, (byte) 0xFF, 0x10, 0x7F}));
    }
}
