/*
 * Holds the connected BluetoothDevice, set only in the constructor, so subscribers can tell which
 * oximeter the readings come from.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

import android.bluetooth.BluetoothDevice;

/**
 * The oximeter's services were discovered: readings follow.
 */
public class OximeterConnectedEvent {

    private BluetoothDevice device;

    public OximeterConnectedEvent(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
