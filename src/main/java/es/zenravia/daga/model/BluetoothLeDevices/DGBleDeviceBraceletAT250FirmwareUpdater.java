package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

/**
 * DFU bootloader of the AT250: advertises "AT-250 DFU" (or the bootloader's default "DfuTarg"),
 * names the AT250 test rejects. It speaks the Nordic legacy DFU service. The app carries no
 * firmware image, so once ready it resets the bracelet back into its application (op code 6)
 * and reports the update as aborted; a bootloader without the DFU service is reported as an
 * error. The service then reconnects the bracelet.
 */
public class DGBleDeviceBraceletAT250FirmwareUpdater extends DGBleDeviceStandard {

    private static final String TAG = DGBleDeviceBraceletAT250FirmwareUpdater.class.getSimpleName();

    private static final String DEVICE_NAME = "AT-250 DFU";
    private static final String DEVICE_NAME_BOOTLOADER = "DfuTarg";

    public static final UUID UUID_DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    public static final UUID UUID_DFU_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");

    private static final byte OP_CODE_RESET = 0x06;

    public static final String BROADCAST_ERROR = "no.nordicsemi.android.es.zenravia.daga.dfu.broadcast.BROADCAST_ERROR";
    public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.es.zenravia.daga.dfu.broadcast.BROADCAST_PROGRESS";
    public static final String EXTRA_DATA = "no.nordicsemi.android.es.zenravia.daga.dfu.extra.EXTRA_DATA";
    private static final int PROGRESS_ABORTED = -7;

    private boolean finished = false;

    public DGBleDeviceBraceletAT250FirmwareUpdater(BluetoothDevice device) {
        super(device);
    }

    public static boolean isNewBraceletDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName) || DEVICE_NAME_BOOTLOADER.equalsIgnoreCase(deviceName);
    }

    @Override
    public int getDeviceType() {
        return 10;
    }

    /**
     * No screen shows the bootloader's connection; the DFU broadcasts report the update.
     */
    @Override
    protected String getStatusAction() {
        return null;
    }

    @Override
    protected UUID[][] getSubscriptions() {
        return new UUID[][]{{UUID_DFU_SERVICE, UUID_DFU_CONTROL_POINT}};
    }

    @Override
    public void enableDeviceNotification() {
        if (getCharacteristic(UUID_DFU_SERVICE, UUID_DFU_CONTROL_POINT) == null) {
            Log.e(TAG, "DFU service not found!");
            finish(new Intent(BROADCAST_ERROR));
            return;
        }
        super.enableDeviceNotification();
    }

    @Override
    public void sendMessage(byte[] value) {
        writeCommand(UUID_DFU_SERVICE, UUID_DFU_CONTROL_POINT, value);
    }

    @Override
    public void sendDeviceStatus() {
        super.sendDeviceStatus();
        if (mDeviceStatus == STATE_READY && !finished) {
            sendMessage(new byte[]{OP_CODE_RESET});
            Intent intent = new Intent(BROADCAST_PROGRESS);
            intent.putExtra(EXTRA_DATA, PROGRESS_ABORTED);
            finish(intent);
        }
    }

    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "DFU response ignored");
    }

    private void finish(Intent result) {
        finished = true;
        sendBroadcast(result);
    }
}
