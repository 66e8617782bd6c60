/*
 * Shows today's bracelet totals for steps, kilocalories and kilometers beside the user's goals,
 * with two rings that animate toward the share of each goal reached. Totals come from a background
 * database read for the current day. A saved real-time reading from today can raise them, and live
 * step broadcasts can raise them again, since each source is merged with Math.max; the shown
 * numbers only grow until the next database reload replaces them. One receiver, registered on the
 * host activity, turns bluetooth status and sync broadcasts into reloads, button visibility
 * changes or a new sync request. The initialized flag keeps view work from running before the
 * views are bound.
 */
package es.zenravia.daga.fragments.devices;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.BraceletExerciseActivity;
import es.zenravia.daga.activities.BraceletTodayStatsActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.adapter.helpers.DGBraceletDataForOneDay;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.BraceletUtils;
import es.zenravia.daga.utils.JSONUtils;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.widget.CustomImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Screen fragment for the bracelet. It uses the activity field, setUpToolbar and showProgress
 * inherited from BaseFragment, and showConfigurationDialog casts that activity to MainActivity.
 */
public class FragmentSteps extends BaseFragment {
    private static final String TAG = "FragmentSteps";
    private ImageView bracelet_activity_summary_moon_button, bracelet_activity_summary_charts_button, bracelet_activity_summary_sport_button;
    private View bracelet_activity_find_button;
    private TextView textviewSteps, textviewKcal, textviewKilometers;
    private TextView textviewTargetSteps, textviewTargetCalories, textviewTargetKm;
    /**
     * Running totals for today. The database task and live step broadcasts both write them on the
     * main thread, and they are passed to fillUI.
     */
    double currentCalories, currentDistance;
    private int currentSteps;
    private boolean initialized;

    private CustomImageView imgKcal, imgSteps;
    /**
     * The single animation timer: playAnimation replaces it and onDestroy cancels it.
     */
    private Timer timer;
    /**
     * Ring targets in percent, from 0 to 100, set by fillUI and read on each animation tick. The
     * kcal ring is driven with negative percentages, so only its magnitude is compared with this
     * value.
     */
    float steps_target_percentage_for_animation, kcal_max_percentage_for_animation;


    public FragmentSteps() {
    }

    /**
     * Creates the fragment with an empty argument bundle; no arguments are read.
     */
    public static FragmentSteps newInstance() {
        FragmentSteps fragment = new FragmentSteps();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main_steps, container, false);
        // All six actions share one receiver on the activity, registered at the first view only:
        // a view created again keeps it. A single unregisterReceiver in onDestroy removes every
        // one of them.
        if (!initialized) {
            ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(activity, serviceReceiver, new IntentFilter("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Needed for onCreateOptionsMenu to be called, so the fragment_devices menu appears.
        setHasOptionsMenu(true);
        // The title is set again in setUserVisibleHint each time the page becomes visible.
        super.setUpToolbar(getString(R.string.title_bracelet_main));

        initComponents(v);
        initListeners();
        // Set once the views from initComponents exist. It gates onConnected (called below when a
        // bracelet is already connected) and the device status check in setUserVisibleHint.
        initialized = true;

        // Goal labels need the views bound above. This also starts an animation toward whatever
        // targets the fields hold, which are 0 before any data arrives.
        fillUIGoals();

        // On the very first visit only the configuration dialog is shown and no database read is
        // started here. The preference is cleared first, so the dialog is not shown again.
        if (PreferenceUtil.isFirstTimeInBraceletScreen()){
            PreferenceUtil.setFirstTimeInBraceletScreen(false);
            showConfigurationDialog();
        }else{
            fillWithDBData();
            // When a bracelet is already connected, the sport and find buttons are shown at once.
            // If the bracelet is also ready, a second database read is started after the one
            // above.
            String deviceAddr = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
            if (deviceAddr != null) {
                onConnected(deviceAddr);
                int devStatus = BluetoothLeService.getInstance().getDeviceStatus(deviceAddr);
                if (devStatus == DGBleDevice.STATE_READY){
                    fillWithDBData();
                }
            }

        }


        return v;
    }

    /**
     * Builds a two-button dialog. The positive button's listener is replaced after show(), because
     * getButton returns the button only once the dialog is shown. The new listener cancels the
     * dialog and opens the configuration screen; Cancel just closes it.
     */
    public void showConfigurationDialog(){
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.configuration_dialog_message)
                .setTitle(R.string.configuration_dialog_title);
        builder.setPositiveButton(R.string.configuration_dialog_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // 3. Get the AlertDialog from create()
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Must come after show(), because before it getButton returns null and the next line would
        // throw.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                ((MainActivity)activity).showConfigScreen();
            }
        });
    }

    /**
     * Each call starts a new GetBraceletData task. Its results reach the UI in onPostExecute,
     * which overwrites the current totals.
     */
    public void fillWithDBData() {
        new GetBraceletData().execute();
    }

    /**
     * Animates both rings toward their targets on a fixed 10 ms timer. Each tick moves the steps
     * ring up by 0.2 and the kcal ring down by 0.2, since that ring runs in negative percentages,
     * so a 50 percent target takes 250 ticks, about 2.5 s. A ring already past its target is not
     * moved back; it just stops changing. The timer cancels itself once both rings reach their
     * targets or the fragment is detached.
     */
    private synchronized void playAnimation() {
        // Cancelling the previous timer first keeps two timers from stepping the rings at once.
        if (timer != null) {
            try {
                timer.cancel();
                timer.purge();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        timer = new Timer();
        Log.d(TAG, "Updating Animation");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                // Ticks can still fire after the fragment leaves its activity; the timer stops
                // itself here instead of touching views.
                if (!isAdded()) {
                    if (timer != null) {
                        try {
                            timer.cancel();
                            timer.purge();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                final FragmentActivity act = getActivity();
                if (act != null) {
                    // The timer runs on its own thread, so view changes are posted to the UI
                    // thread.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                float stepsPercentage = (imgSteps.getPercentage() + 0.2f);
                                if (stepsPercentage <= steps_target_percentage_for_animation) {
                                    imgSteps.setPercentage(stepsPercentage);
                                }


                                // Example: from -10 the next value is -10.2, which is applied with
                                // a 30 percent target because 10.2 is at most 30.
                                float kcalPercentage = (imgKcal.getPercentage() - 0.2f);
                                if (Math.abs(kcalPercentage) <= kcal_max_percentage_for_animation) {
                                    imgKcal.setPercentage(kcalPercentage);
                                }

                                // Example: a steps target of 0 is met on the first tick, since 0.2
                                // is at least 0; a kcal target of 0 is met the same way.
                                if (stepsPercentage >= steps_target_percentage_for_animation &&
                                        Math.abs(kcalPercentage) >= kcal_max_percentage_for_animation) {
                                    timer.cancel();
                                    timer.purge();
                                }
                            } catch (Exception e) {
                                // A failing tick is only printed, and the timer keeps running.
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        }, 10, 10);
    }


    /**
     * Writes each goal label as the saved setting plus its unit, using the keys "steps",
     * "calories" and "Distance". With no user data the labels keep their layout text. The
     * animation is restarted in both cases.
     */
    public void fillUIGoals() {
        if (DagaApplication.getInstance().getUserData() != null) {
            DGSettingList perfil = DagaApplication.getInstance().getUserData().getSettingList();
            textviewTargetSteps.setText(perfil.getStringSetting("steps") + " " + activity.getString(R.string.steps_unit));
            textviewTargetCalories.setText(perfil.getStringSetting("calories") + " " + activity.getString(R.string.kcal_string));
            textviewTargetKm.setText(perfil.getStringSetting("Distance") + " " + activity.getString(R.string.distance_unit));
        }
        playAnimation();
    }

    /**
     * Turns totals into ring targets as a share of the goal, capped at 100. Example: 6,000 steps
     * with a 10,000 goal gives 6000 / 10000 × 100 = 60, while 12,000 steps gives 120, capped to
     * 100. The int steps is divided by a float goal, so nothing is truncated; a goal of 0 with any
     * progress gives Infinity, which the cap turns into 100.
     */
    public void fillUI(int steps, double kcal, double kilometers) {
        // Without user data there are no goals, and the ring targets stay as they were.
        if (DagaApplication.getInstance().getUserData() != null) {
            DGSettingList perfil = DagaApplication.getInstance().getUserData().getSettingList();
            steps_target_percentage_for_animation = Math.min(100f, (steps / perfil.getFloatSetting("steps") * 100f));
            kcal_max_percentage_for_animation = Math.min(100f, ((float) kcal / perfil.getFloatSetting("calories") * 100f));
        }

        textviewSteps.setText(String.valueOf(steps));
        // Kilocalories are rounded at scale 0 in half-up mode and then cast to int, so 152.5 shows
        // as 153.
        textviewKcal.setText(String.valueOf((int) BraceletUtils.round(kcal, 0, BigDecimal.ROUND_HALF_UP)));
        textviewKilometers.setText(Utils.formatToString(kilometers));
        playAnimation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When Utils.isDkvUser() is true, the choose_device item is hidden.
        inflater.inflate(R.menu.fragment_devices, menu);
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }

    /**
     * Binds the views and sets the ring drawables. When Utils.isDkvUser() is true it also swaps
     * the background, ring, circle and medal images and recolors the icons and texts.
     */
    private void initComponents(View v) {
        imgSteps = (CustomImageView) v.findViewById(R.id.bracelet_activity_circle_steps);
        imgSteps.setImage(R.drawable.steps_circle_exterior_ring);
        imgKcal = (CustomImageView) v.findViewById(R.id.bracelet_activity_circle_kcal);
        imgKcal.setImage(R.drawable.steps_circle_interior_ring);
        textviewSteps = (TextView) v.findViewById(R.id.bracelet_activity_steps_text);
        textviewKcal = (TextView) v.findViewById(R.id.bracelet_activity_kcal_text);
        textviewKilometers = (TextView) v.findViewById(R.id.bracelet_activity_distance_text);
        bracelet_activity_summary_charts_button = (ImageView) v.findViewById(R.id.bracelet_activity_summary_charts_button);
        bracelet_activity_summary_moon_button = (ImageView) v.findViewById(R.id.bracelet_activity_summary_moon_button);
        bracelet_activity_summary_sport_button = (ImageView) v.findViewById(R.id.bracelet_activity_summary_sport_button);
        bracelet_activity_find_button = v.findViewById(R.id.bracelet_activity_find_button);

        textviewTargetKm = (TextView) v.findViewById(R.id.bracelet_activity_target_distance);
        textviewTargetSteps = (TextView) v.findViewById(R.id.bracelet_activity_target_steps);
        textviewTargetCalories = (TextView) v.findViewById(R.id.bracelet_activity_target_calories);

        if (Utils.isDkvUser()) {
            ImageView bg = (ImageView) v.findViewById(R.id.bracelet_activity_background);
            bg.setImageDrawable(getResources().getDrawable(R.drawable.bg_dkv_ul));
            imgSteps.setImage(R.drawable.steps_circle_exterior_ring_dkv);
            imgKcal.setImage(R.drawable.steps_circle_interior_ring_dkv);
            ImageView circle = (ImageView) v.findViewById(R.id.imgBgStepsCircle);
            circle.setImageDrawable(getResources().getDrawable(R.drawable.steps_circle_bg_dkv));

            ImageView medal = (ImageView) v.findViewById(R.id.bracelet_activity_medal_image);
            medal.setImageDrawable(getResources().getDrawable(R.drawable.ic_medal_dkv));

            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_moon);
            int c = ContextCompat.getColor(getContext(), R.color.dkv_green);
            // setTint exists from API 21; older versions get the same color through an SRC_IN
            // color filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon.setTint(c);
            } else {
                icon.setColorFilter(c, PorterDuff.Mode.SRC_IN);
            }
            bracelet_activity_summary_moon_button.setImageDrawable(icon);
            Drawable iconChart = ContextCompat.getDrawable(getContext(), R.drawable.ic_chart_button);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                iconChart.setTint(c);
            } else {
                iconChart.setColorFilter(c, PorterDuff.Mode.SRC_IN);
            }

            bracelet_activity_summary_charts_button.setImageDrawable(iconChart);

            ((TextView) v.findViewById(R.id.bracelet_activity_distance_text)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) v.findViewById(R.id.bracelet_activity_steps_text)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) v.findViewById(R.id.bracelet_activity_kcal_text)).setTextColor(getResources().getColor(R.color.dkv_green));
            ((TextView) v.findViewById(R.id.bracelet_activity_results_title)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) v.findViewById(R.id.bracelet_activity_goals_title)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) v.findViewById(R.id.bracelet_activity_second_slash)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) v.findViewById(R.id.bracelet_activity_first_slash)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) v.findViewById(R.id.txtDistance)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) v.findViewById(R.id.txtSteps)).setTextColor(getResources().getColor(android.R.color.white));
            ((TextView) v.findViewById(R.id.txtKcal)).setTextColor(getResources().getColor(R.color.dkv_green));
            textviewTargetKm.setTextColor(getResources().getColor(android.R.color.white));
            textviewTargetSteps.setTextColor(getResources().getColor(android.R.color.white));
            textviewTargetCalories.setTextColor(getResources().getColor(R.color.dkv_green));
            textviewSteps.setTextColor(getResources().getColor(android.R.color.white));
            textviewKcal.setTextColor(getResources().getColor(R.color.dkv_green));


        }
    }

    private void initListeners() {
        // The sleep screen is requested through a broadcast with the show_sleep_fragment action
        // rather than opened directly.
        bracelet_activity_summary_moon_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setAction("es.zenravia.daga.show_sleep_fragment");
                FragmentSteps.this.getContext().sendBroadcast(i);
            }
        });

        bracelet_activity_summary_charts_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FragmentSteps.this.activity, BraceletTodayStatsActivity.class);
                FragmentSteps.this.activity.startActivity(intent);
            }
        });

        bracelet_activity_summary_sport_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FragmentSteps.this.activity, BraceletExerciseActivity.class);
                FragmentSteps.this.activity.startActivity(intent);
            }
        });

        // Sends a BROADCAST_ACTION_START broadcast asking for the find-bracelet action on the
        // connected bracelet's address. onConnected shows this button, and a disconnected status
        // hides it.
        bracelet_activity_find_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppConstants.BROADCAST_ACTION_START);
                intent.putExtra(AppConstants.EXTRA_DEVICE_ADDRESS, BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL));
                intent.putExtra(AppConstants.EXTRA_ACTION, AppConstants.ACTION_FIND_PURIFIT_BRACELET);
                activity.sendBroadcast(intent);
            }
        });
    }

    /**
     * Handles all six registered actions on the main thread, comparing action names without regard
     * to case.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC")) {
                // A finished sync reloads today's data from the database.
                FragmentSteps.this.fillWithDBData();
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET")) {
                // Status updates touch views, so they are ignored while the fragment is detached.
                if (!isAdded()) {
                    return;
                }
                // The value is -1 when the extra is missing, which matches none of the checks
                // below. The three checks are separate ifs, each tested against the same status.
                int status = intent.getIntExtra("status", -1);

                if (status == BluetoothProfile.STATE_CONNECTED) {
                    if (intent.hasExtra("deviceAddress")) {
                        String deviceAddr = intent.getStringExtra("deviceAddress");
                        onConnected(deviceAddr);
                    }
                }
                if (status == DGBleDevice.STATE_READY) {
                    FragmentSteps.this.fillWithDBData();
                }
                if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    bracelet_activity_find_button.setVisibility(View.GONE);
                }
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS")) {
                // Live readings can only raise the totals. Example: with 4,200 current steps, a
                // reading of 4,150 keeps 4,200.
                currentSteps = Math.max(intent.getIntExtra("steps", 0), currentSteps);
                currentCalories = Math.max(intent.getDoubleExtra("calories", 0d), currentCalories);
                currentDistance = Math.max(intent.getDoubleExtra("distance", 0d), currentDistance);
                // fillUI touches views and restarts the timer, so it runs on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillUI(currentSteps, currentCalories, currentDistance);
                    }
                });
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_BRACELET_STARTED_UPDATE")) {
                // Only informs the user; no totals change here.
                Toast.makeText(activity.getApplicationContext(), R.string.updating_historical_data, Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.bracelet.BROADCAST_ACTION_SYNC_BRACELET_DATA")) {
                // Requests steps and then sleep data from the connected bracelet.
                FragmentSteps.this.syncBraceletData();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(serviceReceiver);
        // Stops the ring animation so no ticks run after the fragment is gone.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isAdded()) {
            super.setUpToolbar(getString(R.string.title_bracelet_main));
            String deviceAddr = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
            if (deviceAddr != null) {
                onConnected(deviceAddr);
            }

            if (initialized){
                int devStatus = BluetoothLeService.getInstance().getDeviceStatus(deviceAddr);
                if (devStatus == DGBleDevice.STATE_READY){
                    fillWithDBData();
                }
            }

        }
    }

    /**
     * Shows the sport and find buttons only when the connected device at this address is a
     * DGBleDeviceBraceletAT500, and never hides them. It does nothing before initialized or for a
     * null or empty address.
     */
    private void onConnected(String address){
        if (initialized){
            if (address!=null && !address.isEmpty()){
                if (BluetoothLeService.getInstance().getConnectedDeviceByAddr(address) instanceof DGBleDeviceBraceletAT500) {
                    bracelet_activity_summary_sport_button.setVisibility(View.VISIBLE);
                    bracelet_activity_find_button.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Sends two "es.zenravia.daga.ble.start" broadcasts with the same device address, first with
     * the action "steps" and then with "sleep".
     */
    public void syncBraceletData(){
        String deviceAddr = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);

        Intent stepsIntent = new Intent("es.zenravia.daga.ble.start");
        stepsIntent.putExtra("deviceAddress", deviceAddr);
        stepsIntent.putExtra("action", "steps");
        activity.sendBroadcast(stepsIntent);

        Intent sleepIntent = new Intent("es.zenravia.daga.ble.start");
        sleepIntent.putExtra("deviceAddress", deviceAddr);
        sleepIntent.putExtra("action", "sleep");
        activity.sendBroadcast(sleepIntent);
    }

    /**
     * Shows or hides the progress indicator and disables the moon, charts and sport buttons while
     * loading. The find button is left unchanged.
     */
    public void lockView(boolean lockIt) {
        showProgress(lockIt);
        bracelet_activity_summary_moon_button.setEnabled(!lockIt);
        bracelet_activity_summary_charts_button.setEnabled(!lockIt);
        bracelet_activity_summary_sport_button.setEnabled(!lockIt);
    }

    /**
     * Reads today's bracelet records off the main thread, from local midnight up to the next
     * midnight.
     */
    private class GetBraceletData extends AsyncTask<Void, Void, DGBraceletDataForOneDay> {
        Calendar startOfDay;

        public GetBraceletData() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
            // Midnight today in the default time zone, computed on the main thread before the
            // read. onPostExecute compares the saved reading's date against it.
            startOfDay = new GregorianCalendar();
            startOfDay.set(GregorianCalendar.HOUR_OF_DAY, 0);
            startOfDay.set(GregorianCalendar.MINUTE, 0);
            startOfDay.set(GregorianCalendar.SECOND, 0);
            startOfDay.set(GregorianCalendar.MILLISECOND, 0);
        }

        @Override
        protected DGBraceletDataForOneDay doInBackground(Void... params) {
            Calendar startOfDayDateForComparison = (Calendar) startOfDay.clone();
            Calendar endOfDayDate = (Calendar) startOfDayDateForComparison.clone();
            // One day later, so the range is today 00:00 to tomorrow 00:00. Adding DAY_OF_MONTH
            // rolls over months, so the 31st goes to the 1st of the next month.
            endOfDayDate.add(GregorianCalendar.DAY_OF_MONTH, 1);

            DBManager db = new DBManager(DagaApplication.getInstance().getApplicationContext());
            // Reads records for the current token, with the type argument 2, between the two
            // dates, and wraps them for the per-day totals used in onPostExecute.
            ArrayList dbEntries = (ArrayList) db.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getToken(), 2, startOfDay, endOfDayDate);
            return new DGBraceletDataForOneDay(dbEntries);
        }

        @Override
        protected void onPostExecute(DGBraceletDataForOneDay day) {
            lockView(false);
            // The database totals replace whatever was shown, including higher live values; the
            // saved real-time reading below can raise them back.
            currentSteps = day.getTotalStepsInDay();
            currentCalories = day.getTotalCaloriesInDay();
            currentDistance = day.getTotalDistanceInDay();

            //AQUI COMPARAMOS SI ESTA ES LA ÚLTIMA SINCRO EN TIEMPO REAL Y ACTUALIZAMOS DATOS
            long syncDate = 0;
            int steps = 0;
            double dist = 0d;
            double cal = 0d;
            // The saved reading is JSON holding date, steps, distance and calories. An empty
            // string skips parsing, and a failure partway leaves the later values at 0 and is only
            // printed.
            String lastRealTimeData = PreferenceUtil.getNewBraceletLastRealTimeData();
            if (!lastRealTimeData.isEmpty()) {
                try {
                    JSONObject saved = new JSONObject(JSONUtils.convertStandardJSONString(lastRealTimeData));
                    syncDate = (long) saved.get("date");
                    steps = (int) saved.get("steps");
                    dist = ((Number) saved.get("distance")).doubleValue();
                    cal = ((Number) saved.get("calories")).doubleValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Used only when the saved date is positive and at or after today's midnight, so a
            // reading from yesterday is ignored. Example: the database gives 4,000 steps and
            // today's saved reading 4,200, so 4,200 is shown.
            if (syncDate > 0 && syncDate >= startOfDay.getTimeInMillis()) {
                try {
                    currentSteps = Math.max(currentSteps, steps);
                    currentCalories = Math.max(currentCalories, cal);
                    currentDistance = Math.max(currentDistance, dist);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Updates the texts and ring targets and restarts the animation.
            fillUI(currentSteps, currentCalories, currentDistance);

        }
    }


}
