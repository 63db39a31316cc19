// Stand-in for the ECO16 logger, a device: its advertising, as an LE scan sees it. Shadow of
// BluetoothLeScanner: while a scan runs, the logger (when not connected) is reported every second,
// on the main looper, to the scans whose filters it matches (service dataServiceUuid, its name).
package eco16;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import be.meldavex.lelogger.lemainclient.BleUuids;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothLeScanner.class)
public class LoggerScanner extends ShadowBluetoothLeScanner {
    static final long INTERVAL_MS = 1000;

    private Handler main;

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        // The settings are ignored: the logger comes singly through onScanResult with
        // CALLBACK_TYPE_ALL_MATCHES every INTERVAL_MS, whereas Android follows the callback type
        // and report delay, batching through onBatchScanResults.
        super.startScan(filters, settings, callback);
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        // A second startScan with a callback that is already scanning starts one more loop here,
        // so reports double; Android answers it with onScanFailed and SCAN_FAILED_ALREADY_STARTED.
        advertise(filters, callback, 0);
    }

    private void advertise(final List<ScanFilter> filters, final ScanCallback callback, long delay) {
        main.postDelayed(() -> {
            if (!getScanCallbacks().contains(callback)) {
                return;     // stopped
            }
            Eco16Logger logger = Eco16Logger.get(RuntimeEnvironment.getApplication());
            if (!logger.isLinked()) {
                ScanResult result = result(logger);
                if (matches(filters, result)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            advertise(filters, callback, INTERVAL_MS);
        }, delay);
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter f : filters) {
            if (f.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** What the logger advertises: flags and its service (advertising data), its name (scan response). */
    static ScanResult result(Eco16Logger logger) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(logger.address());
        shadowOf(device).setName(logger.name());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);

        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[] { 2, 0x01, 0x06 }, 0, 3);                  // flags: LE only, general
        ad.write(17);
        ad.write(0x07);                                                 // complete 128-bit services
        UUID u = BleUuids.dataServiceUuid;
        for (long half : new long[] { u.getLeastSignificantBits(), u.getMostSignificantBits() }) {
            for (int i = 0; i < 8; i++) {
                ad.write((int) (half >>> (8 * i)));
            }
        }
        byte[] name = logger.name().getBytes(StandardCharsets.UTF_8);
        ad.write(name.length + 1);
        ad.write(0x09);                                                 // complete local name
        ad.write(name, 0, name.length);

        return new ScanResult(device, 0x1B, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, logger.rssi(),
                ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, ScanRecord.parseFromBytes(ad.toByteArray()),
                SystemClock.elapsedRealtimeNanos());
    }
}
