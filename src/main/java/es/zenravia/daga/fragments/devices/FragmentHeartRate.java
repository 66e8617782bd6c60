/*
 * Shows a bracelet heart-rate screen that lists recent stored records and lets the user start a
 * new measurement. Records are read from the database in a background task, which runs on first
 * view, on connection or ready-status broadcasts, and when the page becomes visible. A measurement
 * goes out as a start broadcast carrying the connected device address. A "started" broadcast then
 * runs a looping progress animation, and a results broadcast clears the measuring flag, shows the
 * value and finishes the circle. The timer and progress counter are shared by both animations, and
 * each new animation cancels the previous timer.
 */
package es.zenravia.daga.fragments.devices;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.HeartRateMainViewListAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.widget.HeartBeatView;
import es.zenravia.daga.widget.LineCircleView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentHeartRate extends BaseFragment {

    private static final String TAG = FragmentHeartRate.class.getSimpleName();

    TextView bracelet_heart_rate_text;
    TextView bracelet_progress_text;
    TextView bracelet_heart_rate_last_measurement_title;
    TextView bracelet_heart_rate_new_measurement_button;
    TextView bracelet_heart_rate_date;
    TextView bracelet_heart_rate_last_measurement_no_records;
    ListView bracelet_heart_rate_last_measurement_list;
    LinearLayout bracelet_heart_rate_text_layout;
    LineCircleView line_circle_view;
    HeartBeatView heart_beat_view;

    /**
     * Replaced with a new adapter each time records finish loading.
     */
    private HeartRateMainViewListAdapter mLastRecordsAdapter;

    /**
     * Progress is counted in 10 ms ticks, and 1000 ticks is 100% of the circle (percent = progress
     * * 100 / 1000).
     */
    private Timer timer;
    private int progress;

    /**
     * Becomes true after the first onCreateView. It gates receiver registration and the record
     * reloads triggered by connection and visibility.
     */
    private boolean initialized = false;
    /**
     * Set by syncBraceletData and cleared by the results broadcast. takeMeasure does nothing while
     * it is true.
     */
    private boolean isMeasuring = false;


    private View mView;

    public static FragmentHeartRate newInstance() {
        FragmentHeartRate fragment = new FragmentHeartRate();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main_heart_rate, container, false);

        // One receiver is registered for five actions, at the first view only: a view created
        // again keeps it. The single unregisterReceiver in onDestroy removes all of them.
        if (!initialized) {
            registerServiceReceiver("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
            registerServiceReceiver("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            registerServiceReceiver("es.zenravia.daga.bracelet.BROADCAST_ACTION_PURIFIT_BRACELET_STARTED_HEART_RATE");
            registerServiceReceiver("es.zenravia.daga.bracelet.HEART_RATE_ACTION_RESULTS");
            registerServiceReceiver("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_HEART_RATE");
        }
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_bracelet_heart_rate));
        initComponents(view);
        initListeners();
        // Kept because getView is overridden to return this field.
        mView = view;
        initialized = true;
        fillWithDBData();
        return view;
    }

    private void registerServiceReceiver(String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // or the system reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(serviceReceiver, filter);
        }
    }

    private void initComponents(View view) {
        bracelet_heart_rate_text = (TextView) view.findViewById(R.id.bracelet_heart_rate_text);
        bracelet_progress_text = (TextView) view.findViewById(R.id.bracelet_heart_rate_unit);
        bracelet_heart_rate_last_measurement_title = (TextView) view.findViewById(R.id.bracelet_heart_rate_last_measurement_title);
        bracelet_heart_rate_new_measurement_button = (TextView) view.findViewById(R.id.bracelet_heart_rate_new_measurement_button);
        bracelet_heart_rate_date = (TextView) view.findViewById(R.id.bracelet_heart_rate_date);
        bracelet_heart_rate_last_measurement_no_records = (TextView) view.findViewById(R.id.bracelet_heart_rate_last_measurement_no_records);
        bracelet_heart_rate_last_measurement_list = (ListView) view.findViewById(R.id.bracelet_heart_rate_last_measurement_list);
        bracelet_heart_rate_text_layout = (LinearLayout) view.findViewById(R.id.bracelet_heart_rate_text_layout);
        line_circle_view = (LineCircleView) view.findViewById(R.id.line_circle_view);
        heart_beat_view = (HeartBeatView) view.findViewById(R.id.heart_beat_view);
    }

    private void initListeners() {
        bracelet_heart_rate_new_measurement_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null means no bracelet of any type is connected.
                String deviceAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
                if (deviceAddress == null) {
                    showError(getString(R.string.error_bracelet_not_connected));
                } else {
                    // Only the AT500 model supports measuring here; any other connected bracelet
                    // gets an error instead.
                    if (BluetoothLeService.getInstance().getConnectedDeviceByAddr(deviceAddress) instanceof DGBleDeviceBraceletAT500) {
                        takeMeasure();
                    } else {
                        showError(getString(R.string.error_bracelet_function_not_available));
                    }
                }
            }
        });
    }

    private void takeMeasure() {
        // Blocks a second start broadcast while an earlier request has not yet returned results.
        if (!isMeasuring)
            syncBraceletData();
    }


    public void fillWithDBData() {
        // Each call starts its own task, so overlapping calls each rebuild the list adapter when
        // they finish.
        new GetLastHeartRateTask().execute();
    }


    private void playAnimation() {
        // A timer still running from an earlier start is stopped, so only one changes progress.
        if (timer != null) {
            timer.cancel();
        }
        // TimerTask runs on a background thread, so each tick posts its view updates to the UI
        // thread.
        timer = new Timer();
        Log.d(TAG, "Updating Animation");
        progress = 0;
        bracelet_heart_rate_text_layout.setVisibility(View.GONE);
        heart_beat_view.setVisibility(View.VISIBLE);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                // Ticks arriving after the fragment is detached are dropped, but the timer keeps
                // running until it is cancelled.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progress++;
                            // One tick every 10 ms, capped at 75%: after 750 ticks (about 7.5 s)
                            // the circle holds at 75 until results arrive. The heart view cycles 0
                            // to 99 every 200 ticks, which is 2 s.
                            line_circle_view.setProgressPercentage(Math.min(75, progress * 100 / 1000));
                            heart_beat_view.setProgressPercentage((progress / 2) % 100);
                        }
                    });
                }
            }
        }, 10, 10);
    }


    /**
     * The date shown is the moment the result arrived, not a stored record time.
     */
    public void fillUI(int heartRate) {
        bracelet_heart_rate_text.setText(String.valueOf(heartRate));
        bracelet_heart_rate_date.setText(AppConstants.dateTimeFormatterNoSeconds.format(new Date()));
        bracelet_heart_rate_text_layout.setVisibility(View.VISIBLE);
        heart_beat_view.setVisibility(View.GONE);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // Starting at 750 continues from the 75% cap that playAnimation holds.
        progress = 750;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Five ticks' worth per 10 ms: from 750 the counter reaches 1000 after
                            // 50 runs (about 0.5 s). At 1000 the percent is 100 and the timer
                            // cancels itself without a final draw.
                            progress += 5;
                            if (progress * 100 / 1000 >= 100) {
                                if (timer != null) {
                                    timer.cancel();
                                    timer.purge();
                                }
                            } else
                                line_circle_view.setProgressPercentage(Math.min(100, progress * 100 / 1000));

                        }
                    });
                }
            }
        }, 10, 10);
    }


    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the fragment is not attached to an activity.
            if (!isAdded()) return;
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET")) {
                // The default of -1 matches neither checked state, so a status-less broadcast does
                // nothing.
                int status = intent.getIntExtra("status", -1);
                // A connection broadcast with an address reloads the records, but only once the
                // fragment is initialized.
                if (status == BluetoothProfile.STATE_CONNECTED && intent.hasExtra("deviceAddress"))
                    onConnected(intent.getStringExtra("deviceAddress"));
                if (status == DGBleDevice.STATE_READY)
                    fillWithDBData();
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.HEART_RATE_ACTION_RESULTS")) {
                // Cleared before the UI update so a new measurement can start. A missing extra
                // shows as 0.
                isMeasuring = false;
                final int heartRateResult = intent.getIntExtra("heartRate", 0);
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillUI(heartRateResult);
                        }
                    });
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_PURIFIT_BRACELET_STARTED_HEART_RATE")) {
                // Shows a toast and starts the looping animation, which runs until a result
                // broadcast calls fillUI.
                Toast.makeText(activity.getApplicationContext(), R.string.updating_data, Toast.LENGTH_SHORT).show();
                playAnimation();
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_HEART_RATE")) {
                // A sync broadcast starts a measurement directly, without the isMeasuring or
                // device-model checks used by the button. Other registered actions, such as the
                // unsupported-device one, match no branch and have no effect.
                syncBraceletData();
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        // When Utils.isDkvUser() is true, the choose_device menu item is hidden.
        if (Utils.isDkvUser()) {
            MenuItem bluetooth_connect = menu.findItem(R.id.choose_device);
            bluetooth_connect.setVisible(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible, a connected bracelet triggers one reload through
        // onConnected. A ready status then triggers another, so two load tasks can run.
        if (isVisibleToUser) {
            String deviceAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
            if (deviceAddress != null) {
                onConnected(deviceAddress);
            }
            // The initialized check keeps this reload from running before the list views exist.
            if (initialized && BluetoothLeService.getInstance().getDeviceStatus(deviceAddress) == DGBleDevice.STATE_READY)
                fillWithDBData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the failure is only logged.
        try {
            activity.unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
            Log.e(TAG, "serviceReceiver not registered");
        }
        // Cancelling here stops animation ticks from running after the fragment is destroyed.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    private void onConnected(String deviceAddress) {
        // Does nothing before the first onCreateView, because the task updates views bound there.
        if (initialized)
            new GetLastHeartRateTask().execute();
    }

    @Override
    public View getView() {
        // Returns the view from the most recent onCreateView.
        return mView;
    }


    private class GetLastHeartRateTask extends AsyncTask<Void, Void, List<DGHeartRateRecord>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress indicator while the database read runs.
            lockView(true);
        }

        @Override
        protected List<DGHeartRateRecord> doInBackground(Void... params) {
            DBManager manager = DagaApplication.getInstance().getDbManager();
            DGUser user = DagaApplication.getInstance().getActualUser();
            List<DGHeartRateRecord> result = null;
            // With no logged-in user the result stays null, which onPostExecute handles the same
            // as an empty list.
            if (user != null) {
                result = (ArrayList) manager.readRecordsFromUserPaginated(user.getToken(), 9, 10, 0);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<DGHeartRateRecord> result) {
            // The view is unlocked before either branch, so progress hides even when there are no
            // records.
            lockView(false);
            if (result != null && result.size() > 0) {
                // Built from getActivity() at completion time.
                mLastRecordsAdapter = new HeartRateMainViewListAdapter(getActivity(), result);
                bracelet_heart_rate_last_measurement_list.setAdapter(mLastRecordsAdapter);
                bracelet_heart_rate_last_measurement_no_records.setVisibility(View.GONE);
                bracelet_heart_rate_last_measurement_list.setVisibility(View.VISIBLE);
            } else {
                //Show TextView text with "no record yet"
                bracelet_heart_rate_last_measurement_no_records.setVisibility(View.VISIBLE);
                bracelet_heart_rate_last_measurement_list.setVisibility(View.GONE);
            }
        }
    }

    public void syncBraceletData() {
        // The address is null when nothing is connected, and the broadcast is still sent with it.
        String deviceAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
        // Set before sending so a button tap in the meantime is ignored by takeMeasure.
        isMeasuring = true;
        Intent intentStart = new Intent("es.zenravia.daga.ble.start");
        // setPackage limits delivery of the start broadcast to receivers in this app's package.
        intentStart.setPackage(activity.getPackageName());
        intentStart.putExtra("deviceAddress", deviceAddress);
        intentStart.putExtra("action", "heartRate");
        activity.sendBroadcast(intentStart);
    }

    public void lockView(boolean flag) {
        // Locking only toggles the progress indicator shown by the base fragment.
        showProgress(flag);
    }
}
