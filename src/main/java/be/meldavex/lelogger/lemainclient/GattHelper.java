package be.meldavex.lelogger.lemainclient;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * GATT look-ups, little-endian reading, and a queue that runs one GATT operation at a time: the
 * stack refuses a new operation while one is pending, so each callback ends the running one.
 */
public final class GattHelper {

    private GattHelper() {
    }

    public static GattQueue newQueue() {
        return new GattQueue();
    }

    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService s = gatt.getService(service);
        return s != null ? s.getCharacteristic(characteristic) : null;
    }

    public static BluetoothGattDescriptor findDescriptor(BluetoothGatt gatt, UUID service, UUID characteristic, UUID descriptor) {
        BluetoothGattCharacteristic ch = findCharacteristic(gatt, service, characteristic);
        return ch != null ? ch.getDescriptor(descriptor) : null;
    }

    /**
     * Reads an unsigned little-endian value of length bytes at offset.
     */
    public static long readUnsigned(byte[] bytes, int length, int offset) {
        long value = 0L;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    public static final class GattQueue {
        private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
        private boolean running;

        /**
         * The value set on the characteristic now is the one written, even if it changes before
         * the write runs.
         */
        public synchronized void queueWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic ch) {
            final byte[] value = ch.getValue();
            pending.add(new Runnable() {
                @Override
                public void run() {
                    ch.setValue(value);
                    running = gatt.writeCharacteristic(ch);
                }
            });
        }

        public synchronized void queueRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic ch) {
            pending.add(new Runnable() {
                @Override
                public void run() {
                    running = gatt.readCharacteristic(ch);
                }
            });
        }

        public synchronized void queueDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor ds) {
            final byte[] value = ds.getValue();
            pending.add(new Runnable() {
                @Override
                public void run() {
                    ds.setValue(value);
                    running = gatt.writeDescriptor(ds);
                }
            });
        }

        /**
         * Starts the next operation when none is running; one the stack refuses is dropped.
         */
        public synchronized void processNext() {
            while (!running && !pending.isEmpty()) {
                pending.poll().run();
            }
        }

        public synchronized void onOperationComplete() {
            running = false;
            processNext();
        }

        public synchronized void clear() {
            pending.clear();
            running = false;
        }
    }
}
