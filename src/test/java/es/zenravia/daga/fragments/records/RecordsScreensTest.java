/*
 * Drives the records screens of the main activity under Robolectric. Each test writes records
 * straight into the app's database for a freshly registered user, selects a device through
 * PreferenceUtil, builds MainActivity and clicks the records menu entry, then reads the rendered
 * list rows. The REST server started once for the class serves registration and collects mailed
 * history in its outbox. The helpers fix record dates relative to now, so the screens' day
 * grouping and newest-first order can be checked against exact text.
 */
package es.zenravia.daga.fragments.records;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.ExerciseRecordsActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.StandIn;
import es.zenravia.daga.restserver.RestServer;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.PreferenceUtil;

import static es.zenravia.daga.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import java.util.Arrays;
import es.zenravia.daga.adapter.ThermometerRecordListAdapter;

/** Each device's records screen, opened from the main screen's side panel. */
@RunWith(RobolectricTestRunner.class)
public class RecordsScreensTest {

    /**
     * Shared by every test in the class: started before the first test and stopped after the last;
     * its outbox holds the mails the app sends.
     */
    private static RestServer server;
    private DagaApplication app;
    private String mail;
    private DGUser user;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = DagaApplication.getInstance();
        // The nano-time suffix gives each test its own address, so registering in a later test
        // does not collide with an earlier account.
        mail = "ana" + System.nanoTime() + "@example.com";
        // The returned user is then made the app's stored, loaded and current user below, so the
        // screens read records under its token.
        user = (DGUser) RESTManager.wsRegister(mail, "secret1", "Ana", "Gil", 631152000000L, false, 165, 60).getObject();
        // Celsius is set as the thermometer unit, which the "°C" texts expected by the temperature
        // tests rely on.
        user.getSettingList().setSettingValue(user.getToken(), 5, AppConstants.CONFIG_THERMOMETER_UNIT, "celsius");
        app.getDbManager().addUser(user);
        app.setUserData(user);
        app.setActualUser(user);
    }

    @Test
    public void bloodPressureHistoryPagesTenAtATimeAndIsMailed() throws Exception {
        // Twelve readings, one for each hour i of today, with systolic 110 + i, so the newest
        // (hour 11) reads 121 and the oldest (hour 0) reads 110.
        for (int i = 0; i < 12; i++) {
            DGTensiometerRecord r = new DGTensiometerRecord();
            r.setSystolic(110 + i);
            r.setDiastolic(70);
            r.setPulse(60);
            store(r, 0, i);
        }
        MainActivity main = openRecords(1);
        ListView list = (ListView) main.findViewById(R.id.lvList);
        waitFor(() -> list.getAdapter() != null);
        // Only the first page of ten is shown at first: readings 121 down to 112.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("121", text(list.getAdapter(), 0, R.id.itemRecord_sys));

        list.setSelection(9); // the end of the list loads the next page
        waitFor(() -> list.getAdapter().getCount() == 12);
        // Row 11 is the hour-0 reading, so the list stays newest first after the second page is
        // appended.
        assertEquals("110", text(list.getAdapter(), 11, R.id.itemRecord_sys));

        // Sending mails the history to the user's address. The check looks only at the latest
        // outbox message, then waits for the success toast.
        main.findViewById(R.id.llSendData).performClick();
        waitFor(() -> !server.outbox().isEmpty() && mail.equals(server.outbox().get(server.outbox().size() - 1).to));
        waitFor(() -> main.getString(R.string.send_email_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void braceletHistoryShowsStepsAndSleepOnTheirOwnPagesAndOpensTheActivityRecords() throws Exception {
        // Two step slots today: 1000 + 500 steps and 0.7 + 0.35 km. The steps page shows them
        // summed in one day row as 1500 and 1.05.
        steps(9, 1000, 0.7, 40);
        steps(10, 500, 0.35, 20);
        // 60 light and 90 deep minutes make 150 minutes, shown as 2:30 h with 1:30 h deep on the
        // second page.
        sleep(2, 60, AppConstants.VALUE_LIGHT_SLEEP);
        sleep(3, 90, AppConstants.VALUE_DEEP_SLEEP);
        MainActivity main = openRecords(2);
        // The records screen is added under the ARG_FRAGMENT_RECORDS tag; for device 2 it is the
        // bracelet parent, whose child fragments are the pager's pages.
        Fragment parent = main.getSupportFragmentManager().findFragmentByTag(AppConstants.ARG_FRAGMENT_RECORDS);
        assertTrue(parent instanceof FragmentRecordsBraceletParent);
        waitFor(() -> parent.getChildFragmentManager().getFragments().size() == 2); // the pager's pages
        Fragment steps = parent.getChildFragmentManager().getFragments().get(0);
        assertTrue(steps instanceof FragmentRecordsBraceletSteps);

        ListView list = (ListView) steps.getView().findViewById(R.id.historic_bracelet_lvList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1500", text(list.getAdapter(), 0, R.id.itemRecordBracelet_steps));
        assertEquals("1.05", text(list.getAdapter(), 0, R.id.itemRecordBracelet_distance));
        // The steps page shows no sleep for the day even though sleep records exist, so the two
        // kinds stay on their own pages.
        assertEquals("0:00 h", text(list.getAdapter(), 0, R.id.itemRecordBracelet_sleep));

        ListView nights = (ListView) parent.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.historic_bracelet_lvList);
        waitFor(() -> nights.getAdapter() != null);
        // The nights row carries zero steps, the mirror of the steps page's zero sleep.
        assertEquals("0", text(nights.getAdapter(), 0, R.id.itemRecordBracelet_steps));
        assertEquals("2:30 h", text(nights.getAdapter(), 0, R.id.itemRecordBracelet_sleep));
        assertEquals("1:30 h", text(nights.getAdapter(), 0, R.id.itemRecordBracelet_deepSleep));

        // The click only records the intent in Robolectric, so the exercise activity is built by
        // hand from that intent.
        steps.getView().findViewById(R.id.historic_bracelet_llActivityRecords).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ExerciseRecordsActivity.class.getName(), next.getComponent().getClassName());
        ExerciseRecordsActivity exercise = Robolectric.buildActivity(ExerciseRecordsActivity.class, next).setup().get();
        ListView slots = (ListView) exercise.findViewById(R.id.exerciseRecords_lvList);
        waitFor(() -> slots.getAdapter() != null);
        // One row per stored step slot. Row 0 is the 10:00 slot of 500 steps, so the newest slot
        // comes first.
        assertEquals(2, slots.getAdapter().getCount());
        assertTrue(text(slots.getAdapter(), 0, android.R.id.text2).startsWith("500 steps"));
    }

    @Test
    public void babyTemperatureHistoryShowsEachDaysRangeAndAnEmptyNextPageAddsNothing() throws Exception {
        // Two readings today (36.4 and 37.9) and one yesterday (36.8) give two day rows: today's
        // min and max, and yesterday's single value as both.
        baby(0, 9, 36.4);
        baby(0, 20, 37.9);
        baby(-1, 9, 36.8);
        MainActivity main = openRecords(4);
        ListView list = (ListView) main.findViewById(R.id.babyTempRecords_lvList);
        waitFor(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle(); // the list's end asks for a page no dates fill: null
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("36.40 °C", text(list.getAdapter(), 0, R.id.babytemp_txtMinTemp));
        assertEquals("37.90 °C", text(list.getAdapter(), 0, R.id.babytemp_txtMaxTemp));
        assertEquals("36.80 °C", text(list.getAdapter(), 1, R.id.babytemp_txtMaxTemp));
    }

    @Test
    public void thermometerHistoryGivesEachDaysRangeInCelsiusNewestFirst() throws Exception {
        // Mixed units: the 100.4 °F reading is shown converted, (100.4 − 32) × 5 / 9 = 38.0.
        // Today's row therefore spans 36.50 to 38.00 °C and yesterday's holds 37.20.
        thermometer(-1, 8, 37.2, "celsius");
        thermometer(0, 8, 36.5, "celsius");
        thermometer(0, 21, 100.4, AppConstants.TEMPERATURE_UNIT_FAHRENHEIT); // 38 °C
        MainActivity main = openRecords(5);
        ListView list = (ListView) main.findViewById(R.id.thermometerRecords_lvList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is labelled with today at 00:00 through AppConstants.formatter, which confirms
        // today's row comes first.
        assertEquals(AppConstants.formatter.format(at(0, 0).getTime()), text(list.getAdapter(), 0, R.id.babytemp_txtTime));
        assertEquals("36.50 °C", text(list.getAdapter(), 0, R.id.babytemp_txtMinTemp));
        assertEquals("38.00 °C", text(list.getAdapter(), 0, R.id.babytemp_txtMaxTemp));
        assertEquals("37.20 °C", text(list.getAdapter(), 1, R.id.babytemp_txtMinTemp));
    }

    // helpers

    private MainActivity openRecords(int device) {
        // The device choice is saved before the activity is built, so the records menu opens that
        // device's screen. These tests use 1 for blood pressure, 2 for the bracelet, 4 for baby
        // temperature and 5 for the thermometer.
        PreferenceUtil.setDeviceSelected(app, device);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click starts loading; callers wait for the adapter rather than expecting it to be
        // set on return.
        main.findViewById(R.id.main_menuRecords).performClick();
        return main;
    }

    /**
     * Returns now shifted by dayOffset days with the clock at hour:00:00.000; at(-1, 8) is
     * yesterday at 08:00. Adding to DAY_OF_YEAR lets Calendar carry across month and year ends.
     */
    private static Calendar at(int dayOffset, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Writes the record directly into the local database under the current user's token, dated
     * at(dayOffset, hour), with no server call.
     */
    private void store(DGRecord record, int dayOffset, int hour) {
        record.setUser(user.getToken());
        record.setDate(at(dayOffset, hour).getTimeInMillis());
        app.getDbManager().addRecord(record);
    }

    private void steps(int hour, int steps, double km, double kcal) {
        DGStepsRecord r = new DGStepsRecord();
        r.setSteps(steps);
        r.setDistance(km);
        r.setCalories(kcal);
        store(r, 0, hour);
    }

    private void sleep(int hour, int minutes, int deepness) {
        DGSleepRecord r = new DGSleepRecord();
        r.setDuration(minutes);
        r.setDeepness(deepness);
        store(r, 0, hour);
    }

    private void baby(int dayOffset, int hour, double celsius) {
        DGBabyTempRecord r = new DGBabyTempRecord();
        r.setTemperature(celsius);
        store(r, dayOffset, hour);
    }

    private void thermometer(int dayOffset, int hour, double value, String unit) {
        DGThermometerRecord r = new DGThermometerRecord();
        r.setTemperature(value);
        r.setTemperatureUnit(unit);
        store(r, dayOffset, hour);
    }

    /**
     * Builds a fresh row for the position, with no recycled view and no parent, and returns one
     * TextView's text. It throws a NullPointerException if the row has no view with that id.
     */
    private static String text(ListAdapter adapter, int position, int id) {
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aFirstPageThatCannotBeReadShowsTheErrorAndNoList() throws Exception {
        PreferenceUtil.setDeviceSelected(app, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after the activity is set up and before the click, so the failure lands on
        // loading the first page rather than on building the main screen.
        app.setActualUser(null); // no current user: the blood-pressure history can't be read
        main.findViewById(R.id.main_menuRecords).performClick();
        waitFor(() -> main.getString(R.string.error_loading_records).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        // After a failed first page, both the list and the send-data bar stay hidden.
        assertEquals(View.GONE, main.findViewById(R.id.lvList).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llSendData).getVisibility());
    }

    @Test
    public void thermometerReadingOfALaterPageJoinsTheRowOfItsDay() throws Exception {
        thermometer(0, 8, 36.5, "celsius");
        MainActivity main = openRecords(5);
        ListView list = (ListView) main.findViewById(R.id.thermometerRecords_lvList);
        waitFor(() -> list.getAdapter() != null);
        // Built but never stored: the reading is handed straight to the adapter, as a following
        // page would be. It is dated today at 21:00, the same day as the row already shown.
        DGThermometerRecord later = new DGThermometerRecord();
        later.setTemperature(38.0);
        later.setTemperatureUnit("celsius");
        later.setDate(at(0, 21).getTimeInMillis());
        ((ThermometerRecordListAdapter) list.getAdapter()).addToList(Arrays.asList(later));
        // Still one row: the reading joins today's row and widens its range to 36.50–38.00 °C.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("36.50 °C", text(list.getAdapter(), 0, R.id.babytemp_txtMinTemp));
        assertEquals("38.00 °C", text(list.getAdapter(), 0, R.id.babytemp_txtMaxTemp));
    }
}
