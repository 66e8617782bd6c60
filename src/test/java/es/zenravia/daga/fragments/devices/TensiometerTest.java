package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.AndonTensiometerActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.ResultsActivity;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceStandard;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.StandIn;
import es.zenravia.daga.restserver.RestServer;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.MyDevicesListener;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.widget.CustomImageView;

import static es.zenravia.daga.Waits.waitForAdvancingClock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/** The blood-pressure meter's screen (device 1), its results screen and the Andon memory import. */
@RunWith(RobolectricTestRunner.class)
public class TensiometerTest {

    /**
     * D is the package prefix of the app's broadcast actions. ADDRESS is the meter's address,
     * shared by the status broadcasts and the fake device.
     */
    private static final String D = "es.zenravia.daga.", ADDRESS = "AA:BB:CC:00:01:01";
    private RestServer server;
    private DagaApplication app;
    private BluetoothAdapter adapter;
    private ServiceController<BluetoothLeService> service;
    /**
     * The controller is kept so the import test can pause and stop the main screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private String token;

    /** Ana logged in, the blood-pressure meter chosen, Bluetooth and location on, the main screen open. */
    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = DagaApplication.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RESTManager.wsRegister("ana@example.com", "secret1", "Ana", "Gil", 631152000000L, false, 165, 60);
        // The user that login returns, not the one from registration, is stored and made current.
        // Its token keys every record, alarm and server lookup.
        DGUser user = app.getDbManager().addUser((DGUser) RESTManager.wsLogin("ana@example.com", "secret1").getObject());
        app.setUserData(user);
        app.setActualUser(user);
        token = user.getToken();
        PreferenceUtil.setDeviceSelected(app, 1);
        service = Robolectric.buildService(BluetoothLeService.class).create();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.get().stopScanning(1);
            service.destroy();
        }
        server.stop();
    }

    @Test
    public void measurementIsStoredUploadedShownMailedAndReturned() throws Exception {
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentTensiometer);
        app.getDbManager().addAlarm(token);
        app.getDbManager().updateAlarm(token, 2, Calendar.getInstance());

        // the meter connects: the screen asks it to measure; the user presses power too
        status(2);
        // Status 2 means the meter is connected. On that status the screen asks the service to
        // start measuring.
        assertEquals("tensiometerStartMeasurement", last(D + "ble.start").getStringExtra("action"));
        main.findViewById(R.id.btnPower).performClick();
        // Pressing power sends another start request, which carries the meter's address.
        assertEquals(ADDRESS, last(D + "ble.start").getStringExtra("deviceAddress"));
        send(new Intent(D + "tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT"));
        assertNotNull(main.findViewById(R.id.imgPowerBack).getAnimation());
        send(new Intent(D + "BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER").putExtra("pulse", 125));
        // The gauge's percentage comes from the pulse extra. 125 is expected to give exactly 50,
        // with no tolerance.
        assertEquals(50f, ((CustomImageView) main.findViewById(R.id.imgColor)).getPercentage(), 0);

        send(new Intent(D + "tensiometer.ACTION_RESULTS").putExtra("sys", 152).putExtra("dia", 96)
                .putExtra("pulse", 71).putExtra("saved", false).putExtra("deviceId", 3));
        // When the results arrive, the screen asks the service to disconnect this meter.
        assertEquals(ADDRESS, last(D + "ble.disconnect").getStringExtra("deviceAddress"));
        // Only one record is expected, even though the result broadcast and the power press both
        // occurred.
        List<?> stored = app.getDbManager().readRecordsFromUserPaginated(token, 1, 10, 0);
        assertEquals(152, ((DGTensiometerRecord) stored.get(0)).getSystolic());
        assertEquals(1, stored.size());
        assertEquals(0, app.getDbManager().readAlarmDaysByToken(token));
        // The upload is asynchronous, so the test waits until the server has exactly one
        // measurement for the token.
        waitForAdvancingClock(() -> server.measurements(token).size() == 1);

        // The main screen starts ResultsActivity for a result. The test builds it from the started
        // intent, so it gets the same extras.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, started).setup().get();
        assertEquals("152", text(results, R.id.txtSys));
        assertEquals("71", text(results, R.id.txtPulse));
        results.findViewById(R.id.llSendData).performClick();
        // Send data mails the result. The test waits for the newest outbox message to contain the
        // systolic value.
        waitForAdvancingClock(() -> !server.outbox().isEmpty() && server.outbox().get(server.outbox().size() - 1).body.contains("152"));

        results.onBackPressed();
        assertTrue(results.isFinishing());
        // When the results screen returns RESULT_OK, the main screen sends the bracelet's return
        // command.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("tensiobraceletReturnCommand", last(D + "ble.start").getStringExtra("action"));
    }

    @Test
    public void braceletStaysConnectedAndIsSentBackToItsHomeScreen() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("BPW-300");
        // The fake bracelet offers a blood-pressure service with an indicate-capable measurement
        // characteristic, plus a second service with a writable characteristic for commands.
        BluetoothGattService bp = new BluetoothGattService(uuid(0x1810), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(bp, 0x2A35, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        BluetoothGattService control = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(control, 0xFFF1, BluetoothGattCharacteristic.PROPERTY_WRITE);
        offer(device, bp, control);
        // The bracelet is connected directly with the same listener the app uses, without going
        // through scanning.
        DGBleDeviceTensiometerBracelet bracelet = new DGBleDeviceTensiometerBracelet(device);
        bracelet.setCustomObjectListener(new MyDevicesListener());
        bracelet.connectGatt(app, true);
        BluetoothGatt gatt = bracelet.getBluetoothGatt();
        gatt.connect();
        idle();
        // Once connected, the power button is enabled.
        assertTrue(main.findViewById(R.id.btnPower).isEnabled());

        play(gatt, measurement, new byte[]{0x04, 120, 0, 80, 0, 93, 0, 70, 0}); // 120/80 mmHg, pulse 70
        idle();
        // Unlike the meter in the first test, the bracelet stays connected after a result, and no
        // disconnect broadcast is sent.
        assertTrue(shadowOf(gatt).isConnected());
        assertNull(last(D + "ble.disconnect"));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ResultsActivity.class.getName(), started.getComponent().getClassName());

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        // After the results screen returns, the bracelet is expected to receive the single byte
        // 0x02 on its control characteristic.
        waitForAdvancingClock(() -> Arrays.equals(new byte[]{0x02}, shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void resultsShowTheCategoryOfTheWorseValue() {
        // Each row holds systolic, diastolic, the expected category and its colour. The worse of
        // the two values decides the category. With 118/82, the diastolic value lifts it from
        // optimal to normal. With 150/111, the diastolic value gives crisis even though the
        // systolic value alone ranks lower.
        int[][] cases = {{118, 78, R.string.pressure_optimal, R.color.status_optimal}, {118, 82, R.string.pressure_normal, R.color.status_normal},
                {135, 70, R.string.pressure_prehyper, R.color.status_prehyper}, {120, 95, R.string.pressure_hyper1, R.color.status_hyper1},
                {165, 70, R.string.pressure_hyper2, R.color.status_hyper2}, {150, 111, R.string.pressure_hyper_crisis, R.color.status_hyperCrisis}};
        for (int[] c : cases) {
            ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, new Intent(app, ResultsActivity.class)
                    .putExtra("sys", c[0]).putExtra("dia", c[1]).putExtra("pulse", 60)).setup().get();
            // Tapping the heart image toasts the category name. The heart is tinted by multiplying
            // with the category colour.
            results.findViewById(R.id.rLayoutImage).performClick();
            assertEquals(app.getString(c[2]), ShadowToast.getTextOfLatestToast());
            assertEquals(new PorterDuffColorFilter(app.getColor(c[3]), PorterDuff.Mode.MULTIPLY),
                    ((ImageView) results.findViewById(R.id.imgHeart)).getDrawable().getColorFilter());
        }
    }

    @Test
    public void errorsAreShownAndALostLinkIsSearchedAgain() throws Exception {
        status(2);
        send(new Intent(D + "BROADCAST_ACTION_DATA_ERROR").putExtra("error", "Cuff too loose"));
        assertEquals("Cuff too loose", ShadowToast.getTextOfLatestToast());
        // A data error is toasted, but the link stays up, so power remains enabled.
        assertTrue(main.findViewById(R.id.btnPower).isEnabled());

        // Scanning is stopped first, so a scan that is active afterwards can only come from the
        // screen searching again after the lost link.
        service.get().stopScanning(1);
        // Status 0 is a lost link. It is toasted, power is disabled and a new scan is started.
        status(0);
        assertEquals(app.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.btnPower).isEnabled());
        waitForAdvancingClock(() -> !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        send(new Intent(D + "ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION").putExtra("deviceType", 1).putExtra("error", -8));
        // The connection error for device type 1 with code -8 is shown in an alert dialog whose
        // message mentions that Bluetooth is disabled.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(app.getString(R.string.bluetooth_disabled)));

        shadowOf(adapter).setEnabled(false);
        // The state-change broadcast makes the screen re-check the adapter. With it off, the
        // activate-Bluetooth panel is shown.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tensiometer_connectionErrorDialog).getVisibility());
        assertEquals(app.getString(R.string.activate_bluetooth_dialog), text(main, R.id.tensiometer_connectionErrorDialog_text));
    }

    @Test
    public void andonMemoryOfTheChosenUserIsImportedWithItsDatesOnce() throws Exception {
        main.findViewById(R.id.tensiometer_importAndonButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The main screen is paused and stopped, as it would be when the import screen takes the
        // foreground.
        controller.pause().stop();
        AndonTensiometerActivity andon = Robolectric.buildActivity(AndonTensiometerActivity.class, started).setup().get();

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("KN-550BT");
        BluetoothGattService bp = new BluetoothGattService(uuid(0x1810), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(bp, 0x2A35, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        offer(device, bp);
        // Choosing user 2 means the user-1 reading in the memory is skipped, so 2 of the 3
        // readings are imported.
        andon.findViewById(R.id.andon_rbUser2).performClick();
        importMemory(andon, device, measurement);
        assertEquals(app.getString(R.string.andon_imported, 2), text(andon, R.id.andon_txtStatus));
        List<?> stored = app.getDbManager().readRecordsFromUserPaginated(token, 1, 10, 0);
        assertEquals(2, stored.size());
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(2024, Calendar.MARCH, 5, 20, 40, 0);
        // The newest reading comes first in the paginated read. Its date is taken from the meter's
        // time stamp, not from the time of the import.
        assertEquals(date.getTimeInMillis(), ((DGTensiometerRecord) stored.get(0)).getDate());
        assertEquals(122, ((DGTensiometerRecord) stored.get(0)).getSystolic());
        waitForAdvancingClock(() -> server.measurements(token).size() == 2);

        // the same memory again: what is stored already is skipped
        importMemory(andon, device, measurement);
        // Readings already stored are recognised on a second import, so 0 are imported and no
        // upload follows.
        assertEquals(app.getString(R.string.andon_imported, 0), text(andon, R.id.andon_txtStatus));
        assertEquals(2, server.measurements(token).size());
    }

    /**
     * Import pressed; the meter advertises until the service connects to it, sends its memory (user 2
     * on 4 Mar 2024 08:15 and 5 Mar 20:40, user 1 in between) and hangs up.
     */
    private void importMemory(Activity andon, BluetoothDevice device, BluetoothGattCharacteristic measurement) throws Exception {
        // The number of earlier connections is recorded, so the new connection is found at that
        // index. On the second import, index 0 belongs to the first import's connection.
        int connections = shadowOf(device).getBluetoothGatts().size();
        ScanResult advertisement = new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{9, 0x09, 'K', 'N', '-', '5', '5', '0', 'B', 'T'}), -60, 0);
        andon.findViewById(R.id.andon_btnImport).performClick();
        // The scan may start only after the click has been handled. On each poll, the
        // advertisement is fed again to every registered scan callback until the service opens a
        // new connection.
        waitForAdvancingClock(() -> {
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
            return shadowOf(device).getBluetoothGatts().size() > connections;
        });
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(connections);
        gatt.connect();
        idle();
        assertEquals(app.getString(R.string.andon_reading), text(andon, R.id.andon_txtStatus));
        play(gatt, measurement, memory(2, 4, 8, 15, 131));
        play(gatt, measurement, memory(1, 4, 9, 0, 140));
        play(gatt, measurement, memory(2, 5, 20, 40, 122));
        // The meter hangs up after sending its memory. The disconnect is what the import screen is
        // expected to take as the end of the memory, before it reports the count.
        gatt.disconnect();
        idle();
    }

    /** A stored measurement of March 2024 (flags: time stamp, pulse, user). */
    private static byte[] memory(int user, int day, int hour, int minute, int sys) {
        // The parameters fill fixed positions: the systolic value goes in byte 1, day, hour and
        // minute follow the year and month bytes, and the user goes last. The cast keeps only the
        // low eight bits, so 131 is held as the bit pattern 0x83.
        return new byte[]{0x0e, (byte) sys, 0, 85, 0, 100, 0, (byte) 0xe8, 0x07, 3, (byte) day, (byte) hour, (byte) minute, 0, 66, 0, (byte) user};
    }

    private static UUID uuid(int uuid16) {
        // The 16-bit value is placed into the Bluetooth base UUID, so 0x1810 becomes
        // 00001810-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int uuid16, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid16), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Each characteristic gets the client configuration descriptor, which the app writes to
        // before it can receive indications or notifications.
        c.addDescriptor(new BluetoothGattDescriptor(DGBleDeviceStandard.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    private static void offer(BluetoothDevice device, final BluetoothGattService... services) {
        // The interceptor runs on every connection to the device. Each new GATT therefore
        // discovers the same services, which the import test needs for its second connection.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService s : services) shadowOf(gatt).addDiscoverableService(s);
        });
    }

    private static void play(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // Calling the app's own GATT callback stands in for the device sending a notification or
        // indication with this value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private void status(int status) {
        send(new Intent(D + "BROADCAST_ACTION_GATT_STATUS_TENSIOMETER").putExtra("status", status).putExtra("deviceAddress", ADDRESS));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled after every broadcast.
        idle();
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The search runs from newest to oldest, so the latest matching broadcast wins. It returns
        // null when none was sent, which the bracelet test relies on.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resultWithNoUserSignedInIsShownForTheAnonymousProfile() {
        // With no current user, the results broadcast still opens ResultsActivity, which shows the
        // anonymous profile name.
        app.setActualUser(null);
        send(new Intent(D + "tensiometer.ACTION_RESULTS").putExtra("sys", 130).putExtra("dia", 85)
                .putExtra("pulse", 70).putExtra("saved", false).putExtra("deviceId", 3));
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(app.getString(R.string.profile_anonymous), text(results, R.id.txtName));
        assertEquals("130", text(results, R.id.txtSys));
    }

    @Test
    public void pulseGaugeShowsItsWedgeAtTheFirstDraw() {
        send(new Intent(D + "BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER").putExtra("pulse", 125));
        CustomImageView gauge = (CustomImageView) main.findViewById(R.id.imgColor);
        // The gauge must already be laid out with a width. Otherwise the bitmap cannot be created
        // and there would be no draw to check.
        assertTrue(gauge.getWidth() > 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888));
        gauge.draw(canvas);
        // A path drawn on the first draw shows that the pulse wedge appears without waiting for a
        // redraw.
        assertTrue(shadowOf(canvas).hasDrawnPath());
    }

    @Test
    public void sendDataMailsTheDateShownAndWorksWithNobodyLoggedIn() throws Exception {
        Calendar taken = Calendar.getInstance();
        taken.clear();
        taken.set(2024, Calendar.MARCH, 5, 20, 40, 0);
        ResultsActivity stored = Robolectric.buildActivity(ResultsActivity.class, new Intent(app, ResultsActivity.class)
                .putExtra("sys", 131).putExtra("dia", 85).putExtra("pulse", 66).putExtra("date", taken.getTimeInMillis())).setup().get();
        // A "date" extra is shown formatted as day/month/year hours:minutes, and the same text
        // goes into the mail.
        assertEquals("05/03/2024 20:40", text(stored, R.id.txtDate));
        stored.findViewById(R.id.llSendData).performClick();
        waitForAdvancingClock(() -> !server.outbox().isEmpty() && server.outbox().get(server.outbox().size() - 1).body.contains("131"));
        assertTrue(server.outbox().get(server.outbox().size() - 1).body.contains("05/03/2024 20:40"));

        app.setActualUser(null);
        ResultsActivity anonymous = Robolectric.buildActivity(ResultsActivity.class, new Intent(app, ResultsActivity.class)
                .putExtra("sys", 120).putExtra("dia", 80).putExtra("pulse", 60)).setup().get();
        assertEquals(app.getString(R.string.profile_anonymous), text(anonymous, R.id.txtName));
        int toasts = ShadowToast.shownToastCount();
        anonymous.findViewById(R.id.llSendData).performClick();
        // With nobody logged in, send data only gives feedback by a toast. The screen stays open.
        waitForAdvancingClock(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(anonymous.isFinishing());
    }
}
