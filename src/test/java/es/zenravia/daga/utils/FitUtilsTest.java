/*
 * Checks that FitUtils writes steps, calories, distance, weight, temperature and sleep to Google
 * Fit only after sign-in, by reading the points back from FitHistory. The Fit classes in use keep
 * their data for the whole run, so each test works on its own day, 0, 10 or 20 days after BASE.
 * AsyncTasks are made to run on the calling thread before each test, so the data written, or its
 * absence, can be read straight after each call.
 */
package es.zenravia.daga.utils;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.fitness.FitHistory;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.model.DGDevice;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.service.MyDevicesListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Google Fit export against the in-memory stand-in (stubs/google-fit). The stand-in keeps its data
 * for the whole run, so each test writes and checks its own days.
 */
@RunWith(RobolectricTestRunner.class)
public class FitUtilsTest {

    /**
     * Times are in milliseconds, as the Fit points are read with TimeUnit.MILLISECONDS.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;
    private static final long BASE = 1700000000000L;

    @Before
    public void runTasksAtOnce() {
        // FitUtils' AsyncTasks then run on the calling thread: what they wrote (or not) is there.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Test-only sign-in: a Google account on the device, then the app's client connects. */
    private static void signIn() {
        // Adding an account of type "com.google" is what lets the client's connect() succeed;
        // without it the client stays disconnected.
        DagaApplication app = DagaApplication.getInstance();
        AccountManager.get(app).addAccountExplicitly(new Account("ana@gmail.com", "com.google"), null, null);
        app.getGoogleApiClient().connect();
    }

    /**
     * Points are looked up by the raw data source FitUtils writes to, matched on package name,
     * data type and stream name, between from and to.
     */
    private static List<DataPoint> read(DataType type, String streamName, long from, long to) {
        DataSource source = new DataSource.Builder().setAppPackageName("es.lifevit.ctic.zamora")
                .setDataType(type).setStreamName(streamName).setType(DataSource.TYPE_RAW).build();
        return FitHistory.points(source, from, to);
    }

    /**
     * Distance is given as 0.9, and the test expects 900.0 back, so the distance is sent to Fit in
     * metres: 0.9 × 1000 = 900.0.
     */
    private static DGStepsRecord steps(long date, int steps) {
        DGStepsRecord record = new DGStepsRecord();
        record.setDate(date);
        record.setSteps(steps);
        record.setCalories(48.5);
        record.setDistance(0.9);
        return record;
    }

    private static DGWeightScaleRecord weight(long date) {
        DGWeightScaleRecord record = new DGWeightScaleRecord();
        record.setDate(date);
        record.setWeightKg(72.5);
        return record;
    }

    @Test
    public void stepsAndWeightReachGoogleFitWhenSignedIn() {
        // The first test uses BASE itself; the others start 10 and 20 days later so their windows
        // never overlap.
        long day = BASE;
        signIn();
        FitUtils.sendSteps(Collections.singletonList(steps(day + HOUR, 1200)));
        // The same slot sent again with more steps replaces the first point.
        FitUtils.sendSteps(Collections.singletonList(steps(day + HOUR, 1500)));
        FitUtils.sendWeight(weight(day + 2 * HOUR));

        // Steps are read in the window from day to day + DAY, which holds the single hour slot
        // written above.
        List<DataPoint> stepPoints = read(DataType.TYPE_STEP_COUNT_DELTA, "Daga-LifeVit - step count", day, day + DAY);
        assertEquals(1, stepPoints.size());
        assertEquals("1500", stepPoints.get(0).getValue(Field.FIELD_STEPS).toString());
        assertEquals(day + HOUR, stepPoints.get(0).getStartTime(TimeUnit.MILLISECONDS));
        // The point runs from the record's date to 30 minutes later: day + HOUR to day + HOUR +
        // 1,800,000 ms.
        assertEquals(day + HOUR + 30 * 60 * 1000, stepPoints.get(0).getEndTime(TimeUnit.MILLISECONDS));
        assertEquals("48.5", read(DataType.TYPE_CALORIES_EXPENDED, "Daga-LifeVit - calories", day, day + DAY)
                .get(0).getValue(Field.FIELD_CALORIES).toString());
        assertEquals("900.0", read(DataType.TYPE_DISTANCE_DELTA, "Daga-LifeVit - distance", day, day + DAY)
                .get(0).getValue(Field.FIELD_DISTANCE).toString());

        List<DataPoint> weightPoints = read(DataType.TYPE_WEIGHT, "Daga-LifeVit - weight", day, day + DAY);
        assertEquals(1, weightPoints.size());
        assertEquals("72.5", weightPoints.get(0).getValue(Field.FIELD_WEIGHT).toString());
        // The weight point ends at the record's date, day + 2 HOUR.
        assertEquals(day + 2 * HOUR, weightPoints.get(0).getEndTime(TimeUnit.MILLISECONDS));
    }

    @Test
    public void nothingIsWrittenWhenNotSignedIn() {
        // Ten days after BASE, so the points written by the first test fall outside this window.
        long day = BASE + 10 * DAY;
        FitUtils.sendSteps(Collections.singletonList(steps(day + HOUR, 1200)));
        FitUtils.sendWeight(weight(day + 2 * HOUR));

        // No account is added in this test, so neither sendSteps nor sendWeight may leave a point.
        assertTrue(read(DataType.TYPE_STEP_COUNT_DELTA, "Daga-LifeVit - step count", day, day + DAY).isEmpty());
        assertTrue(read(DataType.TYPE_WEIGHT, "Daga-LifeVit - weight", day, day + DAY).isEmpty());
    }

    @Test
    public void temperatureLocationAndSleepSegments() {
        // Twenty days after BASE, clear of both other tests.
        long day = BASE + 20 * DAY;
        signIn();
        DGDevice device = new DGDevice();
        device.setId(4);
        // A finished baby thermometer reading (hundredths of a degree) goes to Fit as skin temperature.
        new MyDevicesListener().onBabyTempDataReady(device, 1, 3650);
        FitUtils.sendTemperature(day + HOUR, 37.8f, false);

        // The thermometer reading is not given a date in the test, so the window stretches to a
        // day past the current time to include it.
        long now = Calendar.getInstance().getTimeInMillis();
        List<DataPoint> temps = read(HealthDataTypes.TYPE_BODY_TEMPERATURE, "Daga-LifeVit - body temperature", day, now + DAY);
        assertEquals(2, temps.size());
        // 3650 hundredths of a degree gives 36.5.
        assertEquals("36.5", temps.get(0).getValue(HealthFields.FIELD_BODY_TEMPERATURE).toString());
        // The two readings carry different measurement locations, 9 for the thermometer and 3 for
        // sendTemperature with false.
        assertEquals("9", temps.get(0).getValue(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION).toString());
        assertEquals("37.8", temps.get(1).getValue(HealthFields.FIELD_BODY_TEMPERATURE).toString());
        assertEquals("3", temps.get(1).getValue(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION).toString());

        DGSleepRecord light = new DGSleepRecord();
        // The light segment starts at day + 23 HOUR and lasts 60; the deep one follows at day + 24
        // HOUR and lasts 90.
        light.setDate(day + 23 * HOUR);
        light.setDuration(60);
        light.setDeepness(1);
        DGSleepRecord deep = new DGSleepRecord();
        deep.setDate(day + 24 * HOUR);
        deep.setDuration(90);
        deep.setDeepness(2);
        FitUtils.sendSleep(Arrays.asList(light, deep));
        // Sending an empty list must add no segment and remove none: the count below stays 2.
        FitUtils.sendSleep(Collections.<DGSleepRecord>emptyList());

        // Read over two days, since the deep segment starts exactly at the next day, day + 24
        // HOUR.
        List<DataPoint> segments = read(DataType.TYPE_ACTIVITY_SEGMENT, "", day, day + 2 * DAY);
        assertEquals(2, segments.size());
        assertEquals("sleep.light", segments.get(0).getValue(Field.FIELD_ACTIVITY).toString());
        assertEquals("sleep.deep", segments.get(1).getValue(Field.FIELD_ACTIVITY).toString());
        // 90 is in minutes: end = day + 24 HOUR + 90 × 60,000 ms.
        assertEquals(day + 24 * HOUR + 90 * 60 * 1000, segments.get(1).getEndTime(TimeUnit.MILLISECONDS));
    }
}
