/*
 * Keeps up to 18 indexed series of readings, each a trend series with min and max companions. Each
 * is loaded from files of 8-byte little-endian records holding a 4-byte Unix-seconds timestamp and
 * a 4-byte value. Per series, rangeIndex picks a window, computeStartTime stores its start and
 * returns where loading should resume, and loadFile drops earlier points and appends only newer
 * records. loadFile then titles the series with its first and last times. Only clearSeries,
 * setRange and getRange check the index.
 */
package be.meldavex.lelogger.lemainclient;

import android.content.Context;
import android.content.res.Resources;

import be.meldavex.lelogger.R;

import org.achartengine.model.TimeSeries;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GraphData implements Serializable {
  private final static int NUM_SERIES = 18;

  private Resources resources;
  private SimpleDateFormat dateFormat;
  private TimeSeries[] trendSeries, minSeries, maxSeries;
  /**
   * rangeIndex selects the window; startTimes and lastTimestamps hold Unix seconds, 0 meaning
   * unset.
   */
  private int[] rangeIndex;
  private long[] lastTimestamps, startTimes;

  public GraphData(Context context) {
    resources = context.getResources();
    trendSeries = new TimeSeries[NUM_SERIES];
    minSeries = new TimeSeries[NUM_SERIES];
    maxSeries = new TimeSeries[NUM_SERIES];
    rangeIndex = new int[NUM_SERIES];
    startTimes = new long[NUM_SERIES];
    lastTimestamps = new long[NUM_SERIES];
    for (int i = 0; i < NUM_SERIES; i++) {
      trendSeries[i] = new TimeSeries("TM" + i);
      minSeries[i] = new TimeSeries("AMin" + i);
      maxSeries[i] = new TimeSeries("AMax" + i);
      rangeIndex[i] = 0;
      startTimes[i] = 0;
      lastTimestamps[i] = 0;
    }
    Calendar calendar = Calendar.getInstance();
    TimeZone tz = calendar.getTimeZone();
    // Titles show minutes only, although points keep millisecond x values.
    dateFormat = new SimpleDateFormat("dd/MM/yy  HH:mm");
    dateFormat.setTimeZone(tz);
  }

  public void clear() {
    for (int i = 0; i < NUM_SERIES; i++) {
      trendSeries[i].clear();
      minSeries[i].clear();
      maxSeries[i].clear();
      rangeIndex[i] = 0;
      startTimes[i] = 0;
      lastTimestamps[i] = 0;
    }
  }

  /**
   * Unlike clear, this keeps the series' rangeIndex.
   */
  public void clearSeries(int idx) {
    if (idx >= 0 && idx < NUM_SERIES) {
      trendSeries[idx].clear();
      minSeries[idx].clear();
      maxSeries[idx].clear();
      startTimes[idx] = 0;
      lastTimestamps[idx] = 0;
    }
  }

  public void setRange(int idx, int range) {
    if (idx >= 0 && idx < NUM_SERIES)
      rangeIndex[idx] = range;
  }

  /**
   * A decimals value of -1 reads the value as a float; otherwise it is an unsigned integer divided
   * by 10^decimals, so raw 1234 with decimals 2 plots as 12.34.
   */
  public void loadFile(String path, int series, int decimals) {
    byte[] packet = new byte[8];
    int i, k, cnt;
    long t, x;
    long divisor = 1;
    double v;

    BufferedInputStream bufStrm = null;
    try {
      bufStrm = new BufferedInputStream(new FileInputStream(new File(path)));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    if (bufStrm == null)
      return;
    // Trimming happens only after an earlier load; x values are milliseconds, hence the division
    // by 1000.
    if (lastTimestamps[series] != 0) {
      // drop the oldest points that fall before the start of the current window
      k = trendSeries[series].getItemCount();
      for (i = 0; i < k; i++) {
        t = (long) (trendSeries[series].getX(i) / 1000);
        if (t < startTimes[series])
          continue;
        // Removing from the highest index down keeps the remaining indices valid.
        while (--i >= 0)
          trendSeries[series].remove(i);
        break;
      }
      // No point inside the window, or an empty series, leaves i equal to k and clears everything.
      if (i == k)
        trendSeries[series].clear();
      minSeries[series].clear();
      maxSeries[series].clear();
    }
    for (i = decimals; i > 0; i--)
      divisor *= 10;

    do {
      try {
        cnt = bufStrm.read(packet, 0, 8);
      }
      catch (IOException e) {
        e.printStackTrace();
        break;
      }
      if (cnt == 8) {
        ByteBuffer bb = ByteBuffer.wrap(packet);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The mask stops sign extension, so bytes FF FF FF FF give 4294967295 seconds.
        for (t = i = 0; i < 4; i++)
          t += ((long) (packet[i] & 0xFF) << (8 * i));
        // Records not newer than the last accepted one, including those in the same second, are
        // dropped.
        if (t > lastTimestamps[series]) {
          if (decimals == -1)
            v = bb.getFloat(4);
          else {
            // The mask makes the value unsigned, so FF FF FF FF gives 4294967295 rather than -1.
            v = bb.getInt(4) & 0xFFFFFFFFl;
            v /= divisor;
          }
          trendSeries[series].add(t * 1000, v);
          lastTimestamps[series] = t;
        }
      }
    } while (cnt > 0);
    try {
      bufStrm.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    if (trendSeries[series].getItemCount() > 0) {
      t = (long) trendSeries[series].getMinX();
      x = (long) trendSeries[series].getMaxX();
      String s = resources.getString(R.string.label_graphic_from) + " " +
          dateFormat.format(new Date(t));
      s += "  " + resources.getString(R.string.label_graphic_to) + "  " +
          dateFormat.format(new Date(x));
      trendSeries[series].setTitle(s);
    }
  }

  /**
   * This class only clears the min and max series; callers receive the live objects.
   */
  public TimeSeries getMaxSeries(int series) {
    return maxSeries[series];
  }

  public TimeSeries getMinSeries(int series) {
    return minSeries[series];
  }

  /**
   * Out-of-range indices return 0.
   */
  public int getRange(int series) {
    if (series >= 0 && series < NUM_SERIES)
      return rangeIndex[series];
    else
      return 0;
  }

  /**
   * Ranges 1 to 7 step back 12 hours, 1, 3, 7, 14, 30 and 90 days, and other values start now.
   * With range 1, now = 100,000 and a last timestamp of 60,000, the start is 56,800 and 60,000 is
   * returned.
   */
  public long computeStartTime(int series) {
    startTimes[series] = System.currentTimeMillis() / 1000;
    switch (rangeIndex[series]) {
      case 1:
        startTimes[series] -= 12 * 60 * 60;
        break;
      case 2:
        startTimes[series] -= 24 * 60 * 60;
        break;
      case 3:
        startTimes[series] -= 3 * 24 * 60 * 60;
        break;
      case 4:
        startTimes[series] -= 7 * 24 * 60 * 60;
        break;
      case 5:
        startTimes[series] -= 14 * 24 * 60 * 60;
        break;
      case 6:
        startTimes[series] -= 30 * 24 * 60 * 60;
        break;
      case 7:
        startTimes[series] -= 3 * 30 * 24 * 60 * 60;
        break; // 3 months
    }
    return ((lastTimestamps[series] > startTimes[series]) ?
        lastTimestamps[series] : startTimes[series]);
  }

  public TimeSeries getTrendSeries(int series) {
    return trendSeries[series];
  }
}
