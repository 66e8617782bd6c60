/*
 * Shows readings from a Bluetooth weight scale and lets the user save the latest one as a record.
 * Tapping the Bluetooth icon asks for Bluetooth to be enabled, then for location permission, then
 * starts a timed scan through BluetoothLeService. Two broadcast receivers follow connection state
 * and incoming measurements. Each measurement is drawn on screen and rebuilt into lastRecord,
 * which the save button writes to the database, sends on and uses to update the user's stored
 * weight. mDeviceConnectedAddress, mScanning, progressScan and the two handlers are shared between
 * the click handlers, the receivers and the delayed runnables, so they must change together.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragmentOptionsMenu;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.WeightUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Abstract base for the weight-scale screen; subclasses only decide through canSaveResult whether
 * a measurement may be saved, while all Bluetooth, display and saving logic lives here.
 */
public abstract class BaseFragmentWeightScale extends BaseFragmentOptionsMenu {

    private static final String TAG = BaseFragmentWeightScale.class.getSimpleName();

    protected ImageView btnBluetooth;
    private RelativeLayout btnSave;

    protected TextView txtWeightValue;
    protected TextView txtWeightUnit;
    protected TextView txtScaleDate;
    protected TextView txtScaleTime;
    protected TextView txtScaleDateWeight;
    protected TextView txtIMC;
    protected TextView txtGC;
    protected TextView txtWater;
    protected TextView txtMuscular;
    protected TextView txtBones;
    protected TextView txtCalories;
    protected TextView txtProtein;
    protected TextView txtObesity;
    protected TextView txtMetabolic;
    protected TextView txtSave;
    protected TextView txtMuscleTitle;
    protected TextView txtBonesTitle;
    protected TextView txtCaloriesTitle;
    protected TextView txtProteinTitle;
    protected TextView txtObesityTitle;
    protected TextView txtMetabolicTitle;

    protected View proteinContainer;

    private ImageView imgCircle1;
    private ImageView imgCircle2;
    private ImageView imgCircle3;
    private ImageView imgCircle4;
    protected ImageView scale_add_manually_icon;

    private boolean animationRunning;

    private Handler animationHandler;
    private Handler mHandler;
    /**
     * Used both as the delay before the scan timeout fires and as the scan duration passed to the
     * service, so the two end together.
     */
    private static final long SCAN_PERIOD = AppConstants.SCAN_PERIOD.intValue();
    /**
     * Delay in milliseconds between frames of the connection pulse animation; one full cycle of
     * six frames takes six seconds.
     */
    private static final int ANIMATION_INTERVAL = 1000;

    private DGUser currentUser;

    private boolean mScanning;
    /**
     * Address of the connected scale, or null when none is connected; the Bluetooth button click
     * and the scan timeout both branch on whether it is null.
     */
    private String mDeviceConnectedAddress = null;

    private ProgressDialog progressScan;

    /**
     * Called for every measurement with true only when the full body-composition set arrived with
     * all six values non-zero; a true return enables the save button unless the saved dialog is
     * still open.
     */
    protected abstract boolean canSaveResult(boolean measureCompleted);

    private DGSettingList settingList;
    /**
     * Most recent measurement built by setLastWeightMeasurement; each new broadcast replaces it,
     * and it stays null until the first one, so the save click does nothing before then.
     */
    private DGWeightScaleRecord lastRecord;

    /**
     * True while the "weight saved" dialog is open; it keeps new measurements from re-enabling the
     * save button until the user presses OK.
     */
    private boolean showingDialog = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_main_scale, container, false);

        // Receivers are registered here and unregistered in onDestroy, so each registration lasts
        // for the fragment's whole life and not just while it is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.ble.connect");
        filter.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        registerAppReceiver(connectReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE");
        filter.addAction("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT");
        filter.addAction("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
        filter.addAction("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE");
        registerAppReceiver(serviceReceiver, filter);

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_weightscale_main));
        // The actual user must exist here, because its setting list is read at once and used later
        // for the weight unit.
        currentUser = DagaApplication.getInstance().getActualUser();
        settingList = currentUser.getSettingList();
        initComponents(v);
        initListeners();
        initUI();

        // Both handlers post to the application's background HandlerThread, not the main thread,
        // so the runnables they run switch to the UI thread before touching views.
        animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

        return v;
    }

    /**
     * From Android 13 a receiver must say whether it is exported; RECEIVER_NOT_EXPORTED means only
     * broadcasts sent by this app are delivered to it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    private void initComponents(View v) {
        btnBluetooth = (ImageView) v.findViewById(R.id.scale_ic_bluetooth);
        imgCircle1 = (ImageView) v.findViewById(R.id.scale_imgCircle1);
        imgCircle2 = (ImageView) v.findViewById(R.id.scale_imgCircle2);
        imgCircle3 = (ImageView) v.findViewById(R.id.scale_imgCircle3);
        imgCircle4 = (ImageView) v.findViewById(R.id.scale_imgCircle4);

        scale_add_manually_icon = (ImageView) v.findViewById(R.id.scale_add_manually_icon);

        btnSave = (RelativeLayout) v.findViewById(R.id.scale_rlSave);

        txtWeightValue = (TextView) v.findViewById(R.id.scale_weight_value);
        txtWeightUnit = (TextView) v.findViewById(R.id.scale_weight_unit);
        txtScaleDate = (TextView) v.findViewById(R.id.scale_date);
        txtScaleTime = (TextView) v.findViewById(R.id.scale_time);
        txtScaleDateWeight = (TextView) v.findViewById(R.id.scale_date_weight);
        txtIMC = (TextView) v.findViewById(R.id.scale_imc);
        txtGC = (TextView) v.findViewById(R.id.scale_gc);
        txtWater = (TextView) v.findViewById(R.id.scale_water);
        txtMuscular = (TextView) v.findViewById(R.id.scale_muscular);
        txtBones = (TextView) v.findViewById(R.id.scale_bones);
        txtCalories = (TextView) v.findViewById(R.id.scale_calories);
        txtProtein = (TextView) v.findViewById(R.id.scale_protein);
        txtObesity = (TextView) v.findViewById(R.id.scale_obesity);
        txtMetabolic = (TextView) v.findViewById(R.id.scale_metabolic_age);

        txtSave = (TextView) v.findViewById(R.id.scale_txtSave);

        txtMuscleTitle = (TextView) v.findViewById(R.id.weight_scale_muscle_label);
        txtBonesTitle = (TextView) v.findViewById(R.id.weight_scale_bones_label);
        txtCaloriesTitle = (TextView) v.findViewById(R.id.weight_scale_calories_label);
        txtProteinTitle = (TextView) v.findViewById(R.id.weight_scale_protein_label);
        txtObesityTitle = (TextView) v.findViewById(R.id.weight_scale_obesity_label);
        txtMetabolicTitle = (TextView) v.findViewById(R.id.weight_scale_metabolic_age_label);

        proteinContainer = v.findViewById(R.id.weight_scale_protein_label_container);

        // One regular typeface from the shared FontCache is applied to the value labels;
        // txtScaleTime and the title labels keep their layout font.
        Typeface standard = FontCache.get("fonts/MyriadPro-Regular.otf", activity);

        txtWeightValue.setTypeface(standard);
        txtWeightUnit.setTypeface(standard);
        txtScaleDate.setTypeface(standard);
        txtScaleDateWeight.setTypeface(standard);
        txtIMC.setTypeface(standard);
        txtGC.setTypeface(standard);
        txtWater.setTypeface(standard);
        txtMuscular.setTypeface(standard);
        txtBones.setTypeface(standard);
        txtCalories.setTypeface(standard);
        txtSave.setTypeface(standard);
        txtProtein.setTypeface(standard);
        txtObesity.setTypeface(standard);
        txtMetabolic.setTypeface(standard);
    }

    protected void initListeners() {
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps run in order: the database insert returns the local id, which is stored on
                // the record before it is sent, so the sent copy carries that id; the user's
                // weight is then copied from the record before the user update task starts.
                if (lastRecord != null) {
                    DBManager db = DagaApplication.getInstance().getDbManager();
                    int id = db.addRecord(lastRecord);
                    lastRecord.setId(id);
                    DagaApplication.getInstance().sendRecord(lastRecord);
                    currentUser.setKg(lastRecord.getWeightKg());
                    execUpdateUser();
                    // Save stays disabled after one save, and the open dialog keeps later
                    // measurements from enabling it again until it is dismissed.
                    btnSave.setEnabled(false);
                    showDialog();

                    FitUtils.sendWeight(lastRecord);
                }
            }
        });

        btnBluetooth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clickability is used as a busy flag: it is cleared below and only restored once
                // the enable request, permission prompt, scan or disconnect finishes, so repeated
                // taps are ignored meanwhile.
                if (!btnBluetooth.isClickable()) {
                    return;
                }

                // When the service exists but has no adapter, the device has no Bluetooth; the
                // toast is shown and the button is left clickable.
                if (BluetoothLeService.getInstance() != null) {
                    if (BluetoothLeService.getInstance().getBluetoothAdapter() == null) {
                        Toast.makeText(activity.getApplicationContext(), R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                btnBluetooth.setClickable(false);

                // With no scale connected the tap starts the flow enable Bluetooth, then
                // onActivityResult, then scanLeDevice; with one connected it asks the service to
                // disconnect that address and turns the icon off at once.
                if (mDeviceConnectedAddress == null) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, AppConstants.BLUETOOTH_CONNECT);
                } else {
                    enableBluetoothButton(false);
                    Intent intent = new Intent("es.zenravia.daga.ble.disconnect");
                    intent.putExtra("deviceAddress", mDeviceConnectedAddress);
                    activity.sendBroadcast(intent);
                    mDeviceConnectedAddress = null;
                }
            }
        });
    }

    /**
     * Save starts disabled until a measurement arrives and the unit label follows the user's scale
     * setting.
     */
    public void initUI() {
        btnSave.setEnabled(false);
        setWeightUnit();
    }

    private void setWeightUnit() {
        // The setting selects the kilogram or pound label; any other value leaves the unit label
        // with no text.
        String weightUnit = (settingList.getIntSetting("config_scale_unit") == AppConstants.WEIGHT_UNIT_KG) ? getResources().getString(R.string.kg_unit) : (settingList.getIntSetting("config_scale_unit") == AppConstants.WEIGHT_UNIT_LB) ? getResources().getString(R.string.lb_unit) : "";
        txtWeightUnit.setText(weightUnit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AppConstants.BLUETOOTH_CONNECT:
                // Only an accepted enable request starts the scan; a refusal shows a toast and
                // gives the button back so the user can try again.
                if (resultCode == Activity.RESULT_OK) {
                    scanLeDevice(true);
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
                    btnBluetooth.setClickable(true);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On each resume the connection state is read back from the service, so the icon and
        // animation match a scale connected or lost while the fragment was not visible.
        if (BluetoothLeService.getInstance() != null) {
            mDeviceConnectedAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_WEIGHT_SCALE);
        }
        if (mDeviceConnectedAddress == null) {
            enableBluetoothButton(false);
        } else {
            btnBluetooth.setClickable(true);
            enableBluetoothButton(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreateView; unregistering them here stops broadcasts
        // from reaching a destroyed fragment.
        activity.unregisterReceiver(serviceReceiver);
        activity.unregisterReceiver(connectReceiver);
    }

    private void enableBluetoothButton(boolean isEnabled) {
        // getResources needs the fragment to be attached, and receivers or runnables can call this
        // after it has been detached, so those calls are ignored.
        if (!isAdded()) return;
        if (isEnabled) {
            btnBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_on));
            runAnimation();
        } else {
            btnBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
            stopAnimation();
        }
    }

    private void runAnimation() {
        if (animationHandler == null) {
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        }
        // The flag keeps a second call from posting another copy of the looping runnable, which
        // would speed up the pulse.
        if (!animationRunning) {
            animationHandler.post(runnableAnimation);
            animationRunning = true;
        }

        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.PrimaryColor), PorterDuff.Mode.SRC_IN);
        imgCircle1.setColorFilter(filter);
        imgCircle2.setColorFilter(filter);
        imgCircle3.setColorFilter(filter);
        imgCircle4.setColorFilter(filter);
    }

    private void stopAnimation() {
        if (animationHandler != null) {
            // Pending frames are removed and the handler is replaced with a fresh one on the same
            // looper, so a frame already running will post to the new handler only.
            animationHandler.removeCallbacks(runnableAnimation);
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

            animationRunning = false;
        }

        // All circles are made visible again so the disconnected icon is shown whole and gray
        // rather than stuck on a partial animation frame.
        if (imgCircle2 != null) {
            imgCircle2.setVisibility(View.VISIBLE);
            imgCircle3.setVisibility(View.VISIBLE);
            imgCircle4.setVisibility(View.VISIBLE);
        }

        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.unselected_gray), PorterDuff.Mode.SRC_IN);
        imgCircle1.setColorFilter(filter);
        imgCircle2.setColorFilter(filter);
        imgCircle3.setColorFilter(filter);
        imgCircle4.setColorFilter(filter);
    }

    /**
     * Each frame runs on the background handler, updates views on the UI thread, then posts itself
     * again after ANIMATION_INTERVAL; the loop ends when the activity is gone or stopAnimation
     * removes it.
     */
    private Runnable runnableAnimation = new Runnable() {
        private int position = 0;

        @Override
        public void run() {
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every frame checks that the service still holds the connected address; if
                    // not, the icon is turned off, and that also stops the loop.
                    if (BluetoothLeService.getInstance().getConnectedDeviceByAddr(mDeviceConnectedAddress) == null) {
                        enableBluetoothButton(false);
                        return;
                    }

                    // Circle 1 is never hidden, so the frames show 1, 2, 3, 4, 3 and 2 circles in
                    // turn, a pulse that grows and shrinks.
                    switch (position) {
                        case 0:
                            imgCircle2.setVisibility(View.GONE);
                            imgCircle3.setVisibility(View.GONE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                        case 1:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.GONE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                        case 2:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.VISIBLE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                        case 3:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.VISIBLE);
                            imgCircle4.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.VISIBLE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                        case 5:
                            imgCircle2.setVisibility(View.VISIBLE);
                            imgCircle3.setVisibility(View.GONE);
                            imgCircle4.setVisibility(View.GONE);
                            break;
                        default:
                    }
                    // Advances the frame and wraps it at six: from 5, ++position gives 6 and 6 % 6
                    // gives 0.
                    position = ++position % 6;
                }
            });

            animationHandler.postDelayed(runnableAnimation, ANIMATION_INTERVAL);
        }
    };

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops before the permission prompt or the scan dialog is shown for an activity that
            // is closing.
            if (getActivity().isFinishing())
                return; //IF ACTIVITY IS FINISHING, THEN NEVER RUN ANYTHING AFTER IT
            // Scanning needs fine location permission; the listener runs for both outcomes and
            // gives the button back either way, but only an accepted request shows the dialog and
            // starts the scan.
            requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_FINE_LOCATION, AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION, R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {

                @Override
                public void onRequestAccepted(boolean accepted) {
                    btnBluetooth.setClickable(true);

                    if (accepted) {
                        // The dialog is made once and shown again on later scans; cancelling it
                        // stops the scan, drops the pending timeout and resets the button to off.
                        if (progressScan == null) {
                            progressScan = ProgressDialog.show(activity, activity.getString(R.string.bt_scan_devices), activity.getString(R.string.bt_scan_devices_msg), true, true, new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mHandler.removeCallbacks(bluetoothRunnable);
                                    stopScanning();
                                    mDeviceConnectedAddress = null;
                                    btnBluetooth.setClickable(true);
                                    enableBluetoothButton(false);
                                }
                            });
                        } else {
                            progressScan.show();
                        }

                        // The timeout is posted before the scan starts, so bluetoothRunnable
                        // always runs after SCAN_PERIOD unless a connection, an error or a cancel
                        // removes it first.
                        mHandler.postDelayed(bluetoothRunnable, SCAN_PERIOD);
                        startScanning();
                    }
                }

            });
        } else {
            // The stop path is used when the service reports a connection; it ends the scan state
            // and gives the button back.
            stopScanning();
            btnBluetooth.setClickable(true);
        }
    }

    /**
     * Scan timeout, also run directly by the error receiver: it stops scanning and decides the
     * result by whether serviceReceiver has recorded an address, showing "device not found" when
     * it has not.
     */
    private Runnable bluetoothRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    stopScanning();
                    if (mDeviceConnectedAddress == null) {
                        enableBluetoothButton(false);
                        Toast.makeText(activity.getApplicationContext(), R.string.device_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        enableBluetoothButton(true);
                    }
                    // progressScan is created in scanLeDevice before this runnable is first
                    // posted, but the error receiver also runs it when no scan dialog was made.
                    if (progressScan != null) {
                        progressScan.dismiss();
                    }
                    btnBluetooth.setClickable(true);
                }
            });
        }
    };

    private void startScanning() {
        if (getActivity() == null) {
            return;
        }

        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }

        mScanning = true;
        // Asks the service to find and connect a weight scale within SCAN_PERIOD; the outcome
        // comes back as broadcasts to the two receivers, not as a return value.
        BluetoothLeService.getInstance().connectDevice(AppConstants.DEVICE_WEIGHT_SCALE, SCAN_PERIOD, null, true);
    }

    private void stopScanning() {
        // The pending timeout is removed and the dialog dismissed only while a scan is marked
        // running; the flag is cleared in every case, so repeated calls do nothing more.
        if (mScanning) {
            mHandler.removeCallbacks(bluetoothRunnable);
            if (progressScan != null) {
                progressScan.dismiss();
            }
        }
        mScanning = false;
    }

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A connect broadcast only ends the scan; the connected address and icon state are set
            // by serviceReceiver when the GATT status arrives.
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {
                scanLeDevice(false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {
                // Codes are turned into messages; a missing extra reads as 0 and, like any code
                // not listed, shows the generic unknown-error message.
                int error = intent.getIntExtra("error", 0);
                String errorDesc = null;
                switch (error) {
                    case AppConstants.CODE_LOCATION_DISABLED:
                        errorDesc = getString(R.string.permissions_denied_coarse_location);
                        break;
                    case AppConstants.CODE_BLUETOOTH_DISABLED:
                        errorDesc = getString(R.string.bluetooth_disabled);
                        break;
                    case AppConstants.CODE_LOCATION_TURN_OFF:
                        errorDesc = getString(R.string.need_turn_on_location);
                        break;
                    default:
                        errorDesc = getString(R.string.bt_error_unknown);
                }
                showError(errorDesc);
                // The pending timeout is removed and its body is run at once, so the scan is
                // stopped and the button and icon are reset now instead of after SCAN_PERIOD.
                mHandler.removeCallbacks(bluetoothRunnable);
                bluetoothRunnable.run();
            }
        }
    };

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE")) {
                // A missing status reads as -1, which matches neither branch, so such a broadcast
                // changes nothing.
                int status = intent.getIntExtra("status", -1);
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    // On connection the old readings are cleared to "---" before new measurements
                    // arrive, and the scan dialog and timeout are ended.
                    mDeviceConnectedAddress = intent.getStringExtra("deviceAddress");
                    enableBluetoothButton(true);
                    btnBluetooth.setClickable(true);
                    resetData();
                    stopScanning();
                } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    mDeviceConnectedAddress = null;
                    enableBluetoothButton(false);
                    btnBluetooth.setClickable(true);
                    Toast.makeText(context, R.string.device_disconnected, Toast.LENGTH_LONG).show();
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT")) {
                // A weight-only broadcast fills weight and BMI and shows "---" for the
                // body-composition fields; the complete broadcast fills them all.
                setLastWeightMeasurement(intent, false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE")) {
                setLastWeightMeasurement(intent, true);
            }
        }
    };

    /**
     * Weight arrives in kilograms and is converted only for display; Locale.ENGLISH keeps a dot as
     * the decimal mark whatever the device locale.
     */
    private void showMainWeight(double weight, int unitSetting) {
        double displayedWeight = weight;
        if (unitSetting == AppConstants.WEIGHT_UNIT_LB) {
            displayedWeight = WeightUtils.kgToLb(weight);
        }
        txtWeightValue.setText(String.format(Locale.ENGLISH, "%.1f", displayedWeight));
    }

    /**
     * Maps the status from WeightUtils to a text color: 2 and 3 get the two warning colors, and 0,
     * 1 or any other value get the default.
     */
    private void setTextViewColor(TextView tw, int status) {
        int color;
        switch (status) {
            case 2:
                color = R.color.status_prehyper;
                break;
            case 3:
                color = R.color.status_hyper1;
                break;
            case 0:
            case 1:
            default:
                color = R.color.status_default;
                break;
        }
        tw.setTextColor(getResources().getColor(color));
    }

    private void setLastWeightMeasurement(Intent intent, boolean hasExtraData) {
        int format = settingList.getIntSetting("config_scale_unit");

        // Missing extras read as 0 for all values except bia, which reads as -1; zeros later mark
        // the body composition as incomplete.
        double weightKg = intent.getDoubleExtra("weightScaleWeight", 0);
        showMainWeight(weightKg, format);

        double fat = intent.getDoubleExtra("weightScaleFat", 0);
        double water = intent.getDoubleExtra("weightScaleWater", 0);
        double mus = intent.getDoubleExtra("weightScaleMuscle", 0);
        double bmr = intent.getDoubleExtra("weightScaleBMR", 0);
        double visceral = intent.getDoubleExtra("weightScaleVisceral", 0);
        double bon = intent.getDoubleExtra("weightScaleBone", 0);
        double bia = intent.getDoubleExtra("weightScaleBia", -1);

        int deviceId = intent.getIntExtra("deviceId", -1);

        txtScaleDate.setText(AppConstants.formatter.format(new Date()));
        txtScaleTime.setText(AppConstants.timeFormatter.format(new Date()));

        currentUser = DagaApplication.getInstance().getActualUser();

        // Height falls back to 1.7 m when there is no user. Example: 70 kg at 175 cm gives 70 /
        // (1.75 * 1.75) = 70 / 3.0625 = 22.857, shown as "22.9".
        double size = 1.7;
        if (currentUser != null) {
            size = currentUser.getCms() / 100.0;
        }
        double imc = weightKg / (size * size);
        txtIMC.setText(String.format(Locale.ENGLISH, "%.1f", imc));
        int colortemp = WeightUtils.getActualColorForValue(AppConstants.WEIGHT_SCALE_BMI, imc);
        setTextViewColor(txtIMC, colortemp);

        if (hasExtraData) {
            txtGC.setText(String.format(Locale.ENGLISH, "%.1f", fat) + "%");
            txtWater.setText(String.format(Locale.ENGLISH, "%.1f", water) + "%");
            txtMuscular.setText(String.format(Locale.ENGLISH, "%.1f", mus) + "%");
            txtCalories.setText((int) bmr + " " + getResources().getString(R.string.kcal_string));

            // Bone mass comes in kilograms like the weight and follows the same unit setting, so
            // its unit label is picked here along with the converted value.
            String boneUnit = getResources().getString(R.string.kg_unit);
            double displayedBone = bon;
            if (format == AppConstants.WEIGHT_UNIT_LB) {
                displayedBone = WeightUtils.kgToLb(bon);
                boneUnit = getResources().getString(R.string.lb_unit);
            }

            txtBones.setText(String.format(Locale.ENGLISH, "%.1f", displayedBone) + " " + boneUnit);
            // Protein, obesity and metabolic age are derived by WeightUtils from muscle, weight
            // and BMI rather than read from the broadcast.
            txtProtein.setText(String.format(Locale.ENGLISH, "%.1f", WeightUtils.getProteinPercentage(mus)) + "%");
            txtObesity.setText(String.format(Locale.ENGLISH, "%.1f", WeightUtils.getObesityPercentage(weightKg)) + "%");
            txtMetabolic.setText("" + String.format(Locale.ENGLISH, "%.1f", WeightUtils.getBodyAge(imc)));
            colortemp = WeightUtils.getActualColorForValue(AppConstants.WEIGHT_SCALE_WATER, water);
            setTextViewColor(txtWater, colortemp);
            colortemp = WeightUtils.getActualColorForValue(AppConstants.WEIGHT_SCALE_FAT, fat);
            setTextViewColor(txtGC, colortemp);

        } else {
            // Protein, obesity and metabolic age are not reset in this branch, so they keep
            // whatever the last complete measurement or resetData wrote.
            txtGC.setText("---");
            txtWater.setText("---");
            txtMuscular.setText("---");
            txtCalories.setText("---");
            txtBones.setText("---");
            txtWater.setTextColor(getResources().getColor(R.color.status_default));
            txtGC.setTextColor(getResources().getColor(R.color.status_default));
        }

        // A new record replaces lastRecord on every measurement, so saving always stores the
        // latest reading; id -1, no server id and not-sent status mark it as unsaved and unsent.
        lastRecord = new DGWeightScaleRecord();

        lastRecord.setId(-1);
        lastRecord.setIdServer(null);
        lastRecord.setUser(DagaApplication.getInstance().getActualUser().getToken());
        lastRecord.setStatus(AppConstants.STATUS_NOT_SENT);
        lastRecord.setDate(new Date().getTime());
        lastRecord.setDeviceId(deviceId);

        lastRecord.setWeightKg(weightKg);
        lastRecord.setImc(imc);

        // Body composition counts as complete only when the full broadcast arrived and all six
        // values are non-zero; bia is not checked. Otherwise each of those fields is stored as -1.
        boolean correctData = hasExtraData && (fat != 0 && water != 0 && mus != 0 && bmr != 0 && visceral != 0 && bon != 0);
        if (correctData) {
            lastRecord.setFatPercentage(fat);
            lastRecord.setWaterPercentage(water);
            lastRecord.setMusclePercentage(mus);
            lastRecord.setBmrKcal(bmr);
            lastRecord.setVisceralPercent(visceral);
            lastRecord.setBoneKg(bon);
            lastRecord.setBia(bia);
        } else {
            lastRecord.setFatPercentage(-1);
            lastRecord.setWaterPercentage(-1);
            lastRecord.setMusclePercentage(-1);
            lastRecord.setBmrKcal(-1);
            lastRecord.setVisceralPercent(-1);
            lastRecord.setBoneKg(-1);
            lastRecord.setBia(-1);
        }

        Log.d(TAG, "showingDialog: " + showingDialog + ", canSaveResult: " + canSaveResult(correctData));
        // Both conditions must hold: the saved dialog must be closed and the subclass must accept
        // this measurement for the save button to be enabled.
        if (!showingDialog && canSaveResult(correctData)) {
            btnSave.setEnabled(true);
        }
    }

    /**
     * Clears every reading except the date and time labels; colors are left as they were.
     */
    private void resetData() {
        txtWeightValue.setText("---");
        txtIMC.setText("---");
        txtGC.setText("---");
        txtWater.setText("---");
        txtMuscular.setText("---");
        txtCalories.setText("---");
        txtBones.setText("---");
        txtProtein.setText("---");
        txtObesity.setText("---");
        txtMetabolic.setText("---");
    }

    /**
     * Confirmation after a save; it cannot be dismissed by back or by tapping outside, so
     * showingDialog is only cleared by pressing OK.
     */
    private void showDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.weight_saved_title));

        // set dialog message
        alertDialogBuilder.setMessage(getString(R.string.weight_saved_content));
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showingDialog = false;
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        showingDialog = true;
    }

    private void sendEmail() {
        TaskSendEmail email = new TaskSendEmail(getActivity());
        email.sendWeightScaleEmail(lastRecord);
    }

    /**
     * From Honeycomb the task runs on the thread pool executor so it runs in parallel rather than
     * waiting behind other tasks on the serial executor.
     */
    private void execUpdateUser() {
        TaskUpdateUser update = new TaskUpdateUser();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            update.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            update.execute(new Void[]{null});
        }
    }

    /**
     * Sends the updated current user to the server and, only if the server accepts it, stores the
     * user locally and refreshes the application's cached user data.
     */
    private class TaskUpdateUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // Starts from error -1 so a thrown exception gives a response that onPostExecute
            // treats as a failure and skips.
            DGObjectResponse response = new DGObjectResponse(-1, null);
            try {
                response = RESTManager.updateUser(currentUser);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(DGObjectResponse response) {
            // An error code of 0 or more counts as success; only then is the local database
            // changed, so a failed request leaves local data untouched.
            if (response.getError() >= 0) {
                DBManager dbManager = DagaApplication.getInstance().getDbManager();

                try {
                    boolean updated = dbManager.updateUser(currentUser);

                    if (updated) {
                        // The logged-in user is reloaded with its sub-users so the application's
                        // cached copy includes the new weight.
                        DGUser user = dbManager.getUserById(DagaApplication.getInstance().getUserData().getId());
                        user.setUsers(dbManager.readSubusers(user.getToken()));
                        DagaApplication.getInstance().setUserData(user);

                        // The actual user is replaced only when it is still the same user,
                        // compared by token ignoring case, so a user switch made during the
                        // request is not undone.
                        if (currentUser.getToken().equalsIgnoreCase(DagaApplication.getInstance().getActualUser().getToken())) {
                            DagaApplication.getInstance().setActualUser(currentUser);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

}
