package es.zenravia.daga.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.service.BluetoothLeService;

/**
 * <p>This Android app broadcast receiver receives call state events to notify the user of an
 * incoming call with the bracelet vibration</p>
 */

public class IncomingCallReceiver extends BroadcastReceiver {

    /**
     * Static so the state survives between broadcasts, since each broadcast may reach a new
     * receiver instance. It is reset only by an IDLE event or a process restart.
     */
    public static boolean wasRinging = false;

    /**
     * Sends a notification message to the user by forcing the bracelet to vibrate
     */
    private void sendReminder(){
        DGSettingList settingList = DagaApplication.getInstance().getActualUser().getSettingList();
        try {
            // Check if reminders are enabled
            if (!settingList.getBooleanSetting("vibrateCall")) {
                return;
            }
        } catch (Exception e) {
            // A failure reading the setting is treated as vibration disabled.
            return;
        }

        String deviceAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
        // When the method returns no address, the call is not signalled on the bracelet.
        if (deviceAddress != null) {
            Intent launchIntent = new Intent("es.zenravia.daga.ble.start");
            launchIntent.putExtra("deviceAddress", deviceAddress);
            launchIntent.putExtra("action", "incomingCall");
            DagaApplication.getInstance().sendBroadcast(launchIntent);
        }
    }

    /**
     * Sends a reminder when the phone starts ringing, or when a call goes off-hook without
     * having rung before.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // A missing state extra throws here and ends up in the catch below, so nothing is
            // sent.
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                wasRinging = true;
                sendReminder();
            } else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Off-hook without a preceding ring, as when dialing out, still sends one
                // reminder.
                if(!wasRinging) {
                    sendReminder();
                }
                // Stays true until IDLE, so further off-hook events in the same call send nothing.
                wasRinging = true;
            } else if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                wasRinging = false;
            }
        } catch (Exception e) {
            Log.e("IncomingCallReceiver", "Error sending call reminder to bracelet");
            e.printStackTrace();
        }
    }
}
