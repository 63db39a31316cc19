// Stand-in for the ECO16 logger, a device: its state is a folder (system property eco16.dir,
// default stubs/host/sample): config.xml, events.bin, chN.bin, debug.log, logger.properties.
// It answers reads, commands and file transfers from that state and computes every answer.
package eco16;

import be.meldavex.lelogger.lemainclient.BleUuids;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.shadows.ShadowSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Eco16Logger {
    /** Where the logger's notifications go: the GATT link of the connected app. */
    public interface Link {
        void notify(UUID characteristic, byte[] value);
    }

    /** The transfer-data characteristic (download packets, upload chunks), in the pairing service. */
    public static final UUID TRANSFER_DATA = BleUuids.transferDataUuid;
    static final int MAX_FILE = 65535;          // the length goes out as an unsigned LE2
    static final long CATCH_UP = 3 * 86400L;    // records kept in memory since the last stored one

    private static Eco16Logger current;
    private static Object currentOwner;

    /** The logger of eco16.dir, loaded again for another folder or another owner (a test's app). */
    public static synchronized Eco16Logger get(Object owner) {
        File dir = new File(System.getProperty("eco16.dir", "stubs/host/sample")).getAbsoluteFile();
        if (current == null || !current.dir.equals(dir) || currentOwner != owner) {
            current = new Eco16Logger(dir);
            currentOwner = owner;
        }
        return current;
    }

    private static class Input {
        int type, decimals, period;
        String alarm = "0", min = "", max = "";
    }

    private final File dir;
    private final Properties props = new Properties();
    private final long bootTime;
    private final List<Input> inputs = new ArrayList<>();
    private final long[] periods = new long[4];
    private long rev;
    private Object linkOwner;
    private boolean bonded;
    private int mode;
    private int uploadType = -1, uploadSize;
    private ByteArrayOutputStream upload;

    public Eco16Logger(File dir) {
        this.dir = dir;
        try (Reader in = Files.newBufferedReader(file("logger.properties").toPath())) {
            props.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException("no logger state in " + dir, ex);
        }
        if (!loadConfig(file("config.xml"))) {
            throw new IllegalStateException("bad config.xml in " + dir);
        }
        bootTime = now() - 60;   // powered on a minute ago
    }

    public String name() { return prop("name", "ECO16"); }
    public String address() { return prop("address", "00:00:00:00:00:00"); }
    public int rssi() { return (int) num("rssi", -60); }
    public File dir() { return dir; }

    /** Its clock, in seconds (UTC). */
    public long now() { return worldMillis() / 1000L + num("clock.offset", 0); }

    /** Time in the phone's world: Robolectric's clock once Host set it to the date, else the host's. */
    static long worldMillis() {
        long t = ShadowSystem.currentTimeMillis();
        return t > 946684800000L ? t : System.currentTimeMillis();
    }

    /** The config's start time: its rev, or the time the config came without one. */
    public long startTime() { return rev > 0 ? rev : num("start", 0); }

    public int pin() { return (int) num("pin", 0); }

    // ---- link ----

    public synchronized boolean connect(Object owner) {
        if (linkOwner != null && linkOwner != owner) {
            return false;
        }
        linkOwner = owner;
        return true;
    }

    public synchronized boolean isLinked() { return linkOwner != null; }

    public synchronized void disconnected(Object owner) {
        if (linkOwner == owner) {
            linkOwner = null;
            bonded = false;
            mode = 0;
            uploadType = -1;
        }
    }

    /** A client configuration descriptor written: indications on dataConfig bond the app. */
    public synchronized void subscribe(UUID ch, byte[] cccd, Link link) {
        if (BleUuids.dataConfigUuid.equals(ch) && cccd != null && cccd.length == 2 && cccd[0] == 2) {
            bonded = true;
            link.notify(BleUuids.dataConfigUuid, new byte[] { -3 });
        }
    }

    // ---- reads ----

    public synchronized byte[] read(UUID ch) {
        if (BleUuids.dataWriteUuid.equals(ch)) {
            long start = startTime();
            int pin = pin();
            return new byte[] { (byte) mode, (byte) start, (byte) (start >>> 8), (byte) (start >>> 16),
                    (byte) (start >>> 24), (byte) pin, (byte) (pin >>> 8) };
        }
        if (BleUuids.dataIndicateUuid.equals(ch)) {
            byte[] b = new byte[17];
            b[0] = (byte) num("link", 0);
            for (int i = 0; i < 4; i++) {
                String[] ip = prop("ip" + (i + 1), "0.0.0.0").split("\\.");
                for (int j = 0; j < 4; j++) {
                    b[1 + i * 4 + j] = (byte) Integer.parseInt(ip[3 - j]);
                }
            }
            return b;
        }
        if (BleUuids.dataNotifyUuid.equals(ch)) {
            return le4(now());
        }
        if (BleUuids.batteryLevelUuid.equals(ch)) {
            return new byte[] { (byte) num("battery.percent", 0), (byte) num("battery.volts", 0) };
        }
        if (BleUuids.systemIdUuid.equals(ch)) {
            return le4(num("id", 0));
        }
        if (BleUuids.manufacturerNameUuid.equals(ch)) return text("manufacturer");
        if (BleUuids.hardwareRevisionUuid.equals(ch)) return text("hardware");
        if (BleUuids.firmwareRevisionUuid.equals(ch)) return text("firmware");
        if (BleUuids.softwareRevisionUuid.equals(ch)) return text("software");
        if (BleUuids.dataReadUuid.equals(ch)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < inputs.size(); i++) {
                out.write(state(i));
                out.write(valueBytes(i), 0, 4);
            }
            return out.toByteArray();
        }
        if (BleUuids.reconnectionAddressUuid.equals(ch)) {
            String[] mac = prop("mac", "00:00:00:00:00:00").split(":");
            byte[] b = new byte[6];
            for (int i = 0; i < 6; i++) {
                b[i] = (byte) Integer.parseInt(mac[i], 16);
            }
            return b;
        }
        return null;
    }

    // ---- writes ----

    public synchronized void write(UUID ch, byte[] value, Link link) {
        if (BleUuids.dataConfigUuid.equals(ch)) {
            command(value, link);
        } else if (BleUuids.pairingKeyUuid.equals(ch)) {
            uploadCommand(value, link);
        } else if (TRANSFER_DATA.equals(ch)) {
            uploadChunk(value, link);
        }
    }

    private void command(byte[] c, Link link) {
        if (!bonded || c.length == 0) {
            return;
        }
        switch (c[0]) {
            case 1:     // the app removes the bond
                bonded = false;
                break;
            case 4:     // mode: 0 status, 1 log
                mode = c.length > 1 ? c[1] : 0;
                if (mode == 0) {
                    link.notify(BleUuids.dataConfigUuid, new byte[] { -1 });
                    link.notify(BleUuids.dataConfigUuid, new byte[] { -2 });
                } else {
                    for (int i = 0; i < inputs.size(); i++) {
                        notifyValue(i, link);
                    }
                }
                break;
            case 5:     // download [5, file, from LE4]
                if (c.length >= 6) {
                    download(c[1] & 0xFF, le(c, 2, 4), link);
                }
                break;
            case 6:     // set the clock [6, utc LE4]
                if (c.length >= 5) {
                    long utc = le(c, 1, 4);
                    props.setProperty("clock.offset", String.valueOf(utc - worldMillis() / 1000L));
                    save();
                    debug("clock set to " + utc);
                }
                break;
            case 7:     // event [7, op, channel, arg LE4]
                if (c.length >= 7) {
                    event(c[1], c[2] & 0xFF, le(c, 3, 4), link);
                }
                break;
            case 9:     // factory unlock [9, code LE2]: the stand-in holds no factory code
                debug("factory unlock refused");
                break;
            case 10: {  // new PIN [10, pin LE2]
                long pin = c.length >= 3 ? le(c, 1, 2) : 0;
                boolean ok = pin > 0 && pin <= 9999;
                if (ok) {
                    props.setProperty("pin", String.valueOf(pin));
                    save();
                }
                link.notify(BleUuids.dataConfigUuid, new byte[] { -4, (byte) (ok ? 1 : 0) });
                break;
            }
            case 13:    // debug toggle
                boolean on = num("debug", 0) == 0;
                props.setProperty("debug", on ? "1" : "0");
                save();
                debug("debug " + (on ? "on" : "off"));
                break;
            default:
                break;
        }
    }

    private void event(int op, int ch, long arg, Link link) {
        boolean valid = ch < inputs.size() && inputs.get(ch).type > 0;
        int code;
        switch (op) {
            case 1:
            case 2:
                if (!valid) return;
                setFlags(ch, op == 1 ? flags(ch) | 0x04 : flags(ch) & ~0x04);
                code = op == 1 ? 0x63 : 0x64;
                break;
            case 3:
                if (!valid || (state(ch) & 0x01) == 0) return;
                setFlags(ch, flags(ch) | 0x40);
                code = 0x6D;
                break;
            case 4:
                for (int i = 0; i < inputs.size(); i++) {
                    if ((state(i) & 0x01) != 0) setFlags(i, flags(i) | 0x40);
                }
                code = 0x6D;
                break;
            case 5:
                if (!valid || inputs.get(ch).type != 7) return;
                props.setProperty("ch" + (ch + 1) + ".value",
                        String.valueOf(arg / Math.pow(10, inputs.get(ch).decimals)));
                code = 0x65;
                break;
            default:
                return;
        }
        save();
        appendEvent(now(), code, ch, 0);
        for (int i = 0; i < inputs.size(); i++) {
            if (op == 4 || i == ch) notifyValue(i, link);
        }
    }

    // ---- upload on pairingKey / transferData ----

    private void uploadCommand(byte[] c, Link link) {
        if (c.length == 0) {
            return;
        }
        int answer = 0;
        switch (c[0]) {
            case 1:     // start [1, 0 script / 1 binary]
                if (!bonded) {
                    answer = 2;
                    break;
                }
                uploadType = c.length > 1 ? c[1] : 0;
                uploadSize = 0;
                upload = new ByteArrayOutputStream();
                break;
            case 2:     // size [2, size LE2]
                if (uploadType < 0 || c.length < 3) {
                    answer = 2;
                } else {
                    uploadSize = (int) le(c, 1, 2);
                    answer = uploadSize == 0 || uploadSize > 30000 ? 4 : 0;
                }
                break;
            case 3:     // check [3, CRC LE4]
                if (uploadType < 0 || uploadSize == 0 || upload.size() != uploadSize || c.length < 5) {
                    answer = 2;
                } else if (crc(upload.toByteArray()) != le(c, 1, 4)) {
                    answer = 3;
                } else {
                    answer = store(upload.toByteArray()) ? 0 : 1;
                }
                uploadType = -1;
                break;
            case 4:     // abort
                uploadType = -1;
                break;
            default:
                answer = 2;
                break;
        }
        link.notify(BleUuids.pairingKeyUuid, new byte[] { (byte) answer });
    }

    private void uploadChunk(byte[] c, Link link) {
        if (uploadType < 0 || uploadSize == 0) {
            return;
        }
        if (upload.size() + c.length > uploadSize) {
            uploadType = -1;
            link.notify(BleUuids.pairingKeyUuid, new byte[] { 2 });
            return;
        }
        upload.write(c, 0, c.length);
        if (upload.size() == uploadSize) {
            link.notify(BleUuids.pairingKeyUuid, new byte[] { 0 });
        }
    }

    private boolean store(byte[] data) {
        if (uploadType == 1) {
            writeFile("upload.bin", data, false);
            debug("binary received: " + data.length + " bytes");
            return true;
        }
        File tmp = file("config.xml.new");
        writeFile(tmp.getName(), data, false);
        if (!loadConfig(tmp)) {
            tmp.delete();
            loadConfig(file("config.xml"));
            return false;
        }
        tmp.renameTo(file("config.xml"));
        if (rev == 0) {
            props.setProperty("start", String.valueOf(now()));
            save();
        }
        debug("config received: rev " + startTime() + ", " + inputs.size() + " inputs");
        return true;
    }

    // ---- download on transferData ----

    private void download(int request, long from, Link link) {
        byte[] data = fileFor(request, from);
        if (data == null || data.length == 0) {
            link.notify(TRANSFER_DATA, new byte[] { (byte) (data == null ? 5 : 0) });
            return;
        }
        long crc = crc(data);
        link.notify(TRANSFER_DATA, new byte[] { (byte) data.length, (byte) (data.length >>> 8),
                (byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24) });
        for (int i = 0; i < data.length; i += 20) {
            byte[] chunk = new byte[Math.min(20, data.length - i)];
            System.arraycopy(data, i, chunk, 0, chunk.length);
            link.notify(TRANSFER_DATA, chunk);
        }
    }

    /**
     * The file it sends for a download request, or null when refused: 255 config, 254 debug log,
     * 0 events, 1..16 an input's records, 62/63 the fixed inputs (battery %, volts); records at
     * or after from, the newest that fit in MAX_FILE.
     */
    public synchronized byte[] fileFor(int request, long from) {
        if (request == 255) {
            return readFile("config.xml");
        }
        if (request == 254) {
            byte[] log = readFile("debug.log");
            return tail(log, MAX_FILE);
        }
        if (request == 0) {
            return events(from);
        }
        if (request >= 1 && request <= 16) {
            int ch = request - 1;
            if (ch >= inputs.size() || inputs.get(ch).type <= 0) {
                return null;
            }
            return records("ch" + request + ".bin", periods[inputs.get(ch).period], valueBytes(ch), from);
        }
        if (request == 62) {
            return records("battery.bin", 3600, le4(Float.floatToIntBits(num("battery.percent", 0))), from);
        }
        if (request == 63) {
            return records("volts.bin", 3600, le4(Float.floatToIntBits(num("battery.volts", 0) / 10f)), from);
        }
        return null;
    }

    /** Stored records at or after from, then those recorded since (kept in memory, CATCH_UP). */
    private byte[] records(String name, long interval, byte[] value, long from) {
        byte[] stored = readFile(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long last = 0;
        for (int i = 0; i + 8 <= stored.length; i += 8) {
            long t = le(stored, i, 4);
            if (t >= from) out.write(stored, i, 8);
            last = Math.max(last, t);
        }
        if (interval > 0) {
            long now = now();
            long t = Math.max(last + interval, now - CATCH_UP);
            for (t = (t + interval - 1) / interval * interval; t <= now; t += interval) {
                if (t >= from) {
                    out.write(le4(t), 0, 4);
                    out.write(value, 0, 4);
                }
            }
        }
        return tail(out.toByteArray(), MAX_FILE / 8 * 8);
    }

    /** Stored events and its power-on event, in time order, at or after from. */
    private byte[] events(long from) {
        byte[] stored = readFile("events.bin");
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i + 8 <= stored.length; i += 8) {
            byte[] r = new byte[8];
            System.arraycopy(stored, i, r, 0, 8);
            list.add(r);
        }
        list.add(eventRecord(bootTime, 0x05, 0, firmwareNumber()));
        list.sort((a, b) -> Long.compare(le(a, 0, 4), le(b, 0, 4)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] r : list) {
            if (le(r, 0, 4) >= from) out.write(r, 0, 8);
        }
        return tail(out.toByteArray(), MAX_FILE / 8 * 8);
    }

    private void appendEvent(long time, int code, int input, int data) {
        writeFile("events.bin", eventRecord(time, code, input, data), true);
    }

    private static byte[] eventRecord(long time, int code, int input, int data) {
        byte[] t = le4(time);
        return new byte[] { t[0], t[1], t[2], t[3], (byte) code, (byte) input, (byte) data, (byte) (data >>> 8) };
    }

    private int firmwareNumber() {
        try {
            return (int) Math.round(Double.parseDouble(prop("firmware", "0")) * 100);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    // ---- inputs ----

    public synchronized int inputCount() { return inputs.size(); }

    /** An input's live value, as it shows it. */
    public synchronized double value(int ch) {
        return Double.parseDouble(prop("ch" + (ch + 1) + ".value", "0"));
    }

    private int flags(int ch) { return (int) num("ch" + (ch + 1) + ".flags", 0); }

    private void setFlags(int ch, int flags) { props.setProperty("ch" + (ch + 1) + ".flags", String.valueOf(flags)); }

    /** State byte: 0x01 alarm (value outside amin..amax), 0x40 alarm acknowledged, 0x04 maintenance. */
    public synchronized int state(int ch) {
        Input in = inputs.get(ch);
        if (in.type <= 0) {
            return 0;
        }
        int s = flags(ch) & 0x04;
        if (!"0".equals(in.alarm)) {
            double v = value(ch);
            boolean low = !in.min.isEmpty() && v < Double.parseDouble(in.min);
            boolean high = !in.max.isEmpty() && v > Double.parseDouble(in.max);
            if (low || high) {
                s |= 0x01 | (flags(ch) & 0x40);
            }
        }
        return s;
    }

    /** Value LE4: a float, or for types 6 and 7 an unsigned count scaled by the decimals. */
    private byte[] valueBytes(int ch) {
        Input in = inputs.get(ch);
        double v = value(ch);
        if (in.type == 6 || in.type == 7) {
            return le4(Math.round(v * Math.pow(10, in.decimals)));
        }
        return le4(Float.floatToIntBits((float) v));
    }

    private void notifyValue(int ch, Link link) {
        if (inputs.get(ch).type <= 0) {
            return;
        }
        byte[] v = valueBytes(ch);
        link.notify(BleUuids.dataConfigUuid, new byte[] { (byte) ch, (byte) state(ch), v[0], v[1], v[2], v[3] });
    }

    // ---- config ----

    private boolean loadConfig(File f) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
            NodeList r = doc.getElementsByTagName("rev");
            long newRev = r.getLength() > 0 ? Long.parseLong(r.item(0).getTextContent().trim()) : 0;
            Element gen = (Element) doc.getElementsByTagName("gen").item(0);
            int count = gen != null && !gen.getAttribute("inputs").isEmpty()
                    ? Integer.parseInt(gen.getAttribute("inputs")) : 16;
            List<Input> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                list.add(new Input());
            }
            NodeList inp = doc.getElementsByTagName("inp");
            for (int i = 0; i < inp.getLength(); i++) {
                Element e = (Element) inp.item(i);
                int pos = Integer.parseInt(e.getAttribute("pos"));
                if (pos < 1 || pos > count) continue;
                Input in = list.get(pos - 1);
                in.type = Integer.parseInt(attr(e, "type", "0"));
                in.decimals = Integer.parseInt(attr(e, "ndec", "0"));
                in.period = Integer.parseInt(attr(e, "rec", "0"));
                in.alarm = attr(e, "alr", "0");
                in.min = attr(e, "amin", "");
                in.max = attr(e, "amax", "");
            }
            Element rec = (Element) doc.getElementsByTagName("rec").item(0);
            long[] p = new long[4];
            for (int i = 1; i <= 3 && rec != null; i++) {
                long v = Long.parseLong(attr(rec, "val" + i, "0"));
                for (int n = Integer.parseInt(attr(rec, "unit" + i, "0")); n > 0; n--) v *= 60;
                p[i] = v;
            }
            rev = newRev;
            inputs.clear();
            inputs.addAll(list);
            System.arraycopy(p, 0, periods, 0, 4);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    // ---- files and helpers ----

    private File file(String name) { return new File(dir, name); }

    private byte[] readFile(String name) {
        try {
            return Files.readAllBytes(file(name).toPath());
        } catch (IOException ex) {
            return new byte[0];
        }
    }

    private void writeFile(String name, byte[] data, boolean append) {
        try (FileOutputStream out = new FileOutputStream(file(name), append)) {
            out.write(data);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void debug(String line) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now() * 1000L));
        writeFile("debug.log", (time + " " + line + "\n").getBytes(StandardCharsets.UTF_8), true);
    }

    private void save() {
        try (Writer out = Files.newBufferedWriter(file("logger.properties").toPath())) {
            props.store(out, "Stand-in for the ECO16 logger, a device: its identity and live state (chN = input N).");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private String prop(String key, String def) { return props.getProperty(key, def).trim(); }

    private long num(String key, long def) { return Long.parseLong(prop(key, String.valueOf(def))); }

    private byte[] text(String key) { return prop(key, "").getBytes(StandardCharsets.UTF_8); }

    static long crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return c.getValue();
    }

    static long le(byte[] b, int offset, int length) {
        long v = 0;
        for (int i = length - 1; i >= 0; i--) v = (v << 8) | (b[offset + i] & 0xFF);
        return v;
    }

    static byte[] le4(long v) {
        return new byte[] { (byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24) };
    }

    private static byte[] tail(byte[] b, int max) {
        if (b.length <= max) return b;
        byte[] t = new byte[max];
        System.arraycopy(b, b.length - max, t, 0, max);
        return t;
    }
}
