/*
 * Password-recovery screen. It checks the typed email and runs TaskForget, which calls
 * RESTManager.wsForget in the background. While the request runs, lockView shows the progress bar
 * and disables the field and button. The progress bar's visibility doubles as a busy flag: back
 * and submit do nothing unless it is GONE. Success shows a toast and returns to LoginActivity;
 * failure shows an error toast and unlocks the form.
 */
package es.zenravia.daga.activities.base;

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

import es.zenravia.daga.R;
import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.FontCache;

public class BaseFlavorForgetActivity extends BaseAppCompatActivity {
	private EditText edtMail;
	private LinearLayout llForget;
	private View mProgressView;
	
	//string informacion
	private String user;
	
	/**
	 * Field to focus when validation fails; reset on each attempt.
	 */
	private View focusView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the init steps, which call findViewById.
		setContentView(R.layout.activity_forget);
		initComponents();
		initFonts();
		initListeners();
		initGUI();
	}
	
	
	@Override
	public void onBackPressed() {
		// While a request is running, back presses are ignored; otherwise LoginActivity starts and
		// this screen closes with no transition animation.
		if(mProgressView.getVisibility() == View.GONE) {
			startActivity(new Intent(BaseFlavorForgetActivity.this, LoginActivity.class));
			BaseFlavorForgetActivity.this.finish();
			overridePendingTransition(0, 0);
		}
	}
	
	@Override
	protected void initComponents() {
		edtMail = (EditText) findViewById(R.id.edtUserMail);
		
		llForget = (LinearLayout) findViewById(R.id.llForget);
		mProgressView = findViewById(R.id.progressBar);
	}
	
	@Override
	protected void initFonts() {
		// Uses edtMail, so initComponents must have run first.
		Typeface font = FontCache.get("fonts/MyriadPro-Regular.otf", getApplicationContext());
		
		edtMail.setTypeface(font);
		
		((TextView) findViewById(R.id.txtForgetTitle)).setTypeface(font);
		((TextView) findViewById(R.id.txtForget)).setTypeface(font);
	}
	
	@Override
	protected void initListeners() {
		llForget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Blocks a second submit while a request is in flight.
				if (mProgressView.getVisibility() == View.GONE) {
					attemptRecovery();
				}
			}
		});
	}
	
	@Override
	protected void initGUI() {
		edtMail.setVisibility(View.VISIBLE);
	}
	
	private void attemptRecovery() {
		edtMail.setError(null);
		String mail = edtMail.getText().toString();
		
		
		boolean cancel = false;
		focusView = null;
		
		// An empty field fails as required; otherwise the text must match Patterns.EMAIL_ADDRESS,
		// so "name@" fails as invalid.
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
			// There was an error; don't attempt recovery and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Kick off a background task to perform the password recovery.
			
			user = edtMail.getText().toString();
			// The address is stored in user, where doInBackground reads it.
			execRecovery();
		}
	}
	
	private void execRecovery() {
		TaskForget task = new TaskForget();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}
	
	private class TaskForget extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
			
		}
		
		@Override
		protected DGObjectResponse doInBackground(Void... params) {
			// Starts as an ERROR_SERVER response, so an exception from wsForget still returns a
			// response instead of throwing.
			DGObjectResponse toRet = new DGObjectResponse(AppConstants.ERROR_SERVER, null);
			
			try {
				toRet = RESTManager.wsForget(user);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return toRet;
		}
		
		@Override
		protected void onPostExecute(DGObjectResponse response) {
			// An error code of zero or above counts as success; a negative code counts as failure.
			if (response.getError() >= 0) {
				
				//Mensaje de correo de recuperacion enviado
				Toast.makeText(getApplicationContext(), BaseFlavorForgetActivity.this.getResources().getString(R.string.recovery_pwd_ok), Toast.LENGTH_SHORT).show();
				
				
				// Unlocking must come first, since onBackPressed only navigates when the progress
				// view is GONE.
				lockView(false);
				
				onBackPressed();
				
			} else {
				
				lockView(false);
				
				//Mensaje de error en la recuperacion
				try {
					Toast.makeText(getApplicationContext(), BaseFlavorForgetActivity.this.getResources().getString(R.string.error_recovery_pwd), Toast.LENGTH_SHORT).show();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
	}
	
	
	/**
	 * The lock flag shows the progress bar, while its inverse enables or disables the email field
	 * and the recovery button.
	 */
	public void lockView(boolean lock) {
		showProgress(lock);
		
		edtMail.setEnabled(!lock);
		
		llForget.setEnabled(!lock);
	}
}
