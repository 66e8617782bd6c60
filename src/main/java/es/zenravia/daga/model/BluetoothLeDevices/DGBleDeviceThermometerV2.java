package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;


/**
 * Second thermometer: advertises "IRT-" followed by its model (infrared). Same Health Thermometer
 * service as the first one, found whenever it advertises.
 */
public class DGBleDeviceThermometerV2 extends DGBleDeviceThermometer {

    private static final String DEVICE_NAME_PREFIX = "IRT-";

    public DGBleDeviceThermometerV2(BluetoothDevice device) {
        super(device);
    }

    public static boolean isThermometerDevice(String deviceName) {
        return hasPrefix(deviceName, DEVICE_NAME_PREFIX);
    }
}
