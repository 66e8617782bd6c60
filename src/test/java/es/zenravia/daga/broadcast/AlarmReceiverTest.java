/*
 * Tests that a boot broadcast to AlarmReceiver catches up on the reminder alarm stored for one
 * user. The helper stores a user with reminder settings and backdates that user's alarm, then each
 * test fires the receiver and checks the database, the started service or the AlarmManager shadow.
 * All database access goes through the application's shared DBManager.
 */
package es.zenravia.daga.broadcast;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final DagaApplication app = DagaApplication.getInstance();
    private final DBManager db = app.getDbManager();
    /**
     * The same instance is later read for its id when looking up the reminder notification.
     */
    private final DGUser user = new DGUser();

    /** Ana, the main user (local id 1), alerts on every 3 days; her last reminder was daysAgo days ago. */
    private Calendar anaRemindedDaysAgo(int daysAgo) {
        user.setToken("token-ana");
        user.setNickName("ana@example.com");
        user.setName("Ana");
        user.getSettingList().setSettingValue("token-ana", 1, "maxDays", "3");
        user.getSettingList().setSettingValue("token-ana", 1, "maxAlarms", "5");
        user.getSettingList().setSettingValue("token-ana", 1, "alertsEnabled_tensiometer", "true");
        db.addUser(user);
        // Creates the alarm row for the token first; updateAlarm then moves its date back.
        db.addAlarm("token-ana");
        Calendar lastReminder = Calendar.getInstance();
        lastReminder.add(Calendar.DAY_OF_YEAR, -daysAgo);
        db.updateAlarm("token-ana", 1, lastReminder);
        return lastReminder;
    }

    @Test
    public void atBootAMissedReminderIsCountedAndTheServiceRunsInTheForeground() {
        Calendar lastReminder = anaRemindedDaysAgo(5);

        // at boot no profile is selected yet
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Five days since the last reminder less the three-day maxDays interval gives the expected
        // 2.
        assertEquals(2, db.readAlarmDaysByToken("token-ana"));
        // The stored alarm date is moved forward past the backdated reminder.
        assertTrue(db.readAlarmDateByToken("token-ana") > lastReminder.getTimeInMillis());

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra(AppConstants.INTENT_EXTRA_START_FOREGROUND, false));
        // The service is built from the very intent the receiver sent, so onStartCommand sees the
        // foreground extra.
        ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class, start).create().startCommand(0, 1);
        try {
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals(AppConstants.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
            // the service's own notification does not replace the reminder
            assertEquals(app.getString(R.string.tensiometer_reminder), shadowOf(shadowOf(app.getNotificationManager())
                    .getNotification(AppConstants.NOTIFICATION_TAG_TENSIOMETER_REMINDER, user.getId())).getContentText());
        } finally {
            // Destroyed in finally so a failed assertion does not leave the service running.
            service.destroy();
        }
    }

    @Test
    public void atBootAReminderNotYetDueIsSetAgainAtItsDueDate() {
        // One day after the reminder, with maxDays 3, the next one is still two days away.
        Calendar due = anaRemindedDaysAgo(1);
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        due.add(Calendar.DAY_OF_YEAR, 3);
        // The trigger time must equal the last reminder plus three days to the millisecond.
        assertEquals(due.getTimeInMillis(), shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);
    }
}
