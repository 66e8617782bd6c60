/*
 * Shows the result of one blood pressure measurement: systolic, diastolic and pulse values from
 * the launching intent, the measurement time and the current user's profile. onCreate reads the
 * extras first and then runs the init steps in order, so the fields are filled before initGUI
 * writes them to the screen. The same cutoffs drive two things: the toast a tap on the image
 * shows, and the colour put on the three result images. The send button builds a record from the
 * values and passes it to the email task. Leaving, by back or by the toolbar home button, notifies
 * a connected tensiometer bracelet and finishes with RESULT_OK.
 */
package es.zenravia.daga.activities;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ResultsActivity extends BaseAppCompatActivity {
	private CharSequence mTitle;
	private int sys, dia, pul;
	private TextView txtDate, txtName, txtUserData, txtSys, txtDia, txtPulse;
	private View rLayoutImage;
	private LinearLayout llSendData;
	private String receiver;
	private int deviceId = -1;

	private boolean saved = false;
	private long date = 0;
	/**
	 * Captured when the activity is created; it stands in for the measurement time whenever no
	 * "date" extra was given.
	 */
	private Calendar cal = Calendar.getInstance();
	/**
	 * Built lazily on the first send tap and reused on later taps, so repeated sends share one
	 * record.
	 */
	private DGTensiometerRecord record;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_results);

		mTitle = getString(R.string.results);

		// Getting values
		if (getIntent().hasExtra("sys")
				&& getIntent().hasExtra("dia")
				&& getIntent().hasExtra("pulse")) {
			sys = getIntent().getIntExtra("sys", 0);
			dia = getIntent().getIntExtra("dia", 0);
			pul = getIntent().getIntExtra("pulse", 0);
		}

		deviceId = getIntent().getIntExtra("deviceId", -1);

		if (getIntent().hasExtra("saved"))
			saved = getIntent().getBooleanExtra("saved", false);
		if (getIntent().hasExtra("date"))
			date = getIntent().getLongExtra("date", 0);

		// initComponents needs mTitle for the toolbar, so mTitle must be set before this call.
		initComponents();
		initFonts();
		initListeners();
		initGUI();

		// Setting user data
		if (DagaApplication.getInstance().getActualUser() != null) {
			DecimalFormat df = new DecimalFormat("#.#");
			txtName.setText(DagaApplication.getInstance().getActualUser()
					.getName());
			// Fills the profile_data format with the age computed from the birth date, the weight
			// with at most one decimal, and the height converted from centimetres.
			txtUserData.setText(String.format(
					getResources().getString(R.string.profile_data), Utils
							.getAge(DagaApplication.getInstance()
									.getActualUser().getBirthDate()), df
							.format(DagaApplication.getInstance()
									.getActualUser().getKg()), Utils
							.getMeters(DagaApplication.getInstance()
									.getActualUser().getCms())));
		} else {
			txtName.setText(getString(R.string.profile_anonymous));
			txtUserData.setText("");
		}
	}

	@Override
	protected void initComponents() {
		super.setUpToolbar(mTitle.toString());

		txtDate = (TextView) findViewById(R.id.txtDate);
		txtName = (TextView) findViewById(R.id.txtName);
		txtUserData = (TextView) findViewById(R.id.txtUserData);
		txtSys = (TextView) findViewById(R.id.txtSys);
		txtDia = (TextView) findViewById(R.id.txtDia);
		txtPulse = (TextView) findViewById(R.id.txtPulse);
		llSendData = (LinearLayout) findViewById(R.id.llSendData);
		rLayoutImage = findViewById(R.id.rLayoutImage);

		Typeface defaultTypeFace = FontCache.get("fonts/MyriadPro-Regular.otf",
				getApplicationContext());
		txtDate.setTypeface(defaultTypeFace);
		txtName.setTypeface(defaultTypeFace);
		txtUserData.setTypeface(defaultTypeFace);
		txtSys.setTypeface(defaultTypeFace);
		txtDia.setTypeface(defaultTypeFace);
		txtPulse.setTypeface(defaultTypeFace);
		((TextView) findViewById(R.id.txtSysTitle))
				.setTypeface(defaultTypeFace);
		((TextView) findViewById(R.id.txtSysValue))
				.setTypeface(defaultTypeFace);
		((TextView) findViewById(R.id.txtDiaTitle))
				.setTypeface(defaultTypeFace);
		((TextView) findViewById(R.id.txtDiaValue))
				.setTypeface(defaultTypeFace);
		((TextView) findViewById(R.id.txtPulseTitle)).setTypeface(defaultTypeFace);
		((TextView) findViewById(R.id.txtPulseValue)).setTypeface(defaultTypeFace);
		((TextView) findViewById(R.id.txtSendData)).setTypeface(defaultTypeFace);
	}

	@Override
	protected void initFonts() {
	}

	@Override
	protected void initListeners() {
		llSendData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Preparing email
				TaskSendEmail taskSendEmail = new TaskSendEmail(
						view.getContext());

				// The record gets id -1, no server id and STATUS_NOT_SENT. Its date follows the
				// same rule as the screen: the intent date, or the activity's creation time when
				// that is 0.
				if (record == null) {
					record = new DGTensiometerRecord();
					record.setId(-1);
					record.setIdServer(null);
					record.setUser(DagaApplication.getInstance().getToken());
					record.setSystolic(sys);
					record.setDiastolic(dia);
					record.setPulse(pul);
					record.setStatus(AppConstants.STATUS_NOT_SENT);
					record.setDate(date == 0 ? cal.getTimeInMillis() : date);
				}
				taskSendEmail.sendTensiometerEmail(record);
			}
		});

		rLayoutImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String feedback = "";

				// Each level requires both values to be below its cutoff, so either value alone
				// can push the reading up a category. For example, sys 125 and dia 82 pass the
				// 130/85 check but fail 120/80, which gives pressure_normal. Sys 150 with dia 70
				// fails 140/90, which gives pressure_hyper1. Anything above 180 or 110 is a
				// crisis.
				if (sys <= 180 && dia <= 110) {
					if (sys < 160 && dia < 100) {
						if (sys < 140 && dia < 90) {
							if (sys < 130 && dia < 85) {
								if (sys < 120 && dia < 80) {
									if (sys < 120 && dia < 80) {
										feedback = getString(R.string.pressure_optimal);
									}
								} else {
									feedback = getString(R.string.pressure_normal);
								}
							} else {
								feedback = getString(R.string.pressure_prehyper);
							}
						} else {
							feedback = getString(R.string.pressure_hyper1);
						}
					} else {
						feedback = getString(R.string.pressure_hyper2);
					}
				} else {
					feedback = getString(R.string.pressure_hyper_crisis);
				}

				Toast toast = Toast.makeText(getApplicationContext(), feedback,
						Toast.LENGTH_SHORT);
				// getView can return null for plain text toasts, in which case the message is
				// shown without centring.
				TextView tv = toast.getView() == null ? null : (TextView) toast.getView().findViewById(
						android.R.id.message);
				if (tv != null)
					tv.setGravity(Gravity.CENTER);
				toast.show();
			}
		});
	}

	@Override
	protected void initGUI() {
		// Setting values
		txtSys.setText("" + sys);
		txtDia.setText("" + dia);
		txtPulse.setText("" + pul);

		// Dates are shown as day/month/year with 24-hour time; a date of 0 means "now", taken from
		// cal.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		if (date == 0)
			txtDate.setText(sdf.format(cal.getTime()));
		else
			txtDate.setText(sdf.format(date));

		// Colorize images
		Drawable img = getResources().getDrawable(R.drawable.profile_image_result_heart);
		((ImageView) findViewById(R.id.imgHeart)).setImageDrawable(
				refreshStatusColor(img));
		img = getResources().getDrawable(R.drawable.profile_image_result_basic);
		((ImageView) findViewById(R.id.imgBasic)).setImageDrawable(
				refreshStatusColor(img));
		img = getResources().getDrawable(R.drawable.profile_image_default);
		((ImageView) findViewById(R.id.imgProfileBasic)).setImageDrawable(
				refreshStatusColor(img));
	}

	/**
	 * Uses the same nested cutoffs as the feedback toast, so the tint and the toast text always
	 * name the same category. mutate() gives this drawable its own state, so the MULTIPLY filter
	 * does not spread to other uses of the same resource. The drawable is changed in place and
	 * also returned.
	 */
	private Drawable refreshStatusColor(Drawable img) {
		if (sys <= 180 && dia <= 110) {
			if (sys < 160 && dia < 100) {
				if (sys < 140 && dia < 90) {
					if (sys < 130 && dia < 85) {
						if (sys < 120 && dia < 80) {
							if (sys < 120 && dia < 80) {
								img.mutate().setColorFilter(
										getResources().getColor(
												R.color.status_optimal),
										PorterDuff.Mode.MULTIPLY);
							} else {
								img.mutate().setColorFilter(
										getResources().getColor(
												R.color.status_default),
										PorterDuff.Mode.MULTIPLY);
							}
						} else {
							img.mutate().setColorFilter(
									getResources().getColor(
											R.color.status_normal),
									PorterDuff.Mode.MULTIPLY);
						}
					} else {
						img.mutate().setColorFilter(
								getResources().getColor(R.color.status_prehyper),
								PorterDuff.Mode.MULTIPLY);
					}
				} else {
					img.mutate().setColorFilter(
							getResources().getColor(R.color.status_hyper1),
							PorterDuff.Mode.MULTIPLY);
				}
			} else {
				img.mutate().setColorFilter(
						getResources().getColor(R.color.status_hyper2),
						PorterDuff.Mode.MULTIPLY);
			}
		} else {
			img.mutate().setColorFilter(
					getResources().getColor(R.color.status_hyperCrisis),
					PorterDuff.Mode.MULTIPLY);
		}
		return img;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar home button goes through onBackPressed, so it also notifies the bracelet and
		// sets the result.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// A bracelet is notified only when an address is stored and a device with that address is
		// currently connected. The result and finish happen in every case.
		if (PreferenceUtil.getTensiobraceletAddress(this) != null) {
			DGBleDeviceTensiometerBracelet device = (DGBleDeviceTensiometerBracelet) BluetoothLeService
					.getInstance().getConnectedDeviceByAddr(
							PreferenceUtil.getTensiobraceletAddress(this));
			if (device != null) {
				device.sendReturn();
			}
		}
		setResult(Activity.RESULT_OK);
		finish();
	}
	
}
