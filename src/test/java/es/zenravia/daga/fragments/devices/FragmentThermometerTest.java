package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.StandIn;
import es.zenravia.daga.restserver.RestServer;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;

import static es.zenravia.daga.Waits.waitForAdvancingClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The thermometer's screen (device 5) in the main screen, the device played by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class FragmentThermometerTest {

    private RestServer server;
    private ServiceController<BluetoothLeService> service;
    private DagaApplication app;
    private DGUser user;
    private BluetoothAdapter adapter;

    /** A user alerted above 38 °C with sound, thermometer chosen, location on, Bluetooth off; the service. */
    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = DagaApplication.getInstance();
        // System.nanoTime() gives each test run its own account address. The returned DGUser
        // supplies the token that every later database call and setting uses.
        user = (DGUser) RESTManager.wsRegister("eva" + System.nanoTime() + "@example.com", "secret1", "Eva", "Ruiz", 631152000000L, false, 165, 60).getObject();
        // nothing in the app sets these two yet; without the limit every body reading crashes the screen
        user.getSettingList().setSettingValue(user.getToken(), 5, "config_thermometer_temp", "38");
        user.getSettingList().setSettingValue(user.getToken(), 5, "config_thermometer_sound", "true");
        app.getDbManager().addUser(user);
        app.setUserData(user);
        app.setActualUser(user);
        PreferenceUtil.setDeviceSelected(app, 5);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts off. The Fahrenheit test relies on this to see the activate-Bluetooth
        // panel, and the first test switches it on before opening the screen.
        shadowOf(adapter).setEnabled(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.buildService(BluetoothLeService.class).create();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.get().disconnectDevice(5); // no connected thermometer left for the next test
            service.get().stopScanning(5);
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void foundThermometerConnectsAndAFeverIsTintedStoredSentAndNotified() throws Exception {
        // A 36.2 °C reading stored earlier today is expected to appear as the minimum as soon as
        // the screen opens, before any new reading arrives.
        stored(36.2, "celsius");
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:00:05:05");
        shadowOf(device).setName("IRT-200");
        // The scan record carries the same name as the device, so the scan can match the
        // thermometer by its advertisement as well as by the device's name.
        byte[] advertised = {2, 0x01, 0x06, 8, 0x09, 'I', 'R', 'T', '-', '2', '0', '0'};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertised), -50, 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentThermometer);
        assertEquals("---", text(main, R.id.thermometer_temperature));
        assertEquals("Minimum 36.20 °C", text(main, R.id.thermometer_minTemp));

        // The screen asked the service for a thermometer: the one advertising gets a connection.
        waitForAdvancingClock(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // connect() on the shadow GATT reports the connection to the service's callback. The idle
        // then runs the posted work so the service registers the connected device.
        gatt.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // The id of the device's database row is taken from the service. It is sent with the
        // reading, so the saved record can be checked against the same id.
        int deviceId = BluetoothLeService.getInstance().getConnectedDeviceByAddr(device.getAddress()).getDbDeviceData().getId();

        measured(1, "celsius", 38.5, deviceId);
        TextView current = (TextView) main.findViewById(R.id.thermometer_temperature);
        assertEquals("38.50 °C", current.getText().toString());
        // 38.5 is above the 38 limit, so the number is tinted with the severe colour. The mild
        // case is in the next test.
        assertEquals(main.getResources().getColor(R.color.legend_severe), current.getCurrentTextColor());
        assertEquals("Maximum 38.50 °C", text(main, R.id.thermometer_maxTemp));
        assertEquals("Minimum 36.20 °C", text(main, R.id.thermometer_minTemp));
        assertEquals(main.getString(R.string.results_saved), ShadowToast.getTextOfLatestToast());

        List<DGThermometerRecord> today = today();
        assertEquals(2, today.size());
        // The query does not fix the order of the two records, so the 38.5 one is picked by its
        // value.
        DGThermometerRecord saved = today.get(0).getTemperature() == 38.5 ? today.get(0) : today.get(1);
        assertEquals("celsius", saved.getTemperatureUnit());
        assertEquals(deviceId, saved.getDeviceId());
        // The upload to the server is asynchronous, so the test waits until the server holds
        // exactly one measurement for this token.
        waitForAdvancingClock(() -> server.measurements(user.getToken()).size() == 1);
        assertTrue(((String) server.measurements(user.getToken()).get(0).get("value")).contains("38.5"));

        List<Notification> notifications = shadowOf(app.getNotificationManager()).getAllNotifications();
        // Exactly one notification is expected, because only the 38.5 reading crosses the limit
        // with sound enabled.
        assertEquals(1, notifications.size());
        assertEquals(main.getString(R.string.notification_thermometer_temperature), notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void fahrenheitReadingShowsInTheUsersUnitAndUnderTheLimitNotifiesNobody() {
        // The unit setting uses the spelling "farenheit". Readings and stored records use that
        // same string, so it must match exactly.
        user.getSettingList().setSettingValue(user.getToken(), 5, "config_thermometer_unit", "farenheit");
        stored(97.7, "farenheit"); // 36.5 °C
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bluetooth is still off from setUp, so the connection-error panel shows the
        // activate-Bluetooth text instead of a reading.
        assertEquals(View.VISIBLE, main.findViewById(R.id.thermometer_connectionErrorDialog).getVisibility());
        assertEquals(main.getString(R.string.activate_bluetooth_dialog), text(main, R.id.thermometer_connectionErrorDialog_text));
        assertEquals("Maximum 97.70 °F", text(main, R.id.thermometer_maxTemp));

        measured(2, "farenheit", 99.5, 3); // 37.5 °C from the ear
        TextView current = (TextView) main.findViewById(R.id.thermometer_temperature);
        assertEquals("99.50 °F", current.getText().toString());
        // 99.5 °F is 37.5 °C, which is under the 38 °C limit. The reading therefore gets the mild
        // colour and no notification follows.
        assertEquals(main.getResources().getColor(R.color.legend_mild), current.getCurrentTextColor());
        assertEquals("Maximum 99.50 °F", text(main, R.id.thermometer_maxTemp));
        assertEquals("Minimum 97.70 °F", text(main, R.id.thermometer_minTemp));
        List<DGThermometerRecord> today = today();
        assertEquals(2, today.size());
        assertTrue(today.get(0).getTemperature() == 99.5 || today.get(1).getTemperature() == 99.5);
        // The record stored by stored() also uses "farenheit", so either record can be checked for
        // the unit.
        assertEquals("farenheit", today.get(0).getTemperatureUnit());
        assertTrue(shadowOf(app.getNotificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void environmentReadingIsRefusedAndADeviceErrorIsToasted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Minimum ---", text(main, R.id.thermometer_minTemp));

        // A type-0 reading is refused. A toast asks the user to switch the device mode, and
        // nothing is shown or stored.
        measured(0, "celsius", 21.0, 3);
        assertEquals(main.getString(R.string.thermometer_change_object_mode), ShadowToast.getTextOfLatestToast());
        assertEquals("---", text(main, R.id.thermometer_temperature));
        assertTrue(today().isEmpty());

        // The error broadcast carries a string resource id. The screen toasts that same resource.
        app.sendBroadcast(new Intent("es.zenravia.daga.thermometer.MEASUREMENT_ERROR").putExtra("thermometerErrorCode", R.string.thermometer_error_high));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.thermometer_error_high), ShadowToast.getTextOfLatestToast());
    }

    /** A reading taken earlier today. */
    private void stored(double temperature, String unit) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        DGThermometerRecord record = new DGThermometerRecord();
        record.setUser(user.getToken());
        record.setTemperature(temperature);
        record.setTemperatureUnit(unit);
        // Math.max keeps the record inside today. Normally the record is one minute old. At
        // 00:00:30, one minute earlier falls before midnight, so midnight is used instead.
        record.setDate(Math.max(midnight.getTimeInMillis(), System.currentTimeMillis() - 60000));
        app.getDbManager().addRecord(record);
    }

    /** The broadcast the service sends for a thermometer reading. */
    private void measured(int type, String unit, double value, int deviceId) {
        app.sendBroadcast(new Intent("es.zenravia.daga.thermometer.MEASUREMENT_OK").putExtra("thermometerType", type)
                .putExtra("thermometerUnit", unit).putExtra("thermometerValue", value).putExtra("deviceId", deviceId));
        // Broadcast receivers run on the main looper, so it is idled before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private List<DGThermometerRecord> today() {
        Calendar from = Calendar.getInstance();
        // The range starts 24 hours back and ends now. It covers everything stored today, and also
        // a little of yesterday.
        from.add(Calendar.DAY_OF_YEAR, -1);
        return app.getDbManager().readRecordsFromUserBetweenDates(user.getToken(), 5, from, Calendar.getInstance());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
