package es.zenravia.daga.utils.models.Services;

import android.content.Context;
import android.util.Log;

import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.records.DGOximeterRecord;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRegistryCreatedEvent;
import es.zenravia.daga.utils.models.db.DBMeasurement;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the oximeter sessions left pending, one at a time, driven by the oximeter screen: sendNext
 * sends the current one and ends with an OximeterRegistryCreatedEvent on the main thread (created
 * when it reached the server, and is then no longer pending); prepareNext moves on to the next.
 * A failed one can be sent again with sendNext. Used from the main thread only.
 */
public class PendingMeasurementsService {

    private static final String TAG = "PendingMeasurements";

    private static List<DBMeasurement> measurements = new ArrayList<DBMeasurement>();
    private static int current = 0;

    public static void setMeasurements(List<DBMeasurement> pending) {
        measurements = pending;
        current = 0;
    }

    /**
     * How many come after the current one.
     */
    public static int measurementsPending() {
        return measurements.size() - current - 1;
    }

    public static void prepareNext() {
        current++;
    }

    public static void sendNext(Context context) {
        if (current < measurements.size()) {
            new SendPendingTask(measurements.get(current)).execute();
        }
    }

    /**
     * Uploads the session as a record of type 7 and, once the server has it, saves it as sent.
     * Blocks: call it from a background thread.
     */
    static boolean upload(DBMeasurement measurement) {
        DGOximeterRecord record = new DGOximeterRecord();
        record.setUser(measurement.getUserToken());
        record.setDate(measurement.getDate());
        record.setDataFromJson(measurement.getData());
        DGObjectResponse response = RESTManager.sendRecord(record);
        if (response.getError() < 0) {
            Log.e(TAG, "Session not sent, error " + response.getError());
            return false;
        }
        measurement.setPending(false);
        return measurement.save();
    }

    private static class SendPendingTask extends FewlapsAsyncTask<Void, Void, Boolean> {

        private final DBMeasurement measurement;

        SendPendingTask(DBMeasurement measurement) {
            this.measurement = measurement;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return upload(measurement);
            } catch (Exception e) {
                Log.e(TAG, "Error sending a session: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean created) {
            EventBus.getDefault().post(new OximeterRegistryCreatedEvent(created));
        }
    }
}
