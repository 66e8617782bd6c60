package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

/**
 * AT250 bracelet: advertises "AT-250". It speaks the protocol of the AT150 (the tree carries no
 * other for it): synchronisation, steps and sleep queries and the call reminder. Beyond that it
 * tells the screens when a history transfer starts. It has no heart rate measurement.
 */
public class DGBleDeviceBraceletAT250 extends DGBleDeviceBraceletAT150 {

    private static final String TAG = DGBleDeviceBraceletAT250.class.getSimpleName();

    private static final String DEVICE_NAME = "AT-250";

    public DGBleDeviceBraceletAT250(BluetoothDevice device) {
        super(device);
    }

    public static boolean isNewBraceletDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }

    @Override
    public void startReceiver(String action, Intent intent) {
        if ("heartRate".equalsIgnoreCase(action)) {
            // Not queued: the queue would wait 60 s for a reply that never comes.
            Log.d(TAG, "startReceiver: the AT250 has no heart rate measurement");
        } else {
            if ("steps".equalsIgnoreCase(action) && mBluetoothGatt != null) {
                sendBroadcast(new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE"));
            }
            super.startReceiver(action, intent);
        }
    }
}
