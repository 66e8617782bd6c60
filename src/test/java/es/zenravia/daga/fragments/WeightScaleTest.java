/*
 * Tests the weight scale's main screen, its stats activity and its history list under Robolectric.
 * Each test registers a new account through RESTManager on a RestServer started once for the
 * class. It stores that account locally as the current user, with device 6 selected and a weight
 * goal of 70, and creates BluetoothLeService. Scale readings arrive in one of two ways. Either the
 * test broadcasts the intents the screen listens for, or it feeds bytes to a shadow GATT callback
 * after the app connects. Each helper idles the main looper after sending, so receivers and UI
 * updates run before the assertions read the database, the server's outbox or the views.
 */
package es.zenravia.daga.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.WeightScaleStatsActivity;
import es.zenravia.daga.adapter.AnimatedExpandableListView;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.StandIn;
import es.zenravia.daga.restserver.RestServer;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;

import static es.zenravia.daga.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weight scale's screen, stats and history, the scale played by the broadcasts it causes. */
@RunWith(RobolectricTestRunner.class)
public class WeightScaleTest {

    /**
     * Sent by weigh() with a weight only; COMPLETE adds the body composition extras.
     */
    private static final String ONLY_WEIGHT = "es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT";
    private static final String COMPLETE = "es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE";
    /**
     * Text view showing the distance to the weight goal.
     */
    private static final int GOAL_TEXT = R.id.scale_fragment_current_weight_info_text;

    /**
     * Static and shared by every test in the class, so accounts and mail from earlier tests stay
     * on it.
     */
    private static RestServer server;
    private ServiceController<BluetoothLeService> service;
    private DagaApplication app;
    private BluetoothAdapter adapter;
    private String mail;
    private DGUser user;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = DagaApplication.getInstance();
        // Location permission, an enabled adapter and GPS let the scale screen start scanning,
        // which the first test waits for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // nanoTime keeps each test's address unique on the server, which keeps its accounts across
        // tests.
        mail = "eva" + System.nanoTime() + "@example.com";
        // The registration result carries the created DGUser, including the token used everywhere
        // below.
        user = (DGUser) RESTManager.wsRegister(mail, "secret1", "Eva", "Sanz", 631152000000L, false, 170, 80).getObject();
        // A goal of 70 kg: a 73 kg reading later shows as 73 − 70 = 3.0 kg from the goal.
        user.getSettingList().setSettingValue(user.getToken(), 6, "config_scale_weight_goal", "70");
        app.getDbManager().addUser(user);
        app.setUserData(user);
        app.setActualUser(user);
        // Device 6 is the scale, so MainActivity opens on its screen and records() reads type 6.
        PreferenceUtil.setDeviceSelected(app, 6);
        service = Robolectric.buildService(BluetoothLeService.class).create();
    }

    @After
    public void tearDown() {
        // Stops the device-6 scan before destroying the service, so no scan callback outlives the
        // test.
        service.get().stopScanning(6);
        service.destroy();
    }

    @Test
    public void weighingSavesTheFinalResultUploadsTheWeightAndOpensItsStats() throws Exception {
        // A weighing three days ago that the week chart below must show.
        store(75, -3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.scale_weight_info_get_on_the_scale), text(main, R.id.scale_fragment_info_text));
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Connection status 2 switches the prompt and stops the scan, as the next two assertions
        // check.
        broadcast(new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE").putExtra("status", 2));
        assertEquals(main.getString(R.string.scale_weight_info_weighting_you), text(main, R.id.scale_fragment_info_text));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        weigh(ONLY_WEIGHT, 73.0, false);
        assertEquals("73.0", text(main, R.id.scale_fragment_weight_value_text));
        assertEquals(main.getString(R.string.weight_goal_close, 3.0, "kg"), text(main, GOAL_TEXT));
        // The single record is the one stored three days back; the interim weight is shown but not
        // saved.
        assertEquals(1, records().size());

        weigh(COMPLETE, 73.0, true);
        weigh(COMPLETE, 73.0, true); // the same result indicated again is not stored twice
        // The final result adds one record and its repeat adds none: 1 + 1 = 2.
        assertEquals(2, records().size());
        // The final weight is uploaded once and also updates the account's weight on the server.
        waitFor(() -> server.measurements(user.getToken()).size() == 1 && server.account(mail).weight == 73.0);
        // The local user's weight follows the final result, updated asynchronously.
        waitFor(() -> app.getDbManager().getUserById(user.getId()).getKg() == 73.0);

        GridView grid = (GridView) main.findViewById(R.id.scale_fragment_weight_grid);
        assertEquals(View.VISIBLE, main.findViewById(R.id.scale_fragment_results_container).getVisibility());
        // Tile type 0 opens the stats activity for that value.
        card(grid, 0).performClick();
        Intent stats = shadowOf(main).getNextStartedActivity();
        assertEquals(WeightScaleStatsActivity.class.getName(), stats.getComponent().getClassName());
        Activity statsScreen = Robolectric.buildActivity(WeightScaleStatsActivity.class, stats).setup().get();
        assertEquals("73.0", text(statsScreen, R.id.weightScaleStats_item_value_text));
        LineChart chart = (LineChart) statsScreen.findViewById(R.id.weightScaleStats_chart);
        waitFor(() -> chart.getData() != null && chart.getData().getXValCount() == 7);
        // Max line: nothing before the first weighing, then each day's value carried on to today.
        List<Entry> max = chart.getData().getDataSets().get(0).getYVals();
        // The 75 kg weighing three days ago sits at x = 3 of the week's seven points (0 to 6, 6
        // being today), so x = 3, 4, 5 and 6 give four entries. Entry 2 is x = 5, still carrying
        // 75, and entry 3 is today's 73.
        assertEquals(4, max.size());
        assertEquals(3, max.get(0).getXIndex());
        assertEquals(75f, max.get(2).getVal(), 0.01);
        assertEquals(73f, max.get(3).getVal(), 0.01);
        statsScreen.findViewById(R.id.weightScaleStats_rbTrendMonth).performClick();
        // The month view has 30 points and the year view 12 (monthly).
        waitFor(() -> chart.getData().getXValCount() == 30);
        statsScreen.findViewById(R.id.weightScaleStats_rbTrendYear).performClick();
        waitFor(() -> chart.getData().getXValCount() == 12);

        // Tile type 10 opens a dialog instead of an activity.
        card(grid, 10).performClick();
        View info = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals(main.getString(R.string.scale_weight_weight_fat_without_unit), text(info, R.id.dialog_weight_scale_info_title));
    }

    @Test
    public void aWeighingWhoseCompositionFailsIsStoredAndSentWithItsWeight() throws Exception {
        BluetoothGattService ws = new BluetoothGattService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic weight = indicated(ws, "00002a9d-0000-1000-8000-00805f9b34fb");
        BluetoothGattService bcs = new BluetoothGattService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic composition = indicated(bcs, "00002a9c-0000-1000-8000-00805f9b34fb");
        BluetoothDevice scale = adapter.getRemoteDevice("AA:BB:CC:00:06:04");
        shadowOf(scale).setName("BFS-01");
        // The services are added when the app connects, so its service discovery finds them.
        shadowOf(scale).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(ws);
            shadowOf(gatt).addDiscoverableService(bcs);
        });
        byte[] advertised = {2, 0x01, 0x06, 7, 0x09, 'B', 'F', 'S', '-', '0', '1'};
        // Offered to the app's scan with RSSI -50, so the scan can find this device and connect.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(scale, ScanRecord.parseFromBytes(advertised), -50, 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the app has opened its GATT client, then connects it.
        waitFor(() -> !shadowOf(scale).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
        gatt.connect();
        play(gatt, weight, new byte[]{0x00, (byte) 0xb0, 0x36}); // 70 kg
        play(gatt, composition, new byte[]{0x00, 0x00, (byte) 0xff, (byte) 0xff}); // body fat: measurement unsuccessful

        assertEquals("70.0", text(main, R.id.scale_fragment_weight_value_text));
        // One record holds the weight, with fat stored as -1 because the composition failed.
        assertEquals(1, records().size());
        DGWeightScaleRecord saved = (DGWeightScaleRecord) records().get(0);
        assertEquals(70.0, saved.getWeightKg(), 1e-9);
        assertEquals(-1.0, saved.getFatPercentage(), 1e-9);
        waitFor(() -> server.measurements(user.getToken()).size() == 1);
    }

    @Test
    public void historyExpandsARecordLoadsTheNextPageAndMailsIt() throws Exception {
        // Twelve weighings from today back 11 days: today is 60 kg and the oldest is 71 kg.
        for (int day = 0; day < 12; day++) store(60 + day, -day);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_menuRecords).performClick();
        AnimatedExpandableListView list = (AnimatedExpandableListView) main.findViewById(R.id.scaleHistory_expandableList);
        ExpandableListAdapter records = list.getExpandableListAdapter();
        // Lets the history load its first page before counting rows.
        shadowOf(Looper.getMainLooper()).idle();
        // The first page holds ten records, newest first.
        assertEquals(10, records.getGroupCount());
        assertEquals("60.0", text(records.getGroupView(0, false, null, list), R.id.weightRecordItem_weight));

        // Clicking group 0 expands it, giving the child row with the save button used below.
        list.performItemClick(null, 0, 0);
        assertTrue(list.isGroupExpanded(0));
        // The next page starts after the ten records shown, not after the rows on screen.
        list.setSelection(10);
        // The second page adds the remaining two records, so there are 12 rows.
        waitFor(() -> records.getGroupCount() == 12);
        // Row 11 is the weighing from 11 days back: 60 + 11 = 71 kg.
        assertEquals(71.0, ((DGWeightScaleRecord) records.getGroup(11)).getWeightKg(), 1e-9);

        // The save button of one record sends a mail to the account's address.
        records.getChildView(0, 0, true, null, list).findViewById(R.id.recordItem_scale_llSave).performClick();
        waitFor(() -> mailsTo(mail) == 1);
        // The history's save button sends the whole history as a second mail with its own subject.
        main.findViewById(R.id.scaleHistory_llSave).performClick();
        waitFor(() -> mailsTo(mail) == 2 && "Measurement history".equals(server.outbox().get(server.outbox().size() - 1).subject));
        waitFor(() -> main.getString(R.string.send_email_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void poundsAreShownOnTheScaleItsTilesAndTheHistory() throws Exception {
        // Unit setting 2 switches the scale's display to pounds.
        user.getSettingList().setSettingValue(user.getToken(), 6, "config_scale_unit", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("lb", text(main, R.id.scale_fragment_weight_unit_text));
        weigh(COMPLETE, 73.0, true);
        // 73 kg × about 2.2046 lb/kg ≈ 160.94, shown to one decimal.
        assertEquals("160.9", text(main, R.id.scale_fragment_weight_value_text));
        assertEquals("160.9", text(card(main.findViewById(R.id.scale_fragment_weight_grid), 0), R.id.weight_scale_item_value_text));

        main.findViewById(R.id.main_menuRecords).performClick();
        AnimatedExpandableListView list = (AnimatedExpandableListView) main.findViewById(R.id.scaleHistory_expandableList);
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("160.9", text(row, R.id.weightRecordItem_weight));
        assertEquals("lb", text(row, R.id.weightRecordItem_weightUnit));
    }

    @Test
    public void levelBarPlacesTheValueInItsBandAlsoAboveTheLastLimit() {
        assertEquals(R.drawable.weight_circle_blue, bullet(1, 17)); // BMI: underweight
        assertEquals(R.drawable.weight_circle_green, bullet(1, 22));
        assertEquals(R.drawable.weight_circle_orange, bullet(1, 27));
        assertEquals(R.drawable.weight_circle_red, bullet(1, 45));
        assertEquals(R.drawable.weight_circle_orange, bullet(2, 70)); // fat above the top of three bands

        // A recreated stats screen keeps its fragment, which still shows the metric and its value.
        DGWeightScaleRecord record = new DGWeightScaleRecord();
        record.setImc(22.5);
        ActivityController<WeightScaleStatsActivity> stats = Robolectric.buildActivity(WeightScaleStatsActivity.class,
                new Intent(app, WeightScaleStatsActivity.class).putExtra("INTENT_EXTRA_WEIGHT_STATS_TYPE", 1)
                        .putExtra("INTENT_EXTRA_WEIGHT_STATS_VALUE", record)).setup();
        String shown = text(stats.get(), R.id.weightScaleStats_item_value_text);
        stats.recreate();
        assertTrue(shown.startsWith("22.5"));
        assertEquals(shown, text(stats.get(), R.id.weightScaleStats_item_value_text));
    }

    // helpers

    private int bullet(int type, double value) {
        // Both BMI and fat get the value, so either stats type (1 or 2) finds it on the record.
        DGWeightScaleRecord record = new DGWeightScaleRecord();
        record.setImc(value);
        record.setFatPercentage(value);
        Intent intent = new Intent(app, WeightScaleStatsActivity.class)
                .putExtra("INTENT_EXTRA_WEIGHT_STATS_TYPE", type).putExtra("INTENT_EXTRA_WEIGHT_STATS_VALUE", record);
        Activity stats = Robolectric.buildActivity(WeightScaleStatsActivity.class, intent).setup().get();
        // Returns the resource id of the drawable set on the level bullet.
        return shadowOf(((ImageView) stats.findViewById(R.id.weightScaleStats_level_bullet)).getDrawable()).getCreatedFromResId();
    }

    private void weigh(String action, double kg, boolean finalResult) {
        // Weight is always in kg here and deviceId is fixed at 3; only COMPLETE adds composition
        // values.
        Intent intent = new Intent(action).putExtra("weightScaleWeight", kg).putExtra("deviceId", 3)
                .putExtra("weightScaleFinalResult", finalResult);
        if (COMPLETE.equals(action)) {
            intent.putExtra("weightScaleFat", 22.0).putExtra("weightScaleWater", 55.0).putExtra("weightScaleMuscle", 40.0)
                    .putExtra("weightScaleBMR", 1500.0).putExtra("weightScaleVisceral", 0.0).putExtra("weightScaleBone", 3.0)
                    .putExtra("weightScaleBia", -1d);
        }
        broadcast(intent);
    }

    private static BluetoothGattCharacteristic indicated(BluetoothGattService service, String uuid) {
        // Indicate-only, the way the test delivers scale values through play().
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The scale indicates these bytes. */
    private static void play(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // Calls the app's GATT callback directly, as an indication from the scale would, then
        // idles so the handling runs.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the registered receivers and their UI updates before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void store(double kg, int dayOffset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        // The hour is fixed at noon; minutes and seconds keep the current time.
        cal.set(Calendar.HOUR_OF_DAY, 12);
        DGWeightScaleRecord record = new DGWeightScaleRecord();
        record.setUser(user.getToken());
        record.setDate(cal.getTimeInMillis());
        record.setWeightKg(kg);
        // BMI from the 170 cm height registered in setUp, e.g. 75 / 2.89 ≈ 25.95.
        record.setImc(kg / (1.7 * 1.7));
        app.getDbManager().addRecord(record);
    }

    private List records() {
        // The user's first 20 records of type 6, newest first.
        return app.getDbManager().readRecordsFromUserPaginated(user.getToken(), 6, 20, 0);
    }

    private static long mailsTo(String to) {
        // Counts the server's outgoing mail to that address, across every test run against this
        // server.
        return server.outbox().stream().filter(m -> to.equals(m.to)).count();
    }

    /** The tile of that type in the grid of tiles. */
    private static View card(View grid, int type) {
        GridView tiles = (GridView) grid;
        // Finds the grid position whose adapter item equals the tile type and returns that tile's
        // card view. A missing type fails the test.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if ((Integer) tiles.getAdapter().getItem(i) == type) {
                return tiles.getAdapter().getView(i, null, tiles).findViewById(R.id.content_detail_fragment_content_cardview);
            }
        }
        throw new AssertionError("no tile " + type);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
