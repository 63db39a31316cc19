/*
 * Tests the Instant, Graph, Events and Device/Config pages against a connected logger whose state
 * is kept in files under logger.dir(), such as config.xml, logger.properties, events.bin,
 * debug.log and upload.bin. Tests that need a different setup rewrite those files with loggerState
 * or append records with event() before calling open(tab). Assertions read list rows, toasts and
 * dialogs on the app side. They then confirm each command's effect on the device side through
 * logger.state, logger.value, logger.pin and the logger's files.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import be.meldavex.lelogger.R;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live measures, graph, events and the Device page's menu, against the logger stand-in. */
public class LiveJobsTest extends AppTest {

    private String s(int id) {
        return activity.getString(id);
    }

    /**
     * Reads a file from the logger's directory as UTF-8 so a test can check what the logger
     * persisted or logged after a command.
     */
    private String stateFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(logger.dir(), name).toPath()), StandardCharsets.UTF_8);
    }
    private ListAdapter rows(int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter();
    }

    /**
     * Instant-page adapter items are maps with label, value and status keys; joining them with " |
     * " lets a whole row be compared as one string, e.g. "1:   Temperature | 21.5 °C | 0".
     */
    private String row(int listId, int pos) {
        Map<?, ?> r = (Map<?, ?>) rows(listId).getItem(pos);
        return r.get("label") + " | " + r.get("value") + " | " + r.get("status");
    }

    /**
     * Uses each item's toString, one per line; the event list's items compare this way.
     */
    private String lines(int listId) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < rows(listId).getCount(); i++) all.append(rows(listId).getItem(i)).append('\n');
        return all.toString();
    }

    /** Taps a channel row of the Instant page; its channel menu pops up. */
    private PopupMenu tap(int listId, int pos) {
        ListView list = activity.findViewById(listId);
        // The click is delivered with a freshly built row view for that position; the 500 ms idle
        // lets the channel menu appear before the latest popup is fetched.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle(500);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(PopupMenu popup, int id) {
        MenuItem item = popup.getMenu().findItem(id);
        // The item must be both visible and enabled, so a test fails if the menu would not have
        // offered the action to a user.
        assertTrue(item.getTitle() + " offered", item.isVisible() && item.isEnabled());
        // The click goes straight to the listener registered on the popup, followed by 1000 ms for
        // the command to reach the logger and its answer to come back.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle(1000);
    }
    private void ok(String text) {
        answer(DialogInterface.BUTTON_POSITIVE, text);
    }

    /** Connected, the configuration downloaded (Config page), then the page of the job. */
    private void open(int tab) {
        start();
        connect();
        selectTab(1);
        selectTab(tab);
    }

    // ---- Live measures ----

    @Test
    public void instantPageShowsTheLoggersValuesAndRefreshAsksAgain() {
        open(2);
        // Channels alternate between the two lists: inputs 1 and 3 go to instant_list1, inputs 2
        // and 4 to instant_list2.
        assertEquals("1:   Temperature | 21.5 °C | 0", row(R.id.instant_list1, 0));
        assertEquals("3:   Water | 1234.56 m3 | 0", row(R.id.instant_list1, 1));
        assertEquals("2:   Humidity | 72 % | 1", row(R.id.instant_list2, 0));
        assertEquals("4:   Mains | ON | 0", row(R.id.instant_list2, 1));
        ListView odd = activity.findViewById(R.id.instant_list2);
        TextView humidity = odd.getAdapter().getView(0, null, odd).findViewById(R.id.list_value);
        // Humidity's status 1 is drawn in the alarm red, and the acknowledge button shows
        // check_green while that alarm stands.
        assertEquals("in alarm", Color.parseColor("#D32F2F"), humidity.getCurrentTextColor());
        assertEquals(R.drawable.check_green, activity.findViewById(R.id.btn_ack).getTag());

        // Zeroing the stored values and redrawing shows 0.0 °C, so the 21.5 seen after the refresh
        // button can only come from a new read from the logger.
        app.profileStore.updateChannelValue(new byte[] { 0, 0, 0, 0, 0, 0 });
        PageInstantFragment instant = page(2);
        instant.updateValue(0);
        assertEquals("1:   Temperature | 0.0 °C | 0", row(R.id.instant_list1, 0));
        click(R.id.btn_instant);
        assertEquals("1:   Temperature | 21.5 °C | 0", row(R.id.instant_list1, 0));
    }

    @Test
    public void channelMenuPutsAnInputInMaintenanceAndBack() {
        open(2);
        PopupMenu menu = tap(R.id.instant_list1, 0);
        // For Temperature in state 0 the menu offers neither leaving maintenance nor
        // acknowledging, and it hides the counter item, which only the Water row offers.
        assertFalse(menu.getMenu().findItem(R.id.menu_exit_maintenance).isEnabled());
        assertFalse(menu.getMenu().findItem(R.id.menu_ack_alarm).isEnabled());
        assertFalse(menu.getMenu().findItem(R.id.menu_set_counter).isVisible());
        choose(menu, R.id.menu_enter_maintenance);
        assertEquals(s(R.string.msg_event_63) + " - Temperature", toast());
        assertEquals(0x04, logger.state(0));
        // The status column shows the logger's state byte in decimal, here 0x04 = 4.
        assertEquals("1:   Temperature | 21.5 °C | 4", row(R.id.instant_list1, 0));

        choose(tap(R.id.instant_list1, 0), R.id.menu_exit_maintenance);
        assertEquals(s(R.string.msg_event_64) + " - Temperature", toast());
        assertEquals(0, logger.state(0));
        assertEquals("1:   Temperature | 21.5 °C | 0", row(R.id.instant_list1, 0));
    }

    @Test
    public void channelMenuAcknowledgesTheInputsAlarm() {
        open(2);
        choose(tap(R.id.instant_list2, 0), R.id.menu_ack_alarm);
        assertEquals(s(R.string.msg_event_6D) + " - Humidity", toast());
        // The state goes from 1 to 0x41: the 1 is kept and 0x40 is added, and the row shows it as
        // 65.
        assertEquals(0x41, logger.state(1));
        assertEquals("2:   Humidity | 72 % | 65", row(R.id.instant_list2, 0));
    }

    @Test
    public void channelMenuSetsACounterScaledByItsDecimals() {
        open(2);
        choose(tap(R.id.instant_list1, 1), R.id.menu_set_counter);
        TextView field = dialog().findViewById(R.id.alert_edit);
        // The field starts at "0.00", with two decimals like Water's reading of 1234.56.
        assertEquals("0.00", field.getText().toString());
        ok("12.34");
        assertEquals(s(R.string.msg_event_65) + " - Water", toast());
        // value(2) is zero-based, so it is input 3, Water.
        assertEquals(12.34, logger.value(2), 1e-9);
        assertEquals("3:   Water | 12.34 m3 | 0", row(R.id.instant_list1, 1));

        choose(tap(R.id.instant_list1, 1), R.id.menu_set_counter);
        ok("0.57"); // 56.99999999999999 once scaled
        // 0.57 × 100 gives 56.99999999999999, and the logger holds 0.57, so the scaling rounds;
        // cutting off the fraction would have sent 56, i.e. 0.56.
        assertEquals(0.57, logger.value(2), 1e-9);
        choose(tap(R.id.instant_list1, 1), R.id.menu_set_counter);
        ok("."); // nothing to send
        assertEquals(0.57, logger.value(2), 1e-9);
    }

    @Test
    public void aSmallerConfigurationDropsTheRowsOfTheInputsItLacks() throws Exception {
        // The logger's own four-input config is copied into Model before the logger is changed to
        // report six inputs, so the load_config menu can offer it later.
        File model = new File(dataDir, "Model/four.xml");
        model.getParentFile().mkdirs();
        Files.copy(new File(logger.dir(), "config.xml").toPath(), model.toPath());
        loggerState("config.xml", "inputs=\"4\"", "inputs=\"6\"");
        open(2);
        // With six inputs, list1 holds inputs 1, 3 and 5.
        assertEquals(3, rows(R.id.instant_list1).getCount());
        // Disconnects first, then returns to the Config page, which still lists input 6.
        click(R.id.btn_connect);
        selectTab(1);
        assertTrue(listText(R.id.config_list), listText(R.id.config_list).contains("Input 6 = "));
        option(R.id.load_config);
        // Item 0 of the load_config list picks the copied model.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(1000);
        assertTrue(listText(R.id.config_list), listText(R.id.config_list).endsWith("Input 4 = [ Digital ] Mains\n"));
        selectTab(2);
        // After loading the four-input model, inputs 5 and 6 are gone from both lists, leaving two
        // rows each.
        assertEquals(2, rows(R.id.instant_list1).getCount());
        assertEquals(2, rows(R.id.instant_list2).getCount());
    }

    @Test
    public void acknowledgeAllAfterConfirmation() {
        open(2);
        click(R.id.btn_ack);
        // Acknowledging everything needs the yes confirmation; the toast then names the general
        // device label instead of an input, and the button turns grey.
        yes();
        assertEquals(s(R.string.msg_event_6D) + " - " + s(R.string.label_device_general), toast());
        assertEquals(0x41, logger.state(1));
        assertEquals(R.drawable.check_grey, activity.findViewById(R.id.btn_ack).getTag());
    }

    // ---- Graph ----

    @Test
    public void graphLoadsAnInputsHistoryDrawsItAndListsItsData() {
        open(3);
        click(R.id.btn_load_graph);
        idle(2000);
        // Once drawn, the chart's container holds exactly one child view.
        assertEquals("the chart is shown", 1, ((LinearLayout) activity.findViewById(R.id.chart)).getChildCount());
        XYSeries trend = app.historyStore.getTrendSeries(0);
        int n = trend.getItemCount();
        // Three days of records every 15 minutes gives 3 × 24 × 4 = 288 points, or 289 when both
        // ends of the span fall on a record.
        assertTrue("3 days of 15 min records: " + n, n >= 288 && n <= 289);
        for (int i = 0; i < n; i++) {
            assertEquals(21.5, trend.getY(i), 1e-6);
            // X values are in milliseconds, so consecutive points 15 minutes apart differ by
            // 900000.
            if (i > 0) assertEquals(900000.0, trend.getX(i) - trend.getX(i - 1), 0.0);
        }
        // logger.now() is in seconds; the newest point must fall within the last 1800 s, two
        // record intervals.
        assertTrue(trend.getMaxX() / 1000 <= logger.now() && trend.getMaxX() / 1000 > logger.now() - 1800);

        option(R.id.see_chart_data);
        // The started activity is not launched by Robolectric, so ViewData is built from the
        // intent that was sent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ViewData view = Robolectric.buildActivity(ViewData.class, intent).setup().get();
        assertEquals("Temperature [ °C ]", view.getActionBar().getTitle());
        ListAdapter data = ((ListView) view.findViewById(R.id.data_list)).getAdapter();
        assertEquals(n, data.getCount());
        // Data rows are the time as "dd/MM/yyyy  HH:mm:ss", three spaces, then the value; the last
        // row is the newest point.
        String last = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss").format(new Date((long) trend.getMaxX()));
        assertEquals(last + "   21.5", data.getItem(n - 1));
    }

    @Test
    public void aWholeNumberInputsNegativeReadingRoundsToTheNearest() throws Exception {
        // With no decimals, a reading of -2.4 must show as -2, not -3 as rounding down would give.
        loggerState("config.xml", "name=\"Temperature\" ndec=\"1\"", "name=\"Temperature\" ndec=\"0\"");
        loggerState("logger.properties", "ch1.value=21.5", "ch1.value=-2.4");
        open(3);
        click(R.id.btn_load_graph);
        idle(2000);
        option(R.id.see_chart_data);
        ViewData view = Robolectric.buildActivity(ViewData.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListAdapter data = ((ListView) view.findViewById(R.id.data_list)).getAdapter();
        assertTrue(data.getItem(0).toString(), data.getItem(0).toString().endsWith("   -2"));
    }

    @Test
    public void theGraphFallsBackToTheFirstListedInputWhenTheStoredOneIsNotRecorded() throws Exception {
        // Recording is turned off for the input carrying these attributes; the title check below
        // shows the graph then used Humidity.
        loggerState("config.xml", "mode=\"1\" meas=\"1\" rec=\"1\" min=\"-20.0\"", "mode=\"1\" meas=\"1\" rec=\"0\" min=\"-20.0\"");
        open(3);
        click(R.id.btn_load_graph);
        idle(2000);
        assertEquals("the chart is shown", 1, ((LinearLayout) activity.findViewById(R.id.chart)).getChildCount());
        option(R.id.see_chart_data);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ViewData view = Robolectric.buildActivity(ViewData.class, intent).setup().get();
        assertEquals("Humidity [ % ]", view.getActionBar().getTitle());
    }

    // ---- Events ----

    private void event(long ago, int code, int channel) throws Exception {
        long t = logger.now() - ago;
        Files.write(new File(logger.dir(), "events.bin").toPath(), new byte[] { (byte) t, (byte) (t >>> 8),
                (byte) (t >>> 16), (byte) (t >>> 24), (byte) code, (byte) channel, 0, 0 }, StandardOpenOption.APPEND);
    }

    @Test
    public void eventsLoadNewestFirstFilterAndLongerPeriodReachesOlderOnes() throws Exception {
        event(10 * 86400, 0x6D, 1);
        event(2 * 86400, 0x63, 0);
        open(4);
        click(R.id.btn_load_event);
        idle(2000);
        String[] list = lines(R.id.event_list).split("\n");
        // With the default period, the 10-day-old event is left out; the list shows the
        // newest-first entry with "(V1.23)", matching the logger's firmware revision, then the
        // 2-day-old one.
        assertEquals(2, list.length);
        assertTrue(list[0], list[0].contains(s(R.string.msg_event_05) + " (V1.23)"));
        // The column before the text shows the channel plus one, so channel 0 prints as "01".
        assertTrue(list[1], list[1].endsWith("   01   " + s(R.string.msg_event_63) + " (Local)"));

        Spinner filter = activity.findViewById(R.id.sp_filter_event);
        filter.setSelection(1);
        idle(500);
        // Filter 1 keeps only the first entry and filter 2 only the second.
        assertEquals(list[0] + "\n", lines(R.id.event_list));
        filter.setSelection(2);
        idle(500);
        assertEquals(list[1] + "\n", lines(R.id.event_list));

        ((Spinner) activity.findViewById(R.id.sp_event_period)).setSelection(3);
        idle(3000);
        String input = lines(R.id.event_list);
        assertTrue(input, input.startsWith(list[1] + "\n"));
        assertTrue(input, input.endsWith("   02   " + s(R.string.msg_event_6D) + " (Local)\n"));
    }

    @Test
    public void aLargeEventFileDownloadsWithItsTrueProgress() throws Exception {
        for (int i = 0; i < 5000; i++) event(5000 - i, 0x63, 1); // 40,000 bytes
        open(4);
        click(R.id.btn_load_event);
        idle(30000);
        // 5001 rows: the 5000 written events plus the one entry the logger already reports.
        assertEquals(5001, rows(R.id.event_list).getCount());
        ProgressDialog download = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The last ProgressDialog shown is the download's.
            if (d instanceof ProgressDialog) download = (ProgressDialog) d;
        }
        // 5000 records of 8 bytes plus the logger's own record make 40,008 bytes, and 40,008 / 20
        // rounds up to 2001 packets; progress ends equal to the maximum.
        assertEquals("packets of 20 bytes", 2001, download.getMax());
        assertEquals(2001, download.getProgress());
    }

    // ---- Device menu ----

    @Test
    public void setTimeBringsTheLoggersClockToThePhones() throws Exception {
        // The logger's clock is set an hour off; info entry 0 then reads "> + 15 min".
        loggerState("logger.properties", "clock.offset=0", "clock.offset=3600");
        loggerState("config.xml", "mydinec=\"1\"", "mydinec=\"0\"");
        open(0);
        assertEquals("> + 15 min", app.profileStore.getDeviceInfo(0));
        option(R.id.set_time);
        assertTrue(stateFile("debug.log").contains(" clock set to "));
        Properties state = new Properties();
        state.load(new StringReader(stateFile("logger.properties")));
        long offset = Long.parseLong(state.getProperty("clock.offset"));
        // After set_time, the logger's stored offset must be within 2 s of the phone's clock.
        assertTrue("offset " + offset, Math.abs(offset) <= 2);
    }

    @Test
    public void resetBondTellsTheLoggerWhichThenNoLongerAnswers() {
        open(0);
        option(R.id.reset_bond);
        yes();
        app.profileStore.setDeviceInfo(1, "stale");
        click(R.id.btn_device);
        idle(3000);
        // After the bond reset the logger no longer answers, so the refresh leaves the "stale"
        // entry in place.
        assertEquals("stale", app.profileStore.getDeviceInfo(1));
    }

    @Test
    public void factoryResetRefusesAWrongCodeAndSendsNothing() throws Exception {
        open(0);
        // The debug log is captured before the attempt; it is unchanged afterwards, which shows
        // that nothing reached the logger after the wrong code.
        String log = stateFile("debug.log");
        option(R.id.set_factory);
        yes();
        assertEquals(s(R.string.title_factory_code), shadowOf(dialog()).getTitle().toString());
        ok("99999");
        assertEquals(s(R.string.error_wrong_pin_code), toast());
        assertEquals(log, stateFile("debug.log"));
    }

    @Test
    public void firmwareUploadPutsTheBinaryInTheLogger() throws Exception {
        byte[] firmware = new byte[1000];
        // The bytes follow i × 7 + 3, so a byte lost, repeated or shifted during the upload breaks
        // the comparison below.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7 + 3);
        File bin = new File(dataDir, "Bin/eco16-124.bin");
        bin.getParentFile().mkdirs();
        Files.write(bin.toPath(), firmware);
        open(0);
        option(R.id.upload);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The file picker lists the files in dataDir/Bin by name.
        assertEquals("eco16-124.bin", pick.getListView().getAdapter().getItem(0));
        shadowOf(pick).clickOnItem(0);
        idle(15000);
        assertEquals(s(R.string.error_upload_success), toast());
        assertTrue(stateFile("debug.log").contains(" binary received: 1000 bytes"));
        assertArrayEquals(firmware, Files.readAllBytes(new File(logger.dir(), "upload.bin").toPath()));
    }

    @Test
    public void newPinAfterTheCurrentOneIsKeptByTheLogger() throws Exception {
        loggerState("logger.properties", "pin=0", "pin=1234");
        open(1);
        option(R.id.set_pin_config);
        assertEquals(s(R.string.title_cur_pin_code), shadowOf(dialog()).getTitle().toString());
        // The current PIN is asked for first, and only then the new one; the new PIN is checked
        // both in memory and in logger.properties.
        ok("1234");
        assertEquals(s(R.string.title_new_pin_code), shadowOf(dialog()).getTitle().toString());
        ok("4321");
        assertEquals(s(R.string.error_new_pin_accepted), toast());
        assertEquals(4321, logger.pin());
        assertTrue(stateFile("logger.properties").contains("pin=4321"));
    }
}
