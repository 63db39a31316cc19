/*
 * Reads a logger settings XML file into a DeviceConfig. The constructor opens the file and binds
 * an XmlPullParser to it. parseSettings then walks the parser events once, keeping the last text
 * content and the attribute count of the last start tag. On each end tag it sends that element's
 * attributes, chosen by element name, to channel, schedule or indexed setting slots, and stores
 * anything it does not recognise as a generic tag. The rev element's text sets the start time
 * unless the logger is started, and the stream opened by the constructor is closed by
 * parseSettings once it gets past its parser check.
 */
package be.meldavex.lelogger.lemainclient;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the open stream and parser from construction until parseSettings, which closes the stream.
 */
public class SettingsReader {
    /**
     * Open input of the settings file. It is null when the file is missing or could not be opened,
     * and otherwise stays open until parseSettings closes it.
     */
    private FileInputStream stream = null;
    /**
     * Pull parser reading from stream. It is null whenever any step of the constructor failed,
     * which makes parseSettings return false at once.
     */
    private XmlPullParser parser = null;

    /**
     * Opens the settings file and prepares the XML parser
     * @param filename Path to the settings file
     */
    public SettingsReader(String filename) {
        // A missing file is not an error here: both fields stay null, and the failure only shows
        // up as false from parseSettings.
        File f = new File(filename);
        if (!f.exists()) {
            return;
        }
        try {
            stream = new FileInputStream(f);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return;
        }
        try {
            parser = Xml.newPullParser();
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(stream, null);
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
            parser = null;
        }
        // Only a failed setInput gets here with an open stream, so a reader left without a parser
        // does not keep the file handle.
        if (parser == null) {
            try {
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Parse the logger settings
     * @param conf Reference to a DeviceConfig object to hold the settings
     * @param started When true, the revision time stamp in the file is ignored
     * @return False when no parser is available or the XML is malformed, true otherwise
     */
    public boolean parseSettings(DeviceConfig conf, boolean started) {
        // This check comes before conf is touched, so a reader without a usable file leaves the
        // passed config exactly as it was.
        if (parser == null) {
            return false;
        }

        // reset runs first so values from an earlier load do not survive. started is then copied
        // in because the rev handling below reads conf.started, not the parameter.
        conf.reset();
        conf.started = started;
        // loaded is cleared here and is not set again anywhere in this method.
        conf.loaded = false;

        // Set some default values
        long startTime = 0;
        // These counts bound the inp and apf positions until a gen element's inputs or alpro
        // attribute replaces them. For example, with the defaults an inp with pos="17" is out of
        // range.
        int inputs = 16;
        int schedules = 4;
        // The tables are built up front so setChannelValue and setScheduleValue have slots even
        // when the file has no gen element.
        conf.createChannels(inputs);
        conf.createSchedules(schedules);

        // Initialize variables
        String name = "";
        // Last text content; also reused as the tag key (tag name plus position) while storing attributes
        String fullTagName = "";
        int count = 0; // Attribute count of the last start tag

        int indexIn = -1; // Zero based index of the current <inp> tag
        int indexApf = -1; // Zero based index of the current <apf> tag

        try {

            // The loop starts from the parser's current event, which is START_DOCUMENT for a fresh
            // parser, and advances with next() after each event.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only the count is saved here; the attributes themselves are read later,
                        // while the parser is on an end tag.
                        count = parser.getAttributeCount();
                        break;
                    case XmlPullParser.END_TAG:

                        // The end tag's name selects the branch below, while the number of
                        // attributes read comes from the count saved at the last start tag.
                        name = parser.getName();
                        // A zero count covers an element whose start tag had no attributes, and
                        // also any end tag reached after the count was cleared, such as that of an
                        // enclosing element. Of these, only rev is acted on.
                        if (count == 0) {
                            // The revision is only taken when the logger is not started. It is
                            // compared later with currentTimeMillis()/1000, so it is expected in
                            // seconds. A non-numeric value throws, and parsing fails as for a
                            // malformed file.
                            if (name.equals("rev") && !conf.started && (fullTagName != null) && !fullTagName.isEmpty()) {
                                startTime = Long.parseLong(fullTagName);
                            }
                            break;
                        }

                        // The attributes of the last start tag are stored once its end tag is reached
                        int tag_idx = -1;
                        // found turns false at the first attribute of an element whose name is not
                        // handled below, and then stays false. Its remaining attributes therefore
                        // skip the lookup and all go to the generic tag.
                        boolean found = true;
                        // The plain element name is the generic tag key. inp and apf replace it
                        // with name plus position, e.g. "inp3" for pos="3", so unknown attributes
                        // of different inputs land in separate tags.
                        fullTagName = name;
                        String val, att;
                        for (int i = 0; i < count; i++) {

                            // Attributes are read by index while the parser sits on the end tag,
                            // using the count saved at the start tag.
                            val = parser.getAttributeValue(i);
                            att = parser.getAttributeName(i);
                            // Each attribute starts as handled when the element is known, and the
                            // else branches clear it for attribute names the element does not map.
                            boolean handled = found;
                            if (found) {

                                if (name.equals("inp")) {
                                    // check input attributes
                                    if (indexIn == -1) {
                                        // Looking pos up by name finds it wherever it sits in the
                                        // attribute list, so the index is fixed at the first
                                        // attribute. For <inp name="T" pos="2"/>, name already
                                        // goes to channel 1.
                                        String pos = parser.getAttributeValue(null, "pos");
                                        if ((pos == null) || pos.isEmpty()) {
                                            // Without a usable pos, every attribute of this inp
                                            // element is dropped, not even kept as a generic tag.
                                            // indexIn stays -1, so the lookup repeats for each
                                            // attribute. A non-numeric pos throws at parseInt and
                                            // fails parsing as for a malformed file.
                                            continue;
                                        }
                                        int inpIdx = Integer.parseInt(pos);
                                        // An out-of-range position is treated like a missing one.
                                        // For example, pos="0", or pos="17" with 16 inputs, drops
                                        // every attribute of the element, and the check repeats
                                        // for each attribute.
                                        if ((inpIdx < 1) || (inpIdx > inputs)) {
                                            continue;
                                        }
                                        fullTagName = name + inpIdx;
                                        // Positions in the file are one based and the channel
                                        // table is zero based, so pos="1" writes to channel 0.
                                        indexIn = inpIdx - 1;
                                    }

                                    if (att.equals("name")) {
                                        conf.setChannelValue(indexIn, 0, val);

                                    } else if (att.equals("type")) {
                                        conf.setChannelValue(indexIn, 1, val);

                                    } else if (att.equals("unit")) {
                                        conf.setChannelValue(indexIn, 2, val);

                                    } else if (att.equals("ndec")) {
                                        conf.setChannelValue(indexIn, 3, val);

                                    } else if (att.equals("mode") || att.equals("dfr")) {
                                        // mode and dfr share field 4, so when an element has both,
                                        // the one read later wins.
                                        conf.setChannelValue(indexIn, 4, val);

                                    } else if (att.equals("inh")) {
                                        conf.setChannelValue(indexIn, 5, val);

                                    } else if (att.equals("meas")) {
                                        conf.setChannelValue(indexIn, 6, val);

                                    } else if (att.equals("rec")) {
                                        conf.setChannelValue(indexIn, 7, val);

                                    } else if (att.equals("rmc")) {
                                        conf.setChannelValue(indexIn, 8, val);

                                    } else if (att.equals("min")) {
                                        conf.setChannelValue(indexIn, 9, val);

                                    } else if (att.equals("max")) {
                                        conf.setChannelValue(indexIn, 10, val);

                                    } else if (att.equals("alr")) {
                                        conf.setChannelValue(indexIn, 11, val);

                                    } else if (att.equals("amin")) {
                                        conf.setChannelValue(indexIn, 12, val);

                                    } else if (att.equals("amax")) {
                                        conf.setChannelValue(indexIn, 13, val);

                                    } else if (att.equals("adel")) {
                                        conf.setChannelValue(indexIn, 14, val);

                                    } else if (att.equals("apf")) {
                                        conf.setChannelValue(indexIn, 15, val);

                                    } else if (att.equals("pos")) {
                                        // position is already handled above
                                    } else {
                                        handled = false; // unknown inp attribute
                                    }
                                    // end check input attributes
                                } else if (name.equals("apf")) {

                                    // Position handling is the same as for inp, but bounded by the
                                    // schedule count instead of the input count.
                                    if (indexApf == -1) {
                                        String pos = parser.getAttributeValue(null, "pos");
                                        if ((pos == null) || pos.isEmpty()) {
                                            continue;
                                        }
                                        int apfIdx = Integer.parseInt(pos);
                                        if ((apfIdx < 1) || (apfIdx > schedules)) {
                                            continue;
                                        }
                                        fullTagName = name + apfIdx;
                                        indexApf = apfIdx - 1;
                                    }

                                    if (att.equals("pos")) {
                                        // The pos attribute does not store its own value; it
                                        // writes "1" into field 0 of the resolved schedule.
                                        conf.setScheduleValue(indexApf, 0, "1");

                                    } else if (att.equals("enaRL")) {
                                        conf.setScheduleValue(indexApf, 1, val);
                                    } else if (att.equals("enaR1")) {
                                        conf.setScheduleValue(indexApf, 2, val);

                                    } else if (att.equals("enaR2")) {
                                        conf.setScheduleValue(indexApf, 3, val);

                                    } else if (att.equals("enaR3")) {
                                        conf.setScheduleValue(indexApf, 4, val);

                                    } else if (att.equals("enaR4")) {
                                        conf.setScheduleValue(indexApf, 5, val);

                                    } else if (att.equals("enaR5")) {
                                        conf.setScheduleValue(indexApf, 6, val);

                                    } else if (att.equals("enaR6")) {
                                        conf.setScheduleValue(indexApf, 7, val);

                                    } else if (att.equals("enaR7")) {
                                        conf.setScheduleValue(indexApf, 8, val);

                                    } else if (att.equals("enaR8")) {
                                        conf.setScheduleValue(indexApf, 9, val);

                                    } else if (att.equals("enaR9")) {
                                        conf.setScheduleValue(indexApf, 10, val);

                                    } else if (att.equals("enaR10")) {
                                        conf.setScheduleValue(indexApf, 11, val);

                                    } else {
                                        handled = false; // unknown apf attribute
                                    }
                                    // end check apf attributes

                                } else if (name.equals("gen")) {
                                    // check gen attributes

                                    if (att.equals("name")) {
                                        // The gen, lic, ble, net, mdm, mlg, alr, rly, rcp and rec
                                        // elements all write into one flat settings array by fixed
                                        // index. The indices are not contiguous per element: gen
                                        // uses 0, 2, 3 and 55, while lic fills 4 and 5.
                                        conf.setSetting(0, val);

                                    } else if (att.equals("mode")) {
                                        conf.setSetting(2, val);

                                    } else if (att.equals("mydinec")) {
                                        conf.setSetting(3, val);

                                    } else if (att.equals("vloop")) {
                                        conf.setSetting(55, val);

                                    } else if (att.equals("alpro")) {
                                        // alpro and inputs rebuild the schedule and channel tables
                                        // and change the bounds checked for later apf and inp
                                        // positions. An empty value keeps the previous count. A
                                        // non-numeric value throws and fails parsing.
                                        if ((val != null) && (!val.isEmpty())) {
                                            // For example, alpro="2" makes a later apf with
                                            // pos="3" fall out of range, while an apf that closed
                                            // earlier was already checked against the old count.
                                            schedules = Integer.parseInt(val);
                                            conf.createSchedules(schedules);
                                        }

                                    } else if (att.equals("inputs")) {
                                        if ((val != null) && (!val.isEmpty())) {
                                            // For example, inputs="8" makes a later inp with
                                            // pos="9" out of range, while inputs="32" allows
                                            // positions up to 32.
                                            inputs = Integer.parseInt(val);
                                            conf.createChannels(inputs);
                                        }

                                    } else {
                                        handled = false; // unknown gen attribute
                                    }
                                    // end check gen attributes

                                } else if (name.equals("lic")) {
                                    // check lic attributes

                                    if (att.equals("upload")) {
                                        conf.setSetting(5, val);

                                    } else if (att.equals("recmin")) {
                                        conf.setSetting(4, val);

                                    } else {
                                        handled = false; // unknown lic attribute
                                    }
                                    // end check lic attributes

                                } else if (name.equals("ble")) {
                                    // check ble attributes
                                    if (att.equals("mode")) {
                                        conf.setSetting(27, val);

                                    } else {
                                        handled = false; // unknown ble attribute
                                    }
                                    // end check ble attributes

                                } else if (name.equals("net")) {
                                    // check net attributes

                                    if (att.equals("ena")) {
                                        conf.setSetting(12, val);

                                    } else if (att.equals("dhcp")) {
                                        conf.setSetting(13, val);

                                    } else if (att.equals("add")) {
                                        conf.setSetting(14, val);

                                    } else if (att.equals("mask")) {
                                        conf.setSetting(15, val);

                                    } else if (att.equals("gate")) {
                                        conf.setSetting(16, val);

                                    } else if (att.equals("dns")) {
                                        conf.setSetting(17, val);

                                    } else {
                                        handled = false; // unknown net attribute
                                    }
                                    // end check net attributes

                                } else if (name.equals("mdm")) {
                                    // check mdm attributes

                                    if (att.equals("ena")) {
                                        conf.setSetting(18, val);

                                    } else if (att.equals("apn")) {
                                        conf.setSetting(19, val);

                                    } else {
                                        handled = false; // unknown mdm attribute
                                    }
                                    // end check mdm attributes

                                } else if (name.equals("mlg")) {
                                    // check mlg attributes

                                    if (att.equals("ena")) {
                                        conf.setSetting(20, val);

                                    } else if (att.equals("host")) {
                                        conf.setSetting(21, val);

                                    } else if (att.equals("port")) {
                                        conf.setSetting(22, val);

                                    } else if (att.equals("from")) {
                                        conf.setSetting(23, val);

                                    } else if (att.equals("user")) {
                                        conf.setSetting(24, val);

                                    } else if (att.equals("pwd")) {
                                        conf.setSetting(25, val);

                                    } else {
                                        handled = false; // unknown mlg attribute
                                    }
                                    // end check mlg attributes

                                } else if (name.equals("alr")) {
                                    // check alr attributes

                                    if (att.equals("ena")) {
                                        // The alr element is separate from the alr attribute of
                                        // inp, which goes to channel field 11. Likewise, the apf
                                        // attribute below is separate from the apf element.
                                        conf.setSetting(28, val);

                                    } else if (att.equals("apf")) {
                                        conf.setSetting(29, val);

                                    } else if (att.equals("ack")) {
                                        conf.setSetting(30, val);

                                    } else if (att.equals("del")) {
                                        conf.setSetting(31, val);

                                    } else {
                                        handled = false; // unknown alr attribute
                                    }
                                } else if (name.equals("rly")) {
                                    // check rly attributes

                                    if (att.equals("kcp")) {
                                        conf.setSetting(32, val);

                                    } else if (att.equals("del")) {
                                        conf.setSetting(33, val);

                                    } else if (att.equals("ack")) {
                                        conf.setSetting(34, val);

                                    } else {
                                        handled = false; // unknown rly attribute
                                    }
                                } else if (name.equals("rcp")) {
                                    // check rcp attributes

                                    if (att.equals("typ1")) {
                                        conf.setSetting(35, val);

                                    } else if (att.equals("dst1")) {
                                        conf.setSetting(36, val);

                                    } else if (att.equals("typ2")) {
                                        conf.setSetting(37, val);

                                    } else if (att.equals("dst2")) {
                                        conf.setSetting(38, val);

                                    } else if (att.equals("typ3")) {
                                        conf.setSetting(39, val);

                                    } else if (att.equals("dst3")) {
                                        conf.setSetting(40, val);

                                    } else if (att.equals("typ4")) {
                                        conf.setSetting(41, val);

                                    } else if (att.equals("dst4")) {
                                        conf.setSetting(42, val);

                                    } else if (att.equals("typ5")) {
                                        conf.setSetting(43, val);

                                    } else if (att.equals("dst5")) {
                                        conf.setSetting(44, val);

                                    } else if (att.equals("typ6")) {
                                        conf.setSetting(45, val);

                                    } else if (att.equals("dst6")) {
                                        conf.setSetting(46, val);

                                    } else if (att.equals("typ7")) {
                                        conf.setSetting(47, val);

                                    } else if (att.equals("dst7")) {
                                        conf.setSetting(48, val);

                                    } else if (att.equals("typ8")) {
                                        conf.setSetting(49, val);

                                    } else if (att.equals("dst8")) {
                                        conf.setSetting(50, val);

                                    } else if (att.equals("typ9")) {
                                        conf.setSetting(51, val);

                                    } else if (att.equals("dst9")) {
                                        conf.setSetting(52, val);

                                    } else if (att.equals("typ10")) {
                                        conf.setSetting(53, val);

                                    } else if (att.equals("dst10")) {
                                        conf.setSetting(54, val);

                                    } else {
                                        handled = false; // unknown rcp attribute
                                    }
                                } else if (name.equals("rec")) {
                                    // check rec attributes

                                    if (att.equals("val1")) {
                                        conf.setSetting(6, val);

                                    } else if (att.equals("unit1")) {
                                        conf.setSetting(7, val);

                                    } else if (att.equals("val2")) {
                                        conf.setSetting(8, val);

                                    } else if (att.equals("unit2")) {
                                        conf.setSetting(9, val);

                                    } else if (att.equals("val3")) {
                                        conf.setSetting(10, val);

                                    } else if (att.equals("unit3")) {
                                        conf.setSetting(11, val);

                                    } else {
                                        handled = false; // unknown rec attribute
                                    }
                                } else {
                                    // unknown tag name
                                    found = false;
                                    // found stays false, so later attributes of this element skip
                                    // the lookup and go straight to the generic tag.
                                    handled = false;
                                }
                            }

                            // Attributes that were not handled above are kept as generic tag attributes
                            if (!handled) {
                                // The generic tag is created at the first unhandled attribute and
                                // reused for the rest of this element, so an element with only
                                // known attributes adds no tag. found is passed along to record
                                // whether the element name was one of the known ones.
                                if (tag_idx == -1) {
                                    tag_idx = conf.addTag(fullTagName, found);
                                }
                                conf.addTagAttribute(tag_idx, att, val);
                            }
                        }

                        // The position indexes are cleared after each inp or apf element, so the
                        // next one resolves its own pos instead of writing into the previous slot.
                        if (name.equals("inp")) {
                            indexIn = -1;
                        }
                        if (name.equals("apf")) {
                            indexApf = -1;
                        }
                        // Clearing the count sends any later end tag without a fresh start tag,
                        // such as an enclosing element's, through the no-attribute branch instead
                        // of rereading attributes.
                        count = 0;
                        break;
                    case XmlPullParser.TEXT:
                        // Every text event, whitespace between elements included, overwrites this
                        // value. For <rev>12345</rev> it holds "12345" when the rev end tag
                        // arrives.
                        fullTagName = parser.getText();
                        break;
                }

                eventType = parser.next();
            }

            // A rev that is zero, negative, absent, or ignored because the logger is started
            // leaves startTime at 0 or below, so the current time in seconds is used. A rev of
            // 12345 gives startTime 12345.
            conf.startTime = (startTime > 0) ? startTime : System.currentTimeMillis() / 1000;
            // baseTime starts equal to startTime. Both are set only when the loop reaches the end
            // of the document, so an IOException or another Throwable skips them.
            conf.baseTime = conf.startTime;

        } catch (XmlPullParserException | NumberFormatException ex) {
            // A malformed document, or a non-numeric rev, pos, alpro or inputs value, ends here.
            // The settings already written to conf remain, the stream is closed and false is
            // returned.
            ex.printStackTrace();
            try {
                stream.close();
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
            return false;
        } catch (IOException ex) {
            // An I/O error is printed and then treated like the Throwable case below: the method
            // falls through, closes the stream and still reports true.
            ex.printStackTrace();
        } catch (Throwable ex) {
            // Any other failure ends parsing, the settings read so far are kept
        }

        // This is reached after a full parse or after the IOException and Throwable cases, so
        // together with the close in the first catch the stream is closed on each path through the
        // try.
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // true means the reader had a parser and no format or number error occurred. It does not
        // mean every element was recognised or that the document was read to its end.
        return true;
    }
}
