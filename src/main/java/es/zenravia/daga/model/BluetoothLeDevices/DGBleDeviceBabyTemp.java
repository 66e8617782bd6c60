package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Locale;
import java.util.UUID;

/**
 * Baby thermometer worn on the body: advertises "BBT-" followed by its model, stays connected and
 * is reconnected by the service. Speaks the SIG Health Thermometer service (0x1809): the running
 * reading comes as Intermediate Temperature (0x2A1E, notified), a finished measurement as
 * Temperature Measurement (0x2A1C, indicated). The listener gets hundredths of a degree Celsius.
 */
public class DGBleDeviceBabyTemp extends DGBleDeviceStandard {

    private static final String DEVICE_NAME_PREFIX = "BBT-";

    public static final UUID UUID_INTERMEDIATE_TEMPERATURE = sigUuid(0x2A1E);

    public DGBleDeviceBabyTemp(BluetoothDevice device) {
        super(device);
    }

    public static boolean isBabyTempDevice(String deviceName) {
        return deviceName != null && deviceName.toUpperCase(Locale.ROOT).startsWith(DEVICE_NAME_PREFIX);
    }

    @Override
    public int getDeviceType() {
        return 4;
    }

    @Override
    protected String getStatusAction() {
        return "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BABY_TEMP";
    }

    @Override
    protected UUID[][] getSubscriptions() {
        return new UUID[][]{
                {DGBleDeviceThermometer.UUID_HEALTH_THERMOMETER_SERVICE, DGBleDeviceThermometer.UUID_TEMPERATURE_MEASUREMENT},
                {DGBleDeviceThermometer.UUID_HEALTH_THERMOMETER_SERVICE, UUID_INTERMEDIATE_TEMPERATURE}};
    }

    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length < 5) {
            return;
        }
        boolean finished = DGBleDeviceThermometer.UUID_TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid());
        if (!finished && !UUID_INTERMEDIATE_TEMPERATURE.equals(characteristic.getUuid())) {
            return;
        }
        double temperature = getFloat(characteristic, 1);
        if (Double.isNaN(temperature) || Double.isInfinite(temperature)) {
            return;
        }
        if ((value[0] & 0x01) != 0) {
            temperature = (temperature - 32) * 5 / 9;
        }
        listener.onBabyTempDataReady(dbDeviceData, finished ? 1 : 0, (int) Math.round(temperature * 100));
    }
}
