package es.zenravia.daga.broadcast;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void atBootAMissedReminderIsCountedAndTheServiceRunsInTheForeground() {
        DagaApplication app = DagaApplication.getInstance();
        DBManager db = app.getDbManager();
        DGUser user = new DGUser();
        user.setToken("token-ana");
        user.setNickName("ana@example.com");
        user.setName("Ana");
        user.getSettingList().setSettingValue("token-ana", 1, "maxDays", "3");
        user.getSettingList().setSettingValue("token-ana", 1, "maxAlarms", "5");
        user.getSettingList().setSettingValue("token-ana", 1, "alertsEnabled_tensiometer", "true");
        db.addUser(user);
        db.addAlarm("token-ana");
        Calendar lastReminder = Calendar.getInstance();
        lastReminder.add(Calendar.DAY_OF_YEAR, -5);
        db.updateAlarm("token-ana", 1, lastReminder);

        // at boot no profile is selected yet
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(2, db.readAlarmDaysByToken("token-ana"));
        assertTrue(db.readAlarmDateByToken("token-ana") > lastReminder.getTimeInMillis());

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra(AppConstants.INTENT_EXTRA_START_FOREGROUND, false));
        ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class, start).create().startCommand(0, 1);
        try {
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals(AppConstants.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        } finally {
            service.destroy();
        }
    }
}
