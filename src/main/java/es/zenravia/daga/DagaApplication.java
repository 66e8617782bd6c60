/*
 * Holds the state the screens share for the whole process. onCreate publishes the instance, starts
 * one background HandlerThread, opens the DBManager, creates the notification channel on Android O
 * and later, and restores the remembered login. Record uploads and the server download are all
 * posted to that thread's looper, so they run one after another in posting order. userData is the
 * logged-in account, whose sub-users are synced. actualUser is the profile whose token getToken
 * returns. Reminders are AlarmManager broadcasts keyed by a request code, so scheduling again with
 * the same id replaces the earlier alarm.
 */
package es.zenravia.daga;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Calendar;
import java.util.List;

import es.zenravia.daga.activities.base.BaseFlavorSplashActivity;
import es.zenravia.daga.broadcast.AlarmReceiver;
import es.zenravia.daga.broadcast.NotificationPublisher;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

/**
 * Process-wide state: the database, the logged-in user and the selected profile, a background
 * thread, notifications and the upload of records.
 */
public class DagaApplication extends Application {

    private static final String TAG = "DagaApplication";

    /**
     * Record types the app uploads (AppConstants record type codes).
     */
    private static final int[] RECORD_TYPES = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * Set in onCreate. Application.onCreate runs before any activity or receiver of the process,
     * so callers there see it set.
     */
    private static DagaApplication instance;

    /**
     * Its single looper runs the tasks posted by execUpdateRecords and sendRecord, so those tasks
     * never run at the same time.
     */
    private HandlerThread handlerThread;
    private DBManager dbManager;
    /**
     * The logged-in account. Its sub-users are synced by execUpdateRecords, and its settings give
     * the reminder times.
     */
    private DGUser userData;
    /**
     * The selected profile, either the account or one of its sub-users. getToken returns this
     * profile's token, and new records are stored under it.
     */
    private DGUser actualUser;
    private boolean updatingFirmware;
    /**
     * Built lazily by the synchronized getter, so concurrent first calls build only one client.
     */
    private GoogleApiClient googleApiClient;

    public static DagaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code reached from the rest of onCreate (loadStoredUser,
        // execUpdateRecords) can already call getInstance.
        instance = this;

        // The thread has to be started before loadStoredUser can post to its looper, because
        // getLooper returns null for a thread that has not been started.
        handlerThread = new HandlerThread("DagaBackground");
        handlerThread.start();

        // Must exist before loadStoredUser, which reads the user from it.
        dbManager = new DBManager(this);

        // Channels exist only from Android O on; creating a channel whose id already exists does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AppConstants.NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getNotificationManager().createNotificationChannel(channel);
        }

        loadStoredUser();
    }

    /**
     * The remembered login: the user stored under the saved company token or the saved mail.
     */
    private void loadStoredUser() {
        // A failure before the two assignments leaves userData and actualUser null; it is only
        // logged.
        try {
            DGUser user = null;
            // There are two kinds of login. isDkvUser accounts are looked up by the saved token.
            // Other accounts are looked up by mail as nickname, and only when both mail and
            // password are saved. Otherwise user stays null and no sync starts.
            if (Utils.isDkvUser()) {
                user = dbManager.getUserByToken(PreferenceUtil.getToken());
            } else if (!PreferenceUtil.getUserMail(this).isEmpty() && !PreferenceUtil.getUserPwd(this).isEmpty()) {
                user = dbManager.getUserByNickName(PreferenceUtil.getUserMail(this));
            }
            userData = user;
            // At startup the account itself becomes the selected profile.
            actualUser = user;
            if (user != null) {
                // A restored login starts the background sync at once.
                execUpdateRecords();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the stored user", e);
        }
    }

    public HandlerThread getHandlerThread() {
        return handlerThread;
    }

    public DBManager getDbManager() {
        return dbManager;
    }

    public DGUser getUserData() {
        return userData;
    }

    public void setUserData(DGUser userData) {
        this.userData = userData;
    }

    public DGUser getActualUser() {
        return actualUser;
    }

    public void setActualUser(DGUser actualUser) {
        this.actualUser = actualUser;
    }

    /**
     * Token of the selected profile.
     */
    public String getToken() {
        // Null while no profile is selected, for example after a start with no stored login.
        return actualUser != null ? actualUser.getToken() : null;
    }

    public int getDeviceSelected() {
        return PreferenceUtil.getDeviceSelected(this);
    }

    /**
     * Stores the user's data, settings, contacts and sub-users as the server sent them.
     */
    public DGUser updateUserSettingsInDB(DGUser user) throws Exception {
        dbManager.updateUser(user);
        for (DGUser sub : user.getUsers()) {
            // Only tokens not yet in the database are added under the main user's token. Sub-users
            // already stored are neither re-added nor updated here.
            if (dbManager.getUserByToken(sub.getToken()) == null) {
                dbManager.addSubuser(user.getToken(), sub);
            }
        }
        // The returned user carries the sub-user list as read back from the database, not the list
        // the server sent.
        user.setUsers(dbManager.readSubusers(user.getToken()));
        return user;
    }

    /**
     * Sends every record not yet sent, then stores the records the server keeps for the user and
     * the sub-users (a new phone holds none), in the background.
     */
    public void execUpdateRecords() {
        // Queued on the shared looper behind any task posted earlier.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Upload pass, type by type in RECORD_TYPES order. A failed upload leaves the
                // record STATUS_NOT_SENT, so the next run tries it again.
                for (int type : RECORD_TYPES) {
                    List records = dbManager.readRecordsWithStatus(type, AppConstants.STATUS_NOT_SENT);
                    for (Object record : records) {
                        upload((DGRecord) record);
                    }
                }
                // userData is read once, so the main user and the sub-users come from the same
                // account even if the field changes during the run.
                DGUser main = userData;
                if (main != null) {
                    // The download runs after the uploads, so records just sent come back in the
                    // server list, match local rows and are skipped.
                    storeServerRecords(main.getToken());
                    for (DGUser sub : main.getUsers()) {
                        storeServerRecords(sub.getToken());
                    }
                }
            }
        });
    }

    /**
     * Stores the profile's records read from the server as sent, those this phone doesn't hold
     * (same type and date): the ones it holds may be newer (a bracelet slot synced again).
     */
    private void storeServerRecords(String token) {
        DGObjectResponse response = RESTManager.getRecords(token);
        // A negative error code or a payload that is not a list stores nothing.
        if (response.getError() >= 0 && response.getObject() instanceof List) {
            for (Object item : (List) response.getObject()) {
                DGRecord record = (DGRecord) item;
                if (record != null) {
                    // The window runs from the record's time to 1 ms later. For example, a record
                    // at 1000 checks 1000 to 1001, so only a local record of the same type at that
                    // instant counts as the same.
                    Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
                    from.setTimeInMillis(record.getDate());
                    to.setTimeInMillis(record.getDate() + 1);
                    if (!dbManager.readRecordsFromUserBetweenDates(token, record.getRecordType(), from, to).isEmpty()) {
                        // The local copy wins, and the server copy is dropped rather than
                        // overwriting it.
                        continue;
                    }
                    // Filed under the profile whose token fetched it. It is marked sent so the
                    // upload pass skips it.
                    record.setUser(token);
                    record.setStatus(AppConstants.STATUS_SENT_TO_DAGA);
                    dbManager.addRecord(record);
                }
            }
        }
    }

    /**
     * Uploads a stored record in the background and marks it sent.
     */
    public void sendRecord(final DGRecord record) {
        // Runs on the shared looper after whatever was posted before it.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                upload(record);
            }
        });
    }

    private void upload(DGRecord record) {
        try {
            DGObjectResponse response = RESTManager.sendRecord(record);
            // On an error code nothing changes, and the record stays unsent for a later
            // execUpdateRecords.
            if (response.getError() >= 0) {
                // The response object is taken to be the new server id. Any other type throws
                // ClassCastException, which the catch logs, and the record stays unsent.
                record.setIdServer((Integer) response.getObject());
                record.setStatus(AppConstants.STATUS_SENT_TO_DAGA);
                dbManager.updateRecord(record);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not send record " + record.getId(), e);
        }
    }

    public void sendFirebaseEvent(String event) {
        // Only writes the event to the log.
        Log.i(TAG, "event: " + event);
    }

    public void sendFirebaseEvent(String event, String param, String value, String extra) {
        Log.i(TAG, "event: " + event + " " + param + "=" + value + " " + extra);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A notification on the app's channel that opens the app. soundResId -1 means the default
     * sound, when sound is on.
     */
    public Notification prepareNotification(String text, boolean sound, int soundResId, int notificationId) {
        Intent intent = new Intent(this, BaseFlavorSplashActivity.class);
        // The notification id is also the request code, so each id keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes it when the id is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppConstants.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (sound) {
            // A resource id becomes an android.resource URI for a sound in this package, and -1
            // picks the system default notification sound. On Android O and later the channel's
            // sound is used instead.
            Uri soundUri = soundResId != -1
                    ? Uri.parse("android.resource://" + getPackageName() + "/" + soundResId)
                    : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(soundUri);
        }
        return builder.build();
    }

    public void sendNotification(String text, boolean sound, int soundResId) {
        // Every call uses the same id, so a new text replaces the previous generic notification
        // instead of adding another.
        getNotificationManager().notify(AppConstants.NOTIFICATION_ID_GENERIC,
                prepareNotification(text, sound, soundResId, AppConstants.NOTIFICATION_ID_GENERIC));
    }

    /**
     * Schedules the bracelet sync reminders (NotificationPublisher): the sleep reminder at the
     * configured sleep time and the activity reminder at the configured activity time, each at its
     * next time and a day later. Rescheduling replaces the alarms already set.
     */
    public void scheduleBraceletSyncReminderNotifications() {
        // Times are minutes from midnight, as scheduleNotification reads them. The defaults apply
        // when no user is loaded or a setting is missing.
        int sleepTime = AppConstants.CONFIG_BRACELET_SYNC_REMINDERS_SLEEP_TIME_DEFAULT_VALUE;
        int activityTime = AppConstants.CONFIG_BRACELET_SYNC_REMINDERS_ACTIVITY_TIME_DEFAULT_VALUE;
        if (userData != null) {
            DGSettingList settings = userData.getSettingList();
            Integer sleep = settings.getIntSetting(AppConstants.CONFIG_BRACELET_SYNC_REMINDERS_SLEEP_TIME);
            Integer activity = settings.getIntSetting(AppConstants.CONFIG_BRACELET_SYNC_REMINDERS_ACTIVITY_TIME);
            if (sleep != null) sleepTime = sleep;
            if (activity != null) activityTime = activity;
        }
        String sleepText = getString(R.string.bracelet_sync_reminder_sleep);
        String activityText = getString(R.string.bracelet_sync_reminder_activity);
        // Four distinct ids give four alarms: the next occurrence and the one after it for each
        // reminder.
        scheduleNotification(AppConstants.NOTIFICATION_ID_BRACELET_SLEEP_REMINDER, sleepText, sleepTime, 0);
        scheduleNotification(AppConstants.NOTIFICATION_ID_BRACELET_SLEEP_REMINDER_SECOND_DAY, sleepText, sleepTime, 1);
        scheduleNotification(AppConstants.NOTIFICATION_ID_BRACELET_ACTIVITY_REMINDER, activityText, activityTime, 0);
        scheduleNotification(AppConstants.NOTIFICATION_ID_BRACELET_ACTIVITY_REMINDER_SECOND_DAY, activityText, activityTime, 1);
    }

    private void scheduleNotification(int alarmId, String message, int minuteOfDay, int daysAhead) {
        Calendar when = Calendar.getInstance();
        // minuteOfDay is split into hour and minute, so 1350 becomes 22:30.
        when.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        when.set(Calendar.MINUTE, minuteOfDay % 60);
        when.set(Calendar.SECOND, 0);
        // A time already past today moves to tomorrow. daysAhead is added after that, so 1 always
        // means the day after the next occurrence. For example, at 23:00 with a 22:30 reminder,
        // the next alarm is tomorrow at 22:30 and the second one is the day after.
        if (when.getTimeInMillis() <= System.currentTimeMillis()) {
            when.add(Calendar.DAY_OF_YEAR, 1);
        }
        when.add(Calendar.DAY_OF_YEAR, daysAhead);
        Intent intent = new Intent(this, NotificationPublisher.class);
        intent.putExtra(AppConstants.INTENT_EXTRA_NOTIFICATION_ID, alarmId);
        intent.putExtra(AppConstants.INTENT_EXTRA_NOTIFICATION_MESSAGE, message);
        // The finished Notification travels as a Parcelable extra, with the default sound, so the
        // receiver can show it as it is.
        intent.putExtra(AppConstants.INTENT_EXTRA_NOTIFICATION_OBJECT, prepareNotification(message, true, -1, alarmId));
        // alarmId is the request code. Scheduling the same id again updates the extras and,
        // through set, replaces the time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // On API 19 and later, set is inexact, so the system may delay the alarm to batch it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pendingIntent);
    }

    /**
     * Sets the user's blood-pressure reminder (AlarmReceiver, with the extras it reads) at the
     * given time, or cancels it when when is null. The user id is the request code.
     */
    public void setTensiometerReminder(String token, String userName, int id, Calendar when) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("token", token);
        intent.putExtra("userName", userName);
        intent.putExtra("id", id);
        // The cancel path builds the same component and request code. Extras take no part in
        // PendingIntent matching, so cancel finds the PendingIntent the set path registered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (when != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    public boolean isUpdatingFirmware() {
        return updatingFirmware;
    }

    public void setIsUpdatingFirmware(boolean updatingFirmware) {
        this.updatingFirmware = updatingFirmware;
    }

    /**
     * The Google Fit client, built and connected when first asked for. It connects only when the
     * user is signed in to Google on the device.
     */
    public synchronized GoogleApiClient getGoogleApiClient() {
        if (googleApiClient == null) {
            // No APIs are added to the builder. connect is asynchronous, so the client is not yet
            // connected when this first call returns.
            googleApiClient = new GoogleApiClient.Builder(this).build();
            googleApiClient.connect();
        }
        return googleApiClient;
    }

    public boolean isConnectedGoogleApiClient() {
        // The first call also creates the client and starts connecting, so it returns false while
        // the connection is still pending.
        return getGoogleApiClient().isConnected();
    }
}
