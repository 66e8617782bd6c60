/*
 * Shows a form for creating a new sub-user or editing an existing one, with name, surname, birth
 * date, gender, height and weight. onCreate picks the mode from the "token" intent extra: when a
 * stored user is found it fills the form and wires Save and Delete, otherwise it wires Register.
 * attemptCreate and attemptUpdate validate the fields and copy them into a DGUser, then start a
 * background task that calls RESTManager. On success each task writes the change to the local
 * DBManager, rebuilds the main user with its sub-users in DagaApplication, and closes the screen.
 * Click handlers share one gate: they act only while mProgressView is GONE.
 */
package es.zenravia.daga.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Also serves as the birth-date picker's listener, so onDateSet writes the chosen day straight
 * into cal and txtAge.
 */
public class NewUserActivity extends BaseAppCompatActivity implements
		DatePickerDialog.OnDateSetListener {

	private EditText edtUserName;
	private EditText edtUserSurname;
	private EditText edtHeight, edtWeight;
	private TextView txtMale;
	private TextView txtFemale;
	private TextView txtAge, txtSave, txtDelete, txtRegister;
	/**
	 * Holds the birth date. It starts at the current time, is replaced by the stored birth date in
	 * edit mode and by onDateSet, and its millis are what setAge receives.
	 */
	private Calendar cal = Calendar.getInstance();
	private CharSequence mTitle;
	/**
	 * Set as a side effect of checkHeight and checkWeight; only the update path copies these into
	 * user.
	 */
	private int mHeight = 0;
	private double mWeight = 0.0;
	private LinearLayout llBackground, llLogIn, llEdit;

	private View mProgressView;
	/**
	 * Field that gets focus after failed validation; each failing check overwrites it, so the
	 * check that runs last wins.
	 */
	private View focusView = null;
	private String token;
	/**
	 * Built by attemptCreate, then replaced by the object in the server response before it is
	 * stored locally.
	 */
	private DGUser newUser;
	/**
	 * Non-null only in edit mode; initGUI and initListeners branch on it to choose the edit or
	 * create layout and its listeners.
	 */
	private DGUser user;

	/**
	 * Used by the delete task for its toasts.
	 */
	private Activity context;

	@Override
	protected void initFonts() {
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_user);

		context = this;

		// If the lookup throws, the exception is only printed; when user ends up null the form
		// falls back to the create layout and listeners.
		if (getIntent().hasExtra("token")) {
			token = getIntent().getStringExtra("token");
			DBManager dbManager = DagaApplication.getInstance().getDbManager();
			try {
				user = dbManager.getUserByToken(token);
				cal.setTimeInMillis(user.getBirthDate());				
			} catch (Exception e) {
				e.printStackTrace();
			}
			mTitle = getString(R.string.edit_user);
		} else {
			mTitle = getString(R.string.new_user);
		}

		// initComponents must run first: it sets the toolbar from mTitle and binds every view that
		// initGUI and initListeners dereference.
		initComponents();
		initFonts();
		initGUI();
		initListeners();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void initComponents() {
		super.setUpToolbar(mTitle.toString());

		// The shared layout has a password field that this form does not use.
		findViewById(R.id.edtPassword).setVisibility(View.GONE);

		edtUserName = (EditText) findViewById(R.id.edtUserName);

		edtUserSurname = (EditText) findViewById(R.id.edtUserSurname);

		txtAge = (TextView) findViewById(R.id.txtAgeValue);

		edtHeight = (EditText) findViewById(R.id.edtHeight);

		edtWeight = (EditText) findViewById(R.id.edtWeight);

		txtMale = (TextView) findViewById(R.id.txtMale);

		txtFemale = (TextView) findViewById(R.id.txtFemale);

		txtSave = (TextView) findViewById(R.id.txtSave);

		txtDelete = (TextView) findViewById(R.id.txtDelete);

		txtRegister = (TextView) findViewById(R.id.txtRegister);

		llBackground = (LinearLayout) findViewById(R.id.llBackground);

		llLogIn = (LinearLayout) findViewById(R.id.llLogIn);

		llEdit = (LinearLayout) findViewById(R.id.llEdit);

		mProgressView = findViewById(R.id.progressBar);

		// Alternate branding: swaps the background, field drawables and text colours, shows
		// another logo, hides the heart image and recolours the Save button.
		if (Utils.isDkvUser()) {

			llBackground.setBackground(getResources().getDrawable(R.drawable.bg_dkv));

			edtUserName.setBackground(getResources().getDrawable(R.drawable.login_edittext));

			edtUserName.setTextColor(getResources().getColor(android.R.color.white));

			edtUserSurname.setBackground(getResources().getDrawable(R.drawable.login_edittext));

			edtUserSurname.setTextColor(getResources().getColor(android.R.color.white));

			((TextView) findViewById(R.id.txtAge)).setTextColor(getResources()
					.getColor(R.color.fieldUserText));

			((TextView) findViewById(R.id.txtHeight)).setTextColor(getResources()
					.getColor(R.color.fieldUserText));

			((TextView) findViewById(R.id.txtWeight)).setTextColor(getResources()
					.getColor(R.color.fieldUserText));

			((TextView) findViewById(R.id.txtAgeValue)).setTextColor(getResources()
					.getColor(android.R.color.white));

			edtHeight.setTextColor(getResources()
					.getColor(android.R.color.white));

			edtWeight.setTextColor(getResources()
					.getColor(android.R.color.white));

			findViewById(R.id.imgRegisterLogo).setBackground(getResources()
					.getDrawable(R.drawable.logo_dkv));

			ImageView heart = (ImageView) findViewById(R.id.imgHeart);

			// The heart image may be absent from the layout, so it is hidden only when it is
			// found.
			if (heart != null)
			{
				heart.setVisibility(View.GONE);
			}

			txtSave.setBackground(getResources().getDrawable(
					R.drawable.ripple_square_user_green));

			txtSave.setTextColor(getResources().getColor(
					R.color.text_gender_selected));

			setTheme(R.style.AppBaseThemeDKV);
			
			// Window.setStatusBarColor exists only from API 21, hence the version guard.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  
				getWindow().setStatusBarColor(getResources().getColor(R.color.dkv_green));  
			}
		}

	}

	@Override
	protected void initGUI() {
		// Edit mode prefill. For example, 5 March 1990 shows as "05/03/1990", while onDateSet
		// writes "5/3/1990". Either form passes validation, which only checks that the text is not
		// empty.
		if (user != null) {
			edtUserName.setText(user.getName());
			edtUserSurname.setText(user.getSurname());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			String birthDateText = dateFormat.format(new Date(user.getBirthDate()));
			txtAge.setText(birthDateText);
			edtHeight.setText(String.valueOf(user.getCms()));
			// Seeded from the stored user; checkHeight and checkWeight overwrite them again
			// whenever the text parses.
			mHeight = user.getCms();
			edtWeight.setText(String.valueOf(user.getKg()));
			mWeight = user.getKg();

			if (user.isMale()) {
				txtMale.setSelected(true);
			} else {
				txtFemale.setSelected(true);
			}
			llEdit.setVisibility(View.VISIBLE);
			llLogIn.setVisibility(View.GONE);

			// The delete button is hidden when the edited user has the same id as the main account
			// in DagaApplication.
			if (DagaApplication.getInstance().getUserData().getId() == user
					.getId()) {
				txtDelete.setVisibility(View.GONE);
			}

		} else {
			llEdit.setVisibility(View.GONE);
			llLogIn.setVisibility(View.VISIBLE);
			txtRegister.setText(R.string.create);
		}

	}

	@Override
	protected void initListeners() {
		if (user != null) {
			txtSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignored while the progress view is showing, so repeated taps do not start a
					// second request.
					if (mProgressView.getVisibility() == View.GONE)
						attemptUpdate();
				}
			});

			txtDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Asks for confirmation, with the user's name as the dialog title.
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							NewUserActivity.this);
					EditText edtView = new EditText(NewUserActivity.this);
					edtView.setError(null);
					builder.setMessage(R.string.deleting_confirmation);
					builder.setTitle("" + edtUserName.getText().toString());

					// Add the buttons
					builder.setPositiveButton(R.string.delete_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User cancelled the dialog
								}
							});

					// Create the AlertDialog
					final AlertDialog dialog = builder.create();
					dialog.show();

					// getButton returns the button only after show(), so the positive button's
					// handler is replaced here. Its click starts the delete task and then
					// dismisses the dialog itself.
					Button positive = dialog
							.getButton(Dialog.BUTTON_POSITIVE);

					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							execDeleteSubUser();
							dialog.dismiss();

						}
					});
				}
			});
		} else {
			txtRegister.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mProgressView.getVisibility() == View.GONE)
					{
						attemptCreate();
					}
				}
			});
		}

		// Hides the soft keyboard for every text field, then opens the picker at the date
		// currently held in cal.
		txtAge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mProgressView.getVisibility() == View.GONE)
				{
					hideSoftKeyboard(edtHeight);
					hideSoftKeyboard(edtUserName);
					hideSoftKeyboard(edtUserSurname);
					hideSoftKeyboard(edtWeight);
					new DatePickerDialog(NewUserActivity.this, NewUserActivity.this,
							cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH)).show();
				}
			}
		});

		// Male and female act as a two-way toggle through their selected state; attemptCreate and
		// attemptUpdate read it.
		txtMale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mProgressView.getVisibility() == View.GONE)
				{
					txtMale.setSelected(true);
					txtFemale.setSelected(false);
				}
			}
		});

		txtFemale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mProgressView.getVisibility() == View.GONE)
				{
					txtMale.setSelected(false);
					txtFemale.setSelected(true);
				}
			}
		});

	}

	/**
	 * Empty text passes; the required-field check in the attempt methods catches that case.
	 * Accepts 0 to 250 inclusive: "72.5" passes, while "300" or "abc" sets an error and returns
	 * false. mWeight is updated even when the value is out of range.
	 */
	@SuppressWarnings("deprecation")
	private boolean checkWeight() {
		String weightText = edtWeight.getText().toString();
		if (weightText.length() > 0) {
			try {
				mWeight = Double.parseDouble(weightText);

			} catch (Exception e) {
				edtWeight.setError(getString(R.string.error_invalid_value));
				return false;
			}

			if (mWeight > 250 || mWeight < 0) {

				edtWeight.setError(getString(R.string.error_invalid_value));
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rules as checkWeight but parses an int, so "175.5" fails the parse and is flagged as
	 * invalid.
	 */
	private boolean checkHeight() {
		String heightText = edtHeight.getText().toString();
		if (heightText.length() > 0) {
			try {
				mHeight = Integer.parseInt(heightText);
			} catch (Exception e) {
				edtHeight.setError(getString(R.string.error_invalid_value));
				return false;
			}
			if (mHeight > 250 || mHeight < 0) {
				edtHeight.setError(getString(R.string.error_invalid_value));
				return false;
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The picker's month is zero-based. Picking 7 January 2000 gives monthOfYear 0, which
		// shows as "7/1/2000". cal.set leaves the hour and minute fields unchanged.
		txtAge.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
		cal.set(year, monthOfYear, dayOfMonth);
	}

	/**
	 * Acts only if v takes focus. It briefly requests the keyboard for v, then hides it through
	 * v's window token.
	 */
	public void hideSoftKeyboard(View v) {
		if (v.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Clears old errors, then checks fields in a fixed order: height and weight values, required
	 * weight, height, birth date and name. Surname is optional. With an empty name and weight
	 * "abc", checkWeight flags the weight but the name check runs later, so the name field gets
	 * focus.
	 */
	private void attemptUpdate() {
		boolean cancel = false;

		edtUserName.setError(null);
		edtUserSurname.setError(null);
		txtAge.setError(null);
		edtHeight.setError(null);
		edtWeight.setError(null);
		txtFemale.setError(null);

		String surname = edtUserSurname.getText().toString();
		String userName = edtUserName.getText().toString();
		String age = txtAge.getText().toString();

		focusView = null;

		if (!checkHeight()) {
			cancel = true;
			focusView = edtHeight;
		}
		if (!checkWeight()) {
			cancel = true;
			focusView = edtWeight;
		}

		if (TextUtils.isEmpty(edtWeight.getText().toString())) {
			edtWeight.setError(getString(R.string.error_field_required));
			focusView = edtWeight;
			cancel = true;
		}

		if (TextUtils.isEmpty(edtHeight.getText().toString())) {
			edtHeight.setError(getString(R.string.error_field_required));
			focusView = edtHeight;
			cancel = true;
		}

		if (TextUtils.isEmpty(age)) {
			txtAge.setError(getString(R.string.error_field_required));
			focusView = txtAge;
			cancel = true;
		}

		if (TextUtils.isEmpty(userName)) {
			edtUserName.setError(getString(R.string.error_field_required));
			focusView = edtUserName;
			cancel = true;
		}

		// Gender is checked only after every other field has passed; its error is shown on
		// txtFemale.
		if (!cancel && !txtMale.isSelected() && !txtFemale.isSelected()) {
			txtFemale.setError(getString(R.string.error_field_required));
			focusView = txtFemale;
			cancel = true;
		}

		if (cancel) {
			// focusView is not null here, because every branch that sets cancel also sets
			// focusView.
			focusView.requestFocus();
		} else {
			user.setName(userName);
			user.setSurname(surname);
			user.setMale(txtMale.isSelected());
			// Despite the setter's name, it receives the birth date's epoch millis from cal.
			user.setAge(cal.getTimeInMillis());
			user.setCms(mHeight);
			user.setKg(mWeight);
			execUpdateSubUser();
		}
	}

	/**
	 * Same validation as attemptUpdate, but it builds a fresh DGUser and parses the height and
	 * weight text again instead of using mHeight and mWeight.
	 */
	private void attemptCreate() {
		boolean cancel = false;

		edtUserName.setError(null);
		edtUserSurname.setError(null);
		txtAge.setError(null);
		edtHeight.setError(null);
		edtWeight.setError(null);
		txtFemale.setError(null);

		String surname = edtUserSurname.getText().toString();
		String userName = edtUserName.getText().toString();
		String age = txtAge.getText().toString();

		focusView = null;

		if (!checkHeight()) {
			cancel = true;
			focusView = edtHeight;
		}
		if (!checkWeight()) {
			cancel = true;
			focusView = edtWeight;
		}

		if (TextUtils.isEmpty(edtWeight.getText().toString())) {
			edtWeight.setError(getString(R.string.error_field_required));
			focusView = edtWeight;
			cancel = true;
		}

		if (TextUtils.isEmpty(edtHeight.getText().toString())) {
			edtHeight.setError(getString(R.string.error_field_required));
			focusView = edtHeight;
			cancel = true;
		}

		if (TextUtils.isEmpty(age)) {
			txtAge.setError(getString(R.string.error_field_required));
			focusView = txtAge;
			cancel = true;
		}

		if (TextUtils.isEmpty(userName)) {
			edtUserName.setError(getString(R.string.error_field_required));
			focusView = edtUserName;
			cancel = true;
		}

		if (!cancel && !txtMale.isSelected() && !txtFemale.isSelected()) {
			txtFemale.setError(getString(R.string.error_field_required));
			focusView = txtFemale;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			newUser = new DGUser();
			newUser.setName(userName);
			newUser.setSurname(surname);
			newUser.setMale(txtMale.isSelected());
			newUser.setAge(cal.getTimeInMillis());
			// Cannot throw here: the text is non-empty and has already passed checkHeight and
			// checkWeight.
			newUser.setCms(Integer.parseInt(edtHeight.getText().toString()));
			newUser.setKg(Double.parseDouble(edtWeight.getText().toString()));
			execCreateSubUser();
		}
	}

	/**
	 * On API 11 and later the task runs on FewlapsAsyncTask.THREAD_POOL_EXECUTOR; otherwise plain
	 * execute is used. The two exec methods below follow the same pattern.
	 */
	private void execCreateSubUser() {
		TaskCreateSubUser taskCreate = new TaskCreateSubUser();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			taskCreate.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			taskCreate.execute((Void) null);
		}
	}
	

	private void execUpdateSubUser() {
		TaskUpdateSubUser taskUpdate = new TaskUpdateSubUser();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			taskUpdate.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			taskUpdate.execute((Void) null);
		}
	}

	private void execDeleteSubUser() {
		TaskDeleteSubUser taskDelete = new TaskDeleteSubUser();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			taskDelete.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			taskDelete.execute((Void) null);
		}
	}

	/**
	 * Called with true when a create or update task starts. It is called with false only when the
	 * task fails, because on success the screen closes.
	 */
	public void lockView(boolean lock)
	{
		showProgress(lock);
		
		edtUserName.setEnabled(!lock);
		edtUserSurname.setEnabled(!lock);
		txtMale.setEnabled(!lock);
		txtFemale.setEnabled(!lock);
		txtAge.setEnabled(!lock);
		edtHeight.setEnabled(!lock);
		edtWeight.setEnabled(!lock);
		llLogIn.setEnabled(!lock);
		llEdit.setEnabled(!lock);
	}

	/**
	 * doInBackground starts from an ERROR_SERVER response with a null object, and that response is
	 * returned if the REST call throws. onPostExecute treats any error code of 0 or more as
	 * success.
	 */
	private class TaskUpdateSubUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);

		}

		@Override
		protected DGObjectResponse doInBackground(Void... params) {
			DGObjectResponse res = new DGObjectResponse(AppConstants.ERROR_SERVER, null);
			try {
				res = RESTManager.updateUser(user);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(DGObjectResponse response) {

			if (response.getError() >= 0) {

				DBManager dbManager = DagaApplication.getInstance()
						.getDbManager();
				try {
					// After the local update, it reloads the main user by id and attaches its
					// sub-users read by token. If the edited user is the active user (tokens
					// equal, ignoring case), the active user is replaced with it.
					if (dbManager.updateUser(user)) {
						// Recuperamos el usuario principal, añadimos
						// los subusuarios y lo insertamos en la App
						DGUser mainUser = dbManager
								.getUserById(DagaApplication.getInstance()
										.getUserData().getId());
						mainUser.setUsers(dbManager.readSubusers(mainUser
								.getToken()));
						DagaApplication.getInstance().setUserData(mainUser);
						if (user
								.getToken()
								.equalsIgnoreCase(
										DagaApplication.getInstance()
												.getActualUser().getToken())) {
							DagaApplication.getInstance().setActualUser(user);
						}
						
						onBackPressed();
						
					} else {
						Toast.makeText(NewUserActivity.this,
								R.string.error_updating_user_db,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after every outcome of the database step, including the toast and a caught
				// exception, so the screen closes once the server has accepted the change.
				NewUserActivity.this.finish();
			} else {
				// On a server error the form is unlocked and the response object is shown as the
				// message.
				lockView(false);
				Toast.makeText(getApplicationContext(),
						(String) response.getObject(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Sends newUser under the active user's token. On success the returned user is stored as a
	 * sub-user, and the rebuilt main user becomes both the user data and the active user.
	 */
	private class TaskCreateSubUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected DGObjectResponse doInBackground(Void... params) {
			DGObjectResponse res = new DGObjectResponse(AppConstants.ERROR_SERVER, null);
			try {
				res = RESTManager.addSubuser(DagaApplication.getInstance()
						.getActualUser().getToken(), newUser);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(DGObjectResponse response) {

			if (response.getError() >= 0) {
				newUser = (DGUser) response.getObject();
				DBManager dbManager = DagaApplication.getInstance()
						.getDbManager();
				try {
					long id = dbManager.addSubuser(newUser);
					// A local insert that returns -1 shows an error, unlocks the form and returns
					// before finish(), so the user can retry.
					if (id == -1) {
						Toast.makeText(NewUserActivity.this,
								R.string.error_adding_subuser,
								Toast.LENGTH_SHORT).show();
						lockView(false);
						return;
					} else {
						// Recuperamos el usuario principal, añadimos
						// los subusuarios y lo insertamos en la App
						DGUser mainUser = dbManager
								.getUserById(DagaApplication.getInstance()
										.getUserData().getId());
						mainUser.setUsers(dbManager.readSubusers(mainUser
								.getToken()));
						DagaApplication.getInstance().setUserData(mainUser);
						DagaApplication.getInstance().setActualUser(mainUser);
						onBackPressed();
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
				NewUserActivity.this.finish();				
			} else {
				lockView(false);
				Toast.makeText(getApplicationContext(),
						(String) response.getObject(), Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	private class TaskDeleteSubUser extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

		/**
		 * Replaced in onPreExecute by the dialog that ProgressDialog.show creates; that dialog is
		 * the one dismissed in both branches of onPostExecute.
		 */
		ProgressDialog progress = new ProgressDialog(getApplicationContext());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(NewUserActivity.this,
					getString(R.string.deleting_user),
					String.format(getString(R.string.deleting), edtUserName
							.getText().toString()), true);
		}

		@Override
		protected DGObjectResponse doInBackground(Void... params) {
			DGObjectResponse res = new DGObjectResponse(AppConstants.ERROR_SERVER, null);
			try {
				res = RESTManager.deleteUser(user);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(DGObjectResponse response) {

			if (response.getError() >= 0) {
				DBManager dbManager = DagaApplication.getInstance().getDbManager();
				try {
					// The main account is never deleted locally; only a toast is shown, even
					// though the server call reported success.
					if (DagaApplication.getInstance().getUserData().getId() == user.getId())
					{
						Toast.makeText(context, R.string.error_deleting_main_user, Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (dbManager.deleteUser(user)) {
							DGUser mainUser = dbManager
									.getUserById(DagaApplication.getInstance()
											.getUserData().getId());
							mainUser.setUsers(dbManager.readSubusers(mainUser
									.getToken()));
							DagaApplication.getInstance().setUserData(mainUser);
	
							// If the deleted user was the active one, the main user becomes active
							// and RESULT_OK is set before closing, which tells the caller the
							// active user changed.
							if (user.getId() == DagaApplication.getInstance()
									.getActualUser().getId()) {
								DagaApplication.getInstance().setActualUser(
										DagaApplication.getInstance().getUserData());
								
								setResult(RESULT_OK);
							}
							
							onBackPressed();
							
						} else {
							Toast.makeText(context, R.string.error_deleting_user_db,
									Toast.LENGTH_SHORT).show();
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				progress.dismiss();
			} else {
				progress.dismiss();
				Toast.makeText(getApplicationContext(),
						(String) response.getObject(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's home button behaves like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return false;
		}
	}
}
