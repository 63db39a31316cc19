/*
 * Keeps an in-memory copy of a device's configuration as strings: a flat settings array,
 * per-schedule and per-channel value arrays, device info and XML tags, plus the latest channel
 * readings. Edits go through setSetting, setChannelValue and setScheduleValue. Once startTime is
 * nonzero, the first change to a slot saves the old value in a parallel backup array, and
 * UNKNOWN_VALUE marks an empty slot. hasPendingChanges, undoChanges and keepChanges use those
 * backups to detect, roll back or commit edits. start() builds 16 channels and 4 schedules and
 * sets startTime. Binary status and reading blocks are decoded into deviceInfo and into each
 * channel's state and value.
 */
package be.meldavex.lelogger.lemainclient;

import android.content.Context;
import android.content.res.Resources;

import be.meldavex.lelogger.R;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class DeviceConfig implements Serializable {
    /**
     * A single formatter shared by every instance, used by updateTime and formatTime; it gives
     * day/month/two-digit year, then 24-hour time in the default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yy - HH:mm:ss");

    /**
     * A named XML element with parallel attribute name and value lists. writeTags skips hidden
     * tags, but writeTagAttributes still finds them.
     */
    private class Tag implements Serializable {
        String name;
        boolean hidden;
        ArrayList<String> attrNames;
        ArrayList<String> attrValues;

        private Tag(String name, boolean hidden) {
            this.name = name;
            this.hidden = hidden;
            this.attrNames = new ArrayList<String>();
            this.attrValues = new ArrayList<String>();
        }
    }

    /**
     * Twelve string slots, each with a backup slot. isScheduleActive reads slots 0 to 11, and
     * isDayActive reads slot day + 1. All backups start as UNKNOWN_VALUE, so a new schedule has no
     * pending changes.
     */
    private class Schedule implements Serializable {
        String[] values;
        String[] backup;

        private Schedule() {
            values = new String[12];
            values[0] = "0";      // 00 = ENABLED
            values[1] = "0";
            values[2] = "0";
            values[3] = "0";
            values[4] = "0";
            values[5] = "0";
            values[6] = "0";
            values[7] = "0";
            values[8] = "0";
            values[9] = "0";
            values[10] = "0";
            values[11] = "0";

            backup = new String[12];
            for (int i = 0; i < 12; i++)
                backup[i] = UNKNOWN_VALUE;
        }
    }

    /**
     * Sixteen configuration strings with matching backups, plus the last reading. Only one of
     * longValue or floatValue is filled for a channel, chosen by isFloatType.
     */
    private class Channel implements Serializable {
        String[] values;
        String[] backup;
        /**
         * Holds a 32-bit reading as unsigned. For example, bytes FF FF FF FF give 4294967295
         * rather than -1.
         */
        long longValue;
        float floatValue;
        byte state;

        private Channel() {
            values = new String[16];
            values[0] = noName;   // 00 = NAME
            values[1] = "0";      // 01 = TYPE
            values[3] = "0";      // 03 = DECIMALS
            values[2] = "";       // 02 = UNIT
            values[4] = "0";
            values[5] = "0";
            values[6] = "0";
            values[7] = "0";
            values[8] = "0";
            values[9] = "0.0";
            values[10] = "100.0";
            values[11] = "0";
            values[12] = "";
            values[13] = "";
            values[14] = "01:00:00";
            values[15] = "0";

            backup = new String[16];
            for (int i = 0; i < 16; i++)
                backup[i] = UNKNOWN_VALUE;
        }
    }

    /**
     * Set true by the first reset, so later resets keep the settings and lists and only clear the
     * flags below.
     */
    public  boolean loaded;
    public  boolean started;
    public  boolean synced;
    /**
     * Set true by each edit that stores a value, and cleared by reset.
     */
    public  boolean pending;
    /**
     * Seconds since the epoch, set by start. While it is zero, the setters keep no backups and
     * needsSave returns false.
     */
    public  long    startTime;
    /**
     * keepChanges copies this value into startTime. reset zeroes it.
     */
    public  long    baseTime;
    private Resources resources;
    private final String noName;
    /**
     * Fourteen slots. parseStatus fills slots 8 to 12, and setDeviceInfo fills any of them by key.
     */
    private String[] deviceInfo;
    private String[] settings;
    private String[] settingsBackup;
    private ArrayList<Schedule> schedules;
    private ArrayList<Channel>  channels;
    private ArrayList<Tag>      tags;
    private String eventTime;
    private String updateTime;

    /**
     * The array sizes must match the fixed loop bounds used throughout (14 and 56). reset runs
     * with loaded still false, so it fills every setting and puts the sentinel in every backup
     * slot, which the equals calls on backups rely on.
     */
    public DeviceConfig(Context context) {
        resources = context.getResources();
        noName    = context.getString(R.string.no_name);
        deviceInfo = new String[14];
        settings = new String[56];
        settingsBackup = new String[56];
        schedules = new ArrayList<Schedule>();
        channels = new ArrayList<Channel>();
        tags = new ArrayList<Tag>();

        clearDeviceInfo();
        reset();
    }

    // Marks a slot that holds no backed-up value
    public static final String UNKNOWN_VALUE = "\u25a0";

    /**
     * Needs at least six bytes. For a byte, %02X prints the unsigned value, so byte -1 prints FF.
     */
    public String formatMac(byte[] b) {
        return String.format("%02X-%02X-%02X-%02X-%02X-%02X",
            b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    public String formatIp(byte[] b, int o) {
        return (b[o + 3] & 0xFF) + "." + (b[o + 2] & 0xFF) + "." + (b[o + 1] & 0xFF) + "." + (b[o] & 0xFF);
    }

    /**
     * Stamps the current local time. It is called after each decoded reading block.
     */
    private void updateTime() {
        Calendar calendar = Calendar.getInstance();
        updateTime = DATE_FORMAT.format(calendar.getTime());
    }

    /**
     * utcIn is in seconds and is scaled to the milliseconds Date expects; for example, 90 becomes
     * 90000 ms.
     */
    public String formatTime(long utcIn) {
        return DATE_FORMAT.format(new Date(utcIn * 1000));
    }

    public void clearDeviceInfo() {
        for(int i = 0; i < 14; i++)
            deviceInfo[i] = "";

        eventTime = "";
        updateTime = "";
    }

    public void setDeviceInfo(int key, String value) {
        deviceInfo[key] = value;
    }

    public void setEventTime(long value) {
        eventTime = formatTime(value);
    }

    /**
     * Needs at least 17 bytes. Byte 0 is a status code, where 15 means online; any other code is
     * appended to the offline text, as in "(3)". Four addresses follow, at offsets 1, 5, 9 and 13.
     */
    public void parseStatus(byte[] newStatus) {
        String status;

        if(newStatus[0] == 15)
            status = resources.getString(R.string.on_line);
        else
            status = resources.getString(R.string.off_line) + " (" + newStatus[0] + ")";

        deviceInfo[8] = status;
        deviceInfo[9] = formatIp(newStatus, 1);
        deviceInfo[10] = formatIp(newStatus, 5);
        deviceInfo[11] = formatIp(newStatus, 9);
        deviceInfo[12] = formatIp(newStatus, 13);
    }

    /**
     * True only when tracking has started, at least one backup slot holds a saved value, and
     * synced is false.
     */
    public boolean needsSave() {
        if(startTime == 0) return false;

        if(!hasPendingChanges()) return false;

        return !synced;
    }

    /**
     * Any backup slot that is not the sentinel means that value was edited after tracking began.
     * Returns at the first one found.
     */
    public boolean hasPendingChanges() {
        for(int i = 0; i < 56; i++)
            if(!settingsBackup[i].equals(UNKNOWN_VALUE))
                return true;

        for(int i = 0; i < schedules.size(); i++) {
            Schedule schedule = schedules.get(i);

            for(int j = 0; j < 12; j++)
                if(!schedule.backup[j].equals(UNKNOWN_VALUE))
                    return true;
        }

        for(int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);

            for(int j = 0; j < 16; j++)
                if(!channel.backup[j].equals(UNKNOWN_VALUE))
                    return true;
        }

        return false;
    }

    /**
     * Commits by discarding every backup, so the current values stay. startTime takes baseTime; if
     * baseTime is 0, the setters stop keeping backups and needsSave returns false.
     */
    public void keepChanges() {
        for(int i = 0; i < 56; i++)
            settingsBackup[i] = UNKNOWN_VALUE;

        for(int i = 0; i < schedules.size(); i++) {
            Schedule schedule = schedules.get(i);

            for(int j = 0; j < 12; j++)
                schedule.backup[j] = UNKNOWN_VALUE;
        }

        for(int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);

            for(int j = 0; j < 16; j++)
                channel.backup[j] = UNKNOWN_VALUE;
        }

        startTime = baseTime;
        synced = false;
    }

    /**
     * Copies each saved value back into its slot and empties that backup. Slots that were never
     * edited are left as they are.
     */
    public void undoChanges() {
        for(int i = 0; i < 56; i++)
            if(!settingsBackup[i].equals(UNKNOWN_VALUE)) {
                settings[i] = settingsBackup[i];
                settingsBackup[i] = UNKNOWN_VALUE;
            }

        for(int i = 0; i < schedules.size(); i++) {
            Schedule schedule = schedules.get(i);

            for(int j = 0; j < 12; j++)
                if(!schedule.backup[j].equals(UNKNOWN_VALUE)) {
                    schedule.values[j] = schedule.backup[j];
                    schedule.backup[j] = UNKNOWN_VALUE;
                }
        }

        for(int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);

            for(int j = 0; j < 16; j++)
                if(!channel.backup[j].equals(UNKNOWN_VALUE)) {
                    channel.values[j] = channel.backup[j];
                    channel.backup[j] = UNKNOWN_VALUE;
                }
        }

        synced = false;
    }

    /**
     * Same restore as undoChanges, but for a single setting key.
     */
    public void revertSetting(int key) {
        if(!settingsBackup[key].equals(UNKNOWN_VALUE)) {
            settings[key] = settingsBackup[key];
            settingsBackup[key] = UNKNOWN_VALUE;
        }
    }

    /**
     * reset only runs when startTime is nonzero, and then returns early because loaded is true, so
     * the settings survive. createChannels and createSchedules still rebuild both lists, which
     * discards earlier channel and schedule values.
     */
    public void start() {
        if(startTime != 0)
            reset();

        createChannels(16);
        createSchedules(4);

        startTime = System.currentTimeMillis() / 1000;
        started = true;
    }

    /**
     * The flags are cleared on every call. Default settings, backups and list clearing happen only
     * while loaded is false, which is the constructor's call unless a caller sets loaded back to
     * false.
     */
    public void reset() {
        startTime = 0;
        baseTime = 0;
        started = false;
        synced = false;
        pending = false;

        if(loaded)
            return;

        settings[0]  = noName;   // 00 = NAME
        settings[1]  = "0";
        settings[2]  = "0";
        settings[3]  = "1";
        settings[4]  = "900";
        settings[5]  = "900";
        settings[55] = "0";

        settings[6]  = "15";
        settings[7]  = "1";
        settings[8]  = "60";
        settings[9]  = "1";
        settings[10] = "4";
        settings[11] = "2";
        settings[12] = "1";
        settings[13] = "1";

        settings[14] = "";
        settings[15] = "";
        settings[16] = "";
        settings[17] = "";
        settings[18] = "0";
        settings[19] = "";
        settings[20] = "0";
        settings[21] = "";
        settings[22] = "25";

        settings[23] = "";
        settings[24] = "";
        settings[25] = "";
        settings[26] = "0";
        settings[27] = "0";
        settings[28] = "0";
        settings[29] = "0";
        settings[30] = "0";
        settings[31] = "24:00:00";
        settings[32] = "0";
        settings[33] = "00:00:10";
        settings[34] = "0";
        settings[35] = "0";

        settings[36] = "";
        settings[37] = "0";
        settings[38] = "";
        settings[39] = "0";
        settings[40] = "";
        settings[41] = "0";

        settings[42] = "";
        settings[43] = "0";
        settings[44] = "";
        settings[45] = "0";
        settings[46] = "";
        settings[47] = "0";

        settings[48] = "";
        settings[49] = "0";
        settings[50] = "";
        settings[51] = "0";
        settings[52] = "";
        settings[53] = "0";
        settings[54] = "";

        // This must happen before any setter runs, because the setters and hasPendingChanges call
        // equals on these slots.
        for(int i = 0; i < 56; i++)
            settingsBackup[i] = UNKNOWN_VALUE;

        if(schedules.size() > 0)
            schedules.clear();

        if(channels.size() > 0)
            channels.clear();

        if(tags.size() > 0)
            tags.clear();

        loaded = true;
    }

    /**
     * "None" returns -1 without searching. Otherwise the result is the first channel whose slot 0
     * matches, so with duplicate names the lowest index wins.
     */
    public int findChannel(String name) {
        if(name.equals("None")) return -1;

        for(int i = 0; i < channels.size(); i++)
            if(channels.get(i).values[0].equals(name))
                return i;

        return -1;
    }

    /**
     * Returns the new tag's index, which addTagAttribute expects. Duplicate names are allowed.
     */
    public int addTag(String name, boolean hidden) {
        tags.add(new Tag(name, hidden));
        return tags.size() - 1;
    }

    public void addTagAttribute(int tag, String name, String value) {
        Tag item = tags.get(tag);
        item.attrNames.add(name);
        item.attrValues.add(value);
    }

    /**
     * Adds attributes to the element the caller currently has open in out. Only the first tag with
     * a matching name is used, hidden or not. An IOException stops that tag's remaining
     * attributes.
     */
    public void writeTagAttributes(String tag, XmlSerializer out) {
        for(int i = 0; i < tags.size(); i++) {
            Tag item = tags.get(i);

            if(!item.name.equals(tag))
                continue;

            try {
                for (int j = 0; j < item.attrNames.size(); j++)
                    out.attribute("", item.attrNames.get(j), item.attrValues.get(j));
            } catch (IOException e) { e.printStackTrace(); }
            break;
        }
    }

    /**
     * Writes each visible tag, in insertion order, as an empty element with its attributes. An
     * IOException skips the rest of that tag but moves on to the next one.
     */
    public void writeTags(XmlSerializer out) {
        for(int i = 0; i < tags.size(); i++) {
            Tag item = tags.get(i);
            if(item.hidden) continue;

            try {
                out.startTag("", item.name);

                for (int j = 0; j < item.attrNames.size(); j++)
                    out.attribute("", item.attrNames.get(j), item.attrValues.get(j));

                out.endTag("", item.name);
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    public int getScheduleCount() {
        return schedules.size();
    }

    public boolean anyChannelActive() {
        for(int i = 0; i < channels.size(); i++)
            if(isChannelActive(i))
                return true;

        return false;
    }

    /**
     * Bit 0 must be set and bit 6 (0x40) must be clear: state 0x01 gives true and 0x41 gives
     * false. An out-of-range channel reads as state 0, so it gives false.
     */
    public boolean isChannelActive(int channel) {
        byte state = getState(channel);

        if((state & 1) != 1)
            return false;

        return (state & 0x40) != 0x40;
    }

    public String getDeviceInfo(int key) {
        return deviceInfo[key];
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getChannelState(int channel) {
        return String.valueOf(getState(channel));
    }

    public byte getState(int channel) {
        if(channel > -1 && channel < channels.size())
            return channels.get(channel).state;

        return 0;
    }

    /**
     * An index at or past the channel count gives an empty string.
     */
    public String getChannelValue(int channel, int key) {
        if(channel < channels.size())
            return channels.get(channel).values[key];

        return "";
    }

    /**
     * Tracking only happens when startTime > 0. Setting a slot to its current value while it has
     * no backup returns without touching the flags. Trace: value "5", set "7" saves backup "5";
     * set "9" keeps backup "5"; set "5" clears the backup, so it no longer counts as pending.
     * Out-of-range channels are ignored.
     */
    public void setChannelValue(int channel, int key, String value) {
        if (channel < channels.size()) {
            Channel item = channels.get(channel);

            if(startTime > 0) {
                if(item.backup[key].equals(UNKNOWN_VALUE)) {
                    if(item.values[key].equals(value))
                        return;

                    item.backup[key] = item.values[key];
                }
                else if(item.backup[key].equals(value))
                    item.backup[key] = UNKNOWN_VALUE;
            }

            item.values[key] = value;
            synced = false;
            pending = true;
        }
    }

    public String getScheduleValue(int schedule, int key) {
        return schedules.get(schedule).values[key];
    }

    /**
     * Uses the same backup steps as setChannelValue, applied to the schedule's arrays.
     */
    public void setScheduleValue(int schedule, int key, String value) {
        if(schedule < schedules.size()) {
            Schedule item = schedules.get(schedule);

            if(startTime > 0) {
                if(item.backup[key].equals(UNKNOWN_VALUE)) {
                    if(item.values[key].equals(value))
                        return;

                    item.backup[key] = item.values[key];
                }
                else if(item.backup[key].equals(value))
                    item.backup[key] = UNKNOWN_VALUE;
            }

            item.values[key] = value;
            synced = false;
            pending = true;
        }
    }

    public String getSetting(int key) {
        return settings[key];
    }

    /**
     * Same backup and undo logic as setChannelValue, using settingsBackup as the backup array.
     */
    public void setSetting(int key, String value) {
        // Edits made while startTime is 0 overwrite values without a backup, so they never count
        // as pending changes.
        if(startTime > 0) {
            if(settingsBackup[key].equals(UNKNOWN_VALUE)) {
                if(settings[key].equals(value))
                    return;

                settingsBackup[key] = settings[key];
            }
            else if(settingsBackup[key].equals(value))
                settingsBackup[key] = UNKNOWN_VALUE;
        }

        settings[key] = value;
        synced = false;
        pending = true;
    }

    /**
     * Reads 5-byte little-endian records starting at channel 0: a state byte, then four bytes read
     * as a float or an unsigned int. Extra records and trailing partial bytes are ignored; for
     * example, 83 bytes with 16 channels give 16 records.
     */
    public void updateChannelValues(byte[] block) {
        int count = block.length / 5;
        if(count > channels.size())
            count = channels.size();

        ByteBuffer buffer = ByteBuffer.wrap(block);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        for(int i = 0; i < count; i++) {
            Channel item = channels.get(i);
            item.state = buffer.get();

            if (isFloatType(i))
                item.floatValue = buffer.getFloat();
            else
                item.longValue = ((long) buffer.getInt() & 0xFFFFFFFFL);
        }

        updateTime();
    }

    /**
     * Reads a single record that starts with the channel index byte, followed by state and a
     * four-byte value. An index at or past the channel count is ignored, but the update time is
     * still stamped.
     */
    public void updateChannelValue(byte[] block) {
        ByteBuffer buffer = ByteBuffer.wrap(block);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte channel = buffer.get();
        if(channel < channels.size()) {
            Channel item = channels.get(channel);
            item.state = buffer.get();

            if (isFloatType(channel))
                item.floatValue = buffer.getFloat();
            else
                item.longValue = ((long) buffer.getInt() & 0xFFFFFFFFL);
        }

        updateTime();
    }

    public int getChannelCount() {
        return channels.size();
    }

    public int getChannelInt(int channel, int key) {
        if(channel < channels.size())
            return Integer.parseInt(channels.get(channel).values[key]);

        return 0;
    }

    /**
     * parseInt throws NumberFormatException on non-numeric text, and several default settings are
     * empty strings.
     */
    public int getSettingInt(int key) {
        return Integer.parseInt(settings[key]);
    }

    // True when the numeric value of setting 3 does not exceed the given level
    public boolean isLevelAtMost(int level) {
        return Integer.parseInt(settings[3]) <= level;
    }

    /**
     * Index -1 checks the backup of setting 29; other indexes check their channel's backup of slot
     * 15. Returns true only when that backup holds "0". The sentinel, any other value or an index
     * past the count gives false.
     */
    public boolean isDisabled(int index) {
        if(index == -1) {
            if (settingsBackup[29].equals("0"))
                return true;
        }
        else if(index < channels.size()) {
            if (channels.get(index).backup[15].equals("0"))
                return true;
        }

        return false;
    }

    /**
     * Only type codes 3, 4 and 5 count. Like the other type checks, it reads slot 1 with parseInt.
     */
    public boolean isAnalogType(int channel) {
        int type = Integer.parseInt(channels.get(channel).values[1]);

        if(type == 3
        || type == 4
        || type == 5)
            return true;

        return false;
    }

    /**
     * Tests bit 2 (value 4) of the channel state. An out-of-range channel reads as 0, so it gives
     * false.
     */
    public boolean isFlagSet(int channel) {
        return (getState(channel) & 4) == 4;
    }

    /**
     * A type of "0" returns false before slot 7 is read. Otherwise, any slot 7 value other than
     * "0" gives true.
     */
    public boolean hasRepeat(int channel) {
        String[] values = channels.get(channel).values;
        if("0".equals(values[1])) return false;

        return !"0".equals(values[7]);
    }

    /**
     * Every type code except 6 and 7 is decoded as a float. Types 6 and 7 are decoded as unsigned
     * ints into longValue.
     */
    public boolean isFloatType(int channel) {
        int type = Integer.parseInt(channels.get(channel).values[1]);

        return type != 6
                && type != 7;
    }

    /**
     * Needs type 7 and a slot 4 that parses to zero, so "00" also qualifies.
     */
    public boolean isInstantCounter(int channel) {
        Channel item = channels.get(channel);
        int type = Integer.parseInt(item.values[1]);
        if(type != 7)
            return false;

        int flags = Integer.parseInt(item.values[4]);
        return flags == 0;
    }

    /**
     * Replaces every schedule with fresh defaults, dropping their values and backups.
     */
    public void createSchedules(int count) {
        schedules.clear();

        for(int i = 0; i < count; i++)
            schedules.add(new Schedule());
    }

    public void createChannels(int count) {
        channels.clear();

        for(int i = 0; i < count; i++)
            channels.add(new Channel());
    }

    /**
     * Periods 1 to 3 read the setting pairs (6,7), (8,9) and (10,11) as an interval and a unit
     * index. Any other period, or a unit outside 0..2, gives "". With the defaults, period 1 gives
     * "T1: 15 " followed by unit name 1.
     */
    public String describePeriod(int period) {
        int unit;
        String interval;

        switch(period) {
            case 1 :
                interval = getSetting(6);
                unit = Integer.parseInt(getSetting(7));
                break;
            case 2 :
                interval = getSetting(8);
                unit = Integer.parseInt(getSetting(9));
                break;
            case 3 :
                interval = getSetting(10);
                unit = Integer.parseInt(getSetting(11));
                break;
            case 0 :
            default:
                interval = "0";
                unit = -1;
        }

        if(unit < 0 || unit > 2) return "";

        return "T" + period + ": " + interval + ' ' + resources.getStringArray(R.array.values_period_units)[unit];
    }

    /**
     * A type of 0 or below, or a channel out of range, gives "". Type 6 gives ON/OFF with no unit.
     * For type 7 with decimals d > 0, the loop divides by 10^d and leaves decimals at -1, which
     * selects the formatted branch: 12345 with d=2 gives "123.45". Float types with 0 decimals are
     * rounded. The unit is appended when the result is not empty.
     */
    public String formatChannelValue(int channel) {
        float value;
        String result = "";
        String unit = "";

        if (channel > -1 && channel < channels.size()) {
            Channel item = channels.get(channel);
            int type = Integer.parseInt(item.values[1]);

            if(type > 0) {
                if(type == 6)
                    result = item.longValue == 0 ? "OFF" : "ON";
                else {
                    unit = item.values[2];
                    int decimals = Integer.parseInt(item.values[3]);

                    if(type == 7 && decimals == 0)
                        result = String.valueOf(item.longValue);
                    else {
                        if(type == 7) {
                            long i = 1;

                            while(decimals-- > 0)
                                i *= 10;

                            value = (float) item.longValue / i;
                        }
                        else
                            value = item.floatValue;

                        if(decimals != 0)
                            result = String.format("%." + item.values[3] + "f", value);
                        else
                            result = String.valueOf(Math.round(value));
                    }
                }
            }

            if(!result.isEmpty() && !unit.isEmpty())
                result = result + " " + unit;
        }

        return result;
    }

    /**
     * Needs slot 0 to be "1" and at least one of slots 1 to 11 to be "1". The default all-"0"
     * schedule gives false.
     */
    public boolean isScheduleActive(int index) {
        Schedule item = schedules.get(index);

        if(item.values[0].equals("1")) {
            for (int i = 1; i < 12; i++)
                if (item.values[i].equals("1"))
                    return true;
        }

        return false;
    }

    /**
     * Profile references are stored as 1-based text, so profile 0 is looked up as "1".
     */
    public boolean isUsedByOthers(int profile) {
        String profileRef = Integer.toString(profile + 1);

        // For example, profile 2 is compared as "3" against setting 29 and against each channel's
        // slot 15.
        if(getSetting(29).equals(profileRef))
            return true;

        for(int i = 0; i < channels.size(); i++)
            if(channels.get(i).values[15].equals(profileRef))
                return true;

        return false;
    }

    /**
     * Day 0 reads slot 1. The schedule's slot 0 is not checked, so a schedule with slot 0 "0"
     * still counts.
     */
    public boolean isDayActive(int day) {
        for(int i = 0; i < schedules.size(); i++)
            if(schedules.get(i).values[day + 1].equals("1"))
                return true;

        return false;
    }

    /**
     * Channels whose type is not 6 can always be removed. A type-6 channel is blocked when another
     * non-type-6 channel holds its 1-based index in slot 4 or 5; for example, index 2 is matched
     * as "3".
     */
    public boolean canRemoveChannel(int index) {
        final String TYPE_POWER = String.valueOf(6);
        final String INDEX = Integer.toString(index + 1);

        if(!channels.get(index).values[1].equals(TYPE_POWER))
            return true;

        for(int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            if(channel.values[1].equals(TYPE_POWER)) continue;

            if(channel.values[4].equals(INDEX)) return false;
            if(channel.values[5].equals(INDEX)) return false;
        }

        return true;
    }

    /**
     * Slot 7 values 1 to 3 pick a setting pair: the interval, then how many times to multiply by
     * 60. Power 0 keeps the value, 1 means minutes and 2 means hours. With the defaults, unit 2
     * gives 60 × 60 = 3600, and unit 3 gives 4 × 3600 = 14400. Any other slot 7 value gives 0.
     */
    public int getChannelSeconds(int index) {
        int unit = getChannelInt(index, 7);
        int value = 0;
        int power = 0;

        switch(unit) {
            case 1:
                value = getSettingInt(6);
                power = getSettingInt(7);
                break;
            case 2:
                value = getSettingInt(8);
                power = getSettingInt(9);
                break;
            case 3:
                value = getSettingInt(10);
                power = getSettingInt(11);
                break;
            case 0:
            default:
        }

        while(power-- > 0)
            value *= 60;

        return value;
    }
}
