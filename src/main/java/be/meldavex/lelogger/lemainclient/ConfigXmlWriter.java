/*
 * Writes a device configuration object to a file as an indented UTF-8 XML document with one root
 * element, a fixed series of child elements, one element per schedule and one per input channel.
 * The constructor truncates the file and prepares the serializer, and save then walks the
 * configuration's settings, schedule and channel values, emitting some attributes always and
 * others only when a controlling value allows it. After each element's own attributes, the
 * configuration may add more through writeTagAttributes, and writeTags adds further child elements
 * at the end. Call save once per instance, because it always closes the stream before returning.
 */
package be.meldavex.lelogger.lemainclient;

import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Helper class for serializing the LE configuration to XML
 */

public class ConfigXmlWriter {
    /**
     * Stays null when the constructor could not open the file or set up the document; save checks
     * it to refuse writing.
     */
    private XmlSerializer xmlSerializer = null;
    /**
     * Opened in the constructor and closed by save on every path after its null check, so each
     * writer produces at most one document.
     */
    private FileOutputStream outputStream = null;

    /**
     * Opens the file in overwrite mode, so any previous content is gone from here on even if save
     * later fails partway and leaves a partial document.
     */
    public ConfigXmlWriter(String filename) {
        File file_stor = new File(filename);
        /* truncate */
        try {
            outputStream = new FileOutputStream(file_stor, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Leaves both fields null, so save returns false at once.
            return;
        }
        try {
            xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(outputStream, "UTF-8");
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output",
                    true);
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the serializer marks the writer as unusable so save returns false instead
            // of writing to a half-initialised document.
            xmlSerializer = null;
        }

        // Only reached with an open stream; on setup failure the stream is closed here because
        // save will never reach its finally block to do it.
        if(null == xmlSerializer) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the whole document, up to endDocument and flush, was written without
     * any exception; on false the file may hold a truncated document. On success it also clears
     * the configuration's pending flag. The omit_revision flag drops only the rev element.
     */
    public boolean save(DeviceConfig c, boolean omit_revision) {
        if(null == xmlSerializer) return false;

        // The two counts are read once and used both as attributes of gen and as loop bounds
        // below, so the written counts always match the number of apf and inp elements emitted.
        int apsconf =c.getScheduleCount();
        int inputconf=c.getChannelCount();

        try {
            // All attribute calls must follow their startTag directly, before any text or child
            // element, which is why each writeTagAttributes call sits just before its endTag and
            // before the next startTag.
            xmlSerializer.startTag("", "eco16");
            if(!omit_revision) {
                xmlSerializer.startTag("", "rev");
                xmlSerializer.text(String.valueOf(c.baseTime));
                xmlSerializer.endTag("", "rev");
            }

            xmlSerializer.startTag("", "gen");
            xmlSerializer.attribute("", "name", c.getSetting(0));
            xmlSerializer.attribute("", "mode", c.getSetting(2));
            xmlSerializer.attribute("", "mydinec", c.getSetting(3));
            xmlSerializer.attribute("", "vloop", c.getSetting(55));
            xmlSerializer.attribute("", "inputs", String.valueOf(inputconf));
            xmlSerializer.attribute("", "alpro", String.valueOf(apsconf));
            // Extra attributes supplied by the configuration for this element name are appended
            // after the fixed ones.
            c.writeTagAttributes("gen", xmlSerializer);
            xmlSerializer.endTag("", "gen");

            xmlSerializer.startTag("", "lic");
            xmlSerializer.attribute("", "upload", c.getSetting(5));
            xmlSerializer.attribute("", "recmin", c.getSetting(4));
            c.writeTagAttributes("lic", xmlSerializer);
            xmlSerializer.endTag("", "lic");
            
            xmlSerializer.startTag("", "rec");
            xmlSerializer.attribute("", "val1", c.getSetting(6));
            xmlSerializer.attribute("", "unit1", c.getSetting(7));
            xmlSerializer.attribute("", "val2", c.getSetting(8));
            xmlSerializer.attribute("", "unit2", c.getSetting(9));
            xmlSerializer.attribute("", "val3", c.getSetting(10));
            xmlSerializer.attribute("", "unit3", c.getSetting(11));
            c.writeTagAttributes("rec", xmlSerializer);
            xmlSerializer.endTag("", "rec");

            xmlSerializer.startTag("", "ble");
            xmlSerializer.attribute("", "mode", c.getSetting(27));
            c.writeTagAttributes("ble", xmlSerializer);
            xmlSerializer.endTag("", "ble");

            xmlSerializer.startTag("", "net");
            // The same local is reused for each conditional value through the rest of the method.
            String val = c.getSetting(12);
            xmlSerializer.attribute("", "ena", val);
            // Only when setting 12 is exactly "1" are the further attributes written; and only
            // when setting 13 is "0" are the four address attributes added as well, so a disabled
            // element carries just ena.
            if(val.equals("1")) {
              val = c.getSetting(13);
              xmlSerializer.attribute("", "dhcp", val);
              if(val.equals("0")) {
                  xmlSerializer.attribute("", "add", c.getSetting(14));
                  xmlSerializer.attribute("", "mask", c.getSetting(15));
                  xmlSerializer.attribute("", "gate", c.getSetting(16));
                  xmlSerializer.attribute("", "dns", c.getSetting(17));
              }
            }
            c.writeTagAttributes("net", xmlSerializer);
            xmlSerializer.endTag("", "net");

            xmlSerializer.startTag("", "mdm");
            String mdm_ena = c.getSetting(18);
            xmlSerializer.attribute("", "ena", mdm_ena);
            val = c.getSetting(19);
            // An empty setting 19 leaves the attribute out entirely rather than writing it as an
            // empty string.
            if(!val.isEmpty()) xmlSerializer.attribute("", "apn", val);
            c.writeTagAttributes("mdm", xmlSerializer);
            xmlSerializer.endTag("", "mdm");

            xmlSerializer.startTag("", "mlg");
            val = c.getSetting(20);
            xmlSerializer.attribute("", "ena", val);
            // The five connection attributes appear only when setting 20 is "1"; any other value,
            // including "", writes ena alone.
            if(val.equals("1")) {
                xmlSerializer.attribute("", "host", c.getSetting(21));
                xmlSerializer.attribute("", "port", c.getSetting(22));
                xmlSerializer.attribute("", "from", c.getSetting(23));
                xmlSerializer.attribute("", "user", c.getSetting(24));
                xmlSerializer.attribute("", "pwd", c.getSetting(25));
            }
            c.writeTagAttributes("mlg", xmlSerializer);
            xmlSerializer.endTag("", "mlg");

            // The index i reads schedule rows from 0 while p numbers them from 1; with three
            // schedules this writes pos 1, 2, 3 and asks for extra attributes under the keys apf1,
            // apf2, apf3.
            for(int i=0,p=1;i<apsconf;i++,p++) {
                xmlSerializer.startTag("", "apf");
                xmlSerializer.attribute("", "pos", String.valueOf(p));
                val = c.getScheduleValue(i, 0);
                // Schedule column 0 gates the row: anything other than "1" yields an element with
                // only pos plus any extra attributes.
                if(val.equals("1")) {
                    val = c.getScheduleValue(i, 1);
                    // Each of columns 1 to 11 is written only when not "0", under the names enaRL
                    // and enaR1 to enaR10 respectively.
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaRL", val);
                    val = c.getScheduleValue(i, 2);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR1", val);
                    val = c.getScheduleValue(i, 3);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR2", val);
                    val = c.getScheduleValue(i, 4);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR3", val);
                    val = c.getScheduleValue(i, 5);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR4", val);
                    val = c.getScheduleValue(i, 6);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR5", val);
                    val = c.getScheduleValue(i, 7);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR6", val);
                    val = c.getScheduleValue(i, 8);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR7", val);
                    val = c.getScheduleValue(i, 9);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR8", val);
                    val = c.getScheduleValue(i, 10);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR9", val);
                    val = c.getScheduleValue(i, 11);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR10", val);
                }
                // The key combines the tag name and position, so extra attributes are looked up
                // per schedule rather than shared by all apf elements.
                c.writeTagAttributes("apf" + p, xmlSerializer);
                xmlSerializer.endTag("", "apf");
            }

            xmlSerializer.startTag("", "alr");
            val = c.getSetting(28);
            // When setting 28 is not "1", both ena and apf are omitted, while ack and del below
            // are always written.
            if(val.equals("1")) {
                xmlSerializer.attribute("", "ena", val);
                xmlSerializer.attribute("", "apf", c.getSetting(29));
            }
            xmlSerializer.attribute("", "ack", c.getSetting(30));
            xmlSerializer.attribute("", "del", c.getSetting(31));
            c.writeTagAttributes("alr", xmlSerializer);
            xmlSerializer.endTag("", "alr");

            xmlSerializer.startTag("", "rly");
            xmlSerializer.attribute("", "kcp", c.getSetting(32));
            xmlSerializer.attribute("", "del", c.getSetting(33));
            xmlSerializer.attribute("", "ack", c.getSetting(34));
            c.writeTagAttributes("rly", xmlSerializer);
            xmlSerializer.endTag("", "rly");

            xmlSerializer.startTag("", "rcp");
            val = c.getSetting(35);
            // Settings 35 to 54 form ten pairs; a pair is written only when its first value is not
            // "0". For example setting 37 at "2" writes typ2="2" and dst2 from setting 38.
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ1", val);
                xmlSerializer.attribute("", "dst1", c.getSetting(36));
            }
            val = c.getSetting(37);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ2", val);
                xmlSerializer.attribute("", "dst2", c.getSetting(38));
            }
            val = c.getSetting(39);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ3", val);
                xmlSerializer.attribute("", "dst3", c.getSetting(40));
            }
            val = c.getSetting(41);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ4", val);
                xmlSerializer.attribute("", "dst4", c.getSetting(42));
            }
            val = c.getSetting(43);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ5", val);
                xmlSerializer.attribute("", "dst5", c.getSetting(44));
            }
            val = c.getSetting(45);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ6", val);
                xmlSerializer.attribute("", "dst6", c.getSetting(46));
            }
            val = c.getSetting(47);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ7", val);
                xmlSerializer.attribute("", "dst7", c.getSetting(48));
            }
            val = c.getSetting(49);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ8", val);
                xmlSerializer.attribute("", "dst8", c.getSetting(50));
            }
            val = c.getSetting(51);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ9", val);
                xmlSerializer.attribute("", "dst9", c.getSetting(52));
            }
            val = c.getSetting(53);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ10", val);
                xmlSerializer.attribute("", "dst10", c.getSetting(54));
            }
            c.writeTagAttributes("rcp", xmlSerializer);
            xmlSerializer.endTag("", "rcp");

            // Same numbering as the schedule loop: row i becomes pos i+1 and extra attributes come
            // from the key inp followed by that position.
            for(int i=0,p=1;i<inputconf;i++,p++) {

                xmlSerializer.startTag("", "inp");
                xmlSerializer.attribute("", "pos", String.valueOf(p));
                val = c.getChannelValue(i, 1);
                xmlSerializer.attribute("", "type", val);
                // A non-numeric type string throws NumberFormatException, which is caught by the
                // Throwable handler below and makes save return false.
                int type = Integer.parseInt(val);
                // A type of zero or below writes only pos and type.
                if(type > 0) {
                    xmlSerializer.attribute("", "name", c.getChannelValue(i, 0));
                    xmlSerializer.attribute("", "ndec", c.getChannelValue(i, 3));
                    val = c.getChannelValue(i, 2);
                    if(!val.isEmpty()) xmlSerializer.attribute("", "unit", val);
                    val = c.getChannelValue(i, 4);
                    // Column 4 is written under a name chosen by type: types 1 and 2 use dfr, type
                    // 3 and above use mode; "0" writes neither.
                    if(!val.equals("0")) {
                      if(type < 3)
                        xmlSerializer.attribute("", "dfr", val);
                      else
                        xmlSerializer.attribute("", "mode", val);
                    }
                    val = c.getChannelValue(i, 5);
                    if(!val.equals("0")) xmlSerializer.attribute("", "inh", val);
                    val = c.getChannelValue(i, 6);
                    if(!val.equals("0")) xmlSerializer.attribute("", "meas", val);
                    val = c.getChannelValue(i, 7);
                    if(!val.equals("0")) xmlSerializer.attribute("", "rec", val);
                    val=c.getChannelValue(i, 8);
                    if(!val.equals("0")) xmlSerializer.attribute("", "rmc", val);
                    // min and max are written together or not at all, as decided by isAnalogType
                    // rather than by their values.
                    if(c.isAnalogType(i)) {
                        xmlSerializer.attribute("", "min", c.getChannelValue(i, 9));
                        xmlSerializer.attribute("", "max", c.getChannelValue(i, 10));
                    }
                    // Column 11 gates the whole group: when it is not "0" it is written with adel
                    // and apf, while amin and amax are added only if non-empty.
                    val=c.getChannelValue(i, 11);
                    if(!val.equals("0")) {
                        xmlSerializer.attribute("", "alr", val);
                        val = c.getChannelValue(i, 12);
                        if(!val.isEmpty()) xmlSerializer.attribute("", "amin", val);
                        val = c.getChannelValue(i, 13);
                        if(!val.isEmpty()) xmlSerializer.attribute("", "amax", val);
                        xmlSerializer.attribute("", "adel", c.getChannelValue(i, 14));
                        xmlSerializer.attribute("", "apf", c.getChannelValue(i, 15));
                    }
                }
                c.writeTagAttributes("inp" + p, xmlSerializer);
                xmlSerializer.endTag("", "inp");
            }

            // Any additional child elements from the configuration are written inside the root,
            // after all input elements.
            c.writeTags(xmlSerializer);

            xmlSerializer.endTag("", "eco16");
            xmlSerializer.endDocument();
            // Flushing before the finally block closes the stream ensures buffered serializer
            // output reaches the file on success.
            xmlSerializer.flush();
            // Cleared only after a complete write, so a failed save leaves the configuration still
            // marked pending.
            if(c.pending) c.pending = false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            // Runs on success and failure alike, which is why the writer cannot be reused after
            // one save.
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
