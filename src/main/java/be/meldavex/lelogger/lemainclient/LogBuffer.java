/*
 * Loads a whole text file into a StringBuilder line by line and records the local time of the last
 * load. getContent hands out the live builder, so callers see later reloads and clears. clear
 * empties both the text and the timestamp.
 */
package be.meldavex.lelogger.lemainclient;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LogBuffer implements Serializable {
    private StringBuilder content = new StringBuilder();
    private String lastLoaded;
    private SimpleDateFormat timeFormat;

    public LogBuffer(Context context) {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        timeFormat = new SimpleDateFormat("dd/MM/yy - HH:mm:ss");
        timeFormat.setTimeZone(timeZone);
        clear();
    }

    public StringBuilder getContent() { return content; }

    /**
     * A missing or empty file leaves the earlier content and timestamp untouched. Otherwise the
     * content is cleared first, and each line is ended with '\n' whatever its original terminator
     * was. After a read error, the lines read so far stay and the timestamp is still updated.
     */
    public void loadFile(String path) {
        File file = new File(path);

        if(!file.exists() || file.length() == 0)
            return;

        FileInputStream input;
        try { input = new FileInputStream(file); } catch (FileNotFoundException e) { e.printStackTrace(); return; }
        InputStreamReader inputStreamReader = new InputStreamReader(input);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line;

        try {
            clear();

            while ((line = bufferedReader.readLine()) != null) {
                content.append(line).append('\n');
            }
        } catch (IOException e) { e.printStackTrace(); }
        finally { try { bufferedReader.close(); } catch (IOException e) { e.printStackTrace(); }}

        lastLoaded = timeFormat.format(new Date(System.currentTimeMillis()));
    }

    public String getLastLoaded() {
        return lastLoaded;
    }

    public void clear() {
        content.setLength(0);
        lastLoaded = "";
    }
}
