/*
 * Base for a Bluetooth LE device session: a subclass opens the GATT link with mGattCallback, which
 * records connection state, starts service discovery on connect, asks the subclass to enable
 * notifications once services are found, and hands read or notified characteristic values to the
 * subclass. Outgoing characteristic and descriptor writes share one queue so only one is in
 * flight; each write completion callback clears the busy flag and starts the next item. Connection
 * and readiness changes are reported through sendDeviceStatus and the registered
 * BleDevicesListener, and link loss is reported to BluetoothLeService before the GATT client is
 * closed.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.model.DGDevice;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.HexUtils;
import es.zenravia.daga.utils.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class DGBleDevice {
    private static final String TAG = DGBleDevice.class.getSimpleName();

    /**
     * mDeviceStatus becomes CONNECTED when the link comes up, READY after a descriptor write
     * completes, and DISCONNECTED on link loss; CONNECTING and SCANNING are not set anywhere in
     * this class.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_SCANNING = 4;

    protected BluetoothDevice mBluetoothDevice;
    protected BluetoothGatt mBluetoothGatt;

    /**
     * Starts as an empty DGDevice record, so getDbDeviceData returns an object even before a
     * subclass fills it.
     */
    protected DGDevice dbDeviceData = new DGDevice();
    protected int mDeviceStatus = STATE_DISCONNECTED;

    protected Context mContext;

    protected boolean mFirstTime;

    /**
     * Only asks the stack to drop the link; the GATT client stays open until the disconnect
     * callback calls closeGatt. mBluetoothDevice is read for the log, so it must be set before
     * this is called.
     */
    public synchronized void disconnectGatt() {
        Log.d(TAG, "[connection] DISCONNECT: " + mBluetoothDevice.getAddress());
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    public DGDevice getDbDeviceData() {
        return dbDeviceData;
    }

    /**
     * Nulling the field makes later writes fail to start and lets onConnectionStateChange adopt
     * the next GATT object it receives.
     */
    public synchronized void closeGatt() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Resources and broadcasts go through the BluetoothLeService singleton rather than mContext,
     * so that service must already be running.
     */
    protected String getString(int stringid){
        return BluetoothLeService.getInstance().getString(stringid);
    }
    protected void sendBroadcast(Intent intent){
        BluetoothLeService.getInstance().sendBroadcast(intent);

    }

    public int getDeviceStatus() {
        return mDeviceStatus;
    }

    public void setDeviceStatus(int mDeviceStatus) {
        this.mDeviceStatus = mDeviceStatus;
    }

    /**
     * Lets the anonymous callback pass this device to the listener, since a bare this there would
     * mean the callback object.
     */
    public final DGBleDevice getInstance() {
        return this;
    }

    // Splits the message into 20-byte packets and queues each one for writing
    protected void dividePacketsAndSendMessage(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        // For example, a 45-byte message goes out as three writes of 20, 20 and 5 bytes, in order,
        // through the write queue. Each packet is queued with its own bytes, which the shared
        // characteristic takes only when that packet is written.
        for (int i = 0; i < value.length; i += 20) {
            // The end index is clipped with Math.min so the last packet carries only the remaining
            // bytes; an empty message sends nothing.
            byte[] packet = Arrays.copyOfRange(value, i, Math.min(i + 20, value.length));
            Log.d(TAG, "SENDING Message: " + HexUtils.getStringToPrint(packet));
            // Wrapped as an array so doWrite recognises it as a packet and applies its bytes and
            // write type at send time.
            this.write(new Object[]{characteristic, packet, writeType});
        }
    }

    public abstract void connectGatt(Context context, boolean autoConnect);

    public abstract void startReceiver(String action, Intent intent);

    public BluetoothDevice getBluetoothDevice() {
        return this.mBluetoothDevice;
    }

    protected abstract void characteristicReadProcessData(BluetoothGattCharacteristic characteristic);

    public abstract void sendDeviceStatus();

    abstract public int getDeviceType();

    public abstract void sendMessage(byte[] value);

    public abstract void enableDeviceNotification();

    public synchronized BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Stays null until setCustomObjectListener is called; the connect callback uses it without a
     * check, so it must be set before connecting.
     */
    protected BleDevicesListener listener = null;

    public void setCustomObjectListener(BleDevicesListener listener) {
        this.listener = listener;
    }

    /**
     * True from the moment a write is handed to the stack until its completion callback arrives or
     * the write fails to start.
     */
    private boolean sIsWriting = false;
    private LinkedBlockingDeque<Object> sWriteQueue =
            new LinkedBlockingDeque<>();

    /**
     * Sends at once only when idle with nothing waiting; otherwise appends, keeping FIFO order.
     * With three packets, the first goes out now, the other two wait, and each
     * onCharacteristicWrite releases one more.
     */
    public synchronized void write(Object object) {
        if (sWriteQueue.isEmpty() && !sIsWriting) {
            doWrite(object);
        } else {
            sWriteQueue.add(object);
        }
    }

    /**
     * Drops pending items but leaves sIsWriting as it is, so a write already in flight still
     * completes and advances the queue.
     */
    public void clearQueue(){
        sWriteQueue.clear();
    }

    /**
     * This runs after each write completes or fails to start, and for skipped objects, sending
     * queued items strictly in FIFO order.
     */
    private synchronized void nextWrite() {
        // Does nothing while a write is in flight; the completion callback calls this again later.
        if (!sWriteQueue.isEmpty() && !sIsWriting) {
            doWrite(sWriteQueue.poll());
        }
    }

    private synchronized void doWrite(final Object object) {
        if (object instanceof Object[]) {
            // A packet of a divided message: {characteristic, bytes, write type}.
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) ((Object[]) object)[0];
            // Value and write type are applied to the shared characteristic only now, so packets
            // queued earlier do not overwrite each other.
            characteristic.setValue((byte[]) ((Object[]) object)[1]);
            characteristic.setWriteType((Integer) ((Object[]) object)[2]);
            // Recurses into the characteristic branch below, which sets the busy flag and performs
            // the write.
            doWrite(characteristic);
        } else if (object instanceof BluetoothGattCharacteristic) {
            // The flag is set before the call so any write arriving meanwhile is queued rather
            // than sent concurrently. A write that does not start gets no callback, so the flag
            // is cleared again and the queue moves on.
            sIsWriting = true;
            if (mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) object)) {
                Log.i("0825", "writeCharacteristic");
            } else {
                sIsWriting = false;
                nextWrite();
            }
        } else if (object instanceof BluetoothGattDescriptor) {
            sIsWriting = true;
            // Descriptor writes are delayed by 0.5s
            Handler handler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // As for characteristics, a write that does not start releases the queue.
                    if (mBluetoothGatt == null || !mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) object)){
                        sIsWriting = false;
                        nextWrite();
                    }
                }
            }, 500);

        } else {
            // Objects that are neither packets, characteristics nor descriptors are dropped, and
            // the queue moves on.
            nextWrite();
        }
    }


    public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.log(Log.DEBUG, TAG, "[BLEDevice] onConnectionStateChange = " + LogUtils.getDeviceNameByType(getDeviceType()) + ", status = " + status + ", newState: " + newState);
            // Locks on the device object, the same lock as closeGatt and write, and adopts the
            // callback's gatt only if none is held yet.
            synchronized (DGBleDevice.this) {
                if (mBluetoothGatt == null) {
                    mBluetoothGatt = gatt;

                }
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mDeviceStatus = DGBleDevice.STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());
                listener.onDeviceConnected(gatt.getDevice().getAddress(), getInstance());
                // Drops anything queued before this connection came up, so stale writes are not
                // sent to the new link.
                clearQueue();
                sendDeviceStatus();


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mDeviceStatus = DGBleDevice.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                // The service is told first; status is only sent when setDeviceDisconnected
                // returns true, while the client is closed in both cases.
                boolean exist = BluetoothLeService.getInstance().setDeviceDisconnected(DGBleDevice.this);
                closeGatt();
                if (exist)
                    sendDeviceStatus();

            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery the device stays CONNECTED and enableDeviceNotification is not
            // called.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            if (mBluetoothGatt == null) {
                mBluetoothGatt = gatt;
            }
            enableDeviceNotification();

        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
               // Only successful reads reach the subclass; failed reads are ignored.
               characteristicReadProcessData(characteristic);

            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications go to the same handler as reads, so the subclass parses both in one
            // place.
            characteristicReadProcessData(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Runs whatever the status, so a failed write is not retried and the queue moves on.
            sIsWriting = false;
            nextWrite();

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Any completed descriptor write, whatever its status, marks the device READY and
            // reports it.
            mDeviceStatus = DGBleDevice.STATE_READY;
            sendDeviceStatus();
            sIsWriting = false;
            nextWrite();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

        }


    };

    /**
     * Callbacks through which subclasses report connection events and parsed measurements to
     * whoever registered via setCustomObjectListener.
     */
    public interface BleDevicesListener {
        void onDeviceConnected(String address, DGBleDevice dgBleDevice);

        void onDeviceDisconnected(String address);

        void onStepsDataReady(DGDevice dgDevice, List<DGStepsRecord> dgStepsRecord, int steps, double calories, double distance);

        void onSleepDataReady(DGDevice dgDevice, List<DGSleepRecord> dgSleepRecords);

        void onNewBraceletSleepDataReady(DGDevice dgDevice, List<DGSleepRecord> dgSleepRecords);

        void onBraceletHeartRateDataReady(DGDevice dgDevice, List<DGHeartRateRecord> dgHeartRateRecords);

        void onThermometerMeasurementOk(DGDevice dgDevice, int temperature, String typeMeasurement, double realTemperature);

        void onThermometerMeasurementError(DGDevice dgDevice, int temperature);

        void onBabyTempDataReady(DGDevice dgDevice, int isTemperatureMeasured, int temperature);

        void onPurifitBraceletSleepDataReady(DGDevice dgDevice, List<DGSleepRecord> dgSleepRecords);

        void onScaleMeasurementOnlyWeight(DGDevice dgDevice, double weight, int unit);

        void onScaleMeasurementAllValues(DGDevice dgDevice, double weight, int unit, double bodyFat, double muscleMass, double boneMass, double amountWater, double amountProtein, double basicMetabolism, double amountVisceralFat, boolean isStabilized);
    }
}
