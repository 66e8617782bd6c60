/*
 * Drives the settings screen of MainActivity from end to end under Robolectric. Before each test,
 * setUp starts the REST server with StandIn.start(), registers an account through RESTManager,
 * stores the returned user in the database and the application, and opens the settings from the
 * main menu; tearDown stops the server afterwards. Tests act only through clicks, dialogs and the
 * save menu item. They then check what the save produced in the database via db(), in the server's
 * account config, and in alarms and notifications. Work posted to the main looper is awaited with
 * waitFor, which idles the looper and polls a condition.
 */
package es.zenravia.daga.fragments.config;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.StandIn;
import es.zenravia.daga.restserver.RestServer;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.MyDevicesListener;
import es.zenravia.daga.service.RESTManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (issue 4, job 2) opened from the main screen, saved to the DB and the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FragmentConfigTest {

    /**
     * The account registered in setUp; the login test types it in again, and the server's stored
     * config is looked up under it.
     */
    private static final String MAIL = "ana@example.com";

    /**
     * Holds the accounts whose config the save sends; it is read back through
     * account(MAIL).config.
     */
    private RestServer server;
    /**
     * The registered user as stored by addUser; its token keys the database reads made after each
     * save.
     */
    private DGUser user;
    /**
     * Replaced in the login test by the activity started after logging in, so text and row then
     * read from the new screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Started first, because the registration on the next line goes through RESTManager.
        server = StandIn.start();
        DGUser registered = (DGUser) RESTManager.wsRegister(MAIL, "secret1", "Ana", "Gil", 631152000000L, false, 165, 60).getObject();
        user = db().addUser(registered);
        // Both the user data and the actual user point at the same object; the sub-user test later
        // changes only the actual user.
        DagaApplication.getInstance().setUserData(user);
        DagaApplication.getInstance().setActualUser(user);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test begins on the settings screen opened from this menu entry.
        main.findViewById(R.id.main_menuConfig).performClick();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void changedThresholdAlertsAndContactsAreSavedToTheDatabaseAndTheServer() throws Exception {
        // Clicking the switch's layout turns alerts on. The first test reads this back as
        // alertsEnabled_tensiometer in the database and as alertsEnabled on the server.
        main.findViewById(R.id.lLayoutConfigAlertSwitch).performClick();
        main.findViewById(R.id.txtConfigMaxSys).performClick();
        // The threshold field opens a dialog whose view is set to 160 by the reflective call
        // below, rather than by a public setter.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // the user turns the wheel to 160
        ReflectionHelpers.callInstanceMethod(shadowOf(picker).getView(), "setValueInternal",
                ClassParameter.from(int.class, 160), ClassParameter.from(boolean.class, true));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("160", text(R.id.txtConfigMaxSys));

        // Two contacts are added so that removing one and editing the other can both be checked;
        // the list fills later, so its size is polled with waitFor.
        addContact("Luis", "luis@example.com");
        addContact("Eva", "eva@example.com");
        waitFor(() -> contactRows() == 2);
        // row() turns the adapter position into a child index of the rows laid out, so position 0
        // is the first contact added while the list is not scrolled.
        row(0, R.id.itemContact_remove).performClick();   // Luis
        // Removal asks for confirmation, and only its positive button deletes the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> contactRows() == 1);
        row(0, R.id.itemContact_edit).performClick();     // Eva
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(edit).getView()).getChildAt(1)).setText("eva.gil@example.com");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "eva.gil@example.com".equals(((TextView) row(0, R.id.itemContact_email)).getText().toString()));

        // Nothing is looked up in storage before this save; the confirmation toast marks its end,
        // after which the database and the server are read.
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        waitFor(() -> main.getString(R.string.configuration_saved).equals(ShadowToast.getTextOfLatestToast()));

        DGUser stored = db().getUserByToken(user.getToken());
        assertEquals(160, stored.getSettingList().getIntSetting("maxSystolic").intValue());
        assertTrue(stored.getSettingList().getBooleanSetting("alertsEnabled_tensiometer"));
        // Only the edited contact that is left may be stored, and it must carry its new email.
        List<DGContact> contacts = stored.getContactsForDevice(1);
        assertEquals(1, contacts.size());
        assertEquals("eva.gil@example.com", contacts.get(0).getEmail());
        // Turning alerts on and saving must have stored an alarm date, so the read must not give
        // -1.
        assertNotEquals(-1, db().readAlarmDateByToken(user.getToken()));

        Map<String, Object> config = server.account(MAIL).config;
        // The literal 160L boxes to Long; an Integer 160 would not equal the Long stored in the
        // config map, so the assertion would fail.
        assertEquals(160L, config.get("maxSystolic"));
        assertEquals(Boolean.TRUE, config.get("alertsEnabled"));
        // The contacts go to the server as a list of maps, each holding an email key.
        List<?> sent = (List<?>) config.get("contacts");
        assertEquals(1, sent.size());
        assertEquals("eva.gil@example.com", ((Map<?, ?>) sent.get(0)).get("email"));
    }

    @Test
    public void savedSettingsAreReloadedByAConnectedAt500() throws Exception {
        // The setting is changed on the user object the application holds, not through the screen;
        // the save must still push it to the connected bracelet.
        user.getSettingList().setSettingValue(user.getToken(), 2, "purifit_findPhone", "true");
        // The BLE service lives only for this test and is destroyed once the write has been seen.
        ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class).create();
        DagaApplication app = DagaApplication.getInstance();
        BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice("AA:BB:CC:00:05:00");
        BluetoothGattService purifit = new BluetoothGattService(UUID.fromString("0000190a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        purifit.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00000001-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Each GATT connection to this device discovers the service built above, with its single
        // writable characteristic.
        shadowOf(device).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(purifit));
        DGBleDeviceBraceletAT500 at500 = new DGBleDeviceBraceletAT500(device);
        at500.setCustomObjectListener(new MyDevicesListener());
        at500.connectGatt(app, true);
        // Later written bytes are read from this same client, so it must be connected.
        at500.getBluetoothGatt().connect();

        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        // Only the latest write is checked, so it must be exactly the find-phone command: the
        // saved true value arrives as =1, followed by CR LF.
        waitFor(() -> {
            byte[] written = shadowOf(at500.getBluetoothGatt()).getLatestWrittenBytes();
            return written != null && new String(written).equals("AT+FINDPHONE=1\r\n");
        });
        service.destroy();
    }

    @Test
    public void savedAlertsSetTheReminderThatIsShownAndSetAgainUntilTurnedOff() throws Exception {
        // With alerts turned on and saved, exactly one reminder alarm must be scheduled.
        main.findViewById(R.id.lLayoutConfigAlertSwitch).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        waitFor(() -> main.getString(R.string.configuration_saved).equals(ShadowToast.getTextOfLatestToast()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(sevenDaysAfter(db().readAlarmDateByToken(user.getToken())), alarm.triggerAtTime); // maxDays 7

        // Firing only queues the alarm's intent; idling the main looper lets the receiver run and
        // post the notification.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(main.getString(R.string.tensiometer_reminder),
                shadowOf(notifications.getNotification(AppConstants.NOTIFICATION_TAG_TENSIOMETER_REMINDER, user.getId())).getContentText());
        // After one firing, the stored days counter is 1. A new alarm seven days after the date
        // now stored replaces the old one, so one alarm stays scheduled.
        assertEquals(1, db().readAlarmDaysByToken(user.getToken()));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(sevenDaysAfter(db().readAlarmDateByToken(user.getToken())), alarms.getScheduledAlarms().get(0).triggerAtTime);

        // A second click turns alerts off; the save must cancel the alarm and remove the shown
        // notification.
        main.findViewById(R.id.lLayoutConfigAlertSwitch).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        waitFor(() -> alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(AppConstants.NOTIFICATION_TAG_TENSIOMETER_REMINDER, user.getId()));
    }

    @Test
    public void intervalsAndArmComeBackAfterALogoutAndALogin() throws Exception {
        addInterval(8, 10, 1);   // every 60 min
        // The right-arm button is chosen; after logging in again it must show the whitegrey text
        // colour checked at the end.
        main.findViewById(R.id.fragmentConfig_rightArmButton).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        waitFor(() -> main.getString(R.string.configuration_saved).equals(ShadowToast.getTextOfLatestToast()));

        // Logging out starts LoginActivity, which is built from that exact intent so it runs as
        // the app started it.
        main.findViewById(R.id.main_menuLogout).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.edtUserMail)).setText(MAIL);
        ((EditText) login.findViewById(R.id.edtPassword)).setText("secret1");
        // The login goes to the server, so the next started activity is polled for. MainActivity
        // is then rebuilt from it, and main is replaced so the checks read the new screen.
        login.findViewById(R.id.llLogIn).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.main_menuConfig).performClick();

        // The interval must come back from the stored settings: 08:00 to 10:00, with period 1
        // shown as the hour label.
        assertEquals(main.getString(R.string.tensiobracelet_interval_text, "08:00", "10:00", main.getString(R.string.label_hour)),
                text(R.id.fragmentConfig_tensiobracelet_interval1_value));
        assertEquals(main.getColor(R.color.whitegrey), ((TextView) main.findViewById(R.id.fragmentConfig_rightArmButton)).getCurrentTextColor());
    }

    @Test
    public void contactWithAnInvalidEmailIsRefused() throws Exception {
        // An email without an at sign must leave the dialog open with an error on its email field,
        // and no row is added.
        AlertDialog dialog = addContact("Luis", "luis-at-example");
        EditText email = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        assertEquals(main.getString(R.string.error_invalid_email), email.getError());
        assertTrue(dialog.isShowing());
        assertEquals(0, contactRows());
    }

    @Test
    public void overlappingIntervalsAreRefused() throws Exception {
        // The first interval, 10 to 12, makes slot 1 visible.
        addInterval(10, 12, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentConfig_tensiobracelet_interval1).getVisibility());

        addInterval(11, 13, 0);   // starts inside 10-12
        // Each refusal is an alert dialog whose message is compared, and slot 2 stays hidden.
        assertEquals(main.getString(R.string.intervals_overlap), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentConfig_tensiobracelet_interval2).getVisibility());

        addInterval(9, 14, 0);    // holds 10-12
        assertEquals(main.getString(R.string.intervals_overlap), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentConfig_tensiobracelet_interval2).getVisibility());

        addInterval(12, 13, 0);   // touching is allowed
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentConfig_tensiobracelet_interval2).getVisibility());

        // Deleting slot 1 moves the 12 to 13 interval up into it, shown with period 0 as 30
        // minutes, and slot 2 is hidden again.
        main.findViewById(R.id.fragmentConfig_tensiobracelet_interval1_delete).performClick();
        assertEquals(main.getString(R.string.tensiobracelet_interval_text, "12:00", "13:00", "30 " + main.getString(R.string.label_minutes)),
                text(R.id.fragmentConfig_tensiobracelet_interval1_value));
        assertEquals(View.GONE, main.findViewById(R.id.fragmentConfig_tensiobracelet_interval2).getVisibility());

        // Clicking slot 1 edits it. A start of 14 with an end of 13 is refused with
        // interval_incorrect, and slot 1 ends hidden.
        main.findViewById(R.id.fragmentConfig_tensiobracelet_interval1).performClick();
        pickInterval(14, 13, 0);  // ends before it starts
        assertEquals(main.getString(R.string.interval_incorrect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentConfig_tensiobracelet_interval1).getVisibility());
    }

    @Test
    public void subUserWithoutSettingsOpensTheSettings() throws Exception {
        DGUser child = new DGUser();
        child.setName("Leo");
        // The sub-user is created on the server under the logged-in token with only a name, so it
        // has no settings.
        DGUser sub = (DGUser) RESTManager.addSubuser(user.getToken(), child).getObject();
        DagaApplication.getInstance().setActualUser(sub);
        // showConfigScreen is called directly; the fragment found by the fragment_config tag must
        // be resumed, and viewMessureDisabled must be hidden.
        main.showConfigScreen();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragment_config").isResumed());
        assertEquals(View.GONE, main.findViewById(R.id.viewMessureDisabled).getVisibility());

        // alerts on with the days left empty
        main.findViewById(R.id.lLayoutConfigAlertSwitch).performClick();
        // The save must still finish with the confirmation toast, even though the days field was
        // left empty.
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        waitFor(() -> main.getString(R.string.configuration_saved).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMeasurementMovesTheReminderToMaxDaysAfterIt() throws Exception {
        // Alerts are saved first so that a reminder exists to be moved.
        main.findViewById(R.id.lLayoutConfigAlertSwitch).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        waitFor(() -> main.getString(R.string.configuration_saved).equals(ShadowToast.getTextOfLatestToast()));

        ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class).create();
        // Device 1's screen is selected before its results broadcast is sent.
        main.setScreenForSelectedDevice(1);
        // The sys, dia and pulse extras form one measurement; the receiver runs only once the main
        // looper is idled.
        main.sendBroadcast(new Intent("es.zenravia.daga.tensiometer.ACTION_RESULTS").putExtra("sys", 152).putExtra("dia", 96).putExtra("pulse", 71));
        shadowOf(Looper.getMainLooper()).idle();
        // The next alarm must fall seven days after the alarm date the measurement stored.
        assertEquals(sevenDaysAfter(db().readAlarmDateByToken(user.getToken())),
                shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);
        service.destroy();
    }

    /**
     * Fills the add-contact dialog, whose view holds the name at child 0 and the email at child 1,
     * then confirms. The dialog is returned so that a refused entry can be inspected.
     */
    private AlertDialog addContact(String name, String email) {
        main.findViewById(R.id.btnConfigAddContact).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Start, end (on the hour) and the period (0 = 30 min, 1 = 60 min...). */
    private void addInterval(int startHour, int endHour, int period) {
        // The interval add button has the id fragmentConfig_addContact; it opens the first time
        // picker.
        main.findViewById(R.id.fragmentConfig_addContact).performClick();
        pickInterval(startHour, endHour, period);
    }

    private void pickInterval(int startHour, int endHour, int period) {
        // Confirming the start time opens the end-time picker, so each pass takes the latest
        // dialog and idles the looper before the next one.
        for (int hour : new int[]{startHour, endHour}) {
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(hour, 0);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The period dialog follows the two pickers; period is passed as the wheel's index, not in
        // minutes.
        AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
        ReflectionHelpers.callInstanceMethod(shadowOf(periods).getView(), "setValueInternal",
                ClassParameter.from(int.class, period), ClassParameter.from(boolean.class, true));
        periods.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds seven calendar days in the default zone. This keeps the time of day across a
     * daylight-saving change, which adding 7 × 86400000 ms would not.
     */
    private static long sevenDaysAfter(long date) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(date);
        day.add(Calendar.DAY_OF_YEAR, 7);
        return day.getTimeInMillis();
    }

    private int contactRows() {
        // Counts the adapter's items, including rows not laid out.
        return ((ListView) main.findViewById(R.id.lvConfigEmails)).getAdapter().getCount();
    }

    private View row(int position, int id) {
        ListView list = (ListView) main.findViewById(R.id.lvConfigEmails);
        // ListView children are only the rows laid out, so the position is offset by the first
        // visible one; for example, position 0 with first visible 0 is child 0.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static DBManager db() {
        return DagaApplication.getInstance().getDbManager();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds in all. The main looper is idled
     * before each check so that posted work runs, and the sleep gives background threads time. The
     * test fails if the condition never holds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met");
    }
}
