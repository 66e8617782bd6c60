/*
 * Exercises the bracelet screen of MainActivity and the bracelet code behind it under Robolectric.
 * setUp stores a user with goals under a fixed token, selects device 2, grants location and
 * Bluetooth permissions, enables the adapter and location, and creates BluetoothLeService;
 * tearDown stops its scanning and destroys it. Tests feed the screen with broadcasts through send,
 * with records added to the database, or with a DGBleDeviceBraceletAT500 linked to a shadow GATT
 * by connectAt500. play injects that device's notifications and written inspects its writes.
 * Results are read from views, the database, recorded broadcasts and scheduled alarms.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.BraceletExerciseActivity;
import es.zenravia.daga.activities.BraceletTodayStatsActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.config.FragmentConfig;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.MyDevicesListener;
import es.zenravia.daga.utils.PreferenceUtil;

import static es.zenravia.daga.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.util.LinkedHashMap;
import es.zenravia.daga.widget.ChartView;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import org.robolectric.shadows.ShadowDialog;

/** The bracelet's screen (device 2) in the main screen, the bracelet played by its broadcasts, records and an AT500. */
@RunWith(RobolectricTestRunner.class)
public class BraceletTest {

    /**
     * Each user, record and setting these tests create is stored under this token.
     */
    private static final String TOKEN = "tok-bracelet";

    private DagaApplication app;
    /**
     * Created before each test so that broadcasts and bracelets find a running service; its
     * instance is also asked for connected devices.
     */
    private ServiceController<BluetoothLeService> service;
    /**
     * Set by connectAt500: the client linked to the bracelet, whose latest written bytes written
     * inspects.
     */
    private BluetoothGatt gatt;
    /**
     * Also set by connectAt500: the notifying characteristic that play fills with a value before
     * calling the GATT callback.
     */
    private BluetoothGattCharacteristic notify;

    /** Goals 10000 steps, 500 kcal; bracelet chosen, not the first visit; Bluetooth and location on. */
    @Before
    public void setUp() {
        app = DagaApplication.getInstance();
        DGUser user = new DGUser();
        user.setToken(TOKEN);
        user.setCms(170);
        user.setKg(70);
        user.getSettingList().setSettingValue(TOKEN, 2, "steps", "10000");
        user.getSettingList().setSettingValue(TOKEN, 2, "calories", "500");
        app.getDbManager().addUser(user);
        app.setUserData(user);
        app.setActualUser(user);
        PreferenceUtil.setDeviceSelected(app, 2);
        PreferenceUtil.setFirstTimeInBraceletScreen(false);
        // Granting these up front keeps permission requests out of the other tests; the permission
        // test denies them again itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH);
        shadowOf(adapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service exists before any activity is built.
        service = Robolectric.buildService(BluetoothLeService.class).create();
    }

    @After
    public void tearDown() {
        service.get().stopScanning(2);
        service.destroy();
    }

    @Test
    public void stepsRingsSyncSleepPageAndChartsFromBroadcastsAndRecords() throws Exception {
        // Two records of 2500 and 3500 steps add up to the 6000 the steps page must show once it
        // loads.
        steps(8, 2500, 100);
        steps(9, 3500, 150);
        long night = FragmentSleep.getNightStart(Calendar.getInstance()).getTimeInMillis();
        // The 120-minute record has deepness 1 and the 90-minute one deepness 2. The sleep page
        // later shows 2 h 00 min light, 1 h 30 min deep and 3 h 30 min in all.
        app.getDbManager().addRecord(sleep(night + 7 * 3600000L, 120, 1));
        app.getDbManager().addRecord(sleep(night + 8 * 3600000L, 90, 2));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("device_2") instanceof FragmentBracelet);
        ViewPager pager = (ViewPager) main.findViewById(R.id.bracelet_viewpager);
        // Three pages, opened on index 1, the steps page; index 0 is heart rate and index 2 is
        // sleep.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> "6000".equals(text(main, R.id.bracelet_activity_steps_text)));
        assertEquals("10000 steps", text(main, R.id.bracelet_activity_target_steps));

        // Live totals only ever raise the figures shown.
        send(new Intent("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS").putExtra("steps", 7000).putExtra("calories", 300.0).putExtra("distance", 7.0));
        send(new Intent("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS").putExtra("steps", 10).putExtra("calories", 1.0).putExtra("distance", 0.01));
        assertEquals("7000", text(main, R.id.bracelet_activity_steps_text));

        // A bracelet other than an AT500: sync icon, no sport button.
        send(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET").putExtra("status", 2).putExtra("deviceAddress", "AA:BB:CC:00:01:50"));
        // Status 2 for an address other than the one connectAt500 uses shows the sync icon but no
        // sport button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bracelet_activity_ic_synchronize).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bracelet_activity_summary_sport_button).getVisibility());
        main.findViewById(R.id.bracelet_activity_ic_synchronize).performClick();
        idle();
        // The steps page's sync sends start broadcasts asking for steps and then sleep.
        assertEquals(Arrays.asList("steps", "sleep"), bleStartActions());

        // Banner while the sync lasts, then today's records again.
        send(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vBraceletSync).getVisibility());
        // A record added during the sync is counted when END_SYNC reloads the day: 6000 + 2000 =
        // 8000.
        steps(10, 2000, 80);
        send(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC"));
        waitFor(() -> "8000".equals(text(main, R.id.bracelet_activity_steps_text)));
        // The banner hides after a delay, so the looper's clock is advanced by 1.6 s before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.GONE, main.findViewById(R.id.vBraceletSync).getVisibility());

        // Moon: the sleep page with last night's records.
        main.findViewById(R.id.bracelet_activity_summary_moon_button).performClick();
        // The moon button moves the pager to index 2 and titles the toolbar Sleep.
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Sleep", text(main, R.id.toolbar_title));
        waitFor(() -> "3 h 30 min".equals(text(main, R.id.sleep_total)));
        assertEquals("1 h 30 min", text(main, R.id.sleep_deep));
        assertEquals("2 h 00 min", text(main, R.id.sleep_light));

        // Heart-rate page: its sync asks for the heart rate.
        pager.setCurrentItem(0);
        idle();
        main.findViewById(R.id.bracelet_activity_ic_synchronize).performClick();
        idle();
        // Recorded broadcasts are not cleared within a test, so heartRate is appended after the
        // two earlier actions.
        assertEquals(Arrays.asList("steps", "sleep", "heartRate"), bleStartActions());

        main.findViewById(R.id.bracelet_activity_summary_charts_button).performClick();
        // The charts button starts BraceletTodayStatsActivity, which is built from that intent so
        // its title can be checked.
        Intent charts = shadowOf(main).getNextStartedActivity();
        assertEquals(BraceletTodayStatsActivity.class.getName(), charts.getComponent().getClassName());
        assertEquals("Bracelet statistics", text(Robolectric.buildActivity(BraceletTodayStatsActivity.class, charts).setup().get(), R.id.toolbar_title));
    }

    @Test
    public void firstVisitOffersTheSettings() {
        // Set back to true after setUp cleared it, so this MainActivity opens as a first visit.
        PreferenceUtil.setFirstTimeInBraceletScreen(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.configuration_dialog_message), shadowOf(dialog).getMessage().toString());
        // Accepting the offer puts FragmentConfig in the main container.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentConfig);
    }

    @Test
    public void at500MeasuresHeartRateRunsAnExerciseAndIsUnbound() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A DGBleDeviceBraceletAT500 connected after the screen is built still makes the sport
        // button visible.
        BluetoothDevice device = connectAt500();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bracelet_activity_summary_sport_button).getVisibility());

        // Heart-rate page: a measurement, stored and listed among the last ones.
        ((ViewPager) main.findViewById(R.id.bracelet_viewpager)).setCurrentItem(0);
        main.findViewById(R.id.bracelet_heart_rate_new_measurement_button).performClick();
        // The new-measurement button writes AT+HEART=1, and the AT+HEART:72 notification answers
        // it. The value is shown and stored as the newest record of the paginated query.
        waitFor(() -> written(gatt, "AT+HEART=1"));
        play(gatt, notify, "AT+HEART:72");
        assertEquals("72", text(main, R.id.bracelet_heart_rate_text));
        assertEquals(72, ((DGHeartRateRecord) app.getDbManager().readRecordsFromUserPaginated(TOKEN, 9, 10, 0).get(0)).getHeartRate());
        // After a status-3 broadcast for this device, the last-measurements list shows the one
        // stored row, and an AT+HEART=0 write follows.
        send(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET").putExtra("status", 3).putExtra("deviceAddress", device.getAddress()));
        final ListView last = (ListView) main.findViewById(R.id.bracelet_heart_rate_last_measurement_list);
        waitFor(() -> last.getAdapter() != null && last.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, last.getVisibility());
        waitFor(() -> written(gatt, "AT+HEART=0"));
        play(gatt, notify, "AT+HEART:OK");

        // Sport button: exercise mode on and off.
        main.findViewById(R.id.bracelet_activity_summary_sport_button).performClick();
        // The sport button starts BraceletExerciseActivity, which is built from the started
        // intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BraceletExerciseActivity.class.getName(), started.getComponent().getClassName());
        final Activity exercise = Robolectric.buildActivity(BraceletExerciseActivity.class, started).setup().get();
        exercise.findViewById(R.id.exercise_button).performClick();
        // The exercise button writes AT+RUN=1, and the OK reply switches the status to running.
        waitFor(() -> written(gatt, "AT+RUN=1"));
        play(gatt, notify, "AT+RUN:OK");
        assertEquals(exercise.getString(R.string.exercise_status_running), text(exercise, R.id.exercise_status));
        play(gatt, notify, "NT+TOPACE:2000");
        play(gatt, notify, "NT+HEART:120");
        assertEquals("2000", text(exercise, R.id.exercise_steps));
        assertEquals("120", text(exercise, R.id.exercise_heart_rate));
        assertEquals("2.21", text(exercise, R.id.exercise_distance)); // running stride of 170 cm
        assertEquals("160", text(exercise, R.id.exercise_calories));
        // A second press writes AT+RUN=0, and the button returns to its start label.
        exercise.findViewById(R.id.exercise_button).performClick();
        waitFor(() -> written(gatt, "AT+RUN=0"));
        assertEquals(exercise.getString(R.string.exercise_start), text(exercise, R.id.exercise_button));

        // Bluetooth icon while connected: unbind.
        PreferenceUtil.setBraceletAddress(app, device.getAddress());
        // With the address remembered and the link up, the Bluetooth icon disconnects, clears the
        // remembered address and hides the sync icon.
        main.findViewById(R.id.bracelet_activity_ic_bluetooth).performClick();
        idle();
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals("", PreferenceUtil.getBraceletAddress(app));
        assertEquals(View.GONE, main.findViewById(R.id.bracelet_activity_ic_synchronize).getVisibility());
    }

    @Test
    public void findButtonShownWhileAnAt500IsConnectedRingsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View find = main.findViewById(R.id.bracelet_activity_find_button);
        // Find stays hidden until a DGBleDeviceBraceletAT500 connects.
        assertEquals(View.GONE, find.getVisibility());
        BluetoothDevice device = connectAt500();
        assertEquals(View.VISIBLE, find.getVisibility());
        // Leaving the screen and coming back while it stays connected: Find and sport shown at once.
        main.findViewById(R.id.main_menuChangeDevice).performClick();
        // Picking the bracelet again rebuilds its screen, so find is looked up anew.
        main.findViewById(R.id.llDeviceSelectionBraceleteButton).performClick();
        idle();
        find = main.findViewById(R.id.bracelet_activity_find_button);
        assertEquals(View.VISIBLE, find.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bracelet_activity_summary_sport_button).getVisibility());
        find.performClick();
        // The Find button writes AT+FINDBT, and a status-0 broadcast for the same address hides it
        // again.
        waitFor(() -> written(gatt, "AT+FINDBT"));
        send(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET").putExtra("status", 0).putExtra("deviceAddress", device.getAddress()));
        assertEquals(View.GONE, find.getVisibility());
    }

    @Test
    public void at500StepSampleIsStoredInItsHalfHourSlot() throws Exception {
        connectAt500();
        // The bracelet counts seconds from 40 years back, less the zone's offset; a step sample
        // is dated 35 s before its stamp: 18:25:10 today.
        Calendar stamp = Calendar.getInstance();
        stamp.set(Calendar.HOUR_OF_DAY, 18);
        stamp.set(Calendar.MINUTE, 25);
        stamp.set(Calendar.SECOND, 45);
        stamp.set(Calendar.MILLISECOND, 0);
        Calendar back = (Calendar) stamp.clone();
        back.add(Calendar.YEAR, -40);
        // getOffset is taken at the instant 40 years back, so the offset in force then, summer
        // time included, goes into t. The seconds count fits in an int.
        int t = (int) ((back.getTimeInMillis() + back.getTimeZone().getOffset(back.getTimeInMillis())) / 1000);
        // One page of activity data (type 0, one 6-byte record of 120 steps), its header split as
        // 20-byte notifications split it.
        play(gatt, notify, "AT+DATA:0,6,6,1,1,0,".getBytes());
        play(gatt, notify, "0");
        // t is sent big-endian, highest byte first, by the four shifts; each (byte) cast keeps
        // only its low 8 bits.
        play(gatt, notify, new byte[]{(byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t, 0, 120});

        waitFor(() -> !app.getDbManager().readRecordsFromUserPaginated(TOKEN, 2, 10, 0).isEmpty());
        DGStepsRecord stored = (DGStepsRecord) app.getDbManager().readRecordsFromUserPaginated(TOKEN, 2, 10, 0).get(0);
        assertEquals(120, stored.getSteps());
        // The expected date keeps hour 18 with minute 0 and second 10: the 18:25:10 sample is
        // filed in the half-hour slot starting at 18:00, with its seconds kept.
        stamp.set(Calendar.MINUTE, 0);
        stamp.set(Calendar.SECOND, 10);
        assertEquals(stamp.getTimeInMillis(), stored.getDate());
    }

    @Test
    public void at500HeartRateSampleStoresItsHeartRateNotTheBloodOxygen() throws Exception {
        connectAt500();
        // One page of heart-rate data (type 7): a sample of blood oxygen 97 and 130 bpm.
        play(gatt, notify, "AT+DATA:7,6,6,1,1,0,".getBytes());
        play(gatt, notify, "0");
        play(gatt, notify, new byte[]{0x20, 0, 0, 0, 97, (byte) 130});
        waitFor(() -> !app.getDbManager().readRecordsFromUserPaginated(TOKEN, 9, 10, 0).isEmpty());
        // 130 is above 127, so (byte) 130 is -126 as a signed byte; the stored 130 requires the
        // byte to be read as unsigned.
        assertEquals(130, ((DGHeartRateRecord) app.getDbManager().readRecordsFromUserPaginated(TOKEN, 9, 10, 0).get(0)).getHeartRate());
    }

    @Test
    public void rememberedBraceletNotFoundIsForgottenOnRequest() throws Exception {
        // A remembered address that no scan will find.
        PreferenceUtil.setBraceletAddress(app, "AA:BB:CC:00:09:09");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With an address remembered, the icon first asks to enable Bluetooth; answering RESULT_OK
        // starts the search for it.
        main.findViewById(R.id.bracelet_activity_ic_bluetooth).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        idle();

        // Scan period over without it: offer to look for another one.
        final String notFound = main.getString(R.string.usual_device_not_found);
        // Each poll advances the main looper's clock by five seconds so that the scan period can
        // run out, then looks for the not-found dialog by its message.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && shadowOf(d).getMessage() != null && notFound.equals(shadowOf(d).getMessage().toString());
        });
        // Accepting forgets the address and asks to enable Bluetooth again, to search for another
        // bracelet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", PreferenceUtil.getBraceletAddress(app));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void eachSyncReminderIsSetOnce() {
        // 00:00 has passed today: the sleep reminder's next time is tomorrow.
        app.getUserData().getSettingList().setSettingValue(TOKEN, 2, AppConstants.CONFIG_BRACELET_SYNC_REMINDERS_SLEEP_TIME, "0");
        app.scheduleBraceletSyncReminderNotifications();
        // A set of minutes merges alarms that ring in the same minute, so the count checks
        // distinct ring times rather than the number of alarms.
        Set<Long> times = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            times.add(alarm.triggerAtTime / 60000);   // the minute it rings
        }
        assertEquals(4, times.size());   // sleep and activity, each at its next time and a day later
    }

    /**
     * Stores a steps record for today at the given hour and minute 0, with distance steps / 1000;
     * for example, 2500 steps give 2.5.
     */
    private void steps(int hour, int steps, double kcal) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, 0);
        DGStepsRecord record = new DGStepsRecord();
        record.setUser(TOKEN);
        record.setDate(date.getTimeInMillis());
        record.setSteps(steps);
        record.setCalories(kcal);
        record.setDistance(steps / 1000.0);
        app.getDbManager().addRecord(record);
    }

    /**
     * Builds, without storing, a sleep record for the token with the given date, minutes and
     * deepness.
     */
    private static DGSleepRecord sleep(long date, int minutes, int deepness) {
        DGSleepRecord record = new DGSleepRecord();
        record.setUser(TOKEN);
        record.setDate(date);
        record.setDuration(minutes);
        record.setDeepness(deepness);
        return record;
    }

    /** An AT500 without notification descriptor: connected (2), its setup queue never starts. */
    private BluetoothDevice connectAt500() {
        BluetoothDevice device = adapter().getRemoteDevice("AA:BB:CC:00:05:00");
        BluetoothGattService purifit = new BluetoothGattService(UUID.fromString("0000190a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        purifit.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00000001-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Kept in notify so that play can set values on it.
        notify = new BluetoothGattCharacteristic(UUID.fromString("00000002-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        purifit.addCharacteristic(notify);
        // Each connection to this device discovers this service with both characteristics.
        shadowOf(device).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(purifit));
        DGBleDeviceBraceletAT500 at500 = new DGBleDeviceBraceletAT500(device);
        at500.setCustomObjectListener(new MyDevicesListener());
        at500.connectGatt(app, true);
        gatt = at500.getBluetoothGatt();
        // Connecting and then idling lets the connection callbacks run before the caller
        // continues.
        gatt.connect();
        idle();
        return device;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Collects, in order, the action extra of every es.zenravia.daga.ble.start broadcast the app
     * has sent so far; the list grows within a test.
     */
    private List<String> bleStartActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("es.zenravia.daga.ble.start".equals(intent.getAction())) {
                actions.add(intent.getStringExtra("action"));
            }
        }
        return actions;
    }

    /**
     * Sends through the application and idles, so receivers have run before the next assertion.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The bracelet notifies this line. */
    private static void play(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String line) {
        // Appends CR LF before sending the bytes; for example, AT+HEART:72 becomes 13 bytes.
        play(gatt, characteristic, (line + "\r\n").getBytes());
    }

    private static void play(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Sets the value and then calls the connection's callback directly, as a notification
        // would, idling so that any posted work runs.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    private static boolean written(BluetoothGatt gatt, String command) {
        // Only the latest write is seen, and only its start is compared, so a longer line starting
        // with the command matches. A write already followed by another is missed, so callers
        // poll.
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes != null && new String(bytes).startsWith(command);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothIconAsksForForegroundLocationAloneAndScansOnceAllIsGranted() throws Exception {
        String[] foreground = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Background location is denied along with both foreground permissions, so the icon has to
        // ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bracelet_activity_ic_bluetooth).performClick();
        // The enable-Bluetooth request is answered OK so that the flow moves on to the permission
        // request.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        // Android 11 and later ignore a request that mixes background and foreground location.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(foreground), Arrays.asList(asked.requestedPermissions));
        // One of them denied: no scan, and the icon can be tapped again.
        main.onRequestPermissionsResult(asked.requestCode, foreground, new int[]{0, PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(main.findViewById(R.id.bracelet_activity_ic_bluetooth).isClickable());
        // Both permissions are now granted in the shadow and reported granted, after which the
        // scan must start.
        shadowOf(app).grantPermissions(foreground);
        main.onRequestPermissionsResult(asked.requestCode, foreground, new int[]{0, 0});
        // The scan starts on the service's connect thread.
        waitFor(() -> !shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void pagesWhoseViewsAreMadeAgainHandleEachBroadcastOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Detaching and attaching the heart-rate and steps pages recreates their views. Each page
        // must still act once per broadcast, so the list holds heartRate once, then steps and
        // sleep, with no repeats.
        androidx.fragment.app.FragmentManager pages = main.getSupportFragmentManager().findFragmentByTag("device_2").getChildFragmentManager();
        for (androidx.fragment.app.Fragment page : pages.getFragments()) {
            if (page instanceof FragmentHeartRate || page instanceof FragmentSteps) {
                pages.beginTransaction().detach(page).commitNow();
                pages.beginTransaction().attach(page).commitNow();
            }
        }
        send(new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_HEART_RATE"));
        send(new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA"));
        assertEquals(Arrays.asList("heartRate", "steps", "sleep"), bleStartActions());
    }

    @Test
    public void stepsShownWhileNoUserDataIsLoaded() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // User data is cleared after the screen is built, and the steps broadcast must still be
        // shown.
        app.setUserData(null);
        send(new Intent("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS").putExtra("steps", 7000).putExtra("calories", 300.0).putExtra("distance", 7.0));
        assertEquals("7000", text(main, R.id.bracelet_activity_steps_text));
    }

    @Test
    public void at500CommandsReachTheBraceletWholeAfterARefusedWrite() {
        connectAt500();
        // The service lists the bracelet that connectAt500 linked under its address.
        DGBleDeviceBraceletAT500 at500 = (DGBleDeviceBraceletAT500) service.get().getConnectedDeviceByAddr("AA:BB:CC:00:05:00");
        // The original callback is kept to acknowledge writes by hand, while the one installed
        // below only records each packet's text.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // The bracelet takes each packet now and acknowledges it below.
        final List<String> packets = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                packets.add(new String(c.getValue()));
            }
        });
        // A write the platform refuses gets no callback; the commands after it still go out.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        at500.sendTestInstruction();
        // Writes succeed from here on.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Two commands of two packets each, the second queued while the first is in flight.
        at500.sendDisableAlarm(1);
        at500.sendDisableAlarm(2);
        // packets.size() is read on each pass, and each acknowledgement lets the next queued
        // packet out, which grows the list. With four packets, the loop acknowledges four times.
        for (int i = 0; i < packets.size(); i++) {
            callback.onCharacteristicWrite(gatt, null, BluetoothGatt.GATT_SUCCESS);
        }
        // The refused test instruction is absent, and both alarm commands arrive whole and in
        // order.
        assertEquals("AT+ALARM=0,00,00000000,0000\r\nAT+ALARM2=0,00,00000000,0000\r\n", String.join("", packets));
    }

    @Test
    public void at500WinterSampleKeepsItsHourInAZoneWithSummerTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one with summer time and restored in finally, so other
        // tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            connectAt500();
            // A heart-rate sample taken on 15 January at 10:00 on the bracelet's clock.
            Calendar clock = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            clock.clear();
            clock.set(1985, Calendar.JANUARY, 15, 10, 0);
            // The bracelet's clock reading is taken as UTC seconds, so no zone offset enters t.
            int t = (int) (clock.getTimeInMillis() / 1000);
            play(gatt, notify, "AT+DATA:7,6,6,1,1,0,".getBytes());
            play(gatt, notify, "0");
            play(gatt, notify, new byte[]{(byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t, 97, 70});
            waitFor(() -> !app.getDbManager().readRecordsFromUserPaginated(TOKEN, 9, 10, 0).isEmpty());
            Calendar taken = Calendar.getInstance();
            taken.clear();
            // The record must carry the same wall-clock hour in the default zone 40 years later,
            // with no summer-time hour added.
            taken.set(2025, Calendar.JANUARY, 15, 10, 0);
            assertEquals(taken.getTimeInMillis(), ((DGHeartRateRecord) app.getDbManager().readRecordsFromUserPaginated(TOKEN, 9, 10, 0).get(0)).getDate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void chartFillsGapsWhenAskedAndPlacesASingleValue() {
        ChartView chart = new ChartView(Robolectric.buildActivity(BraceletTodayStatsActivity.class).setup().get());
        LinkedHashMap<String, Double> steps = new LinkedHashMap<String, Double>();
        steps.put("08:00", 10d);
        steps.put("09:00", 0d);
        steps.put("10:00", 0d);
        steps.put("11:00", 40d);
        // With true, the zeros between 10 and 40 are filled in place along a straight line, 10,
        // 20, 30, 40, so the map passed in changes.
        chart.setPoints(steps, null, true);
        assertEquals(Arrays.asList(10d, 20d, 30d, 40d), new ArrayList<Double>(steps.values()));

        LinkedHashMap<String, Double> one = new LinkedHashMap<String, Double>();
        one.put("08:00", 50d);
        // A single point without gap filling must still be drawn once laid out and painted at 400
        // × 300.
        chart.setPoints(one, null, false);
        chart.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        float labelX = Float.NaN;
        // The x of the last matching text event is kept; NaN means the 08:00 label was never
        // drawn.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            if ("08:00".equals(shadowOf(canvas).getDrawnTextEvent(i).text)) {
                labelX = shadowOf(canvas).getDrawnTextEvent(i).x;
            }
        }
        assertFalse(Float.isNaN(labelX));
    }
}
