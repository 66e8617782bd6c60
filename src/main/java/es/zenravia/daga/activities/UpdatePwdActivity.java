/*
 * Lets the logged-in user set a new password. The user enters it twice, the form is checked, and
 * the new value is posted to the server on a background task. A tap on the update text runs
 * attemptUpdate, which starts TaskUpdatePassword only when every check passes. The task locks the
 * form while it runs. On success it saves the new password in preferences and closes the screen;
 * on failure it unlocks the form and shows an error toast.
 */
package es.zenravia.daga.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;

public class UpdatePwdActivity extends BaseAppCompatActivity {

	// UI
	private Activity context;
	private CharSequence mTitle;
	private TextView txtUpdate;
	private View mProgressView, focusView;
	private EditText edtPassword, edtPasswordRepeat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		context = this;
		mTitle = getString(R.string.update_password);

		initComponents();
		initFonts();
		initListeners();
		initGUI();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void initComponents() {
		// mTitle must be set before this call; onCreate does that.
		super.setUpToolbar(mTitle.toString());

		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtPasswordRepeat = (EditText) findViewById(R.id.edtPasswordRepeat);
		txtUpdate = (TextView) findViewById(R.id.txtUpdate);
		mProgressView = findViewById(R.id.progressBar);
	}

	@Override
	protected void initFonts() {
		Typeface defaultTypeFace = FontCache.get("fonts/MyriadPro-Regular.otf",
				getApplicationContext());
		edtPassword.setTypeface(defaultTypeFace);
		edtPasswordRepeat.setTypeface(defaultTypeFace);
		txtUpdate.setTypeface(defaultTypeFace);
		((TextView) findViewById(R.id.txtUpdatePwdTitle))
				.setTypeface(defaultTypeFace);
	}

	@Override
	protected void initListeners() {
		txtUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptUpdate();
			}
		});
	}

	@Override
	protected void initGUI() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Acts only if the view takes focus; the keyboard is briefly requested and then hidden from
	 * that view's window.
	 */
	public void hideSoftKeyboard(View v) {
		if (v.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	private void attemptUpdate() {
		// Reset errors.
		edtPassword.setError(null);
		edtPasswordRepeat.setError(null);

		// Store values at the time of the update attempt.
		String password = edtPassword.getText().toString();
		String passwordRepeat = edtPasswordRepeat.getText().toString();

		boolean cancel = false;
		focusView = null;

		// Check passwordRepeat
		if (TextUtils.isEmpty(passwordRepeat)) {
			edtPasswordRepeat.setError(getString(R.string.error_field_required));
			focusView = edtPasswordRepeat;
			cancel = true;
		}

		// Check password
		if (TextUtils.isEmpty(password)) {
			edtPassword.setError(getString(R.string.error_field_required));
			focusView = edtPassword;
			cancel = true;
		}

		// Check if password size is valid.
		if (password.length() <= 1 || password.length() >= 20) {
			edtPassword.setError(getString(R.string.error_password_wrong_size));
			focusView = edtPassword;
			cancel = true;
		}

		// If passwords are equals
		if (!password.equals(passwordRepeat)) {
			edtPasswordRepeat
					.setError(getString(R.string.error_different_password));
			focusView = edtPasswordRepeat;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt the update and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			execUpdatePassword();
		}
	}

	private void execUpdatePassword() {
		TaskUpdatePassword task = new TaskUpdatePassword();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and above, the task runs on the thread pool executor; older versions use
			// plain execute.
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	public void lockView(boolean lock) {
		showProgress(lock);
		edtPassword.setEnabled(!lock);
		edtPasswordRepeat.setEnabled(!lock);
		txtUpdate.setEnabled(!lock);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// The home button does nothing while the progress bar is showing, but it still
			// consumes the event.
			if (mProgressView.getVisibility() == View.GONE)
				onBackPressed();
			return true;
		}

		return false;
	}

	private class TaskUpdatePassword extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected DGObjectResponse doInBackground(Void... params) {
			// Starts as ERROR_SERVER, so an exception during the post is reported as a failed
			// update.
			DGObjectResponse result = new DGObjectResponse(AppConstants.ERROR_SERVER, null);
			try {
				// Sends the current text of the password field; the repeat field is used only for
				// validation.
				result = RESTManager.wsUpdatePasswordPost(edtPassword.getText()
						.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final DGObjectResponse result) {
			try {
				// A non-negative error code counts as success; only then is the stored password
				// replaced.
				if (result.getError() >= 0) {
					// Update password
					PreferenceUtil.setUserPwd(getApplicationContext(),
							edtPassword.getText().toString());
					Toast.makeText(context, R.string.update_pwd_ok,
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.update_pwd_ko, Toast.LENGTH_SHORT).show();
					lockView(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while handling the result unlocks the form, so the user can try
				// again.
				lockView(false);
			}
		}
	}
}
