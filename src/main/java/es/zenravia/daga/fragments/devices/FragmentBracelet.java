package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.adapter.ViewPagerAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

/**
 * Bracelet screen: a pager of bracelet pages plus a Bluetooth icon that connects or disconnects
 * the bracelet and a sync icon that asks for fresh data. Connection state arrives by broadcasts
 * from BluetoothLeService and is mirrored in mDeviceConnectedAddress.
 */
public class FragmentBracelet extends BaseFragment {

    //region CONSTANTS ATTRIBUTES
    private static final String TAG = "FragmentBracelet";
    private static final long SCAN_PERIOD = AppConstants.SCAN_PERIOD;
    //endregion

    //region GUI ATTRIBUTES
    private ViewPager pager;
    private DotsIndicator circlePageIndicator;
    private ImageView ic_bluetooth;
    private ImageView ic_synchronize;
    private View vBraceletSync;
    private TextView txtBraceletSync;
    private Drawable drawable_bluetooth_off;
    private Drawable drawable_bluetooth_on;
    /**
     * Index of the selected pager page, kept by onPageSelected. The sync button uses it to pick
     * which broadcast to send.
     */
    int currentPage;
    private ProgressDialog progressScan;
    /**
     * Set only when a scan targets a remembered bracelet address. The scan timeout reads it to
     * offer the "device not found" dialog once, then clears it.
     */
    private boolean isFirstScan;
    /**
     * Read again by the delayed hide in syncReceiver, so a new sync start within the delay keeps
     * the indicator showing.
     */
    private boolean synchronizing = false;
    private boolean receiversRegistered = false;

    /**
     * Runs on the application's handler thread, not the main thread, so anything it posts that
     * touches views must hop to the UI thread.
     */
    private Handler mHandler;
    //endregion

    //region ATTRIBUTES ADAPTER
    private ViewPagerAdapter viewPagerAdapter;
    //endregion

    //region MISC ATTRIBUTES
    private String mDeviceConnectedAddress = null;
    //endregion

    //region LISTENERS

    private BroadcastReceiver sleepPageReceiver = new BroadcastReceiver() {

        /**
         * Algorithm: This is a receiver that moves the pager to the sleep page when requested.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.show_sleep_fragment")) {
                // With three pages, index 2 is the sleep page, as the switch in onPageSelected
                // shows.
                pager.setCurrentItem(2);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.PURIFIT_BRACELET_CONNECTED")) {

            }
        }
    };

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        /**
         * Algorithm: This is a receiver to handle bluetooth connect actions for devices. First
         * identifies the action received and handles it; on a connection error shows the error,
         * stops the pending scan timeout and hides the progress dialog.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "---- onReceive!!!");
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {

                // Something has been connected; only the button is made clickable again.
                scanLeDevice(false);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {
                String message;

                // An error has ocurred.
                switch (intent.getIntExtra("error", 0)) {
                    case AppConstants.CODE_LOCATION_TURN_OFF:
                        message = getString(R.string.need_turn_on_location);
                        break;
                    case AppConstants.CODE_BLUETOOTH_DISABLED:
                        message = getString(R.string.bluetooth_disabled);
                        break;
                    case AppConstants.CODE_LOCATION_DISABLED:
                        message = getString(R.string.permissions_denied_coarse_location);
                        break;
                    default:
                        message = getString(R.string.bt_error_unknown);
                }
                // Show error.
                showError(message);
                // Cancels the pending scan timeout so it does not later show the second-scan
                // dialog or change the icon after this error.
                mHandler.removeCallbacks(runnableToStopScanning);

                disableBluetoothButton();
                Log.d(TAG, "------ LLega");
                try {
                    // The view may already be detached when the broadcast arrives. In that case
                    // the dialog and the icon are left alone.
                    if (isAdded()) {
                        Log.d(TAG, "------ Añadido");
                        if (progressScan != null) {
                            progressScan.dismiss();
                        }
                        ic_bluetooth.setClickable(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        /**
         * Algorithm: This is a receiver to get feedback from our BLE device. Depending on the
         * status, updates the GUI for a connected or disconnected device, or notifies that the
         * historical data update has started.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET")) {
                // getString and view access need an attached fragment, so broadcasts received
                // while detached are dropped.
                if (!isAdded()) { //Context crash exception
                    return;
                }

                // The default of -1 matches neither state, so an intent without a status changes
                // nothing.
                int status = intent.getIntExtra("status", -1);
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    // Without a deviceAddress extra, a connected status only re-enables clicks and
                    // leaves the icon and the stored address unchanged.
                    if (intent.hasExtra("deviceAddress")) {
                        onConnected(intent.getStringExtra("deviceAddress"));
                    }
                    ic_bluetooth.setClickable(true);
                }
                if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    mDeviceConnectedAddress = null;
                    disableBluetoothButton();
                    ic_bluetooth.setClickable(true);
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE")) {
                Toast.makeText(activity.getApplicationContext(), R.string.updating_historical_data, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        /**
         * Algorithm: This is a receiver that shows the sync indicator while the bracelet is
         * synchronizing and hides it shortly after the sync ends.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC")) {
                synchronizing = true;
                vBraceletSync.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC")) {
                synchronizing = false;
                // The 1500 ms delay keeps the indicator visible briefly. The flag is re-read when
                // the delay ends, so a sync that restarts in the meantime stays visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vBraceletSync.setVisibility(synchronizing ? View.VISIBLE : View.GONE);
                    }
                }, 1500);
            }
        }
    };

    //endregion

    private Runnable runnableToStopScanning = new Runnable() {
        /**
         * Algorithm: This runnable verifies if the scanning for new devices has obtained correct
         * connection results or not and shows the second alert scan, and enables or disables the
         * bluetooth button.
         */
        @Override
        public void run() {
            // The fragment may be detached when the timeout fires. runOnUiThread is needed because
            // mHandler runs on a background looper.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decides the final icon state once the scan period plus margin has
                        // passed. If onConnected stored an address, the bracelet counts as
                        // connected.
                        if (mDeviceConnectedAddress == null) {
                            // A failed first attempt at the remembered bracelet offers to forget
                            // it and search again; later failures just show the off icon.
                            if (isFirstScan) {
                                showSecondScanMessage();
                            } else {
                                disableBluetoothButton();
                            }
                        } else {
                            enableBluetoothButton();
                        }
                        isFirstScan = false;

                        // progressScan is always created before this runnable is posted, so it is
                        // not null here.
                        if (isAdded()) {
                            progressScan.dismiss();
                            ic_bluetooth.setClickable(true);
                        }
                    }
                });
            }
        }
    };

    //region LIFECYCLE METHODS

    /**
     * Creates a new instance of the fragment with empty arguments.
     *
     * @return a new fragment.
     */
    public static FragmentBracelet newInstance() {
        FragmentBracelet fragmentBracelet = new FragmentBracelet();
        Bundle args = new Bundle();
        fragmentBracelet.setArguments(args);
        return fragmentBracelet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_bracelet, container, false);
        // Background looper; see runnableToStopScanning for the UI-thread hop.
        mHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

        // Order matters: views must be found before the pager and listeners use them. initGui
        // loads the on/off drawables before it may call onConnected, which shows them.
        initComponents(view);
        initPager();
        initListeners();
        initGui();
        return view;
    }

    /**
     * Receivers are registered in onStart. Each unregister has its own try, so one that fails, for
     * example because it was never registered, does not skip the others.
     */
    @Override
    public void onDestroy() {
        try {
            activity.unregisterReceiver(sleepPageReceiver);
        } catch (Exception e) {
            Log.e(TAG, "sleepPageReceiver not registered");
        }

        try {
            activity.unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
            Log.e(TAG, "serviceReceiver not registered");
        }
        Log.d(TAG, "---- Unregister receiver??");
        try {
            activity.unregisterReceiver(connectReceiver);
        } catch (Exception e) {
            Log.e(TAG, "connectReceiver not registered");
        }
        try {
            activity.unregisterReceiver(syncReceiver);
        } catch (Exception e) {
            Log.e(TAG, "syncReceiver not registered");
        }
        receiversRegistered = false;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The four receivers stay registered until onDestroy, so they also fire while the fragment
        // is stopped; a later onStart keeps that one registration.
        if (receiversRegistered) return;
        receiversRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.ble.connect");
        filter.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        activity.registerReceiver(connectReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.show_sleep_fragment");
        filter.addAction("es.zenravia.daga.PURIFIT_BRACELET_CONNECTED");
        activity.registerReceiver(sleepPageReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
        filter.addAction("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE");
        activity.registerReceiver(serviceReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC");
        filter.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC");
        activity.registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the connection from the service on each resume, so the icon matches it even if
        // a broadcast was missed. The argument 2 is the same one used in initGui and
        // connectDevice.
        mDeviceConnectedAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
        if (mDeviceConnectedAddress == null) {
            disableBluetoothButton();
        } else {
            enableBluetoothButton();
        }
        // Restores clicks in case a request left the icon non-clickable while the fragment was
        // paused.
        ic_bluetooth.setClickable(true);
    }
    //endregion

    //region CUSTOM METHODS

/*
* -------------------------------------------------- INIT ---------------------------------------------------------------
*/

    /**
     * Initialize the components of the GUI.
     *
     * @param view View to get the components from.
     */
    private void initComponents(View view) {
        pager = view.findViewById(R.id.bracelet_viewpager);
        circlePageIndicator = view.findViewById(R.id.bracelet_pageIndicator);

        ic_bluetooth = view.findViewById(R.id.bracelet_activity_ic_bluetooth);
        ic_synchronize = view.findViewById(R.id.bracelet_activity_ic_synchronize);
        vBraceletSync = view.findViewById(R.id.vBraceletSync);
        txtBraceletSync = view.findViewById(R.id.vBraceletSyncText);
        Typeface myTypeface = FontCache.get("fonts/MyriadPro-Regular.otf", getContext());
        txtBraceletSync.setTypeface(myTypeface);

        if (Utils.isDoctivi()) {
            ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Initialize and configure Goals view pager and connect it to the bullets indicator.
     */
    private void initPager() {
        // We get the viewPager from our xml
        viewPagerAdapter = new ViewPagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(viewPagerAdapter);

        // The pager starts on the second page
        currentPage = 1;

        circlePageIndicator.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("ViewPager", "[onPageSelected] position: " + position);
                currentPage = position;
                // Page meaning depends on the page count. With three pages: 0 heart rate, 1 main,
                // 2 sleep. Otherwise: 0 main, 1 sleep.
                switch (position) {
                    case 0: {
                        if (viewPagerAdapter.getCount() == 3) {
                            FragmentBracelet.super.setUpToolbar(getString(R.string.title_bracelet_heart_rate));
                            ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                        } else {
                            FragmentBracelet.super.setUpToolbar(getString(R.string.title_bracelet_main));
                            ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                        }
                        ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                    }
                    case 1:
                        if (viewPagerAdapter.getCount() == 3) {
                            FragmentBracelet.super.setUpToolbar(getString(R.string.title_bracelet_main));
                            ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                            ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                        } else {
                            if (Utils.isDoctivi()) {
                                FragmentBracelet.super.setUpToolbar(getString(R.string.title_bracelet_sleep));
                                ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                                ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                            } else {
                                FragmentBracelet.super.setUpToolbar(getString(R.string.title_bracelet_sleep));
                                ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                                ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                            }
                        }
                        break;
                    case 2: {
                        FragmentBracelet.super.setUpToolbar(getString(R.string.title_bracelet_sleep));
                        ic_synchronize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synchronize_steps));
                        if (Utils.isDoctivi()) {
                            ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                        } else {
                            ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                        break;
                    }
                }
                // For Doctivi the primary-colour tint always wins, whatever the page branch set.
                if (Utils.isDoctivi()) {
                    ic_synchronize.setColorFilter(ContextCompat.getColor(getContext(), R.color.PrimaryColor), android.graphics.PorterDuff.Mode.SRC_IN);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("ViewPager", "[onPageScrollStateChanged] state: " + state);
                // Icons are hidden while dragging. When the pager is idle again, the sync icon
                // only comes back if a bracelet is connected.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    ic_bluetooth.setVisibility(View.GONE);
                    ic_synchronize.setVisibility(View.GONE);
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    ic_bluetooth.setVisibility(View.VISIBLE);
                    // Only show if a bracelet is connected
                    if (mDeviceConnectedAddress != null) {
                        ic_synchronize.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Called after the listener is added, so the toolbar title and sync icon are set for the
        // starting page.
        pager.setCurrentItem(currentPage);
    }

    /**
     * Initialize button listeners and the components to check if the device supports bluetooth.
     */
    private void initListeners() {
        // We set the listener to activate Bluetooth
        ic_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a request is pending. Clicks are re-enabled by the broadcast
                // receivers, onResume, the permission callback and the scan timeout.
                if (!ic_bluetooth.isClickable()) {
                    return;
                }

                // The message only shows when the service exists and has no adapter. If there is
                // no service instance, the enable request still goes ahead.
                if (BluetoothLeService.getInstance() != null && BluetoothLeService.getInstance().getBluetoothAdapter() == null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT).show();
                } else {
                    ic_bluetooth.setClickable(false);

                    // Not connected: ask to turn Bluetooth on. onActivityResult with request code
                    // 200 then starts the scan.
                    if (mDeviceConnectedAddress == null) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, AppConstants.BLUETOOTH_CONNECT);
                    } else {
                        // Disconnect: local state is cleared at once, without waiting for a
                        // disconnected status. The stored address is emptied, so the next scan
                        // connects to any bracelet.
                        disableBluetoothButton();
                        Intent intent = new Intent("es.zenravia.daga.ble.disconnect");
                        intent.putExtra("deviceAddress", mDeviceConnectedAddress);
                        activity.sendBroadcast(intent);
                        mDeviceConnectedAddress = null;
                        PreferenceUtil.setBraceletAddress(DagaApplication.getInstance(), "");
                    }
                }
            }
        });

        // We set the listener to synchronize the bracelet
        ic_synchronize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity.getApplicationContext(), R.string.updating_data, Toast.LENGTH_SHORT).show();

                // Heart-rate page gets its own sync broadcast; every other page syncs general
                // bracelet data.
                if (viewPagerAdapter.getItem(currentPage) instanceof FragmentHeartRate) { // Frequency tab
                    Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_HEART_RATE");
                    activity.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA");
                    activity.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Style initialization plus the connection verification to set the connection icons.
     */
    private void initGui() {
        // We set the drawable icons
        if (Utils.isDkvUser()) {
            ic_synchronize.setImageDrawable(getResources().getDrawable(R.drawable.ic_synchronize_sleep));
        }
        drawable_bluetooth_off = getResources().getDrawable(R.drawable.ic_bluetooth_off);
        if (Utils.isDkvUser()) {
            drawable_bluetooth_on = getResources().getDrawable(R.drawable.ic_bluetooth_on_dkv);
        } else {
            drawable_bluetooth_on = getResources().getDrawable(R.drawable.ic_bluetooth_on);
        }
        // Check if the bracelet is already connected to change the GUI
        String address = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
        if (address != null) {
            onConnected(address);
        }
    }

    //endregion

    //region BLUETOOTH PART
/*
* -------------------------------------------------- BLUETOOTH PART ---------------------------------------------------------------
*/

    /**
     * Manage the result of the BLE request after asking for it.
     *
     * @param requestCode The request code.
     * @param resultCode  The result of the asked permision.
     * @param data        The additional data requested.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Identifies the request that is being responded.
            case AppConstants.BLUETOOTH_CONNECT: {
                if (resultCode == Activity.RESULT_OK) {
                    scanLeDevice(true);
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Algorithm: Scans for devices connected to Bluetooth and updates the interface respectively.
     *
     * @param enable If the scan is to be initialized or finished.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // No permission request or dialog is started for a finishing activity.
            if (getActivity() != null && getActivity().isFinishing())
                return;

            // On Android Q, background location is requested along with fine and coarse
            // location. From Android R the system ignores a request that mixes them.
            requestPermission(R.id.rlParentLayout,
                    (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) ?
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                            :
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION,
                    R.string.permissions_denied_coarse_location,
                    new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                        @Override
                        public void onRequestAccepted(boolean accepted) {
                            // Clicks are restored whether or not permission was granted.
                            ic_bluetooth.setClickable(true);

                            if (accepted) {
                                // One dialog is created and reused for later scans. Cancelling it
                                // drops the pending timeout and shows the disconnected state.
                                if (progressScan == null) {
                                    progressScan = ProgressDialog.show(activity, activity.getString(R.string.bt_scan_devices), activity.getString(R.string.bt_scan_devices_msg), true, true, new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            mHandler.removeCallbacks(runnableToStopScanning);
                                            mDeviceConnectedAddress = null;
                                            disableBluetoothButton();
                                            ic_bluetooth.setClickable(true);
                                        }
                                    });
                                } else
                                    progressScan.show();

                                /**
                                 * Stopping after SCAN_PERIOD milliseconds.
                                 * We Stops scanning after the SCAN_PERIOD.
                                 */
                                mHandler.postDelayed(runnableToStopScanning, SCAN_PERIOD + 3000);

                                Log.d(TAG, "[connection] FragmentHeartRate -> startLeScan");
                                // We try to connect only to the bracelet that was paired, if any
                                String lastPairedBraceletAddress = PreferenceUtil.getBraceletAddress(getContext());
                                BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
                                // With no service instance nothing connects, but the timeout still
                                // fires and shows the off icon.
                                if (bluetoothLeService != null) {
                                    // With no remembered address, any bracelet is accepted (null).
                                    // Otherwise only the remembered one is tried, and isFirstScan
                                    // is armed.
                                    if (lastPairedBraceletAddress == null || lastPairedBraceletAddress.isEmpty()) {
                                        bluetoothLeService.connectDevice(AppConstants.DEVICE_BRACELET_ALL, SCAN_PERIOD, null, true);
                                    } else {
                                        isFirstScan = true;
                                        bluetoothLeService.connectDevice(AppConstants.DEVICE_BRACELET_ALL, SCAN_PERIOD, lastPairedBraceletAddress, true);
                                    }
                                }
                            }
                        }
                    });
        } else {
            ic_bluetooth.setClickable(true);
        }
    }
    //endregion

    //region MISC
/*
* -------------------------------------------------- MISC ---------------------------------------------------------------
*/

    /**
     * Show the second scanning alert to the user to require a device.
     */
    public void showSecondScanMessage() {
        showConfirmMessage(getString(R.string.usual_device_not_found), getString(R.string.find), true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming forgets the remembered bracelet and restarts the enable-and-scan
                // flow, so the next scan accepts any bracelet.
                DagaApplication.getInstance().sendFirebaseEvent("unbind_bracelet");
                mDeviceConnectedAddress = null;
                PreferenceUtil.setBraceletAddress(DagaApplication.getInstance(), "");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, AppConstants.BLUETOOTH_CONNECT);
            }
        });
    }

    /**
     * Inverse operation to {@code enableBluetoothButton()}
     */
    private void disableBluetoothButton() {
        // Views and drawables are only touched while attached; late broadcasts and timeouts can
        // call this after detach.
        if (isAdded()) {
            ic_bluetooth.setImageDrawable(drawable_bluetooth_off);
            ic_synchronize.setVisibility(View.GONE);
            vBraceletSync.setVisibility(View.GONE);
        }
    }

    /**
     * Enable the bluetooth button to allow the user to connect to a BLE device.
     */
    private void enableBluetoothButton() {
        if (isAdded()) {
            ic_bluetooth.setImageDrawable(drawable_bluetooth_on);
            ic_synchronize.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the connected device, enables the button and hides the scan progress.
     *
     * @param deviceAddress The address of the device that is connected.
     */
    private void onConnected(String deviceAddress) {
        // The scan timeout is not cancelled here. When it fires later it sees this address and
        // enables the icon again.
        mDeviceConnectedAddress = deviceAddress;
        enableBluetoothButton();

        if (progressScan != null) {
            progressScan.dismiss();
        }
    }
    //endregion
}
