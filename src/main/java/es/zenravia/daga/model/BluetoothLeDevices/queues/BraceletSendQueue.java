/*
 * Sends query commands to a bracelet device one at a time from a background polling thread.
 * addToQueue stores a string action with a start date. Every 200 ms, run takes the next item only
 * while queueIsBusy is clear and calls the matching send method on dgBleDeviceBraceletAT150.
 * taskFinished, or a 60-second timeout in run, clears the busy flag, and queueFinished stops both
 * enqueuing and the loop.
 */
package es.zenravia.daga.model.BluetoothLeDevices.queues;

import android.util.Log;

import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT150;

import java.util.concurrent.LinkedBlockingQueue;

public class BraceletSendQueue extends Thread {
    private static final String TAG = "BraceletSendQueue";

    private volatile LinkedBlockingQueue<BraceletQueueItem> sendQueue;
    private DGBleDeviceBraceletAT150 dgBleDeviceBraceletAT150;
    private volatile boolean queueIsBusy = false;

    // This timestamp is in case a bracelet call takes more than the timeout we set.
    // In that case, the queue won't stall so new calls can be made again.
    private long timeLaunched = 0;
    private volatile boolean finished;

    public BraceletSendQueue(DGBleDeviceBraceletAT150 dgBleDeviceBraceletAT150) {
        sendQueue = new LinkedBlockingQueue<>();
        this.dgBleDeviceBraceletAT150 = dgBleDeviceBraceletAT150;
        this.finished = false;
    }

    /**
     * startDate is used only by the "steps" and "sleep" actions, and "synchronizeParams" ignores
     * it; items added after queueFinished are discarded.
     */
    public void addToQueue(String action, long startDate) {
        if (!this.finished) {
            this.sendQueue.add(new BraceletQueueItem(action, startDate));
        }
    }

    public void taskFinished() {
        Log.d(TAG, "Bracelet action finished.");
        queueIsBusy = false;
    }

    /**
     * Does not interrupt the thread, and items still queued are left unsent.
     */
    public void queueFinished() {
        finished = true;
    }

    @Override
    public void run() {
        while (!finished) {
            try {
                if (sendQueue.size() > 0 && !finished) {
                    if (!queueIsBusy && !finished) {
                        BraceletQueueItem bqi = sendQueue.take();
                        queueIsBusy = true;

                        timeLaunched = System.currentTimeMillis();
                        Log.d(TAG, "Sending action to bracelet: " + bqi.action + ", date: " + bqi.startDate);

                        // A switch on a String compares with equals, so action names must match
                        // exactly, including case; an unrecognised name sends nothing but still
                        // leaves queueIsBusy set until taskFinished or the timeout.
                        switch (bqi.action) {
                            case "steps":
                                // Query the step counter from the given date.
                                dgBleDeviceBraceletAT150.sendQueryStepCounter(bqi.startDate);
                                continue;
                            case "sleep":
                                // Query the sleep counter from the given date.
                                dgBleDeviceBraceletAT150.sendQuerySleepCounter(bqi.startDate);
                                continue;
                            case "synchronizeParams":
                                dgBleDeviceBraceletAT150.sendSynchronizeParameters();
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

                    Thread.sleep(200);
                    continue;
                }

                Thread.sleep(200);
            }
            catch (InterruptedException ie) {
                // Interrupts are logged and ignored; only the finished flag ends the loop.
                ie.printStackTrace();
            }
        }
    }

    protected class BraceletQueueItem {

        public String action;
        public long startDate;

        public BraceletQueueItem(String action, long startDate) {
            this.action = action;
            this.startDate = startDate;
        }
    }
}
