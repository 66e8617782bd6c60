package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Baby thermometer worn on the body: advertises "BBT-" followed by its model, stays connected and
 * is reconnected by the service. Speaks the SIG Health Thermometer service (0x1809): a finished
 * measurement comes as Temperature Measurement (0x2A1C, indicated). The listener gets hundredths
 * of a degree Celsius. No screen listens for its connection status.
 */
public class DGBleDeviceBabyTemp extends DGBleDeviceStandard {

    private static final String DEVICE_NAME_PREFIX = "BBT-";

    public DGBleDeviceBabyTemp(BluetoothDevice device) {
        super(device);
    }

    public static boolean isBabyTempDevice(String deviceName) {
        return hasPrefix(deviceName, DEVICE_NAME_PREFIX);
    }

    @Override
    public int getDeviceType() {
        return 4;
    }

    @Override
    protected String getStatusAction() {
        return null;
    }

    @Override
    protected UUID[][] getSubscriptions() {
        return new UUID[][]{
                {DGBleDeviceThermometer.UUID_HEALTH_THERMOMETER_SERVICE, DGBleDeviceThermometer.UUID_TEMPERATURE_MEASUREMENT}};
    }

    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length < 5
                || !DGBleDeviceThermometer.UUID_TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid())) {
            return;
        }
        double temperature = getFloat(characteristic, 1);
        if (Double.isNaN(temperature) || Double.isInfinite(temperature)) {
            return;
        }
        if ((value[0] & 0x01) != 0) {
            temperature = (temperature - 32) * 5 / 9;
        }
        listener.onBabyTempDataReady(dbDeviceData, 1, (int) Math.round(temperature * 100));
    }
}
