/*
 * Lists the stored trend samples for one input as text rows of time and value. onCreate takes the
 * input number and title from the intent, binds an ArrayAdapter to dataItems and calls loadData
 * once. loadData rebuilds the list from historyStore and formats each value according to the
 * input's channel settings in profileStore.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import be.meldavex.lelogger.R;

import org.achartengine.model.XYSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ViewData extends Activity {

    private DeviceConfig profileStore;
    private GraphData historyStore;
    private int inputNumber;
    private SimpleDateFormat dateFormat;
    private ArrayAdapter<String> listAdapter;
    private ArrayList<String> dataItems;

    /**
     * Channel setting 1 is a unit code: a negative code gives an empty string and 6 gives OFF or
     * ON. For other codes, setting 3 gives the decimal count, which defaults to 2 when empty and
     * throws NumberFormatException if it is not numeric. For code 7 the raw value is first divided
     * by 10^digits; for example, 12345 with digits 2 becomes 123.45.
     */
    private String formatValue(double value) {
        String valueStr;
        int unitResult = profileStore.getChannelInt(inputNumber, 1);

        if (unitResult >= 0) {
            String digitsStr;
            int digits;

            if (unitResult == 6) { // On-Off ?
                valueStr = (value == 0.0) ? "OFF" : "ON";
            } else {

                digitsStr = profileStore.getChannelValue(inputNumber, 3);
                if (digitsStr.isEmpty()) digitsStr = "2";
                digits = Integer.parseInt(digitsStr);

                if (unitResult == 7) { // TIME?
                    if (digits == 0) {
                        // The cast truncates toward zero, so 2.7 gives "2", unlike the rounding
                        // branch below.
                        return String.format("%d", (long) value);
                    } else {
                        long shift = 1;
                        // The post-decrement leaves digits at -1 after the loop. The check below
                        // then takes the format branch, which uses the unchanged digitsStr; for
                        // example, digits 2 gives shift 100.
                        while (digits-- > 0) {
                            shift *= 10;
                        }
                        value /= shift;
                    }
                }

                if (digits == 0) {
                    // Rounded to the nearest. For example, 2.5 gives 3, 2.4 gives 2 and -2.4
                    // gives -2.
                    valueStr = String.valueOf(Math.round(value));
                } else {
                    // String.format uses the default locale, so the decimal separator can be a
                    // comma.
                    valueStr = String.format("%." + digitsStr + "f", value);
                }
            }
        } else {
            valueStr = "";
        }
        return valueStr;
    }

    private String formatTimestamp(long timestamp) {
        return dateFormat.format(new Date(timestamp));
    }

    private void loadData() {
        XYSeries logs;

        logs = historyStore.getTrendSeries(inputNumber);

        dataItems.clear();
        int count = logs.getItemCount();
        for (int i = 0; i < count; i++) {
            // X holds a millisecond timestamp and Y the raw sample. Three spaces separate the two
            // parts of each row.
            dataItems.add(formatTimestamp((long) logs.getX(i)) + "   " + formatValue(logs.getY(i)));
        }
        // The adapter wraps dataItems itself, so after the list is rebuilt in place it only needs
        // this notification.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_data);

        MainApp application = (MainApp) getApplication();
        if (application.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Bundle extras = getIntent().getExtras();
        inputNumber = extras.getInt("InputNumber");
        profileStore = application.profileStore;
        historyStore = application.historyStore;

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(extras.getString("InputSelect"));
        }

        TimeZone tz = Calendar.getInstance().getTimeZone();

        // Day/month/year with a 24-hour clock.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");

        // This is the default zone, the same one SimpleDateFormat would use anyway.
        dateFormat.setTimeZone(tz);

        dataItems = new ArrayList<>();

        listAdapter = new ArrayAdapter<>(this, R.layout.row_data, R.id.one_data, dataItems);
        ListView listView = findViewById(R.id.data_list);
        listView.setAdapter(listAdapter);
        // Runs only from onCreate, so the list is a snapshot taken when the screen opens.
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
