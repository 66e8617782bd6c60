package es.zenravia.daga.service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.DGUser;

/**
 * Passes the phone's notifications on to a connected AT500 bracelet, which shows an icon for the
 * kind of message. Only the apps the user enabled in the bracelet alerts (purifitAlert_* settings
 * of the main user) are passed on. The message type sent to the bracelet is the index of the
 * alert in MESSAGE_TYPES.
 */
public class NotificationReceiverService extends NotificationListenerService {

    public static String TAG = NotificationReceiverService.class.getSimpleName();

    /**
     * {setting key, packages of the apps}, in message type order.
     */
    private static final String[][] MESSAGE_TYPES = {
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_PHONE_CALLS, "com.android.dialer", "com.google.android.dialer", "com.android.server.telecom"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_SMS, "com.android.mms", "com.google.android.apps.messaging", "com.samsung.android.messaging"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_WHATSAPP, "com.whatsapp"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_EMAIL, "com.google.android.gm", "com.android.email", "com.microsoft.office.outlook"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_TWITTER, "com.twitter.android"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_LINE, "jp.naver.line.android"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_INSTAGRAM, "com.instagram.android"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_WE_CHAT, "com.tencent.mm"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_QQ, "com.tencent.mobileqq"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_SKYPE, "com.skype.raider"},
            {AppConstants.CONFIG_BRACELET_PURIFIT_ALERTS_FACEBOOK, "com.facebook.katana", "com.facebook.orca"}};

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Ongoing notifications (music, the app's own service) are not messages.
        if (sbn.isOngoing()) {
            return;
        }
        int messageType = getMessageType(sbn.getPackageName());
        if (messageType == -1) {
            return;
        }

        DGUser user = DagaApplication.getInstance().getUserData();
        Boolean enabled = (user != null) ? user.getSettingList().getBooleanSetting(MESSAGE_TYPES[messageType][0]) : null;
        if (enabled == null || !enabled) {
            return;
        }

        // Only the AT500 takes messages; other bracelets would hold their queue waiting for it.
        String address = BluetoothLeService.getDeviceAddressIfConnected(2);
        DGBleDevice bracelet = (address != null) ? BluetoothLeService.getInstance().getConnectedDeviceByAddr(address) : null;
        if (!(bracelet instanceof DGBleDeviceBraceletAT500)) {
            return;
        }

        Log.d(TAG, "Notification of " + sbn.getPackageName() + " sent to the bracelet as type " + messageType);
        Intent intent = new Intent("es.zenravia.daga.ble.start");
        intent.putExtra("deviceAddress", address);
        intent.putExtra("action", "purifitMessageReceived");
        intent.putExtra("messageType", messageType);
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    private static int getMessageType(String packageName) {
        for (int type = 0; type < MESSAGE_TYPES.length; type++) {
            for (int i = 1; i < MESSAGE_TYPES[type].length; i++) {
                if (MESSAGE_TYPES[type][i].equals(packageName)) {
                    return type;
                }
            }
        }
        return -1;
    }
}
