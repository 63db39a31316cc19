// Stand-in for the ECO16 logger, a device: the GATT link to it. Shadow of BluetoothGatt with the
// logger's GATT table; it answers each operation once, by callbacks posted to the main looper, as
// a Bluetooth stack delivers them, and passes the writes on to Eco16Logger.
package eco16;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import be.meldavex.lelogger.lemainclient.BleUuids;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

@Implements(BluetoothGatt.class)
public class LoggerGatt extends ShadowBluetoothGatt {
    static final int GATT_ERROR = 133;      // what a phone reports for a connection that fails

    @RealObject
    private BluetoothGatt gatt;
    private Handler main;
    private Eco16Logger logger;
    private final List<BluetoothGattService> table = new ArrayList<>();
    private boolean linked, connecting, closed, busy;

    private final Eco16Logger.Link link = new Eco16Logger.Link() {
        @Override
        public void notify(UUID uuid, byte[] value) {
            final byte[] v = value.clone();
            post(() -> {
                BluetoothGattCharacteristic ch = find(uuid);
                if (linked && ch != null) {
                    ch.setValue(v);
                    callback().onCharacteristicChanged(gatt, ch, v);
                }
            });
        }
    };

    /** connectGatt hands over the callback: the phone then connects (autoConnect or not). */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (callback != null) {
            connect();
        }
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (closed || callback() == null) {
            return false;
        }
        if (linked || connecting) {
            return true;
        }
        connecting = true;
        post(() -> {
            connecting = false;
            Eco16Logger l = Eco16Logger.get(RuntimeEnvironment.getApplication());
            if (closed) {
                return;
            }
            if (!l.address().equalsIgnoreCase(gatt.getDevice().getAddress()) || !l.connect(this)) {
                callback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            logger = l;
            linked = true;
            callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (!linked) {
            return;
        }
        drop();
        post(() -> {
            if (!closed) {
                callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        closed = true;
        drop();
    }

    private void drop() {
        if (linked) {
            linked = false;
            busy = false;
            logger.disconnected(this);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!linked) {
            return false;
        }
        post(() -> {
            if (!linked) {
                return;
            }
            table.clear();
            table.addAll(buildTable());
            callback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : table) {
            if (s.getUuid().equals(uuid)) {
                return s;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        // Nothing is registered here and enable is ignored, and a characteristic without notify or
        // indicate is refused; Android's call registers the characteristic for notifications with
        // the Bluetooth stack and does not look at its properties.
        return linked && ch != null && (ch.getProperties() & (PROPERTY_NOTIFY | PROPERTY_INDICATE)) != 0;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        if (!start(ch, PROPERTY_READ)) {
            return false;
        }
        final byte[] value = logger.read(ch.getUuid());
        post(() -> {
            busy = false;
            if (!linked) {
                return;
            }
            if (value == null) {
                callback().onCharacteristicRead(gatt, ch, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
                return;
            }
            ch.setValue(value);
            callback().onCharacteristicRead(gatt, ch, value.clone(), BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        if (ch == null || ch.getValue() == null || !start(ch, PROPERTY_WRITE)) {
            return false;
        }
        final byte[] v = ch.getValue().clone();
        post(() -> {
            busy = false;
            if (linked) {
                callback().onCharacteristicWrite(gatt, ch, BluetoothGatt.GATT_SUCCESS);
            }
        });
        logger.write(ch.getUuid(), v, link);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor ds) {
        if (ds == null || ds.getValue() == null || !start(ds.getCharacteristic(), 0)) {
            return false;
        }
        final byte[] v = ds.getValue().clone();
        post(() -> {
            busy = false;
            if (linked) {
                callback().onDescriptorWrite(gatt, ds, BluetoothGatt.GATT_SUCCESS);
            }
        });
        // Whichever descriptor is written, its value goes to the logger as a subscription to that
        // characteristic, as if it were the client configuration descriptor; Android writes the
        // value to that very descriptor on the device.
        logger.subscribe(ds.getCharacteristic().getUuid(), v, link);
        return true;
    }

    /** One operation at a time, as on a phone: refused while the last one is not answered. */
    private boolean start(BluetoothGattCharacteristic ch, int property) {
        if (!linked || busy || ch == null || find(ch.getUuid()) != ch
                || (property != 0 && (ch.getProperties() & property) == 0)) {
            return false;
        }
        busy = true;
        return true;
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService s : table) {
            BluetoothGattCharacteristic ch = s.getCharacteristic(uuid);
            if (ch != null) {
                return ch;
            }
        }
        return null;
    }

    private BluetoothGattCallback callback() {
        return getGattCallback();
    }

    private void post(Runnable r) {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        main.post(() -> {
            if (!closed) {
                r.run();
            }
        });
    }

    /** The logger's GATT table: services and characteristics of BleUuids. */
    static List<BluetoothGattService> buildTable() {
        List<BluetoothGattService> list = new ArrayList<>();
        BluetoothGattService data = service(BleUuids.dataServiceUuid);
        add(data, BleUuids.dataWriteUuid, PROPERTY_READ | PROPERTY_WRITE, false);
        add(data, BleUuids.dataNotifyUuid, PROPERTY_READ | PROPERTY_NOTIFY, true);
        add(data, BleUuids.dataReadUuid, PROPERTY_READ, false);
        add(data, BleUuids.dataIndicateUuid, PROPERTY_READ | PROPERTY_INDICATE, true);
        add(data, BleUuids.dataConfigUuid, PROPERTY_WRITE | PROPERTY_NOTIFY | PROPERTY_INDICATE, true);
        list.add(data);
        BluetoothGattService pairing = service(BleUuids.pairingServiceUuid);
        add(pairing, BleUuids.pairingKeyUuid, PROPERTY_WRITE | PROPERTY_NOTIFY, true);
        add(pairing, Eco16Logger.TRANSFER_DATA, PROPERTY_WRITE | PROPERTY_NOTIFY, true);
        list.add(pairing);
        BluetoothGattService battery = service(BleUuids.batteryServiceUuid);
        add(battery, BleUuids.batteryLevelUuid, PROPERTY_READ | PROPERTY_NOTIFY, true);
        list.add(battery);
        BluetoothGattService info = service(BleUuids.deviceInfoServiceUuid);
        add(info, BleUuids.manufacturerNameUuid, PROPERTY_READ, false);
        add(info, BleUuids.hardwareRevisionUuid, PROPERTY_READ, false);
        add(info, BleUuids.firmwareRevisionUuid, PROPERTY_READ, false);
        add(info, BleUuids.softwareRevisionUuid, PROPERTY_READ, false);
        add(info, BleUuids.systemIdUuid, PROPERTY_READ, false);
        add(info, BleUuids.reconnectionAddressUuid, PROPERTY_READ, false);
        list.add(info);
        return list;
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void add(BluetoothGattService s, UUID uuid, int properties, boolean clientConfig) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                PERMISSION_READ | PERMISSION_WRITE);
        if (clientConfig) {
            ch.addDescriptor(new BluetoothGattDescriptor(BleUuids.clientConfigDescriptorUuid,
                    PERMISSION_READ | PERMISSION_WRITE));
        }
        s.addCharacteristic(ch);
    }
}
