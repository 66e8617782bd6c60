/*
 * Shows live body temperature readings from a Bluetooth LE thermometer, keeps today's minimum and
 * maximum, and stores every accepted reading. Broadcast receivers registered in onCreateView carry
 * connection state, measurements and errors from the BLE service. A connected state starts a
 * pulsing-rings animation driven from the application's handler thread, and a disconnect restarts
 * the connection flow. onResume checks the adapter, Bluetooth and GPS before asking for location
 * permission and having the service connect. Each accepted measurement is turned into Celsius,
 * tints the view by fever range, updates the extremes, is written to the database and sent on, and
 * may raise a notification above a user threshold.
 */
package es.zenravia.daga.fragments.devices;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.TemperatureUtils;
import es.zenravia.daga.utils.Utils;

import java.util.Calendar;
import java.util.List;

public class FragmentThermometer extends BaseFragment {
	private static final String TAG = "FragmentThermometer";

	/**
	 * Delay in milliseconds between animation frames, so one six-frame cycle of the rings takes
	 * about six seconds.
	 */
	private static final int ANIMATION_INTERVAL = 1000;

	private ImageView imgCircle1, imgCircle2, imgCircle3, imgCircle4, btnClock;
	private TextView txtCurrentTemp, txtMinTemp, txtMaxTemp;
	/**
	 * Celsius value of the previous accepted reading; it stays 0 until the first one, and
	 * changeColorIfNeeded reads 0 as "no previous reading" to force a tint.
	 */
	private float lastTemperature;
	/**
	 * Set by startScanning and cleared by any GATT status broadcast; while it is true, doConnect
	 * does not start another scan.
	 */
	private boolean mScanning;
	private DGSettingList settingList;
	/**
	 * Null or empty means no thermometer is connected, which decides whether doConnect disconnects
	 * or scans.
	 */
	private String mDeviceConnectedAddress = null;
	/**
	 * Start values are inverted so the first reading becomes both extremes, e.g. 36.6 is below 50
	 * and above 0; both are always held in Celsius whatever unit is displayed.
	 */
	private double minTempCelsius = 50, maxTempCelsius = 0;
	/**
	 * The raw value and unit from the last measurement broadcast are kept as received and are
	 * stored that way in the record; they are converted to Celsius only for display, extremes and
	 * the alert.
	 */
	private double lastMeasurementValue;
	private String lastMeasurementUnit;
	/**
	 * Stays -1 until a measurement broadcast carries a device id, and keeps the previous id if a
	 * broadcast lacks one.
	 */
	private int deviceId = -1;

	/**
	 * Runs on the application's shared handler thread, not the UI thread; animationRunning keeps
	 * the runnable from being posted twice.
	 */
	private Handler animationHandler;
	private boolean animationRunning;
	private RelativeLayout thermometer_connectionErrorDialog;
	private ImageView thermometer_connectionErrorDialog_image;
	private TextView thermometer_connectionErrorDialog_text;
	/**
	 * Steps through six frames that show one, two, three, four, three, then two rings, and reposts
	 * itself every ANIMATION_INTERVAL until its callbacks are removed.
	 */
	private Runnable runnableAnimation = new Runnable() {

		// Frame index 0 to 5, kept across stops, so a restarted animation resumes mid-cycle rather
		// than from the first frame.
		private int position = 0;

		@Override
		public void run() {
			// Once the fragment is detached, this returns before reposting, which ends the loop.
			Activity requiredActivity = getActivity();
			if (requiredActivity == null)
				return;
			// The runnable runs on a background looper, so visibility changes are handed to the UI
			// thread.
			requiredActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (position) {
						case 0:
							imgCircle2.setVisibility(View.GONE);
							imgCircle3.setVisibility(View.GONE);
							imgCircle4.setVisibility(View.GONE);
							break;
						case 1:
							imgCircle2.setVisibility(View.VISIBLE);
							imgCircle3.setVisibility(View.GONE);
							imgCircle4.setVisibility(View.GONE);
							break;
						case 2:
							imgCircle2.setVisibility(View.VISIBLE);
							imgCircle3.setVisibility(View.VISIBLE);
							imgCircle4.setVisibility(View.GONE);
							break;
						case 3:
							imgCircle2.setVisibility(View.VISIBLE);
							imgCircle3.setVisibility(View.VISIBLE);
							imgCircle4.setVisibility(View.VISIBLE);
							break;
						case 4:
							imgCircle2.setVisibility(View.VISIBLE);
							imgCircle3.setVisibility(View.VISIBLE);
							imgCircle4.setVisibility(View.GONE);
							break;
						case 5:
							imgCircle2.setVisibility(View.VISIBLE);
							imgCircle3.setVisibility(View.GONE);
							imgCircle4.setVisibility(View.GONE);
							break;
						default:
							break;
					}
					// Wraps 5 back to 0, where only the first ring stays visible; this runs later
					// on the UI thread than the repost below.
					position = (position + 1) % 6;
				}
			});

			animationHandler.postDelayed(runnableAnimation, ANIMATION_INTERVAL);
		}
	};

	/**
	 * Handles GATT connection changes, measurement results and measurement errors sent by the BLE
	 * service.
	 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_THERMOMETER")) {
				int status = intent.getIntExtra("status", -1);
				// Any GATT status ends the scanning state so that a later doConnect may scan
				// again.
				mScanning = false;
				if (status == BluetoothGatt.STATE_CONNECTED) {
					mDeviceConnectedAddress = intent.getStringExtra("deviceAddress");
					stopScanning();
					runAnimation();
				} else if (status == BluetoothGatt.STATE_DISCONNECTED) {
					stopAnimation();
					// The address is cleared before doConnect so it takes the scanning branch
					// instead of broadcasting a disconnect.
					mDeviceConnectedAddress = null;

					Toast.makeText(context, R.string.device_disconnected, Toast.LENGTH_LONG).show();
					doConnect();
				}
			} else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.thermometer.MEASUREMENT_OK")) {
				// A missing extra defaults to 0, which is treated like the rejected mode.
				int bodyTemperatureType = intent.getIntExtra("thermometerType", 0);
				// a type of 0 is rejected and the user is asked to change the thermometer mode
				if (bodyTemperatureType != 0) {
					lastMeasurementUnit = intent.getStringExtra("thermometerUnit");
					lastMeasurementValue = intent.getDoubleExtra("thermometerValue", 0);
					deviceId = intent.getIntExtra("deviceId", deviceId);

					double currentTempDouble = lastMeasurementValue;
					// Only a unit matching "farenheit" (case ignored) is converted; any other unit
					// string is taken as Celsius.
					if ("farenheit".equalsIgnoreCase(lastMeasurementUnit)) {
						currentTempDouble = TemperatureUtils.fahrenheitToCelsius(currentTempDouble);
					}
					float currentTemperature = (float) currentTempDouble;
					// The tint is chosen before save so lastTemperature still holds the previous
					// reading when ranges are compared; the text is then formatted in the user's
					// configured unit.
					changeColorIfNeeded(currentTemperature);
					save();
					String valueString = TemperatureUtils.getStringForTemperature(currentTemperature, settingList.getStringSetting("config_thermometer_unit"), getActivity());
					txtCurrentTemp.setText(valueString);
				} else {
					Toast.makeText(context, R.string.thermometer_change_object_mode, Toast.LENGTH_LONG).show();
				}
			} else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.thermometer.MEASUREMENT_ERROR")) {
				int errorCode = intent.getIntExtra("thermometerErrorCode", 0);
				if (errorCode != 0) {
					// The error code is passed to Toast as a string resource id.
					Toast.makeText(context, errorCode, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Handles connection requests and maps connection error codes to messages; an unrecognised
	 * code gets the generic unknown-error text.
	 */
	private BroadcastReceiver connectReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.connect")) {
				scanLeDevice(false);
			} else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION")) {
				int errorId = intent.getIntExtra("error", 0);
				String errorMessage;
				switch (errorId) {
					case AppConstants.CODE_BLUETOOTH_DISABLED:
						errorMessage = getString(R.string.bluetooth_disabled);
						break;
					case AppConstants.CODE_LOCATION_DISABLED:
						errorMessage = getString(R.string.permissions_denied_coarse_location);
						break;
					case AppConstants.CODE_LOCATION_TURN_OFF:
						errorMessage = getString(R.string.need_turn_on_location);
						break;
					default:
						errorMessage = getString(R.string.bt_error_unknown);
						break;
				}
				showError(errorMessage);
			}
		}
	};

	/**
	 * Reruns the Bluetooth and GPS checks on every adapter state change, so turning Bluetooth on
	 * hides the banner and starts connecting.
	 */
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				checkIfBluetoothIsEnabled();
			}

		}
	};

	/**
	 * Creates the fragment with an empty arguments bundle.
	 */
	public static FragmentThermometer newInstance() {

		FragmentThermometer fragment = new FragmentThermometer();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_main_thermometer, container, false);

		IntentFilter connectFilter = new IntentFilter();
		connectFilter.addAction("es.zenravia.daga.ble.connect");
		connectFilter.addAction("es.zenravia.daga.ble.BROADCAST_ACTION_ERROR_DURING_CONNECTION");
		// Registered on the host activity as not exported; each receiver registered here must be
		// unregistered in onDestroy.
		ContextCompat.registerReceiver(activity, connectReceiver, connectFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter serviceFilter = new IntentFilter();
		serviceFilter.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_THERMOMETER");
		serviceFilter.addAction("es.zenravia.daga.thermometer.MEASUREMENT_OK");
		serviceFilter.addAction("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
		serviceFilter.addAction("es.zenravia.daga.thermometer.MEASUREMENT_ERROR");
		ContextCompat.registerReceiver(activity, serviceReceiver, serviceFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// register the intent for bluetooth status
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Adapter state changes are system broadcasts, so this receiver is registered without the
		// not-exported flag.
		activity.registerReceiver(bluetoothStateReceiver, filter);

		setHasOptionsMenu(true);

		super.setUpToolbar(getString(R.string.title_thermometer_main));

		// Loaded before initUI and setMaxMinTemp, which read the thermometer unit setting from it.
		settingList = DagaApplication.getInstance().getActualUser().getSettingList();
		initComponents(rootView);
		initListeners();
		initUI();

		// Loads today's stored readings to fill the min and max labels; the 0 is ignored when
		// reading from the database.
		setMaxMinTemp(0, true);

		animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());

		return rootView;
	}

	private void initComponents(View rootView) {

		btnClock = (ImageView) rootView.findViewById(R.id.thermometer_ic_clock);
		txtMinTemp = (TextView) rootView.findViewById(R.id.thermometer_minTemp);
		txtMaxTemp = (TextView) rootView.findViewById(R.id.thermometer_maxTemp);
		txtCurrentTemp = (TextView) rootView.findViewById(R.id.thermometer_temperature);

		imgCircle1 = (ImageView) rootView.findViewById(R.id.thermometer_imgCircle1);
		imgCircle2 = (ImageView) rootView.findViewById(R.id.thermometer_imgCircle2);
		imgCircle3 = (ImageView) rootView.findViewById(R.id.thermometer_imgCircle3);
		imgCircle4 = (ImageView) rootView.findViewById(R.id.thermometer_imgCircle4);

		thermometer_connectionErrorDialog = (RelativeLayout) rootView.findViewById(R.id.thermometer_connectionErrorDialog);
		thermometer_connectionErrorDialog_image = (ImageView) rootView
				.findViewById(R.id.thermometer_connectionErrorDialog_image);
		thermometer_connectionErrorDialog_text = (TextView) rootView
				.findViewById(R.id.thermometer_connectionErrorDialog_text);

		Typeface myriadReg = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
		txtMinTemp.setTypeface(myriadReg);
		txtMaxTemp.setTypeface(myriadReg);
	}

	public void initUI() {
		txtCurrentTemp.setText("---");
		btnClock.setVisibility(View.GONE);

		// The rings are tinted with the primary colour until the first reading picks a range
		// colour.
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getActivity().getResources().getColor(R.color.PrimaryColor),
				PorterDuff.Mode.MULTIPLY);
		imgCircle1.setColorFilter(colorFilter);
		imgCircle2.setColorFilter(colorFilter);
		imgCircle3.setColorFilter(colorFilter);
		imgCircle4.setColorFilter(colorFilter);
	}

	private void initListeners() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.fragment_devices, menu);
		// The device chooser item is hidden when Utils.isDkvUser() returns true.
		if (Utils.isDkvUser()) {
			menu.findItem(R.id.choose_device).setVisible(false);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

        // If the service already holds a thermometer connection, the checks and scan are skipped
        // and only the animation restarts.
        String deviceAddressAssociated = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_THERMOMETER);
        mDeviceConnectedAddress = deviceAddressAssociated;
		if (deviceAddressAssociated == null) {
            // checks bluetooth, gps and required permissions and connects
            checkIfBluetoothIsEnabled();

		} else {
		    runAnimation();
		}

	}

	@Override
	public void onPause() {

		super.onPause();
        // The animation stops while paused; onResume restarts it only when a thermometer is
        // already connected.
        stopAnimation();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Matches the three registrations in onCreateView; unregistering a receiver that was never
		// registered would throw.
		activity.unregisterReceiver(serviceReceiver);
		activity.unregisterReceiver(connectReceiver);
		activity.unregisterReceiver(bluetoothStateReceiver);
	}

	private void runAnimation() {
		if (animationHandler == null) {
			animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
		}
		// Without this guard a second post would run two runnable chains, so frames would advance
		// twice per interval.
		if (!animationRunning) {
			animationHandler.post(runnableAnimation);
			animationRunning = true;
		}
	}

	private void stopAnimation() {
		if (animationHandler != null) {
			// Pending reposts are removed and a fresh handler on the same looper replaces the old
			// one for the next runAnimation.
			animationHandler.removeCallbacks(runnableAnimation);
			animationHandler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
			animationRunning = false;
		}
		// All rings are left visible as the static state; the null check covers calls made before
		// the views are bound.
		if (imgCircle2 != null) {
			imgCircle2.setVisibility(View.VISIBLE);
			imgCircle3.setVisibility(View.VISIBLE);
			imgCircle4.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tints the circles and the current temperature according to the temperature range,
	 * only when the range changes or there was no previous temperature.
	 *
	 * @param currentTemperature temperature in Celsius
	 */
	private void changeColorIfNeeded(float currentTemperature) {

		int newStatus;
		// Ranges in Celsius: below 37 is 0 (default colour), 37 up to but not including 38 is 1
		// (mild), 38 and above is 2 (severe).
		if (currentTemperature < 37) {
			newStatus = 0;
		} else if (currentTemperature < 38) {
			newStatus = 1;
		} else {
			newStatus = 2;
		}

		int actualStatus;
		if (lastTemperature < 37) {
			actualStatus = 0;
		} else if (lastTemperature < 38) {
			actualStatus = 1;
		} else {
			actualStatus = 2;
		}

		// Example: after 36.8 (range 0), a reading of 37.4 (range 1) recolours to mild, while 37.9
		// after 37.4 stays in range 1 and changes nothing; lastTemperature 0 forces the tint on
		// the first reading.
		if (newStatus != actualStatus || lastTemperature == 0) {
			int colorId;

			switch (newStatus) {

				case 1:
					colorId = R.color.legend_mild;
					break;

				case 2:
					colorId = R.color.legend_severe;
					break;

				default:
					colorId = R.color.status_default;
					break;
			}

			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getActivity().getResources().getColor(colorId),
					PorterDuff.Mode.MULTIPLY);
			imgCircle1.setColorFilter(colorFilter);
			imgCircle2.setColorFilter(colorFilter);
			imgCircle3.setColorFilter(colorFilter);
			imgCircle4.setColorFilter(colorFilter);
			txtCurrentTemp.setTextColor(getActivity().getResources().getColor(colorId));

		}

		// Saved on every call, whether or not the colour changed, so the next comparison uses this
		// reading.
		lastTemperature = currentTemperature;
	}

	/**
	 * Requests the location permission and, once granted, starts scanning for the thermometer.
	 *
	 * @param enable flag to start the scan
	 */
	private void scanLeDevice(final boolean enable) {

		if (enable) {

			// Permission is not requested while the activity is finishing; when it is granted, the
			// callback starts the scan.
			if (getActivity().isFinishing()) {
				return;
			}

			requestPermission(R.id.rlParentLayout, "android.permission.ACCESS_FINE_LOCATION",
					AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION,
					R.string.permissions_denied_coarse_location,
					new BaseFlavorAppCompatActivity.RequestAcceptListener() {
						@Override
						public void onRequestAccepted(boolean isGranted) {
							if (isGranted) startScanning();
						}
					});

		}
	}

	private void startScanning() {
		mScanning = true;
		// Hands the connection to the BLE service, whose result comes back as the GATT status
		// broadcast handled above.
		BluetoothLeService.getInstance().connectDevice(AppConstants.DEVICE_THERMOMETER, -1L, null, true);
	}

	private void stopScanning() {
		mScanning = false;
	}

	/**
	 * Updates the min and max labels either from today's database records (fromDB) or from one new
	 * Celsius reading.
	 */
	private void setMaxMinTemp(double currentTemp, boolean fromDB) {

		boolean refreshValues = false;
		boolean noRecords = false;

		if (fromDB) {

			String userToken = DagaApplication.getInstance().getToken();
			Calendar minDate = Calendar.getInstance();
			// The query window runs from local midnight today until now.
			minDate.set(Calendar.HOUR_OF_DAY, 0);
			minDate.set(Calendar.MINUTE, 0);
			minDate.set(Calendar.SECOND, 0);
			minDate.set(Calendar.MILLISECOND, 0);
			Calendar maxDate = Calendar.getInstance();
			List records = DagaApplication.getInstance().getDbManager()
					.readRecordsFromUserBetweenDates(userToken, 5, minDate, maxDate);
			if (records != null && !records.isEmpty()) {
				// Fahrenheit records are converted before comparing, e.g. 99.5 F becomes 37.5 C,
				// so the extremes stay in Celsius.
				for (DGThermometerRecord record : (List<DGThermometerRecord>) records) {
					double recordTemp = record.getTemperature();
					if ("farenheit".equals(record.getTemperatureUnit())) {
						recordTemp = TemperatureUtils.fahrenheitToCelsius(recordTemp);
					}
					if (recordTemp > maxTempCelsius) {
						maxTempCelsius = recordTemp;
					}
					if (recordTemp < minTempCelsius) {
						minTempCelsius = recordTemp;
					}
				}
			} else {
				// With no records today the labels show "---" while the extremes keep 50 and 0, so
				// the next live reading sets both.
				noRecords = true;
			}

			// The database path always rewrites the labels, even when nothing was found.
			refreshValues = true;
		} else {
			// update the extremes with the new reading
			if (currentTemp < minTempCelsius) {
				minTempCelsius = currentTemp;
				refreshValues = true;
			}

			if (currentTemp > maxTempCelsius) {
				maxTempCelsius = currentTemp;
				refreshValues = true;
			}
		}

		if (refreshValues) {
			StringBuilder numTempBuilder = new StringBuilder();
			numTempBuilder.append(getActivity().getResources().getText(R.string.minimum)).append(" ");
			if (noRecords) {
				numTempBuilder.append("---");
			} else {
				numTempBuilder.append(TemperatureUtils.getStringForTemperature((float) minTempCelsius, settingList.getStringSetting("config_thermometer_unit"), getActivity()));
			}
			txtMinTemp.setText(numTempBuilder.toString());
			numTempBuilder = new StringBuilder();
			numTempBuilder.append(getActivity().getResources().getText(R.string.maximum)).append(" ");
			if (noRecords) {
				numTempBuilder.append("---");
			} else {
				numTempBuilder.append(TemperatureUtils.getStringForTemperature((float) maxTempCelsius, settingList.getStringSetting("config_thermometer_unit"), getActivity()));
			}
			txtMaxTemp.setText(numTempBuilder.toString());
		}
	}

	private void checkIfBluetoothIsEnabled() {
		// Called from a broadcast receiver, so it returns when the fragment is no longer attached.
		if (!isAdded()) return;

		// Checks in order: no adapter, Bluetooth off, GPS off; only when all pass is the banner
		// hidden and a connection attempted.
		if (BluetoothLeService.getInstance() != null && BluetoothLeService.getInstance().getBluetoothAdapter() == null) {
			showConnectionErrorDialog(R.drawable.bt_disabled_1, R.string.device_not_support_bluetooth);
		} else if (!Utils.isBluetoothEnabled()) {
			showConnectionErrorDialog(R.drawable.bt_disabled_2, R.string.activate_bluetooth_dialog);
		} else if (!Utils.isGpsEnabled(getContext())) {
			showConnectionErrorDialog(R.drawable.bt_disabled_1, R.string.activate_gps_dialog);

		} else {
			thermometer_connectionErrorDialog.setVisibility(View.GONE);
			doConnect();	
		}


	}

	private void doConnect() {
		if (BluetoothLeService.getInstance().getBluetoothAdapter() == null) {
			Toast.makeText(activity.getApplicationContext(), R.string.device_not_support_bluetooth, Toast.LENGTH_SHORT).show();
		} else {
			// With a known address this acts as a toggle and disconnects; otherwise it scans
			// unless a scan is already running.
			if (mDeviceConnectedAddress != null && !mDeviceConnectedAddress.isEmpty()) {
				disconnect();
			} else if (!mScanning) {
				scanLeDevice(true);
			}
		}
	}

	private void disconnect() {
		// Asks for the disconnect by broadcast and clears the address at once instead of waiting
		// for the disconnected status.
		Intent intent = new Intent("es.zenravia.daga.ble.disconnect");
		intent.putExtra("deviceAddress", mDeviceConnectedAddress);
		activity.sendBroadcast(intent);
		mDeviceConnectedAddress = null;
	}

	private void showConnectionErrorDialog(int icon, int text) {
		thermometer_connectionErrorDialog.setVisibility(View.VISIBLE);
		thermometer_connectionErrorDialog_image.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
		thermometer_connectionErrorDialog_text.setText(text);
	}

	private void save() {
		// The Celsius value drives the extremes, the fitness upload and the alert, while the
		// record keeps the raw value and unit.
		double celsiusTemp = lastMeasurementValue;
		if ("farenheit".equalsIgnoreCase(lastMeasurementUnit)) {
			celsiusTemp = TemperatureUtils.fahrenheitToCelsius(celsiusTemp);
		}
		setMaxMinTemp(celsiusTemp, false);
		Calendar cal = Calendar.getInstance();
		DGThermometerRecord record = new DGThermometerRecord();
		// The record starts with id -1 and no server id, is marked not sent, and takes the id
		// returned by addRecord before it is sent on.
		record.setId(-1);
		record.setIdServer(null);
		record.setUser(DagaApplication.getInstance().getActualUser().getToken());
		record.setTemperature(lastMeasurementValue);
		record.setTemperatureUnit(lastMeasurementUnit);
		record.setStatus(AppConstants.STATUS_NOT_SENT);
		record.setDate(cal.getTimeInMillis());
		record.setDeviceId(deviceId);

		DBManager dbManager = DagaApplication.getInstance().getDbManager();
		record.setId(dbManager.addRecord(record));
		DagaApplication.getInstance().sendRecord(record);

		FitUtils.sendTemperature(record.getDate(), (float)celsiusTemp, false);

		Toast.makeText(getActivity(), R.string.results_saved, Toast.LENGTH_LONG).show();
		// The threshold is compared with the Celsius value and must be exceeded, e.g. with 38.0
		// configured, 100.4 F (38.0 C) raises no notification.
		if (celsiusTemp > settingList.getFloatSetting("config_thermometer_temp").floatValue()) {
			boolean enableSound = settingList.getBooleanSetting("config_thermometer_sound");
			DagaApplication.getInstance().sendNotification(
				BluetoothLeService.getInstance().getResources().getString(R.string.notification_thermometer_temperature),
				enableSound,
				R.raw.alarm_sound
			);
		}
	}
}
