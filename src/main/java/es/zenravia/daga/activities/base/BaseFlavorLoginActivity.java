/*
 * Drives sign-in for the app. onCreate builds the screen, then either logs in with an incoming
 * userId, restores a stored session from the local database and refreshes it in the background, or
 * prefills the form from the launching intent. A manual login validates the form in attemptLogin,
 * stores the entered values in user and pwd, and runs TaskLogin, which calls the REST service and
 * hands a successful DGUser to performLogin. performLogin merges that user into the local
 * database, publishes it on DagaApplication and saves the form's mail and password to preferences;
 * unless running in background mode, it also opens MainActivity and finishes. While a foreground
 * request runs, lockView shows progress and disables input, and the register, login, forget and
 * back handlers do nothing unless the progress view is GONE.
 */
package es.zenravia.daga.activities.base;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.LoginCompanyActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.RegisterActivity;
import es.zenravia.daga.activities.SentinelLoginActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.TaskHelper;
import es.zenravia.daga.utils.Utils;

public class BaseFlavorLoginActivity extends BaseAppCompatActivity {

    protected EditText edtMail, edtPassword;
    protected LinearLayout llLogIn, llSentinel;
    /**
     * focusView is the field to focus after a failed validation in attemptLogin. mProgressView's
     * visibility is the busy flag that the click and back handlers check.
     */
    private View focusView, mProgressView;
    protected View logoLogin;
    protected CheckBox login_terms_conditions_checkbox;
    protected TextView login_terms_conditions_text, txtLoginCompany, txtLoginSentinel;
    protected LinearLayout login_terms_conditions_container;

    /**
     * Credentials for the next TaskLogin request, set from preferences, intent extras or the form
     * before execLogin runs; doInBackground reads them off the UI thread.
     */
    public String user, pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initComponents();
        initFonts();
        initListeners();
        initGUI();

        // The branches are tried in order, so an incoming userId wins over any stored session, and
        // a stored DKV or mail session wins over mail and password extras.
        if (getIntent().hasExtra("userId")) {
            loginDKV(getIntent().getStringExtra("userId"));
        } else if (PreferenceUtil.getPrefDkvUser() != null && !PreferenceUtil.getPrefDkvUser().isEmpty()) {
            // Stored DKV session: the local user is found by the saved token and published before
            // MainActivity starts. execLogin(true) then refreshes it without locking the form.
            DBManager dbManager = DagaApplication.getInstance().getDbManager();
            try {
                DGUser dbUser = dbManager.getUserByToken(PreferenceUtil.getToken());
                DagaApplication.getInstance().setActualUser(dbUser);
                DagaApplication.getInstance().setUserData(dbUser);

                startActivity(new Intent(getApplicationContext(), MainActivity.class));

                execLogin(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!PreferenceUtil.getUserMail(getApplicationContext()).isEmpty() && !PreferenceUtil.getUserPwd(getApplicationContext()).isEmpty()) {
            user = PreferenceUtil.getUserMail(getApplicationContext());
            pwd = PreferenceUtil.getUserPwd(getApplicationContext());

            // The fields must hold the stored credentials, because after the background login
            // performLogin saves the edtMail and edtPassword text back to preferences.
            edtMail.setText(user);
            edtPassword.setText(pwd);

            DBManager dbManager = DagaApplication.getInstance().getDbManager();
            try {
                DGUser dbUser = dbManager.getUserByNickName(user);
                DagaApplication.getInstance().setActualUser(dbUser);
                DagaApplication.getInstance().setUserData(dbUser);

                startActivity(new Intent(getApplicationContext(), MainActivity.class));

                execLogin(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getIntent().hasExtra("mail") && getIntent().hasExtra("password")) {
            user = getIntent().getStringExtra("mail");
            pwd = getIntent().getStringExtra("password");

            edtMail.setText(user);
            edtPassword.setText(pwd);
        }
    }

    /**
     * Logs in by user id alone, with the view locked during the request. Only a non-negative error
     * code goes on to a foreground performLogin; a negative code just unlocks the form with no
     * message.
     */
    private void loginDKV(final String userID) {
        TaskHelper.execute(new AsyncTask<Void, Void, DGObjectResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                lockView(true);
            }

            @Override
            protected DGObjectResponse doInBackground(Void... voids) {
                return RESTManager.loginDKV(userID);
            }

            @Override
            protected void onPostExecute(DGObjectResponse dgObjectResponse) {

                lockView(false);

                if (dgObjectResponse.getError() >= 0) {
                    DGUser dgUser = (DGUser) dgObjectResponse.getObject();

                    performLogin(dgUser, false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back only works when the progress view is GONE.
        if (mProgressView.getVisibility() == View.GONE)
            super.onBackPressed();
    }

    @Override
    protected void initComponents() {
        edtMail = (EditText) findViewById(R.id.edtUserMail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        llLogIn = (LinearLayout) findViewById(R.id.llLogIn);
        llSentinel = (LinearLayout) findViewById(R.id.llSentinel);
        logoLogin = findViewById(R.id.logo_login);
        mProgressView = findViewById(R.id.progressBar);
        txtLoginCompany = (TextView) findViewById(R.id.txtLoginCompany);
        txtLoginSentinel = (TextView) findViewById(R.id.txtLoginSentinel);
        login_terms_conditions_container = (LinearLayout) findViewById(R.id.login_terms_conditions_container);
        login_terms_conditions_checkbox = (CheckBox) findViewById(R.id.login_terms_conditions_checkbox);
        login_terms_conditions_text = (TextView) findViewById(R.id.login_terms_conditions_text);
    }

    @Override
    protected void initFonts() {
        Typeface fontType = FontCache.get("fonts/MyriadPro-Regular.otf", getApplicationContext());
        edtMail.setTypeface(fontType);
        edtPassword.setTypeface(fontType);
        ((TextView) findViewById(R.id.txtRegister)).setTypeface(fontType);
        ((TextView) findViewById(R.id.txtForget)).setTypeface(fontType);
        ((TextView) findViewById(R.id.txtLogin)).setTypeface(fontType);
        txtLoginCompany.setTypeface(fontType);
        txtLoginSentinel.setTypeface(fontType);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.llRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Register replaces this activity, finishing it with no transition animation, and
                // does nothing unless the progress view is GONE.
                if (mProgressView.getVisibility() == View.GONE) {
                    Intent registerIntent = new Intent(BaseFlavorLoginActivity.this, RegisterActivity.class);
                    startActivity(registerIntent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });
        llLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mProgressView.getVisibility()==View.GONE) {
                    attemptLogin();
                }
            }
        });
        findViewById(R.id.llForget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mProgressView.getVisibility() == View.GONE) {
                    Intent forgetIntent = new Intent(BaseFlavorLoginActivity.this, BaseFlavorForgetActivity.class);
                    BaseFlavorLoginActivity.this.startActivity(forgetIntent);
                    finish();
                    BaseFlavorLoginActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
        txtLoginCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike register and forget, the company and sentinel links open their screen on
                // top of this one, without finishing it or checking the busy state.
                Intent intent = new Intent(BaseFlavorLoginActivity.this, LoginCompanyActivity.class);
                startActivity(intent);
            }
        });
        txtLoginSentinel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BaseFlavorLoginActivity.this, SentinelLoginActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initGUI() {
        edtMail.setVisibility(View.VISIBLE);
        llSentinel.setVisibility(View.GONE);
    }

    private void attemptLogin() {

        // Reset errors.
        edtMail.setError(null);
        edtPassword.setError(null);

        // Store values at the time of the login attempt.
        String email = edtMail.getText().toString();
        String password = edtPassword.getText().toString();

        boolean cancel = false;
        focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            edtPassword.setError(getString(R.string.error_field_required));
            focusView = edtPassword;
            cancel = true;
        }
        // Length must be 2 to 19 characters, so "a" (1) and a 20-character password are rejected.
        // An empty password also fails here, and its required-field error is replaced by the size
        // error.
        if (password.length() <= 1 || password.length() >= 20) {
            edtPassword.setError(getString(R.string.error_password_wrong_size));
            focusView = edtPassword;
            cancel = true;
        }
        // Check for a valid mail address.
        if (TextUtils.isEmpty(email)) {
            edtMail.setError(getString(R.string.error_field_required));
            focusView = edtMail;
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            edtMail.setError(getString(R.string.error_invalid_email));
            focusView = edtMail;
            cancel = true;
        }

        // Mail is checked after password, so when both fail focusView ends on edtMail and only
        // that field gets focus, while both fields still show their errors.
        if (cancel) {
            focusView.requestFocus();
        } else {
            user = edtMail.getText().toString();
            pwd = edtPassword.getText().toString();
            execLogin(false);
        }
    }

    /**
     * With background=true the request runs without locking the form or clearing preferences, and
     * performLogin then stays on this screen. From Honeycomb on, the task runs on the
     * FewlapsAsyncTask pool executor instead of plain execute().
     */
    protected void execLogin(boolean background){
        TaskLogin task = new TaskLogin(background);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
        }
    }

    /**
     * readUsers refreshes the local list before the nickname lookup. A new nickname is inserted
     * with addUser; a known one gets its local id copied in and goes through
     * updateUserSettingsInDB, whose result replaces user.
     */
    protected void performLogin(DGUser user, boolean background) {
        DGUser dbUser;
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        try {
            dbManager.readUsers();
            dbUser = dbManager.getUserByNickName(user.getNickName());

            if(dbUser==null) {
                dbUser = dbManager.addUser(user);
            } else {
                user.setId(dbUser.getId());
                user = DagaApplication.getInstance().updateUserSettingsInDB(user);
                dbUser = user;
            }

            // A null result aborts only a foreground login, with a toast and an unlocked form. In
            // background mode, as with an exception below, execution falls through to saving
            // preferences and updating records.
            if (dbUser != null) {
                DagaApplication.getInstance().setUserData(dbUser);
                DagaApplication.getInstance().setActualUser(dbUser);
            }else if(!background) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_login), Toast.LENGTH_SHORT).show();
                lockView(false);
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (!background) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_login), Toast.LENGTH_SHORT).show();
                lockView(false);
                return;
            }
        }

        // Credentials come from the form text, not from user and pwd, so the form must be filled
        // for stored values to survive. After a foreground TaskLogin has cleared preferences, this
        // stores mail and password again.
        PreferenceUtil.setUserMail(getApplicationContext(), edtMail.getText().toString());
        PreferenceUtil.setUserPwd(getApplicationContext(), edtPassword.getText().toString());

        DagaApplication.getInstance().execUpdateRecords();

        if (!background) {
            startActivity(new Intent(this, MainActivity.class));

            // The actual user is set again to user, which for a known nickname is the object
            // returned by updateUserSettingsInDB.
            DagaApplication.getInstance().setActualUser(user);

            finish();
        }
    }

    /**
     * Busy state: showProgress(lock) plus disabling the mail, password, register and login
     * controls. The forget, company and sentinel links are not disabled.
     */
    public void lockView(boolean lock) {
        showProgress(lock);
        edtMail.setEnabled(!lock);
        edtPassword.setEnabled(!lock);
        findViewById(R.id.llRegister).setEnabled(!lock);
        llLogIn.setEnabled(!lock);
    }

    /**
     * Single login request. isBackground, fixed at construction and false for the no-argument
     * constructor, decides whether the task locks the form, clears preferences, navigates and
     * reports errors.
     */
    private class TaskLogin extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

        private boolean isBackground = false;

        public TaskLogin() {
            super();
        }

        public TaskLogin(boolean isBackground) {
            super();
            this.isBackground = isBackground;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isBackground) {
                lockView(true);
            }
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // Starts as an ERROR_SERVER response with no object, so an exception while clearing or
            // during the request still yields an error response to onPostExecute.
            DGObjectResponse response = new DGObjectResponse(AppConstants.ERROR_SERVER, null);
            try {
                if (!isBackground) {
                    // A foreground login wipes all stored preferences first; background refreshes
                    // keep them.
                    PreferenceUtil.clearAll();
                }

                // The endpoint is chosen here, not by the caller: when Utils.isDkvUser() holds,
                // the DKV login uses the stored DKV user; otherwise the mail login uses user and
                // pwd.
                if (Utils.isDkvUser()) {
                    response = RESTManager.loginDKV(PreferenceUtil.getPrefDkvUser());
                } else {
                    response = RESTManager.wsLogin(user, pwd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(DGObjectResponse response) {
            // Non-negative error codes count as success. On failure a background task stays silent
            // and leaves the form as it was.
            if (response.getError() >= 0) {
                DGUser user = (DGUser) response.getObject();
                performLogin(user, isBackground);
            } else if (!isBackground){
                lockView(false);
                try {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_login), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
