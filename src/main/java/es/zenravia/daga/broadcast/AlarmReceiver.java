package es.zenravia.daga.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The token, userName and id fields are overwritten by each send call, and by the boot check for
 * each user; the next alarm is set with them.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    private String token;
    private String userName;
    private int id;
    private ArrayList<DGUser> users = new ArrayList<>();
    private Context context;

    /**
     * Checks whether the device was booting. If so, checks for every user whether the alarm
     * should have fired while the device was off and handles it. Otherwise, handles the fired
     * alarm and updates the consultations counter and lastAlarmDate field.
     * In both cases the Bluetooth service is started afterwards.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        // Checks if the calls corresponds to a "BOOT_COMPLETED" event
        if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")){
            DBManager dbm = DagaApplication.getInstance().getDbManager();
            try {
                users = dbm.readUsers();
                for(DGUser user : users){
                    long lastAlarmDate = dbm.readAlarmDateByToken(user.getToken());
                    Calendar alarmDate = Calendar.getInstance();
                    alarmDate.setTimeInMillis(lastAlarmDate);
                    Calendar now = Calendar.getInstance();
                    // A negative stored date means no alarm has been recorded for this user.
                    if(alarmDate.getTimeInMillis() >= 0){ // Alarm set
                        DGSettingList settings = user.getSettingList();
                        int days = settings.getIntSetting("maxDays");
                        // The due time is the last alarm plus maxDays days. For example, a last
                        // alarm on day 10 with maxDays 3 is due on day 13; if now is later than
                        // that, the alarm counts as missed while the device was off.
                        alarmDate.add(Calendar.DAY_OF_YEAR, days);
                        // Check if it was when the device was turned off
                        if(alarmDate.getTimeInMillis() < now.getTimeInMillis()){
                            Log.e("Daga-LifeVit","now"+now.getTimeInMillis());
                            token = user.getToken();
                            userName = user.getName();
                            id = user.getId();
                            updateDB(context);
                        } else {
                            // Alarms don't survive a restart: one not yet due is set again.
                            DagaApplication.getInstance().setTensiometerReminder(user.getToken(), user.getName(), user.getId(), alarmDate);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure here stops the loop for the remaining users, but the service below
                // still starts.
                e.printStackTrace();
            }

       // The alarm fired
        } else {
            Log.e("Daga-LifeVit",
                    "AlarmReceiver send: " + (intent != null ? intent.getAction() : "null"));
            send(intent);
        }

        // The Bluetooth service is started on every path, whether this was a boot or an alarm.
        Intent intentService = new Intent(context, BluetoothLeService.class);

        // From Android O, a background start needs startForegroundService. The service must then
        // call startForeground quickly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intentService.putExtra(AppConstants.INTENT_EXTRA_START_FOREGROUND, true);
            context.startForegroundService(intentService);
        } else {
            context.startService(intentService);
        }
        Log.i("Autostart", "started");
    }

    /**
     * Reads the alarm data from the intent and updates the values of the database
     */
    private void send(Intent intent){
        token = intent.getStringExtra("token");
        userName = intent.getStringExtra("userName");
        // id is -1 when the intent has no "id" extra.
        id = intent.getIntExtra("id", -1);
        updateDB(context);
    }

    /**
     * Updates the number of consultations made for this alarm, and the date of this consultation;
     * then shows the reminder under its tag and the user's id and sets the next alarm maxDays later.
     */
    private void updateDB(Context context){

        DBManager dbm = DagaApplication.getInstance().getDbManager();
        try {
            int consultations = dbm.readAlarmDaysByToken(token);
            consultations++;
            DGSettingList settings = dbm.getUserByToken(token).getSettingList();
            boolean checked = settings.getBooleanSetting("alertsEnabled_tensiometer");
            int maxControl = settings.getIntSetting("maxAlarms");
            int daysBetween = settings.getIntSetting("maxDays");
            // Nothing is written when alerts are off or the count has reached maxAlarms. For
            // example, with maxAlarms 3 and a stored count of 2, the new count 3 is not below 3,
            // so the stored count stays 2.
            if (!(checked && consultations < maxControl)) {
                return;
            }
            Calendar alarmDate = Calendar.getInstance();
            dbm.updateAlarm(token, consultations, alarmDate);
            alarmDate.add(Calendar.DAY_OF_YEAR, daysBetween);
            DagaApplication app = DagaApplication.getInstance();
            app.getNotificationManager().notify(AppConstants.NOTIFICATION_TAG_TENSIOMETER_REMINDER, id, app.prepareNotification(context.getString(R.string.tensiometer_reminder), true, -1, id));
            app.setTensiometerReminder(token, userName, id, alarmDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
