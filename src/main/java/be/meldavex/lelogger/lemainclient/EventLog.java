/*
 * Builds a newest-first list of readable event lines from files of 8-byte records. Each line is an
 * 18-character timestamp, a day number, a message from string resources and an optional suffix.
 * computeStartTime sets windowStart from the period and returns the later of it and lastTime.
 * loadFile then trims entries older than that window and adds records that are not older than
 * lastTime. loadFile parses the first 18 characters of each line back into a time, so the date
 * pattern and that substring length must change together.
 */
package be.meldavex.lelogger.lemainclient;

import android.content.Context;
import android.content.res.Resources;

import be.meldavex.lelogger.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EventLog implements Serializable {
  private Resources resources;
  private SimpleDateFormat dateFormat;
  private ArrayList<String> entries;
  /**
   * Chooses the window in computeStartTime: 1 to 4 give 3, 7, 14 and 30 days, and any other value
   * makes the window start now.
   */
  private int period;
  /**
   * Both are Unix seconds; lastTime is the newest accepted record, and 0 means nothing has been
   * loaded yet.
   */
  private long windowStart, lastTime;

  public EventLog(Context context) {
    resources = context.getResources();
    entries = new ArrayList<String>();
    period = 0;
    windowStart = lastTime = 0;
    Calendar calendar = Calendar.getInstance();
    TimeZone tz = calendar.getTimeZone();
    dateFormat = new SimpleDateFormat("dd/MM/yy  HH:mm:ss");
    dateFormat.setTimeZone(tz);
  }

  /**
   * Returns an empty string for codes without a case; for 0x05, data3 = 312 gives " (V3.12)".
   */
  private String formatSuffix(int eventType, int data3) {
    String extra = "", mode;

    switch (eventType) {
      case 0x05:
        int major = data3 / 100;
        int minor = data3 % 100;
        extra = String.format(" (V%d.%02d)", major, minor);
        break;
      case 0x10:
        extra = String.format(" (%04X)", data3);
        break;
      case 0x63:
      case 0x64:
      case 0x6D:
      case 0x3C:
        // Only the value 1 picks the first label; every other value falls to the second.
        mode = (data3 == 1) ? " (MyMeldavex)" : " (Local)";
        extra = mode;
        break;
      case 0x66:
      case 0x67:
        extra = String.format(" (%d)", data3);
    }
    return extra;
  }

  /**
   * Codes without a case use msg_event_XX, so every event gets some text.
   */
  private String getEventMessage(int eventCode) {
    int id;
    switch (eventCode) {
      case 0x05:
        id = R.string.msg_event_05;
        break;
      case 0x10:
        id = R.string.msg_event_10;
        break;
      case 0x20:
        id = R.string.msg_event_20;
        break;
      case 0x21:
        id = R.string.msg_event_21;
        break;
      case 0x22:
        id = R.string.msg_event_22;
        break;
      case 0x23:
        id = R.string.msg_event_23;
        break;
      case 0x25:
        id = R.string.msg_event_25;
        break;
      case 0x26:
        id = R.string.msg_event_26;
        break;
      case 0x27:
        id = R.string.msg_event_27;
        break;
      case 0x3C:
        id = R.string.msg_event_3C;
        break;
      case 0x3D:
        id = R.string.msg_event_3D;
        break;
      case 0x3E:
        id = R.string.msg_event_3E;
        break;
      case 0x3F:
        id = R.string.msg_event_3F;
        break;
      case 0x63:
        id = R.string.msg_event_63;
        break;
      case 0x64:
        id = R.string.msg_event_64;
        break;
      case 0x65:
        id = R.string.msg_event_65;
        break;
      case 0x66:
        id = R.string.msg_event_66;
        break;
      case 0x67:
        id = R.string.msg_event_67;
        break;
      case 0x6D:
        id = R.string.msg_event_6D;
        break;
      case 0x70:
        id = R.string.msg_event_70;
        break;
      case 0x71:
        id = R.string.msg_event_71;
        break;
      case 0x73:
        id = R.string.msg_event_73;
        break;
      case 0x74:
        id = R.string.msg_event_74;
        break;
      case 0x75:
        id = R.string.msg_event_75;
        break;
      case 0x78:
        id = R.string.msg_event_78;
        break;
      case 0x79:
        id = R.string.msg_event_79;
        break;
      default:
        id = R.string.msg_event_XX;
    }
    return resources.getString(id);
  }

  public void clear() {
    entries.clear();
    windowStart = lastTime = 0;
  }

  public void setPeriod(int period) {
    this.period = period;
  }

  public void loadFile(String path) {
    byte[] packet = new byte[8];
    int count, i;
    long t, day, event, data3;
    String buf;

    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new FileInputStream(new File(path)));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    if (bis == null)
      return;
    // Trimming uses the windowStart left by the last computeStartTime call, so that call should
    // come first.
    if (lastTime != 0) {
      // drop the newest entries back to the start of the current window
      for (i = entries.size() - 1; i >= 0; i--) {
        String s = entries.get(i);
        s = s.substring(0, 18);
        // Parsing recovers whole seconds, matching the record timestamps compared below.
        Date d = dateFormat.parse(s, new ParsePosition(0));
        t = d.getTime() / 1000;
        if (t < windowStart)
          continue;
        // With 5 entries where indices 3 and 4 are outside the window, i stops at 2 and becomes 3,
        // and subList(3, 5) is cleared; if every entry is old, i ends at -1 and the whole list is
        // cleared.
        i++;
        break;
      }
      if (i >= 0) {
        if (i != entries.size())
          entries.subList(i, entries.size()).clear();
      } else
        entries.clear();
    }
    do {
      try {
        // A short read at the end of the file is dropped, and the loop stops once read returns -1.
        count = bis.read(packet, 0, 8);
      }
      catch (IOException e) {
        e.printStackTrace();
        break;
      }
      if (count == 8) {
        t = GattHelper.readUnsigned(packet, 4, 0);
        event = GattHelper.readUnsigned(packet, 1, 4);
        day = GattHelper.readUnsigned(packet, 1, 5);
        data3 = GattHelper.readUnsigned(packet, 2, 6);
        // Older records are skipped, but records from the same second are kept and deduplicated by
        // text below.
        if (t < lastTime)
          continue;
        // Codes of 0x60 and above show a day one higher than stored.
        if (event >= 0x60)
          day += 1;
        buf = dateFormat.format(new Date(t * 1000));
        buf += String.format("   %02d   ", day);
        buf += getEventMessage((int) event);
        buf += formatSuffix((int) event, (int) data3);
        // Inserting at index 0 keeps the list newest first when the file runs in ascending time.
        if (t > lastTime || entries.indexOf(buf) == -1) {
          entries.add(0, buf);
          lastTime = t;
        }
      }
    } while (count > 0);
    try {
      bis.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  public int getPeriod() {
    return period;
  }

  /**
   * With period 2 and now = 1,000,000, windowStart becomes 395,200; if lastTime is 500,000, the
   * method returns 500,000 so loading resumes there.
   */
  public long computeStartTime() {
    windowStart = System.currentTimeMillis() / 1000;
    switch (period) {
      case 4:
        windowStart -= 30 * 24 * 60 * 60;
        break;
      case 3:
        windowStart -= 14 * 24 * 60 * 60;
        break;
      case 2:
        windowStart -= 7 * 24 * 60 * 60;
        break;
      case 1:
        windowStart -= 3 * 24 * 60 * 60;
        break;
    }
    return ((lastTime > windowStart) ? lastTime : windowStart);
  }

  /**
   * Returns the live list, so callers see later loads and clears.
   */
  public ArrayList<String> getEntries() {
    return entries;
  }

  /**
   * Unlike clear, this also returns the window to period 0.
   */
  public void reset() {
    period = 0;
    clear();
  }

}
