/*
 * Checks that a steps record saved locally with status not sent is uploaded once
 * BluetoothLeService runs. The test registers a user through RESTManager against the RestServer
 * started before each test and saves the record. It then starts the service and polls until no
 * record of that kind is still unsent, idling the application's handler thread and the main looper
 * so their queued work runs. Finally it expects exactly one measurement on the server for the
 * user's token, and the local row marked as sent with a server id and its step count.
 */
package es.zenravia.daga.service;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.StandIn;
import es.zenravia.daga.restserver.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records kept while offline reach the backend through the service's periodic job. */
@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest {

    private RestServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped in tearDown, so measurements from one test never
        // show up in another.
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theServiceResendsUnsentBraceletRecords() throws Exception {
        DagaApplication app = DagaApplication.getInstance();
        // Registration is a real request to the test server; the returned object is cast to
        // DGUser, whose token later keys both the record and the server lookup.
        DGUser user = (DGUser) RESTManager.wsRegister("eva@example.com", "secret1", "Eva", "Ruiz", 631152000000L, false, 170, 62).getObject();
        DBManager db = app.getDbManager();
        app.setUserData(db.addUser(user));

        DGStepsRecord steps = new DGStepsRecord();
        steps.setUser(user.getToken());
        steps.setDate(System.currentTimeMillis());
        steps.setSteps(4321);
        steps.setDistance(3.1);
        steps.setCalories(150);
        // A positive result means the row was stored; without it the upload check below would pass
        // or fail for the wrong reason.
        assertTrue(db.addRecord(steps) > 0);

        // Flags 0 and start id 1; the service is created and started, which schedules the periodic
        // upload job.
        ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        try {
            List<Map<String, Object>> sent = server.measurements(user.getToken());
            // At most 200 passes of 50 ms, so about ten seconds, stopping as soon as no unsent
            // record is left.
            for (int i = 0; i < 200 && db.readRecordsWithStatus(2, AppConstants.STATUS_NOT_SENT).size() > 0; i++) {
                Thread.sleep(50);
                // Work posted to the application's handler thread and the main looper only runs
                // when they are idled.
                shadowOf(app.getHandlerThread().getLooper()).idle();
                shadowOf(Looper.getMainLooper()).idle();
                // Read again on each pass so the assertion sees the server's state after the last
                // upload.
                sent = server.measurements(user.getToken());
            }
            // Exactly one: a record sent twice would fail here.
            assertEquals(1, sent.size());
            List stored = db.readRecordsWithStatus(2, AppConstants.STATUS_SENT_TO_DAGA);
            assertEquals(1, stored.size());
            assertNotNull(((DGRecord) stored.get(0)).getIdServer());
            assertEquals(4321, ((DGStepsRecord) stored.get(0)).getSteps());
        } finally {
            // In finally so the service is torn down even when an assertion fails.
            service.destroy();
        }
    }
}
