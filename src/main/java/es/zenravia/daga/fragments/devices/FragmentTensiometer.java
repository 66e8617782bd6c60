/*
 * Runs the blood pressure monitor screen: it fills in the current user's profile line, checks for
 * Bluetooth, location permission and GPS, asks the shared BluetoothLeService to connect a
 * tensiometer, and then drives measurements by sending broadcasts that carry an "action" extra.
 * Replies arrive as broadcasts caught by three receivers, which are registered in onStart and
 * unregistered in onStop. The GATT status broadcast sets or clears mDeviceConnectedAddress, and
 * every later start or disconnect broadcast carries that field as "deviceAddress". A finished
 * reading is saved locally, sent on, pushed through FitUtils and shown in ResultsActivity. When
 * that screen returns, a follow-up command goes to the device.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.AndonTensiometerActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.ResultsActivity;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceNewTensiometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerAndon;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.widget.CustomImageView;

import java.text.DecimalFormat;
import java.util.Calendar;

public class FragmentTensiometer extends BaseFragment {
    private static final String TAG = "FragmentTensiometer";
    private TextView txtName, txtData;
    private ImageView btnPower;
    private ImageView imgPowerBack;
    private ImageView imgPowerBackGray;
    private CustomImageView imgColor;

    /**
     * Set when a permission-granted connect request starts, and cleared by any GATT status
     * broadcast; doConnect checks it so a second connect request is not issued while one is
     * pending.
     */
    private boolean isScanning = false;

    private TextView importMemoryButton;
    private TextView importAndonButton;
    private RelativeLayout tensiometer_connectionErrorDialog;
    private ImageView tensiometer_connectionErrorDialog_image;
    private TextView tensiometer_connectionErrorDialog_text;

    /**
     * Address of the connected tensiometer, or null when there is none; it is filled from the
     * service in initUI or from a GATT status broadcast, and cleared on disconnect or when the
     * link drops. onResume uses it to choose between running the connection checks and just
     * restoring the button.
     */
    private String mDeviceConnectedAddress = null;

    /**
     * The arguments bundle is empty; all state comes from the application instance and the
     * Bluetooth service.
     */
    public static FragmentTensiometer newInstance() {
        FragmentTensiometer fragment = new FragmentTensiometer();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main_tensiometer, container, false);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_tensiometer_main));
        // Order matters: initListeners and initUI use the views that initComponents looks up, so
        // it must run first.
        initComponents(view);
        initListeners();
        initUI();
        return view;
    }

    public void initUI(){
        // A null current user is shown as the anonymous profile, with the name set to the
        // anonymous label and the data line left blank.
        DGUser user = DagaApplication.getInstance().getActualUser();
        if (user != null){
            // "#.#" keeps at most one decimal, e.g. 72.46 kg shows as 72.5 and 70.0 shows as 70.
            DecimalFormat df = new DecimalFormat("#.#");
            txtName.setText(user.getName());
            txtData.setText(String.format(getResources().getString(R.string.profile_data),
                    Utils.getAge(user.getBirthDate()), df.format(user.getKg()), Utils.getMeters(user.getCms())));

        } else {
            txtName.setText(getString(R.string.profile_anonymous));
            txtData.setText("");
        }
        // The service singleton may not exist yet, so the lookup is guarded; if it is null, the
        // address keeps its previous value.
        if (BluetoothLeService.getInstance()!= null) {
            mDeviceConnectedAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_TENSIOMETER);
        }

        // An empty address counts the same as null, meaning no device.
        if (mDeviceConnectedAddress != null && !mDeviceConnectedAddress.isEmpty()){
            setDeviceConnected();
        }

        // A non-null address also goes through onConnected, which stores it, locks the menu and
        // broadcasts a start-measurement request, so opening the screen with a tensiometer already
        // connected starts a reading straight away.
        if (BluetoothLeService.getInstance()!= null) {
            String addr = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_TENSIOMETER);
            if (addr != null) {
                onConnected(addr);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {//onCreateOptionsMenu is what creates the menu.
        inflater.inflate(R.menu.fragment_devices, menu);
        // When Utils.isDkvUser is true, the device chooser entry is hidden.
        if (Utils.isDkvUser()) {
            MenuItem chooseDeviceItem = menu.findItem(R.id.choose_device);
            chooseDeviceItem.setVisible(false);
        }
    }

    private void initComponents(View view) {
        btnPower = view.findViewById(R.id.btnPower);
        imgPowerBack = view.findViewById(R.id.imgPowerBack);
        imgPowerBackGray = view.findViewById(R.id.imgPowerBackGray);
        // The colour ring is a custom view that draws power_color; the data receiver and
        // stopAnimation later set its fill percentage.
        imgColor = (CustomImageView) view.findViewById(R.id.imgColor);
        if (imgColor != null)
            imgColor.setImage(R.drawable.power_color);
        txtName = (TextView) view.findViewById(R.id.txtName);
        txtData = (TextView) view.findViewById(R.id.txtData);
        importMemoryButton = (TextView) view.findViewById(R.id.tensiometer_importMemoryButton);
        importAndonButton = (TextView) view.findViewById(R.id.tensiometer_importAndonButton);
        // When Utils.isCTIC is true, both import buttons start hidden, although an Andon device
        // reporting ready still makes the memory button visible later.
        if (Utils.isCTIC()) {
            importMemoryButton.setVisibility(View.GONE);
            importAndonButton.setVisibility(View.GONE);
        }

        tensiometer_connectionErrorDialog = (RelativeLayout) view.findViewById(R.id.tensiometer_connectionErrorDialog);
        tensiometer_connectionErrorDialog_image = (ImageView) view.findViewById(R.id.tensiometer_connectionErrorDialog_image);
        tensiometer_connectionErrorDialog_text = (TextView) view.findViewById(R.id.tensiometer_connectionErrorDialog_text);


        // The power button starts disabled and is enabled only once a device is connected or
        // ready.
        btnPower.setEnabled(false);

        // The typeface comes from assets through FontCache, using the host activity as context.
        Typeface fontMyriadPro = FontCache.get("fonts/MyriadPro-Regular.otf", activity);

        // fonts
        txtName.setTypeface(fontMyriadPro);
        txtData.setTypeface(fontMyriadPro);
    }

    private void initListeners() {
        // Locks the main menu and asks the service, by broadcast, to start a measurement on the
        // stored address; the menu is unlocked again when results, a data error or a lost
        // connection arrive.
        btnPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).enableMenu(false);
                Intent intent = new Intent("es.zenravia.daga.ble.start");
                intent.putExtra("deviceAddress", mDeviceConnectedAddress);
                intent.putExtra("action", "tensiometerStartMeasurement");
                activity.sendBroadcast(intent);
            }
        });

        // Sends the same start-measurement action as the power button; for an Andon device this
        // button is only shown after that device reports ready.
        importMemoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("es.zenravia.daga.ble.start");
                intent.putExtra("deviceAddress", mDeviceConnectedAddress);
                intent.putExtra("action", "tensiometerStartMeasurement");
                activity.sendBroadcast(intent);
            }
        });

        // Opens AndonTensiometerActivity without needing a connected address.
        importAndonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AndonTensiometerActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Clears the stored bracelet address preference, resets the power button and broadcasts a
     * disconnect for the current address. The broadcast is built before the field is set to null,
     * so it still carries the address.
     */
    private void disconnect() {
        PreferenceUtil.setTensiobraceletAddress(DagaApplication.getInstance(), "");
        btnPower.setEnabled(false);
        btnPower.setImageResource(R.drawable.power_off);
        setDeviceDisconnected();

        Intent intent = new Intent("es.zenravia.daga.ble.disconnect");
        intent.putExtra("deviceAddress", mDeviceConnectedAddress);
        activity.sendBroadcast(intent);
        mDeviceConnectedAddress = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        // When this request code arrives, the "tensiobraceletReturnCommand" action is sent to the
        // stored address; other request codes are ignored.
        if (requestCode == AppConstants.REQUEST_CODE_TENSIOMETER_RESULTS) {
            Intent intent = new Intent("es.zenravia.daga.ble.start");
            intent.putExtra("deviceAddress", mDeviceConnectedAddress);
            intent.putExtra("action", "tensiobraceletReturnCommand");
            activity.sendBroadcast(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no known device, the Bluetooth and GPS checks run and may start a connection;
        // otherwise only the connected button state is restored.
        if (mDeviceConnectedAddress == null) {
            checkIfBluetoothIsEnabled();
        } else {
            setDeviceConnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // These calls pair with the registrations in onStart, so both methods must keep the same
        // set of receivers, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        activity.unregisterReceiver(serviceReceiver);
        activity.unregisterReceiver(connectReceiver);
        activity.unregisterReceiver(bluetoothStateReceiver);
    }


    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("es.zenravia.daga.ble.connect");
        intentFilter.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        // The connection and data receivers are registered as not exported, so other apps cannot
        // deliver to them; the adapter state receiver below is registered without that flag.
        ContextCompat.registerReceiver(activity, connectReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER");
        intFilter.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER");
        intFilter.addAction("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
        intFilter.addAction("es.zenravia.daga.tensiometer.ACTION_RESULTS");
        intFilter.addAction("es.zenravia.daga.BROADCAST_ACTION_DATA_ERROR");
        intFilter.addAction("es.zenravia.daga.tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT");
        ContextCompat.registerReceiver(activity, serviceReceiver, intFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
    }


    /**
     *  BroadcastReceiver para la gestion de la conexion
     **/

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {
                scanLeDevice(false, false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {
                int errorCode = intent.getIntExtra("error", 0);
                String error;
                // Any code other than the three listed falls through to the generic unknown
                // Bluetooth error text.
                switch (errorCode) {
                    case AppConstants.CODE_LOCATION_DISABLED:
                        error = getString(R.string.permissions_denied_coarse_location);
                        break;
                    case AppConstants.CODE_BLUETOOTH_DISABLED:
                        error = getString(R.string.bluetooth_disabled);
                        break;
                    case AppConstants.CODE_LOCATION_TURN_OFF:
                        error = getString(R.string.need_turn_on_location);
                        break;
                    default:
                        error = getString(R.string.bt_error_unknown);
                        break;
                }
                showError(error);
            }
        }
    };

    /**
     *  BroadcastReceiver para los datos de los dispositivos Bluetooth
     **/

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // When measuring starts, the two back rings spin in opposite directions until
            // stopAnimation clears them.
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.tensiometer.BROADCAST_ACTION_TENSIOMETER_START_MEASUREMENT")) {
                Animation rotate = AnimationUtils.loadAnimation(activity, R.anim.rotate_right);
                imgPowerBack.startAnimation(rotate);
                rotate = AnimationUtils.loadAnimation(activity, R.anim.rotate_left);
                imgPowerBackGray.startAnimation(rotate);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_DATA_AVAILABLE_TENSIOMETER")) {
                final int pulse = intent.getIntExtra("pulse", 0);
                // The pulse is mapped onto the ring with 250 as full scale: 125 gives
                // (125/250.0)*100 = 50 and 200 gives 80; the value is not capped, so 300 gives
                // 120.
                final int percentage = (int)((pulse/250.0) * 100);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgColor.setPercentage(percentage);
                    }
                });
            } else if ((intent.getAction().equalsIgnoreCase("es.zenravia.daga.tensiometer.ACTION_RESULTS"))) {
                ((MainActivity) activity).enableMenu(true);
                stopAnimation();
                final int dia = intent.getIntExtra("dia", 0);
                final int sys = intent.getIntExtra("sys", 0);
                final int pulse = intent.getIntExtra("pulse", 0);
                final boolean saved = intent.getBooleanExtra("saved", false);
                // "saved" and "deviceId" are passed unchanged to saveMeasurement and
                // ResultsActivity; deviceId is -1 when the extra is absent.
                final int deviceId = intent.getIntExtra("deviceId", -1);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tensiometers other than the bracelet are disconnected after each
                        // reading, which also clears the address. A bracelet stays connected and
                        // keeps its address, which the return command sent from onActivityResult
                        // reuses.
                        DGBleDevice device = BluetoothLeService.getInstance().getConnectedDeviceByAddr(mDeviceConnectedAddress);
                        if (!(device instanceof DGBleDeviceTensiometerBracelet)) {
                            disconnect();
                        }
                        else {
                            stopAnimation();
                            ((MainActivity) activity).enableMenu(true);
                        }

                        // The record is stored before ResultsActivity opens, so it is kept even if
                        // that screen is left without a result.
                        saveMeasurement(sys, dia, pulse, saved, deviceId);
                        Intent mIntent = new Intent(activity, ResultsActivity.class);
                        mIntent.putExtra("sys", sys);
                        mIntent.putExtra("dia", dia);
                        mIntent.putExtra("pulse", pulse);
                        mIntent.putExtra("saved", saved);
                        mIntent.putExtra("deviceId", deviceId);
                        activity.startActivityForResult(mIntent, AppConstants.REQUEST_CODE_TENSIOMETER_RESULTS);
                    }
                });

            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_DATA_ERROR")) {
                ((MainActivity) activity).enableMenu(true);
                stopAnimation();
                // Without an "error" extra, the menu and animation are still reset but no toast is
                // shown.
                if (intent.hasExtra("error")) {
                    final String errorStringValue = intent.getStringExtra("error");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(activity, errorStringValue, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
            else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER")) {
                // Any GATT status ends the scanning state, so doConnect may request a connection
                // again afterwards.
                isScanning = false;
                Log.d(TAG, "[CONNECTION] - Finalizó busqueda");
                // A missing status reads as -1, which matches none of the three branches.
                int status = intent.getIntExtra("status", -1);
                // A connected status stores the broadcast's address through onConnected, which
                // also requests a measurement.
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    String address = intent.getStringExtra("deviceAddress");
                    onConnected(address);
                } else if (status == DGBleDevice.STATE_READY) {
                    // device ready: act depending on the kind of tensiometer
                    ((MainActivity) activity).enableMenu(false);
                    // On ready, the kind of device decides the next step: the classic tensiometer
                    // and the bracelet wait for the power button, the newer tensiometer is told to
                    // start at once, and an Andon device reveals the memory import button. If no
                    // device is found for the address, nothing follows and the menu stays locked.
                    DGBleDevice device = BluetoothLeService.getInstance().getConnectedDeviceByAddr(mDeviceConnectedAddress);
                    if (device != null && device instanceof DGBleDeviceTensiometer) {
                        btnPower.setImageResource(R.drawable.power_on);
                        btnPower.setEnabled(true);
                    }
                    else if (device != null && device instanceof DGBleDeviceNewTensiometer) {
                        Intent start = new Intent("es.zenravia.daga.ble.start");
                        start.putExtra("deviceAddress", mDeviceConnectedAddress);
                        start.putExtra("action", "tensiometerStartMeasurement");
                        activity.sendBroadcast(start);
                    }
                    else if (device != null && device instanceof DGBleDeviceTensiometerBracelet) {
                        btnPower.setImageResource(R.drawable.power_on);
                        btnPower.setEnabled(true);
                    }
                    else if (device != null && device instanceof DGBleDeviceTensiometerAndon) {
                        importMemoryButton.setVisibility(View.VISIBLE);
                    }
                } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    // After a lost connection, the state is reset and the checks run again; with
                    // Bluetooth and GPS on they reach doConnect, which, since the address is now
                    // null and the button disabled, requests a new connection unless one is
                    // already pending.
                    Toast.makeText(activity.getApplicationContext(), R.string.connection_lost, Toast.LENGTH_SHORT).show();
                    ((MainActivity) activity).enableMenu(true);
                    mDeviceConnectedAddress = null;
                    btnPower.setEnabled(false);
                    btnPower.setImageResource(R.drawable.power_off);
                    importMemoryButton.setVisibility(View.GONE);
                    stopAnimation();
                    checkIfBluetoothIsEnabled();
                }
            }
        }
    };

    /**
     * Stores the address, shows the connected state, locks the main menu and asks the service to
     * start a measurement on that device.
     */
    private void onConnected(String address) {
        mDeviceConnectedAddress = address;
        setDeviceConnected();

        ((MainActivity) activity).enableMenu(false);
        Intent intent = new Intent("es.zenravia.daga.ble.start");
        intent.putExtra("deviceAddress", mDeviceConnectedAddress);
        intent.putExtra("action", "tensiometerStartMeasurement");
        activity.sendBroadcast(intent);
    }

    /**
     * With needsProgressBar true, this asks for fine location permission and, only if it is
     * granted, tells the service to connect a tensiometer and marks scanning as started.
     */
    private void scanLeDevice(boolean needsProgressBar, final boolean needPermission) {
        // we always need location permission to scan for Bluetooth LE devices
        if (needsProgressBar) {
            // A finishing activity skips the permission request entirely.
            if (getActivity().isFinishing()) {
                return;
            }
            requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_FINE_LOCATION, AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION, R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                @Override
                public void onRequestAccepted(boolean isGranted) {
                    if (isGranted) {
                        BluetoothLeService.getInstance().connectDevice(AppConstants.DEVICE_TENSIOMETER, -1L, null, true);
                        isScanning = true;
                        Log.d(TAG, "[CONNECTION] - Buscando...");
                    }
                }
            });
        }
    }

    /**
     * Reached from initUI, onResume and onConnected, so the connected toast can appear again each
     * time the screen resumes with a device.
     */
    private void setDeviceConnected() {
        btnPower.setImageResource(R.drawable.power_on);
        btnPower.setEnabled(true);
        Toast.makeText(getContext(), "Se ha conectado su dispositivo", Toast.LENGTH_LONG).show();
    }

    private void setDeviceDisconnected() {
        btnPower.setEnabled(false);
        btnPower.setImageResource(R.drawable.power_off);
    }

    /**
     * The checks run in order and the first failure shows the inline error panel: no adapter, then
     * Bluetooth off, then GPS off. Only when all of them pass is the panel hidden and doConnect
     * called.
     */
    private void checkIfBluetoothIsEnabled() {
        // showConnectionErrorDialog needs a context, and this also runs from broadcasts.
        if (!isAdded()) return;
        // If the service singleton is null, the adapter check is skipped and the later checks
        // decide.
        if (BluetoothLeService.getInstance() != null && BluetoothLeService.getInstance().getBluetoothAdapter() == null) {
            showConnectionErrorDialog(R.drawable.bt_disabled_1, R.string.device_not_support_bluetooth);
        } else if (!Utils.isBluetoothEnabled()) {
            showConnectionErrorDialog(R.drawable.bt_disabled_2, R.string.activate_bluetooth_dialog);
        } else if (!Utils.isGpsEnabled(getContext())) {
            showConnectionErrorDialog(R.drawable.bt_disabled_1, R.string.activate_gps_dialog);
        } else {
            tensiometer_connectionErrorDialog.setVisibility(View.GONE);
            doConnect();
        }
    }

    /**
     * Takes a drawable and a string resource; getContext needs an attached fragment, which
     * checkIfBluetoothIsEnabled ensures before calling here.
     */
    private void showConnectionErrorDialog(int image, int text) {
        tensiometer_connectionErrorDialog.setVisibility(View.VISIBLE);
        tensiometer_connectionErrorDialog_image.setImageDrawable(ContextCompat.getDrawable(getContext(), image));
        tensiometer_connectionErrorDialog_text.setText(text);
    }

    /**
     * Disconnects the current device if there is one, otherwise starts scanning
     */
    private void doConnect() {
        Log.d(TAG, "[CONNECTION] - doConnect");
        // An enabled power button also counts as connected, so when Bluetooth is switched on again
        // while a device is still known, the adapter state receiver ends up disconnecting it.
        if (btnPower.isEnabled() || (mDeviceConnectedAddress != null && !mDeviceConnectedAddress.isEmpty())) {
            disconnect();
        } else if(!isScanning){
            Log.d(TAG, "[CONNECTION] - doConnect - connect");
            scanLeDevice(true, false);
        }
    }

    /**
     * Builds a record stamped with the current time and the not-sent status, then inserts it. Only
     * a positive id from the insert leads to sending the record, updating the alarm, rescheduling
     * the reminder and pushing to FitUtils; a failed insert stops there.
     */
    private void saveMeasurement(int sys, int dia, int pulse, boolean saved, int deviceId) {
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        Calendar calendar = Calendar.getInstance();
        DGTensiometerRecord record = new DGTensiometerRecord();
        // The record starts with id -1 and no server id; the local id from addRecord is copied in
        // afterwards.
        record.setId(-1);
        record.setIdServer(null);
        // Without a current user (the anonymous profile) the record is stored with no token.
        record.setUser(DagaApplication.getInstance().getToken());
        record.setSystolic(sys);
        record.setDiastolic(dia);
        record.setPulse(pulse);
        record.setStatus(AppConstants.STATUS_NOT_SENT);
        record.setDate(calendar.getTimeInMillis());
        record.setDeviceId(deviceId);
        int id = dbManager.addRecord(record);
        if (id > 0) {
            record.setId(id);
            DagaApplication.getInstance().sendRecord(record);
            // With no current user, getActualUser returns null and the token lookup throws a
            // NullPointerException, which is caught here, so the alarm and reminder are skipped.
            try {
                dbManager.updateAlarm(DagaApplication.getInstance().getActualUser().getToken(), 0, calendar);
                // With alerts on, the reminder moves to maxDays after this measurement.
                DGUser user = DagaApplication.getInstance().getActualUser();
                if (user.getSettingList().getBooleanSetting("alertsEnabled_tensiometer", false)) {
                    // Example: a reading on day 100 of the year with maxDays 7 schedules the
                    // reminder for day 107 at the same time of day; Calendar.add carries over into
                    // the next year when needed.
                    calendar.add(Calendar.DAY_OF_YEAR, user.getSettingList().getIntSetting("maxDays"));
                    DagaApplication.getInstance().setTensiometerReminder(user.getToken(), user.getName(), user.getId(), calendar);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // These run after the try block, so they are sent even when the alarm or reminder step
            // fails.
            FitUtils.sendHeartRate(record);
            FitUtils.sendBloodPressure(record);
        }
    }

    /**
     * Every adapter state change runs the checks again, so turning Bluetooth off shows the error
     * panel and turning it back on can lead to doConnect.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                checkIfBluetoothIsEnabled();
            }
        }
    };

    private void stopAnimation() {
        // Empties the ring and stops both spins; called on results, on data errors and when the
        // connection is lost.
        imgColor.setPercentage(0.0F);
        imgPowerBack.clearAnimation();
        imgPowerBackGray.clearAnimation();
    }

}
