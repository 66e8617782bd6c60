package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * DFU bootloader of the AT250: advertises "AT-250 DFU" (or the bootloader's default "DfuTarg"),
 * names the AT250 test rejects. The service only recognises it; the app starts no firmware
 * update, so it subscribes to nothing and reports no status of its own.
 */
public class DGBleDeviceBraceletAT250FirmwareUpdater extends DGBleDeviceStandard {

    private static final String DEVICE_NAME = "AT-250 DFU";
    private static final String DEVICE_NAME_BOOTLOADER = "DfuTarg";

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

    @Override
    protected String getStatusAction() {
        return null;
    }

    @Override
    protected UUID[][] getSubscriptions() {
        return new UUID[0][];
    }

    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
    }
}
