/*
 * UUIDs the client uses to find Bluetooth LE services, characteristics and descriptors on the
 * device. All are compile-time constants parsed once when the class loads. The entries ending in
 * -0000-1000-8000-00805f9b34fb are 16-bit assigned numbers placed on the Bluetooth base UUID. The
 * other entries use custom 128-bit values.
 */
package be.meldavex.lelogger.lemainclient;

import java.util.UUID;

public class BleUuids {
    /**
     * The data service and its characteristics share one custom base and differ only in the last
     * two digits of the first group: 20 for the service, and 22 through 26 for the
     * characteristics.
     */
    public final static UUID dataServiceUuid = UUID.fromString("6ed36320-5851-11e4-a097-0002a5d5c51b");
    public final static UUID dataWriteUuid = UUID.fromString("6ed36322-5851-11e4-a097-0002a5d5c51b");
    public final static UUID dataNotifyUuid = UUID.fromString("6ed36323-5851-11e4-a097-0002a5d5c51b");
    public final static UUID dataReadUuid = UUID.fromString("6ed36324-5851-11e4-a097-0002a5d5c51b");
    public final static UUID dataIndicateUuid = UUID.fromString("6ed36325-5851-11e4-a097-0002a5d5c51b");
    public final static UUID dataConfigUuid = UUID.fromString("6ed36326-5851-11e4-a097-0002a5d5c51b");
    public final static UUID pairingServiceUuid = UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f");
    /**
     * UUID.fromString accepts upper-case hex, so this parses to the same value as the lower-case
     * form and compares equal to UUIDs reported by the stack.
     */
    public final static UUID pairingKeyUuid = UUID.fromString("E3DD50BF-F7A7-4E99-838E-570A086C666B");
    public final static UUID transferDataUuid = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36");
    /**
     * 16-bit descriptor number 0x2902 placed on the Bluetooth base UUID, the same scheme used by
     * the battery and device information entries below.
     */
    public final static UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // 0x180F = Battery Service
    public final static UUID batteryServiceUuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    // 0x2a19 = Battery Level
    public final static UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // Device Information
    public final static UUID deviceInfoServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristics read inside the device information service above; each is a 16-bit assigned
     * number on the base UUID.
     */
    public final static UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public final static UUID reconnectionAddressUuid = UUID.fromString("00002A03-0000-1000-8000-00805f9b34fb");
    public final static UUID systemIdUuid = UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");
    public final static UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public final static UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public final static UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
}
