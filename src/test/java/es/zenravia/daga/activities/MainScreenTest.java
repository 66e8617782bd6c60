package es.zenravia.daga.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.FragmentDeviceSelection;
import es.zenravia.daga.fragments.FragmentWeightScale;
import es.zenravia.daga.fragments.records.FragmentRecordsBabytemp;
import es.zenravia.daga.fragments.FragmentProfessional;
import es.zenravia.daga.fragments.dialogs.SelectionDialog;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.StandIn;
import es.zenravia.daga.restserver.RestServer;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;

import static es.zenravia.daga.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (issue 4): device choice, profiles, sub-users and the professional. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Ana's mail; her password is used only in setUp.
     */
    private static final String MAIL = "ana@example.com";

    private RestServer server;
    private DagaApplication app;
    private MainActivity main;
    /**
     * Controller of the service built in start, kept so that the next start and tearDown can
     * destroy it.
     */
    private ServiceController<BluetoothLeService> service;

    /** Ana (account) with her sub-user Leo, logged in; then the main screen as the login opens it. */
    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = DagaApplication.getInstance();
        // Leo is added on the server before the login, so the login answer already lists him and
        // the user list shows Ana and Leo as rows 0 and 1.
        DGUser ana = (DGUser) RESTManager.wsRegister(MAIL, "secret1", "Ana", "Gil", 631152000000L, false, 165, 60).getObject();
        DGUser leo = new DGUser();
        leo.setName("Leo");
        leo.setAge(1262304000000L);
        leo.setCms(120);
        leo.setKg(25);
        RESTManager.addSubuser(ana.getToken(), leo);
        // addUser's result, the stored user, is the one handed to the app.
        DGUser user = app.getDbManager().addUser((DGUser) RESTManager.wsLogin(MAIL, "secret1").getObject());
        app.setUserData(user);
        app.setActualUser(user);
        main = start();
    }

    @After
    public void tearDown() {
        server.stop();
        if (service != null) {
            // Scanning is stopped before the service is destroyed.
            service.get().stopScanning(0);
            service.destroy();
        }
    }

    @Test
    public void aColdStartConnectsTheRememberedScaleThroughTheServiceStartedInTheForeground() throws Exception {
        // Device 6 is the one the weight-scale button stores (see
        // deviceChoiceIsRememberedAndChooseDeviceReturnsToIt), so the new start must open the
        // scale screen.
        PreferenceUtil.setDeviceSelected(app, 6);
        // The scale is set up before start, so it is already advertising when the new service
        // scans.
        BluetoothDevice scale = advertise("AA:BB:CC:00:06:03", "BFS-01");
        MainActivity next = start();
        assertTrue(screen(next) instanceof FragmentWeightScale);
        // The service must run in the foreground, and its notification must use the app's channel.
        assertEquals(AppConstants.NOTIFICATION_CHANNEL_ID, shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        // Waits without moving the clock until the app has opened a GATT client to the scale;
        // connect then reports the connection to the app.
        waitFor(() -> !shadowOf(scale).getBluetoothGatts().isEmpty());
        shadowOf(scale).getBluetoothGatts().get(0).connect();
        // Runs the posted UI update, so the info text shows the weighing prompt.
        idle();
        assertEquals(next.getString(R.string.scale_weight_info_weighting_you),
                ((TextView) next.findViewById(R.id.scale_fragment_info_text)).getText().toString());
    }

    @Test
    public void choosingTheBabyThermometerConnectsANewOneWhoseReadingIsStoredSentAndListed() throws Exception {
        // The service the thermometer offers once it is connected, with the indicate-only
        // characteristic its reading arrives on.
        BluetoothGattService hts = new BluetoothGattService(UUID.fromString("00001809-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        hts.addCharacteristic(measurement);
        BluetoothDevice thermometer = advertise("AA:BB:CC:00:04:01", "BBT-01", hts);
        // Choosing the baby thermometer makes the app scan for and connect to a device it has not
        // remembered before.
        main.findViewById(R.id.llDeviceSelectionBabyTempButton).performClick();

        waitFor(() -> !shadowOf(thermometer).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(thermometer).getBluetoothGatts().get(0);
        gatt.connect();
        // The connected device's address is remembered as the baby thermometer's.
        assertEquals(thermometer.getAddress(), PreferenceUtil.getBabyTempAddress(app));
        measurement.setValue(new byte[]{0x00, 0x6e, 0x01, 0x00, (byte) 0xff}); // 36.6 °C
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        waitFor(() -> server.measurements(app.getActualUser().getToken()).size() == 1);

        // The records screen loads its list off the main thread, so the test waits for an adapter
        // with the one reading, shown with two decimals.
        main.findViewById(R.id.main_menuRecords).performClick();
        ListView list = main.findViewById(R.id.babyTempRecords_lvList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("36.60 °C", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.babytemp_txtMinTemp)).getText().toString());
    }

    @Test
    public void deviceChoiceIsRememberedAndChooseDeviceReturnsToIt() {
        // With no device remembered, the main screen opens on the device choice.
        assertTrue(screen(main) instanceof FragmentDeviceSelection);
        // Each pair is a button and the device number it must store; showDeviceSelection brings
        // the choice back before each click, because a choice may open its own screen.
        int[][] buttons = {{R.id.llDeviceSelectionTensiometerButton, 1}, {R.id.llDeviceSelectionBraceleteButton, 2},
                {R.id.llDeviceSelectionBabyTempButton, 4}, {R.id.llDeviceSelectionThermometerButton, 5},
                {R.id.llDeviceSelectionOximeter, 7}, {R.id.llDeviceSelectionWeightScale, 6}};
        for (int[] button : buttons) {
            main.showDeviceSelection();
            main.findViewById(button[0]).performClick();
            assertEquals(button[1], app.getDeviceSelected());
        }

        // a device whose screen is in the build opens it, now and at the next start
        main.showDeviceSelection();
        main.findViewById(R.id.llDeviceSelectionBabyTempButton).performClick();
        assertTrue(screen(main) instanceof FragmentRecordsBabytemp);
        // A second MainActivity stands for the next start and must open the remembered baby
        // screen.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(next) instanceof FragmentRecordsBabytemp);
        // The choose_device menu item leads back to the choice.
        next.onOptionsItemSelected(new RoboMenuItem(R.id.choose_device));
        assertTrue(screen(next) instanceof FragmentDeviceSelection);
    }

    @Test
    public void pillTakerOffersTheStoreOrOpensItsApp() {
        // With no such app installed, the button shows an install prompt whose positive button
        // opens the store page.
        main.findViewById(R.id.llDeviceSelectionPillTaker).performClick();
        AlertDialog prompt = dialog(R.string.install_pillreminder_app);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=es.lifevit.pillreminder", shadowOf(app).getNextStartedActivity().getDataString());

        // Registering a launcher activity for the package makes the app count as installed, and
        // the same button then launches that activity directly.
        ComponentName pill = new ComponentName("es.lifevit.pillreminder", "es.lifevit.pillreminder.Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pill);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(pill, launcher);
        main.findViewById(R.id.llDeviceSelectionPillTaker).performClick();
        assertEquals(pill, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    @Config(qualifiers = "h640dp") // the side panel has room for both rows
    public void tappingAProfileMakesItActiveMarksItsRowAndItsEditIconOpensItsForm() {
        // Row 0, Ana, starts as the active profile.
        assertTrue(marked(0));
        row(1).performClick();
        assertEquals("Leo", app.getActualUser().getName());
        assertTrue(marked(1));
        assertFalse(marked(0));

        // The edit icon opens NewUserActivity for result with request code 1 and the active
        // profile's token.
        row(1).findViewById(R.id.icEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewUserActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(1, edit.requestCode);
        assertEquals(app.getActualUser().getToken(), edit.intent.getStringExtra("token"));
    }

    @Test
    public void withTheBraceletOnlyTheMainUserIsActive() {
        // With Leo active, choosing the bracelet is refused with a prompt to select the main user,
        // and the device stays 0.
        row(1).performClick();
        main.findViewById(R.id.llDeviceSelectionBraceleteButton).performClick();
        dialog(R.string.select_main_user).dismiss();
        assertEquals(0, app.getDeviceSelected());

        // With Ana active the bracelet is stored as 2; from then on switching to Leo is refused
        // and Ana stays active.
        row(0).performClick();
        main.findViewById(R.id.llDeviceSelectionBraceleteButton).performClick();
        assertEquals(2, app.getDeviceSelected());
        row(1).performClick();
        dialog(R.string.bracelet_user_change_not_allowed).dismiss();
        assertEquals("Ana", app.getActualUser().getName());
    }

    @Test
    public void subusersAreCreatedEditedAndDeleted() throws Exception {
        // The new-user menu item opens the form for result; Robolectric does not launch it, so the
        // test builds it from that intent.
        main.findViewById(R.id.main_menuNewUser).performClick();
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        NewUserActivity form = Robolectric.buildActivity(NewUserActivity.class, create.intent).setup().get();
        type(form, R.id.edtUserName, "Sara");
        type(form, R.id.edtHeight, "110");
        type(form, R.id.edtWeight, "20");
        form.findViewById(R.id.txtFemale).performClick();
        form.findViewById(R.id.txtAgeValue).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2016, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        form.findViewById(R.id.txtRegister).performClick();
        waitFor(form::isFinishing);
        // The account's user list holds Leo at index 0 and the new Sara at index 1.
        assertEquals("Sara", server.account(MAIL).users.get(1).name);
        // The main screen's result handler refreshes the list even with a cancelled result; Sara
        // follows Ana and Leo as row 2.
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Sara", ((TextView) row(2).findViewById(R.id.txtName)).getText().toString());

        // Editing row 2 saves the new name both on the server and in the app's user data.
        form = edit(2);
        type(form, R.id.edtUserName, "Sarah");
        form.findViewById(R.id.txtSave).performClick();
        waitFor(form::isFinishing);
        assertEquals("Sarah", server.account(MAIL).users.get(1).name);
        assertEquals("Sarah", app.getUserData().getUsers().get(1).getName());

        // Delete asks for confirmation; afterwards only Leo remains, on the server and locally.
        form = edit(2);
        form.findViewById(R.id.txtDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
        assertEquals(1, server.account(MAIL).users.size());
        assertEquals(1, app.getDbManager().readSubusers(app.getUserData().getToken()).size());
    }

    @Test
    public void onlySubusersOfferDelete() {
        // Row 1 is Leo, a sub-user, and offers delete; row 0 is Ana, the account holder, and does
        // not.
        assertEquals(View.VISIBLE, edit(1).findViewById(R.id.txtDelete).getVisibility());
        assertEquals(View.GONE, edit(0).findViewById(R.id.txtDelete).getVisibility());
    }

    @Test
    public void professionalIsPickedAddedCalledAndRemoved() throws Exception {
        // The search dialog first lists, unfiltered, the professionals of the chosen province.
        View dialog = searchProfessionals();
        RecyclerView list = dialog.findViewById(R.id.selection_dialog_list);
        assertEquals(2, list.getAdapter().getItemCount()); // Madrid's two
        ((EditText) dialog.findViewById(R.id.selection_dialog_filter)).setText("fer LUC");
        assertEquals(1, list.getAdapter().getItemCount());
        // Idles so the list lays out its row before the first child is clicked, then again so the
        // choice reaches the screen.
        idle();
        list.getChildAt(0).performClick();
        idle();
        assertEquals("Lucía Ferrer Ibáñez", ((TextView) main.findViewById(R.id.txtProfessional)).getText().toString());

        // Adding opens a legal step; accepting without the checkbox ticked is refused with a
        // dialog.
        main.findViewById(R.id.btnProfessionAdd).performClick();
        main.findViewById(R.id.btnProfessionalLegalAccept).performClick();
        dialog(R.string.error_legal_professional).dismiss();
        ((CheckBox) main.findViewById(R.id.checkboxProfessionalLegal)).setChecked(true);
        main.findViewById(R.id.btnProfessionalLegalAccept).performClick();
        // Once the add answer is handled, the selected-professional view shows and both the server
        // and the local user hold professional 101.
        waitFor(() -> main.findViewById(R.id.llProfessionalSelected).getVisibility() == View.VISIBLE);
        assertEquals("101", server.account(MAIL).professional.get("uuid"));
        assertEquals("101", app.getDbManager().getUserByToken(app.getToken()).getProfessional().getUuid());

        main.findViewById(R.id.txtProfessionalPhone).performClick(); // asks for CALL_PHONE first
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // With the permission granted, the same click places a call to the professional's number.
        main.findViewById(R.id.txtProfessionalPhone).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+34 910 000 101", call.getDataString());

        // Removing clears the professional on the server and locally, and the selection view is
        // shown again.
        main.findViewById(R.id.btnProfessionRemove).performClick();
        waitFor(() -> main.findViewById(R.id.llSelectProfessional).getVisibility() == View.VISIBLE);
        assertNull(server.account(MAIL).professional);
        assertNull(app.getDbManager().getUserByToken(app.getToken()).getProfessional());
    }

    @Test
    public void aSearchMatchingNobodyShowsTheEmptyText() throws Exception {
        View dialog = searchProfessionals();
        ((EditText) dialog.findViewById(R.id.selection_dialog_filter)).setText("lucía zzz");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.selection_dialog_empty).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.selection_dialog_list).getVisibility());
    }

    /** Professional screen from the menu, España → Madrid, then the searchable list; its view. */
    private View searchProfessionals() throws Exception {
        main.findViewById(R.id.main_menuProfessional).performClick();
        assertTrue(screen(main) instanceof FragmentProfessional);
        // The country list comes from the server, so pick is retried until España is offered; pick
        // dismisses the dialog each time it is not.
        waitFor(() -> pick(R.id.btnProfessionalCountry, "España")); // once the list has come
        // The province list must already be there once the country is chosen.
        assertTrue(pick(R.id.btnProfessionalProvince, "Madrid"));
        main.findViewById(R.id.btnProfessional).performClick();
        idle();
        // The dialog fragment is looked up under its tag exactly as the app spells it.
        return screen(main).getChildFragmentManager().findFragmentByTag("selectioDialog").getView();
    }

    /** Opens the picker behind the button and picks the entry; false while it is not listed. */
    private boolean pick(int button, String entry) {
        // Each call opens the picker anew and looks at the latest alert dialog.
        main.findViewById(button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return true;
            }
        }
        // A dialog without the entry is dismissed, so the next attempt opens a fresh one.
        dialog.dismiss();
        return false;
    }

    /**
     * A start in a new process: the main screen, then the service it started, created as the
     * system creates it, after the screen has resumed.
     */
    private MainActivity start() {
        if (service != null) {
            service.destroy();
        }
        // Clears the service's static instance, as a new process would have none.
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "instance", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric does not create started services, so the intent MainActivity started is used
        // to build, create and start the service by hand, with start id 1 as for a first start.
        service = Robolectric.buildService(BluetoothLeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Runs what the activity and the service posted while they were starting.
        idle();
        return activity;
    }

    /** Bluetooth and location on, and a device advertising its name, offering these services. */
    private BluetoothDevice advertise(String address, String name, BluetoothGattService... services) {
        // Grants the permissions, enables the GPS provider and switches the adapter on, so that
        // the scan can go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The given services become discoverable only when the app opens a GATT connection to this
        // device.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService offered : services) {
                shadowOf(gatt).addDiscoverableService(offered);
            }
        });
        // Raw advertisement data sized as a fixed five-byte head plus the name, whose bytes are
        // copied in last; for "BFS-01" that is 11 bytes with a length byte of 7.
        byte[] record = new byte[5 + name.length()];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (1 + name.length());
        record[4] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 5, name.length());
        // The result is queued on the shadow scanner, so the app's scan reports the device with
        // this name.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        return device;
    }

    /**
     * Opens the form behind a row's edit icon, as the app starts it for result.
     */
    private NewUserActivity edit(int position) {
        row(position).findViewById(R.id.icEdit).performClick();
        return Robolectric.buildActivity(NewUserActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child, so the clicks
     * in it go through the adapter's own wiring.
     */
    private View row(int position) {
        idle();
        ListView users = main.findViewById(R.id.main_usersList);
        return users.getAdapter().getView(position, null, users);
    }

    /** Whether the list shows the profile's row with the active profile's background. */
    private boolean marked(int position) {
        idle();
        // Reads the laid-out child, so the row must fit on screen; its background's current
        // drawable colour is compared with the selected-profile colour.
        View shown = ((ListView) main.findViewById(R.id.main_usersList)).getChildAt(position);
        return ((GradientDrawable) shown.getBackground().getCurrent()).getColor().getDefaultColor()
                == main.getColor(R.color.user_selected_bg);
    }

    /**
     * Checks that the latest alert dialog is showing with the given message, and returns it for
     * the caller to click or dismiss.
     */
    private AlertDialog dialog(int message) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static androidx.fragment.app.Fragment screen(MainActivity activity) {
        // The fragment in the main container is the screen currently shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs only the tasks already due; the looper's clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
