/*
 * Scans over Bluetooth LE for a device whose advertised name matches OXIMETER, connects a GATT
 * client to it, turns on notifications and converts the notified byte stream into EventBus events
 * carrying pulse-oximeter readings. startScan picks the legacy LeScanCallback path before API 21
 * or the BluetoothLeScanner path from API 21 on. A name match on either path connects with this
 * object as the GATT callback, and onConnectionStateChange then schedules service discovery.
 * onServicesDiscovered enables notifications and queues a descriptor command on QuequeService,
 * which performNextCommand carries out when handed a PerformNextCommandEvent, while
 * onCharacteristicChanged feeds parseOximeterData. stopScan ends a session and sets flags that the
 * reconnect logic and the 45-second timeout read, so startScan must run again before a new
 * session; failures reach listeners as ConnectionFailedEvent.
 */
package es.zenravia.daga.utils.models.Services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.models.Command;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterConnectedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterHeartUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterPiUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRPMUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterSpo2UpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterWaveUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class OximeterBleService extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {
    /**
     * Request code passed with the enable-Bluetooth intent when startScan finds the adapter
     * switched off.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Advertised device name; both scan paths compare it case-insensitively.
     */
    public static final String OXIMETER = "BLT_M70C";
    /**
     * Standard Client Characteristic Configuration descriptor UUID; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on notifications for its characteristic.
     */
    public static final String OXIMETER__DESCR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic inside OXIMETER_SERVICE; reloadComponents assigns it to both readCharac and
     * writeCharac.
     */
    public static final String OXIMETER__CHARAC = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String OXIMETER_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * True between a successful startScan and the next stopScan or failed reconnect; a startScan
     * call while it is true stops the session instead of scanning.
     */
    boolean started = false;
    /**
     * When true, a GATT disconnect is reported as a failure at once instead of getting one
     * automatic reconnect.
     */
    boolean manualDisconnect = false;
    BluetoothDevice bluetoothDevice;
    BluetoothGatt bluetoothGatt;
    BluetoothGattService mSVC;
    BluetoothGattCharacteristic readCharac;
    BluetoothGattCharacteristic writeCharac;
    /**
     * Position within the current frame, carried across notifications; set from the packet length
     * when a packet starts with -86 and advanced by one per byte after that.
     */
    int bytecounter = 0;
    /**
     * Keeps repeated STATE_CONNECTED callbacks from scheduling discoverServices more than once;
     * cleared on disconnect and when the service lookup fails.
     */
    boolean connecting = false;
    /**
     * Allows one automatic reconnect after an unexpected drop; cleared as soon as a connection
     * succeeds, so each later drop gets its own retry.
     */
    boolean triedConnecting = false;
    /**
     * Every packet parseOximeterData has received since startScan last replaced the list.
     */
    List<byte[]> results;
    /**
     * Set to true after performNextCommand issues a command and back to false when a response
     * passes through broadcastUpdate.
     */
    private boolean takingTooLong = false;
    private BluetoothManager btManager;
    private BluetoothAdapter btAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private ScanCallback mScanCallback;
    private QuequeService queueService;
    /**
     * Set only by onServicesDiscovered; the scan timeout reports a failure only while this is
     * false.
     */
    private boolean connected = false;
    private boolean disconnected = false;
    /**
     * Every distinct device seen in the current scan; startScan creates it, so it must run before
     * any scan callback.
     */
    private List<BluetoothDevice> devices;
    /**
     * Holds the 45-second scan timeout; stopScan removes it, so it never reaches a later session.
     */
    private Handler timeoutHandler;

    Activity activity;

    /**
     * Leaves activity, the queue and the scan callback unset; scanning and the GATT callbacks need
     * the Activity constructor.
     */
    public OximeterBleService() {
    }

    /**
     * The Activity supplies system services, the connectGatt context, runOnUiThread and toast
     * contexts for the whole session.
     */
    public OximeterBleService(Activity activity) {
        this.activity = activity;
        queueService = new QuequeService();
        queueService.initialize();
        initCallbacks();
    }

    private void initCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only created from API 21 on; the older path uses this object's onLeScan instead.
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice btDevice = result.getDevice();
                    if (!devices.contains(btDevice)) {
                        devices.add(btDevice);
                    }
                    // Devices with no name are recorded in devices but never matched or logged.
                    if (btDevice.getName() != null) {
                        if (btDevice.getName().equalsIgnoreCase(OXIMETER)) {
                            Log.e("SOSTECA-BLE/CALLBCK", String.valueOf(callbackType));
                            Log.e("SOSTECA-BLE/DEVICE", result.toString());
                            bluetoothDevice = btDevice;
                            // connectToDevice closes any earlier client and stops the scan after
                            // starting the connection.
                            connectToDevice(btDevice);
                        } else {
                            Log.e("SOSTECA-BLE/DEVICE", result.getDevice().toString() + " - " + result.getDevice().getName());
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult sr : results) {
                        Log.e("SOSTECA-BLE/DEVICE-RES", sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // stopScan sets manualDisconnect, so a failed scan never triggers the
                    // reconnect path before listeners get the failure event.
                    Log.e("SOSTECA-BLE/SCAN-FAILED", "Error Code: " + errorCode);
                    stopScan();
                    EventBus.getDefault().post(new ConnectionFailedEvent());
                }
            };
        }
    }

    /**
     * XOR of every byte in buf; for example {0x01, 0x02, 0x04} gives 0x07, and an empty array
     * gives 0x00.
     */
    public static final byte checkSum(byte[] buf) {
        byte cs = 0x00;
        for (byte b : buf) {
            cs ^= b;
        }
        return cs;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (!devices.contains(device)) {
            devices.add(device);
            Log.e("SOSTECA-BLE/DEVICE", device.toString() + " - " + device.getName() + " - " + device.getBluetoothClass().toString() + " RSI : " + rssi + " ScanRecord" + scanRecord);
        }

        // This path is used before API 21. It connects with autoConnect true, asks for high
        // connection priority on API 21 and above, and stops scanning, so later advertisements do
        // not open another client.
        if (OXIMETER.equalsIgnoreCase(device.getName())) {
            bluetoothDevice = device;
            bluetoothGatt = device.connectGatt(activity, true, this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
            scanLeDevice(false);
        }
    }

    /**
     * Returns true only when a new scan was started. It returns false when it stopped a running
     * session, when Bluetooth was off (the enable dialog is shown and a failure posted), or when
     * BluetoothLeService refuses the scan (a location toast is shown).
     */
    public boolean startScan() {
        // Both lists are replaced on every call, including the calls that only stop or fail.
        results = new ArrayList<>();
        devices = new ArrayList<>();
        if (started) {
            stopScan();
            started = false;
            return false;
        } else {

            btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();

            // Failure is posted right away rather than after the dialog, so the caller must call
            // startScan again once Bluetooth is on.
            if (btAdapter != null && !btAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                EventBus.getDefault().post(new ConnectionFailedEvent());
                return false;
            }

            // The permission and location check runs only when a BluetoothLeService instance
            // exists; without one, scanning goes ahead.
            if (BluetoothLeService.getInstance() != null) {
                if (!BluetoothLeService.getInstance().checkIfCanStartScan(AppConstants.DEVICE_OXIMETER, true)) {
                    Toast.makeText(DagaApplication.getInstance(), DagaApplication.getInstance().getString(R.string.need_turn_on_location), Toast.LENGTH_LONG).show();
                    stopScan();
                    started = false;
                    return false;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLEScanner = btAdapter.getBluetoothLeScanner();
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                // An empty filter list reports every advertiser; the name match happens in
                // onScanResult.
                filters = new ArrayList<ScanFilter>();
            }

            btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLEScanner = btAdapter.getBluetoothLeScanner();
            }
            // A new session: the flags an earlier stopScan set are cleared, so a drop is retried
            // and the timeout can report a failure again.
            manualDisconnect = false;
            disconnected = false;
            scanLeDevice(true);

            started = true;
            return true;
        }
    }

    /**
     * Connects with autoConnect false and stops scanning, so later results do not start another
     * connect. An earlier client, such as the one that dropped before a reconnect, is closed
     * first.
     */
    public void connectToDevice(BluetoothDevice btDevice) {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = btDevice.connectGatt(activity, false, this);
        scanLeDevice(false);
    }

    /**
     * With true, arms the 45-second timeout on the application's handler thread, then starts the
     * scan for this API level. With false, stops only the scan, leaving the timeout and the
     * session flags unchanged.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            timeoutHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 45-second timeout reports a failure only when nothing connected,
                    // Bluetooth is still on and stopScan has not run. In every case it then stops
                    // the scan. stopScan removes this task.
                    if (!connected && btAdapter.isEnabled() && !disconnected) {
                        stopScan();
                        Toast.makeText(activity, activity.getString(R.string.failed_oxi_sync), Toast.LENGTH_LONG).show();
                        EventBus.getDefault().post(new ConnectionFailedEvent());
                    }
                    // Runs whether or not a failure was reported, so the scan always ends once the
                    // 45 seconds pass.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (btAdapter != null && btAdapter.isEnabled()) {
                            btAdapter.stopLeScan(OximeterBleService.this);
                        }
                        Log.e("SOSTECA-BLE/SCAN_STOP", "stopped scanning (1)");

                    } else {
                        Log.e("SOSTECA-BLE/SCAN_STOP", "stopped scanning (2)");
                        if (mLEScanner != null && btAdapter.isEnabled()) {
                            mLEScanner.stopScan(mScanCallback);
                        }
                    }
                }
            }, 45000);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                btAdapter.startLeScan(OximeterBleService.this);
                Log.e("SOSTECA-BLE/SCAN_START", "started scanning");

            } else {
                // filters and settings come from startScan, which must run first.
                mLEScanner.startScan(filters, settings, mScanCallback);
                Log.e("SOSTECA-BLE/SCAN_START", "started scanning");
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                btAdapter.stopLeScan(OximeterBleService.this);
                Log.e("SOSTECA-BLE/SCAN_STOP", "stopped scanning (3)");
            } else {
                Log.e("SOSTECA-BLE/SCAN_STOP", "stopped scanning (4)");
                // The LE scanner throws once Bluetooth is off.
                if (btAdapter.isEnabled()) {
                    mLEScanner.stopScan(mScanCallback);
                }
            }
        }
    }

    /**
     * The disconnect branch retries once and then gives up, while any state other than connected
     * or disconnected posts a failure. All events are posted on the UI thread.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Later callbacks and commands use the GATT handle from the most recent callback.
        this.bluetoothGatt = gatt;
        Log.e("STATE", "android.bluetooth.profile.extra.STATE " + newState);
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            triedConnecting = false;
            if (bluetoothGatt != null && !connecting) {
                connecting = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Service discovery waits 1000 ms on the application's handler thread; the
                        // UI-thread hop only posts that delayed task.
                        new Handler(DagaApplication.getInstance().getHandlerThread().getLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothGatt.discoverServices();
                            }
                        }, 1000);
                    }
                });
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            connecting = false;

            // Unexpected drop: the first one reconnects through connectToDevice; a second drop
            // before any successful connection sets manualDisconnect, tears down and reports
            // failure. Example: connect, drop (retry), connect (flag cleared), drop (retry again),
            // drop again (failure).
            if (!manualDisconnect) {
                if (!triedConnecting) {
                    triedConnecting = true;
                    connectToDevice(bluetoothDevice);
                } else {
                    manualDisconnect = true;
                    connected = false;
                    triedConnecting = true;
                    started = false;
                    stopScan();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new ConnectionFailedEvent());
                        }
                    });
                }
            } else {
                // A drop after stopScan or a failed retry tears down again and still reports
                // failure.
                stopScan();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new ConnectionFailedEvent());
                    }
                });
            }
        } else {
            // Any other state, such as connecting or disconnecting, is reported as a failure.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ConnectionFailedEvent());
                }
            });
        }

        // Off the main thread, every state change also stops scanning and cancels classic
        // discovery, whichever scan API is in use.
        if (!Thread.currentThread().getName().equalsIgnoreCase("main")) {
            if (btAdapter != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                        mLEScanner == null) {
                    btAdapter.stopLeScan(OximeterBleService.this);
                } else if (btAdapter.isEnabled()) {
                    mLEScanner.stopScan(mScanCallback);
                }
                btAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * A packet starting with -86 resets bytecounter to the number of bytes after its first two,
     * without reading values from them. Every other packet is walked byte by byte, bytecounter
     * being the frame position: 33 is PI, 34 SpO2, 35 heart rate, 36 respiration, 45 onward
     * waveform. Example: a 20-byte header leaves bytecounter at 18, so the next 20-byte packet
     * covers positions 18 to 37 and its indices 15 to 18 hold PI, SpO2, heart rate and
     * respiration.
     */
    public void parseOximeterData(byte[] packet) {
        // results is null until startScan runs, so it is created on demand here.
        if (this.results == null) {
            results = new ArrayList<>();
        }
        results.add(packet);

        if (packet[0] == -86) {
            bytecounter = 0;
            int length = packet[1] % 255;
            int counter = 2;
            while (counter < packet.length) {
                bytecounter++;

                counter++;
            }
        } else {
            int counter = 0;

            while (counter < packet.length) {
                if (bytecounter == 33) {
                    int b = packet[counter] & 0xff;

                    // A raw 0xFF PI is reported as zero.
                    if (b == 255 || b == -1) {
                        EventBus.getDefault().post(new OximeterPiUpdateEvent(0));
                    } else {
                        EventBus.getDefault().post(new OximeterPiUpdateEvent(b));
                    }
                } else if (bytecounter == 34) {
                    int b = packet[counter] & 0xff;

                    // A raw 0x7F or 0xFF SpO2 is reported as zero.
                    if (b == 127 || b == 255 || b == -1) {
                        EventBus.getDefault().post(new OximeterSpo2UpdateEvent(0));
                    } else {
                        EventBus.getDefault().post(new OximeterSpo2UpdateEvent(b));
                    }
                } else if (bytecounter == 35) {
                    // Unsigned like the fields above; raw 0x7F and 0xFF both report zero.
                    int b = packet[counter] & 0xff;
                    if (b == 127 || b == 255 || b == -1) {
                        EventBus.getDefault().post(new OximeterHeartUpdateEvent(0));
                    } else {
                        EventBus.getDefault().post(new OximeterHeartUpdateEvent(b));
                    }
                } else if (bytecounter == 36) {
                    // Unsigned like the heart rate field; a raw 0xFF reports zero.
                    int b = packet[counter] & 0xff;
                    if (b == 255 || b == -1) {
                        EventBus.getDefault().post(new OximeterRPMUpdateEvent(0));
                    } else {
                        EventBus.getDefault().post(new OximeterRPMUpdateEvent(b));
                    }
                } else if (bytecounter >= 45) {
                    if (counter != 19) {
                        int curve_rate = packet[counter] & 0xff;

                        if (curve_rate < 100) {
                            EventBus.getDefault().post(new OximeterWaveUpdateEvent(curve_rate));
                        }
                    }
                }
                bytecounter++;
                counter++;
            }
        }
    }

    private boolean isCheckSum(byte end) {
        byte[] result = new byte[results.size() * 20];
        boolean isChecksum = false;
        int resultCounter = 0;
        for (byte[] array : results) {
            for (byte byt : array) {
                result[resultCounter] = byt;
            }
            resultCounter++;
        }
        if (end == checkSum(result)) {
            isChecksum = true;
        }
        return isChecksum;
    }

    /**
     * Marks the session connected, posts OximeterConnectedEvent on the UI thread and looks up the
     * service. If the read characteristic exists, it enables notifications, writes its
     * configuration descriptor directly and queues a type 1 command for it; it then enables
     * notifications on every characteristic of every service.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.bluetoothGatt = gatt;
        connected = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new OximeterConnectedEvent(bluetoothDevice));
            }
        });
        byte[] readingsCommand = new byte[20];
        reloadComponents();
        // readCharac stays null when the service was never found, and then only the loop below
        // runs.
        if (readCharac != null) {
            bluetoothGatt.setCharacteristicNotification(readCharac, true);
            BluetoothGattDescriptor descriptor2 = readCharac.getDescriptor(
                    UUID.fromString(OXIMETER__DESCR));
            if (descriptor2 != null) {
                descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor2);
                queueService.sendCommandToConnectedMachine(new Command(descriptor2, readingsCommand, 1), activity);
            }
        }
        // Sets ENABLE_NOTIFICATION_VALUE on every descriptor of every characteristic, not only on
        // configuration descriptors.
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
            for (BluetoothGattCharacteristic char2 : chars) {
                bluetoothGatt.setCharacteristicNotification(char2,
                        true);
                List<BluetoothGattDescriptor> descs = char2.getDescriptors();
                for (BluetoothGattDescriptor descriptor2 : descs) {
                    descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor2);
                }
            }
        }
    }

    /**
     * When the service is missing, the characteristic fields keep their earlier values and
     * connecting is cleared, so a later STATE_CONNECTED schedules discovery again.
     */
    private void reloadComponents() {
        mSVC = bluetoothGatt.getService(UUID.fromString(
                OXIMETER_SERVICE));
        if (mSVC != null) {
            readCharac = mSVC.getCharacteristic(
                    UUID.fromString(OXIMETER__CHARAC));
            writeCharac = mSVC.getCharacteristic(
                    UUID.fromString(OXIMETER__CHARAC));
        } else {
            connecting = false;
        }
    }

    /**
     * Logs each service UUID, the capabilities of each characteristic and its descriptor UUIDs;
     * both broadcastUpdate overloads call it before logging a value.
     */
    private void checkChars(BluetoothGatt gatt) {
        this.bluetoothGatt = gatt;
        for (BluetoothGattService service : gatt.getServices()) {
            Log.e("SOSTECA-BLE/SERVICET", "\n" + service.getUuid().toString() + "\n");
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN WRITE - VALUE - " + Arrays.toString(characteristic.getValue()));
                } else {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM WRITES");
                }

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN READ - VALUE - " + Arrays.toString(characteristic.getValue()));
                } else {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM READS");
                }

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN INDICATE");
                } else {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM INDICATE");
                }
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOTIFY ");
                } else {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM NOTIFY");
                }
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN WRITE WITHOUT RESPONSE ");
                } else {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT WRITE WITHOUT RESPONSE");
                }
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN BROADCAST ");
                } else {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM BROADCAST");
                }
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN EXTENDED PROP ");
                } else {
                    Log.e("SOSTECA-BLE/CHARACT", characteristic.getUuid().toString() + " CAN NOT PERFORM EXTENDED PROP");
                }

                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Log.e("SOSTECA-BLE/DESCRIPT", "||****// " + descriptor.getUuid().toString());
                }
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    /**
     * A read or write response releases the command queue here: after logging, the waiting flag is
     * cleared and the next command is requested.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {

        checkChars(bluetoothGatt);
        takingTooLong = false;
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);

            for (byte byteChar : data) {
                // Each byte becomes two hex digits and a space; {0x0A, -1} gives "0A FF ".
                stringBuilder.append(String.format("%02X ", byteChar));
            }

            final String log = new String(data) + "\n" + stringBuilder.toString();

            Log.e("SOSTECA-BLE/BROADC", characteristic.getUuid() + " VALUE  " + log);

        } else {
            Log.e("SOSTECA-BLE/BROADC", characteristic.getUuid() + " VALUE  " + "NO DATA ");
        }

        queueService.setmWaitingCommandResponse(false);
        queueService.dequeCommand(activity);
    }

    /**
     * Logs a descriptor value and releases the queue the same way as the characteristic overload.
     */
    private void broadcastUpdate(BluetoothGattDescriptor descriptor) {

        checkChars(bluetoothGatt);
        takingTooLong = false;
        final byte[] data = descriptor.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);

            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }

            final String log = new String(data) + "\n" + stringBuilder.toString();

            Log.e("SOSTECA-BLE/BROAD-DESCR", descriptor.getUuid() + " VALUE  " + log);

        } else {
            Log.e("SOSTECA-BLE/BROAD-DESCR", descriptor.getUuid() + " VALUE  " + "NO DATA ");
        }

        queueService.setmWaitingCommandResponse(false);
        queueService.dequeCommand(activity);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Routed to broadcastUpdate so a finished read lets the queue move on.
        super.onCharacteristicRead(gatt, characteristic, status);
        this.bluetoothGatt = gatt;
        Log.e("SOSTECA-BLE/READ", "CHARACTERISTIC ID " + characteristic.getUuid().toString() + " HAS VALUE = " + Arrays.toString(characteristic.getValue()));
        broadcastUpdate(characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications carry the readings; they go to the parser and do not touch the command
        // queue.
        this.bluetoothGatt = gatt;
        Log.e("CHANGE", "CHANGE RECIEVED");
        parseOximeterData(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        this.bluetoothGatt = gatt;
        Log.e("SOSTECA-BLE/WRITE", "CHARACTERISTIC ID " + characteristic.getUuid().toString() + " HAS VALUE = " + Arrays.toString(characteristic.getValue()));
        broadcastUpdate(characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        this.bluetoothGatt = gatt;
        Log.e("SOSTECA-BLE/PREP-DESCR", "DESCRIPTOR ID " + descriptor.getUuid().toString() + " HAS VALUE = " + Arrays.toString(descriptor.getValue()));
        reloadComponents();
        queueService.setmWaitingCommandResponse(false);
        // If the stack rejects the notification request, the descriptor write is not queued and
        // only a log line is written.
        if (bluetoothGatt.setCharacteristicNotification(readCharac, true)) {
            Log.e("SOSTECA-BLE/PREP-DESCR", "SETTING UP NOTIFICATION");
            BluetoothGattDescriptor descriptor2 = readCharac.getDescriptor(
                    UUID.fromString(OXIMETER__DESCR));
            descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            queueService.sendCommandToConnectedMachine(new Command(descriptor2, descriptor2.getValue(), 3), activity);
        } else {
            Log.e("SOSTECA-BLE/PREP-DESCR", "UNABLE TO SETUP NOTIFICATION");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        this.bluetoothGatt = gatt;
        Log.e("SOSTECA-BLE/WRITE", "DESCRIPTOR ID " + descriptor.getUuid().toString() + " HAS VALUE = " + Arrays.toString(descriptor.getValue()));
        Log.e("SOSTECA-BLE/PREP-DESCR", "DESCRIPTOR NOTIFICATION SETUP FINISHED, SHOULD START RECIEVEING FEED");
        reloadComponents();
    }

    /**
     * Runs the command held by the event on the current GATT client, marks the queue as waiting
     * when a request was issued, then asks for the next command. Without a client it tears down
     * the session and reports failure.
     */
    public void performNextCommand(PerformNextCommandEvent event) {
        if (bluetoothGatt != null) {

            // command types: 2 write characteristic, 0 read characteristic, 3 write descriptor, 1 read descriptor
            if (event.getCommand().getType() == 2) {
                BluetoothGattCharacteristic mCharacteristic = event.getCommand().getCharac();
                if (mCharacteristic != null) {
                    mCharacteristic.setValue(event.getCommand().getData());
                    mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    bluetoothGatt.writeCharacteristic(mCharacteristic);
                    // The waiting flag is set only when a handle was present and a request was
                    // issued; a null handle leaves it unchanged.
                    queueService.setmWaitingCommandResponse(true);
                }
            } else if (event.getCommand().getType() == 0) {
                BluetoothGattCharacteristic mCharacteristic = event.getCommand().getCharac();
                if (mCharacteristic != null) {
                    bluetoothGatt.readCharacteristic(mCharacteristic);
                    queueService.setmWaitingCommandResponse(true);
                }
            } else if (event.getCommand().getType() == 3) {
                BluetoothGattDescriptor descriptor = event.getCommand().getDescr();
                if (descriptor != null) {
                    bluetoothGatt.writeDescriptor(descriptor);
                    queueService.setmWaitingCommandResponse(true);
                }
            } else if (event.getCommand().getType() == 1) {
                BluetoothGattDescriptor descriptor = event.getCommand().getDescr();
                if (descriptor != null) {
                    bluetoothGatt.readDescriptor(descriptor);
                    queueService.setmWaitingCommandResponse(true);
                }
            }

            takingTooLong = true;
            // Called after every command type, including unknown types and null handles where
            // nothing was sent.
            queueService.dequeCommand(activity);
        } else {
            stopScan();
            EventBus.getDefault().post(new ConnectionFailedEvent());
        }
    }

    /**
     * Ends the session on purpose. Until the next startScan, manualDisconnect stops reconnect
     * attempts and disconnected keeps the 45-second timeout from reporting failure; the pending
     * timeout is removed, and the GATT client is disconnected and closed. Each handle is
     * null-checked, so calling this before any scan only sets the flags.
     */
    public void stopScan() {
        // Clears every task on the current timeout handler, including the pending 45-second
        // timeout.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (btAdapter != null) {
            // Uses the legacy stop call before API 21 or when no LE scanner was obtained; the LE
            // scanner is only called while Bluetooth is on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                    mLEScanner == null) {
                btAdapter.stopLeScan(OximeterBleService.this);
            } else {
                if (mLEScanner != null && mScanCallback != null && btAdapter.isEnabled()) {
                    mLEScanner.stopScan(mScanCallback);
                }
            }
            btAdapter.cancelDiscovery();
        }

        connected = false;
        manualDisconnect = true;
        started = false;

        // The handle stays assigned after close, so connectToDevice later calls close on it before
        // connecting.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }

        // Set last so a timeout already running sees the session as ended.
        disconnected = true;
    }
}
