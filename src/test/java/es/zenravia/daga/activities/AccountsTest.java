package es.zenravia.daga.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorForgetActivity;
import es.zenravia.daga.activities.base.BaseFlavorSplashActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.StandIn;
import es.zenravia.daga.restserver.RestServer;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.service.base.BaseFlavorMapperManager;
import es.zenravia.daga.utils.PreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account screens (issue 3) against the REST stand-in, each job from its screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Ana's credentials, registered in setUp and typed into the login screen by most tests.
     */
    private static final String MAIL = "ana@example.com", PWD = "secret1";

    /** The screens' AsyncTasks, run once their progress animation has had its time (see waitFor). */
    private static final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private RestServer server;
    private DagaApplication app;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = DagaApplication.getInstance();
        // The queue is static and outlives a test, so it is emptied before the executor is
        // redirected; otherwise a task left from an earlier test could be released against this
        // test's server.
        tasks.clear();
        // From here on an AsyncTask's background work is only added to the queue, so no screen
        // request reaches the server before waitFor releases it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Registration goes straight through RESTManager rather than the register screen, so the
        // account exists on the server while the phone holds no user; the answer's object is the
        // new DGUser with its token.
        token = ((DGUser) RESTManager.wsRegister(MAIL, PWD, "Ana", "Gil", 631152000000L, false, 165, 60).getObject()).getToken();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginStoresTheUserUploadsPendingRecordsAndOpensMain() throws Exception {
        // The record is stored before the login with no status set by the test, so the upload that
        // follows the login finds it waiting.
        DGRecord pending = record(token);
        db().addRecord(pending);

        LoginActivity login = login(MAIL, PWD);

        // A login must leave the user in three places: the database row found by the mail, the
        // application's user data, and the mail and password preferences.
        DGUser stored = db().getUserByNickName(MAIL);
        assertEquals(token, stored.getToken());
        assertEquals("Ana", stored.getName());
        assertEquals(token, app.getUserData().getToken());
        assertEquals(MAIL, PreferenceUtil.getUserMail(app));
        assertEquals(PWD, PreferenceUtil.getUserPwd(app));
        assertTrue(login.isFinishing());
        // execUpdateRecords sent the record waiting in the database
        waitFor(() -> server.measurements(token).size() == 1);
        // Once the server holds the measurement, the database copy must also have moved to the
        // sent status, so it is not uploaded again.
        waitFor(() -> db().readRecordsWithStatus(1, AppConstants.STATUS_SENT_TO_DAGA).size() == 1);
    }

    @Test
    public void loginStoresTheRecordsKeptOnTheServerThatThePhoneDoesNotHold() throws Exception {
        // Two records one day apart (86 400 000 ms) go straight to the server, so before the login
        // only the server holds them.
        for (long date : new long[]{1700000000000L, 1700086400000L}) {
            DGRecord kept = record(token);
            kept.setDate(date);
            RESTManager.sendRecord(kept);
        }
        // held has the same date as the first server record but a changed systolic value, so the
        // test can tell which copy survives the login.
        DGTensiometerRecord held = (DGTensiometerRecord) record(token); // changed on the phone since it was sent
        held.setSystolic(135);
        held.setStatus(AppConstants.STATUS_SENT_TO_DAGA);
        db().addRecord(held);
        login(MAIL, PWD);
        // Two rows, not three: the server record that shares held's date is not added beside it,
        // and only the other day's record is downloaded.
        waitFor(() -> db().readRecordsFromUserPaginated(token, 1, 10, 0).size() == 2);
        // The read gives the downloaded later-day record, with record's default systolic 121,
        // first and the phone's own copy, still 135, second.
        assertEquals(121, ((DGTensiometerRecord) db().readRecordsFromUserPaginated(token, 1, 10, 0).get(0)).getSystolic());
        assertEquals(135, ((DGTensiometerRecord) db().readRecordsFromUserPaginated(token, 1, 10, 0).get(1)).getSystolic());
        assertTrue(db().readRecordsWithStatus(1, AppConstants.STATUS_NOT_SENT).isEmpty()); // not sent back
    }

    @Test
    public void badMailOrWrongPasswordStaysOnTheLogin() throws Exception {
        // "ana@" is refused by the screen's own mail check before any request, so the error is set
        // at once and no wait is needed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtUserMail, "ana@");
        type(login, R.id.edtPassword, PWD);
        login.findViewById(R.id.llLogIn).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.edtUserMail)).getError());

        type(login, R.id.edtUserMail, MAIL);
        type(login, R.id.edtPassword, "wrong1");
        login.findViewById(R.id.llLogIn).performClick();
        // The wrong password does reach the server; waitFor releases the login task and waits for
        // its failure toast.
        waitFor(() -> login.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // The login button is enabled again after the failure, so the user can try once more.
        assertTrue(login.findViewById(R.id.llLogIn).isEnabled());
        // Nothing about a failed login is kept locally.
        assertNull(db().getUserByNickName(MAIL));
    }

    @Test
    public void rememberedLoginGoesStraightToMainWhateverTheMailsCapitals() throws Exception {
        // The login succeeds with the mail typed in mixed capitals, although the account was
        // registered in lower case.
        login("Ana@Example.COM", PWD);
        app.onCreate(); // next start of the process: the stored user is loaded again
        assertEquals(token, app.getUserData().getToken());

        // As in the cold-start test, the splash gets its delay and the handler thread is drained,
        // but with a stored user it must start the main screen.
        Robolectric.buildActivity(BaseFlavorSplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        shadowOf(app.getHandlerThread().getLooper()).idle();
        assertStarted(MainActivity.class);

        // Opening the login screen directly also forwards to the main screen, and its mail field
        // shows the mail exactly as it was typed at the login.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertStarted(MainActivity.class);
        assertEquals("Ana@Example.COM", ((EditText) login.findViewById(R.id.edtUserMail)).getText().toString());
        assertEquals(token, app.getActualUser().getToken());
    }

    @Test
    public void registerReturnsToTheLoginAndTheNewAccountLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register button only starts RegisterActivity; Robolectric does not launch started
        // activities, so the test builds it from the started intent.
        login.findViewById(R.id.llRegister).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, assertStarted(RegisterActivity.class)).setup().get();
        type(register, R.id.register_edtMail, "eva@example.com");
        type(register, R.id.register_edtPassword, "pass22");
        type(register, R.id.register_edtPasswordRepeat, "pass22");
        type(register, R.id.register_edtName, "Eva");
        type(register, R.id.register_edtSurname, "Ruiz");
        type(register, R.id.register_edtHeight, "172");
        // A non-numeric weight is typed first, so that the form's value check can be seen to block
        // the request.
        type(register, R.id.register_edtWeight, "setenta");
        register.findViewById(R.id.register_txtBirthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero.
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's queued click handling, so the chosen birth date reaches the form
        // before the register button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        register.findViewById(R.id.register_btnRegister).performClick();
        assertEquals(register.getString(R.string.error_invalid_value), ((EditText) register.findViewById(R.id.register_edtWeight)).getError());
        type(register, R.id.register_edtWeight, "58,5");
        register.findViewById(R.id.register_btnRegister).performClick();

        // On success the form returns to the login and passes the mail and password as extras.
        Intent back = waitStarted(LoginActivity.class);
        assertEquals("eva@example.com", back.getStringExtra("mail"));
        assertEquals("pass22", back.getStringExtra("password"));
        RestServer.Account eva = server.account("eva@example.com");
        assertEquals("Ruiz", eva.surname);
        assertEquals(58.5, eva.weight, 0.01);

        // Login is clicked without typing anything, so the fields must have been filled from the
        // extras; the stored token must then equal the one the server gave Eva.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        again.findViewById(R.id.llLogIn).performClick();
        waitStarted(MainActivity.class);
        assertEquals(eva.token, db().getUserByNickName("eva@example.com").getToken());
    }

    @Test
    public void forgottenPasswordIsMailedAndABadAddressRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.llForget).performClick();
        BaseFlavorForgetActivity forget = Robolectric.buildActivity(BaseFlavorForgetActivity.class,
                assertStarted(BaseFlavorForgetActivity.class)).setup().get();
        // A mail without "@" is refused on the screen, before any request is made.
        type(forget, R.id.edtUserMail, "ana.example.com");
        forget.findViewById(R.id.llForget).performClick();
        assertEquals(forget.getString(R.string.error_invalid_email), ((EditText) forget.findViewById(R.id.edtUserMail)).getError());

        type(forget, R.id.edtUserMail, "nobody@example.com");
        forget.findViewById(R.id.llForget).performClick();
        waitFor(() -> forget.getString(R.string.error_recovery_pwd).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.outbox().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        type(forget, R.id.edtUserMail, MAIL);
        forget.findViewById(R.id.llForget).performClick();
        waitStarted(LoginActivity.class);
        assertEquals(forget.getString(R.string.recovery_pwd_ok), ShadowToast.getTextOfLatestToast());
        String newPwd = server.account(MAIL).password;
        assertNotEquals(PWD, newPwd);
        assertEquals(1, server.outbox().size());
        assertEquals(MAIL, server.outbox().get(0).to);
        assertTrue(server.outbox().get(0).body.contains(newPwd));
        login(MAIL, newPwd);
    }

    @Test
    public void changedPasswordWorksAtTheNextLoginAndMismatchIsRefused() throws Exception {
        login(MAIL, PWD);
        // Opened after a login, because the update applies to the logged-in user.
        UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
        type(update, R.id.edtPassword, "newpass");
        // "newpas" differs from "newpass", so the repeat field gets the mismatch error and the
        // server keeps the old password.
        type(update, R.id.edtPasswordRepeat, "newpas");
        update.findViewById(R.id.txtUpdate).performClick();
        assertEquals(update.getString(R.string.error_different_password), ((EditText) update.findViewById(R.id.edtPasswordRepeat)).getError());
        assertEquals(PWD, server.account(MAIL).password);

        type(update, R.id.edtPasswordRepeat, "newpass");
        update.findViewById(R.id.txtUpdate).performClick();
        waitFor(update::isFinishing);
        assertEquals("newpass", server.account(MAIL).password);
        // The new password also replaces the stored one, so a remembered login keeps working.
        assertEquals("newpass", PreferenceUtil.getUserPwd(app));
        login(MAIL, "newpass");
    }

    @Test
    public void sentinelLoginOpensMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The sentinel entry must be shown on the login screen in this build before it can be
        // clicked.
        assertEquals(View.VISIBLE, login.findViewById(R.id.llSentinel).getVisibility());
        login.findViewById(R.id.txtLoginSentinel).performClick();
        SentinelLoginActivity sentinel = Robolectric.buildActivity(SentinelLoginActivity.class,
                assertStarted(SentinelLoginActivity.class)).setup().get();
        type(sentinel, R.id.edtSentinelMail, MAIL);
        type(sentinel, R.id.edtSentinelPassword, PWD);
        sentinel.findViewById(R.id.llSentinelLogIn).performClick();
        waitStarted(MainActivity.class);
        assertEquals(token, db().getUserByNickName(MAIL).getToken());
        assertEquals(MAIL, PreferenceUtil.getUserMail(app));
    }

    @Test
    public void companyLoginKeepsTheTokensAndRenewsThemWhenExpired() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtLoginCompany).performClick();
        LoginCompanyActivity company = Robolectric.buildActivity(LoginCompanyActivity.class,
                assertStarted(LoginCompanyActivity.class)).setup().get();
        // Only a user id is typed; the company screen returns to the login with it as the userId
        // extra, and the login screen then carries on to the main screen without a click.
        type(company, R.id.loginCompany_edtUserId, "DKV-77");
        company.findViewById(R.id.loginCompany_btnLogin).performClick();
        Intent back = assertStarted(LoginActivity.class);
        assertEquals("DKV-77", back.getStringExtra("userId"));
        Robolectric.buildActivity(LoginActivity.class, back).setup();
        waitStarted(MainActivity.class);

        DGUser dkv = db().getUserByToken(PreferenceUtil.getToken());
        assertEquals("DKV-77", dkv.getNickName());
        assertEquals("Marc", dkv.getName()); // the company's profile of DKV-77
        assertEquals("DKV-77", PreferenceUtil.getPrefDkvUser());
        String access = PreferenceUtil.getPrefDkvAccessToken(), refresh = PreferenceUtil.getPrefDkvRefreshToken();
        assertNotNull(access);
        assertNotNull(refresh);
        app.onCreate(); // the next start finds the company user by the kept token
        assertEquals(dkv.getToken(), app.getUserData().getToken());

        server.expireSessions();
        db().addRecord(record(dkv.getToken()));
        app.execUpdateRecords(); // 401, refresh through oauth/token, the upload repeated
        waitFor(() -> server.measurements(dkv.getToken()).size() == 1);
        // Both kept tokens must have been replaced by the renewal.
        assertNotEquals(access, PreferenceUtil.getPrefDkvAccessToken());
        assertNotEquals(refresh, PreferenceUtil.getPrefDkvRefreshToken());
    }

    @Test
    public void unknownCompanyUserIsRefusedAndStaysOnTheLogin() throws Exception {
        // An unknown id arrives straight in the intent, so the login attempt runs on its own; its
        // end is seen when the login button is enabled again.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("userId", "DKV-00")).setup().get();
        waitFor(() -> login.findViewById(R.id.llLogIn).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(PreferenceUtil.getPrefDkvUser());
        // A refused company login leaves no user in the database and no company user in the
        // preferences.
        assertTrue(db().readUsers().isEmpty());
    }

    // helpers

    private LoginActivity login(String mail, String pwd) throws Exception {
        // Logs in through the screen and waits until the main screen is started; that intent is
        // consumed, so callers see only what is started afterwards.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtUserMail, mail);
        type(login, R.id.edtPassword, pwd);
        login.findViewById(R.id.llLogIn).performClick();
        waitStarted(MainActivity.class);
        return login;
    }

    private DBManager db() {
        return app.getDbManager();
    }

    /**
     * A blood pressure record for the given user token with fixed values and date; callers change
     * only what their test needs.
     */
    private static DGRecord record(String token) {
        DGTensiometerRecord record = new DGTensiometerRecord();
        record.setSystolic(121);
        record.setDiastolic(79);
        record.setPulse(66);
        record.setDate(1700000000000L);
        record.setUser(token);
        return record;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Takes, and so removes, the next started intent and checks its target class, so each start is
     * checked once.
     */
    private Intent assertStarted(Class<?> activity) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + activity.getSimpleName(), next);
        assertEquals(activity.getName(), next.getComponent().getClassName());
        return next;
    }

    private Intent waitStarted(Class<?> activity) throws Exception {
        // peek does not consume the intent, so it is still there for assertStarted.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return assertStarted(activity);
    }

    /**
     * Up to 200 rounds, about 10 s of real sleep and 60 s of looper time, before the test fails
     * and reports the latest toast to help tell why.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            // The request is answered after the 200 ms fade-in of the progress bar, as over a network;
            // an answer within the fade makes its cancelled listener show the bar again (showProgress).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Drains the queue onto the real thread pool; tasks queued by this round's own
            // callbacks are released in the next round.
            for (Runnable task; (task = tasks.poll()) != null; ) AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            // The sleep gives the worker threads time; the second idle then runs what they posted
            // back to the main thread before the condition is read.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out; toast " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAnswerWithNullProfessionalUsersAndSettingsGivesTheUser() throws Exception {
        JSONObject user = new JSONObject().put("name", "Ana").put("token", "tok-null").put("height", 165)
                .put("weight", 60).put("birthday", 631152000000L).put("gender", 1)
                .put("professional", JSONObject.NULL).put("users", JSONObject.NULL)
                .put("config", JSONObject.NULL).put("bracelet", JSONObject.NULL);
        // The mapper must accept JSON nulls for the nested objects and still give error 0 with the
        // user and its token.
        DGObjectResponse answer = BaseFlavorMapperManager.getResponseUser(new JSONObject().put("error", 0).put("object", user));
        assertEquals(0, answer.getError());
        assertEquals("tok-null", ((DGUser) answer.getObject()).getToken());
    }

    @Test
    public void sentinelLoginWhoseUserCannotBeStoredStaysOnItsScreen() throws Exception {
        SentinelLoginActivity sentinel = Robolectric.buildActivity(SentinelLoginActivity.class).setup().get();
        type(sentinel, R.id.edtSentinelMail, MAIL);
        type(sentinel, R.id.edtSentinelPassword, PWD);
        // first the store refuses the user, then it cannot be read at all
        for (String failure : new String[]{"CREATE TRIGGER refuse BEFORE INSERT ON users BEGIN SELECT RAISE(ABORT, 'full'); END", "DROP TABLE users"}) {
            // The trigger makes every insert into users abort; the second round drops the table,
            // so the user can no longer be read either.
            db().getWritableDatabase().execSQL(failure);
            // Clears the earlier round's toast, so the wait sees this round's failure and not the
            // last one.
            ShadowToast.reset();
            sentinel.findViewById(R.id.llSentinelLogIn).performClick();
            waitFor(() -> sentinel.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(sentinel.isFinishing());
            // The mail preference stays empty, so nothing of the sentinel user is kept after a
            // failed store.
            assertEquals("", PreferenceUtil.getUserMail(app));
            // The sentinel login button is enabled again after each failure.
            assertTrue(sentinel.findViewById(R.id.llSentinelLogIn).isEnabled());
        }
    }
}
