/*
 * Sends commands to a bracelet device one at a time from a background polling thread. Callers
 * queue an integer action code, with an optional argument, through addToQueue. Every 200 ms, run
 * takes the next item only while queueIsBusy is clear, sets the flag, and maps the code to one
 * send method on dgBleDeviceBracelet. The flag is cleared from outside by taskFinished, or by run
 * itself once a command has been outstanding for more than 60 seconds. Nothing is sent until the
 * owner calls start, and queueFinished stops both new enqueues and the loop.
 */
package es.zenravia.daga.model.BluetoothLeDevices.queues;

import android.util.Log;

import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;

import java.util.concurrent.LinkedBlockingQueue;

public class BraceletPurifitSendQueue extends Thread {
    private static final String TAG = "BraceletPurifitSendQueue";

    /**
     * Filled by addToQueue on caller threads and drained only by run; LinkedBlockingQueue allows
     * these concurrent adds and takes without extra locking.
     */
    private volatile LinkedBlockingQueue<BraceletPurifitQueueItem> sendQueue;
    private DGBleDeviceBraceletAT500 dgBleDeviceBracelet;
    /**
     * True from the moment run takes an item until taskFinished or the 60-second reset clears it;
     * while it is true, queued items wait. It is volatile so a clear made on another thread is
     * seen by the polling loop.
     */
    private volatile boolean queueIsBusy = false;

    // This timestamp is in case a bracelet call takes more than the timeout we set.
    // In that case, the queue won't stall so new calls can be made again.
    private long timeLaunched = 0;
    /**
     * Only the constructor sets this false, so once queueFinished sets it the queue cannot be
     * restarted: addToQueue drops items and run exits.
     */
    private volatile boolean finished;

    public BraceletPurifitSendQueue(DGBleDeviceBraceletAT500 dgBleDeviceBracelet) {
        sendQueue = new LinkedBlockingQueue<>();
        this.dgBleDeviceBracelet = dgBleDeviceBracelet;
        this.finished = false;
    }

    /**
     * Passes 0, boxed to Integer, as the argument, which passes the instanceof checks in run; for
     * example, addToQueue(ACTION_SET_ALARM) ends up calling sendSetAlarm(0).
     */
    public void addToQueue(int action) {
        addToQueue(action, 0);
    }

    /**
     * The queue is created without a capacity, so add succeeds until Integer.MAX_VALUE items are
     * waiting; items added after queueFinished are silently discarded.
     */
    public void addToQueue(int action, Object object) {
        if (!this.finished) {
            this.sendQueue.add(new BraceletPurifitQueueItem(action, object));
        }
    }

    /**
     * Must be called once the current command's work is done, otherwise the next queued item only
     * goes out after the 60-second reset in run; calling it while idle only logs.
     */
    public void taskFinished() {
        Log.d(TAG, "Bracelet action finished.");
        queueIsBusy = false;
    }

    /**
     * Does not interrupt the thread: run notices the flag after its current sleep or send call
     * returns, and items still in sendQueue are never sent.
     */
    public void queueFinished() {
        finished = true;
    }

    @Override
    public void run() {
        while (!finished) {
            try {
                // The size check keeps take from blocking, because run is the only code here that
                // removes items, so a positive size means take returns at once; the repeated
                // finished checks let a stop that lands between steps skip the send.
                if (sendQueue.size() > 0 && !finished) {
                    if (!queueIsBusy && !finished) {
                        BraceletPurifitQueueItem bpqi = sendQueue.take();
                        // Set before dispatch because each case ends in continue, which restarts
                        // the loop at once; that next pass sees the flag and falls through to the
                        // timeout check instead of sending another item.
                        queueIsBusy = true;

                        // Read only by this thread, in the timeout check below, so it needs no
                        // volatile.
                        timeLaunched = System.currentTimeMillis();
                        Log.d(TAG, "Sending action to bracelet: " + bpqi.action);

                        // Every case ends in continue, which applies to the while loop and skips
                        // the sleep; an action code without a case still leaves queueIsBusy set,
                        // so the queue pauses until taskFinished or the timeout.
                        switch (bpqi.action) {
                            case DGBleDeviceBraceletAT500.ACTION_TEST_INSTRUCTION:
                                // Test instruction.
                                dgBleDeviceBracelet.sendTestInstruction();
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_QUERY_SEND_DAY_STEPS:
                                // Query day steps.
                                dgBleDeviceBracelet.sendQueryDaySteps();
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_GET_ACTIVITY_DATA:
                                // Request data.
                                dgBleDeviceBracelet.sendRequestData(0);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_START_CURRENT_HEART_RATE:
                                // Enable heart rate.
                                dgBleDeviceBracelet.sendCurrentHeartRate(true);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_END_CURRENT_HEART_RATE:
                                // Disable heart rate.
                                dgBleDeviceBracelet.sendCurrentHeartRate(false);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_START_EXERCISE:
                                // Enable exercise.
                                dgBleDeviceBracelet.sendStartOrFinishExercise(true);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_END_EXERCISE:
                                // Disable exercise.
                                dgBleDeviceBracelet.sendStartOrFinishExercise(false);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_START_AUTO_STEPS:
                                // Enable automatic steps.
                                dgBleDeviceBracelet.sendStartOrFinishAutoSteps(true);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_END_AUTO_STEPS:
                                // Disable automatic steps.
                                dgBleDeviceBracelet.sendStartOrFinishAutoSteps(false);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_CONFIGURE_USER_HEIGHT:
                                // Send user height to bracelet.
                                dgBleDeviceBracelet.sendUserHeight();
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_CONFIGURE_USER_WEIGHT:
                                // Send user weight to bracelet.
                                dgBleDeviceBracelet.sendUserWeight();
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_CONFIGURE_DATE_TIME:
                                // Sync current datetime.
                                dgBleDeviceBracelet.sendCurrentDatetime();
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_FIND_BRACELET:
                                // Find the bracelet.
                                dgBleDeviceBracelet.sendFindDevice();
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_FIND_PHONE_ON:
                                // Enable "find phone from bracelet".
                                dgBleDeviceBracelet.sendSettingFindPhone(true);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_FIND_PHONE_OFF:
                                // Disable "find phone from bracelet".
                                dgBleDeviceBracelet.sendSettingFindPhone(false);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_ANTI_THEFT_ON:
                                // Enable anti-theft feature.
                                dgBleDeviceBracelet.sendSettingAntiTheft(true);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_ANTI_THEFT_OFF:
                                // Disable anti-theft feature.
                                dgBleDeviceBracelet.sendSettingAntiTheft(false);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_MONITOR_HEART_RATE_ON:
                                // Enable heart rate monitoring.
                                dgBleDeviceBracelet.sendSettingMonitorHeartRate(true);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_MONITOR_HEART_RATE_OFF:
                                // Disable heart rate monitoring.
                                dgBleDeviceBracelet.sendSettingMonitorHeartRate(false);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_ON:
                                // Enable show hour when raising the arm.
                                dgBleDeviceBracelet.sendSettingShowHourWhenRisingArm(true);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_OFF:
                                // Disable show hour when raising the arm.
                                dgBleDeviceBracelet.sendSettingShowHourWhenRisingArm(false);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_MESSAGE_RECEIVED:
                                // Notify bracelet that there's a push notification.
                                dgBleDeviceBracelet.sendPushNotificationArrived();
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_UPDATE_TARGET_STEPS:
                                // Update target steps.
                                dgBleDeviceBracelet.sendUpdateTargetSteps();
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_DISTANCE_UNIT_KM:
                                // Set distance unit (1).
                                dgBleDeviceBracelet.sendSettingDistanceUnit(1);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_DISTANCE_UNIT_MILES:
                                // Set distance unit (0).
                                dgBleDeviceBracelet.sendSettingDistanceUnit(0);
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_SETTINGS_SEDENTARY:
                                // Configure sedentary reminders.
                                dgBleDeviceBracelet.sendUpdateSedentary();
                                continue;
                            // The argument is read only here and in ACTION_DISABLE_ALARM; a
                            // non-Integer object sends nothing but still leaves the queue marked
                            // busy.
                            case DGBleDeviceBraceletAT500.ACTION_SET_ALARM:
                                // Set a new alarm.
                                if (bpqi.object instanceof Integer) {
                                    dgBleDeviceBracelet.sendSetAlarm((Integer) bpqi.object);
                                }
                                continue;
                            case DGBleDeviceBraceletAT500.ACTION_DISABLE_ALARM:
                                // Disable an existing alarm.
                                if (bpqi.object instanceof Integer) {
                                    dgBleDeviceBracelet.sendDisableAlarm((Integer) bpqi.object);
                                }
                                continue;
                            default:
                                continue;
                        }
                    }

                    // In case the action took too long for whatever reason, reset the process.
                    if (System.currentTimeMillis() - timeLaunched > (60 * 1000)) {
                        Log.d(TAG, "Interrupted action because it was taking too long!");
                        queueIsBusy = false;
                    }

                    // Paces the polling while a command is outstanding; the continue keeps the
                    // idle sleep below from adding a second 200 ms.
                    Thread.sleep(200);
                    continue;
                }

                // Idle poll interval, so an item added to an empty queue waits up to 200 ms before
                // being sent.
                Thread.sleep(200);
            }
            catch (InterruptedException ie) {
                // An interrupt does not end the thread; the loop keeps running until finished is
                // set.
                ie.printStackTrace();
            }
        }
    }

    /**
     * Non-static inner class holding one queued command; object carries the alarm argument and is
     * ignored by every other action.
     */
    protected class BraceletPurifitQueueItem {
        public int action;
        public Object object;

        public BraceletPurifitQueueItem(int action, Object object) {
            this.action = action;
            this.object = object;
        }
    }

}
