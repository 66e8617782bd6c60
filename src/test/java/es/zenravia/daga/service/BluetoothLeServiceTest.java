/*
 * Exercises BluetoothLeService and its device classes against Robolectric's Bluetooth shadows.
 * setUp switches on the shadowed adapter and location, stores a user whose height and alert
 * settings the tests depend on, and registers a receiver that collects the service's broadcasts in
 * received. It then creates the service. Each test shapes a shadow device with offer and
 * characteristic, connects it through the service's scan or through a device object wired to
 * service.deviceListener, and feeds it bytes with play. It then checks the commands sent back
 * (written), the database, and the broadcasts (last).
 */
package es.zenravia.daga.service;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT150;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceStandard;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceThermometerV2;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceWeightScale;
import es.zenravia.daga.model.DGSetting;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.utils.PreferenceUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth service with devices played through Robolectric's Bluetooth shadows: scan
 * results, the GATT connection and the characteristic bytes a device would send.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    /**
     * The client characteristic configuration descriptor from the Bluetooth standard. Every test
     * characteristic gets one, so the device code can write it to switch on notifications or
     * indications.
     */
    private static final UUID CCCD = DGBleDeviceStandard.CLIENT_CHARACTERISTIC_CONFIG;

    private DagaApplication app;
    private ServiceController<BluetoothLeService> controller;
    private BluetoothLeService service;
    private BluetoothAdapter adapter;
    /**
     * Every broadcast matched by the filter in setUp, in arrival order; last searches it from the
     * end.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = DagaApplication.getInstance();
        // Permissions, an enabled adapter and enabled location providers are all in place before
        // the service is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        DGUser user = new DGUser();
        user.setToken("tok-1");
        user.setNickName("ana@example.com");
        // The 170 cm height is the figure the bracelet test's distance check is built on.
        user.setCms(170);
        user.setKg(70);
        // The enabled WhatsApp alert is why only the WhatsApp notification reaches the AT500 in
        // enabledAppNotificationReachesTheAt500.
        user.getSettingList().addOrUpdateSettings(Arrays.asList(
                new DGSetting("tok-1", 2, "vibrateDist", "false"),
                new DGSetting("tok-1", 2, "purifitAlert_WhatsApp", "true")));
        app.getDbManager().addUser(user);
        app.setUserData(user);
        app.setActualUser(user);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS",
                "es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET",
                "es.zenravia.daga.thermometer.MEASUREMENT_OK", "es.zenravia.daga.thermometer.MEASUREMENT_ERROR",
                "es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT",
                "es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE"}) {
            filter.addAction(action);
        }
        // Registered on the application for the whole test. Broadcasts reach it as the main looper
        // runs, which is why the tests idle or poll before reading received.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Only created, not started or bound: the tests call its public methods and send its
        // broadcasts directly.
        controller = Robolectric.buildService(BluetoothLeService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The scan for device 2 is stopped first; then the controller destroys whatever service
        // instance the test left in place.
        service.stopScanning(2);
        controller.destroy();
    }

    @Test
    public void braceletFoundByScanConnectsRelaysStoresStepsAndDisconnects() throws Exception {
        final String address = "AA:BB:CC:00:01:50";
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Quintic BLE");
        // The bracelet's service, with a notify characteristic the device code reads from and a
        // write characteristic it writes commands to.
        BluetoothGattService quintic = new BluetoothGattService(UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic read = characteristic(quintic, "d44bc439-abfd-45a2-b575-925416129601", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(quintic, "d44bc439-abfd-45a2-b575-925416129600", BluetoothGattCharacteristic.PROPERTY_WRITE);
        // offer must run before any GATT is opened, so that connection's discovery finds these
        // services.
        offer(device, quintic);

        // The bracelet advertises its name in the scan record; the strongest (only) one is taken.
        byte[] record = {2, 0x01, 0x06, 12, 0x09, 'Q', 'u', 'i', 'n', 't', 'i', 'c', ' ', 'B', 'L', 'E'};
        // A single result at −50 dBm is added to the shadow scanner before scanning starts, so the
        // service finds it on its first scan.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        service.connectDevice(2, 20000, null, true);
        // Chosen after the 4 s detection time: the GATT opens and the address is kept for reconnection.
        waitFor(() -> address.equals(PreferenceUtil.getBraceletAddress(app)));
        // The service opened this GATT itself; the shadow keeps it on the device, so the test
        // takes the first one to drive it.
        final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);

        // Connecting through the shadow reports the connection to the service's callback, after
        // which the service lists this address as device 2's connection.
        gatt.connect();
        assertEquals(address, BluetoothLeService.getDeviceAddressIfConnected(2));

        // Notifications on: the bracelet gets the user's parameters and answers with its id,
        // then the queue asks for the steps.
        waitFor(() -> written(gatt, 0x5a, 0x01));
        play(gatt, read, new byte[]{0x5b, 0x01, 0x00, 1, 2, 3, 4, 5, 6, 7, 8});
        waitFor(() -> written(gatt, 0x5a, 0x03));

        app.sendBroadcast(new Intent("es.zenravia.daga.ble.start").putExtra("deviceAddress", address).putExtra("action", "incomingCall"));
        // Idling delivers the broadcast at once, so the command is checked directly instead of
        // polled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(written(gatt, 0x5a, 0x15));

        // One half-hour slot of today at 00:00 with 500 steps.
        Calendar today = Calendar.getInstance();
        play(gatt, read, new byte[]{0x5a, 5, 1, 0, 17, 0, 0, 0, 0, 3, (byte) (today.get(Calendar.YEAR) - 2000),
                (byte) (today.get(Calendar.MONTH) + 1), (byte) today.get(Calendar.DAY_OF_MONTH)});
        // The 20-byte data packet follows the header; the test expects it to yield one stored slot
        // of 500 steps.
        byte[] data = new byte[20];
        data[0] = 0x5a;
        data[1] = 5;
        data[2] = (byte) 0xff;
        data[3] = 0x01;
        data[4] = (byte) 0xf4;
        play(gatt, read, data);
        // Idled so that pending main-looper work, including the results broadcast, runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        List stored = app.getDbManager().readRecordsFromUserPaginated("tok-1", 2, 10, 0);
        assertEquals(1, stored.size());
        DGStepsRecord steps = (DGStepsRecord) stored.get(0);
        assertEquals(500, steps.getSteps());
        // The distance follows from the user's height: 500 × 170 × 0.415 / 100000 = 0.35275 km.
        assertEquals(500 * 170 * 0.415 / 100000, steps.getDistance(), 1e-6);
        DGBleDevice bracelet = service.getConnectedDeviceByAddr(address);
        // The stored record carries the database id of the device the service holds for this
        // address.
        assertEquals(bracelet.getDbDeviceData().getId(), steps.getDeviceId());
        // The broadcast repeats the figures that were stored, so the screen and the database
        // agree.
        Intent results = last("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS");
        assertEquals(500, results.getIntExtra("steps", 0));
        assertEquals(steps.getCalories(), results.getDoubleExtra("calories", 0), 1e-9);
        assertEquals(steps.getDistance(), results.getDoubleExtra("distance", 0), 1e-9);

        // Disconnecting by broadcast closes the GATT, clears device 2's address and reports status
        // 0 on the bracelet status action.
        app.sendBroadcast(new Intent("es.zenravia.daga.ble.disconnect").putExtra("deviceAddress", address));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(gatt).isConnected());
        assertNull(BluetoothLeService.getDeviceAddressIfConnected(2));
        assertEquals(0, last("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET").getIntExtra("status", -1));
    }

    @Test
    public void thermometerReadingsAreBroadcastAndBluetoothOffDisconnectsIt() {
        final String address = "AA:BB:CC:00:05:02";
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("IRT-200");
        BluetoothGattService hts = new BluetoothGattService(UUID.fromString("00001809-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(hts, "00002a1c-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE);
        offer(device, hts);

        // Built directly rather than found by a scan; setting service.deviceListener routes its
        // connection and readings through the service.
        DGBleDeviceThermometerV2 thermometer = new DGBleDeviceThermometerV2(device);
        thermometer.setCustomObjectListener(service.deviceListener);
        thermometer.connectGatt(app, true);
        BluetoothGatt gatt = thermometer.getBluetoothGatt();
        gatt.connect();
        assertEquals(address, BluetoothLeService.getDeviceAddressIfConnected(5));

        // 36.6 °C (FLOAT 366e-1) taken in the body; then a reading above the range (+INF).
        play(gatt, measurement, new byte[]{0x04, 0x6e, 0x01, 0x00, (byte) 0xff, 0x02});
        play(gatt, measurement, new byte[]{0x00, (byte) 0xfe, (byte) 0xff, 0x7f, 0x00});
        shadowOf(Looper.getMainLooper()).idle();
        Intent ok = last("es.zenravia.daga.thermometer.MEASUREMENT_OK");
        assertEquals(1, ok.getIntExtra("thermometerType", 0));
        assertEquals("celsius", ok.getStringExtra("thermometerUnit"));
        assertEquals(36.6, ok.getDoubleExtra("thermometerValue", 0), 1e-9);
        assertEquals(thermometer.getDbDeviceData().getId(), ok.getIntExtra("deviceId", -1));
        // The out-of-range reading arrives as an error broadcast carrying the high-temperature
        // string id rather than a value.
        assertEquals(R.string.thermometer_error_high, last("es.zenravia.daga.thermometer.MEASUREMENT_ERROR").getIntExtra("thermometerErrorCode", 0));

        // Bluetooth off: disconnectDevice takes the device out of the registry and disconnects it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BluetoothLeService.getDeviceAddressIfConnected(5));
        assertFalse(shadowOf(gatt).isConnected());
        // The thermometer's disconnection is reported on the bracelet status action too, with
        // status 0 and this device's address.
        Intent status = last("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
        assertEquals(0, status.getIntExtra("status", -1));
        assertEquals(address, status.getStringExtra("deviceAddress"));
    }

    @Test
    public void scaleInPoundsGivesWeightThenFinalCompositionInKg() {
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:00:06:01");
        shadowOf(device).setName("BFS-01");
        BluetoothGattService ws = new BluetoothGattService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic weight = characteristic(ws, "00002a9d-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE);
        BluetoothGattService bcs = new BluetoothGattService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic composition = characteristic(bcs, "00002a9c-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE);
        offer(device, ws, bcs);

        DGBleDeviceWeightScale scale = new DGBleDeviceWeightScale(device);
        scale.setCustomObjectListener(service.deviceListener);
        scale.connectGatt(app, true);
        BluetoothGatt gatt = scale.getBluetoothGatt();
        gatt.connect();

        // 154.32 lb; then 20.0 % fat, 1500 kcal (6276 kJ), 45.0 % muscle, fat free 123.46 lb,
        // soft lean 116.84 lb, water 83.33 lb.
        play(gatt, weight, new byte[]{0x01, (byte) 0x48, 0x3c});
        // Fat free 123.46 lb and soft lean 116.84 lb are 56.0 and 53.0 kg, 3.0 kg apart, the bone
        // value expected below. Water 83.33 lb is 37.8 kg, 54 % of 70 kg.
        play(gatt, composition, new byte[]{(byte) 0xd9, 0x01, (byte) 200, 0, (byte) 0x84, 0x18, (byte) 0xc2, 0x01,
                (byte) 0x3a, 0x30, (byte) 0xa4, 0x2d, (byte) 0x8d, 0x20});
        shadowOf(Looper.getMainLooper()).idle();

        // The weight alone comes first as a non-final broadcast, converted from pounds: 154.32 ×
        // 0.4536 ≈ 70.0 kg.
        Intent live = last("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT");
        assertEquals(70.0, live.getDoubleExtra("weightScaleWeight", 0), 0.01);
        assertFalse(live.getBooleanExtra("weightScaleFinalResult", true));
        // The complete result repeats the weight and adds the composition, and is marked final.
        Intent complete = last("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE");
        assertTrue(complete.getBooleanExtra("weightScaleFinalResult", false));
        assertEquals(70.0, complete.getDoubleExtra("weightScaleWeight", 0), 0.01);
        assertEquals(20.0, complete.getDoubleExtra("weightScaleFat", 0), 1e-9);
        assertEquals(45.0, complete.getDoubleExtra("weightScaleMuscle", 0), 1e-9);
        assertEquals(1500.0, complete.getDoubleExtra("weightScaleBMR", 0), 0.01);
        assertEquals(3.0, complete.getDoubleExtra("weightScaleBone", 0), 0.01);
        assertEquals(54.0, complete.getDoubleExtra("weightScaleWater", 0), 0.01);
        assertEquals(scale.getDbDeviceData().getId(), complete.getIntExtra("deviceId", -1));
    }

    @Test
    public void enabledAppNotificationReachesTheAt500() throws Exception {
        final String address = "AA:BB:CC:00:05:00";
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("AT-500HR");
        BluetoothGattService purifit = new BluetoothGattService(UUID.fromString("0000190a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(purifit, "00000001-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(purifit, "00000002-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        offer(device, purifit);

        DGBleDeviceBraceletAT500 at500 = new DGBleDeviceBraceletAT500(device);
        at500.setCustomObjectListener(service.deviceListener);
        at500.connectGatt(app, true);
        final BluetoothGatt gatt = at500.getBluetoothGatt();
        gatt.connect();

        // The notification listener is a separate service; it decides per app whether to relay a
        // notification as a start broadcast with a message type.
        NotificationReceiverService listener = Robolectric.buildService(NotificationReceiverService.class).create().get();
        Notification notification = new Notification();
        listener.onNotificationPosted(new StatusBarNotification("com.twitter.android", "com.twitter.android", 1, null,
                0, 0, notification, Process.myUserHandle(), null, 0));
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 2, null,
                0, 0, notification, Process.myUserHandle(), null, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Twitter alerts are off, WhatsApp (message type 2) on.
        List<Integer> relayed = new ArrayList<>();
        // Robolectric keeps every broadcast the app sent. Only start requests are collected, in
        // order, so the exact list [2] shows the Twitter notification was dropped.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("es.zenravia.daga.ble.start".equals(intent.getAction())) {
                relayed.add(intent.getIntExtra("messageType", -1));
            }
        }
        assertEquals(Arrays.asList(2), relayed);
        // The relayed alert ends as a push command written to the AT500's GATT; polled because the
        // write may happen after the broadcast is handled.
        waitFor(() -> Arrays.equals("AT+PUSH=0,,0,2\r\n".getBytes(), shadowOf(gatt).getLatestWrittenBytes()));
        // Disconnects the device this test made itself; tearDown only deals with the service.
        at500.disconnectGatt();
    }

    /**
     * Every characteristic is readable and writable and carries the configuration descriptor,
     * whatever its notify, indicate or write property.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * The services a GATT connection to the device discovers.
     */
    private static void offer(BluetoothDevice device, final BluetoothGattService... services) {
        // The interceptor runs each time a GATT is opened for this device and registers the
        // services as discoverable on that new connection.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
            }
        });
    }

    /**
     * The device notifies these bytes.
     */
    private static void play(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Calls the callback synchronously on the test thread, as if the device had notified; the
        // value stays set on the characteristic afterwards.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private static boolean written(BluetoothGatt gatt, int first, int second) {
        // Only the latest write's first two bytes are checked. A command overwritten by a later
        // one is no longer visible, so callers poll for the command they expect next.
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes != null && bytes.length > 1 && bytes[0] == (byte) first && bytes[1] == (byte) second;
    }

    private Intent last(String action) {
        // Searches newest first, so a test sees the latest broadcast of an action; a missing
        // action fails the test.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        throw new AssertionError("No broadcast " + action);
    }

    /**
     * Lets the service's threads and timers run (real time) and the app's looper clock move on.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 150 tries. Each one sleeps 50 ms of real time, so the service's own threads and
        // timers run, and moves the main looper clock 100 ms. That covers about 7.5 s of real time
        // and 15 s of looper time, more than the 4 s detection delay.
        for (int i = 0; i < 150; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("Condition not reached");
    }

    @Test
    public void at150DataArrivingAfterLogoutIsKeptAndTheQueriesGoOn() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:00:01:51");
        shadowOf(device).setName("Quintic BLE");
        BluetoothGattService quintic = new BluetoothGattService(UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = characteristic(quintic, "d44bc439-abfd-45a2-b575-925416129601", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(quintic, "d44bc439-abfd-45a2-b575-925416129600", BluetoothGattCharacteristic.PROPERTY_WRITE);
        offer(device, quintic);
        DGBleDeviceBraceletAT150 at150 = new DGBleDeviceBraceletAT150(device);
        at150.setCustomObjectListener(service.deviceListener);
        at150.connectGatt(app, true);
        final BluetoothGatt gatt = at150.getBluetoothGatt();
        gatt.connect();
        waitFor(() -> written(gatt, 0x5a, 0x01));

        // The user logs out; the bracelet then answers and sends yesterday's steps and sleep.
        app.setUserData(null);
        app.setActualUser(null);
        play(gatt, read, new byte[]{0x5b, 0x01, 0x00, 1, 2, 3, 4, 5, 6, 7, 8});
        waitFor(() -> written(gatt, 0x5a, 0x03));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        byte[] header = {0x5a, 5, 1, 0, 17, 0, 0, 0, 0, 3, (byte) (yesterday.get(Calendar.YEAR) - 2000),
                (byte) (yesterday.get(Calendar.MONTH) + 1), (byte) yesterday.get(Calendar.DAY_OF_MONTH)};
        byte[] data = new byte[20];
        data[0] = 0x5a;
        data[1] = 5;
        data[2] = (byte) 0xff;
        data[4] = 100;
        final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        play(gatt, read, header);
        play(gatt, read, data);
        // After yesterday's slot, the steps query is sent again with today's day of month at index
        // 5, so the bracelet moved on to today.
        waitFor(() -> written(gatt, 0x5a, 0x03) && shadowOf(gatt).getLatestWrittenBytes()[5] == today);
        play(gatt, read, new byte[]{0x5b, 3, 0, 0, 0});   // no steps today
        waitFor(() -> written(gatt, 0x5a, 0x07));
        // The same header and packet are reused for sleep: index 9 goes from 3 to 7, like the 0x07
        // query awaited above, the step bytes are cleared, and index 5 holds the minutes.
        header[9] = 7;
        data[3] = 0;
        data[4] = 0;
        data[5] = 30;   // 30 minutes of sleep from 00:00
        play(gatt, read, header);
        play(gatt, read, data);

        // Both kept, and today's sleep is asked for next.
        waitFor(() -> written(gatt, 0x5a, 0x07) && shadowOf(gatt).getLatestWrittenBytes()[5] == today);
        // One record each under kinds 2 and 3, both still marked not sent.
        assertEquals(1, app.getDbManager().readRecordsWithStatus(2, AppConstants.STATUS_NOT_SENT).size());
        assertEquals(1, app.getDbManager().readRecordsWithStatus(3, AppConstants.STATUS_NOT_SENT).size());
        at150.disconnectGatt();
    }

    @Test
    public void braceletKnownOnlyByItsAdvertisedNameIsConnected() throws Exception {
        final String address = "AA:BB:CC:00:01:51";
        // The system has no name for this device: only its scan record names it.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // No services are offered either: opening exactly one GATT is what shows the device was
        // chosen by its advertised name.
        byte[] record = {2, 0x01, 0x06, 12, 0x09, 'Q', 'u', 'i', 'n', 't', 'i', 'c', ' ', 'B', 'L', 'E'};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        service.connectDevice(2, 20000, null, true);
        waitFor(() -> address.equals(PreferenceUtil.getBraceletAddress(app)));
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void destroyedServiceStopsItsScanAndThreads() throws Exception {
        // Starts a scan for device 6 and waits until the shadow scanner holds its callback.
        service.connectDevice(6, -1, null, true);
        waitFor(() -> shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size() == 1);
        // Kept before destroy so the thread can still be joined after the service is gone.
        HandlerThread thread = service.getHandlerThread();

        controller.destroy();
        // Destroying removes the scan callback at once, and the handler thread must end within the
        // 2 s join.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        thread.join(2000);
        assertFalse(thread.isAlive());

        // tearDown stops and destroys a service of its own.
        controller = Robolectric.buildService(BluetoothLeService.class).create();
        service = controller.get();
    }
}
