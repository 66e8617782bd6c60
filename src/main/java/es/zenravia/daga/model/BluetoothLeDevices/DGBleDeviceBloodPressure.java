/*
 * Decodes the Blood Pressure service for the tensiometer subclasses. getSubscriptions has
 * DGBleDeviceStandard subscribe to the measurement and the intermediate cuff pressure, and
 * characteristicReadProcessData turns each value into a broadcast. The live cuff pressure goes out
 * as DATA_AVAILABLE. A finished reading goes out as ACTION_RESULTS, with the optional time stamp
 * and user when sent. A reading whose pressures are NaN or infinite goes out as DATA_ERROR, with a
 * message picked from the status bits. kPa values are converted to mmHg first.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.util.Log;

import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;

import java.util.UUID;

/**
 * Common part of the tensiometers: the Bluetooth SIG Blood Pressure service (0x1810). The
 * measurement (0x2A35, indicated) gives the results, the intermediate cuff pressure (0x2A36,
 * notified) the live cuff pressure. The standard has no remote start: the user starts the
 * measurement on the device, and "tensiometerStartMeasurement" only tells the screen.
 */
public abstract class DGBleDeviceBloodPressure extends DGBleDeviceStandard {

    private static final String TAG = DGBleDeviceBloodPressure.class.getSimpleName();

    public static final UUID UUID_BLOOD_PRESSURE_SERVICE = sigUuid(0x1810);
    public static final UUID UUID_BLOOD_PRESSURE_MEASUREMENT = sigUuid(0x2A35);
    public static final UUID UUID_INTERMEDIATE_CUFF_PRESSURE = sigUuid(0x2A36);

    /**
     * Applied when flag bit 0 marks kPa: 16.0 kPa × 7.50062 ≈ 120 mmHg.
     */
    private static final double MMHG_PER_KPA = 7.50062;
    /**
     * A measurement stamped this much before it arrives comes from the device's memory.
     */
    private static final long MEMORY_MEASUREMENT_AGE_MILLIS = 2 * 60 * 1000;

    public DGBleDeviceBloodPressure(BluetoothDevice device) {
        super(device);
    }

    @Override
    public int getDeviceType() {
        // The tensiometer subclasses shown do not override this, so they share type 1 in the
        // database record and in the service's connection callback.
        return 1;
    }

    @Override
    protected String getStatusAction() {
        return "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER";
    }

    @Override
    protected UUID[][] getSubscriptions() {
        // The measurement comes first because DGBleDeviceStandard requires the first pair; a
        // missing cuff pressure characteristic is skipped.
        return new UUID[][]{
                {UUID_BLOOD_PRESSURE_SERVICE, UUID_BLOOD_PRESSURE_MEASUREMENT},
                {UUID_BLOOD_PRESSURE_SERVICE, UUID_INTERMEDIATE_CUFF_PRESSURE}};
    }

    @Override
    public void startReceiver(String action, Intent intent) {
        // Other actions go to the superclass, which only logs them.
        if ("tensiometerStartMeasurement".equalsIgnoreCase(action)) {
            sendBroadcast(new Intent("es.zenravia.daga.tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT"));
        } else {
            super.startReceiver(action, intent);
        }
    }

    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Both characteristics start with a flags byte and three SFLOATs, 7 bytes in all; anything
        // shorter is dropped.
        if (value == null || value.length < 7) {
            return;
        }
        int flags = value[0] & 0xFF;
        double factor = (flags & 0x01) != 0 ? MMHG_PER_KPA : 1.0;

        if (UUID_INTERMEDIATE_CUFF_PRESSURE.equals(characteristic.getUuid())) {
            double cuff = getSFloat(characteristic, 1) * factor;
            if (!Double.isNaN(cuff) && !Double.isInfinite(cuff)) {
                Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER");
                // The live cuff pressure travels in the "pulse" extra, rounded to whole mmHg.
                intent.putExtra("pulse", (int) Math.round(cuff));
                sendBroadcast(intent);
            }
        } else if (UUID_BLOOD_PRESSURE_MEASUREMENT.equals(characteristic.getUuid())) {
            double systolic = getSFloat(characteristic, 1) * factor;
            double diastolic = getSFloat(characteristic, 3) * factor;
            // 7 skips the flags, systolic, diastolic and mean arterial pressure, which is never
            // read. Optional fields follow in order, each only when its flag bit is set: with
            // flags 0x1E the time stamp sits at 7, the pulse at 14, the user at 16 and the status
            // at 17.
            int offset = 7;
            // -1 means no time stamp: the date extra is left out and saved is false.
            long date = -1;
            if ((flags & 0x02) != 0 && value.length >= offset + 7) {
                date = getDateTime(characteristic, offset);
                offset += 7;
            }
            double pulse = 0;
            if ((flags & 0x04) != 0 && value.length >= offset + 2) {
                pulse = getSFloat(characteristic, offset);
                offset += 2;
            }
            int user = -1;
            if ((flags & 0x08) != 0 && value.length >= offset + 1) {
                user = value[offset] & 0xFF;
                offset += 1;
            }
            int status = 0;
            if ((flags & 0x10) != 0 && value.length >= offset + 2) {
                status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            }

            // A failed reading arrives as NaN or infinite pressures; the status field, 0 when
            // absent, picks the message.
            if (Double.isNaN(systolic) || Double.isNaN(diastolic) || Double.isInfinite(systolic) || Double.isInfinite(diastolic)) {
                Log.e(TAG, "Measurement failed, status " + status);
                Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_DATA_ERROR");
                intent.putExtra("error", getString(getErrorMessage(status)));
                sendBroadcast(intent);
                return;
            }

            Intent intent = new Intent("es.zenravia.daga.tensiometer.ACTION_RESULTS");
            intent.putExtra("sys", (int) Math.round(systolic));
            intent.putExtra("dia", (int) Math.round(diastolic));
            intent.putExtra("pulse", Double.isNaN(pulse) ? 0 : (int) Math.round(pulse));
            // A stamp of 10:00 received at 10:05 marks the reading as saved; one of 10:00 received
            // at 10:01 does not.
            intent.putExtra("saved", date != -1 && date < System.currentTimeMillis() - MEMORY_MEASUREMENT_AGE_MILLIS);
            intent.putExtra("deviceId", dbDeviceData.getId());
            // The time stamp and the user of the meter's memory (0xFF unknown), when sent.
            if (date != -1) {
                intent.putExtra("date", date);
            }
            if (user != -1) {
                intent.putExtra(AppConstants.EXTRA_ANDON_USER, user);
            }
            sendBroadcast(intent);
        }
    }

    /**
     * Measurement Status bits: 0 body movement, 1 cuff too loose, 5 improper position.
     */
    private static int getErrorMessage(int status) {
        // Checked in this order, so status 0x03 reports body movement, not the loose cuff.
        if ((status & 0x01) != 0) {
            return R.string.tensiometer_error_body_moved;
        } else if ((status & 0x02) != 0) {
            return R.string.tensiometer_error_loose_cuff;
        } else if ((status & 0x20) != 0) {
            return R.string.tensiometer_error_position;
        }
        // Zero or only other bits give the general message.
        return R.string.tensiometer_error_general;
    }
}
