// The phone that hosts the app next to the ECO16 logger stand-in: its clock on today's date,
// Bluetooth on with the LE feature, external storage mounted, the permission prompts answered Allow.
package eco16;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private Host() {
    }

    /** Call before the activity starts; storageDir becomes the external storage. */
    public static void prepare(Application app, File storageDir) {
        // Robolectric's clock starts in 1970; from here on it runs (with idleFor) from today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        storageDir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storageDir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }
}
