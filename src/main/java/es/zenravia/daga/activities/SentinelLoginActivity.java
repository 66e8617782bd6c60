/*
 * Logs a user in with mail and password, then brings the local database and the app state in line
 * with the account the server returned. A tap on the login button validates the form, copies the
 * values into user and pwd, and starts TaskLogin on a background executor. On success, the task
 * hands the returned user to performLogin, which inserts or updates that user locally, stores the
 * credentials, starts a record update and opens MainActivity. The background flag is passed
 * through the whole chain. With it, the view is not locked, preferences are not cleared and no
 * error toast or navigation happens.
 */
package es.zenravia.daga.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

public class SentinelLoginActivity extends BaseAppCompatActivity {

	// UI
	protected LinearLayout llLogIn;
	private View mProgressView;
	private View focusView;
	protected EditText edtMail, edtPassword;

	// Server
	public String user, pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_sentinel);

		initComponents();
		initFonts();
		initListeners();
		initGUI();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored unless the progress bar is GONE, so a running login cannot be left
		// halfway.
		if (mProgressView.getVisibility() == View.GONE) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void initComponents() {
		edtMail = (EditText) findViewById(R.id.edtSentinelMail);
		edtPassword = (EditText) findViewById(R.id.edtSentinelPassword);
		llLogIn = (LinearLayout) findViewById(R.id.llSentinelLogIn);
		mProgressView = findViewById(R.id.progressBar);
	}

	@Override
	protected void initFonts() {
		Typeface defaultTypeFace = FontCache.get("fonts/MyriadPro-Regular.otf",
				getApplicationContext());
		edtMail.setTypeface(defaultTypeFace);
		edtPassword.setTypeface(defaultTypeFace);
		((TextView) findViewById(R.id.txtSentinelLogin))
				.setTypeface(defaultTypeFace);
	}

	@Override
	protected void initListeners() {
		llLogIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mProgressView.getVisibility() == View.GONE)
					attemptLogin();
			}
		});

		TextView txtCancel = (TextView) findViewById(R.id.txtSentinelCancel);
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void initGUI() {
		edtMail.setVisibility(View.VISIBLE);
	}

	private void attemptLogin() {
		// Reset errors.
		edtMail.setError(null);
		edtPassword.setError(null);

		// Store values at the time of the login attempt.
		String mail = edtMail.getText().toString();
		String password = edtPassword.getText().toString();

		boolean cancel = false;
		focusView = null;
		// Check if password is valid.
		if (TextUtils.isEmpty(password)) {
			edtPassword.setError(getString(R.string.error_field_required));
			focusView = edtPassword;
			cancel = true;
		}

		// Accepted passwords are 2 to 19 characters long; "a" and a 20-character password both
		// fail. An empty password also fails here, and this message replaces the required-field
		// one.
		if (password.length() <= 1 || password.length() >= 20) {
			edtPassword.setError(getString(R.string.error_password_wrong_size));
			focusView = edtPassword;
			cancel = true;
		}
		// Check if mail is valid
		if (TextUtils.isEmpty(mail)) {
			edtMail.setError(getString(R.string.error_field_required));
			focusView = edtMail;
			cancel = true;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
			edtMail.setError(getString(R.string.error_invalid_email));
			focusView = edtMail;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			user = edtMail.getText().toString();
			pwd = edtPassword.getText().toString();

			execLogin(false);
		}
	}

	protected void execLogin(boolean background) {
		TaskLogin taskLogin = new TaskLogin(background);
		// On API 11 and above, the task runs on the thread pool executor; older versions use plain
		// execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			taskLogin.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			taskLogin.execute((Void) null);
		}
	}

	/**
	 * The local user is matched by nickname. If none exists, the server user is inserted.
	 * Otherwise the server user takes the local id and its settings are written back to the
	 * database. A failed lookup or exception stops a foreground login with a toast and an unlocked
	 * form, but a background login still continues to store the credentials below.
	 */
	protected void performLogin(DGUser requestedUser, boolean background) {
		DBManager dbManager = DagaApplication.getInstance().getDbManager();
		try {
			dbManager.readUsers();

			DGUser actualUser = dbManager.getUserByNickName(requestedUser
					.getNickName());

			if (actualUser == null) {
				actualUser = dbManager.addUser(requestedUser);
			} else {
				requestedUser.setId(actualUser.getId());
				requestedUser = DagaApplication.getInstance()
						.updateUserSettingsInDB(requestedUser);
				actualUser = requestedUser;
			}

			if (actualUser != null) {
				DagaApplication.getInstance().setUserData(actualUser);
				DagaApplication.getInstance().setActualUser(actualUser);
			} else {
				if (!background) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.error_login),
							Toast.LENGTH_SHORT).show();
					lockView(false);
					return;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!background) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.error_login),
						Toast.LENGTH_SHORT).show();
				lockView(false);
				return;
			}
		}
		// The stored credentials come from the edit fields, not from the user and pwd fields.
		PreferenceUtil.setUserMail(getApplicationContext(), edtMail.getText()
				.toString());
		PreferenceUtil.setUserPwd(getApplicationContext(), edtPassword
				.getText().toString());

		DagaApplication.getInstance().execUpdateRecords();

		// In the foreground, MainActivity is started and the requested user is set as the actual
		// user again before this screen finishes.
		if (!background) {
			Intent homeIntent = new Intent(SentinelLoginActivity.this,
					MainActivity.class);
			startActivity(homeIntent);
			DagaApplication.getInstance().setActualUser(requestedUser);
			finish();
		}
	}

	/**
	 * Locks or unlocks the form together with the progress display, keeping the progress state and
	 * the enabled state of the inputs in step.
	 */
	public void lockView(boolean lock) {
		showProgress(lock);
		edtMail.setEnabled(!lock);
		edtPassword.setEnabled(!lock);
		findViewById(R.id.llRegister).setEnabled(!lock);
		llLogIn.setEnabled(!lock);
	}

	private class TaskLogin extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {
		private boolean isBackground = false;

		/**
		 * Defaults to a foreground login.
		 */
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
			if (!isBackground)
				lockView(true);
		}

		@Override
		protected DGObjectResponse doInBackground(Void... params) {
			// Starts as ERROR_SERVER, so an exception during the call still yields a failure
			// result instead of null.
			DGObjectResponse result = new DGObjectResponse(AppConstants.ERROR_SERVER, null);
			try {
				if (!isBackground) {
					// A foreground login wipes every stored preference before calling the server.
					PreferenceUtil.clearAll();
				}

				// Users flagged by Utils.isDkvUser log in with the stored DKV user; everyone else
				// uses the mail and password from the form.
				result = Utils.isDkvUser() ? RESTManager
						.loginDKV(PreferenceUtil.getPrefDkvUser())
						: RESTManager.wsLogin(user, pwd);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(DGObjectResponse result) {
			// A non-negative error code means success, and the response object is then expected to
			// be a DGUser.
			if (result.getError() >= 0) {
				DGUser user = (DGUser) result.getObject();
				performLogin(user, isBackground);
			} else {
				if (!isBackground) {
					lockView(false);
					try {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.error_login),
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
