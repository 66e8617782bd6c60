package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;

/**
 * First tensiometer: advertises the generic name "BP Monitor", so the service only takes it while
 * a tensiometer is being looked for. The user starts it with the power button of the screen.
 */
public class DGBleDeviceTensiometer extends DGBleDeviceBloodPressure {

    private static final String DEVICE_NAME = "BP Monitor";

    public DGBleDeviceTensiometer(BluetoothDevice device) {
        super(device);
    }

    public static boolean isTensiometerDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }
}
