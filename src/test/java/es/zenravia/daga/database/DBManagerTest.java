/*
 * Tests DBManager on a fresh database handle per test, built on the Robolectric application and
 * closed after each test. Small helpers build a user, exact March 2024 timestamps, Calendar
 * wrappers and stored thermometer readings. The tests cover a user's round trip with settings,
 * contacts, professional and subusers. They also cover paged and date-range reads of records,
 * filtering by send status, reuse of a device by address, and the max/min weight summary over a
 * range.
 */
package es.zenravia.daga.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.adapter.helpers.DGWeightScaleRecordsRow;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGDevice;
import es.zenravia.daga.model.DGProfessional;
import es.zenravia.daga.model.DGSetting;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    private DBManager db;

    @Before
    public void setUp() {
        db = new DBManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static DGUser user(String token, String nick) {
        DGUser u = new DGUser();
        u.setToken(token);
        u.setNickName(nick);
        u.setName("Ana");
        u.setSurname("Gil");
        // An epoch-millisecond value; it comes back through getBirthDate, so this field holds the
        // birth timestamp.
        u.setAge(631152000000L);
        u.setCms(170);
        u.setKg(61.5);
        return u;
    }

    /** Day d of March 2024 at the given hour, local time. */
    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        // Clearing zeroes seconds and milliseconds, so two calls with the same day and hour give
        // equal values; the replacement of an existing reading depends on that equality.
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, 0);
        return c.getTimeInMillis();
    }

    private static Calendar cal(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    private DGRecord addThermometer(String token, long date, double temperature, int status) {
        DGThermometerRecord r = new DGThermometerRecord();
        r.setUser(token);
        r.setDate(date);
        r.setTemperature(temperature);
        r.setTemperatureUnit("celsius");
        r.setStatus(status);
        // A positive return marks a successful insert, so a failed insert stops the test here
        // rather than in a later assertion.
        assertTrue(db.addRecord(r) > 0);
        return r;
    }

    @Test
    public void userRoundTripWithSettingsContactsProfessionalAndSubusers() {
        DGUser main = user("tok-main", "ana@example.com");
        main.getSettingList().addOrUpdateSettings(Arrays.asList(
                new DGSetting("tok-main", 1, "maxDays", "7"), new DGSetting("tok-main", 1, "sendAll", "true")));
        main.addContacts(new ArrayList<>(Arrays.asList(new DGContact("Luis", "luis@example.com", "tok-main", 1))));
        DGProfessional pro = new DGProfessional();
        pro.setId(4);
        pro.setName("Eva");
        pro.setCity("Soria");
        main.setProfessional(pro);
        // A subuser with no nickname, stored together with the main user.
        main.setUsers(new ArrayList<>(Arrays.asList(user("tok-sub", null))));
        // addUser hands back the user with its database id set.
        assertTrue(db.addUser(main).getId() > 0);

        DGUser read = db.getUserByNickName("ana@example.com");
        assertEquals(main.getId(), read.getId());
        assertEquals(631152000000L, read.getBirthDate());
        assertEquals(61.5, read.getKg(), 0);
        assertEquals(7, read.getSettingList().getIntSetting("maxDays").intValue());
        assertTrue(read.getSettingList().getBooleanSetting("sendAll"));
        assertEquals("luis@example.com", read.getContactsForDevice(1).get(0).getEmail());
        assertEquals(4, read.getProfessional().getId());
        assertEquals("Soria", read.getProfessional().getCity());
        assertEquals("tok-sub", read.getUsers().get(0).getToken());
        assertEquals(1, db.readSubusers("tok-main").size());
        // An unknown nickname yields null, not an empty user.
        assertNull(db.getUserByNickName("nobody@example.com"));

        // Saving one device's settings and contacts merges keys and replaces that device's contacts.
        DGSettingList subset = read.getSettingList().getSubsetForDevice(1);
        subset.setSettingValue("tok-main", 1, "maxDays", "3");
        // The empty list removes every contact saved for device 1.
        assertTrue(db.updateUserSettingsAndContacts(subset, new ArrayList<DGContact>(), 1, "tok-main"));
        DGUser again = db.getUserByToken("tok-main");
        assertEquals(3, again.getSettingList().getIntSetting("maxDays").intValue());
        assertTrue(again.getSettingList().getBooleanSetting("sendAll"));
        assertTrue(again.getContactsForDevice(1).isEmpty());

        assertTrue(db.addSubuser("tok-main", user("tok-sub2", null)) > 0);
        // Deleting the first subuser leaves only the one just added, checked by both token and
        // count below.
        assertTrue(db.deleteUser(db.getUserByToken("tok-sub")));
        assertEquals("tok-sub2", db.readSubusers("tok-main").get(0).getToken());
        assertEquals(1, db.readSubusers("tok-main").size());
    }

    @Test
    public void recordsArePagedNewestFirstAndReadByDays() {
        // Four readings for "t" on days 1, 1, 2 and 3, plus one for another user that none of the
        // reads below may return.
        addThermometer("t", at(1, 9), 36.1, 0);
        addThermometer("t", at(1, 20), 36.2, 0);
        addThermometer("t", at(2, 8), 36.3, 0);
        addThermometer("t", at(3, 0), 36.4, 0);
        addThermometer("other", at(3, 12), 39.0, 0);
        // Same user, type and date: replaces the stored reading.
        addThermometer("t", at(2, 8), 37.3, 0);

        // Sorted newest first, "t" holds [day 3 00:00, day 2 08:00 at 37.3, day 1 20:00, day 1
        // 09:00]. Skipping 1 and taking 2 gives the day 2 and day 1 20:00 readings checked below.
        List page = db.readRecordsFromUserPaginated("t", 5, 2, 1);
        assertEquals(2, page.size());
        assertEquals(37.3, ((DGThermometerRecord) page.get(0)).getTemperature(), 0);
        assertEquals(at(1, 20), ((DGRecord) page.get(1)).getDate());

        // The two day-1 readings collapse into one date, so three distinct days come back newest
        // first as dd-MM-yyyy.
        assertEquals(Arrays.asList("03-03-2024", "02-03-2024", "01-03-2024"), db.readDatesFromUserPaginated("t", 5, 10, 0));
        // The offset counts dates, not records: skipping two dates leaves only 1 March.
        assertEquals(Arrays.asList("01-03-2024"), db.readDatesFromUserPaginated("t", 5, 10, 2));

        // From inclusive, to exclusive: day 3 starts exactly at the upper bound.
        ArrayList<DGThermometerRecord> days12 = (ArrayList<DGThermometerRecord>) db.readRecordsFromUserBetweenDates("t", 5, cal(at(1, 0)), cal(at(3, 0)));
        // The two day-1 readings and the day-2 reading fall in range; the day-3 midnight reading
        // sits on the excluded bound.
        assertEquals(3, days12.size());
        assertEquals(at(2, 8), days12.get(0).getDate());
        // Type 2 has no rows here, so the same range returns an empty list.
        assertTrue(db.readRecordsFromUserBetweenDates("t", 2, cal(at(1, 0)), cal(at(4, 0))).isEmpty());
    }

    @Test
    public void pendingRecordsDisappearOnceMarkedSent() {
        DGRecord sent = addThermometer("t", at(5, 10), 36.5, 1);
        DGRecord pending = addThermometer("t", at(5, 11), 36.6, 0);
        // Status 0 selects only the unsent reading of type 5.
        List unsent = db.readRecordsWithStatus(5, 0);
        assertEquals(1, unsent.size());
        assertEquals(pending.getId(), ((DGRecord) unsent.get(0)).getId());

        pending.setStatus(1);
        pending.setIdServer(77);
        // updateRecord persists both the new status and the server id.
        db.updateRecord(pending);
        assertTrue(db.readRecordsWithStatus(5, 0).isEmpty());
        // Status-1 results come back oldest first here: index 0 is the 10:00 reading and index 1
        // the 11:00 one.
        assertEquals(77, ((DGRecord) db.readRecordsWithStatus(5, 1).get(1)).getIdServer().intValue());
        assertEquals(sent.getId(), ((DGRecord) db.readRecordsWithStatus(5, 1).get(0)).getId());
    }

    @Test
    public void addDeviceFindsTheStoredAddress() {
        DGDevice first = new DGDevice();
        first.setUuid("AA:BB:CC:DD:EE:FF");
        first.setName("AT-500");
        first.setType(2);
        int id = db.addDevice(first).getId();
        DGDevice again = new DGDevice();
        again.setUuid("AA:BB:CC:DD:EE:FF");
        // No name is set; matching on the address alone is enough to return the stored id.
        again.setType(2);
        assertEquals(id, db.addDevice(again).getId());
        DGDevice other = new DGDevice();
        other.setUuid("11:22:33:44:55:66");
        assertTrue(db.addDevice(other).getId() != id);
    }

    @Test
    public void maxMinWeightCoversOnlyTheRange() {
        DGUser u = user("w", "w@example.com");
        DagaApplication.getInstance().setActualUser(u);
        // Each pair is {day, kg}. The day-3 weighing has zero kg, and day 9 at 08:00 lies past the
        // range end of day 9 at 00:00.
        for (double[] m : new double[][]{{1, 70.0}, {2, 68.5}, {3, 0}, {9, 90}}) {
            DGWeightScaleRecord r = new DGWeightScaleRecord();
            r.setUser("w");
            r.setDate(at((int) m[0], 8));
            r.setWeightKg(m[1]);
            db.addRecord(r);
        }
        DGWeightScaleRecordsRow row = db.getMaxMinWeightBetweenDates("w", at(1, 0), at(9, 0));
        // Days 1, 2 and 3 are listed, including the zero-kg weighing.
        assertEquals(3, row.getRecords().size());
        // The minimum is 68.5, not 0, so a zero weight is listed but left out of the min.
        assertEquals(68.5, row.getMinWeight(), 0);
        assertEquals(70.0, row.getMaxWeight(), 0);
        // An empty range reports -1 as its minimum.
        assertEquals(-1.0, db.getMaxMinWeightBetweenDates("w", at(20, 0), at(21, 0)).getMinWeight(), 0);
    }

    @Test
    public void maxMinWeightSkipsAMissingFatAndNeedsNoCurrentUser() {
        DagaApplication.getInstance().setActualUser(null);
        double[] fats = {20, -1, 25}; // the middle weighing carried no body composition
        for (int i = 0; i < fats.length; i++) {
            DGWeightScaleRecord r = new DGWeightScaleRecord();
            r.setUser("w");
            r.setDate(at(i + 1, 8));
            r.setWeightKg(70);
            r.setFatPercentage(fats[i]);
            db.addRecord(r);
        }
        DGWeightScaleRecordsRow row = db.getMaxMinWeightBetweenDates("w", at(1, 0), at(9, 0));
        // The minimum fat is 20, not -1, so the missing value is skipped when computing the fat
        // range.
        assertEquals(20, row.getMinFat(), 0);
        assertEquals(25, row.getMaxFat(), 0);
    }
}
