/*
 * Drives MainActivity with Robolectric through the connection flow. It covers startup tabs and
 * storage folders, scanning and picking a logger, the device page after bonding, disconnecting by
 * button or by Bluetooth turning off, option preferences and the double-back exit. Every test
 * after the first begins with the inherited start(), and most then call connect(). Each step
 * advances the main looper with idle(ms) so that delayed and asynchronous work runs before the
 * assertions. Button states are checked through their tags, which hold the drawable id currently
 * shown, and settings are read back from the "LeLogger" SharedPreferences.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.view.WindowManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.meldavex.lelogger.R;
import be.meldavex.lelogger.ledevicepicker.DeviceList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends AppTest {
    @Test
    public void startShowsFiveTabsAndEnablesConnectOnceStorageIsReady() {
        // The activity is built here directly, not through start(), so the connect button can be
        // seen disabled before any looper time passes; only after idle(2000) do the Config and
        // Model folders exist under dataDir and the button become enabled.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertFalse(activity.findViewById(R.id.btn_connect).isEnabled());
        idle(2000);

        ActionBar bar = activity.getActionBar();
        assertEquals(5, bar.getTabCount());
        assertEquals("Device", bar.getTabAt(0).getText());
        assertEquals("Events", bar.getTabAt(4).getText());
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
        assertEquals(R.drawable.search, tag(R.id.btn_connect));
        assertTrue(new java.io.File(dataDir, "Config").isDirectory());
        assertTrue(new java.io.File(dataDir, "Model").isDirectory());
    }

    @Test
    public void pickingTheScannedLoggerStoresItAndStartsConnecting() {
        start();
        // After the pick, the same address must show up in three places: the app field, the
        // DeviceAddress preference and the device_address text view.
        pickLogger();

        assertEquals(logger.address(), app.deviceAddress);
        assertEquals(logger.address(), app.getSharedPreferences("LeLogger", 0).getString("DeviceAddress", ""));
        assertEquals(logger.address(), text(R.id.device_address));
        // The connect button switches to its stop icon as soon as connecting starts.
        assertEquals(R.drawable.stop, tag(R.id.btn_connect));
        assertFalse("the picker is dismissed", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aScannedDeviceWithoutANameIsListedByItsAddress() {
        start();
        // Clicking connect while disconnected starts a scan; the 3000 ms idle lets the scanner
        // register its callbacks and list the logger before a second device is injected.
        click(R.id.btn_connect);
        idle(3000);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null scan record means the result carries no advertised name, so the list has nothing
        // to show but the address.
        ScanResult nameless = new ScanResult(adapter.getRemoteDevice("D4:F5:13:00:00:99"), null, -70, 0);
        // The result goes to every registered callback because the test does not hold the app's
        // own callback.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, nameless);
        }
        idle(500);
        ListView rows = ((DeviceList) activity.getFragmentManager().findFragmentById(R.id.device_picker_id)).getListView();
        // Two rows: the logger found by the scan at row 0, then the nameless device at row 1.
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("D4:F5:13:00:00:99", ((TextView) row.findViewById(R.id.devicepicker_addr)).getText().toString());
    }

    @Test
    public void bondingFillsTheDevicePageAndItsRefreshReadsAgain() {
        start();
        connect();

        assertEquals(R.drawable.bt_connected2, tag(R.id.btn_status));
        String rows = listText(R.id.device_list);
        // The clock delta changes from run to run, so only its label is checked.
        assertTrue(rows, rows.contains("Clock delta = "));
        assertTrue(rows, rows.contains("Battery = 87 %"));
        assertTrue(rows, rows.contains("Voltage = 3.6 Volts"));
        assertTrue(rows, rows.contains("System ID = 001.042"));
        assertTrue(rows, rows.contains("Firmware revision = 1.23"));
        assertTrue(rows, rows.contains("Network status = On-line"));
        assertTrue(rows, rows.contains("IP address = 192.168.1.42"));
        assertTrue(rows, rows.contains("MAC address = 00-1E-5A-10-00-42"));

        // One stored info entry is overwritten with "stale" so the refresh below can only pass by
        // reading from the logger again.
        app.profileStore.setDeviceInfo(1, "stale");
        click(R.id.btn_device);
        idle(3000);
        assertTrue(listText(R.id.device_list).contains("Battery = 87 %"));
    }

    @Test
    public void stopButtonAndBluetoothOffDisconnect() {
        start();
        connect();
        // While connected, the connect button acts as stop.
        click(R.id.btn_connect);
        idle(1000);
        assertEquals(R.drawable.search, tag(R.id.btn_connect));
        assertEquals(R.drawable.bt_connected0, tag(R.id.btn_status));
        assertFalse(logger.isLinked());

        // The status button reconnects; 5000 ms leaves time for the link to come back before
        // Bluetooth is switched off.
        click(R.id.btn_status);
        idle(5000);
        assertEquals(R.drawable.bt_connected2, tag(R.id.btn_status));
        // The adapter is disabled and the state-change broadcast is sent explicitly, so the app's
        // receiver sees STATE_OFF and drops the link.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(1000);
        assertFalse(logger.isLinked());
    }

    @Test
    public void optionsAreKeptInPreferencesAndAboutShowsTheBuild() {
        start();
        connect();
        option(R.id.keep_screen_on);
        // The default passed is false, so this passes only if true was actually stored.
        assertTrue(app.getSharedPreferences("LeLogger", 0).getBoolean("KeepScreenOn", false));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        option(R.id.keep_connected);
        assertTrue(app.getSharedPreferences("LeLogger", 0).getBoolean("KeepConnected", false));
        option(R.id.keep_connected);
        // After the second toggle the default passed is true, so this proves false was stored
        // rather than the key being absent.
        assertFalse(app.getSharedPreferences("LeLogger", 0).getBoolean("KeepConnected", true));

        option(R.id.info);
        TextView about = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.about_text1);
        assertTrue(about.getText().toString().contains("Version 1.2.5"));
    }

    @Test
    public void backTwiceLeaves() {
        start();
        // The first back press only shows the toast and keeps the activity open; a second press
        // 500 ms later finishes it.
        activity.onBackPressed();
        assertEquals("Press back again to exit", toast());
        assertFalse(activity.isFinishing());
        idle(500);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
