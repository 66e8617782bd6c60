/*
 * Runs a screen for a Bluetooth weight scale: it tells the user when Bluetooth or location is off,
 * asks BluetoothLeService to connect to a scale, animates four circle images while searching or
 * weighing, and shows the latest measurement in a grid. Broadcast receivers registered in
 * onCreateView and removed in onDestroy drive the flow. A connected status stops scanning and
 * switches to the weighing state, measurement broadcasts rebuild lastRecord, and a final result is
 * saved once per connection to the database, the server, the user profile and FitUtils. onResume
 * and Bluetooth adapter state changes re-run checkIfBluetoothIsEnabled, while onPause stops
 * scanning and the animation. The animation is scheduled on the application's handler thread and
 * hands its view changes to the UI thread.
 */
package es.zenravia.daga.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.adapter.WeightScaleAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragmentOptionsMenu;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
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
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.WeightUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment that owns the scale screen's views, its three broadcast receivers and the scan and
 * animation handlers; it also listens for taps on the result grid.
 */
public class FragmentWeightScale extends BaseFragmentOptionsMenu implements AdapterView.OnItemClickListener {

    private static final String TAG = FragmentWeightScale.class.getSimpleName();

    private static final long SCAN_PERIOD = AppConstants.SCAN_PERIOD;
    /**
     * Delay in milliseconds between two steps of runnableAnimation, so one full six-step cycle of
     * the circles takes six seconds.
     */
    private static final int ANIMATION_INTERVAL = 1000;

    /**
     * Codes of the grid cells to show, rebuilt by showLastWeight from the non-empty values of
     * lastRecord; the list order is the order the cells appear in the grid.
     */
    private ArrayList<Integer> menuList = null;

    /**
     * States accepted by changeInfoButton; each picks an icon, an info text, whether the
     * activate-Bluetooth button is visible and which animation runs.
     */
    private static final int INFO_BUTTON_BLUETOOTH_DISABLED = 1;
    private static final int INFO_BUTTON_GPS_DISABLED = 2;
    private static final int INFO_BUTTON_SEARCHING_FOR_DEVICE = 3;
    private static final int INFO_BUTTON_CURRENTLY_WEIGHTING = 4;

    protected TextView txtInfo;
    protected TextView txtWeightValue;
    protected TextView txtWeightUnit;
    private RelativeLayout btnActivateBluetooth;

    private ImageView imgCircle1;
    private ImageView imgCircle2;
    private ImageView imgCircle3;
    private ImageView imgCircle4;

    private boolean showingDialog = false;
    /**
     * Set by startScanning and cleared by stopScanning; while it is true, stopScanning also
     * removes the pending bluetoothRunnable from mHandler.
     */
    private boolean mScanning;
    private DGSettingList settingList;
    private DGUser currentUser;

    /**
     * Both handlers run on the looper of the application's handler thread, not on the main thread,
     * so anything they run must go through runOnUiThread to touch views.
     */
    private Handler mHandler;
    /**
     * Guards against posting runnableAnimation twice; without it every call to a run*Animation
     * method would start another self-rescheduling chain and the steps would speed up.
     */
    private boolean animationRunning;
    private Handler animationHandler;

    /**
     * Measurement being shown; null until the first measurement broadcast arrives, and while it is
     * null the results container stays hidden and checkIfBluetoothIsEnabled goes to the searching
     * state.
     */
    private DGWeightScaleRecord lastRecord;

    protected TextView txtSavedDate;
    protected TextView txtSavedTime;
    protected TextView txtSavedWeightValue;
    private GridView gridView;

    private WeightScaleAdapter adapter;

    /**
     * Makes a final result save only once per connection; reset to false when the scale reports a
     * connected status and set after saveRecord.
     */
    private boolean hasBeenSaved = false;

    private LinearLayout scale_fragment_icon_container;
    protected ImageView iconImage;
    private LinearLayout llResultsContainer;
    private LinearLayout scale_fragment_weight_grid_container;
    protected TextView scale_fragment_current_weight_info_text;

    public static FragmentWeightScale newInstance() {
        return new FragmentWeightScale();
    }

    /**
     * Registers the receivers before anything else, then loads the current user and settings,
     * which setWeightUnit in initUI needs, so that order must be kept; scanning itself starts
     * later from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_main_scale_2, container, false);


        IntentFilter filterConnection = new IntentFilter();
        filterConnection.addAction("es.zenravia.daga.ble.connect");
        filterConnection.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from inside this app,
        // which is where the BLE service sends its connection and measurement actions.
        ContextCompat.registerReceiver(activity, connectReceiver, filterConnection, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filterService = new IntentFilter();
        filterService.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE");
        filterService.addAction("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT");
        filterService.addAction("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
        filterService.addAction("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE");
        ContextCompat.registerReceiver(activity, serviceReceiver, filterService, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter bluetoothIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // System broadcast for Bluetooth adapter on and off changes, so the screen updates when
        // the user toggles Bluetooth outside the app.
        activity.registerReceiver(bluetoothStateReceiver, bluetoothIntentFilter);

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_weightscale_main));

        // currentUser is also the user whose weight saveRecord updates and TaskUpdateUser sends to
        // the server.
        currentUser = DagaApplication.getInstance().getActualUser();
        settingList = currentUser.getSettingList();

        initComponents(v);
        initListeners();
        initUI();


        // Created after initUI; the receivers and the permission callback of scanLeDevice use
        // mHandler, and they run only after this method returns.
        animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

        return v;
    }


    /**
     * Binds every view used by the fragment and applies the MyriadPro font to the text views; must
     * run before initListeners and initUI, which read these fields.
     */
    private void initComponents(View view) {
        imgCircle1 = view.findViewById(R.id.scale_fragment_square_image_1);
        imgCircle2 = view.findViewById(R.id.scale_fragment_square_image_2);
        imgCircle3 = view.findViewById(R.id.scale_fragment_square_image_3);
        imgCircle4 = view.findViewById(R.id.scale_fragment_square_image_4);
        txtWeightValue = view.findViewById(R.id.scale_fragment_weight_value_text);
        txtWeightUnit = view.findViewById(R.id.scale_fragment_weight_unit_text);
        scale_fragment_current_weight_info_text = view.findViewById(R.id.scale_fragment_current_weight_info_text);
        scale_fragment_icon_container = view.findViewById(R.id.scale_fragment_icon_container);
        iconImage = view.findViewById(R.id.scale_fragment_icon_image);
        txtInfo = view.findViewById(R.id.scale_fragment_info_text);
        btnActivateBluetooth = view.findViewById(R.id.scale_fragment_activate_bluetooth_container);
        llResultsContainer = view.findViewById(R.id.scale_fragment_results_container);

        txtSavedDate = view.findViewById(R.id.scale_fragment_saved_date_text);
        txtSavedTime = view.findViewById(R.id.scale_fragment_saved_time_text);
        txtSavedWeightValue = view.findViewById(R.id.scale_fragment_weight_value_saved_text);
        gridView = view.findViewById(R.id.scale_fragment_weight_grid);
        scale_fragment_weight_grid_container = view.findViewById(R.id.scale_fragment_weight_grid_container);

        Typeface font = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        txtWeightValue.setTypeface(font);
        txtWeightUnit.setTypeface(font);
        txtInfo.setTypeface(font);
        txtSavedDate.setTypeface(font);
        txtSavedTime.setTypeface(font);
        txtSavedWeightValue.setTypeface(font);
    }

    /**
     * The activate-Bluetooth button asks the system to turn Bluetooth on; the answer comes back in
     * onActivityResult under the BLUETOOTH_CONNECT request code.
     */
    protected void initListeners() {
        //OnClick listener
        btnActivateBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, AppConstants.BLUETOOTH_CONNECT);
            }
        });
    }

    public void initUI() {
        setWeightUnit();
        showLastWeight();
    }

    /**
     * Shows the results grid for lastRecord, or hides the results container when there is none.
     * Values are added only when they are above zero, so the -1.0 values that
     * setLastWeightMeasurement stores for missing body data never get a cell.
     */
    private void showLastWeight() {
        if (lastRecord == null) {
            llResultsContainer.setVisibility(View.GONE);
        } else {
            llResultsContainer.setVisibility(View.VISIBLE);
            scale_fragment_icon_container.setVisibility(View.GONE);

            menuList = new ArrayList<Integer>();

            if (lastRecord.getWeightKg() > 0.0) {
                menuList.add(0);
            }

            if (lastRecord.getImc() > 0.0) {
                menuList.add(1);
            }

            if (lastRecord.getObesityPercentage() > 0.0) {
                menuList.add(8);
            }

            if (lastRecord.getFatPercentage() > 0.0) {
                menuList.add(2);
            }

            if (lastRecord.getMusclePercentage() > 0.0) {
                menuList.add(3);
            }

            if (lastRecord.getVisceralPercent() > 0.0) {
                menuList.add(4);
            }

            if (lastRecord.getBoneKg() > 0.0) {
                menuList.add(5);
            }

            if (lastRecord.getWaterPercentage() > 0.0) {
                menuList.add(6);
            }

            if (lastRecord.getBmrKcal() > 0.0) {
                menuList.add(7);
            }

            if (lastRecord.getProteinPercentage() > 0.0) {
                menuList.add(9);
            }

            // Code 10 is added with no condition, so a shown record always has at least this cell.
            menuList.add(10);

            // This cell depends on WeightUtils.getBodyAge of the record's imc being above zero,
            // not on a field stored in the record.
            if (WeightUtils.getBodyAge(lastRecord.getImc()) > 0.0) {
                menuList.add(11);
            }


            // A new adapter is built each time so the grid reflects the current lastRecord and
            // settings.
            adapter = new WeightScaleAdapter(activity.getApplicationContext(), activity, menuList, lastRecord, settingList);

            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            gridView.setNumColumns(3);
            // Dimensions come back in pixels; dividing by density turns them into dp so that
            // convertDpToPixels below can scale the summed height back.
            int cellHeight = (int) (getResources().getDimension(R.dimen.height_item_weight_scale) / getResources().getDisplayMetrics().density);
            int cellMargin = (int) (getResources().getDimension(R.dimen.margin_small) / getResources().getDisplayMetrics().density);
            // Rounding n/3 + 0.4 gives the number of three-column rows: 4 cells give round(1.73) =
            // 2, 3 cells give round(1.4) = 1, 7 cells give round(2.73) = 3. The grid height is set
            // to cover all rows, so it does not need to scroll.
            long rows = Math.round(menuList.size() / 3d + 0.4);
            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.height = Utils.convertDpToPixels((cellHeight + cellMargin) * rows, activity.getApplicationContext());
            gridView.setLayoutParams(params);
            gridView.setFocusable(false);

            if (menuList == null || menuList.isEmpty()) {
                scale_fragment_weight_grid_container.setVisibility(View.GONE);
            } else {
                scale_fragment_weight_grid_container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the unit label from the config_scale_unit setting: kg or lb, and an empty label for
     * any other value.
     */
    private void setWeightUnit() {
        String unitDescription = settingList.getIntSetting("config_scale_unit") == AppConstants.WEIGHT_UNIT_KG
                ? getResources().getString(R.string.kg_unit) :
                settingList.getIntSetting("config_scale_unit") == AppConstants.WEIGHT_UNIT_LB
                        ? getResources().getString(R.string.lb_unit) : "";
        txtWeightUnit.setText(unitDescription);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int item = (Integer) parent.getItemAtPosition(position);
    }

    /**
     * Handles the answer to the enable-Bluetooth request: if granted, the screen goes to the
     * searching state, which also starts a scan; otherwise it shows a short toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConstants.BLUETOOTH_CONNECT) {
            if (resultCode == Activity.RESULT_OK) {
                changeInfoButton(INFO_BUTTON_SEARCHING_FOR_DEVICE);
            } else {
                Toast.makeText(activity.getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rechecks Bluetooth and location on every resume, because onPause stops the scan and the user
     * may have changed either setting meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkIfBluetoothIsEnabled();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScanning();
    }

    /**
     * Unregisters the three receivers registered in onCreateView; they are registered on the
     * activity, so they would keep receiving after the fragment is destroyed if left there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        activity.unregisterReceiver(serviceReceiver);
        activity.unregisterReceiver(connectReceiver);
        activity.unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Chooses the screen state in priority order: Bluetooth off first, then location off, then
     * either a rescan under the shown result or the searching state.
     */
    private void checkIfBluetoothIsEnabled() {

        // Also reached from bluetoothStateReceiver, which can fire when the fragment is not
        // attached; getContext and the views would not be usable then.
        if (!isAdded())
            return;

        // The checks run when the service has not been created yet or when it has a Bluetooth
        // adapter.
        if (BluetoothLeService.getInstance() == null || BluetoothLeService.getInstance().getBluetoothAdapter() != null) {
            if (!Utils.isBluetoothEnabled()) {
                changeInfoButton(INFO_BUTTON_BLUETOOTH_DISABLED);
            } else if (!Utils.isGpsEnabled(getContext())) {
                changeInfoButton(INFO_BUTTON_GPS_DISABLED);
            } else {

                // With a result on screen the results stay visible and the scan starts directly,
                // instead of going through changeInfoButton, which would hide them.
                if (null != lastRecord) {
                    scale_fragment_icon_container.setVisibility(View.GONE);
                    showLastWeight();
                    scanLeDevice(true);
                } else {
                    changeInfoButton(INFO_BUTTON_SEARCHING_FOR_DEVICE);
                }

            }
        }
    }

    /**
     * Weighing animation: starts the alpha cycle if it is not already running and tints the four
     * circles with the coloured palette.
     */
    private void runConnectedAnimation() {

        if (animationHandler == null) {
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        }

        if (!animationRunning) {
            animationHandler.post(runnableAnimation);
            animationRunning = true;

        }

        PorterDuffColorFilter color1 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_1), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter color2 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_2), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter color3 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_3), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter color4 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_4), PorterDuff.Mode.SRC_IN);

        imgCircle1.setColorFilter(color1);
        imgCircle2.setColorFilter(color2);
        imgCircle3.setColorFilter(color3);
        imgCircle4.setColorFilter(color4);
    }

    /**
     * Cancels the pending animation step, resets the circles' alpha and tints them grey. Replacing
     * the handler with a new one on the same looper leaves no callbacks from the previous chain.
     */
    private void stopAnimation() {
        if (animationHandler != null) {
            animationHandler.removeCallbacks(runnableAnimation);
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            animationRunning = false;
        }

        if (imgCircle2 != null) {
            imgCircle2.setAlpha(1f);
            imgCircle3.setAlpha(1f);
            imgCircle4.setAlpha(1f);
        }

        PorterDuffColorFilter color1 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_gray_1), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter color2 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_gray_2), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter color3 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_gray_3), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter color4 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_gray_4), PorterDuff.Mode.SRC_IN);

        imgCircle1.setColorFilter(color1);
        imgCircle2.setColorFilter(color2);
        imgCircle3.setColorFilter(color3);
        imgCircle4.setColorFilter(color4);
    }

    /**
     * Searching animation: same alpha cycle as the weighing animation but with the grey palette.
     */
    private void runConnectingAnimation() {

        if (animationHandler == null) {
            animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        }

        if (!animationRunning) {
            animationHandler.post(runnableAnimation);
            animationRunning = true;

        }

        PorterDuffColorFilter color1 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_gray_1), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter color2 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_gray_2), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter color3 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_gray_3), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter color4 = new PorterDuffColorFilter(getResources().getColor(R.color.weight_scale_animation_gray_4), PorterDuff.Mode.SRC_IN);

        imgCircle1.setColorFilter(color1);
        imgCircle2.setColorFilter(color2);
        imgCircle3.setColorFilter(color3);
        imgCircle4.setColorFilter(color4);
    }

    /**
     * Animation step run on the handler thread: it hands the view change to the UI thread and then
     * reposts itself after ANIMATION_INTERVAL until stopAnimation removes it.
     */
    private Runnable runnableAnimation = new Runnable() {

        // Step counter shared across runs, in the range 0 to 5. Steps light circles 2 to 4 one by
        // one and back: 0 dims all three, 1 lights circle 2, 2 lights 2 and 3, 3 lights all three,
        // 4 lights 2 and 3, 5 lights 2. Circle 1 is never dimmed.
        private int position = 0;

        @Override
        public void run() {

            // Once the fragment is detached the step returns without reposting, which also ends
            // the chain.
            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (position == 0) {
                        imgCircle2.setImageAlpha(127);
                        imgCircle3.setImageAlpha(127);
                        imgCircle4.setImageAlpha(127);
                    } else if (position == 1) {
                        imgCircle2.setImageAlpha(255);
                        imgCircle3.setImageAlpha(127);
                        imgCircle4.setImageAlpha(127);
                    } else if (position == 2) {
                        imgCircle2.setImageAlpha(255);
                        imgCircle3.setImageAlpha(255);
                        imgCircle4.setImageAlpha(127);
                    } else if (position == 3) {
                        imgCircle2.setImageAlpha(255);
                        imgCircle3.setImageAlpha(255);
                        imgCircle4.setImageAlpha(255);
                    } else if (position == 4) {
                        imgCircle2.setImageAlpha(255);
                        imgCircle3.setImageAlpha(255);
                        imgCircle4.setImageAlpha(127);
                    } else if (position == 5) {
                        imgCircle2.setImageAlpha(255);
                        imgCircle3.setImageAlpha(127);
                        imgCircle4.setImageAlpha(127);
                    }

                    // Advanced inside the UI task, so the counter changes on the UI thread in the
                    // same order the steps are drawn.
                    position = (position + 1) % 6;
                }
            });

            animationHandler.postDelayed(runnableAnimation, ANIMATION_INTERVAL);
        }
    };

    private Runnable bluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };

    /**
     * With enable true, the scan starts only after the location permission is granted through
     * requestPermission; with false it stops the scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {

            // getActivity is used without a null check here, so callers must be attached; all
            // callers are lifecycle methods, receivers or UI state changes of this fragment.
            if (getActivity().isFinishing())
                return;

            // If permission is refused, nothing starts: no animation, no scan.
            requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_FINE_LOCATION, AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION
                    , R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                        @Override
                        public void onRequestAccepted(boolean hasPermission) {
                            if (hasPermission) {
                                runConnectingAnimation();
                                mHandler.postDelayed(bluetoothRunnable, Long.MAX_VALUE);
                                startScanning();
                            }
                        }
                    });

        } else {
            stopScanning();
        }
    }

    /**
     * Marks scanning, asks the BLE service to connect to a weight scale device and shows the
     * searching animation.
     */
    private void startScanning() {

        // Leaves the state unchanged when the activity is gone or finishing.
        if (getActivity() == null || (getActivity() != null && getActivity().isFinishing()))
            return;

        Log.e(TAG, "startScanning");
        mScanning = true;

        // scanLeDevice(true) reaches this only after the location permission callback grants
        // access. checkIfBluetoothIsEnabled also gets here before the service has been created.
        if (BluetoothLeService.getInstance() != null)
            BluetoothLeService.getInstance().connectDevice(AppConstants.DEVICE_WEIGHT_SCALE, -1L, null, true);
        runConnectingAnimation();
    }

    /**
     * Stops the scan and the animation; called from onPause, from scanLeDevice(false) and when the
     * scale connects.
     */
    private void stopScanning() {
        Log.e(TAG, "stopScanning");

        if (mScanning) {
            mHandler.removeCallbacks(bluetoothRunnable);
        }
        mScanning = false;

        // The device type passed here has to match the one passed to connectDevice in
        // startScanning. Before the service has been created there is no scan to stop.
        if (BluetoothLeService.getInstance() != null)
            BluetoothLeService.getInstance().stopScanning(AppConstants.DEVICE_WEIGHT_SCALE);

        // stopAnimation calls getResources, which throws when the fragment is no longer attached;
        // the catch logs it so that onPause and the receivers still finish.
        try {
            stopAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * weight arrives in kg; it is converted only for display when the unit setting is lb. The
     * value is printed with one decimal and an English locale, so the decimal separator is always
     * a dot, for example 72.46 shows as 72.5.
     */
    private void showMainWeight(double weight) {

        int unit = settingList.getIntSetting("config_scale_unit");
        String unitDescription = getResources().getString(R.string.kg_unit);
        double shownWeight = weight;
        if (unit == AppConstants.WEIGHT_UNIT_LB) {
            shownWeight = WeightUtils.kgToLb(weight);
            unitDescription = getResources().getString(R.string.lb_unit);
        }

        txtWeightValue.setText(String.format(Locale.ENGLISH, "%.1f", shownWeight));

        // The goal is compared with the weight in kg, whatever unit is displayed. Because abs() is
        // used, being more than 5 below the goal also gives the "higher" text. For example, 78
        // against a goal of 75 gives diff 3, so the "close" text is shown with 3.0 (6.6 in lb).
        Float goal = settingList.getFloatSetting("config_scale_weight_goal");
        // Without a saved goal the goal text is hidden and the method stops.
        if (goal == null) {
            scale_fragment_current_weight_info_text.setVisibility(View.GONE);
            return;
        }
        double diff = Math.abs(weight - goal);

        String text = null;
        if (diff > 5)
            text = getString(R.string.weight_goal_higher);
        else if (diff > 2)
            text = getString(R.string.weight_goal_close, unit == AppConstants.WEIGHT_UNIT_LB ? WeightUtils.kgToLb(diff) : diff, unitDescription);
        else
            text = getString(R.string.weight_goal_right);
        scale_fragment_current_weight_info_text.setText(text);
        scale_fragment_current_weight_info_text.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the top area to one of the info states and hides the results container. Bluetooth
     * and location states stop the animation, the weighing state starts the coloured animation and
     * the searching state starts a scan.
     */
    private void changeInfoButton(int buttonType) {

        scale_fragment_icon_container.setVisibility(View.VISIBLE);
        llResultsContainer.setVisibility(View.GONE);

        if (buttonType == INFO_BUTTON_BLUETOOTH_DISABLED) {
            //Bluetooth disabled
            iconImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bt_disabled_2));
            txtInfo.setText(R.string.scale_weight_info_bluetooth);
            btnActivateBluetooth.setVisibility(View.VISIBLE);
            scale_fragment_current_weight_info_text.setVisibility(View.GONE);
            stopAnimation();
        } else if (buttonType == INFO_BUTTON_GPS_DISABLED) {
            //Location disabled
            iconImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bt_disabled_1));
            txtInfo.setText(R.string.scale_weight_info_location);
            btnActivateBluetooth.setVisibility(View.GONE);
            scale_fragment_current_weight_info_text.setVisibility(View.GONE);
            stopAnimation();
        } else if (buttonType == INFO_BUTTON_CURRENTLY_WEIGHTING) {
            //Currently weighting
            iconImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_weightscale_foots));
            txtInfo.setText(R.string.scale_weight_info_weighting_you);
            btnActivateBluetooth.setVisibility(View.GONE);
            runConnectedAnimation();
        } else if (buttonType == INFO_BUTTON_SEARCHING_FOR_DEVICE) {
            //Searching device
            iconImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_weightscale_bath));
            txtInfo.setText(R.string.scale_weight_info_get_on_the_scale);
            btnActivateBluetooth.setVisibility(View.GONE);
            scale_fragment_current_weight_info_text.setVisibility(View.GONE);
            // Starts the permission request and scan; the following runConnectingAnimation call
            // shows the searching animation at once, before permission is granted, and
            // animationRunning keeps the later call from starting a second chain.
            scanLeDevice(true);
            runConnectingAnimation();
        }
    }


    /**
     * Builds lastRecord from a measurement broadcast and shows it; fullInfo is true only for the
     * complete measurement action. Every broadcast overwrites lastRecord, but only a final result
     * is saved.
     */
    private void setLastWeightMeasurement(Intent intent, boolean fullInfo) {

        // Missing extras default to 0, so a broadcast without a weight shows 0.0.
        double weight = intent.getDoubleExtra("weightScaleWeight", 0);
        showMainWeight(weight);

        double fat = intent.getDoubleExtra("weightScaleFat", 0);
        double water = intent.getDoubleExtra("weightScaleWater", 0);
        double muscle = intent.getDoubleExtra("weightScaleMuscle", 0);
        double bmr = intent.getDoubleExtra("weightScaleBMR", 0);
        double visceral = intent.getDoubleExtra("weightScaleVisceral", 0);
        double bone = intent.getDoubleExtra("weightScaleBone", 0);
        // bia defaults to -1 and, unlike the values above, is not part of the check that decides
        // whether body data is kept.
        double bia = intent.getDoubleExtra("weightScaleBia", -1);
        int deviceId = intent.getIntExtra("deviceId", -1);

        boolean finalResult = intent.getBooleanExtra("weightScaleFinalResult", false);

        // The shown date and time are the moment the broadcast is handled, and the record date
        // below uses the same clock.
        txtSavedDate.setText(AppConstants.formatter.format(new Date()));
        txtSavedTime.setText(AppConstants.timeFormatter.format(new Date()));
        txtSavedWeightValue.setText(WeightUtils.getWeightWithUnit(getContext(), weight));

        currentUser = DagaApplication.getInstance().getActualUser();
        // Height in metres; 1.7 is used when no user is loaded, otherwise centimetres are divided
        // by 100.
        double cms = 1.7;
        if (currentUser != null) {
            cms = currentUser.getCms() / 100.0;
        }

        // Body mass index as weight divided by height squared, for example 70 kg at 175 cm gives
        // 70 / (1.75 × 1.75) ≈ 22.9.
        double imc = weight / (cms * cms);


        lastRecord = new DGWeightScaleRecord();
        // -1 marks a record not yet in the database; saveRecord replaces it with the id returned
        // by addRecord.
        lastRecord.setId(-1);
        lastRecord.setIdServer(null);
        lastRecord.setUser(DagaApplication.getInstance().getActualUser().getToken());
        lastRecord.setStatus(AppConstants.STATUS_NOT_SENT);
        lastRecord.setDate(new Date().getTime());
        lastRecord.setDeviceId(deviceId);
        lastRecord.setWeightKg(weight);
        lastRecord.setImc(imc);

        boolean hasConcreteData = false;


        // Body data is kept only for a complete measurement in which fat, water, muscle, bmr and
        // bone are all non-zero; visceral and bia may be zero.
        if (fullInfo &&
                (fat != 0
                        && water != 0
                        && muscle != 0
                        && bmr != 0
                        && bone != 0)) {
            hasConcreteData = true;
        }


        if (hasConcreteData) {
            lastRecord.setFatPercentage(fat);
            lastRecord.setWaterPercentage(water);
            lastRecord.setMusclePercentage(muscle);
            lastRecord.setBmrKcal(bmr);
            lastRecord.setVisceralPercent(visceral);
            lastRecord.setBoneKg(bone);
            lastRecord.setBia(bia);
        } else {
            lastRecord.setFatPercentage(-1.0);
            lastRecord.setWaterPercentage(-1.0);
            lastRecord.setMusclePercentage(-1.0);
            lastRecord.setBmrKcal(-1.0);
            lastRecord.setVisceralPercent(-1.0);
            lastRecord.setBoneKg(-1.0);
            lastRecord.setBia(-1.0);
        }

        Log.e(TAG, "showingDialog: " + showingDialog + ", canSaveResult: " + canSaveResult(hasConcreteData));
        if (!showingDialog && canSaveResult(hasConcreteData)) {

        }

        Log.d(TAG, "GUARDANDO " + hasConcreteData);

        // Intermediate readings only update the screen; the first final result after a connection
        // is saved, and later ones in the same connection are ignored until the next connected
        // status.
        if (finalResult && !hasBeenSaved) {
            saveRecord();
            hasBeenSaved = true;
        }
    }

    // Por defecto se guarda siempre.
    public boolean canSaveResult(boolean hasConcreteData) {
        // Public so that a subclass can change the decision; here it only feeds a log line and the
        // empty check in setLastWeightMeasurement.
        return true;
    }

    // Guarda el registro en la BD
    private void saveRecord() {
        // Stores the record locally first so it carries the database id when sent to the server,
        // then updates the user's weight, sends the profile update and the FitUtils copy, and
        // redraws the grid with the saved values.
        DBManager db = DagaApplication.getInstance().getDbManager();
        int id = db.addRecord(lastRecord);
        lastRecord.setId(id);
        DagaApplication.getInstance().sendRecord(lastRecord);

        // Only the in-memory user is changed here; TaskUpdateUser sends it to the server and
        // writes it to the database if the server accepts it.
        currentUser.setKg(lastRecord.getWeightKg());

        execUpdateUser();
        FitUtils.sendWeight(lastRecord);

        showLastWeight();
    }

    // Envia el último record en ventana.
    private void sendEmail() {
        TaskSendEmail task = new TaskSendEmail(getActivity());
        task.sendWeightScaleEmail(lastRecord);
    }

    // Receiver to know whether the bluetooth connection changes or not
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connect action means a device has been found, so the scan is stopped; the error
            // action carries an error code in the error extra.
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {
                scanLeDevice(false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {

                String error = null;

                // Missing code defaults to 0, which falls to the unknown-error text unless it
                // matches one of the listed codes.
                int errorNumber = intent.getIntExtra("error", 0);
                if (errorNumber == AppConstants.CODE_BLUETOOTH_DISABLED) {
                    error = getString(R.string.bluetooth_disabled);
                } else if (errorNumber == AppConstants.CODE_LOCATION_DISABLED) {
                    error = getString(R.string.permissions_denied_coarse_location);
                } else if (errorNumber == AppConstants.CODE_LOCATION_TURN_OFF) {

                    error = getString(R.string.need_turn_on_location);
                } else {

                    error = getString(R.string.bt_error_unknown);
                }

                showError(error);

                // The pending bluetoothRunnable is removed and run directly, so it runs once now
                // instead of after its delay.
                mHandler.removeCallbacks(bluetoothRunnable);

                bluetoothRunnable.run();
            }

        }
    };

    // Receiver for the weight scale connection status and its measurements
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Status changes come in the status extra; measurement actions carry the weight and
            // body values read by setLastWeightMeasurement.
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE")) {

                int status = intent.getIntExtra("status", -1);

                // On connection the scan is stopped and hasBeenSaved reset, so the first final
                // result of this connection will be saved.
                if (status == DGBleDevice.STATE_CONNECTED) {
                    stopScanning();

                    hasBeenSaved = false;
                    changeInfoButton(INFO_BUTTON_CURRENTLY_WEIGHTING);

                } else if (status == DGBleDevice.STATE_DISCONNECTED) {


                    // After a disconnect the fragment rescans for the scale with the searching
                    // animation, keeping any result already shown.
                    Toast.makeText(context, R.string.device_disconnected, Toast.LENGTH_LONG).show();

                    scanLeDevice(true);
                    runConnectingAnimation();
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT")) {
                // Weight-only readings never keep body data, even when the intent holds body
                // extras.
                setLastWeightMeasurement(intent, false);

            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE")) {

                setLastWeightMeasurement(intent, true);
            }
        }
    };


    /**
     * On Honeycomb and later the task runs on the thread pool executor so it can run alongside
     * other tasks; older versions use plain execute.
     */
    private void execUpdateUser() {
        TaskUpdateUser task = new TaskUpdateUser();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
        }
    }

    /**
     * Sends currentUser to the server and, if the response has no error, stores it locally and
     * refreshes the application's cached user data.
     */
    private class TaskUpdateUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {

            // Starts as an error response with code -1, so a REST exception leaves onPostExecute
            // with nothing to do.
            DGObjectResponse object = new DGObjectResponse(-1, null);

            try {
                object = RESTManager.updateUser(currentUser);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return object;
        }

        @Override
        protected void onPostExecute(DGObjectResponse object) {
            // An error code of 0 or more counts as success; any local database failure is caught
            // and only logged.
            if (object.getError() >= 0) {
                DBManager dbManager = DagaApplication.getInstance().getDbManager();
                try {

                    if (dbManager.updateUser(currentUser)) {
                        // Reloads the main account from the database with its sub-users, so the
                        // application's cached user list includes the updated weight.
                        DGUser main = dbManager.getUserById(DagaApplication.getInstance().getUserData().getId());
                        main.setUsers(dbManager.readSubusers(main.getToken()));
                        DagaApplication.getInstance().setUserData(main);

                        // The active user is replaced only if it is still the one that was
                        // updated, because the user may have switched profiles while the request
                        // was running.
                        if (currentUser.getToken().equalsIgnoreCase(DagaApplication.getInstance().getActualUser().getToken())) {
                            DagaApplication.getInstance().setActualUser(currentUser);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Re-runs the Bluetooth and location checks whenever the adapter state changes, showing the
     * disabled state or starting a new scan.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                checkIfBluetoothIsEnabled();
            }
        }
    };

}
