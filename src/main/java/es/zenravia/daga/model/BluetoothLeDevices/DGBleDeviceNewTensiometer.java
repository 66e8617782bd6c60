package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;


/**
 * Newer tensiometer: advertises "BPM-" followed by its model. The screen starts the measurement
 * as soon as it is ready.
 */
public class DGBleDeviceNewTensiometer extends DGBleDeviceBloodPressure {

    private static final String DEVICE_NAME_PREFIX = "BPM-";

    public DGBleDeviceNewTensiometer(BluetoothDevice device) {
        super(device);
    }

    public static boolean isNewTensiometerDevice(String deviceName) {
        return hasPrefix(deviceName, DEVICE_NAME_PREFIX);
    }
}
