/*
 * Drives the oximeter screen of MainActivity end to end under Robolectric's shadows. setUp
 * registers a user on a RestServer, selects device 7, turns on Bluetooth and location, and gives a
 * shadow device a GATT service with one notifying characteristic. Each test opens the activity,
 * lets the screen's scan find the device through connect, feeds it three-packet frames through
 * frame, and presses save. Results are checked on the views, in what the server received and in
 * DBMeasurement rows counted by user token and pending flag. The helpers share controller, device
 * and server, so open must come before connect, frame or save, and close before a second open.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.StandIn;
import es.zenravia.daga.restserver.RestServer;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.models.db.DBMeasurement;

import static es.zenravia.daga.Waits.waitForAdvancingClock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * The oximeter screen (device 7) with a BLT_M70C played through Robolectric's Bluetooth shadows,
 * its sessions saved to the REST stand-in or kept pending in the DBMeasurement table.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentOximeterTest {

    /**
     * Set to null by a test that stops it, so tearDown stops it only once.
     */
    private RestServer server;
    private DagaApplication app;
    private String token;
    /**
     * Kept so tests can switch Bluetooth off and on and read the scanner's registered callbacks.
     */
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private ConnectivityManager cm;
    /**
     * The network info present at setUp, saved so a test can go offline with null and later
     * restore it.
     */
    private NetworkInfo online;
    /**
     * Reassigned by each open; close and text go through the latest one.
     */
    private ActivityController<MainActivity> controller;
    private ServiceController<BluetoothLeService> bluetoothService;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = DagaApplication.getInstance();
        // The registered user is stored locally and made current, so its token is what the screen
        // saves under and what rows and server lookups filter on.
        DGUser user = app.getDbManager().addUser((DGUser) RESTManager.wsRegister("eva@example.com", "secret1", "Eva", "Rey",
                631152000000L, false, 165, 60).getObject());
        app.setUserData(user);
        app.setActualUser(user);
        token = user.getToken();
        // Selecting device 7 makes MainActivity open the oximeter fragment, which open then looks
        // up in main_container.
        PreferenceUtil.setDeviceSelected(app, 7);

        // Fine location, an enabled adapter and enabled location are all set before the activity
        // starts, so the screen does not show its error overlay.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        online = cm.getActiveNetworkInfo();
        // The service MainActivity starts; the oximeter asks it whether it may scan.
        bluetoothService = Robolectric.buildService(BluetoothLeService.class).create();

        device = adapter.getRemoteDevice("AA:BB:CC:00:07:01");
        shadowOf(device).setName("BLT_M70C");
        // The service ffe0 carries one characteristic, ffe1, which only notifies, plus its 2902
        // descriptor that the client writes to turn notifications on.
        final BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic feed = new BluetoothGattCharacteristic(uuid("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        feed.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(feed);
        // The interceptor runs for every new connection, so each gatt the app opens, including one
        // made after a drop, can discover the same service.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
    }

    @After
    public void tearDown() {
        // Order matters: the server goes first, then the activity is closed with its callbacks
        // dropped, and the service is destroyed last.
        if (server != null) server.stop();
        if (controller != null) close();
        if (bluetoothService != null) bluetoothService.destroy();
    }

    @Test
    public void readingsAreShownAndTheSessionReachesTheServer() throws Exception {
        FragmentOximeter screen = open();
        BluetoothGatt gatt = connect(screen);

        // PI 5.7 %, SpO2 97 %, pulse 142 (a byte above 127), 16 breaths; then no PI, 95 %, no pulse, 18 breaths.
        frame(gatt, 57, 97, 142, 16, 40);
        // The queued descriptor read went out through PerformNextCommandEvent.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestReadBytes());
        // SpO2 97 and pulse 142 are shown as sent; 142 arrives as the signed byte -114, so the
        // screen must read it unsigned.
        assertEquals("97", text(R.id.tvPieValue));
        assertEquals("142", text(R.id.tvHeartValue));
        // The PI byte 57 is shown as 5%, that is 57 divided by 10 with the fraction dropped.
        assertEquals("5%", text(R.id.tvPiData));
        assertEquals("16", text(R.id.tvRpmData));
        // The last point of the wave chart's data set is the sample value the frame carried, 40.
        assertEquals(40f, screen.set.getYVals().get(screen.set.getEntryCount() - 1).getVal(), 0f);
        // The 0xff PI and 0x7f pulse of this frame are not counted, as the statistics below show.
        frame(gatt, 0xff, 95, 0x7f, 18, 30);
        assertEquals("95", text(R.id.tvPieValue));

        save();
        // The progress dialog is up while the save goes out and is gone once the success toast
        // appears.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForToast(R.string.data_saved_correctly);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(1, server.measurements(token).size());
        assertEquals(7, server.measurements(token).get(0).get("type"));
        // Readings of 0 (no reading) are left out of the statistics.
        JSONObject value = sent(0);
        // SpO2 is the average of 97 and 95, that is 96, with 95 as the minimum; pulse stays 142
        // and rpm is (16 + 18) / 2 = 17.
        assertEquals(96, value.getInt("spo2"));
        assertEquals(95, value.getInt("spo2Min"));
        assertEquals(142, value.getInt("lpm"));
        assertEquals(5, value.getInt("pi"));
        assertEquals(17, value.getInt("rpm"));
        assertEquals("BLT_M70C", value.getString("deviceName"));
        assertEquals("AA:BB:CC:00:07:01", value.getString("deviceAddress"));
        // A session sent successfully is still stored locally, but as a row that is not pending.
        assertEquals(1, rows(token, false));

        // Back in the foreground after a pause (which closed the link): a new scan starts.
        shadowOf(gatt).setGattCallback(null);
        controller.pause().resume();
        assertTrue(screen.started);
        // Resume registers exactly one scan callback, so the one from before the pause was
        // removed.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void sessionSavedOfflineIsSentWhenTheScreenOpensOnline() throws Exception {
        // No active network: the save skips the server and stores the session as pending.
        shadowOf(cm).setActiveNetworkInfo(null);
        FragmentOximeter screen = open();
        frame(connect(screen), 50, 98, 60, 14, 20);
        save();
        waitForToast(R.string.data_saved_correctly);
        assertEquals(1, rows(token, true));
        assertTrue(server.measurements(token).isEmpty());

        // One more of this user left from before, and one of another user.
        pending(token, "{\"spo2\":93}");
        pending("other-user", "{\"spo2\":91}");

        shadowOf(cm).setActiveNetworkInfo(online);
        close();
        open();
        // Reopening online sends this user's pending sessions, in saved order: 98 from the offline
        // save, then 93.
        waitForAdvancingClock(() -> server.measurements(token).size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(98, sent(0).getInt("spo2"));
        assertEquals(93, sent(1).getInt("spo2"));
        assertEquals(0, rows(token, true));
        // The other user's row is neither sent nor cleared, because only the current token's rows
        // are resent.
        assertEquals(1, rows("other-user", true));
    }

    @Test
    public void failedResendIsRetriedOnceAndSessionsStayPending() throws Exception {
        pending(token, "{\"spo2\":93}");
        pending(token, "{\"spo2\":94}");
        // With the server stopped and nulled, every request fails and tearDown does not stop it
        // again.
        server.stop();
        server = null;
        ShadowLog.clear();
        FragmentOximeter screen = open();
        // Waits until the PendingMeasurements tag has two log entries and the dialog has closed;
        // both rows stay pending.
        waitForAdvancingClock(() -> ShadowLog.getLogsForTag("PendingMeasurements").size() == 2 && !screen.dialog.isShowing());
        assertEquals(2, rows(token, true));

        // Online but the server is down: the new session is kept pending too.
        frame(connect(screen), 50, 97, 70, 15, 20);
        save();
        waitForToast(R.string.data_saved_correctly);
        assertEquals(3, rows(token, true));
    }

    @Test
    public void withoutBluetoothOrReadingsNothingIsSaved() throws Exception {
        shadowOf(adapter).setEnabled(false);
        open();
        // With the adapter off, open shows the overlay asking to turn on Bluetooth.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.oximeter_connectionErrorDialog).getVisibility());
        assertEquals(app.getString(R.string.activate_bluetooth_dialog), text(R.id.oximeter_connectionErrorDialog_text));
        save();
        // Saving with no device connected gives the no-device toast instead of a save.
        waitForToast(R.string.data_unsaved_nodevice);

        // Bluetooth on: the overlay goes and the scan starts, but no oximeter answers.
        shadowOf(adapter).setEnabled(true);
        // The state-change broadcast is what makes the screen hide the overlay and scan; enabling
        // the shadow adapter alone is not enough.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.oximeter_connectionErrorDialog).getVisibility());
        save();
        // Connected to nothing and with no readings, the save reports unsaved, and no row of
        // either kind is written.
        waitForToast(R.string.data_unsaved);
        assertEquals(0, rows(token, true) + rows(token, false));
    }

    /** Leaves the screen. Robolectric calls back a disconnect at once (a real close() drops it): dropped first. */
    private void close() {
        // Every gatt opened on the device, including one left after a drop, has its callback
        // removed.
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            shadowOf(gatt).setGattCallback(null);
        }
        controller.pause().stop().destroy();
    }

    /** The main screen with the oximeter chosen, given time for its check of pending sessions. */
    private FragmentOximeter open() throws Exception {
        // setup runs create, start and resume, so the fragment is attached and its scan
        // registered.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Ten rounds of a 50 ms real sleep followed by a main-looper idle, about half a second,
        // let background work post its results to the UI and have them run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        return (FragmentOximeter) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The screen's scan finds the oximeter by its name, connects and finds its services. */
    private BluetoothGatt connect(final FragmentOximeter screen) throws Exception {
        // The scan record is one advertising structure: length 9, type 0x09 for the complete local
        // name, then the 8 characters of the name, which the screen matches.
        ScanResult found = new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{9, 0x09, 'B', 'L', 'T', '_', 'M', '7', '0', 'C'}), -50, 0);
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found);
        }
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The latest gatt is taken because earlier connections to the same device stay in the
        // shadow's list.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        gatt.connect();
        // Discovery runs a second after the connection, on the app's handler thread, after the
        // screen's own 300 ms task that raises connected for a moment.
        waitForAdvancingClock(() -> gatt.getService(uuid("ffe0")) != null && screen.connected);
        return gatt;
    }

    /** One frame of the device: a header packet, the readings packet and a packet of wave samples. */
    private void frame(BluetoothGatt gatt, int pi, int spo2, int pulse, int rpm, int wave) {
        // Looked up again each time so the packets go to the characteristic of this gatt's
        // discovered service.
        BluetoothGattCharacteristic feed = gatt.getService(uuid("ffe0")).getCharacteristic(uuid("ffe1"));
        byte[] header = new byte[20];
        // 0xaa in the first byte marks the header packet.
        header[0] = (byte) 0xaa;
        byte[] readings = new byte[20];
        // The readings packet holds PI, SpO2, pulse and respiration rate in bytes 15 to 18; the
        // other bytes stay 0.
        readings[15] = (byte) pi;
        readings[16] = (byte) spo2;
        readings[17] = (byte) pulse;
        readings[18] = (byte) rpm;
        byte[] waves = new byte[20];
        // Bytes 7 to 19 of the wave packet carry 13 samples of the same value.
        for (int i = 7; i < 20; i++) waves[i] = (byte) wave;
        for (byte[] packet : new byte[][]{header, readings, waves}) {
            feed.setValue(packet);
            // Each packet is delivered as a notification by calling the client's callback
            // directly, in the order header, readings, waves.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, feed);
        }
        // Idling the main looper lets the UI updates posted by the callbacks run before the test
        // reads views.
        idle();
    }

    private static UUID uuid(String id) {
        // Expands a 16-bit id into the Bluetooth base UUID: ffe0 gives
        // 0000ffe0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private void pending(String userToken, String data) {
        DBMeasurement m = new DBMeasurement();
        m.setUserToken(userToken);
        m.setDate(System.currentTimeMillis());
        m.setData(data);
        m.setPending(true);
        // Stores a pending row directly, as if left from an earlier offline save; save must
        // succeed or the test stops here.
        assertTrue(m.save());
    }

    private JSONObject sent(int i) throws Exception {
        // The server keeps each measurement's value as a JSON string, parsed here; i counts in the
        // order received.
        return new JSONObject((String) server.measurements(token).get(i).get("value"));
    }

    private long rows(String userToken, boolean pending) {
        // The pending flag is stored as 1 or 0, so the boolean is passed as that text.
        return DatabaseUtils.queryNumEntries(app.getDbManager().getReadableDatabase(), "DBMeasurement",
                "userToken = ? AND isPending = ?", new String[]{userToken, pending ? "1" : "0"});
    }

    private void save() {
        controller.get().findViewById(R.id.btnSave).performClick();
    }

    private void waitForToast(int message) throws Exception {
        // Keeps advancing the clock until the latest toast equals the given string resource.
        waitForAdvancingClock(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedConnectionWithBluetoothOffShowsItsOverlay() throws Exception {
        FragmentOximeter screen = open();
        // Dropping the callback keeps the shadow's own disconnect from reaching the screen, so
        // only the posted event below reports the failure.
        shadowOf(connect(screen)).setGattCallback(null);
        shadowOf(adapter).setEnabled(false);
        // As the service reports a lost link, on the UI thread.
        org.greenrobot.eventbus.EventBus.getDefault().post(new es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent());
        // The overlay text is checked only once the clock has advanced enough for the event to be
        // handled.
        waitForAdvancingClock(() -> app.getString(R.string.activate_bluetooth_dialog).equals(text(R.id.oximeter_connectionErrorDialog_text)));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.oximeter_connectionErrorDialog).getVisibility());
    }

    @Test
    public void scanStartedAgainReconnectsOnceAfterADropAndClosesTheDroppedLink() throws Exception {
        FragmentOximeter screen = open();
        // The running scan toggled off, then a new session on the same service.
        assertFalse(screen.blueService.startScan());
        assertTrue(screen.blueService.startScan());
        BluetoothGatt dropped = connect(screen);
        // Runs the app's handler-thread work, such as discovery, before the drop is simulated.
        shadowOf(app.getHandlerThread().getLooper()).idle();

        // The oximeter drops the link: the client hears of it once the link is down.
        BluetoothGattCallback callback = shadowOf(dropped).getGattCallback();
        shadowOf(dropped).setGattCallback(null);
        dropped.disconnect();
        // The saved callback is told of the disconnect by hand, after the link is down, as the
        // device would report it.
        callback.onConnectionStateChange(dropped, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // One reconnect opens a second gatt, and the dropped one is closed while the new one stays
        // open.
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(dropped).isClosed());
        assertFalse(shadowOf(gatts.get(1)).isClosed());
    }
}
