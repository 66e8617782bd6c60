/*
 * Writes health measurements to Google Fit through the History and Sessions APIs, using the Google
 * API client held by DagaApplication, which is the only shared state. Weight, heart rate, blood
 * pressure, oxygen saturation and temperature each have a public entry point that starts an
 * AsyncTask, whose doInBackground calls a private helper. Each helper first checks that the client
 * is connected, then builds a raw data source and a one-point data set. It asks for an update over
 * the point's time range and inserts the same data set only if that update fails. Steps and sleep
 * run on the caller's thread: steps send three data sets per record through the same
 * update-then-insert path, and sleep inserts one session holding every segment. A private task
 * reads daily step totals back and only logs them.
 */
package es.zenravia.daga.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FitUtils {

    private static final String TAG = FitUtils.class.getSimpleName();

    /**
     * Runs entirely on the calling thread and blocks on every await, so it must be called off the
     * main thread. Each record produces three independent update-then-insert round trips, in
     * order: steps, calories, distance. A failure in one is logged and does not stop the others or
     * the following records.
     */
    public static void sendSteps(final List<DGStepsRecord> pStepsList) {
        // TODO: do it in a separate thread

        if (!DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            // Returns without logging, so a disconnected client silently drops the whole list and
            // the caller gets no signal that nothing was sent.
            return;
        }

        // Built once per call and reused for every record in the loop. The three sources differ
        // only in data type and stream name, which keeps steps, calories and distance in separate
        // streams under the same package.
        DataSource stepsSource = new DataSource.Builder()
                .setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setStreamName("Daga-LifeVit - step count")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSource caloriesSource = new DataSource.Builder()
                .setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setStreamName("Daga-LifeVit - calories")
                .setType(DataSource.TYPE_RAW)
                .build();

        // Distance source; its points carry a float in the Fit distance field, which is expressed
        // in meters.
        DataSource distanceSource = new DataSource.Builder()
                .setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setStreamName("Daga-LifeVit - distance")
                .setType(DataSource.TYPE_RAW)
                .build();


        // An empty list makes no requests at all, since everything below happens per record.
        for (DGStepsRecord stepsRecord : pStepsList) {
            long lStart = stepsRecord.getDate();
            // Each record is taken to cover the half hour that starts at its date: 30 * 60 * 1000
            // = 1,800,000 ms. A record at time T therefore spans T to T + 1,800,000. The product
            // is computed in int and fits easily before being added to the long.
            long lFinish = lStart + 30 * 60 * 1000;

            // Steps
            DataSet dataSet = DataSet.create(stepsSource);
            // The point's interval is the same half hour the update request replaces, so the point
            // lies inside the range being written.
            DataPoint stepsPoint = dataSet.createDataPoint().setTimeInterval(lStart, lFinish, TimeUnit.MILLISECONDS);
            // Step counts go into an integer field, so getSteps() is stored as it stands, with no
            // scaling.
            stepsPoint.getValue(Field.FIELD_STEPS).setInt(stepsRecord.getSteps());
            dataSet.add(stepsPoint);

            // Create an update request object
            DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(dataSet)
                    .setTimeInterval(lStart, lFinish, TimeUnit.MILLISECONDS)
                    .build();

            // Invoke the History API to update the data in the Fit API
            com.google.android.gms.common.api.Status updateStatus =
                    Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), updateRequest)
                            .await(1, TimeUnit.MINUTES);

            // Check whether the update succeeded.
            Log.d(TAG, "--- Inserting Steps");
            // If the update fails, the same data set is inserted instead, with a shorter 20-second
            // wait. An insert failure is only logged with its status code, and the loop carries on
            // with calories for the same record.
            if (!updateStatus.isSuccess()) {
                // Do it manually
                Log.d(TAG, "There was a problem updating the dataset. Trying to Add");
                com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), dataSet).await(20, TimeUnit.SECONDS);

                // Check whether the insertion succeeded.
                if (!insertStatus.isSuccess()) {
                    Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + insertStatus.getStatusCode());
                } else
                    Log.d(TAG, "Data insert was successful!");
            } else {
                Log.d(TAG, "Data update was successful.");
            }

            // Calories
            DataSet mCaloriesDataSet = DataSet.create(caloriesSource);
            // Calories reuse the record's half-hour interval, so all three data types for one
            // record line up in time.
            DataPoint caloriesPoint = mCaloriesDataSet.createDataPoint()
                    .setTimeInterval(lStart, lFinish, TimeUnit.MILLISECONDS);
            // The cast narrows the record's calorie value to the float the calories field holds.
            caloriesPoint.getValue(Field.FIELD_CALORIES).setFloat((float) stepsRecord.getCalories());
            mCaloriesDataSet.add(caloriesPoint);

            // Create an update request object
            DataUpdateRequest mCaloriesUpdateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(mCaloriesDataSet)
                    .setTimeInterval(lStart, lFinish, TimeUnit.MILLISECONDS)
                    .build();

            // Update first, then insert on failure, as for steps. The wait is one minute for the
            // update and 20 seconds for the fallback insert.
            com.google.android.gms.common.api.Status mCaloriesUpdateStatus =
                    Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), mCaloriesUpdateRequest)
                            .await(1, TimeUnit.MINUTES);

            // Check whether the update succeeded.
            Log.d(TAG, "--- Inserting Calories");
            if (!mCaloriesUpdateStatus.isSuccess()) {
                // Do it manually
                Log.i(TAG, "There was a problem updating the dataset. Trying to Add");
                com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), mCaloriesDataSet).await(20, TimeUnit.SECONDS);

                // Check whether the insertion succeeded.
                if (!insertStatus.isSuccess()) {
                    Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + insertStatus.getStatusCode());
                } else
                    Log.d(TAG, "Data insert was successful!");
            } else {
                Log.i(TAG, "Data update was successful.");
            }

            // Distance
            DataSet mDistanceDataSet = DataSet.create(distanceSource);
            DataPoint distance = mDistanceDataSet.createDataPoint()
                    .setTimeInterval(lStart, lFinish, TimeUnit.MILLISECONDS);
            // The record's distance is scaled by 1000 before storing, so a value of 1.2 is written
            // as 1200.0. It is then cast to float for the field.
            distance.getValue(Field.FIELD_DISTANCE).setFloat((float) (stepsRecord.getDistance() * 1000));
            mDistanceDataSet.add(distance);

            // Create an update request object
            DataUpdateRequest mDistanceUpdateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(mDistanceDataSet)
                    .setTimeInterval(lStart, lFinish, TimeUnit.MILLISECONDS)
                    .build();

            // Same update-then-insert sequence as the two data types above; this is the last
            // request made for the record.
            com.google.android.gms.common.api.Status mDistanceUpdateStatus =
                    Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), mDistanceUpdateRequest)
                            .await(1, TimeUnit.MINUTES);

            // Check whether the update succeeded.
            Log.d(TAG, "--- Inserting Distance");
            // Only the log level differs from the steps branch; the fallback behaviour is
            // identical.
            if (!mDistanceUpdateStatus.isSuccess()) {
                // Do it manually
                Log.i(TAG, "There was a problem updating the dataset. Trying to Add");
                com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), mDistanceDataSet).await(20, TimeUnit.SECONDS);

                // Check whether the insertion succeeded.
                if (!insertStatus.isSuccess()) {
                    Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + insertStatus.getStatusCode());
                } else
                    Log.d(TAG, "Data insert was successful!");
            } else {
                Log.i(TAG, "Data update was successful.");
            }
        }
    }

    /**
     * Reads the package's own step stream back from Fit, bucketed by day, and only logs the
     * aggregated points. The Long it returns reaches onPostExecute, which just logs it.
     */
    private static class StepsBetweenDatesTask extends AsyncTask<Void, Void, Long> {

        /**
         * Start and end of the range to read, in epoch milliseconds, as passed to setTimeRange.
         */
        long mDateStart, mDateEnd;

        public StepsBetweenDatesTask(long pDateStart, long pDateEnd) {
            mDateStart = pDateStart;
            mDateEnd = pDateEnd;
        }

        @Override
        protected Long doInBackground(Void... params) {

            // When the client is not connected, 0 is returned before any request is built, so
            // onPostExecute logs 0.
            if (!DagaApplication.getInstance().isConnectedGoogleApiClient())
                return 0L;

            // Must match the source the steps are written with in sendSteps, because the read
            // request is limited to this one source.
            DataSource stepsSource = new DataSource.Builder()
                    .setAppPackageName("es.lifevit.ctic.zamora")
                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                    .setStreamName("Daga-LifeVit - step count")
                    .setType(DataSource.TYPE_RAW)
                    .build();
            // Aggregate the steps per day between the given dates
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .read(stepsSource)
                    .setTimeRange(mDateStart, mDateEnd, TimeUnit.MILLISECONDS)
                    .build();

            // Blocks this background thread for up to one minute waiting for the read.
            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(DagaApplication.getInstance().getGoogleApiClient(), readRequest).await(1, TimeUnit.MINUTES);

            // Takes the aggregate data set from the result; its data source's package and stream
            // name are logged next.
            DataSet dataSet = dataReadResult.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA);
            Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
            // Time-only format, so each bucket's start and end are logged as times of day without
            // the day itself.
            DateFormat dateFormat = DateFormat.getTimeInstance();

            Log.e(TAG, dataSet.getDataSource().getAppPackageName());
            Log.e(TAG, dataSet.getDataSource().getStreamName());
            // One data point per daily bucket; every field of the point is logged by name with its
            // value.
            for (DataPoint dp : dataSet.getDataPoints()) {
                Log.i(TAG, "Data point:");
                Log.i(TAG, "\tType: " + dp.getDataType().getName());
                Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
                Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
                for (Field field : dp.getDataType().getFields()) {
                    Log.i(TAG, "\tField: " + field.getName() + " Value: " + dp.getValue(field));
                }
            }

            // On the connected path the totals are only logged, so the value handed to
            // onPostExecute is null.
            return null;
        }

        @Override
        protected void onPostExecute(Long steps) {
            Log.e(TAG, "steps returned: " + steps);
        }
    }

    /**
     * Google Fit supports data points for body weight in kilograms only. A user can
     * however can prefer to check pounds in the user settings.
     */
    public static void sendWeight(final DGWeightScaleRecord pWeightRecord) {

        // AsyncTask instances are created and executed from the main thread. The work itself then
        // runs in sendWeightAux on a background thread, and the call returns immediately.
        new SendWeightToGoogleFit(pWeightRecord).execute();
    }

    /**
     * Holds the record until doInBackground runs; it has no result and no onPostExecute.
     */
    private static class SendWeightToGoogleFit extends AsyncTask<Void, Void, Void> {

        DGWeightScaleRecord mWeightRecord;

        public SendWeightToGoogleFit(DGWeightScaleRecord pWeightRecord) {
            mWeightRecord = pWeightRecord;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendWeightAux(mWeightRecord);
            return null;
        }

    }

    /**
     * Sends one weight reading. It returns quietly when disconnected, otherwise runs
     * update-then-insert over the reading's single instant.
     */
    private static void sendWeightAux(final DGWeightScaleRecord pWeightRecord) {

        if (!DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            return;
        }

        DataSource weightSource = new DataSource.Builder()
                .setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(DataType.TYPE_WEIGHT)
                .setStreamName("Daga-LifeVit - weight")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(weightSource);
        // Weight is stored as a timestamped point rather than an interval. The update request
        // below therefore uses the same instant for both start and end.
        DataPoint weightPoint = dataSet.createDataPoint().setTimestamp(pWeightRecord.getDate(), TimeUnit.MILLISECONDS);
        weightPoint.getValue(Field.FIELD_WEIGHT).setFloat((float) pWeightRecord.getWeightKg());
        dataSet.add(weightPoint);

        // Create an update request object
        DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(pWeightRecord.getDate(), pWeightRecord.getDate(), TimeUnit.MILLISECONDS)
                .build();

        // Invoke the History API to update the data in the Fit API
        com.google.android.gms.common.api.Status updateStatus =
                Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), updateRequest)
                        .await(1, TimeUnit.MINUTES);

        Log.d(TAG, "--- Inserting Weight");
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat local to this
        // background thread. It formats in the default time zone and is used only for the log
        // line.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Log.d(TAG, "--- Inserting Weight. Value: " + pWeightRecord.getWeightKg() +
                ", date: " + dateFormat.format(pWeightRecord.getDate()));

        // Check whether the update succeeded.
        if (!updateStatus.isSuccess()) {
            // Do it manually
            Log.d(TAG, "There was a problem updating the dataset. Trying to Add");
            // Fallback when the update fails: the same one-point data set is inserted with a
            // 20-second wait. A failure is only logged.
            com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), dataSet).await(20, TimeUnit.SECONDS);

            // Check whether the insertion succeeded.
            if (!insertStatus.isSuccess()) {
                Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + insertStatus.getStatusCode());
            } else
                Log.d(TAG, "Data insert was successful!");
        } else {
            Log.d(TAG, "Data update was successful.");
        }
    }


    /**
     * Returns at once; the reading is sent later in sendHeartRateAux on a background thread. Only
     * the record's pulse and date are used.
     */
    public static void sendHeartRate(final DGTensiometerRecord pTensiometerRecord) {

        new SendHeartRateTask(pTensiometerRecord).execute();
    }

    /**
     * Carries one tensiometer record into the background thread; it has no result or
     * onPostExecute.
     */
    private static class SendHeartRateTask extends AsyncTask<Void, Void, Void> {

        DGTensiometerRecord mTensiometerRecord;

        public SendHeartRateTask(final DGTensiometerRecord pTensiometerRecord) {
            mTensiometerRecord = pTensiometerRecord;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendHeartRateAux(mTensiometerRecord);
            return null;
        }

    }

    /**
     * Same shape as sendWeightAux: it checks the connection, builds a one-point data set at the
     * record's date, updates over that instant and inserts if the update fails.
     */
    private static void sendHeartRateAux(final DGTensiometerRecord pTensiometerRecord) {

        if (!DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            return;
        }

        DataSource heartRateSource = new DataSource.Builder()
                .setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setStreamName("Daga-LifeVit - Heart Rate BPM")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(heartRateSource);
        DataPoint heartRatePoint = dataSet.createDataPoint().setTimestamp(pTensiometerRecord.getDate(), TimeUnit.MILLISECONDS);
        // The pulse goes into the float BPM field; the record's pressure values are ignored here
        // and sent by sendBloodPressure instead.
        heartRatePoint.getValue(Field.FIELD_BPM).setFloat(pTensiometerRecord.getPulse());
        dataSet.add(heartRatePoint);

        // Create an update request object
        DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(pTensiometerRecord.getDate(), pTensiometerRecord.getDate(), TimeUnit.MILLISECONDS)
                .build();

        // Invoke the History API to update the data in the Fit API
        com.google.android.gms.common.api.Status updateStatus =
                Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), updateRequest)
                        .await(1, TimeUnit.MINUTES);

        // Formatter local to this call, used only to log the value and its date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Log.d(TAG, "--- Inserting Heart Rate BPM. Value: " + pTensiometerRecord.getPulse() +
                ", date: " + dateFormat.format(pTensiometerRecord.getDate()));

        // Check whether the update succeeded.
        if (!updateStatus.isSuccess()) {
            // Do it manually
            Log.d(TAG, "There was a problem updating the dataset. Trying to Add");
            // Insert fallback after a failed update; the outcome is only logged.
            com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), dataSet).await(20, TimeUnit.SECONDS);

            // Check whether the insertion succeeded.
            if (!insertStatus.isSuccess()) {
                Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + insertStatus.getStatusCode());
            } else
                Log.d(TAG, "Data insert was successful!");
        } else {
            Log.d(TAG, "Data update was successful.");
        }
    }


    /**
     * Takes the same kind of record as sendHeartRate, so one reading can be passed to both to send
     * its pulse and its pressures as separate data types.
     */
    public static void sendBloodPressure(final DGTensiometerRecord pTensiometerRecord) {

        new SendBloodPressureTask(pTensiometerRecord).execute();
    }

    /**
     * Background wrapper for sendBloodPressureAux, with no result and no onPostExecute.
     */
    private static class SendBloodPressureTask extends AsyncTask<Void, Void, Void> {

        DGTensiometerRecord mTensiometerRecord;

        public SendBloodPressureTask(final DGTensiometerRecord pTensiometerRecord) {
            mTensiometerRecord = pTensiometerRecord;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendBloodPressureAux(mTensiometerRecord);
            return null;
        }
    }

    /**
     * Sends systolic and diastolic together as one point of the blood pressure health type, using
     * the same update-then-insert steps as the other single readings.
     */
    private static void sendBloodPressureAux(final DGTensiometerRecord pTensiometerRecord) {

        if (!DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            return;
        }

        DataSource bloodPressureSource = new DataSource.Builder()
                .setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(HealthDataTypes.TYPE_BLOOD_PRESSURE)
                .setStreamName("Daga-LifeVit - Blood Pressure")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(bloodPressureSource);
        DataPoint bloodPressurePoint = dataSet.createDataPoint().setTimestamp(pTensiometerRecord.getDate(), TimeUnit.MILLISECONDS);
        // Both pressures must be set on the same data point, since one blood pressure point
        // carries the pair.
        bloodPressurePoint.getValue(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC).setFloat(pTensiometerRecord.getSystolic());
        bloodPressurePoint.getValue(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC).setFloat(pTensiometerRecord.getDiastolic());
        dataSet.add(bloodPressurePoint);

        // Create an update request object
        DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(pTensiometerRecord.getDate(), pTensiometerRecord.getDate(), TimeUnit.MILLISECONDS)
                .build();

        // Invoke the History API to update the data in the Fit API
        com.google.android.gms.common.api.Status updateStatus =
                Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), updateRequest)
                        .await(1, TimeUnit.MINUTES);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Log.d(TAG, "--- Inserting Blood Pressure. Systolic: " + pTensiometerRecord.getSystolic() + ", Diastolic: " + pTensiometerRecord.getDiastolic() +
                ", date: " + dateFormat.format(pTensiometerRecord.getDate()));

        // Check whether the update succeeded.
        if (!updateStatus.isSuccess()) {
            // Do it manually
            Log.d(TAG, "There was a problem updating the dataset. Trying to Add");
            // Fallback insert of the same data set after a failed update; failure is logged with
            // its status code.
            com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), dataSet).await(20, TimeUnit.SECONDS);

            // Check whether the insertion succeeded.
            if (!insertStatus.isSuccess()) {
                Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + insertStatus.getStatusCode());
            } else
                Log.d(TAG, "Data insert was successful!");
        } else {
            Log.d(TAG, "Data update was successful.");
        }
    }

    /**
     * Sends every record as one sleep session in a single request, blocking the calling thread for
     * up to a minute. An empty list returns before any source or session is built, which also
     * avoids a session whose start and end would stay at their initial extremes.
     */
    public static void sendSleep(final List<DGSleepRecord> pSleepList) {
        if (pSleepList.isEmpty()) return;

        // The segment source is named with setName, while the other sources use setStreamName.
        DataSource mSleepSegmentSource = new DataSource.Builder()
                .setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setName("Daga-LifeVit - Sleep Segments")
                .setType(DataSource.TYPE_RAW)
                .build();

        // All segments go into this one data set, which is attached to the session below.
        DataSet mSleepDataSet = DataSet.create(mSleepSegmentSource);

        // Both bounds start at the extremes so that the first segment sets them.
        long mSessionStart = Long.MAX_VALUE;
        // Starting the end at 0 lets the first segment's end replace it, as long as dates are
        // positive epoch milliseconds.
        long mSessionEnd = 0;
        for (DGSleepRecord sleepRecord : pSleepList) {
            // A deepness of exactly 1 maps to light sleep; any other value, including 0, is sent
            // as deep sleep.
            String mSleepStage = sleepRecord.getDeepness() == 1 ? "sleep.light" : "sleep.deep";
            long mStart = sleepRecord.getDate();
            // Duration is in minutes, converted to milliseconds: a 45-minute record gives 45 * 60
            // * 1000 = 2,700,000 ms after its start.
            long mEnd = mStart + sleepRecord.getDuration() * 60 * 1000;

            // The session spans the earliest start and the latest end of all segments. Records
            // starting at T and at T + 2,700,000, each lasting 45 minutes, give a session from T
            // to T + 5,400,000. Order in the list does not matter.
            mSessionStart = Math.min(mStart, mSessionStart);
            mSessionEnd = Math.max(mEnd, mSessionEnd);
            // create a sleep segment data point
            DataPoint mSleepStagePoint = mSleepDataSet.createDataPoint().setTimeInterval(mStart, mEnd, TimeUnit.MILLISECONDS);
            // The activity is given by its Fit string name, so the two stage strings above must
            // match Fit's activity names.
            mSleepStagePoint.getValue(Field.FIELD_ACTIVITY).setActivity(mSleepStage);
            mSleepDataSet.add(mSleepStagePoint);
        }

        // Build a session and add the values provided above.
        Session session = new Session.Builder()
                .setName("Daga-LifeVit - Sleep Session")
                .setActivity("sleep")
                .setStartTime(mSessionStart, TimeUnit.MILLISECONDS)
                .setEndTime(mSessionEnd, TimeUnit.MILLISECONDS)
                .build();

        // The session and its segment data set travel in one request, so they are inserted
        // together.
        SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                .setSession(session)
                .addDataSet(mSleepDataSet)
                .build();

        // Insert the Session and Data Sets
        Log.i(TAG, "Inserting the session in the History API");
        // There is no update-and-insert fallback here. A failed insert is only logged at info
        // level with the status message.
        com.google.android.gms.common.api.Status insertStatus =
                Fitness.SessionsApi.insertSession(DagaApplication.getInstance().getGoogleApiClient(), insertRequest)
                        .await(1, TimeUnit.MINUTES);

        // Check whether the session insertion succeeded.
        if (!insertStatus.isSuccess()) {
            Log.i(TAG, "There was a problem inserting the session: " +
                    insertStatus.getStatusMessage());
        } else {
            Log.i(TAG, "Session insert was successful!");
        }
    }

    /**
     * Returns at once; the oxygen saturation value and its timestamp in milliseconds are sent
     * later on a background thread.
     */
    public static void sendOximeter(long pDate, float pSpO2) {
        new SendOximeterToGoogleFit(pDate, pSpO2).execute();
    }

    /**
     * Holds the reading's time and saturation value until doInBackground hands them to
     * sendOximeterAux.
     */
    private static class SendOximeterToGoogleFit extends AsyncTask<Void, Void, Void> {

        float mSpO2;
        long mDate;

        public SendOximeterToGoogleFit(long pDate, float pSpO2) {
            mSpO2 = pSpO2;
            mDate = pDate;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendOximeterAux(mDate, mSpO2);
            return null;
        }
    }


    /**
     * Sends one oxygen saturation point using the same connection check and update-then-insert
     * steps as the other single-reading helpers.
     */
    private static void sendOximeterAux(long pDate, float pSpO2) {

        if (!DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            return;
        }

        DataSource oximeterSource = new DataSource.Builder()
                .setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(HealthDataTypes.TYPE_OXYGEN_SATURATION)
                .setStreamName("Daga-LifeVit - oxygen saturation")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(oximeterSource);

        // A single timestamped point; the update below replaces only that instant.
        DataPoint oximeterPoint = dataSet.createDataPoint().setTimestamp(pDate, TimeUnit.MILLISECONDS);
        oximeterPoint.getValue(HealthFields.FIELD_OXYGEN_SATURATION)
                .setFloat(pSpO2);
        // Besides the saturation value, each point sets three more fields to fixed values: a zero
        // flow rate, and 1 for both integer fields. Every reading is therefore sent with the same
        // settings for these.
        oximeterPoint.getValue(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE).setFloat(0f);
        oximeterPoint.getValue(HealthFields.FIELD_OXYGEN_SATURATION_SYSTEM).setInt(1);
        oximeterPoint.getValue(HealthFields.FIELD_OXYGEN_SATURATION_MEASUREMENT_METHOD).setInt(1);

        dataSet.add(oximeterPoint);

        // Create an update request object
        DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(pDate, pDate, TimeUnit.MILLISECONDS)
                .build();

        // Invoke the History API to update the data in the Fit API
        com.google.android.gms.common.api.Status updateStatus =
                Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), updateRequest)
                        .await(1, TimeUnit.MINUTES);

        Log.d(TAG, "--- Inserting Oximeter");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Log.d(TAG, "--- Inserting Weight. Value: " + pSpO2 +
                ", date: " + dateFormat.format(pDate));

        // Check whether the update succeeded.
        if (!updateStatus.isSuccess()) {
            // Do it manually
            Log.d(TAG, "There was a problem updating the dataset. Trying to Add");
            // Insert fallback after a failed update; the outcome is only logged.
            com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), dataSet).await(20, TimeUnit.SECONDS);

            // Check whether the insertion succeeded.
            if (!insertStatus.isSuccess()) {
                Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + insertStatus.getStatusCode());
            } else
                Log.d(TAG, "Data insert was successful!");
        } else {
            Log.d(TAG, "Data update was successful.");
        }
    }

    /**
     * Returns at once. The average value is sent as the body temperature reading, and the flag
     * only chooses the measurement location code.
     */
    public static void sendTemperature(long pDate, float pAverageValue, boolean pIsBabyTemperature) {
        new SendTemperatureToGoogleFit(pDate, pAverageValue, pIsBabyTemperature).execute();
    }

    /**
     * Carries the reading into the background thread; the value is stored under a Celsius name and
     * passed through unchanged.
     */
    private static class SendTemperatureToGoogleFit extends AsyncTask<Void, Void, Void> {

        float mTempCelsius;
        boolean mIsBabyTemp;
        long mDate;

        public SendTemperatureToGoogleFit(long pDate, float pAverageValue, boolean pIsBabyTemperature) {
            mTempCelsius = pAverageValue;
            mIsBabyTemp = pIsBabyTemperature;
            mDate = pDate;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendTemperatureAux(mDate, mTempCelsius, mIsBabyTemp);
            return null;
        }
    }

    /**
     * Sends one body temperature point with a measurement location code, through the same
     * connection check and update-then-insert steps as the other helpers.
     */
    private static void sendTemperatureAux(long pDate, float pAverageValue, boolean pIsBabyTemperature) {

        if (!DagaApplication.getInstance().isConnectedGoogleApiClient()) {
            return;
        }

        DataSource temperatureSource = new DataSource.Builder()
                .setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(HealthDataTypes.TYPE_BODY_TEMPERATURE)
                .setStreamName("Daga-LifeVit - body temperature")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(temperatureSource);

        int measurementLocation = 9; // On surface of skin. That's used for baby temperatures
        // The flag is the only input that changes the location code; the value and timestamp are
        // handled the same way either way.
        if (!pIsBabyTemperature)
            measurementLocation = 3; // Axillary (armpit). That's defined for users input.

        // Timestamped point carrying both the temperature and the location code chosen above.
        DataPoint temperaturePoint = dataSet.createDataPoint().setTimestamp(pDate, TimeUnit.MILLISECONDS);
        temperaturePoint.getValue(HealthFields.FIELD_BODY_TEMPERATURE)
                .setFloat(pAverageValue);
        temperaturePoint.getValue(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION)
                .setInt(measurementLocation);

        dataSet.add(temperaturePoint);

        // Create an update request object
        DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(pDate, pDate, TimeUnit.MILLISECONDS)
                .build();

        // Invoke the History API to update the data in the Fit API
        com.google.android.gms.common.api.Status updateStatus =
                Fitness.HistoryApi.updateData(DagaApplication.getInstance().getGoogleApiClient(), updateRequest)
                        .await(1, TimeUnit.MINUTES);

        Log.d(TAG, "--- Inserting Temperature");
        // Formatter local to this call, used only for the log line.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Log.d(TAG, "--- Inserting Temperature. Value: " + pAverageValue +
                ", date: " + dateFormat.format(pDate));

        // Check whether the update succeeded.
        if (!updateStatus.isSuccess()) {
            // Do it manually
            Log.d(TAG, "There was a problem updating the dataset. Trying to Add");
            // Fallback insert of the same data set after a failed update; a failure is logged with
            // its status code and nothing is retried.
            com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(DagaApplication.getInstance().getGoogleApiClient(), dataSet).await(20, TimeUnit.SECONDS);

            // Check whether the insertion succeeded.
            if (!insertStatus.isSuccess()) {
                Log.e(TAG, "There was a problem inserting the dataset. Status Code: " + insertStatus.getStatusCode());
            } else
                Log.d(TAG, "Data insert was successful!");
        } else {
            Log.d(TAG, "Data update was successful.");
        }
    }
}
