package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;

import java.util.UUID;

/**
 * First thermometer: advertises the generic name "Thermometer", so the service only takes it
 * while a thermometer is being looked for. Speaks the Bluetooth SIG Health Thermometer service
 * (0x1809): each Temperature Measurement (0x2A1C, indicated) goes to the listener, out-of-range
 * and failed readings as errors.
 */
public class DGBleDeviceThermometer extends DGBleDeviceStandard {

    private static final String DEVICE_NAME = "Thermometer";

    public static final UUID UUID_HEALTH_THERMOMETER_SERVICE = sigUuid(0x1809);
    public static final UUID UUID_TEMPERATURE_MEASUREMENT = sigUuid(0x2A1C);

    /**
     * SIG Temperature Type values of the ear: 3 ear, 9 tympanum.
     */
    private static final int TEMPERATURE_TYPE_EAR = 3, TEMPERATURE_TYPE_TYMPANUM = 9;

    public DGBleDeviceThermometer(BluetoothDevice device) {
        super(device);
    }

    public static boolean isThermometerDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }

    @Override
    public int getDeviceType() {
        return 5;
    }

    @Override
    protected String getStatusAction() {
        return "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_THERMOMETER";
    }

    @Override
    protected UUID[][] getSubscriptions() {
        return new UUID[][]{{UUID_HEALTH_THERMOMETER_SERVICE, UUID_TEMPERATURE_MEASUREMENT}};
    }

    /**
     * Flags: bit 0 Fahrenheit, bit 1 time stamp present, bit 2 temperature type present.
     */
    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (!UUID_TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid()) || value == null || value.length < 5) {
            return;
        }
        int flags = value[0] & 0xFF;
        double temperature = getFloat(characteristic, 1);

        if (Double.isNaN(temperature)) {
            listener.onThermometerMeasurementError(dbDeviceData, R.string.thermometer_error_reading);
        } else if (temperature == Double.POSITIVE_INFINITY) {
            listener.onThermometerMeasurementError(dbDeviceData, R.string.thermometer_error_high);
        } else if (temperature == Double.NEGATIVE_INFINITY) {
            listener.onThermometerMeasurementError(dbDeviceData, R.string.thermometer_error_low);
        } else {
            int offset = 5;
            if ((flags & 0x02) != 0) {
                offset += 7;
            }
            int mode = AppConstants.THERMOMETER_MODE_BODY;
            if ((flags & 0x04) != 0 && value.length > offset) {
                int type = value[offset] & 0xFF;
                if (type == TEMPERATURE_TYPE_EAR || type == TEMPERATURE_TYPE_TYMPANUM) {
                    mode = AppConstants.THERMOMETER_MODE_EAR;
                }
            }
            String unit = (flags & 0x01) != 0 ? AppConstants.TEMPERATURE_UNIT_FAHRENHEIT : AppConstants.TEMPERATURE_UNIT_CELSIUS;
            listener.onThermometerMeasurementOk(dbDeviceData, mode, unit, temperature);
        }
    }
}
