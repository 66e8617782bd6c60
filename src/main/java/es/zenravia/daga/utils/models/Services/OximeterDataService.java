package es.zenravia.daga.utils.models.Services;

import android.app.Activity;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRegistryCreatedEvent;
import es.zenravia.daga.utils.models.db.DBMeasurement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves one oximeter session of the selected profile: the statistics of its readings are uploaded
 * and kept as a DBMeasurement, left pending when they could not be uploaded (no network, server
 * error) for PendingMeasurementsService to send later. Ends with an OximeterRegistryCreatedEvent
 * on the main thread: created when the session was kept, not when it had no SpO2 reading.
 */
public class OximeterDataService {

    private static final String TAG = "OximeterDataService";

    private Activity activity;
    private String deviceAddress;
    private String deviceName;

    public OximeterDataService(Activity activity) {
        this.activity = activity;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void saveStatistics(List<Integer> rpm, List<Integer> lpm, List<Integer> spo2, List<Integer> pi) {
        JSONObject value = new JSONObject();
        try {
            // The session needs its saturation; the other readings are added when there are any.
            if (!putStatistics(value, "spo2", spo2)) {
                Log.d(TAG, "No SpO2 reading to save");
                EventBus.getDefault().post(new OximeterRegistryCreatedEvent(false));
                return;
            }
            putStatistics(value, "lpm", lpm);
            putStatistics(value, "pi", pi);
            putStatistics(value, "rpm", rpm);
            value.put("deviceName", deviceName);
            value.put("deviceAddress", deviceAddress);
        } catch (JSONException e) {
            Log.e(TAG, "Error building the session: " + e.getMessage());
            EventBus.getDefault().post(new OximeterRegistryCreatedEvent(false));
            return;
        }

        DBMeasurement measurement = new DBMeasurement();
        measurement.setUserToken(DagaApplication.getInstance().getToken());
        measurement.setDate(System.currentTimeMillis());
        measurement.setData(value.toString());
        measurement.setPending(true);
        new SaveSessionTask(measurement, NetworkUtils.isNetworkAvailable(activity)).execute();
    }

    /**
     * Average (rounded), minimum and maximum of the readings under key, keyMin and keyMax. The
     * device reports 0 when it has no reading (finger out, signal lost): zeros are left out.
     * False, and nothing added, when no reading is left.
     */
    private static boolean putStatistics(JSONObject value, String key, List<Integer> readings) throws JSONException {
        List<Integer> valid = new ArrayList<Integer>();
        for (Integer reading : new ArrayList<Integer>(readings)) {
            if (reading != null && reading > 0) {
                valid.add(reading);
            }
        }
        if (valid.isEmpty()) {
            return false;
        }
        int min = valid.get(0);
        int max = valid.get(0);
        long sum = 0;
        for (int reading : valid) {
            min = Math.min(min, reading);
            max = Math.max(max, reading);
            sum += reading;
        }
        value.put(key, Math.round((double) sum / valid.size()));
        value.put(key + "Min", min);
        value.put(key + "Max", max);
        return true;
    }

    private static class SaveSessionTask extends FewlapsAsyncTask<Void, Void, Boolean> {

        private final DBMeasurement measurement;
        private final boolean online;

        SaveSessionTask(DBMeasurement measurement, boolean online) {
            this.measurement = measurement;
            this.online = online;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (online && PendingMeasurementsService.upload(measurement)) {
                    return true;
                }
                Log.d(TAG, "Session kept pending");
                return measurement.save();
            } catch (Exception e) {
                Log.e(TAG, "Error saving the session: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            EventBus.getDefault().post(new OximeterRegistryCreatedEvent(saved));
        }
    }
}
