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
    private XmlSerializer xmlSerializer = null;
    private FileOutputStream outputStream = null;

    /**
     * Opens the file, truncating any existing content, and starts a UTF-8 document. On any failure
     * xmlSerializer stays null, and save then returns false without writing anything.
     */
    public ConfigXmlWriter(String filename) {
        File file_stor = new File(filename);
        /* truncate */
        try {
            // If the file cannot be opened, both fields stay null.
            outputStream = new FileOutputStream(file_stor, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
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
            xmlSerializer = null;
        }

        // The stream is closed here only when serializer setup failed. Otherwise it stays open
        // until save.
        if(null == xmlSerializer) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole configuration as one eco16 document. Returns true only if every tag was
     * written, flushed and the stream closed without an exception reaching the catch blocks.
     */
    public boolean save(DeviceConfig c, boolean omit_revision) {
        // A null serializer means the constructor could not open or prepare the file.
        if(null == xmlSerializer) return false;

        // Both counts are read once and written into gen as inputs and alpro. The apf and inp
        // loops below use the same values, so the counts always match the number of elements.
        int apsconf =c.getAlarmProfileCount();
        int inputconf=c.getInputCount();

        try {
            xmlSerializer.startTag("", "eco16");
            // When omit_revision is true the rev element is left out entirely.
            if(!omit_revision) {
                xmlSerializer.startTag("", "rev");
                xmlSerializer.text(String.valueOf(c.revision));
                xmlSerializer.endTag("", "rev");
            }

            xmlSerializer.startTag("", "gen");
            xmlSerializer.attribute("", "name", c.getParam(0));
            xmlSerializer.attribute("", "mode", c.getParam(2));
            xmlSerializer.attribute("", "mydinec", c.getParam(3));
            xmlSerializer.attribute("", "vloop", c.getParam(55));
            xmlSerializer.attribute("", "inputs", String.valueOf(inputconf));
            xmlSerializer.attribute("", "alpro", String.valueOf(apsconf));
            c.writeExtraAttributes("gen", xmlSerializer);
            xmlSerializer.endTag("", "gen");

            xmlSerializer.startTag("", "lic");
            xmlSerializer.attribute("", "upload", c.getParam(5));
            xmlSerializer.attribute("", "recmin", c.getParam(4));
            c.writeExtraAttributes("lic", xmlSerializer);
            xmlSerializer.endTag("", "lic");
            
            xmlSerializer.startTag("", "rec");
            xmlSerializer.attribute("", "val1", c.getParam(6));
            xmlSerializer.attribute("", "unit1", c.getParam(7));
            xmlSerializer.attribute("", "val2", c.getParam(8));
            xmlSerializer.attribute("", "unit2", c.getParam(9));
            xmlSerializer.attribute("", "val3", c.getParam(10));
            xmlSerializer.attribute("", "unit3", c.getParam(11));
            c.writeExtraAttributes("rec", xmlSerializer);
            xmlSerializer.endTag("", "rec");

            xmlSerializer.startTag("", "ble");
            xmlSerializer.attribute("", "mode", c.getParam(27));
            c.writeExtraAttributes("ble", xmlSerializer);
            xmlSerializer.endTag("", "ble");

            xmlSerializer.startTag("", "net");
            String val = c.getParam(12);
            xmlSerializer.attribute("", "ena", val);
            // The dhcp setting is written only when networking is enabled with "1". The static
            // address fields follow only when dhcp is "0".
            if(val.equals("1")) {
              val = c.getParam(13);
              xmlSerializer.attribute("", "dhcp", val);
              if(val.equals("0")) {
                  xmlSerializer.attribute("", "add", c.getParam(14));
                  xmlSerializer.attribute("", "mask", c.getParam(15));
                  xmlSerializer.attribute("", "gate", c.getParam(16));
                  xmlSerializer.attribute("", "dns", c.getParam(17));
              }
            }
            c.writeExtraAttributes("net", xmlSerializer);
            xmlSerializer.endTag("", "net");

            xmlSerializer.startTag("", "mdm");
            String mdm_ena = c.getParam(18);
            xmlSerializer.attribute("", "ena", mdm_ena);
            val = c.getParam(19);
            // An empty APN is omitted rather than written as an empty attribute.
            if(!val.isEmpty()) xmlSerializer.attribute("", "apn", val);
            c.writeExtraAttributes("mdm", xmlSerializer);
            xmlSerializer.endTag("", "mdm");

            xmlSerializer.startTag("", "mlg");
            val = c.getParam(20);
            xmlSerializer.attribute("", "ena", val);
            if(val.equals("1")) {
                xmlSerializer.attribute("", "host", c.getParam(21));
                xmlSerializer.attribute("", "port", c.getParam(22));
                xmlSerializer.attribute("", "from", c.getParam(23));
                xmlSerializer.attribute("", "user", c.getParam(24));
                xmlSerializer.attribute("", "pwd", c.getParam(25));
            }
            c.writeExtraAttributes("mlg", xmlSerializer);
            xmlSerializer.endTag("", "mlg");

            // i indexes the profile from 0 while p is the 1-based pos written out. Three profiles
            // give pos 1, 2 and 3.
            for(int i=0,p=1;i<apsconf;i++,p++) {
                xmlSerializer.startTag("", "apf");
                xmlSerializer.attribute("", "pos", String.valueOf(p));
                val = c.getAlarmProfileParam(i, 0);
                // Only an enabled profile ("1") gets its relay flags. Each flag is written only
                // when it is not "0", so absent means "0".
                if(val.equals("1")) {
                    val = c.getAlarmProfileParam(i, 1);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaRL", val);
                    val = c.getAlarmProfileParam(i, 2);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR1", val);
                    val = c.getAlarmProfileParam(i, 3);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR2", val);
                    val = c.getAlarmProfileParam(i, 4);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR3", val);
                    val = c.getAlarmProfileParam(i, 5);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR4", val);
                    val = c.getAlarmProfileParam(i, 6);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR5", val);
                    val = c.getAlarmProfileParam(i, 7);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR6", val);
                    val = c.getAlarmProfileParam(i, 8);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR7", val);
                    val = c.getAlarmProfileParam(i, 9);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR8", val);
                    val = c.getAlarmProfileParam(i, 10);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR9", val);
                    val = c.getAlarmProfileParam(i, 11);
                    if(!val.equals("0")) xmlSerializer.attribute("", "enaR10", val);
                }
                // Extra attributes are keyed per element instance, for example "apf1" for the
                // first profile, because pos is 1-based. Inputs use the same "inp" + p scheme.
                c.writeExtraAttributes("apf" + p, xmlSerializer);
                xmlSerializer.endTag("", "apf");
            }

            xmlSerializer.startTag("", "alr");
            val = c.getParam(28);
            // ena and apf appear only when alarms are enabled. ack and del are written in every
            // case.
            if(val.equals("1")) {
                xmlSerializer.attribute("", "ena", val);
                xmlSerializer.attribute("", "apf", c.getParam(29));
            }
            xmlSerializer.attribute("", "ack", c.getParam(30));
            xmlSerializer.attribute("", "del", c.getParam(31));
            c.writeExtraAttributes("alr", xmlSerializer);
            xmlSerializer.endTag("", "alr");

            xmlSerializer.startTag("", "rly");
            xmlSerializer.attribute("", "kcp", c.getParam(32));
            xmlSerializer.attribute("", "ack", c.getParam(34));
            c.writeExtraAttributes("rly", xmlSerializer);
            xmlSerializer.endTag("", "rly");

            xmlSerializer.startTag("", "rcp");
            val = c.getParam(35);
            // Each recipient slot writes a typN/dstN pair only when its type is not "0". Slots
            // keep their fixed numbers, so gaps are allowed, for example typ1 and typ3 without
            // typ2.
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ1", val);
                xmlSerializer.attribute("", "dst1", c.getParam(36));
            }
            val = c.getParam(37);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ2", val);
                xmlSerializer.attribute("", "dst2", c.getParam(38));
            }
            val = c.getParam(39);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ3", val);
                xmlSerializer.attribute("", "dst3", c.getParam(40));
            }
            val = c.getParam(41);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ4", val);
                xmlSerializer.attribute("", "dst4", c.getParam(42));
            }
            val = c.getParam(43);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ5", val);
                xmlSerializer.attribute("", "dst5", c.getParam(44));
            }
            val = c.getParam(45);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ6", val);
                xmlSerializer.attribute("", "dst6", c.getParam(46));
            }
            val = c.getParam(47);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ7", val);
                xmlSerializer.attribute("", "dst7", c.getParam(48));
            }
            val = c.getParam(49);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ8", val);
                xmlSerializer.attribute("", "dst8", c.getParam(50));
            }
            val = c.getParam(51);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ9", val);
                xmlSerializer.attribute("", "dst9", c.getParam(52));
            }
            val = c.getParam(53);
            if(!val.equals("0")) {
                xmlSerializer.attribute("", "typ10", val);
                xmlSerializer.attribute("", "dst10", c.getParam(54));
            }
            c.writeExtraAttributes("rcp", xmlSerializer);
            xmlSerializer.endTag("", "rcp");

            for(int i=0,p=1;i<inputconf;i++,p++) {

                xmlSerializer.startTag("", "inp");
                xmlSerializer.attribute("", "pos", String.valueOf(p));
                val = c.getInputParam(i, 1);
                xmlSerializer.attribute("", "type", val);
                // The type must parse as an integer. A value of 0 or less writes only pos and
                // type, plus any extra attributes, for this input.
                int type = Integer.parseInt(val);
                if(type > 0) {
                    xmlSerializer.attribute("", "name", c.getInputParam(i, 0));
                    xmlSerializer.attribute("", "ndec", c.getInputParam(i, 3));
                    val = c.getInputParam(i, 2);
                    if(!val.isEmpty()) xmlSerializer.attribute("", "unit", val);
                    val = c.getInputParam(i, 4);
                    if(!val.equals("0")) {
                      // Parameter 4 means different things by type. Types 1 and 2 write it as dfr
                      // and types 3 and up as mode, so the reader must apply the same split.
                      if(type < 3)
                        xmlSerializer.attribute("", "dfr", val);
                      else
                        xmlSerializer.attribute("", "mode", val);
                    }
                    val = c.getInputParam(i, 5);
                    if(!val.equals("0")) xmlSerializer.attribute("", "inh", val);
                    val = c.getInputParam(i, 6);
                    if(!val.equals("0")) xmlSerializer.attribute("", "meas", val);
                    val = c.getInputParam(i, 7);
                    if(!val.equals("0")) xmlSerializer.attribute("", "rec", val);
                    val=c.getInputParam(i, 8);
                    if(!val.equals("0")) xmlSerializer.attribute("", "rmc", val);
                    // min and max are written together or not at all, as decided by hasInputRange
                    // rather than by their values.
                    if(c.hasInputRange(i)) {
                        xmlSerializer.attribute("", "min", c.getInputParam(i, 9));
                        xmlSerializer.attribute("", "max", c.getInputParam(i, 10));
                    }
                    val=c.getInputParam(i, 11);
                    // amin and amax may each be omitted when empty, but adel and apf are always
                    // written once alr is non-zero.
                    if(!val.equals("0")) {
                        xmlSerializer.attribute("", "alr", val);
                        val = c.getInputParam(i, 12);
                        if(!val.isEmpty()) xmlSerializer.attribute("", "amin", val);
                        val = c.getInputParam(i, 13);
                        if(!val.isEmpty()) xmlSerializer.attribute("", "amax", val);
                        xmlSerializer.attribute("", "adel", c.getInputParam(i, 14));
                        xmlSerializer.attribute("", "apf", c.getInputParam(i, 15));
                    }
                }
                c.writeExtraAttributes("inp" + p, xmlSerializer);
                xmlSerializer.endTag("", "inp");
            }

            // Extra elements go last, inside eco16 after all the fixed sections, and the element
            // order here is the file layout.
            c.writeExtraElements(xmlSerializer);

            xmlSerializer.endTag("", "eco16");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            // The modified flag is cleared only after the closing tags and the flush succeed, so a
            // failed save leaves the configuration marked as modified.
            if(c.modified) c.modified = false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
