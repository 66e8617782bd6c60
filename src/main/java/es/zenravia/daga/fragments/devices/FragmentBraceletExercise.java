/*
 * Runs an exercise session on a connected bracelet and keeps the screen in step with it. Taps on
 * the button send start or end commands as broadcasts. The bracelet's replies come back as
 * broadcasts to exerciseReceiver, which is registered in onCreateView and unregistered in
 * onDestroy. The exercising flag is shared by the click handler and the receiver; it decides which
 * command the next tap sends, and it turns true only once the start is confirmed. Step counts are
 * turned into distance and kcal through BraceletUtils, using the main user's height and weight.
 */
package es.zenravia.daga.fragments.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.Utils;

import java.math.BigDecimal;

/**
 * Exercise screen of the AT500 bracelet (BraceletExerciseActivity): starts and stops the
 * bracelet's exercise mode (ble.start "startExercise" / "endExercise") and shows what the
 * bracelet reports during it: steps, heart rate, and the distance and kcal of those steps.
 */
public class FragmentBraceletExercise extends BaseFragment {

    private static final String TAG = "FragmentBraceletExercise";

    /**
     * Stride used for the exercise steps: running (1 would be walking).
     */
    private static final int STEP_TYPE_RUN = 2;

    private TextView txtStatus, txtSteps, txtHeartRate, txtDistance, txtCalories, btnStartStop;
    private boolean exercising = false;

    public static FragmentBraceletExercise newInstance() {
        FragmentBraceletExercise fragment = new FragmentBraceletExercise();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Metres covered by the steps for a wearer heightCm tall: type 1 walking, otherwise running.
     */
    public static float getDistanceByStep(int steps, int heightCm, int type) {
        return BraceletUtils.getMetresBySteps(steps, heightCm, type);
    }

    /**
     * kcal spent by a wearer of kg kilograms over distance metres.
     */
    public static double getCalorie(double kg, float distance) {
        // The distance is passed in kilometres: for 2500 metres, 2.5 is handed to getCaloriesByKm.
        return BraceletUtils.getCaloriesByKm(kg, distance / 1000.0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_bracelet_exercise, container, false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STARTED");
        filter.addAction("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STOPPED");
        filter.addAction("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STEPS");
        filter.addAction("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_HEART_RATE");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The receiver is tied to the
        // activity's context, so onDestroy unregisters it from that same context.
        ContextCompat.registerReceiver(activity, exerciseReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initComponents(view);
        initListeners();
        return view;
    }

    private void initComponents(View view) {
        txtStatus = (TextView) view.findViewById(R.id.exercise_status);
        txtSteps = (TextView) view.findViewById(R.id.exercise_steps);
        txtHeartRate = (TextView) view.findViewById(R.id.exercise_heart_rate);
        txtDistance = (TextView) view.findViewById(R.id.exercise_distance);
        txtCalories = (TextView) view.findViewById(R.id.exercise_calories);
        btnStartStop = (TextView) view.findViewById(R.id.exercise_button);
    }

    private void initListeners() {
        btnStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null address means the lookup found no connected device, which the first
                // branch reports as not connected.
                String deviceAddress = BluetoothLeService.getDeviceAddressIfConnected(2);
                if (deviceAddress == null) {
                    showError(getString(R.string.error_bracelet_not_connected));
                } else if (!(BluetoothLeService.getInstance().getConnectedDeviceByAddr(deviceAddress) instanceof DGBleDeviceBraceletAT500)) {
                    // Only the AT500 has an exercise mode.
                    showError(getString(R.string.error_bracelet_function_not_available));
                } else if (exercising) {
                    // The bracelet answers the end with its step count only, so the session ends
                    // here at once.
                    sendToBracelet(deviceAddress, "endExercise");
                    onExerciseStopped();
                } else {
                    // The session starts when the bracelet confirms it (EXERCISE_STARTED).
                    sendToBracelet(deviceAddress, "startExercise");
                    // exercising stays false until EXERCISE_STARTED arrives, so a second tap
                    // before then sends startExercise again rather than endExercise.
                    txtStatus.setText(R.string.exercise_status_starting);
                }
            }
        });
    }

    private void sendToBracelet(String deviceAddress, String action) {
        Intent intentStart = new Intent("es.zenravia.daga.ble.start");
        // Setting the package delivers this implicit broadcast only to receivers inside this app.
        intentStart.setPackage(activity.getPackageName());
        intentStart.putExtra("deviceAddress", deviceAddress);
        intentStart.putExtra("action", action);
        activity.sendBroadcast(intentStart);
    }

    private BroadcastReceiver exerciseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is not added are ignored, so the views of
            // a screen that is gone are not updated.
            if (!isAdded()) {
                return;
            }
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STARTED")) {
                exercising = true;
                txtStatus.setText(R.string.exercise_status_running);
                btnStartStop.setText(R.string.exercise_stop);
                // A new session clears the figures of the last one: heart rate shows the no-value
                // text, and steps, distance and kcal are recomputed for 0 steps.
                txtHeartRate.setText(R.string.layout_no_value);
                showSteps(0);
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STOPPED")) {
                onExerciseStopped();
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STEPS")) {
                // A missing steps extra is read as 0, which resets the shown figures to those of 0
                // steps.
                showSteps(intent.getIntExtra("steps", 0));
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_HEART_RATE")) {
                // Likewise, a missing heartRate extra shows as 0.
                txtHeartRate.setText(String.valueOf(intent.getIntExtra("heartRate", 0)));
            }
        }
    };

    /**
     * The figures of the session stay shown.
     */
    private void onExerciseStopped() {
        exercising = false;
        txtStatus.setText(R.string.exercise_status_stopped);
        btnStartStop.setText(R.string.exercise_start);
    }

    /**
     * Steps of the session, with their distance and kcal for the main user (the bracelet's
     * wearer).
     */
    private void showSteps(int steps) {
        DGUser user = DagaApplication.getInstance().getUserData();
        // Without user data, a height and weight of 0 are passed on, and how BraceletUtils treats
        // them decides the distance and kcal shown.
        float metres = getDistanceByStep(steps, user != null ? user.getCms() : 0, STEP_TYPE_RUN);
        double kcal = getCalorie(user != null ? user.getKg() : 0, metres);
        txtSteps.setText(String.valueOf(steps));
        // Distance is shown in kilometres, so 1250 metres becomes 1.25 before formatting.
        txtDistance.setText(Utils.formatToString(metres / 1000.0));
        // kcal are rounded to 0 decimals with half-up rounding before the int cast, so 12.5 shows
        // as 13 and 12.49 as 12.
        txtCalories.setText(String.valueOf((int) BraceletUtils.round(kcal, 0, BigDecimal.ROUND_HALF_UP)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, as when onCreateView did not run; that case is only logged.
            activity.unregisterReceiver(exerciseReceiver);
        } catch (Exception e) {
            Log.e(TAG, "exerciseReceiver not registered");
        }
    }
}
