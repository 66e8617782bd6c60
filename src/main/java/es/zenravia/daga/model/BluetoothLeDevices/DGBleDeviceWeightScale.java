package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Body-fat scale: advertises "BFS-" followed by its model. Speaks the Bluetooth SIG Weight Scale
 * (0x181D, Weight Measurement 0x2A9D) and Body Composition (0x181B, Body Composition Measurement
 * 0x2A9C) services, both indicated. A scale without body composition gives its weight as the
 * final result; one with it shows the weight and gives the final result with the composition, or
 * with the weight alone when the composition fails. Masses go to the listener in the scale's unit
 * (0 kg, 2 lb).
 */
public class DGBleDeviceWeightScale extends DGBleDeviceStandard {

    private static final String DEVICE_NAME_PREFIX = "BFS-";

    public static final UUID UUID_WEIGHT_SCALE_SERVICE = sigUuid(0x181D);
    public static final UUID UUID_WEIGHT_MEASUREMENT = sigUuid(0x2A9D);
    public static final UUID UUID_BODY_COMPOSITION_SERVICE = sigUuid(0x181B);
    public static final UUID UUID_BODY_COMPOSITION_MEASUREMENT = sigUuid(0x2A9C);

    private static final int UNIT_KG = 0, UNIT_LB = 2;
    private static final double KJ_PER_KCAL = 4.184;
    private static final int MEASUREMENT_UNSUCCESSFUL = 0xFFFF;

    private double lastWeight;

    public DGBleDeviceWeightScale(BluetoothDevice device) {
        super(device);
    }

    public static boolean isWeightScaleDevice(String deviceName) {
        return hasPrefix(deviceName, DEVICE_NAME_PREFIX);
    }

    @Override
    public int getDeviceType() {
        return 6;
    }

    @Override
    protected String getStatusAction() {
        return "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE";
    }

    @Override
    protected UUID[][] getSubscriptions() {
        return new UUID[][]{
                {UUID_WEIGHT_SCALE_SERVICE, UUID_WEIGHT_MEASUREMENT},
                {UUID_BODY_COMPOSITION_SERVICE, UUID_BODY_COMPOSITION_MEASUREMENT}};
    }

    /**
     * Mass resolution: 0.005 kg or 0.01 lb.
     */
    private static double mass(int raw, boolean imperial) {
        return imperial ? raw * 0.01 : raw * 0.005;
    }

    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length < 3) {
            return;
        }
        if (UUID_WEIGHT_MEASUREMENT.equals(characteristic.getUuid())) {
            boolean imperial = (value[0] & 0x01) != 0;
            int raw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
            if (raw == MEASUREMENT_UNSUCCESSFUL) {
                return;
            }
            lastWeight = mass(raw, imperial);
            int unit = imperial ? UNIT_LB : UNIT_KG;
            if (getCharacteristic(UUID_BODY_COMPOSITION_SERVICE, UUID_BODY_COMPOSITION_MEASUREMENT) != null) {
                listener.onScaleMeasurementOnlyWeight(dbDeviceData, lastWeight, unit);
            } else {
                listener.onScaleMeasurementAllValues(dbDeviceData, lastWeight, unit, 0, 0, 0, 0, 0, 0, 0, true);
            }
        } else if (UUID_BODY_COMPOSITION_MEASUREMENT.equals(characteristic.getUuid()) && value.length >= 4) {
            processBodyComposition(characteristic, value);
        }
    }

    /**
     * Flags (16 bit): 0 imperial, 1 time stamp, 2 user id, 3 basal metabolism, 4 muscle %,
     * 5 muscle mass, 6 fat free mass, 7 soft lean mass, 8 body water mass, 9 impedance, 10 weight,
     * 11 height. Then body fat % (0.1 %) and the fields present, in that order. Bone mass is the
     * fat free mass less the soft lean mass.
     */
    private void processBodyComposition(BluetoothGattCharacteristic characteristic, byte[] value) {
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        boolean imperial = (flags & 0x0001) != 0;
        int rawFat = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        if (rawFat == MEASUREMENT_UNSUCCESSFUL) {
            listener.onScaleMeasurementAllValues(dbDeviceData, lastWeight, imperial ? UNIT_LB : UNIT_KG, 0, 0, 0, 0, 0, 0, 0, true);
            return;
        }
        double bodyFat = rawFat / 10.0;
        int offset = 4;
        if ((flags & 0x0002) != 0) offset += 7;
        if ((flags & 0x0004) != 0) offset += 1;

        double bmrKcal = 0, musclePercentage = 0, fatFreeMass = 0, softLeanMass = 0, waterMass = 0, weight = lastWeight;
        int[] fieldFlags = {0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800};
        for (int field : fieldFlags) {
            if ((flags & field) == 0) {
                continue;
            }
            if (value.length < offset + 2) {
                break;
            }
            int raw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
            switch (field) {
                case 0x0008:
                    bmrKcal = raw / KJ_PER_KCAL;
                    break;
                case 0x0010:
                    musclePercentage = raw / 10.0;
                    break;
                case 0x0040:
                    fatFreeMass = mass(raw, imperial);
                    break;
                case 0x0080:
                    softLeanMass = mass(raw, imperial);
                    break;
                case 0x0100:
                    waterMass = mass(raw, imperial);
                    break;
                case 0x0400:
                    weight = mass(raw, imperial);
                    break;
                default:
                    break;
            }
        }
        double bone = (fatFreeMass > 0 && softLeanMass > 0) ? fatFreeMass - softLeanMass : 0;
        double waterPercentage = (weight > 0) ? waterMass * 100 / weight : 0;

        listener.onScaleMeasurementAllValues(dbDeviceData, weight, imperial ? UNIT_LB : UNIT_KG,
                bodyFat, musclePercentage, bone, waterPercentage, 0, bmrKcal, 0, true);
    }
}
