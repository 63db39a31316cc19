// Stand-in for the phone's Bluetooth discovery, as the ECO16 logger's host sees it: shadow of
// BluetoothAdapter whose startDiscovery broadcasts ACTION_DISCOVERY_STARTED and whose
// cancelDiscovery (or the end of a 12 s inquiry) broadcasts ACTION_DISCOVERY_FINISHED.
package eco16;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Discovery in this shadow finds nothing: no BluetoothDevice.ACTION_FOUND comes between the
 * started and finished broadcasts, whereas Android sends one for each device it finds.
 */
@Implements(BluetoothAdapter.class)
public class LoggerAdapter extends ShadowBluetoothAdapter {
    static final long INQUIRY_MS = 12000;

    private int session;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!isEnabled()) {
            return false;
        }
        if (isDiscovering()) {
            return true;
        }
        super.startDiscovery();
        final int current = ++session;
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (current == session) {
                cancelDiscovery();
            }
        }, INQUIRY_MS);
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        if (!isEnabled()) {
            return false;
        }
        if (isDiscovering()) {
            super.cancelDiscovery();
            session++;
            broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        }
        return true;
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
    }
}
