package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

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
        return deviceName != null && deviceName.toUpperCase(Locale.ROOT).startsWith(DEVICE_NAME_PREFIX);
    }
}
