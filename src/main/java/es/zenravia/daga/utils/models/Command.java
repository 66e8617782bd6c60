package es.zenravia.daga.utils.models;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One GATT operation waiting in the QuequeService queue. Types: 0 read characteristic, 1 read
 * descriptor, 2 write characteristic, 3 write descriptor. Only descriptor commands are queued, so
 * the characteristic is always null.
 */
public class Command {

    private BluetoothGattCharacteristic charac;
    private BluetoothGattDescriptor descr;
    private byte[] data;
    private int type;

    public Command(BluetoothGattDescriptor descr, byte[] data, int type) {
        this.descr = descr;
        this.data = data;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public BluetoothGattCharacteristic getCharac() {
        return charac;
    }

    public BluetoothGattDescriptor getDescr() {
        return descr;
    }

    public byte[] getData() {
        return data;
    }
}
