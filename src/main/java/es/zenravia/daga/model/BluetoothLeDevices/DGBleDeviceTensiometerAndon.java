package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;


/**
 * Andon tensiometer: advertises "KN-550" followed by its variant. It is only looked for from the
 * memory import screen (subdevice 100); the stored measurements arrive as indications once the
 * device is subscribed.
 */
public class DGBleDeviceTensiometerAndon extends DGBleDeviceBloodPressure {

    private static final String DEVICE_NAME_PREFIX = "KN-550";

    public DGBleDeviceTensiometerAndon(BluetoothDevice device) {
        super(device);
    }

    public static boolean isAndonTensiometerDevice(String deviceName) {
        return hasPrefix(deviceName, DEVICE_NAME_PREFIX);
    }
}
