package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.BluetoothLeDevices.helpers.TensioBraceletMeasurementInterval;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Wrist tensiometer: advertises "BPW-" followed by its model, stays connected and is reconnected
 * by the service. Measurements come through the SIG Blood Pressure service. Its commands go to
 * the vendor control point 0xFFF1 of service 0xFFF0 (the tree carries no protocol for them):
 * 0x02 returns the bracelet to its home screen; 0x01 sets the configuration: the arm (1 left,
 * 0 right), the number of automatic measurement intervals and, for each, start hour, start
 * minute, finish hour, finish minute and period index (0..7 = 30..240 min).
 */
public class DGBleDeviceTensiometerBracelet extends DGBleDeviceBloodPressure {

    private static final String TAG = DGBleDeviceTensiometerBracelet.class.getSimpleName();

    private static final String DEVICE_NAME_PREFIX = "BPW-";

    public static final UUID UUID_CONTROL_SERVICE = sigUuid(0xFFF0);
    public static final UUID UUID_CONTROL_POINT = sigUuid(0xFFF1);

    private static final byte COMMAND_CONFIGURATION = 0x01;
    private static final byte COMMAND_RETURN = 0x02;

    public DGBleDeviceTensiometerBracelet(BluetoothDevice device) {
        super(device);
    }

    public static boolean isTensiometerBraceletDevice(String deviceName) {
        return hasPrefix(deviceName, DEVICE_NAME_PREFIX);
    }

    @Override
    public void startReceiver(String action, Intent intent) {
        if (AppConstants.ACTION_TENSIOMETER_RETURN_COMMAND.equalsIgnoreCase(action)) {
            sendReturn();
        } else if (AppConstants.ACTION_UPDATE_TENSIOBRACELET_CONFIG.equalsIgnoreCase(action)) {
            sendConfiguration();
        } else {
            super.startReceiver(action, intent);
        }
    }

    @Override
    public void sendMessage(byte[] value) {
        writeCommand(UUID_CONTROL_SERVICE, UUID_CONTROL_POINT, value);
    }

    public void sendReturn() {
        sendMessage(new byte[]{COMMAND_RETURN});
    }

    /**
     * Sends the arm and the valid automatic measurement intervals of the selected user.
     */
    public void sendConfiguration() {
        DGUser user = DagaApplication.getInstance().getActualUser();
        if (user == null) {
            Log.e(TAG, "sendConfiguration: no user");
            return;
        }
        DGSettingList settings = user.getSettingList();
        Boolean leftHand = settings.getBooleanSetting(AppConstants.CONFIG_TENSIOMETER_LEFT_HAND);

        ByteArrayOutputStream intervals = new ByteArrayOutputStream();
        int count = 0;
        for (int n = 1; n <= 3; n++) {
            TensioBraceletMeasurementInterval interval = TensioBraceletMeasurementInterval.createIntervalFromPreferences(n, settings);
            if (interval != null && interval.checkIntervalCorrect()) {
                intervals.write(interval.getStartHour());
                intervals.write(interval.getStartMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK ? 0 : 30);
                intervals.write(interval.getFinishHour());
                intervals.write(interval.getFinishMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK ? 0 : 30);
                intervals.write(interval.getPeriod());
                count++;
            }
        }

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(COMMAND_CONFIGURATION);
        // The left arm, the usual one for blood pressure, unless the user chose the right.
        message.write(leftHand == null || leftHand ? 1 : 0);
        message.write(count);
        byte[] intervalBytes = intervals.toByteArray();
        message.write(intervalBytes, 0, intervalBytes.length);
        sendMessage(message.toByteArray());
    }
}
