/*
 * Talks to a BLE wristband over a vendor GATT service: commands are 20-byte frames written to the
 * send characteristic, and replies arrive as notifications on the read characteristic, where
 * characteristicReadProcessData sorts them by their first two bytes. Each connect starts a
 * BraceletSendQueue thread, and requests (parameter sync, steps, sleep) are added to it with a
 * timestamp. Until a handshake reply supplies the 8-byte device ID, startReceiver queues a
 * parameter sync instead of the requested action. The handshake reply then queues steps and sleep
 * requests for yesterday and today. Multi-packet steps or sleep replies build up in byte streams,
 * are turned into record lists for the listener, and end with sendingThread.taskFinished().
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.BluetoothLeDevices.queues.BraceletSendQueue;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DGBleDeviceBraceletAT150 extends DGBleDevice {

    private static final String TAG = DGBleDeviceBraceletAT150.class.getSimpleName();

    /**
     * Advertised name compared case-insensitively by isBraceletDevice.
     */
    private static final String DEVICE_NAME = "Quintic BLE";

    private static final String UUID_QUINTIC_BLE_SERVICE_1 = "00001800-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_1 = " 00002a00-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_2 = " 00002a01-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_3 = " 00002a02-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_4 = " 00002a04-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_1_CHARACTERISTIC_5 = " 00002a03-0000-1000-8000-00805f9b34fb";

    private static final String UUID_QUINTIC_BLE_SERVICE_2 = "00001801-0000-1000-8000-00805f9b34fb";
    private static final String UUID_QUINTIC_BLE_SERVICE_2_CHARACTERISTIC_1 = "00002a05-0000-1000-8000-00805f9b34fb";

    /**
     * The OTA characteristics below are only declared here; all traffic in this class goes through
     * service 4.
     */
    private static final String UUID_QUINTIC_BLE_SERVICE_3 = "0000fee8-0000-1000-8000-00805f9b34fb";
    public static final String UUID_QUINTIC_BLE_SERVICE_3_otaWriteCharacteristic = "013784cf-f7e3-55b4-6c4c-9fd140100a16";
    public static final String UUID_QUINTIC_BLE_SERVICE_3_otaNotifyCharacteristic = "003784cf-f7e3-55b4-6c4c-9fd140100a16";

    private static final String UUID_QUINTIC_BLE_SERVICE_4 = "0000fee9-0000-1000-8000-00805f9b34fb";

    //Send to bracelet
    public static final String UUID_QUINTIC_BLE_SERVICE_4_SEND = "d44bc439-abfd-45a2-b575-925416129600";
    //Read from bracelet
    public static final String UUID_QUINTIC_BLE_SERVICE_4_READ = "D44BC439-ABFD-45A2-B575-925416129601";

    public static final String UUID_QUINTIC_BLE_SERVICE_4_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Eight bytes taken from the handshake reply. While null, startReceiver and sendDeviceStatus
     * send synchronisation parameters instead of data requests, and the query builders fill bytes
     * 9 to 16 with zeros.
     */
    private byte[] deviceId = null;

    /**
     * Collect the payloads of multi-packet replies; each is replaced by a fresh stream when the
     * first packet of a new transfer arrives.
     */
    ByteArrayOutputStream stepsOutputStream = new ByteArrayOutputStream();
    ByteArrayOutputStream sleepOutputStream = new ByteArrayOutputStream();

    //Date of the steps data being received
    Calendar dateOfStepsPacket;

    //Date of the sleep data being received
    Calendar dateOfSleepPacket;

    //This two values keep track of the information received from the STEPS DEVICE
    int stepsTotalPacketsToRead;
    //The next packet to read, -1 means we have finished collecting all the STEPS records
    int nextStepsPacketToRead;

    //This two values keep track of the information received from the SLEEP DEVICE
    int sleepTotalPacketsToRead;
    //The next packet to read, -1 means we have finished collecting all the SLEEP records
    int nextSleepPacketToRead;

    /**
     * Total payload byte count from the most recent first packet, shared by steps and sleep
     * transfers; a transfer completes only when its stream holds exactly this many bytes.
     */
    private int packetLength = 0;

    /**
     * Static, so each connectGatt replaces the queue used by every instance; disconnectGatt stops
     * whichever queue is current.
     */
    static BraceletSendQueue sendingThread;


    /**
     * Registers the device in the local database and keeps the object the database manager returns
     * in place of the one filled in here.
     */
    public DGBleDeviceBraceletAT150(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
        this.dbDeviceData.setName(mBluetoothDevice.getName());
        this.dbDeviceData.setUuid(mBluetoothDevice.getAddress());
        this.dbDeviceData.setType(getDeviceType());
        this.dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
    }

    /**
     * Forces the LE transport from API 23 and asks for high connection priority from Lollipop on.
     * Context and first-time flag are stored before the send queue starts, because queued tasks
     * end up in sendSynchronizeParameters, which reads mFirstTime.
     */
    @Override
    public void connectGatt(Context context, boolean firstTime) {
        Log.d(TAG, "[connection] CONNECT: " + mBluetoothDevice.getAddress());


        if (Build.VERSION.SDK_INT >= 23) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false,
                    mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        this.mContext = context;
        this.mFirstTime = firstTime;

        sendingThread = new BraceletSendQueue(this);
        sendingThread.start();

    }

    /**
     * Stops the send queue before the inherited disconnect so no queued command is written to a
     * closing connection.
     */
    @Override
    public void disconnectGatt() {

        if (sendingThread != null) {
            sendingThread.queueFinished();
            sendingThread.interrupt();
        }

        super.disconnectGatt();
    }



    /**
     * The intent argument is not read. Incoming-call reminders are written at once rather than
     * queued; every other action is queued with the current time as its reference day.
     */
    @Override
    public void startReceiver(String action, Intent intent) {

        Log.d(TAG, "startReceiver: " + action);

        if (mBluetoothGatt != null) {

            // if we do not have the ID, we have to send the synchronization parameters again
            if (deviceId == null) {
                sendingThread.addToQueue("synchronizeParams", new Date().getTime());

            } else if ("incomingCall".equalsIgnoreCase(action)){
                sendCallReminder();
                Log.d(TAG, "sendCallReminder()");

            }else {  //If not, its a valid action, add it to the queue.
                Calendar today = Calendar.getInstance();
                today.setTime(new Date());


                sendingThread.addToQueue(action, today.getTimeInMillis());
            }
        }
    }

    public static boolean isBraceletDevice(String deviceName) {
        return DEVICE_NAME.equalsIgnoreCase(deviceName);
    }

    /**
     * Returns a single UUID, that of the service holding both the send and read characteristics.
     */
    public static UUID[] getUUIDs() {
        UUID[] rtn = new UUID[1];
        rtn[0] = UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4);
        return rtn;
    }

    /**
     * A ready device without a device ID gets the parameter frame instead of a status broadcast,
     * since its handshake reply is what supplies the ID; the service is told about the connection
     * change in both cases.
     */
    @Override
    public void sendDeviceStatus() {


        if ((mDeviceStatus == STATE_READY) && (deviceId == null)) {
            sendSynchronizeParameters();

        } else {

            Intent intent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
            intent.putExtra("status", mDeviceStatus);
            intent.putExtra("deviceAddress", mBluetoothDevice.getAddress());

            sendBroadcast(intent);
        }

        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);
    }


    /**
     * With withDelay set, this queues four tasks in order: steps for yesterday, steps for now,
     * sleep for yesterday, sleep for now. Yesterday's tasks go straight to the queue, while
     * today's go through startReceiver, which swaps in a parameter sync if deviceId is still null.
     */
    public void syncBraceletData(boolean withDelay) {

        if (withDelay) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTime(new Date());
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            sendingThread.addToQueue("steps", yesterday.getTimeInMillis());
        }
        startReceiver("steps", null);


        if (withDelay) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTime(new Date());
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            sendingThread.addToQueue("sleep", yesterday.getTimeInMillis());
        }
        startReceiver("sleep", null);

    }


    /**
     * Turns on notifications locally and then writes the enable value to every descriptor of the
     * read characteristic, which makes the wristband push its replies. A missing service or
     * characteristic is reported as an unsupported device.
     */
    @Override
    public void enableDeviceNotification() {

        if (mBluetoothGatt == null) {
            return;
        }

        BluetoothGattService receptionService = mBluetoothGatt.getService(UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4));
        if (receptionService == null) {
            Log.e(TAG, "Rx service not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }
        BluetoothGattCharacteristic TxChar = receptionService.getCharacteristic(UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4_READ));
        if (TxChar == null) {
            Log.e(TAG, "Tx charateristic not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);

        for (BluetoothGattDescriptor descriptor : TxChar.getDescriptors()) {
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                write(descriptor);
            }
        }


    }

    //Writes the message to the send characteristic of the bracelet
    @Override
    public void sendMessage(byte[] message) {

        // Every command goes to the send characteristic of service 4 through the inherited
        // dividePacketsAndSendMessage with WRITE_TYPE_DEFAULT, meaning write with response.
        // Without a GATT connection, service or characteristic, the message is dropped after a log
        // line.
        if (mBluetoothGatt == null) {
            Log.e(TAG, "sendMessage: mBluetoothGatt is null");
            return;
        }

        BluetoothGattService receptionService = mBluetoothGatt.getService(UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4));
        if (receptionService == null) {
            Log.e(TAG, "Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic TxChar = receptionService.getCharacteristic(UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4_SEND));
        if (TxChar == null) {
            Log.e(TAG, "Rx charateristic not found!");
            return;
        }

        dividePacketsAndSendMessage(TxChar, message, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

    }

    @Override
    public int getDeviceType() {
        return AppConstants.DEVICE_BRACELET_ALL;
    }


    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }


    /**
     * Only notifications from the read characteristic are handled; values from any other
     * characteristic are ignored.
     */
    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {

        if (characteristic.getUuid().equals(UUID.fromString(UUID_QUINTIC_BLE_SERVICE_4_READ))) {

            byte[] dataP = characteristic.getValue();

            // Replies whose first byte is 91 carry a second byte matching the command code they
            // answer: 1 is the handshake (with third byte 0), 3 and 7 say whether steps or sleep
            // data exists, and 21 acknowledges a call reminder. Replies starting with 90 and type
            // 5 carry data, with the packet index in byte 2. Arrays.copyOfRange pads with zero
            // bytes if the handshake reply is shorter than 11 bytes.
            if (dataP != null && dataP.length > 3 && dataP[0] == 91 && dataP[1] == 1 && dataP[2] == 0) {
                deviceId = Arrays.copyOfRange(dataP, 3, 11);
                mDeviceStatus = STATE_READY;
                syncBraceletData(true);
            } else if (dataP != null && dataP.length > 3 && dataP[0] == 90 && dataP[1] == 5) {

                //If received first packet, set up all the needed extra information
                if (dataP[2] == 1) {

                    // Packet index 1 is the header. It carries the payload length in bytes 3 and
                    // 4, the data type in byte 9 (3 for steps, 7 for sleep, matching the query
                    // codes) and the record date as year-since-2000, month and day in bytes 10 to
                    // 12; 13 bytes are needed to reach the day.
                    if (dataP.length < 13) {
                        Log.e(TAG, "First data packet too short: " + dataP.length);
                        return;
                    }

                    Intent syncStartIntent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC");
                    sendBroadcast(syncStartIntent);

                    final byte[] totalPackagesByte = {0, 0, dataP[3], dataP[4]};
                    this.packetLength = Utils.bytesToInt(totalPackagesByte);

                    final byte[] yearByte = {0, 0, 0, dataP[10]};
                    int year = Utils.bytesToInt(yearByte);

                    final byte[] monthByte = {0, 0, 0, dataP[11]};
                    int month = Utils.bytesToInt(monthByte);

                    final byte[] dayByte = {0, 0, 0, dataP[12]};
                    int day = Utils.bytesToInt(dayByte);

                    final byte[] typeByte = {0, 0, 0, dataP[9]};
                    int type = Utils.bytesToInt(typeByte);

                    if (type == 0x03) {
                        // Each data packet carries 17 payload bytes after its 3-byte preamble, so
                        // the count is rounded up by one. For example, a length of 96 gives 96 /
                        // 17 + 1 = 6 packets, and reading starts at index 2 because index 1 was
                        // the header.
                        this.stepsTotalPacketsToRead = (packetLength / 17 + 1);
                        this.nextStepsPacketToRead = 0x02;
                        this.stepsOutputStream = new ByteArrayOutputStream();

                        // The date starts from the current time, so hour, minute and second are
                        // overwritten later for each half-hour slot in sendStepsData.
                        this.dateOfStepsPacket = Calendar.getInstance();
                        this.dateOfStepsPacket.set(Calendar.YEAR, year + 2000);
                        this.dateOfStepsPacket.set(Calendar.MONTH, month - 1);
                        this.dateOfStepsPacket.set(Calendar.DAY_OF_MONTH, day);

                    } else if (type == 0x07) {
                        this.sleepTotalPacketsToRead = (packetLength / 17 + 1);
                        this.nextSleepPacketToRead = 0x02;
                        this.sleepOutputStream = new ByteArrayOutputStream();

                        this.dateOfSleepPacket = Calendar.getInstance();
                        this.dateOfSleepPacket.set(Calendar.YEAR, year + 2000);
                        this.dateOfSleepPacket.set(Calendar.MONTH, month - 1);
                        this.dateOfSleepPacket.set(Calendar.DAY_OF_MONTH, day);
                    }
                } else {//If received other packet, build the result.


                    // The start-sync broadcast goes out on every data packet, not just the header.
                    Intent syncStartIntent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC");
                    sendBroadcast(syncStartIntent);

                    // The 3-byte preamble is removed; the rest of the packet is appended to
                    // whichever stream is waiting.
                    final byte[] dataWithoutPreamble = Arrays.copyOfRange(dataP, 3, dataP.length);


                    //check if we are waiting for this packet and build the response
                    byte currentPacketToRead = dataP[2];

                    // Steps take priority: a packet is treated as steps data whenever a steps
                    // transfer is open and the index matches, and as sleep data only otherwise.
                    // Indexes 0xfe and 0xff are negative as signed bytes, so the check for a
                    // negative index accepts those end packets whatever packet was expected.
                    if (this.stepsTotalPacketsToRead > 0 && (this.nextStepsPacketToRead == currentPacketToRead || currentPacketToRead < 0x00)) {

                        try {

                            // After the expected index passes the total, it is set to -1, so no
                            // positive index matches later and only negative end packets are
                            // accepted. Completion needs an end index and also an exact byte count
                            // matching packetLength; otherwise the data is held and the transfer
                            // stays open.
                            this.stepsOutputStream.write(dataWithoutPreamble);

                            //when all packages are received, move on
                            if (++this.nextStepsPacketToRead > this.stepsTotalPacketsToRead) {
                                this.nextStepsPacketToRead = -1;
                            }

                        } catch (IOException ex) {
                            Log.e(TAG, "Error parsing steps array");
                            ex.printStackTrace();
                        }
                        //TODO DIFFERENT MESSAGE TO NOTIFY NO DATA
                        if ((dataP[2] == (byte) 0xff || dataP[2] == (byte) 0xfe) && stepsOutputStream.toByteArray().length == packetLength) {
                            // sendStepsData resets stepsTotalPacketsToRead to 0, which closes the
                            // steps branch, so the next non-header packet can be taken as sleep
                            // data.
                            sendStepsData(stepsOutputStream.toByteArray());
                        }
                    } else if (sleepTotalPacketsToRead > 0 && (nextSleepPacketToRead == currentPacketToRead || currentPacketToRead < 0x00)) {

                        try {

                            // Same bookkeeping as for steps. The collected bytes go to
                            // sendSleepData once a packet with index 0xff or 0xfe arrives and the
                            // stream holds exactly packetLength bytes.
                            this.sleepOutputStream.write(dataWithoutPreamble);

                            //when all packages are received, move on
                            if (++this.nextSleepPacketToRead > this.sleepTotalPacketsToRead) {
                                this.nextSleepPacketToRead = -1;
                            }

                        } catch (IOException ex) {
                            Log.e(TAG, "Error parsing steps array");
                            ex.printStackTrace();
                        }

                        //TODO DIFFERENT MESSAGE TO NOTIFY NO DATA
                        if ((dataP[2] == (byte) 0xff || dataP[2] == (byte) 0xfe) && sleepOutputStream.toByteArray().length == packetLength) {
                            //sends the collected sleep records
                            sendSleepData(sleepOutputStream.toByteArray());
                        }
                    }


                }


            } else if (dataP != null && dataP.length > 3 && dataP[0] == 91 && dataP[1] == 3) {

                //No steps data available
                if (dataP.length > 4 && dataP[4] <= 0)
                    sendStepsData(null);


            } else if (dataP != null && dataP.length > 3 && dataP[0] == 91 && dataP[1] == 7) {

                //No sleep data available
                if (dataP.length > 4 && dataP[4] <= 0)
                    sendSleepData(null);

            } else if (dataP != null && dataP.length > 3 && dataP[0] == 91 && dataP[1] == 21) {
                // The call-reminder acknowledgement ends the current queue task. When byte 3 is 1,
                // byte 4 holds the reminder setting and is only logged. A steps or sleep no-data
                // reply whose byte 4 is zero or negative goes through sendStepsData or
                // sendSleepData with null, which also ends the task and broadcasts end of sync.
                Log.d(TAG, "broadCastUpdate: " + dataP[3]);
                if (dataP[3] == 0x01 && dataP.length > 4) {
                    Log.d(TAG, "Received call reminder configuration: " + dataP[4]);
                }

                sendingThread.taskFinished();

            } else {
                Log.d(TAG, "Characteristic read but not treated");
            }
        }
    }


    /**
     * Builds command 0x03: bytes 3 to 5 are the requested day and bytes 6 to 8 the following day,
     * each as year-since-2000, 1-based month and day, followed by the device ID and three zero
     * bytes. Adding one DAY_OF_YEAR carries over month and year boundaries, so the last day of
     * December gives month 1 of the next year as the end.
     */
    public void sendQueryStepCounter(long timeInMillis) {

        Calendar fromDate = Calendar.getInstance();
        fromDate.setTimeInMillis(timeInMillis);

        final int fromYear = fromDate.get(Calendar.YEAR);
        final int fromMonth = fromDate.get(Calendar.MONTH) + 1;
        final int fromDay = fromDate.get(Calendar.DAY_OF_MONTH);

        fromDate.add(Calendar.DAY_OF_YEAR, 1);
        final int toYear = fromDate.get(Calendar.YEAR);
        final int toMonth = fromDate.get(Calendar.MONTH) + 1;
        final int toDay = fromDate.get(Calendar.DAY_OF_MONTH);

        byte[] msg = new byte[20];

        msg[0] = (byte) 0x5a;
        msg[1] = (byte) 0x03;
        msg[2] = (byte) 0x00;

        msg[3] = (byte) (fromYear - 2000);
        msg[4] = (byte) fromMonth;
        msg[5] = (byte) fromDay;

        msg[6] = (byte) (toYear - 2000);
        msg[7] = (byte) toMonth;
        msg[8] = (byte) toDay;

        if (deviceId != null) {
            //Write the device ID
            msg[9] = deviceId[0];
            msg[10] = deviceId[1];
            msg[11] = deviceId[2];
            msg[12] = deviceId[3];
            msg[13] = deviceId[4];
            msg[14] = deviceId[5];
            msg[15] = deviceId[6];
            msg[16] = deviceId[7];

        } else {//shouldnt come here, but initialize it to empty just in case
            //Write the device ID
            msg[9] = (byte) 0x00;
            msg[10] = (byte) 0x00;
            msg[11] = (byte) 0x00;
            msg[12] = (byte) 0x00;

            msg[13] = (byte) 0x00;
            msg[14] = (byte) 0x00;
            msg[15] = (byte) 0x00;
            msg[16] = (byte) 0x00;
        }

        msg[17] = (byte) 0x00;
        msg[18] = (byte) 0x00;
        msg[19] = (byte) 0x00;

        sendMessage(msg);

    }

    /**
     * Same frame layout as the steps query, with command byte 0x07.
     */
    public void sendQuerySleepCounter(long timeInMillis) {

        Calendar fromDate = Calendar.getInstance();
        fromDate.setTimeInMillis(timeInMillis);


        final int fromYear = fromDate.get(Calendar.YEAR);
        final int fromMonth = fromDate.get(Calendar.MONTH) + 1;
        final int fromDay = fromDate.get(Calendar.DAY_OF_MONTH);

        fromDate.add(Calendar.DAY_OF_YEAR, 1);
        final int toYear = fromDate.get(Calendar.YEAR);
        final int toMonth = fromDate.get(Calendar.MONTH) + 1;
        final int toDay = fromDate.get(Calendar.DAY_OF_MONTH);

        byte[] msg = new byte[20];

        msg[0] = (byte) 0x5a;
        msg[1] = (byte) 0x07;
        msg[2] = (byte) 0x00;

        msg[3] = (byte) (fromYear - 2000);
        msg[4] = (byte) fromMonth;
        msg[5] = (byte) fromDay;

        msg[6] = (byte) (toYear - 2000);
        msg[7] = (byte) toMonth;
        msg[8] = (byte) toDay;

        if (deviceId != null) {
            //Write the device ID
            msg[9] = deviceId[0];
            msg[10] = deviceId[1];
            msg[11] = deviceId[2];
            msg[12] = deviceId[3];

            msg[13] = deviceId[4];
            msg[14] = deviceId[5];
            msg[15] = deviceId[6];
            msg[16] = deviceId[7];
        } else {//shouldnt come here, but initialize it to empty just in case
            //Write the device ID
            msg[9] = (byte) 0x00;
            msg[10] = (byte) 0x00;
            msg[11] = (byte) 0x00;
            msg[12] = (byte) 0x00;

            msg[13] = (byte) 0x00;
            msg[14] = (byte) 0x00;
            msg[15] = (byte) 0x00;
            msg[16] = (byte) 0x00;
        }

        msg[17] = (byte) 0x00;
        msg[18] = (byte) 0x00;
        msg[19] = (byte) 0x00;

        sendMessage(msg);

    }

    //Sends the user information to device
    public void sendSynchronizeParameters() {

        // Builds command 0x01. Bytes 3 to 8 hold the local date and time, with Time's 0-based
        // month shifted to 1-based. Bytes 9 to 15 are fixed values, except byte 13, which depends
        // on mFirstTime. Bytes 16 to 19 hold user and alarm data. If neither the user data nor the
        // actual user is available, nothing is sent.
        Time now = new Time();
        now.setToNow();

        final int year = now.year;
        final int month = now.month + 1;
        final int day = now.monthDay;
        final int hour = now.hour;
        final int minute = now.minute;
        final int seconds = now.second;

        byte[] msg = new byte[20];

        msg[0] = (byte) 0x5a;
        msg[1] = (byte) 0x01;
        msg[2] = (byte) 0x00;

        msg[3] = (byte) (year - 2000);
        msg[4] = (byte) month;
        msg[5] = (byte) day;

        msg[6] = (byte) hour;
        msg[7] = (byte) minute;
        msg[8] = (byte) seconds;

        msg[9] = (byte) 0x00;
        msg[10] = (byte) 0x07;
        msg[11] = (byte) 0x01;

        msg[12] = (byte) 0x01;

        if (mFirstTime) msg[13] = (byte) 120;
        else msg[13] = (byte) 0;

        msg[14] = (byte) 0x00;
        msg[15] = (byte) 0x02;

        DGUser userData = DagaApplication.getInstance().getUserData();
        if (userData == null)
            userData = DagaApplication.getInstance().getActualUser();
        if (userData == null)
            return;

        int ageBits = 0;

        //MALE or FEMALE
        if (userData.isMale())
            ageBits |= 0x80;//0b1000 0000; //on => MALE, off => FEMALE
        else ageBits &= 0x7f;


        // Byte 16 packs sex into the top bit (set for male) and age into the low seven bits; for
        // example, a 35-year-old male gives 0x80 | 35 = 0xA3.
        int age = Utils.getAge(userData.getBirthDate());

        //Max 127 age, in signed byte
        if (age > 127) age = 63;
        ageBits |= (byte) age;

        // Weight in byte 17 and height in byte 18 are cut to whole numbers and capped at 0xff so
        // they fit one unsigned byte; 72.6 kg is sent as 72.
        msg[16] = (byte) ageBits;


        //Weight in kg
        msg[17] = userData.getKg() < 255.0 ? (byte) ((int) (userData.getKg())) : (byte) 0xff;

        //Height in cm
        msg[18] = userData.getCms() < 255 ? (byte) (userData.getCms()) : (byte) 0xff;

        //Device distance alarm
        byte alarm = 0x00;
        // The distance-alarm setting is read only from getUserData, not from the actual-user
        // fallback, and defaults to off when no user data exists. Byte 19 is 0xA0 when on and 0x80
        // (the -128 literal) when off.
        boolean enableDeviceDistanceAlarm = false;
        if(DagaApplication.getInstance().getUserData()!=null){
            enableDeviceDistanceAlarm = DagaApplication.getInstance().getUserData().getSettingList().getBooleanSetting("vibrateDist");
        }

        //0xA0 es ON y 0x80 OFF
        alarm |= (enableDeviceDistanceAlarm) ? (byte)0xa0 : (byte)(-128);


        msg[19] = alarm;
        sendMessage(msg);
    }


    /**
     * Command 0x15 with byte 3 set to 1 and every other byte zero; the wristband's reply is
     * handled by the type-21 branch of characteristicReadProcessData.
     */
    public void sendCallReminder() {
        byte[] msg = new byte[20];

        msg[0] = (byte) 0x5a;
        msg[1] = (byte) 0x15;
        msg[2] = (byte) 0x00;
        msg[3] = (byte) 0x01;

        msg[4] = (byte) 0x00;
        msg[5] = (byte) 0x00;
        msg[6] = (byte) 0x00;
        msg[7] = (byte) 0x00;
        msg[8] = (byte) 0x00;
        msg[9] = (byte) 0x00;
        msg[10] = (byte) 0x00;
        msg[11] = (byte) 0x00;
        msg[12] = (byte) 0x00;
        msg[13] = (byte) 0x00;
        msg[14] = (byte) 0x00;
        msg[15] = (byte) 0x00;
        msg[16] = (byte) 0x00;
        msg[17] = (byte) 0x00;
        msg[18] = (byte) 0x00;
        msg[19] = (byte) 0x00;

        sendMessage(msg);
    }


    /**
     * Reads the payload as 16-bit step counts, one per half-hour slot from midnight of
     * dateOfStepsPacket. Each non-zero slot becomes a record with distance and calories from
     * BraceletUtils, and running totals are added up. A null payload produces no records but still
     * closes the transfer.
     */
    private void sendStepsData(byte[] stepsByte) {

        List<DGStepsRecord> records = new ArrayList<>();

        double totalCalories = 0.0;
        double totalDistance = 0.0;
        int totalSteps = 0;
        DGUser userData = DagaApplication.getInstance().getUserData();

        if(stepsByte!=null){
            for (int i = 0; i + 1 < stepsByte.length; i += 2) {

                final byte[] iByte = {0, 0, stepsByte[i], stepsByte[i + 1]};
                int steps = Utils.bytesToInt(iByte);

                if (steps > 0) {

                    float distance = BraceletUtils.getDistanceBySteps(steps);

                    final double calories = BraceletUtils.getCaloriesByDistance(distance);

                    totalCalories += calories;
                    totalSteps += steps;
                    totalDistance += distance;

                    //STEPS info
                    DGStepsRecord record = new DGStepsRecord();
                    record.setSteps(steps);
                    record.setCalories(calories);
                    record.setDistance((double) distance);

                    // Slot index is i / 2. For example, i = 6 is slot 3, so 30 * 3 = 90 minutes
                    // gives 01:30; seconds and milliseconds are cleared so timestamps fall exactly
                    // on slot boundaries.
                    Calendar stepsDate = (Calendar) this.dateOfStepsPacket.clone();
                    stepsDate.set(Calendar.HOUR_OF_DAY, (30 * (i / 2)) / 60);
                    stepsDate.set(Calendar.MINUTE, (30 * (i / 2)) % 60);
                    stepsDate.set(Calendar.SECOND, 0);
                    stepsDate.set(Calendar.MILLISECOND, 0);


                    SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    dt.format(stepsDate.getTime());

                    record.setDate(stepsDate.getTimeInMillis());
                    record.setUser(userData != null ? userData.getToken() : null);
                    records.add(record);


                }

            }
        }


        // The listener hears only when there is at least one non-zero slot. The open-transfer
        // count is always reset and the queue task is always ended, so the steps branch closes and
        // the queue is released even when nothing was recorded.
        if (records.size() > 0) {
            listener.onStepsDataReady(dbDeviceData, records, totalSteps, totalCalories, totalDistance);
        }


        this.stepsTotalPacketsToRead = 0;
        sendingThread.taskFinished();


        //Intent
        Intent syncEndIntent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC");
        sendBroadcast(syncEndIntent);


    }

    /**
     * Reads the payload in 4-byte slots, one per half hour from midnight of dateOfSleepPacket.
     * Byte 2 of each slot is the duration and byte 3 the deepness, while the first two bytes are
     * not read. Slots with zero duration are dropped, and the transfer is closed as in
     * sendStepsData.
     */
    private void sendSleepData(byte[] sleepByte) {

        List<DGSleepRecord> sleepRecords = new ArrayList<>();
        DGUser userData = DagaApplication.getInstance().getUserData();

        if (sleepByte != null) {
            for (int i = 0; i + 3 < sleepByte.length; i += 4) {


                final byte[] durationByte = {0, 0, 0, sleepByte[i + 2]};
                int duration = Utils.bytesToInt(durationByte);

                final byte[] deepnessByte = {0, 0, 0, sleepByte[i + 3]};
                int deepness = Utils.bytesToInt(deepnessByte);

                if (duration > 0) {

                    DGSleepRecord sleepRecord = new DGSleepRecord();
                    sleepRecord.setDuration(duration);
                    sleepRecord.setDeepness(deepness);

                    // Slot index is i / 4; for example, i = 184 is slot 46, so 1380 minutes gives
                    // 23:00, which is kept, while i = 72 (slot 18, 09:00) is skipped by the filter
                    // below.
                    int hour = (30 * (i / 4)) / 60;

                    SimpleDateFormat dt = new SimpleDateFormat("");
                    //Only records between 23:00 and 9:00 are kept
                    if (hour >= 9 && hour < 23) {
                        continue;
                    }

                    // All kept slots, including those from 23:00, take their date from the
                    // header's day, so a late-evening record is stamped on the same calendar day
                    // as the early-morning ones.
                    Calendar sleepDate = (Calendar) this.dateOfSleepPacket.clone();
                    sleepDate.set(Calendar.HOUR_OF_DAY, hour);
                    sleepDate.set(Calendar.MINUTE, (30 * (i / 4)) % 60);
                    sleepDate.set(Calendar.SECOND, 0);
                    sleepDate.set(Calendar.MILLISECOND, 0);


                    sleepRecord.setDate(sleepDate.getTimeInMillis());
                    sleepRecord.setUser(userData != null ? userData.getToken() : null);

                    // Each kept record is also written to the Crashlytics log as well as logcat.
                    String msg = "Date: " + AppConstants.dateTimeFormatter.format(Long.valueOf(sleepRecord.getDate())) + ", Duration: " + sleepRecord.getDuration() + ", Deepness: " + sleepRecord.getDeepness();
                    FirebaseCrashlytics.getInstance().log(msg);
                    Log.d(TAG, msg);

                    sleepRecords.add(sleepRecord);

                }
            }
        }

        // Like sendStepsData, this resets the open-transfer count and ends the queue task whether
        // or not any records survived the duration and hour filters.
        if (sleepRecords.size() > 0) {
            listener.onSleepDataReady(dbDeviceData, sleepRecords);
        }

        this.sleepTotalPacketsToRead = 0;
        sendingThread.taskFinished();

        //Intent
        Intent syncEndIntent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC");
        sendBroadcast(syncEndIntent);

    }
}
