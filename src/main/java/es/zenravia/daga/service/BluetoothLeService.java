/*
 * Runs a background Android service that finds Bluetooth LE health devices, picks one device per
 * requested device type and opens a GATT connection to it. connectDevice marks a type as searched
 * in hshDetectedDevices and starts one shared scan. Scan callbacks sort each result by its name
 * into that type's list. A detection timer then picks a result per type, by saved address or by
 * strongest signal, passes it to connect and drops searches whose deadline has passed. Device
 * objects live in hshDeviceByType, and deviceOnConnectionChanged, setDeviceDisconnected and
 * putInConnectedDevices keep that map and the search state in step. A one-minute timer started in
 * onCreate reconnects saved devices and resends unsent records, while broadcast receivers handle
 * disconnect and start requests, adapter on/off and firmware update events.
 */
package es.zenravia.daga.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.BLEAdvertisedData;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBabyTemp;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT150;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT250;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT250FirmwareUpdater;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceNewTensiometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerAndon;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceThermometer;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceThermometerV2;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceWeightScale;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.utils.BLEUtil;
import es.zenravia.daga.utils.LogUtils;
import es.zenravia.daga.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Static monitor held by connectDevice, the detection timer's bookkeeping, startLeScan and
     * stopLeScan, so scan start/stop and changes to the search maps made there do not interleave
     * across the connect thread and the timer thread.
     */
    private final static Object lock = new Object();
    /**
     * Set in onCreate; the static accessors such as getDeviceAddressIfConnected return null while
     * it is still unset.
     */
    private static BluetoothLeService instance;
    /**
     * Both the first delay and the period of the detection timer: the first pick happens 4 s after
     * a scan starts and repeats every 4 s, so a 20000 ms search gets about five ticks.
     */
    private static final long DETECTION_TIME_MILLIS = 4000;
    private BluetoothManager mBluetoothManager;

    public static BluetoothLeService getInstance() {
        return instance;
    }

    /**
     * Fetches the manager lazily and returns null when the system has no Bluetooth service;
     * checkIfCanStartScan and the tryToConnect methods treat a null adapter as Bluetooth being
     * unavailable.
     */
    public BluetoothAdapter getBluetoothAdapter() {

        if (mBluetoothManager == null)
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        return mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
    }

    /**
     * One device object per device type, so at most one device of each type is tracked at a time;
     * entries are added by putInConnectedDevices and removed by disconnectDevice,
     * setDeviceDisconnected, removeConnectedDevice and onDestroy.
     */
    private HashMap<Integer, DGBleDevice> hshDeviceByType = new HashMap<Integer, DGBleDevice>();
    /**
     * A null or missing address here makes the detection timer pick the strongest signal instead
     * of a specific device.
     */
    private HashMap<Integer, String> hshDeviceAddressByType = new HashMap<>();  //Used to lookfor a specific device address
    /**
     * Search deadline per type; a null value means the search never expires, because the timer
     * only acts when the date is non-null and already past.
     */
    private HashMap<Integer, Date> hshConnectionTimeout = new HashMap<>();

    /**
     * Presence of a key means that type is being searched; the inner map is keyed by device
     * address, so a later advertisement from the same address replaces the earlier one and
     * selection uses its latest RSSI.
     */
    private HashMap<Integer, HashMap<String, MyScanResult>> hshDetectedDevices = new HashMap<>();
    /**
     * Type to address of a device whose connect call returned true and has not yet reported
     * CONNECTED; while an entry exists the timer starts no further connect for that type.
     */
    private HashMap<Integer, String> hshConnectingDevices = new HashMap<>();
    /**
     * Shared by all types and overwritten by each connectDevice call, then reset to -1 on connect,
     * timeout or cleanup; connect and addToDetectedDevice accept v1 tensiometer and v1 thermometer
     * names only when it matches.
     */
    private int deviceLookingFor;
    /**
     * Compared against DEVICE_TENSIOMETER_ANDON in connect and addToDetectedDevice to choose
     * between the Andon class and the other tensiometer classes.
     */
    private int subdeviceLookingFor;

    private ScanCallback mNewScanCallback;

    /**
     * Period of the reconnection timer in milliseconds, also used as the 60000 ms search deadline
     * for the saved bracelet.
     */
    private int CHECK_DEVICES_TIME = 60 * 1000; // 1 min

    private Timer checkDeviceReconnectTimer = null;
    private Timer deviceDetectionTimer = null;

    /**
     * General-purpose thread handed out through getHandlerThread.
     */
    private HandlerThread mHandlerThread = null;
    /**
     * connectDevice posts every request here, so requests are handled one after another in the
     * order they were posted.
     */
    private HandlerThread mHandlerConnectThread = null;
    /**
     * New-API scan results are handed to this thread so that name parsing and list updates happen
     * off the scanner's callback.
     */
    private HandlerThread mHandlerScansThread = null;

    /**
     * Attached by connect to every device object it creates.
     */
    DGBleDevice.BleDevicesListener deviceListener = new MyDevicesListener();

    private final IBinder mBinder = new DagaServiceBinder();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, as on a sticky restart, or a missing extra leaves the service in the
        // background without a notification.
        boolean startForeground = (intent != null && intent.getBooleanExtra("startForeground", false));
        if (startForeground) {
            this.startForegroundService();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the reconnection timer.
        return android.app.Service.START_STICKY;
    }

    /**
     * Returned by onBind so that clients in the same process get the service object itself and
     * call its public methods directly.
     */
    public class DagaServiceBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    protected HandlerThread getHandlerThread() {
        return this.mHandlerThread;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before the call through getInstance() a few lines below, which would
        // otherwise dereference null.
        instance = this;

        // The threads start before the reconnection timer because the timer fires with no delay
        // and connectDevice posts to the connect thread's looper.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();

        mHandlerScansThread = new HandlerThread("HandlerScansThread");
        mHandlerScansThread.start();

        mHandlerConnectThread = new HandlerThread("mHandlerConnectThread");
        mHandlerConnectThread.start();

        // The three app actions are registered not exported, so only broadcasts sent inside the
        // app reach them; dfuReceiver is registered under three filters and tells them apart by
        // action.
        ContextCompat.registerReceiver(this, disconnectReceiver, new IntentFilter("es.zenravia.daga.ble.disconnect"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, startReceiver, new IntentFilter("es.zenravia.daga.ble.start"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, dfuReceiver, new IntentFilter("no.nordicsemi.android.es.zenravia.daga.dfu.broadcast.BROADCAST_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, dfuReceiver, new IntentFilter("no.nordicsemi.android.es.zenravia.daga.dfu.broadcast.BROADCAST_PROGRESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, dfuReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_FIRMWARE_UPGRADE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Adapter state changes are system broadcasts, so this receiver uses the plain
        // registerReceiver.
        registerReceiver(bleReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        {
            mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        Log.d(TAG, "[OREO] Service.onCreate -- Going to check update Data");
        // Starts the minute-long reconnection timer with zero delay, so a reconnect pass and a
        // resend of unsent records run at once on the timer's thread.
        BluetoothLeService.getInstance().scheduleUpdateDataOrConnectToDevice();
        initCallbacks();
        // The main screen waits for this to show a device screen, which connects through the service.
        sendBroadcast(new Intent(AppConstants.BROADCAST_ACTION_SERVICE_CREATED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "[OREO] --- Service destroyed!!");

        // Cancelled first so that no further reconnection pass posts connectDevice work while the
        // service is being torn down.
        if (checkDeviceReconnectTimer != null) {
            checkDeviceReconnectTimer.cancel();
            checkDeviceReconnectTimer = null;
        }

        // The scan and the detection timer stop, and the handler threads end with the service.
        stopLeScan(false);
        // Quitting a looper discards messages still queued, so pending connect requests and scan
        // results are dropped.
        mHandlerThread.quit();
        mHandlerScansThread.quit();
        mHandlerConnectThread.quit();

        unregisterReceiver(disconnectReceiver);
        unregisterReceiver(startReceiver);
        unregisterReceiver(dfuReceiver);
        unregisterReceiver(bleReceiver);

        /* Close the GATT of all of this service's devices */
        Iterator<Map.Entry<Integer, DGBleDevice>> iter = hshDeviceByType.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, DGBleDevice> entry = iter.next();
            DGBleDevice device = entry.getValue();
            device.closeGatt();
            iter.remove();
        }
    }

    private void startForegroundService() {
        Log.d(TAG, "Start foreground service.");

        // Uses notification id 1 and a notification built by the application; the service stays in
        // the foreground until stopForegroundService.
        startForeground(1,
                DagaApplication.getInstance().prepareNotification(this.getString(R.string.lifevit_running), false, -1, 0)
        );
    }

    /**
     * Passing true removes the notification; stopSelf then ends the service once no clients remain
     * bound.
     */
    public void stopForegroundService() {
        Log.d(TAG, "Stop foreground service.");

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Stop the foreground service.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns null below API 21 or without an adapter, and the scanner itself can be null while
     * Bluetooth is off, so every caller checks for null.
     */
    private BluetoothLeScanner getBleScanner() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getBluetoothAdapter() != null)
            return getBluetoothAdapter().getBluetoothLeScanner();
        else
            return null;
    }

    //==============================================================================================
    // BroadCast Receivers
    //==============================================================================================

    BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // An intent without the extra is ignored silently. The service's own device with that
            // GATT address is disconnected first. Otherwise the address is matched, ignoring case,
            // against devices the system reports as GATT-connected, which can include ones this
            // service has no object for.
            if (intent.hasExtra("deviceAddress")) {

                String address = intent.getStringExtra("deviceAddress");
                if (address != null) {

                    DGBleDevice device = getConnectedDeviceByAddr(address);
                    if (device != null) {

                        Log.d(TAG, "[connection] disconnectGatt from disconnectReceiver");
                        device.disconnectGatt();
                    } else {

                        // Disconnect the GATT-connected device with the given address
                        List<BluetoothDevice> lstDevices = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);

                        Iterator<BluetoothDevice> iterBondedDevices = lstDevices.iterator();
                        while (iterBondedDevices.hasNext()) {

                            BluetoothDevice bondedDevice = iterBondedDevices.next();
                            String bondedAddress = bondedDevice.getAddress();

                            if (bondedAddress.equalsIgnoreCase(address)) {

                                // A separate GATT client with autoConnect false is opened only to
                                // call disconnect on it, and is then closed. Its callback only
                                // passes events to the superclass.
                                BluetoothGatt gatt = bondedDevice.connectGatt(context, false, new BluetoothGattCallback() {
                                    @Override
                                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                                        super.onConnectionStateChange(gatt, status, newState);
                                    }
                                });

                                if (gatt != null) {
                                    gatt.disconnect();
                                    gatt.close();
                                }
                            }
                        }
                    }
                } else
                    Log.e(TAG, "disconnectReceiver: There is not address in Intent");
            }
        }
    };

    BroadcastReceiver startReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The device receives the action, or an empty string when none is given, together with
            // the whole intent; updateBraceletData sends these with the actions "steps" and
            // "sleep". Without an address the intent instead triggers a full reconnection pass.
            if (intent.hasExtra("deviceAddress")) {
                String address = intent.getStringExtra("deviceAddress");

                DGBleDevice device = getConnectedDeviceByAddr(address);
                if (device != null) {
                    device.startReceiver(intent.hasExtra("action") ? intent.getStringExtra("action") : "", intent);
                }
            } else {
                Log.e(TAG, "startReceiver: There is not address in Intent... checking devices");
                updateConnectedDevices();
            }
        }
    };

    BroadcastReceiver bleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Only OFF and ON are handled; turning Bluetooth off disconnects every tracked
                // type, and turning it on runs a reconnection pass. Intermediate states are
                // ignored.
                switch (state) {

                    case BluetoothAdapter.STATE_OFF:

                        // Iterate over a copy: disconnectDevice removes entries from the map
                        for (Integer deviceType : new ArrayList<>(hshDeviceByType.keySet())) {
                            disconnectDevice(deviceType);
                        }
                        break;

                    case BluetoothAdapter.STATE_ON:

                        updateConnectedDevices();
                        break;
                }
            }
        }
    };

    BroadcastReceiver dfuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // An error or either of the two final progress values shows a toast, reconnects to the
            // saved bracelet and clears the updating flag. The start action sets the flag, which
            // makes updateConnectedDevices skip its whole pass until it is cleared.
            if (intent.getAction().equalsIgnoreCase("no.nordicsemi.android.es.zenravia.daga.dfu.broadcast.BROADCAST_ERROR")) {
                Toast.makeText(context, BluetoothLeService.this.getString(R.string.firmware_update_failed), Toast.LENGTH_LONG).show();

                startConnectionAgain();
                DagaApplication.getInstance().setIsUpdatingFirmware(false);
            } else if (intent.getAction().equalsIgnoreCase("no.nordicsemi.android.es.zenravia.daga.dfu.broadcast.BROADCAST_PROGRESS")) {
                // The default of -100 applies when the extra is missing and matches neither value
                // tested below, so other progress values pass without effect.
                int progress = intent.getIntExtra("no.nordicsemi.android.es.zenravia.daga.dfu.extra.EXTRA_DATA", -100);

                if (progress == -6) {
                    Toast.makeText(context, BluetoothLeService.this.getString(R.string.firmware_update_successful), Toast.LENGTH_LONG).show();

                    startConnectionAgain();
                    DagaApplication.getInstance().setIsUpdatingFirmware(false);
                } else if (progress == -7) {
                    Toast.makeText(context, BluetoothLeService.this.getString(R.string.firmware_update_aborted), Toast.LENGTH_LONG).show();

                    startConnectionAgain();
                    DagaApplication.getInstance().setIsUpdatingFirmware(false);
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_FIRMWARE_UPGRADE")) {
                Toast.makeText(context, BluetoothLeService.this.getString(R.string.firmware_update_starting), Toast.LENGTH_LONG).show();

                DagaApplication.getInstance().setIsUpdatingFirmware(true);
            }
        }
    };

    //==============================================================================================
    // Scans
    //==============================================================================================

    private void startConnectionAgain() {
        // Connect with bracelet again
        BluetoothLeService.getInstance().tryToConnectToSavedBracelet();
    }

    /**
     * Stops the shared scan, cancels the detection timer through stopLeScan's default close, and
     * clears all search bookkeeping through cleanConnectingData.
     */
    public void stopScanning(int deviceType) {

        stopLeScan(false);
        cleanConnectingData();
    }

    public void connectDevice(int deviceType, long timeout, String address, boolean userStarted) {
        // Passes -1 as the subdevice type, so subdeviceLookingFor becomes -1 for this request.
        connectDevice(deviceType, -1, timeout, address, userStarted);
    }

    /**
     * Runs on the connect thread under lock and returns early when the checks fail or the type is
     * already connected. It registers the type, sets its target address and deadline, and starts a
     * fresh scan plus detection timer when needed. For example, scanPeriod 20000 at time T gives a
     * deadline of T+20 s; the first 4 s tick after that with no connection drops the search.
     */
    public void connectDevice(final int deviceType, final int subdeviceType, final long scanPeriod, final String address, final boolean userStarted) {

        new Handler(mHandlerConnectThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    LogUtils.log(Log.DEBUG, TAG, "[connectDevice] deviceType = " + LogUtils.getDeviceNameByType(deviceType) + ", scanPeriod = " + scanPeriod + ", address: " + address);

                    boolean canScan = checkIfCanStartScan(deviceType, userStarted);
                    if (!canScan) {
                        return;
                    }

                    // Check if the device is already connected
                    if (isDeviceConnected(deviceType)) {
                        LogUtils.log(Log.ERROR, TAG, "[connectDevice] Device is already connected.");
                        return;
                    }

                    if (hshDetectedDevices.containsKey(deviceType)) {
                        LogUtils.log(Log.ERROR, TAG, "[devicesToScan] Device is already added to scan. Current list: " + printDevicesToScan());

                        // A type already being searched is announced as scanning again; if the
                        // adapter reports discovering, the call ends here without updating the
                        // address or deadline.
                        deviceOnConnectionChanged(deviceType, DGBleDevice.STATE_SCANNING, false);

                        if (getBluetoothAdapter().isDiscovering()) {
                            return;
                        }
                    } else {
                        hshDetectedDevices.put(deviceType, new HashMap<String, MyScanResult>());
                        LogUtils.log(Log.DEBUG, TAG, "[devicesToScan] ADD device: " + LogUtils.getDeviceNameByType(deviceType) + ", current list: " + printDevicesToScan());
                    }
                    if (address != null) {
                        hshDeviceAddressByType.put(deviceType, address);
                        LogUtils.log(Log.DEBUG, TAG, "mAddressToMatch: " + address);
                    } else {
                        hshDeviceAddressByType.remove(deviceType);
                    }

                    // Only one scan and one timer serve all types: stopLeScan(false) also cancels
                    // the previous detection timer, so the old one never keeps running alongside
                    // the new one. Passing null UUIDs means an unfiltered scan, and every result
                    // reaches addToDetectedDevice.
                    if (hshDetectedDevices.keySet().size() == 1 || !getBluetoothAdapter().isDiscovering()) {

                        stopLeScan(false);
                        startLeScan(null, false, true);

                        // Launch a timer to check devices detected
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                try {

                                    ArrayList<Integer> lstDevicesTypes = new ArrayList<Integer>();
                                    lstDevicesTypes.addAll(hshDetectedDevices.keySet());

                                    if (lstDevicesTypes.size() == 0) {

                                        stopLeScan(false);
                                        cleanConnectingData();

                                    } else {

                                        for (Integer deviceType : lstDevicesTypes) {

                                            HashMap<String, MyScanResult> deviceList = hshDetectedDevices.get(deviceType);
                                            Collection<MyScanResult> devicesDetected = deviceList.values();
                                            String addressToMatch = hshDeviceAddressByType.get(deviceType);

                                            // Pick the device with the requested address, or the strongest signal if none was requested
                                            MyScanResult selectedDevice = null;
                                            Iterator<MyScanResult> it = devicesDetected.iterator();
                                            while (it.hasNext()) {
                                                MyScanResult result = it.next();
                                                // Example without an address: results at -70 and -55
                                                // dBm give the -55 one, since -70 < -55. With an
                                                // address, only a result whose address equals it
                                                // ignoring case is taken; otherwise nothing is
                                                // selected this tick.
                                                if ((addressToMatch != null && addressToMatch.length() > 0)) {
                                                    if (result.getDevice().getAddress().equalsIgnoreCase(addressToMatch)) {
                                                        selectedDevice = result;
                                                        break;
                                                    }
                                                } else {
                                                    if (selectedDevice == null || (selectedDevice.getRssi() < result.getRssi())) {
                                                        selectedDevice = result;
                                                    }
                                                }
                                            }

                                            // Selection runs without the lock; only the connect
                                            // decision and the map updates below are made while
                                            // holding it.
                                            synchronized (lock) {

                                                if (selectedDevice != null) {

                                                    DagaApplication.getInstance().sendFirebaseEvent("connecting_bestResult");
                                                    LogUtils.log(Log.DEBUG, TAG, "[CHECK ScanningQueue]" + printScanningQueue());

                                                    // A new connect starts only when none is pending for
                                                    // this type. A false result leaves no entry, so the
                                                    // same candidates are tried again on the next tick.
                                                    if (hshConnectingDevices.get(deviceType) == null) {
                                                        if (connect(selectedDevice.getDevice(), selectedDevice.getName())) {
                                                            hshConnectingDevices.put(deviceType, selectedDevice.getDevice().getAddress());
                                                            LogUtils.log(Log.DEBUG, TAG, "[ADD ScanningQueue]" + printScanningQueue());
                                                        }

                                                    } else {

                                                        // A connect is pending but the deadline has passed,
                                                        // so the search for this type ends. Its
                                                        // hshConnectingDevices entry stays until
                                                        // deviceOnConnectionChanged or cleanup removes it.
                                                        Date timeout = hshConnectionTimeout.get(deviceType);
                                                        if (timeout != null && timeout.before(new Date())) {
                                                            DagaApplication.getInstance().sendFirebaseEvent("connecting_timeout");

                                                            if (hshConnectingDevices.get(deviceType) == null) {
                                                                disconnectDevice(deviceType);
                                                            }
                                                            hshConnectionTimeout.remove(deviceType);
                                                            hshDetectedDevices.remove(deviceType);
                                                            hshDeviceAddressByType.remove(deviceType);
                                                        }

                                                    }

                                                } else {

                                                    // Nothing suitable was seen. A passed deadline ends
                                                    // the search and resets both looking-for values,
                                                    // while a null deadline keeps the type searched
                                                    // until it connects or everything is cleared.
                                                    Date timeout = hshConnectionTimeout.get(deviceType);
                                                    if (timeout != null && timeout.before(new Date())) {
                                                        DagaApplication.getInstance().sendFirebaseEvent("connecting_timeout");

                                                        if (hshConnectingDevices.get(deviceType) == null) {
                                                            disconnectDevice(deviceType);
                                                        }
                                                        hshConnectionTimeout.remove(deviceType);
                                                        hshDetectedDevices.remove(deviceType);
                                                        hshDeviceAddressByType.remove(deviceType);

                                                        deviceLookingFor = -1;
                                                        subdeviceLookingFor = -1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        //set a new Timer
                        deviceDetectionTimer = new Timer();

                        //first run after DETECTION_TIME_MILLIS, then repeated every DETECTION_TIME_MILLIS
                        deviceDetectionTimer.schedule(task, DETECTION_TIME_MILLIS, DETECTION_TIME_MILLIS); // check timeout
                    }

                    // Announced on every accepted request, even when the scan and timer were not
                    // restarted.
                    deviceOnConnectionChanged(deviceType, DGBleDevice.STATE_SCANNING, false);

                    // The deadline counts from now, so a repeated request for a searched type
                    // pushes its deadline forward.
                    if (scanPeriod != -1) {
                        hshConnectionTimeout.put(deviceType, new Date(System.currentTimeMillis() + scanPeriod));
                    } else {
                        hshConnectionTimeout.put(deviceType, null);
                    }

                    // Last request wins: if a bracelet is requested and then the baby temp,
                    // deviceLookingFor ends as the baby temp type, and v1 thermometer or v1
                    // tensiometer names are then rejected.
                    deviceLookingFor = deviceType;
                    subdeviceLookingFor = subdeviceType;
                }
            }
        });
    }

    /**
     * Three checks in order: fine location permission (error -9), a present and enabled adapter
     * (error -8), and on API 23+ at least one of the GPS or network location providers (error
     * -11). The error broadcast goes out only for user-started requests; automatic reconnection
     * fails with just a log line.
     */
    public boolean checkIfCanStartScan(int deviceToConnect, boolean userStarted) {

        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (userStarted) {
                deviceOnConnectionError(deviceToConnect, -9);
            }

            LogUtils.log(Log.ERROR, TAG, "(deviceOnConnectionError 1), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceToConnect));
            return false;
        }

        BluetoothAdapter btAdapter = getBluetoothAdapter();
        if (btAdapter == null || !btAdapter.isEnabled()) {    //Bluetooth switched off

            if (userStarted) {
                deviceOnConnectionError(deviceToConnect, -8);
            }

            LogUtils.log(Log.ERROR, TAG, "(deviceOnConnectionError 2), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceToConnect));
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            // An exception from isProviderEnabled leaves the flag false, so that provider counts
            // as off.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (!gps_enabled && !network_enabled) {

                LogUtils.log(Log.ERROR, TAG, "----- User started: " + userStarted);

                if (userStarted) {
                    deviceOnConnectionError(deviceToConnect, -11);
                }

                LogUtils.log(Log.ERROR, TAG, "(deviceOnConnectionError 3), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceToConnect));
                return false;
            }
        }

        return true;
    }

    public void deviceOnConnectionError(int deviceToConnect,
                                        int errorCode) {

        // Sent through the application context with the device type and the error code as extras.
        final Intent intent = new Intent("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
        intent.putExtra("deviceType", deviceToConnect);
        intent.putExtra("error", errorCode);
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    public void deviceOnConnectionChanged(int deviceToConnect,
                                          int connectionStatus,
                                          boolean calledAutomatically) {

        LogUtils.log(Log.DEBUG, TAG, "deviceOnConnectionChanged. deviceType: " + LogUtils.getDeviceNameByType(deviceToConnect) + ", status: " + LogUtils.getConnectionStatusName(connectionStatus) + ", deviceToConnect: " + LogUtils.getDeviceNameByType(deviceToConnect) + ", calledAutomatically: " + calledAutomatically);

        // CONNECTED clears all search state for that type and resets both looking-for values. A
        // scan restarts only if other types are still searched and no connect is pending. The
        // existing detection timer is left running, and no new one is created.
        if (connectionStatus == BluetoothProfile.STATE_CONNECTED) {

            LogUtils.log(Log.DEBUG, TAG, "(device is connected!), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceToConnect));

            hshDetectedDevices.remove(deviceToConnect);
            hshDeviceAddressByType.remove(deviceToConnect);
            hshConnectionTimeout.remove(deviceToConnect);
            hshConnectingDevices.remove(deviceToConnect);
            deviceLookingFor = -1;
            subdeviceLookingFor = -1;

            LogUtils.log(Log.DEBUG, TAG, "[REMOVE ScanningQueue]" + printScanningQueue());
            if (hshConnectingDevices.size() == 0 && hshDetectedDevices.size() > 0) {
                startLeScan(null, false, false);
            }

        } else if (isConnectingDevice(deviceToConnect) == true) {

            LogUtils.log(Log.ERROR, TAG, "(DISCONNECTED DURING CONNECTION!), deviceToConnect: " + LogUtils.getDeviceNameByType(deviceToConnect));

            hshConnectingDevices.remove(deviceToConnect);

            LogUtils.log(Log.DEBUG, TAG, "[REMOVE2 ScanningQueue]" + printScanningQueue());

            if (hshConnectingDevices.size() == 0 && hshDetectedDevices.size() > 0) {
                startLeScan(null, false, false);
            }
        }
    }

    /**
     * Maps the name the scan gave the device (its advertised name when the system has none) to a
     * concrete class, and the first matching branch wins, so the order matters. Subdevice 100
     * selects only the Andon class among type 1 devices. The v1 tensiometer needs deviceLookingFor
     * 1, and the v1 thermometer needs 5. An unrecognised name returns false, so the timer tries
     * again on its next tick. This method synchronizes on this, not on lock.
     */
    private synchronized boolean connect(BluetoothDevice btDevice, String name) {

        LogUtils.log(Log.DEBUG, TAG, "[connect] device = " + btDevice.getName());

        if (btDevice != null) {

            // Stays null when no branch matches, which makes the method return false.
            DGBleDevice device = null;
            int deviceType = -1;

            if (DGBleDeviceTensiometer.isTensiometerDevice(name)
                    && deviceLookingFor == AppConstants.DEVICE_TENSIOMETER
                    && subdeviceLookingFor != AppConstants.DEVICE_TENSIOMETER_ANDON) {

                /*TENSIOMETER*/
                device = new DGBleDeviceTensiometer(btDevice);
                // The four tensiometer classes share DEVICE_TENSIOMETER and the three bracelet
                // classes share DEVICE_BRACELET_ALL, so a search for one type can connect any of
                // its models.
                deviceType = AppConstants.DEVICE_TENSIOMETER;
            } else if (DGBleDeviceNewTensiometer.isNewTensiometerDevice(name)
                    && subdeviceLookingFor != AppConstants.DEVICE_TENSIOMETER_ANDON) {

                /*NEW TENSIOMETER*/
                device = new DGBleDeviceNewTensiometer(btDevice);
                deviceType = AppConstants.DEVICE_TENSIOMETER;
            } else if (DGBleDeviceTensiometerAndon.isAndonTensiometerDevice(name)
                    && subdeviceLookingFor == AppConstants.DEVICE_TENSIOMETER_ANDON) {

                /*NEW TENSIOMETER ANDON*/
                device = new DGBleDeviceTensiometerAndon(btDevice);
                deviceType = AppConstants.DEVICE_TENSIOMETER;
            } else if (DGBleDeviceTensiometerBracelet.isTensiometerBraceletDevice(name)
                    && subdeviceLookingFor != AppConstants.DEVICE_TENSIOMETER_ANDON) {

                device = new DGBleDeviceTensiometerBracelet(btDevice);
                deviceType = AppConstants.DEVICE_TENSIOMETER;
            } else if (DGBleDeviceBraceletAT150.isBraceletDevice(name)) {

                /*BRACELET*/
                device = new DGBleDeviceBraceletAT150(btDevice);
                deviceType = AppConstants.DEVICE_BRACELET_ALL;
            } else if (DGBleDeviceBraceletAT250.isNewBraceletDevice(name)) {

                /*BRACELET AT250*/
                device = new DGBleDeviceBraceletAT250(btDevice);
                deviceType = AppConstants.DEVICE_BRACELET_ALL;
            } else if (DGBleDeviceBraceletAT500.isPurifitBraceletDevice(name)) {
                device = new DGBleDeviceBraceletAT500(btDevice);
                deviceType = AppConstants.DEVICE_BRACELET_ALL;
            } else if (DGBleDeviceBabyTemp.isBabyTempDevice(name)) {

                /*BABY TEMP*/
                device = new DGBleDeviceBabyTemp(btDevice);
                deviceType = AppConstants.DEVICE_BABY_TEMP;
            } else if (DGBleDeviceThermometer.isThermometerDevice(name)
                    && deviceLookingFor == AppConstants.DEVICE_THERMOMETER) {

                /*THERMOMETER (v1)*/
                device = new DGBleDeviceThermometer(btDevice);
                deviceType = AppConstants.DEVICE_THERMOMETER;
            } else if (DGBleDeviceThermometerV2.isThermometerDevice(name)) {

                /*THERMOMETER (v2)*/
                device = new DGBleDeviceThermometerV2(btDevice);
                deviceType = AppConstants.DEVICE_THERMOMETER;
            } else if (DGBleDeviceWeightScale.isWeightScaleDevice(name)) {

                /*WEIGHT SCALE*/
                device = new DGBleDeviceWeightScale(btDevice);
                deviceType = AppConstants.DEVICE_WEIGHT_SCALE;
            } else if (DGBleDeviceBraceletAT250FirmwareUpdater.isNewBraceletDevice(name)) {

                /*BRACELET AT250 FIRMWARE UPDATER*/
                device = new DGBleDeviceBraceletAT250FirmwareUpdater(btDevice);
                deviceType = AppConstants.DEVICE_BRACELET_AT250_FIRMWARE_UPDATER;
            }

            if (device != null) {

                // Listener, connect broadcast and GATT connection are set up in this order, so
                // receivers of the broadcast learn the device, its type and its address as the
                // connection is being opened.
                device.setCustomObjectListener(deviceListener);

                Intent intent2 = new Intent("es.zenravia.daga.ble.connect");
                intent2.putExtra("device", btDevice);
                intent2.putExtra("deviceType", deviceType);
                intent2.putExtra("deviceAddress", btDevice.getAddress());
                sendBroadcast(intent2);

                LogUtils.log(Log.DEBUG, TAG, "----- mIsConnecting = true");

                device.connectGatt(getApplicationContext(), true);

                // The address is saved as soon as the connection is started, so later reconnection
                // passes target this device; only bracelets, the baby temp and the tensiometer
                // bracelet are saved.
                saveConnectedDevicePreference(btDevice, name);
                return true;
            }
        }

        return false;
    }

    private void stopLeScan(boolean isDeviceConnected) {
        // Always closes, which also cancels the detection timer; the boolean argument only appears
        // in the log line.
        stopLeScan(isDeviceConnected, true);
    }

    /**
     * Stops whichever scan API matches the platform level. Any exception is printed and swallowed,
     * so callers such as onDestroy carry on.
     */
    private void stopLeScan(boolean isDeviceConnected, boolean close) {
        try {
            synchronized (lock) {
                LogUtils.log(Log.DEBUG, TAG, "stopLeScan. notify = " + isDeviceConnected);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (getBluetoothAdapter() != null)
                        getBluetoothAdapter().stopLeScan(mOldScanCallback);
                } else {
                    if (getBleScanner() != null)
                        getBleScanner().stopScan(mNewScanCallback);
                }

                if (close && deviceDetectionTimer != null) {
                    deviceDetectionTimer.cancel();
                    deviceDetectionTimer = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A filter on the first UUID is built only when onlyLeService is true and the array is
     * non-empty, and the low-latency settings are used only with a filter. Every call in this
     * class passes null, so scans are unfiltered with default settings. isScannedByUser is only
     * logged.
     */
    private void startLeScan(UUID[] mLeServiceUuids, boolean onlyLeService, boolean isScannedByUser) {

        synchronized (lock) {
            LogUtils.log(Log.DEBUG, TAG, "------------------------------------------------------------------------ startLeScan");
            LogUtils.log(Log.DEBUG, TAG, "startLeScan. serviceUuids = " + mLeServiceUuids + ", filterByUUIDs: " + onlyLeService + ", userStarted: " + isScannedByUser);

            LogUtils.log(Log.DEBUG, TAG, "[connection] startLeScan");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                LogUtils.log(Log.DEBUG, TAG, "old scan");
                getBluetoothAdapter().startLeScan(mOldScanCallback);
            } else {

                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                List<ScanFilter> filters = new ArrayList<>();
                if (mLeServiceUuids != null && mLeServiceUuids.length > 0 && onlyLeService) {
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(mLeServiceUuids[0])).build());
                }

                BluetoothLeScanner bleScanner = getBleScanner();
                // Without a scanner, such as when Bluetooth is off, or before initCallbacks has
                // run, no scan starts and no error is reported.
                if (bleScanner != null && mNewScanCallback != null) {
                    if (filters.size() > 0) {
                        bleScanner.startScan(filters, settings, mNewScanCallback);
                    } else
                        bleScanner.startScan(mNewScanCallback);
                }
            }
        }
    }

    private void initCallbacks() {

        // Below API 21 the scan uses mOldScanCallback instead, and mNewScanCallback stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNewScanCallback = new ScanCallback() {

                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {

                    new Handler(mHandlerScansThread.getLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            LogUtils.log(Log.DEBUG, TAG, "[New scan] onScanResult: " + LogUtils.getCallbackTypeName(callbackType) + ", RSSI: " + result.getRssi());

                            BluetoothDevice btDevice = result.getDevice();
                            if (btDevice == null) {
                                LogUtils.log(Log.ERROR, TAG, "btDevice is NULL!!");
                                return;
                            }

                            //Scan record byte
                            byte[] scanRecord = result.getScanRecord().getBytes();

                            /* Fall back to the advertised name when the device reports none */
                            BLEAdvertisedData adData = BLEUtil.parseAdertisedData(scanRecord);
                            String name = btDevice.getName();
                            if (name == null && adData != null) {
                                name = adData.getName();
                            }

                            // The result carries the resolved name, which may still be null when
                            // neither the system nor the advertisement gives one.
                            addToDetectedDevice(new MyScanResult(name, result.getRssi(), result.getDevice()));
                        }
                    });
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batched results are only logged and never added to the detected devices.
                    LogUtils.log(Log.DEBUG, TAG, "onBatchScanResults - Results:");
                    for (ScanResult result : results) {
                        LogUtils.log(Log.DEBUG, TAG, "     * Address:" + result.getDevice().getAddress() + ", name: " + result.getDevice().getName());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failed scan is only logged. Search state remains, and deadlines still
                    // expire through the detection timer.
                    LogUtils.log(Log.ERROR, TAG, "onScanFailed - Error Code: " + errorCode);
                }
            };
        }
    }

    private BluetoothAdapter.LeScanCallback mOldScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            // This older callback calls addToDetectedDevice directly instead of posting to the
            // scans thread.
            LogUtils.log(Log.DEBUG, TAG, "[Old scan] RSSI: " + rssi + ", deviceName: " + device.getName());

            BLEAdvertisedData adData = BLEUtil.parseAdertisedData(scanRecord);
            String name = device.getName();

            if (name == null && adData != null) {
                name = adData.getName();
            }

            final MyScanResult currentResult = new MyScanResult(name, rssi, device);

            LogUtils.log(Log.DEBUG, TAG, "[RSSI] Current result RSSI: " + currentResult.getRssi() + " from " + currentResult.getDevice().getAddress());

            addToDetectedDevice(currentResult);
        }
    };

    /**
     * Clears all four maps and both looking-for values but leaves the scan and the timer alone, so
     * callers pair it with stopLeScan.
     */
    private void cleanConnectingData() {

        hshDetectedDevices.clear();
        hshConnectionTimeout.clear();
        hshDeviceAddressByType.clear();
        hshConnectingDevices.clear();

        deviceLookingFor = -1;
        subdeviceLookingFor = -1;

        LogUtils.log(Log.DEBUG, TAG, "[CLEAR ScanningQueue]" + printScanningQueue());
    }

    private boolean isDeviceConnected(int deviceType) {
        DGBleDevice device = getDeviceByType(deviceType);
        // True only when an object exists for the type and it reports CONNECTED; a CONNECTING
        // object does not count.
        boolean result = (device != null && device.getDeviceStatus() == BluetoothProfile.STATE_CONNECTED);
        LogUtils.log(Log.DEBUG, TAG, "[isDeviceConnected] deviceType = " + LogUtils.getDeviceNameByType(deviceType) + ", device object: " + device + " ==> is connected? " + result);
        return result;
    }

    private DGBleDevice getDeviceByType(int deviceType) {
        return hshDeviceByType.get(deviceType);
    }

    private String printDevicesToScan() {
        // The comma check compares against "[", so two types print as "[A,B]" and no types print
        // as "[]".
        String result = "[";
        for (Integer deviceType : hshDetectedDevices.keySet()) {
            if (!result.equalsIgnoreCase("["))
                result += ",";
            result += LogUtils.getDeviceNameByType(deviceType);
        }
        return result + "]";
    }

    private String printScanningQueue() {
        // Entries are joined with commas, and "EMPTY" is returned when no connect is pending.
        String result = "";
        int count = 0;
        for (Map.Entry<Integer, String> entry : hshConnectingDevices.entrySet()) {
            result += "Device " + entry.getKey() + " with address " + entry.getValue();
            if (count != hshConnectingDevices.entrySet().size() - 1)
                result += ",";
            count++;
        }
        if (count == 0)
            return result + "EMPTY";

        return result;
    }

    private boolean isConnectingDevice(int deviceType) {

        DGBleDevice device = hshDeviceByType.get(deviceType);
        return (device != null && device.getDeviceStatus() == BluetoothProfile.STATE_CONNECTING);
    }

    private boolean isConnectingOrConnectedDevice(int deviceType) {

        DGBleDevice device = hshDeviceByType.get(deviceType);

        // DISCONNECTING also counts, so getDeviceAddressIfConnected still returns an address and
        // the reconnection pass skips that type until the object leaves the map.
        return (device != null && (device.getDeviceStatus() == BluetoothProfile.STATE_CONNECTING
                || device.getDeviceStatus() == BluetoothProfile.STATE_CONNECTED
                || device.getDeviceStatus() == BluetoothProfile.STATE_DISCONNECTING));
    }

    private void addToDetectedDevice(MyScanResult currentResult) {

        LogUtils.log(Log.DEBUG, TAG, ">>> Scanning result --> Name: " + currentResult.getName() + ", ADDR: " + currentResult.getDevice().getAddress());

        // Uses the same name tests as connect, but a result is stored only when its type is
        // currently searched; other results are dropped. The tensiometer tests come first, so a
        // name passing any of them goes to the tensiometer list. Repeated results overwrite by
        // address: -80 then -60 from one device leaves -60.
        if ((DGBleDeviceTensiometer.isTensiometerDevice(currentResult.getName()) && deviceLookingFor == AppConstants.DEVICE_TENSIOMETER)
                || DGBleDeviceNewTensiometer.isNewTensiometerDevice(currentResult.getName())
                || (DGBleDeviceTensiometerAndon.isAndonTensiometerDevice(currentResult.getName()) && subdeviceLookingFor == AppConstants.DEVICE_TENSIOMETER_ANDON)
                || DGBleDeviceTensiometerBracelet.isTensiometerBraceletDevice(currentResult.getName())) {

            HashMap<String, MyScanResult> deviceList = hshDetectedDevices.get(AppConstants.DEVICE_TENSIOMETER);
            if (deviceList != null) {
                deviceList.put(currentResult.getDevice().getAddress(), currentResult);
            }
        } else if (DGBleDeviceBraceletAT150.isBraceletDevice(currentResult.getName())
                || DGBleDeviceBraceletAT250.isNewBraceletDevice(currentResult.getName())
                || DGBleDeviceBraceletAT500.isPurifitBraceletDevice(currentResult.getName())) {
            HashMap<String, MyScanResult> deviceList = hshDetectedDevices.get(AppConstants.DEVICE_BRACELET_ALL);
            if (deviceList != null) {
                deviceList.put(currentResult.getDevice().getAddress(), currentResult);
            }
        } else if (DGBleDeviceBabyTemp.isBabyTempDevice(currentResult.getName())) {
            HashMap<String, MyScanResult> deviceList = hshDetectedDevices.get(AppConstants.DEVICE_BABY_TEMP);
            if (deviceList != null) {
                deviceList.put(currentResult.getDevice().getAddress(), currentResult);
            }
        } else if (DGBleDeviceThermometer.isThermometerDevice(currentResult.getName())
                && deviceLookingFor == AppConstants.DEVICE_THERMOMETER) {

            /*THERMOMETER (v1)*/
            HashMap<String, MyScanResult> deviceList = hshDetectedDevices.get(AppConstants.DEVICE_THERMOMETER);
            if (deviceList != null) {
                deviceList.put(currentResult.getDevice().getAddress(), currentResult);
            }
        } else if (DGBleDeviceThermometerV2.isThermometerDevice(currentResult.getName())) {

            /*THERMOMETER (v2)*/
            HashMap<String, MyScanResult> deviceList = hshDetectedDevices.get(AppConstants.DEVICE_THERMOMETER);
            if (deviceList != null) {
                deviceList.put(currentResult.getDevice().getAddress(), currentResult);
            }
        } else if (DGBleDeviceWeightScale.isWeightScaleDevice(currentResult.getName())) {
            HashMap<String, MyScanResult> deviceList = hshDetectedDevices.get(AppConstants.DEVICE_WEIGHT_SCALE);
            if (deviceList != null) {
                deviceList.put(currentResult.getDevice().getAddress(), currentResult);
            }
        } else if (DGBleDeviceBraceletAT250FirmwareUpdater.isNewBraceletDevice(currentResult.getName())) {
            HashMap<String, MyScanResult> deviceList = hshDetectedDevices.get(AppConstants.DEVICE_BRACELET_AT250_FIRMWARE_UPDATER);
            if (deviceList != null) {
                deviceList.put(currentResult.getDevice().getAddress(), currentResult);
            }
        } else {
            LogUtils.log(Log.DEBUG, TAG, ">>> Device not found...");
        }
    }

    /**
     * Compares with equals, so the address case must match. A device without GATT throws inside
     * the try and is skipped, and a null address removes nothing. Only the map entry goes: no
     * disconnect and no broadcast happen here.
     */
    public void removeConnectedDevice(String deviceAddr) {
        int deviceType = -1;

        for (Map.Entry<Integer, DGBleDevice> entry : hshDeviceByType.entrySet()) {
            DGBleDevice device = entry.getValue();

            try {
                if (deviceAddr.equals(device.getBluetoothGatt().getDevice().getAddress())) {
                    deviceType = entry.getKey();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (deviceType != -1) {
            hshDeviceByType.remove(deviceType);
        }
    }

    /**
     * Acts only when the stored object for the device's type equals the given one, so a stale
     * object from an earlier connection returns false and leaves the map as it is.
     */
    public boolean setDeviceDisconnected(DGBleDevice device) {

        LogUtils.log(Log.DEBUG, TAG, "setDeviceDisconnected. device = " + device);

        DGBleDevice connectedDevice = hshDeviceByType.get(device.getDeviceType());
        if (connectedDevice != null && connectedDevice.equals(device)) {

            hshDeviceByType.remove(device.getDeviceType());
            deviceOnConnectionChanged(device.getDeviceType(), BluetoothProfile.STATE_DISCONNECTED, false);

            return true;
        }

        return false;
    }

    /**
     * A tracked device is removed, its GATT disconnected, and a DISCONNECTED status broadcast with
     * its address; otherwise only DISCONNECTED is reported through deviceOnConnectionChanged.
     */
    public void disconnectDevice(int deviceType) {

        LogUtils.log(Log.DEBUG, TAG, "[disconnectDevice] deviceType = " + LogUtils.getDeviceNameByType(deviceType));

        DGBleDevice device = hshDeviceByType.remove(deviceType);
        if (device != null) {

            device.disconnectGatt();

            Intent statusIntent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
            statusIntent.putExtra("status", BluetoothProfile.STATE_DISCONNECTED);
            statusIntent.putExtra("deviceAddress", device.getBluetoothDevice().getAddress());

            sendBroadcast(statusIntent);

        } else {
            deviceOnConnectionChanged(deviceType, BluetoothProfile.STATE_DISCONNECTED, false);
        }
    }

    /**
     * Returns null when the service has not been created, so callers can ask without holding a
     * service reference.
     */
    public static String getDeviceAddressIfConnected(int deviceType) {

        if (getInstance() == null) {
            return null;
        }

        return getInstance().getDeviceAddressIfConnectedPrivate(deviceType);
    }

    private String getDeviceAddressIfConnectedPrivate(int deviceType) {

        // The address comes from the object's BluetoothDevice, not its GATT, and is returned while
        // connecting, connected or disconnecting.
        if (isConnectingOrConnectedDevice(deviceType)) {
            if (hshDeviceByType.containsKey(deviceType)) {
                DGBleDevice deviceConnected = hshDeviceByType.get(deviceType);
                return deviceConnected.getBluetoothDevice().getAddress();
            }
        }
        return null;
    }

    /**
     * Matches only objects that have a GATT with a device, comparing addresses with equals; a null
     * address or no match returns null.
     */
    public DGBleDevice getConnectedDeviceByAddr(String deviceAddr) {

        if (deviceAddr != null) {
            for (Map.Entry<Integer, DGBleDevice> entry : hshDeviceByType.entrySet()) {

                DGBleDevice device = entry.getValue();

                try {

                    BluetoothGatt gatt = device.getBluetoothGatt();

                    if (gatt != null && gatt.getDevice() != null) {
                        if (deviceAddr.equals(gatt.getDevice().getAddress())) {
                            return device;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void putInConnectedDevices(String deviceAddress, DGBleDevice device) {

        // Stored under the device's own type, so a second device of the same type replaces the
        // first in the map.
        int deviceType = device.getDeviceType();
        hshDeviceByType.put(deviceType, device);
    }

    public int getDeviceStatus(String deviceAddr) {
        DGBleDevice device = getConnectedDeviceByAddr(deviceAddr);
        // An unknown address reads as STATE_DISCONNECTED.
        return device != null ? device.getDeviceStatus() : BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Runs immediately and then at a fixed rate of CHECK_DEVICES_TIME. Each pass first reconnects
     * or refreshes devices, then resends records, and the run method synchronizes on the task
     * itself.
     */
    public void scheduleUpdateDataOrConnectToDevice() {

        checkDeviceReconnectTimer = new Timer();
        checkDeviceReconnectTimer.scheduleAtFixedRate(new TimerTask() {
                                                          @Override
                                                          public synchronized void run() {
                                                              Log.d(TAG, "Executing reconnection timer");
                                                              updateConnectedDevices();
                                                              checkMeasurementsPendingToSend();
                                                          }
                                                      }, 0,
                CHECK_DEVICES_TIME
        );
    }

    /**
     * Runs on the timer thread each minute. It reads step, sleep and heart rate records with
     * STATUS_NOT_SENT and sends each one; records still read with that status on the next tick are
     * sent again.
     */
    private void checkMeasurementsPendingToSend() {

        DBManager dbManager = DagaApplication.getInstance().getDbManager();

        ArrayList<DGStepsRecord> stepsRecords = (ArrayList<DGStepsRecord>) dbManager.readRecordsWithStatus(AppConstants.DATA_TYPE_BRACELET_STEPS, AppConstants.STATUS_NOT_SENT);
        for (DGStepsRecord stepsRecord : stepsRecords) {
            DagaApplication.getInstance().sendRecord(stepsRecord);
        }

        ArrayList<DGSleepRecord> sleepRecords = (ArrayList<DGSleepRecord>) dbManager.readRecordsWithStatus(AppConstants.DATA_TYPE_BRACELET_SLEEP, AppConstants.STATUS_NOT_SENT);
        for (DGSleepRecord sleepRecord : sleepRecords) {
            DagaApplication.getInstance().sendRecord(sleepRecord);
        }

        ArrayList<DGHeartRateRecord> heartRateRecords = (ArrayList<DGHeartRateRecord>) dbManager.readRecordsWithStatus(AppConstants.DATA_TYPE_BRACELET_HEART_RATE, AppConstants.STATUS_NOT_SENT);
        for (DGHeartRateRecord heartRateRecord : heartRateRecords) {
            DagaApplication.getInstance().sendRecord(heartRateRecord);
        }
    }

    /**
     * The whole pass is skipped while a firmware update is flagged. A connected bracelet gets a
     * data request, and otherwise each missing device gets a connect request. With all three saved
     * and none connected, three requests are posted in order, so deviceLookingFor ends as
     * DEVICE_TENSIOMETER once the connect thread has run them.
     */
    private void updateConnectedDevices() {

        if (!DagaApplication.getInstance().isUpdatingFirmware()) {
            if (getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL) != null) {
                Log.d(TAG, "Executing updateBraceletData");
                updateBraceletData();
            } else {
                tryToConnectToSavedBracelet();
                Log.d(TAG, "Executing tryToConnectToSavedBracelet");
            }

            if (getDeviceAddressIfConnected(AppConstants.DEVICE_BABY_TEMP) == null) {
                tryToConnectToSavedBabyTemp();
                Log.d(TAG, "Executing tryToConnectToSavedBabyTemp");
            }

            if (getDeviceAddressIfConnected(AppConstants.DEVICE_TENSIOMETER) == null) {
                tryToConnectToSavedTensiobracelet();
                Log.d(TAG, "Executing tryToConnectToSavedTensiobracelet");
            }
        }
    }

    public void updateBraceletData() {

        // Two separate broadcasts reach startReceiver, one per action, both carrying the connected
        // bracelet's address.
        String braceletAddress = getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);

        Intent intent = new Intent("es.zenravia.daga.ble.start");
        intent.putExtra("deviceAddress", braceletAddress);
        intent.putExtra("action", "steps");
        DagaApplication.getInstance().sendBroadcast(intent);

        intent = new Intent("es.zenravia.daga.ble.start");
        intent.putExtra("deviceAddress", braceletAddress);
        intent.putExtra("action", "sleep");
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    public void tryToConnectToSavedBracelet() {

        // Requires the BLUETOOTH permission and an enabled adapter. The search runs only with a
        // saved non-empty address while no bracelet is connecting or connected, using a 60 s
        // deadline and userStarted false, so failed checks send no error broadcast.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
            String braceletAddress = PreferenceUtil.getBraceletAddress(this.getInstance());
            String currentlyConnectedAddress = getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);

            if (braceletAddress != null && braceletAddress.length() > 0
                    && (currentlyConnectedAddress == null || currentlyConnectedAddress.isEmpty())) {
                Log.d(TAG, "[connection] tryToConnectToSavedBracelet -> startLeScan");
                connectDevice(AppConstants.DEVICE_BRACELET_ALL, CHECK_DEVICES_TIME, braceletAddress, false);
            }
        }
    }

    public void tryToConnectToSavedBabyTemp() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {

            String babyTempAddress = PreferenceUtil.getBabyTempAddress(this.getInstance());
            String currentlyConnectedAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BABY_TEMP);

            if (babyTempAddress != null && babyTempAddress.length() > 0
                    && (currentlyConnectedAddress == null || currentlyConnectedAddress.isEmpty())) {
                // Uses a 20000 ms deadline, about five detection ticks, after which the search is
                // dropped until the next minute's pass.
                connectDevice(AppConstants.DEVICE_BABY_TEMP, 20000, babyTempAddress, false);
            }
        }
    }

    public void tryToConnectToSavedTensiobracelet() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {

            String tensiobraceletAddress = PreferenceUtil.getTensiobraceletAddress(this.getInstance());
            String currentlyConnectedAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_TENSIOMETER);

            if (tensiobraceletAddress != null && tensiobraceletAddress.length() > 0
                    && (currentlyConnectedAddress == null || currentlyConnectedAddress.isEmpty())) {
                // The saved address is searched under DEVICE_TENSIOMETER, so a result from any
                // tensiometer model with that address is accepted.
                connectDevice(AppConstants.DEVICE_TENSIOMETER, 20000, tensiobraceletAddress, false);
            }
        }
    }

    private void saveConnectedDevicePreference(BluetoothDevice device, String name) {

        // Only bracelet, baby temp and tensiometer bracelet names have a saved address; other
        // connected devices are not reconnected automatically.
        if (DGBleDeviceBraceletAT150.isBraceletDevice(name)
                || DGBleDeviceBraceletAT250.isNewBraceletDevice(name)
                || DGBleDeviceBraceletAT500.isPurifitBraceletDevice(name)) {
            PreferenceUtil.setBraceletAddress(getApplicationContext(), device.getAddress());
        } else if (DGBleDeviceBabyTemp.isBabyTempDevice(name)) {
            PreferenceUtil.setBabyTempAddress(getApplicationContext(), device.getAddress());
        } else if (DGBleDeviceTensiometerBracelet.isTensiometerBraceletDevice(name)) {
            PreferenceUtil.setTensiobraceletAddress(getApplicationContext(), device.getAddress());
        }
    }

    /**
     * One advertisement's resolved name, signal strength and device. Selection in the detection
     * timer compares getRssi values, and addToDetectedDevice classifies results by getName.
     */
    class MyScanResult {

        String name;
        int rssi;
        BluetoothDevice device;

        MyScanResult(String name, int rssi, BluetoothDevice device) {
            this.name = name;
            this.rssi = rssi;
            this.device = device;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }
    }
}
