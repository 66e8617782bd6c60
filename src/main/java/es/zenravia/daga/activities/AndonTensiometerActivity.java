/*
 * Imports a meter user's stored blood-pressure readings. The import button asks for location
 * permission, then startImport asks BluetoothLeService to scan and starts a not-found timer. The
 * broadcast receiver, registered from onStart to onStop, tracks the connection, saves matching
 * readings through saveMeasurement and ends the import on disconnect or on a connection error. The
 * importing flag gates the receiver, andonAddress marks a connected meter, and endImport resets
 * both. onDestroy asks the service to drop a meter that is still held.
 */
package es.zenravia.daga.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerAndon;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.service.BluetoothLeService;

/**
 * Imports the memory of an Andon tensiometer (started from FragmentTensiometer). The service
 * looks for the Andon only (subdevice 100); once subscribed, the meter sends its stored
 * measurements, each with its date and the meter's user (1 or 2). Those of the chosen user are
 * stored for the active profile and uploaded. The import ends when the meter disconnects.
 */
public class AndonTensiometerActivity extends BaseAppCompatActivity {

    private static final String TAG = "AndonTensiometerActivity";

    private RadioGroup rgUser;
    private TextView btnImport;
    private TextView txtStatus;

    /**
     * Broadcasts that arrive while this is false are ignored by the receiver.
     */
    private boolean importing = false;
    /**
     * Null until a connected Andon reports status 2. Readings that arrive before then are not
     * saved.
     */
    private String andonAddress = null;
    /**
     * Number of readings stored in this run, shown in the status text. Readings skipped as
     * duplicates are not counted.
     */
    private int imported = 0;
    /** The meter's user (1 or 2) whose memory is imported, taken when the import starts. */
    private int andonUser = 1;
    /**
     * Runs the not-found timer on the main thread. onDestroy clears it so the timer never fires on
     * a destroyed screen.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_andon_tensiometer);

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.andon_title));
        rgUser = (RadioGroup) findViewById(R.id.andon_rgUser);
        btnImport = (TextView) findViewById(R.id.andon_btnImport);
        txtStatus = (TextView) findViewById(R.id.andon_txtStatus);
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan needs fine location. If permission is refused, the screen stays idle
                // and nothing starts.
                requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_FINE_LOCATION, 201,
                        R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                            @Override
                            public void onRequestAccepted(boolean isGranted) {
                                if (isGranted) {
                                    startImport();
                                }
                            }
                        });
            }
        });
    }

    @Override
    protected void initGUI() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only while the screen is started. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent by this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER);
        filter.addAction(AppConstants.BROADCAST_ACTION_TENSIOMETER_RESULTS);
        filter.addAction(AppConstants.BROADCAST_ACTION_DATA_ERROR);
        filter.addAction(AppConstants.BROADCAST_ACTION_ERROR_DURING_CONNECTION);
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the receiver registered in onStart. Events sent while the screen is stopped,
        // including a disconnect, are not received.
        unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        // Leaving the screen ends the import: the meter is let go.
        if (andonAddress != null) {
            Intent intent = new Intent(AppConstants.BROADCAST_ACTION_DISCONNECT);
            intent.putExtra(AppConstants.EXTRA_DEVICE_ADDRESS, andonAddress);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

    private void startImport() {
        importing = true;
        imported = 0;
        // The meter user is fixed at start, so changing the radio button during an import does not
        // change which readings are kept.
        andonUser = rgUser.getCheckedRadioButtonId() == R.id.andon_rbUser2 ? 2 : 1;
        // Re-enabled only by endImport.
        btnImport.setEnabled(false);
        txtStatus.setText(R.string.andon_searching);
        BluetoothLeService.getInstance().connectDevice(AppConstants.DEVICE_TENSIOMETER, AppConstants.DEVICE_TENSIOMETER_ANDON,
                AppConstants.SCAN_PERIOD, null, true);
        // The service gives up silently at its deadline; one detection tick later the meter
        // counts as not found.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shows not-found only if an import is still running and no meter has connected. A
                // finished or connected import ignores the timer.
                if (importing && andonAddress == null) {
                    endImport(getString(R.string.device_not_found));
                }
            }
        }, AppConstants.SCAN_PERIOD + 4000);
    }

    private void endImport(String message) {
        importing = false;
        // Cleared so that onDestroy sends no disconnect after a finished import.
        andonAddress = null;
        btnImport.setEnabled(true);
        txtStatus.setText(message);
    }

    private void saveMeasurement(Intent intent) {
        DGTensiometerRecord record = new DGTensiometerRecord();
        // Local id -1 and a null server id mark a record not yet stored or uploaded. addRecord
        // returns the real id.
        record.setId(-1);
        record.setIdServer(null);
        // Readings go to the selected profile, which is not necessarily the logged-in account.
        record.setUser(DagaApplication.getInstance().getActualUser().getToken());
        record.setSystolic(intent.getIntExtra(AppConstants.EXTRA_SYS, 0));
        record.setDiastolic(intent.getIntExtra(AppConstants.EXTRA_DIA, 0));
        record.setPulse(intent.getIntExtra(AppConstants.EXTRA_PULSE, 0));
        record.setStatus(AppConstants.STATUS_NOT_SENT);
        // A measurement without its own time stamp is dated now.
        record.setDate(intent.getLongExtra("date", Calendar.getInstance().getTimeInMillis()));
        record.setDeviceId(intent.getIntExtra("deviceId", -1));
        // A reading already stored (same user and time) was imported before: skipped.
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(record.getDate());
        // The window runs from the reading's millisecond to 1 ms later, so a reading one minute
        // apart counts as new.
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MILLISECOND, 1);
        if (!DagaApplication.getInstance().getDbManager().readRecordsFromUserBetweenDates(record.getToken(), AppConstants.DEVICE_TENSIOMETER, from, to).isEmpty()) {
            return;
        }
        int id = DagaApplication.getInstance().getDbManager().addRecord(record);
        // An id of 0 or less means the insert failed, and the reading is neither counted nor
        // uploaded.
        if (id > 0) {
            imported++;
            // Stored first, so the background upload can rewrite the same row with its server id.
            DagaApplication.getInstance().sendRecord(record);
        } else {
            Log.e(TAG, "Imported measurement not stored");
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!importing) {
                return;
            }
            String action = intent.getAction();
            if (AppConstants.BROADCAST_ACTION_GATT_STATUS_TENSIOMETER.equals(action)) {
                int status = intent.getIntExtra("status", -1);
                String address = intent.getStringExtra(AppConstants.EXTRA_DEVICE_ADDRESS);
                // Status 2 counts only for a device the service holds as an Andon, so other
                // tensiometers found during the scan are ignored. Status 0 ends the import only
                // when it comes from that same address.
                if (status == 2 && BluetoothLeService.getInstance().getConnectedDeviceByAddr(address) instanceof DGBleDeviceTensiometerAndon) {
                    andonAddress = address;
                    txtStatus.setText(R.string.andon_reading);
                } else if (status == 0 && address != null && address.equals(andonAddress)) {
                    // The meter disconnects once its memory is sent.
                    endImport(getString(R.string.andon_imported, imported));
                }
            } else if (AppConstants.BROADCAST_ACTION_TENSIOMETER_RESULTS.equals(action)) {
                // Without a user field the measurement is the only user's.
                int user = intent.getIntExtra(AppConstants.EXTRA_ANDON_USER, andonUser);
                // Readings for the other meter user, or readings that arrive before a connection
                // is recorded, are dropped.
                if (andonAddress != null && user == andonUser) {
                    saveMeasurement(intent);
                    txtStatus.setText(getString(R.string.andon_imported, imported));
                }
            } else if (AppConstants.BROADCAST_ACTION_DATA_ERROR.equals(action)) {
                // Data errors only show a toast, and the import keeps running.
                if (intent.hasExtra(AppConstants.EXTRA_ERROR)) {
                    Toast.makeText(AndonTensiometerActivity.this, intent.getStringExtra(AppConstants.EXTRA_ERROR), Toast.LENGTH_LONG).show();
                }
            } else if (AppConstants.BROADCAST_ACTION_ERROR_DURING_CONNECTION.equals(action)
                    && intent.getIntExtra(AppConstants.EXTRA_DEVICE_TYPE, -1) == AppConstants.DEVICE_TENSIOMETER) {
                // Each connection error for a tensiometer ends the import. Codes -9, -8 and -11
                // get their own messages; any other code gets the unknown-error text.
                switch (intent.getIntExtra(AppConstants.EXTRA_ERROR, 0)) {
                    case -9:
                        endImport(getString(R.string.permissions_denied_coarse_location));
                        break;
                    case -8:
                        endImport(getString(R.string.bluetooth_disabled));
                        break;
                    case -11:
                        endImport(getString(R.string.need_turn_on_location));
                        break;
                    default:
                        endImport(getString(R.string.bt_error_unknown));
                        break;
                }
            }
        }
    };
}
