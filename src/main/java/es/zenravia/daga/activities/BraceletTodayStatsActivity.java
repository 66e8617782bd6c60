/*
 * Draws two hourly charts from the selected profile's stored bracelet records. initGUI runs
 * GetTodayData through TaskHelper. Its background step reads type-2 records for today and type-3
 * records for last night, and buckets them into ordered 24-hour maps with the static helpers.
 * onPostExecute hands the maps to the two ChartViews. The helpers depend only on their arguments
 * and the default time zone.
 */
package es.zenravia.daga.activities;

import android.os.Bundle;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.devices.FragmentSleep;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.DateUtils;
import es.zenravia.daga.utils.TaskHelper;
import es.zenravia.daga.widget.ChartView;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Today's bracelet charts of the active profile: steps per hour of today, and minutes asleep
 * (with the deep ones as second line) per hour of last night (the night of FragmentSleep).
 * Started from the charts button of the steps page.
 */
public class BraceletTodayStatsActivity extends BaseAppCompatActivity {

    private ChartView stepsChart;
    private ChartView sleepChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bracelet_today_stats);

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.title_bracelet_stats));
        stepsChart = (ChartView) findViewById(R.id.todayStats_stepsChart);
        sleepChart = (ChartView) findViewById(R.id.todayStats_sleepChart);
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initGUI() {
        TaskHelper.execute(new GetTodayData());
    }

    /**
     * Steps of the records per hour of the day, one point per hour from 00:00 to 23:00.
     */
    public static LinkedHashMap<String, Double> getStepsPerHour(List<DGStepsRecord> records) {
        // All 24 keys are filled in first, so points.get never returns null and an hour without
        // records charts as 0. For example, 120 steps at 09:10 and 80 at 09:40 give 09:00 = 200.
        LinkedHashMap<String, Double> points = emptyHours(0);
        Calendar date = Calendar.getInstance();
        for (DGStepsRecord record : records) {
            date.setTimeInMillis(record.getDate());
            // Only the hour is used, so the caller must limit the records to a single day.
            String key = hourKey(date.get(Calendar.HOUR_OF_DAY));
            points.put(key, points.get(key) + record.getSteps());
        }
        return points;
    }

    /**
     * Minutes asleep of the records per hour of the night starting at nightStart, one point per
     * hour; with deepOnly only the deep sleep (deepness other than AppConstants.VALUE_LIGHT_SLEEP).
     */
    public static LinkedHashMap<String, Double> getSleepPerHour(List<DGSleepRecord> records, Calendar nightStart, boolean deepOnly) {
        // Keys start at the night's first hour, so the chart stays in time order across midnight.
        // A night starting at 20:00 runs from 20:00 to 23:00, then from 00:00 to 19:00.
        LinkedHashMap<String, Double> points = emptyHours(nightStart.get(Calendar.HOUR_OF_DAY));
        Calendar date = Calendar.getInstance();
        for (DGSleepRecord record : records) {
            if (deepOnly && record.getDeepness() == AppConstants.VALUE_LIGHT_SLEEP) {
                continue;
            }
            date.setTimeInMillis(record.getDate());
            String key = hourKey(date.get(Calendar.HOUR_OF_DAY));
            // Each record's whole duration counts in the hour it starts, even if it runs past that
            // hour.
            points.put(key, points.get(key) + record.getDuration());
        }
        return points;
    }

    /**
     * 24 hours at 0, in order from firstHour.
     */
    private static LinkedHashMap<String, Double> emptyHours(int firstHour) {
        LinkedHashMap<String, Double> points = new LinkedHashMap<String, Double>();
        for (int i = 0; i < 24; i++) {
            // The modulo wraps past midnight, and the LinkedHashMap keeps this insertion order for
            // the chart.
            points.put(hourKey((firstHour + i) % 24), 0d);
        }
        return points;
    }

    private static String hourKey(int hour) {
        // Pads to two digits: 7 gives 07:00 and 13 gives 13:00.
        return (hour < 10 ? "0" : "") + hour + ":00";
    }

    private class GetTodayData extends FewlapsAsyncTask<Void, Void, Void> {
        /**
         * These maps are filled in doInBackground and read in onPostExecute on the UI thread.
         */
        private LinkedHashMap<String, Double> steps;
        private LinkedHashMap<String, Double> sleep;
        private LinkedHashMap<String, Double> deepSleep;

        @Override
        protected Void doInBackground(Void... params) {
            String token = DagaApplication.getInstance().getToken();

            Calendar startOfDay = DateUtils.startOfToday();
            // The steps window runs from the start of today to one day later.
            Calendar endOfDay = (Calendar) startOfDay.clone();
            endOfDay.add(Calendar.DAY_OF_MONTH, 1);
            steps = getStepsPerHour((List<DGStepsRecord>) DagaApplication.getInstance().getDbManager()
                    .readRecordsFromUserBetweenDates(token, 2, startOfDay, endOfDay));

            // Both sleep lines come from the same 24 hours starting at FragmentSleep's night start
            // for the current time.
            Calendar nightStart = FragmentSleep.getNightStart(Calendar.getInstance());
            Calendar nightEnd = (Calendar) nightStart.clone();
            nightEnd.add(Calendar.DAY_OF_MONTH, 1);
            List<DGSleepRecord> sleepRecords = (List<DGSleepRecord>) DagaApplication.getInstance().getDbManager()
                    .readRecordsFromUserBetweenDates(token, 3, nightStart, nightEnd);
            sleep = getSleepPerHour(sleepRecords, nightStart, false);
            deepSleep = getSleepPerHour(sleepRecords, nightStart, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the chart update when the screen is already finishing.
            if (isFinishing()) {
                return;
            }
            stepsChart.setPoints(steps, null, false);
            sleepChart.setPoints(sleep, deepSleep, false);
        }
    }
}
