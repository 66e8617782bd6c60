/*
 * Base for devices that use a Bluetooth SIG service. The constructor registers the device in the
 * database under the type the subclass reports. connectGatt opens an LE connection, and
 * enableDeviceNotification subscribes to the pairs that getSubscriptions lists. Subclasses decode
 * incoming values with getSFloat, getFloat and getDateTime. sendDeviceStatus broadcasts
 * mDeviceStatus on the subclass's status action and tells BluetoothLeService in every case. Unless
 * a subclass overrides startReceiver or sendMessage, receiver actions and commands are only
 * logged.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.service.BluetoothLeService;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Common part of the devices that speak a Bluetooth SIG standard service: connection, the
 * subscription to the measurement characteristics (CCCD write, indication or notification as
 * the characteristic offers), the status broadcast of the device type and the SIG number formats.
 */
public abstract class DGBleDeviceStandard extends DGBleDevice {

    private static final String TAG = DGBleDeviceStandard.class.getSimpleName();

    /**
     * The standard descriptor 0x2902; writing it turns indications or notifications on at the
     * device.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * IEEE 11073 special values of SFLOAT (16 bit) and FLOAT (32 bit) mantissas.
     */
    private static final int SFLOAT_NAN = 0x07FF, SFLOAT_NRES = 0x0800, SFLOAT_PLUS_INF = 0x07FE, SFLOAT_MINUS_INF = 0x0802, SFLOAT_RESERVED = 0x0801;
    private static final int FLOAT_NAN = 0x007FFFFF, FLOAT_NRES = 0x00800000, FLOAT_PLUS_INF = 0x007FFFFE, FLOAT_MINUS_INF = 0x00800002, FLOAT_RESERVED = 0x00800001;

    public DGBleDeviceStandard(BluetoothDevice device) {
        this.mBluetoothDevice = device;
        this.dbDeviceData.setName(device.getName());
        this.dbDeviceData.setUuid(device.getAddress());
        // getDeviceType runs here, inside the superclass constructor and before subclass fields
        // are set, so overrides must return a constant.
        this.dbDeviceData.setType(getDeviceType());
        // The record returned by addDevice replaces the local one; later reads such as
        // dbDeviceData.getId() in result broadcasts use it.
        this.dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    /**
     * {service, characteristic} pairs to subscribe to. The first one is required: without it the
     * device is reported as not supported.
     */
    protected abstract UUID[][] getSubscriptions();

    /**
     * The GATT status broadcast the screens of this device type listen to; null for none.
     */
    protected abstract String getStatusAction();

    /**
     * Whether the advertised name starts with prefix (upper case), ignoring case; false for no name.
     */
    protected static boolean hasPrefix(String name, String prefix) {
        // Locale.ROOT keeps upper-casing independent of the phone language: "bpm-300" becomes
        // "BPM-300" and matches "BPM-", so prefixes must be written in upper case.
        return name != null && name.toUpperCase(Locale.ROOT).startsWith(prefix);
    }

    protected static UUID sigUuid(int uuid16) {
        // Fills in the Bluetooth base UUID: 0x1810 becomes 00001810-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
    }

    @Override
    public void connectGatt(Context context, boolean autoConnect) {
        Log.d(TAG, "[connection] CONNECT: " + mBluetoothDevice.getAddress());
        // The transport overload exists from API 23 and asks for an LE link; in both branches the
        // autoConnect argument passed to connectGatt is false.
        if (Build.VERSION.SDK_INT >= 23) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
        }
        this.mContext = context;
        // The autoConnect argument is kept only in mFirstTime and is not passed to the connection
        // request.
        this.mFirstTime = autoConnect;
    }

    @Override
    public void startReceiver(String action, Intent intent) {
        // Subclasses handle their own actions and pass the rest here, where they are only logged.
        Log.d(TAG, "startReceiver: " + action + " (not handled by " + getClass().getSimpleName() + ")");
    }

    @Override
    public void sendMessage(byte[] value) {
        Log.d(TAG, "sendMessage: " + getClass().getSimpleName() + " takes no commands");
    }

    @Override
    public void sendDeviceStatus() {
        // Devices without a status action skip the broadcast, but the service is still told of the
        // change.
        if (getStatusAction() != null) {
            Intent intent = new Intent(getStatusAction());
            intent.putExtra("status", mDeviceStatus);
            intent.putExtra("deviceAddress", mBluetoothDevice.getAddress());
            sendBroadcast(intent);
        }

        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);
    }

    @Override
    public void enableDeviceNotification() {
        if (mBluetoothGatt == null) {
            return;
        }
        UUID[][] subscriptions = getSubscriptions();
        for (int i = 0; i < subscriptions.length; i++) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(subscriptions[i][0], subscriptions[i][1]);
            if (characteristic == null) {
                // Only the first pair is required: without it the screens get
                // DOES_NOT_SUPPORT_DAGA and no later pair is subscribed; other missing pairs are
                // skipped.
                if (i == 0) {
                    Log.e(TAG, "Measurement characteristic " + subscriptions[i][1] + " not found!");
                    sendBroadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA"));
                    return;
                }
                continue;
            }
            // This only enables delivery on the phone; the device sends nothing until the
            // descriptor below is written, and without a descriptor only this local step happens.
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                // Indication wins when the characteristic offers both properties.
                boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                write(descriptor);
            }
        }
    }

    protected BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        // Returns null when there is no connection or when the service or characteristic is
        // absent; callers test for it.
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * Writes a command to a characteristic of the device, if it has it.
     */
    protected void writeCommand(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        if (gattCharacteristic == null) {
            Log.e(TAG, "Command characteristic " + characteristic + " not found!");
            return;
        }
        dividePacketsAndSendMessage(gattCharacteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * SFLOAT at offset; NaN for NaN, NRes and reserved, infinities as such.
     */
    protected static double getSFloat(BluetoothGattCharacteristic characteristic, int offset) {
        // Little-endian 16 bits: a 4-bit signed exponent above a 12-bit signed mantissa. Raw
        // 0xF4B0 gives mantissa 0x4B0 = 1200 and exponent 0xF = -1, so the result is 120.0.
        int raw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
        int mantissa = raw & 0x0FFF;
        if (mantissa == SFLOAT_PLUS_INF) return Double.POSITIVE_INFINITY;
        if (mantissa == SFLOAT_MINUS_INF) return Double.NEGATIVE_INFINITY;
        if (mantissa == SFLOAT_NAN || mantissa == SFLOAT_NRES || mantissa == SFLOAT_RESERVED) return Double.NaN;
        // raw is unsigned, so this yields 0..15 before sign extension; 0xF becomes -1.
        int exponent = raw >> 12;
        if ((exponent & 0x8) != 0) {
            exponent = exponent - 0x10;
        }
        // Two's complement over 12 bits: 0xFFF becomes -1. 0x800 to 0x802 have already returned as
        // special values.
        if ((mantissa & 0x0800) != 0) {
            mantissa = mantissa - 0x1000;
        }
        // BigDecimal scales by ten exactly, so only the final conversion to double rounds.
        return new BigDecimal(mantissa).scaleByPowerOfTen(exponent).doubleValue();
    }

    /**
     * FLOAT at offset; NaN for NaN, NRes and reserved, infinities as such.
     */
    protected static double getFloat(BluetoothGattCharacteristic characteristic, int offset) {
        // 32 bits: an 8-bit signed exponent above a 24-bit signed mantissa. 36.5 °C arrives as
        // 0xFF00016D: mantissa 365, exponent -1.
        int raw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
        int mantissa = raw & 0x00FFFFFF;
        if (mantissa == FLOAT_PLUS_INF) return Double.POSITIVE_INFINITY;
        if (mantissa == FLOAT_MINUS_INF) return Double.NEGATIVE_INFINITY;
        if (mantissa == FLOAT_NAN || mantissa == FLOAT_NRES || mantissa == FLOAT_RESERVED) return Double.NaN;
        // The int holds the unsigned value's bits, so the arithmetic shift already sign-extends
        // the exponent: 0xFF becomes -1.
        int exponent = raw >> 24;
        if ((mantissa & 0x00800000) != 0) {
            mantissa = mantissa - 0x01000000;
        }
        return new BigDecimal(mantissa).scaleByPowerOfTen(exponent).doubleValue();
    }

    /**
     * SIG Date Time (year uint16, month, day, hours, minutes, seconds) at offset, in ms.
     */
    protected static long getDateTime(BluetoothGattCharacteristic characteristic, int offset) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and any field not set below, so none of the current time
        // leaks in.
        calendar.clear();
        // The year is a little-endian uint16 and the other fields one byte each. The month is
        // reduced by one because Calendar months start at 0. The fields are taken in the phone's
        // default time zone.
        calendar.set(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2) - 1,
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 3),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 4),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 5),
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 6));
        return calendar.getTimeInMillis();
    }
}
