/*
 * Handles alarm broadcasts that carry a prebuilt notification, its id, a message and a cancel
 * flag. The four bracelet-reminder ids first try to sync the bracelet. The two first-day ids then
 * check the database and skip the notification if data was already synced in their window. For any
 * bracelet id, the notification is shown only when the user's reminder setting allows it.
 * Otherwise, a cancel request removes the notification and, for positive ids, its scheduled alarm,
 * and any other request simply posts the notification.
 */
package es.zenravia.daga.broadcast;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;

import java.util.Calendar;

public class NotificationPublisher extends BroadcastReceiver {

    private static final String TAG = NotificationPublisher.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Notification notification = intent.getParcelableExtra("notificationObject");
        // A missing id reads as 0, which matches no bracelet id and is never cancelled in
        // AlarmManager.
        int alarmId = intent.getIntExtra("notificationAlarmId", 0);
        String alarmMessage = intent.getStringExtra("notificationMessage");
        boolean isCancel = intent.getBooleanExtra("INTENT_EXTRA_NOTIFICATION_OPERATION_IS_CANCEL", false);

        if (alarmId == AppConstants.NOTIFICATION_ID_BRACELET_SLEEP_REMINDER || alarmId == AppConstants.NOTIFICATION_ID_BRACELET_SLEEP_REMINDER_SECOND_DAY || alarmId == AppConstants.NOTIFICATION_ID_BRACELET_ACTIVITY_REMINDER || alarmId == AppConstants.NOTIFICATION_ID_BRACELET_ACTIVITY_REMINDER_SECOND_DAY) {
            // Bracelet sync reminder alarms
            if (BluetoothLeService.getInstance() != null) {
                // Start a bracelet syncing operation
                String address = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
                // A null address means no bracelet is connected: the service tries to connect to
                // the saved one, and no sync is requested this time.
                if (address == null) {
                    BluetoothLeService.getInstance().tryToConnectToSavedBracelet();
                } else {
                    if (!address.isEmpty()) {
                        // Two separate broadcasts, steps first and then sleep, each carrying the
                        // same address.
                        Intent launchIntent = new Intent("es.zenravia.daga.ble.start");
                        launchIntent.putExtra("deviceAddress", address);
                        launchIntent.putExtra("action", "steps");
                        DagaApplication.getInstance().sendBroadcast(launchIntent);
                        launchIntent = new Intent("es.zenravia.daga.ble.start");
                        launchIntent.putExtra("deviceAddress", address);
                        launchIntent.putExtra("action", "sleep");
                        DagaApplication.getInstance().sendBroadcast(launchIntent);
                    }
                }
            }
            DBManager dbm = DagaApplication.getInstance().getDbManager();
            DGUser user = DagaApplication.getInstance().getUserData();
            // Without a user or token nothing is shown, even though a sync may already have been
            // requested above.
            if (user != null && user.getToken() != null) {
                String token = user.getToken();
                // The two second-day ids never set this flag, so they are shown whenever reminders
                // are enabled.
                boolean isAlreadyDone = false;
                if (alarmId == AppConstants.NOTIFICATION_ID_BRACELET_SLEEP_REMINDER) {
                    Calendar start = Calendar.getInstance();
                    // The window starts at 06:00:00 today. Before 06:00, start is later than end.
                    start.set(Calendar.HOUR_OF_DAY, 6);
                    start.set(Calendar.MINUTE, 0);
                    start.set(Calendar.SECOND, 0);
                    start.set(Calendar.MILLISECOND, 0);
                    // The window ends now.
                    Calendar end = Calendar.getInstance();
                    // Check if it has synced records since 6 o'clock today
                    isAlreadyDone = !dbm.readRecordsFromUserBetweenDates(token, AppConstants.DATA_TYPE_BRACELET_SLEEP, start, end).isEmpty();
                } else if (alarmId == AppConstants.NOTIFICATION_ID_BRACELET_ACTIVITY_REMINDER) {
                    Calendar start = Calendar.getInstance();
                    // The window is the last hour, e.g. 13:30 to 14:30 when the alarm fires at
                    // 14:30.
                    start.add(Calendar.HOUR_OF_DAY, -1);
                    Calendar end = Calendar.getInstance();
                    // Check if it has synced records within the last hour
                    isAlreadyDone = !dbm.readRecordsFromUserBetweenDates(token, AppConstants.DATA_TYPE_BRACELET_STEPS, start, end).isEmpty();
                }
                if (isAlreadyDone) {
                    Log.e(TAG, "Bracelet is already synced. Do not show notification.");
                    return;
                }
                // A missing setting counts as enabled; the result is boxed, hence the null check
                // below.
                Boolean alarmNotificationsEnabled = DagaApplication.getInstance().getActualUser().getSettingList().getBooleanSetting("bracelet_syncRemindersEnabled", true);
                if (alarmNotificationsEnabled != null && alarmNotificationsEnabled) {
                    // A failure to post is logged and not rethrown, so the receiver finishes
                    // normally.
                    try {
                        Log.d(TAG, "Showing notification with id = " + alarmId + " and message = " + alarmMessage);
                        DagaApplication.getInstance().getNotificationManager().notify(alarmId, notification);
                    } catch (Exception e) {
                        Log.e(TAG, "Alarm error. Cause: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "Alarm notifications disabled.");
                }
            }
        } else if (isCancel) {
            Log.d(TAG, "=========== cancelling alarm with ID " + alarmId + " ===========");
            // Removes any posted notification with this id, including id 0.
            DagaApplication.getInstance().getNotificationManager().cancel(alarmId);
            if (alarmId > 0) {
                // AlarmManager matches a PendingIntent by its intent (extras ignored) and request
                // code, so this cancels only an alarm scheduled with this receiver and this id.
                Intent pendingIntent = new Intent(DagaApplication.getInstance().getApplicationContext(),
                        NotificationPublisher.class);
                PendingIntent pi = PendingIntent.getBroadcast(DagaApplication.getInstance().getApplicationContext(),
                        alarmId, pendingIntent, 0);
                AlarmManager alarmManager = (AlarmManager) DagaApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi);
            }
        } else {
            Log.d(TAG, "Showing notification with id = " + alarmId + " and message = " + alarmMessage);
            // Posts the prebuilt notification as it arrived, with no setting check.
            DagaApplication.getInstance().getNotificationManager().notify(alarmId, notification);
        }
    }
}
