/*
 * Edits the tensiometer settings of the current user: alert and send-all switches, day and alarm
 * limits, systolic, diastolic and pulse thresholds, e-mail contacts, usual arm, and up to three
 * bracelet measurement intervals. Each edit goes through setSetting into userSettingsCopy, or into
 * the contacts list behind the adapter, and is only read back from there. Nothing is persisted
 * until the save menu item runs TaskSaveData. That task writes the database, updates the in-memory
 * user and posts the settings over REST, then schedules or clears reminders and tells connected
 * devices. An interval is edited in a fixed chain: start time picker, end time picker, period
 * picker, then checkAndShowInterval validates it.
 */
package es.zenravia.daga.fragments.config;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.ConfigContactsAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.BluetoothLeDevices.helpers.TensioBraceletMeasurementInterval;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the adapter's EditContactsListener, so each contact row calls back into onEdit or
 * onRemove with its list position. That position indexes the same contacts list the adapter shows.
 */
public class FragmentConfig extends BaseFragment implements ConfigContactsAdapter.EditContactsListener {
    /**
     * Rows wrapping the two switches. The click listener is on the row, and it flips the switch by
     * hand before storing the new state.
     */
    private LinearLayout lLayoutConfigAlertSwitch, lLayoutConfigAllSwitch;
    private SwitchCompat sw_all, sw_alert;

    /**
     * Labels for the day, alarm and threshold values. generateNumberPickerDialog parses these
     * texts back to seed its picker, so they must hold plain integers or be empty.
     */
    private TextView txtConfigAlert, txtConfigAlertMax, txtConfigMaxSys, txtConfigMinSys,
            txtConfigMaxDia, txtConfigMinDia, txtConfigMaxPul, txtConfigMinPul;
    private LinearLayout lLayoutConfigAlert, lLayoutConfigAlertMax;
    private TextView btnConfigAddContact;
    /**
     * The list is shared with mAdapter, so every change must be followed by notifyDataSetChanged
     * on the UI thread. TaskSaveData saves it as the device's contact set.
     */
    private ArrayList<DGContact> contacts;
    private ConfigContactsAdapter mAdapter;
    /**
     * Kept so each alert toggle can cancel the previous toast before showing a new one.
     */
    private Toast toast;
    private ListView lvConfigEmails;
    /**
     * Shown over the measurement thresholds while sendAll is on, and hidden when it is off.
     */
    private View viewMessureDisabled;
    /**
     * The tensiometer subset of the user's settings. All edits on this screen land here, and
     * TaskSaveData hands it to the database, the in-memory user and the REST call.
     */
    private DGSettingList userSettingsCopy;

    /**
     * The progress view that lockView toggles while TaskSaveData runs.
     */
    private View mProgressView;

    /**
     * Bracelet widgets are package-private and are bound in initComponents. Interval rows 1 to 3
     * map to slots 1 to 3, and a row at GONE marks a free slot for the add button.
     */
    TextView fragmentConfig_braceletTitle;
    TextView fragmentConfig_tensiobracelet_interval1_title;
    TextView fragmentConfig_tensiobracelet_interval1_value;
    TextView fragmentConfig_tensiobracelet_interval2_title;
    TextView fragmentConfig_tensiobracelet_interval2_value;
    TextView fragmentConfig_tensiobracelet_interval3_title;
    TextView fragmentConfig_tensiobracelet_interval3_value;
    TextView fragmentConfig_addIntervalButton;
    RelativeLayout fragmentConfig_tensiobracelet_interval1;
    RelativeLayout fragmentConfig_tensiobracelet_interval2;
    RelativeLayout fragmentConfig_tensiobracelet_interval3;
    ImageView fragmentConfig_tensiobracelet_interval1_delete;
    ImageView fragmentConfig_tensiobracelet_interval2_delete;
    ImageView fragmentConfig_tensiobracelet_interval3_delete;

    /**
     * The usual-arm row and its two buttons. setHandSelected keeps their look and the
     * tensiobracelet_left_hand setting in step.
     */
    LinearLayout fragmentConfig_usualArmLayout;
    TextView fragmentConfig_leftArmButton;
    TextView fragmentConfig_rightArmButton;


    /**
     * Display labels for the period picker. Index i shows 30·(i+1) minutes, so index 0 shows 30
     * and index 7 shows 240. This matches getTextForPeriod.
     */
    private ArrayList<String> sedentaryTimePickerValues;

    /**
     * The Bundle is empty; the fragment reads its state from DagaApplication's current user, not
     * from arguments.
     */
    public static FragmentConfig newInstance() {
        FragmentConfig fragment = new FragmentConfig();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The settings subset and contacts are loaded before initComponents and initGUI, because
        // initGUI reads both. initListeners needs the views bound by initComponents.
        View v = inflater.inflate(R.layout.fragment_config, container, false);

        // Needed so onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_tensiometer_config));

        userSettingsCopy = DagaApplication.getInstance().getActualUser().getSettingList().getSubsetForDevice(AppConstants.DEVICE_TENSIOMETER);
        contacts = DagaApplication.getInstance().getActualUser().getContactsForDevice(AppConstants.DEVICE_TENSIOMETER);
        initComponents(v);
        initListeners();
        initGUI();

        // Built after initGUI, which is fine because only the period picker dialogs read this
        // list, and they open later on user action.
        sedentaryTimePickerValues = new ArrayList<>();
        sedentaryTimePickerValues.add("30 " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("60 " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("90 " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("120 " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("150 " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("180 " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("210 " + getString(R.string.minutes_abbreviation));
        sedentaryTimePickerValues.add("240 " + getString(R.string.minutes_abbreviation));

        return v;
    }

    /**
     * Delegates to showProgress, so TaskSaveData can show progress before it starts and hide it
     * when it ends.
     */
    public void lockView(boolean value) {
        showProgress(value);
    }

    /**
     * Binds every widget field; this must run before initListeners and initGUI, which dereference
     * them. The add-interval button is looked up under the fragmentConfig_addContact id.
     */
    private void initComponents(View v) {
        lLayoutConfigAlertSwitch = (LinearLayout) v.findViewById(R.id.lLayoutConfigAlertSwitch);
        sw_alert = (SwitchCompat) v.findViewById(R.id.sw_alert);
        lLayoutConfigAllSwitch = (LinearLayout) v.findViewById(R.id.lLayoutConfigAllSwitch);
        sw_all = (SwitchCompat) v.findViewById(R.id.sw_all);

        lvConfigEmails = (ListView) v.findViewById(R.id.lvConfigEmails);
        btnConfigAddContact = (TextView) v.findViewById(R.id.btnConfigAddContact);

        txtConfigAlert = (TextView) v.findViewById(R.id.txtConfigAlert);
        txtConfigAlertMax = (TextView) v.findViewById(R.id.txtConfigAlertMax);
        txtConfigMaxSys = (TextView) v.findViewById(R.id.txtConfigMaxSys);
        txtConfigMinSys = (TextView) v.findViewById(R.id.txtConfigMinSys);
        txtConfigMaxDia = (TextView) v.findViewById(R.id.txtConfigMaxDia);
        txtConfigMinDia = (TextView) v.findViewById(R.id.txtConfigMinDia);
        txtConfigMaxPul = (TextView) v.findViewById(R.id.txtConfigMaxPul);
        txtConfigMinPul = (TextView) v.findViewById(R.id.txtConfigMinPul);

        mProgressView = v.findViewById(R.id.progressBar);

        lLayoutConfigAlert = (LinearLayout) v.findViewById(R.id.lLayoutConfigAlert);
        lLayoutConfigAlertMax = (LinearLayout) v.findViewById(R.id.lLayoutConfigAlertMax);

        viewMessureDisabled = v.findViewById(R.id.viewMessureDisabled);

        fragmentConfig_braceletTitle = (TextView) v.findViewById(R.id.fragmentConfig_braceletTitle);
        fragmentConfig_tensiobracelet_interval1_title = (TextView) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval1_title);
        fragmentConfig_tensiobracelet_interval1_value = (TextView) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval1_value);
        fragmentConfig_tensiobracelet_interval2_title = (TextView) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval2_title);
        fragmentConfig_tensiobracelet_interval2_value = (TextView) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval2_value);
        fragmentConfig_tensiobracelet_interval3_title = (TextView) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval3_title);
        fragmentConfig_tensiobracelet_interval3_value = (TextView) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval3_value);
        fragmentConfig_addIntervalButton = (TextView) v.findViewById(R.id.fragmentConfig_addContact);
        fragmentConfig_tensiobracelet_interval1 = (RelativeLayout) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval1);
        fragmentConfig_tensiobracelet_interval2 = (RelativeLayout) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval2);
        fragmentConfig_tensiobracelet_interval3 = (RelativeLayout) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval3);
        fragmentConfig_tensiobracelet_interval1_delete = (ImageView) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval1_delete);
        fragmentConfig_tensiobracelet_interval2_delete = (ImageView) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval2_delete);
        fragmentConfig_tensiobracelet_interval3_delete = (ImageView) v.findViewById(R.id.fragmentConfig_tensiobracelet_interval3_delete);

        fragmentConfig_usualArmLayout = (LinearLayout) v.findViewById(R.id.fragmentConfig_usualArmLayout);
        fragmentConfig_leftArmButton = (TextView) v.findViewById(R.id.fragmentConfig_leftArmButton);
        fragmentConfig_rightArmButton = (TextView) v.findViewById(R.id.fragmentConfig_rightArmButton);
    }

    private void initListeners() {
        // Flips the switch and stores its state as the string "true" or "false". Like every
        // setting, the change stays in userSettingsCopy until save.
        lLayoutConfigAlertSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sw_alert.isChecked()) {
                    sw_alert.setChecked(false);
                } else {
                    sw_alert.setChecked(true);
                }

                setSetting("alertsEnabled_tensiometer", String.valueOf(sw_alert.isChecked()));

                // Cancelling first means fast repeated taps show only the latest message instead
                // of queuing several toasts.
                if(toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(getActivity().getApplicationContext(), sw_alert.isChecked() ? activity.getString(R.string.config_activate_alerts) : activity.getString(R.string.config_deactivate_alerts), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        btnConfigAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position -1 marks an add; createDialog only reads the position in the edit
                // branch.
                createDialog("dialog_add_contact", -1);
            }
        });

        lLayoutConfigAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type string picks the picker range, the dialog texts and the setting key the
                // value is stored under.
                generateNumberPickerDialog("dialog_config_alert");
            }
        });

        lLayoutConfigAlertMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog("dialog_config_alert_max");
            }
        });

        lLayoutConfigAllSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sw_all.isChecked()) {
                    sw_all.setChecked(false);
                } else {
                    sw_all.setChecked(true);
                }

                // The overlay follows the switch at once, so the thresholds look disabled while
                // every measurement is sent.
                setSetting("sendAll", String.valueOf(sw_all.isChecked()));
                viewMessureDisabled.setVisibility(sw_all.isChecked() ? View.VISIBLE : View.GONE);
            }
        });

        txtConfigMaxSys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each threshold label opens its own picker type. The six handlers differ only in
                // the type string.
                generateNumberPickerDialog("dialog_config_max_sys");
            }
        });

        txtConfigMinSys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog("dialog_config_min_sys");
            }
        });

        txtConfigMaxDia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog("dialog_config_max_dia");
            }
        });

        txtConfigMinDia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog("dialog_config_min_dia");
            }
        });

        txtConfigMaxPul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog("dialog_config_max_pul");
            }
        });

        txtConfigMinPul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog("dialog_config_min_pul");
            }
        });


        fragmentConfig_addIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the first free slot in order 1, 2, 3 and starts the start, end, period
                // chain for it. If all three rows are visible, nothing happens.
                if(fragmentConfig_tensiobracelet_interval1.getVisibility() == View.GONE) {
                    showDialogPickStartTime(1);
                } else if(fragmentConfig_tensiobracelet_interval2.getVisibility() == View.GONE) {
                    showDialogPickStartTime(2);
                } else if(fragmentConfig_tensiobracelet_interval3.getVisibility() == View.GONE) {
                    showDialogPickStartTime(3);
                }
            }
        });

        fragmentConfig_tensiobracelet_interval1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a filled row runs the same chain on that slot, with its stored times as
                // the picker defaults.
                showDialogPickStartTime(1);
            }
        });
        fragmentConfig_tensiobracelet_interval2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogPickStartTime(2);
            }
        });
        fragmentConfig_tensiobracelet_interval3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogPickStartTime(3);
            }
        });

        fragmentConfig_tensiobracelet_interval1_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete buttons shift the later slots down, so filled slots stay contiguous from
                // 1.
                deleteInterval(1);
            }
        });

        fragmentConfig_tensiobracelet_interval2_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteInterval(2);
            }
        });

        fragmentConfig_tensiobracelet_interval3_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteInterval(3);
            }
        });


        fragmentConfig_rightArmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right arm is stored as false in tensiobracelet_left_hand.
                setHandSelected(false);
            }
        });

        fragmentConfig_leftArmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHandSelected(true);
            }
        });

        fragmentConfig_usualArmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reapplies the stored arm, left when none is stored. This redraws the buttons and
                // writes the value again.
                Boolean isLeftArm = userSettingsCopy.getBooleanSetting("tensiobracelet_left_hand");
                if(isLeftArm != null) {
                    setHandSelected(isLeftArm);
                } else {
                    setHandSelected(true);
                }

            }
        });
    }

    /**
     * Fills every widget from userSettingsCopy and contacts. It runs once from onCreateView, after
     * the views and listeners are set.
     */
    private void initGUI() {

        if (Utils.isDkvUser()) {
            // Utils.isDkvUser() switches to an alternate set of drawables and colors here and in
            // several other places.
            btnConfigAddContact.setBackgroundResource(R.drawable.save_button_selector_dkv);
        }

        // The adapter gets the same list object, which the contact dialogs later mutate in place.
        mAdapter = new ConfigContactsAdapter(getActivity(), contacts);
        mAdapter.addEditContactsListener(this);
        lvConfigEmails.setAdapter(mAdapter);

        // When alertsEnabled_tensiometer is missing, the switch starts off.
        sw_alert.setChecked(userSettingsCopy.getBooleanSetting("alertsEnabled_tensiometer", false));

        // If maxDays is missing, the label holds no number. The picker then fails to parse it and
        // starts at 0.
        txtConfigAlert.setText(userSettingsCopy.getStringSetting("maxDays"));

        String maxAlarmsSaved = userSettingsCopy.getStringSetting("maxAlarms");
        // A missing or empty maxAlarms shows as 0, so the alarm picker always has a number to
        // parse.
        if (maxAlarmsSaved == null || maxAlarmsSaved.isEmpty()) {
            maxAlarmsSaved = "0";
        }
        txtConfigAlertMax.setText(maxAlarmsSaved);

        sw_all.setChecked(userSettingsCopy.getBooleanSetting("sendAll", false));

        txtConfigMaxSys.setText(userSettingsCopy.getStringSetting("maxSystolic"));
        txtConfigMinSys.setText(userSettingsCopy.getStringSetting("minSystolic"));
        txtConfigMaxDia.setText(userSettingsCopy.getStringSetting("maxDiastolic"));
        txtConfigMinDia.setText(userSettingsCopy.getStringSetting("minDiastolic"));
        txtConfigMaxPul.setText(userSettingsCopy.getStringSetting("maxPulse"));
        txtConfigMinPul.setText(userSettingsCopy.getStringSetting("minPulse"));

        // With the default of true, a missing setting selects the left arm. setHandSelected also
        // writes the value back, so tensiobracelet_left_hand is set in the copy as soon as the
        // screen opens.
        Boolean isLeftArm = userSettingsCopy.getBooleanSetting("tensiobracelet_left_hand", true);
        if(isLeftArm != null) {
            setHandSelected(isLeftArm);
        } else {
            setHandSelected(true);
        }

        // Draws the interval rows and the add button from the stored interval settings.
        initIntervalsGUI();

        if (Utils.isDkvUser()) {
            int greenColor = getResources().getColor(R.color.dkv_green);
            txtConfigAlert.setTextColor(greenColor);
            txtConfigAlertMax.setTextColor(greenColor);
            txtConfigMaxSys.setTextColor(greenColor);
            txtConfigMinSys.setTextColor(greenColor);
            txtConfigMaxDia.setTextColor(greenColor);
            txtConfigMinDia.setTextColor(greenColor);
            txtConfigMaxPul.setTextColor(greenColor);
            txtConfigMinPul.setTextColor(greenColor);
        }

        // Reads sendAll from the settings rather than from sw_all, which was set from the same
        // value a few lines above.
        viewMessureDisabled.setVisibility(userSettingsCopy.getBooleanSetting("sendAll", false) ? View.VISIBLE : View.GONE);
    }

    /**
     * A slot's row is shown only when its start is non-empty and its end and period are both
     * present. An empty start hides the row. A start with a missing end or period leaves the row's
     * visibility as it was.
     */
    private void initIntervalsGUI() {
        String i1start = userSettingsCopy.getStringSetting("tensiobracelet_interval1_start");
        if(i1start != null && !i1start.isEmpty()) {
            String i1end = userSettingsCopy.getStringSetting("tensiobracelet_interval1_end");
            Integer i1period = userSettingsCopy.getIntSetting("tensiobracelet_interval1_period");
            if (i1end != null && i1period != null) {
                fragmentConfig_tensiobracelet_interval1.setVisibility(View.VISIBLE);
                fragmentConfig_tensiobracelet_interval1_value.setText(
                        getString(R.string.tensiobracelet_interval_text, i1start, i1end, getTextForPeriod(i1period)));
            }
        } else {
            fragmentConfig_tensiobracelet_interval1.setVisibility(View.GONE);
        }

        String i2start = userSettingsCopy.getStringSetting("tensiobracelet_interval2_start");
        if(i2start != null && !i2start.isEmpty()) {
            String i2end = userSettingsCopy.getStringSetting("tensiobracelet_interval2_end");
            Integer i2period = userSettingsCopy.getIntSetting("tensiobracelet_interval2_period");
            if (i2end != null && i2period != null) {
                fragmentConfig_tensiobracelet_interval2.setVisibility(View.VISIBLE);
                fragmentConfig_tensiobracelet_interval2_value.setText(
                        getString(R.string.tensiobracelet_interval_text, i2start, i2end, getTextForPeriod(i2period)));
            }
        } else {
            fragmentConfig_tensiobracelet_interval2.setVisibility(View.GONE);
        }

        String i3start = userSettingsCopy.getStringSetting("tensiobracelet_interval3_start");
        if(i3start != null && !i3start.isEmpty()) {
            String i3end = userSettingsCopy.getStringSetting("tensiobracelet_interval3_end");
            Integer i3period = userSettingsCopy.getIntSetting("tensiobracelet_interval3_period");
            if (i3end != null && i3period != null) {
                fragmentConfig_tensiobracelet_interval3.setVisibility(View.VISIBLE);
                fragmentConfig_tensiobracelet_interval3_value.setText(
                        getString(R.string.tensiobracelet_interval_text, i3start, i3end, getTextForPeriod(i3period)));
            }
            // The add button depends on slot 3 alone: a non-empty slot 3 start hides it, and
            // otherwise it shows. Because deletes shift slots down, slot 3 is only filled when all
            // three are.
            fragmentConfig_addIntervalButton.setVisibility(View.GONE);
        } else {
            fragmentConfig_tensiobracelet_interval3.setVisibility(View.GONE);
            fragmentConfig_addIntervalButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the save menu; under the alternate theme, the save and devices icons are
        // swapped.
        inflater.inflate(R.menu.action_bar_save_button, menu);

        if (Utils.isDkvUser()) {
            menu.findItem(R.id.menu_item_save).setIcon(getResources().getDrawable(R.drawable.ic_save_menu_dkv));
            menu.findItem(R.id.menu_item_devices).setIcon(getResources().getDrawable(R.drawable.ic_menu_devices_dkv));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                // Runs the save off the UI thread. From Honeycomb on, executeOnExecutor uses the
                // thread pool so the task is not queued behind other serially run tasks.
                TaskSaveData tTaskSaveData = new TaskSaveData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    tTaskSaveData.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    tTaskSaveData.execute((Void) null);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
            }
        // Returning true marks the save item as handled; other items fall through to the base
        // class.
        return true;
    }

    /**
     * Single entry point for every edit on this screen. It passes the user's token and the
     * tensiometer device id with the key and value, and later reads through userSettingsCopy's
     * getters see the new value.
     */
    private void setSetting(String name, String value) {
        userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(),
                AppConstants.DEVICE_TENSIOMETER, name, value);
    }

    /**
     * Swaps backgrounds and text colors between the two arm buttons and stores the choice. It runs
     * from initGUI and on each arm tap.
     */
    private void setHandSelected(boolean isLeftArm) {
        // The selected button gets whitegrey text and the unselected one the platform tab
        // indicator color.
        int whiteGrey = ContextCompat.getColor(getContext(), R.color.whitegrey);
        int unselectedColor = ContextCompat.getColor(getContext(), android.R.color.tab_indicator_text);

        Drawable selectedButtonBg;
        Drawable unselectedButtonBg;
        if (Utils.isDkvUser()) {
            // The background drawables depend on the theme; the selected and unselected logic
            // below is shared.
            selectedButtonBg = ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg_dkv);
            unselectedButtonBg = ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg_dkv);
        } else {
            selectedButtonBg = ContextCompat.getDrawable(getContext(), R.drawable.config_button_selected_bg);
            unselectedButtonBg = ContextCompat.getDrawable(getContext(), R.drawable.config_button_bg);
        }

        if(isLeftArm) {
            fragmentConfig_rightArmButton.setBackground(unselectedButtonBg);
            fragmentConfig_leftArmButton.setBackground(selectedButtonBg);

            fragmentConfig_rightArmButton.setTextColor(unselectedColor);
            fragmentConfig_leftArmButton.setTextColor(whiteGrey);

            setSetting("tensiobracelet_left_hand", String.valueOf(true));
        } else {
            fragmentConfig_rightArmButton.setBackground(selectedButtonBg);
            fragmentConfig_leftArmButton.setBackground(unselectedButtonBg);

            fragmentConfig_rightArmButton.setTextColor(whiteGrey);
            fragmentConfig_leftArmButton.setTextColor(unselectedColor);

            setSetting("tensiobracelet_left_hand", String.valueOf(false));
        }
    }

    /**
     * One dialog serves both add and edit. Type "dialog_edit_contact" prefills the name and e-mail
     * from contacts at position and titles the dialog with the old name. Any other type shows
     * empty fields with hints.
     */
    private void createDialog(final String type, final int position) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText cName = new EditText(getActivity());
        // No-suggestions input for the name field. The e-mail field below also adds the e-mail
        // address variation.
        cName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (type.equals("dialog_edit_contact")) {
            cName.setText(contacts.get(position).getName());
        } else {
            cName.setHint(getString(R.string.config_name_hint));
        }
        cName
                .setPadding((int) getResources().getDimension(R.dimen.padding_medium),
                        (int) getResources().getDimension(R.dimen.padding_medium),
                        (int) getResources().getDimension(R.dimen.padding_medium),
                        (int) getResources().getDimension(R.dimen.padding_medium));
        layout.addView(cName);

        final EditText cEmail = new EditText(getActivity());
        cEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (type.equals("dialog_edit_contact")) {
            cEmail.setText(contacts.get(position).getEmail());
        } else {
            cEmail.setHint(getString(R.string.config_email_hint));
        }
        cEmail
                .setPadding((int) getResources().getDimension(R.dimen.padding_medium),
                        (int) getResources().getDimension(R.dimen.padding_medium),
                        (int) getResources().getDimension(R.dimen.padding_medium),
                        (int) getResources().getDimension(R.dimen.padding_medium));
        layout.addView(cEmail);

        // One LayoutParams object is shared by both fields: full width, wrap height, small side
        // margins and a large top margin.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins((int) getResources().getDimension(R.dimen.margin_small),
                (int) getResources().getDimension(R.dimen.padding_large),
                (int) getResources().getDimension(R.dimen.margin_small),
                0);

        cName.setLayoutParams(lparams);
        cEmail.setLayoutParams(lparams);

        if (type.equals("dialog_edit_contact")) {
            // The old name fills the %s placeholder in both the message and the title.
            builder.setMessage(String.format(this.activity.getString(R.string.edit_space), contacts.get(position).getName()));
            builder.setTitle(String.format(getString(R.string.editing_space), contacts.get(position).getName()));
        } else {
            builder.setMessage(R.string.add_contacts_name_and_email);
            builder.setTitle(R.string.creating_contact);
        }

        builder.setView(layout);
        // The positive label reads "create" for an add and the edit label otherwise. The listener
        // passed here is replaced once the dialog is shown.
        builder.setPositiveButton(type == "dialog_add_contact" ? getResources().getString(R.string.create) : getResources().getString(R.string.edit_user),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        // The button is fetched after show(), because AlertDialog creates its buttons only then.
        // Replacing the positive button's listener lets the dialog stay open when the input is
        // invalid.
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only when validation passes. Otherwise it stays up with an
                // error on the offending field.
                boolean wantToCloseDialog = false;

                final String name = cName.getText().toString();
                final String email = cEmail.getText().toString();

                // Both a valid e-mail and a non-empty name are required. When both are wrong, the
                // e-mail error is shown first.
                if (Utils.isEmailValid(email) && !name.isEmpty() && name != "") {
                    if (type == "dialog_add_contact") {
                        // An indeterminate progress dialog covers the work. The UI-thread runnable
                        // dismisses it after the list changes.
                        final ProgressDialog progress = ProgressDialog.show(getActivity(),
                                activity.getString(R.string.creating_contact),
                                String.format(activity.getString(R.string.creating_contact_space), name, email),
                                true);

                        // The DGContact is built on a worker thread from the name, e-mail, user
                        // token and device id. The list change is posted back to the UI thread
                        // because the adapter reads that list.
                        new Thread(new Runnable() {
                            public void run() {
                                final DGContact contact = new DGContact(
                                        name,
                                        email,
                                        DagaApplication.getInstance().getActualUser().getToken(),
                                        AppConstants.DEVICE_TENSIOMETER);

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        contacts.add(contact);
                                        mAdapter.notifyDataSetChanged();
                                        // Scrolls to the end, where the new contact was appended.
                                        lvConfigEmails.smoothScrollToPosition(mAdapter.getCount());
                                        progress.dismiss();
                                    }
                                });
                            }
                        }).start();

                    } else {
                        final ProgressDialog progress = ProgressDialog.show(getActivity(),
                                activity.getString(R.string.editing_contact),
                                String.format(activity.getString(R.string.editing_contact_space), name, email),
                                true);

                        // The edit path builds the new contact the same way but inside try, so an
                        // exception from the constructor is printed and the list is left
                        // unchanged.
                        new Thread(new Runnable() {
                            public void run() {
                                final DGContact contact;
                                try {
                                    contact = new DGContact(
                                            name,
                                            email,
                                            DagaApplication.getInstance().getActualUser().getToken(),
                                            AppConstants.DEVICE_TENSIOMETER);

                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The edited contact replaces the old one at the same
                                            // index, so the list order is kept. The list backs the
                                            // adapter, so it changes on the UI thread.
                                            contacts.remove(position);
                                            contacts.add(position, contact);
                                            mAdapter.notifyDataSetChanged();
                                            progress.dismiss();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                    // Set right after the thread starts; the dialog closes without waiting for the
                    // contact to be built.
                    wantToCloseDialog = true;
                } else if (!Utils.isEmailValid(email)) {
                    // An invalid e-mail keeps the dialog open and puts focus on the e-mail field
                    // with an error.
                    cEmail.setError(getString(R.string.error_invalid_email));
                    cEmail.requestFocus();
                } else {
                    cName.setError(getString(R.string.error_field_required));
                    cName.requestFocus();
                }

                if(wantToCloseDialog) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Works in three phases: seed wheel from the current label or stored period, set the picker
     * range for the type, then write wheel[0] to the setting and label on accept. wheel is a
     * one-element array so the anonymous listeners can change it.
     */
    private void generateNumberPickerDialog(final String type) {
        final int[] wheel = new int[1];
        // The seed comes from the label text; an unparsable label leaves wheel[0] at -1 until the
        // next switch resets it.
        try {
            switch (type) {
                case "dialog_config_alert":
                    wheel[0] = Integer.parseInt(txtConfigAlert.getText().toString());
                    break;
                case "dialog_config_alert_max":
                    String maxAlarms = txtConfigAlertMax.getText().toString();
                    // An empty alarm label seeds 0 instead of throwing.
                    if (maxAlarms == null || maxAlarms.isEmpty()) {
                        wheel[0] = 0;
                    } else {
                        wheel[0] = Integer.parseInt(maxAlarms);
                    }
                    break;
                case "dialog_config_max_sys":
                    wheel[0] = Integer.parseInt(txtConfigMaxSys.getText().toString());
                    break;
                case "dialog_config_min_sys":
                    wheel[0] = Integer.parseInt(txtConfigMinSys.getText().toString());
                    break;
                case "dialog_config_max_dia":
                    wheel[0] = Integer.parseInt(txtConfigMaxDia.getText().toString());
                    break;
                case "dialog_config_min_dia":
                    wheel[0] = Integer.parseInt(txtConfigMinDia.getText().toString());
                    break;
                case "dialog_config_max_pul":
                    wheel[0] = Integer.parseInt(txtConfigMaxPul.getText().toString());
                    break;
                case "dialog_config_min_pul":
                    wheel[0] = Integer.parseInt(txtConfigMinPul.getText().toString());
                    break;
                case "DIALOG_CONFIG_INTERVAL_PERIOD_1":
                    // Interval seeds come from the stored period index, which getIntervalPeriod
                    // turns into 0 when it is missing.
                    wheel[0] = getIntervalPeriod(1);
                    break;
                case "DIALOG_CONFIG_INTERVAL_PERIOD_2":
                    wheel[0] = getIntervalPeriod(2);
                    break;
                case "DIALOG_CONFIG_INTERVAL_PERIOD_3":
                    wheel[0] = getIntervalPeriod(3);
                    break;
            }
        } catch (Exception e) {
            wheel[0] = -1;
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final NumberPicker picker = new NumberPicker(getActivity());

        // Sets the range for each type. When the label does not parse, both wheel and picker reset
        // to the range's minimum. For example, max systolic uses 100 to 180: a label of "140"
        // starts the picker at 140, and a blank label starts it at 100.
        switch (type) {
            case "dialog_config_alert":
                picker.setMinValue(0);
                picker.setMaxValue(365);
                try {
                    picker.setValue(Integer.parseInt(txtConfigAlert.getText().toString()));
                } catch (Exception e) {
                    wheel[0] = 0;
                    picker.setValue(0);
                }
                break;
            case "dialog_config_alert_max":
                picker.setMinValue(0);
                picker.setMaxValue(15);
                try {
                    picker.setValue(Integer.parseInt(txtConfigAlertMax.getText().toString()));
                } catch (Exception e) {
                    wheel[0] = 0;
                    picker.setValue(0);
                }
                break;
            case "dialog_config_max_sys":
                picker.setMinValue(100);
                picker.setMaxValue(180);
                try {
                    picker.setValue(Integer.parseInt(txtConfigMaxSys.getText().toString()));
                } catch (Exception e) {
                    wheel[0] = 100;
                    picker.setValue(100);
                }
                break;
            case "dialog_config_min_sys":
                picker.setMinValue(80);
                picker.setMaxValue(160);
                try {
                    picker.setValue(Integer.parseInt(txtConfigMinSys.getText().toString()));
                } catch (Exception e) {
                    wheel[0] = 80;
                    picker.setValue(80);
                }
                break;
            case "dialog_config_max_dia":
                picker.setMinValue(60);
                picker.setMaxValue(120);
                try {
                    picker.setValue(Integer.parseInt(txtConfigMaxDia.getText().toString()));
                } catch (Exception e) {
                    wheel[0] = 60;
                    picker.setValue(60);
                }
                break;
            case "dialog_config_min_dia":
                picker.setMinValue(40);
                picker.setMaxValue(100);
                try {
                    picker.setValue(Integer.parseInt(txtConfigMinDia.getText().toString()));
                } catch (Exception e) {
                    wheel[0] = 40;
                    picker.setValue(40);
                }
                break;
            case "dialog_config_max_pul":
                picker.setMinValue(50);
                picker.setMaxValue(120);
                try {
                    picker.setValue(Integer.parseInt(txtConfigMaxPul.getText().toString()));
                } catch (Exception e) {
                    wheel[0] = 50;
                    picker.setValue(50);
                }
                break;
            case "dialog_config_min_pul":
                picker.setMinValue(30);
                picker.setMaxValue(100);
                try {
                    picker.setValue(Integer.parseInt(txtConfigMinPul.getText().toString()));
                } catch (Exception e) {
                    wheel[0] = 30;
                    picker.setValue(30);
                }
                break;
            case "DIALOG_CONFIG_INTERVAL_PERIOD_1":
                // Period pickers use indexes 0 to 7, and the labels list replaces the numbers on
                // screen. Index 3 appears as "120" followed by the minutes abbreviation.
                picker.setMinValue(0);
                picker.setMaxValue(7);
                picker.setValue(getIntervalPeriod(1));
                picker.setDisplayedValues(sedentaryTimePickerValues.toArray(new String[sedentaryTimePickerValues.size()]));
                break;
            case "DIALOG_CONFIG_INTERVAL_PERIOD_2":
                picker.setMinValue(0);
                picker.setMaxValue(7);
                picker.setValue(getIntervalPeriod(2));
                picker.setDisplayedValues(sedentaryTimePickerValues.toArray(new String[sedentaryTimePickerValues.size()]));
                break;
            case "DIALOG_CONFIG_INTERVAL_PERIOD_3":
                picker.setMinValue(0);
                picker.setMaxValue(7);
                picker.setValue(getIntervalPeriod(3));
                picker.setDisplayedValues(sedentaryTimePickerValues.toArray(new String[sedentaryTimePickerValues.size()]));
                break;
        }

        // The wheel wraps, so scrolling past 180 on max systolic comes back to 100.
        picker.setWrapSelectorWheel(true);
        // Each scroll overwrites wheel[0]. If the user accepts without scrolling, the seed from
        // the first phase is what gets stored.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                wheel[0] = newVal;
            }
        });

        switch (type) {
            case "dialog_config_alert":
                // The maxDays picker is the only one titled as a days picker; the other value
                // pickers share the number picker title.
                builder.setMessage(R.string.notify_within);
                builder.setTitle(R.string.days_picker);
                break;
            case "dialog_config_alert_max":
                builder.setMessage(R.string.maximum_alarms);
                builder.setTitle(R.string.number_picker);
                break;
            case "dialog_config_max_sys":
                builder.setMessage(R.string.max_systolic);
                builder.setTitle(R.string.number_picker);
                break;
            case "dialog_config_min_sys":
                builder.setMessage(R.string.min_systolic);
                builder.setTitle(R.string.number_picker);
                break;
            case "dialog_config_max_dia":
                builder.setMessage(R.string.max_diastolic);
                builder.setTitle(R.string.number_picker);
                break;
            case "dialog_config_min_dia":
                builder.setMessage(R.string.min_diastolic);
                builder.setTitle(R.string.number_picker);
                break;
            case "dialog_config_max_pul":
                builder.setMessage(R.string.max_pulse);
                builder.setTitle(R.string.number_picker);
                break;
            case "dialog_config_min_pul":
                builder.setMessage(R.string.min_pulse);
                builder.setTitle(R.string.number_picker);
                break;
            case "DIALOG_CONFIG_INTERVAL_PERIOD_1":
                // The three period types share one message and title; only the slot number in the
                // type string differs.
                builder.setMessage(getString(R.string.measure_every));
                builder.setTitle(getString(R.string.interval_period));
                break;
            case "DIALOG_CONFIG_INTERVAL_PERIOD_2":
                builder.setMessage(getString(R.string.measure_every));
                builder.setTitle(getString(R.string.interval_period));
                break;
            case "DIALOG_CONFIG_INTERVAL_PERIOD_3":
                builder.setMessage(getString(R.string.measure_every));
                builder.setTitle(getString(R.string.interval_period));
                break;
        }

        builder.setView(picker);
        // Empty listeners here give the buttons their labels. The positive one is replaced after
        // show() so its work runs before dismiss.
        builder.setPositiveButton(getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        final AlertDialog dialog = builder.create();

        dialog.show();

        // Stores the chosen number under the setting key for the type and echoes it in the label.
        // For a period, it stores the index and then validates the slot. Cancelling a period
        // dialog skips this, and the start and end the time pickers already stored remain in
        // place.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case "dialog_config_alert":
                        setSetting("maxDays", String.valueOf(wheel[0]));
                        txtConfigAlert.setText("" + wheel[0]);
                        break;
                    case "dialog_config_alert_max":
                        setSetting("maxAlarms", String.valueOf(wheel[0]));
                        txtConfigAlertMax.setText("" + wheel[0]);
                        break;
                    case "dialog_config_max_sys":
                        setSetting("maxSystolic", String.valueOf(wheel[0]));
                        txtConfigMaxSys.setText("" + wheel[0]);
                        break;
                    case "dialog_config_min_sys":
                        setSetting("minSystolic", String.valueOf(wheel[0]));
                        txtConfigMinSys.setText("" + wheel[0]);
                        break;
                    case "dialog_config_max_dia":
                        setSetting("maxDiastolic", String.valueOf(wheel[0]));
                        txtConfigMaxDia.setText("" + wheel[0]);
                        break;
                    case "dialog_config_min_dia":
                        setSetting("minDiastolic", String.valueOf(wheel[0]));
                        txtConfigMinDia.setText("" + wheel[0]);
                        break;
                    case "dialog_config_max_pul":
                        setSetting("maxPulse", String.valueOf(wheel[0]));
                        txtConfigMaxPul.setText("" + wheel[0]);
                        break;
                    case "dialog_config_min_pul":
                        setSetting("minPulse", String.valueOf(wheel[0]));
                        txtConfigMinPul.setText("" + wheel[0]);
                        break;
                    case "DIALOG_CONFIG_INTERVAL_PERIOD_1":
                        // setIntervalPeriod must run before checkAndShowInterval, which rebuilds
                        // the interval from the stored settings.
                        setIntervalPeriod(1, wheel[0]);
                        checkAndShowInterval(1);
                        break;
                    case "DIALOG_CONFIG_INTERVAL_PERIOD_2":
                        setIntervalPeriod(2, wheel[0]);
                        checkAndShowInterval(2);
                        break;
                    case "DIALOG_CONFIG_INTERVAL_PERIOD_3":
                        setIntervalPeriod(3, wheel[0]);
                        checkAndShowInterval(3);
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onEdit(final int position) {
        // Opens the shared contact dialog in edit mode for the tapped row.
        createDialog("dialog_edit_contact", position);
    }

    /**
     * Asks for confirmation using the contact's name. The removal changes only the local list,
     * which reaches storage when the configuration is saved.
     */
    @Override
    public void onRemove(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                String.format(this.activity.getString(R.string.do_you_want_to_delete), contacts.get(position).getName()));
        builder.setTitle(
                String.format(this.activity.getString(R.string.deleting), contacts.get(position).getName()));
        builder.setPositiveButton(this.activity.getString(R.string.delete_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        builder.setNegativeButton(this.activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The positive listener is replaced after show(), as in the other dialogs, so the removal
        // runs in this handler.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name and e-mail for the progress message are read before the runnable
                // removes the entry at position.
                final ProgressDialog progress = ProgressDialog.show(getActivity(),
                        activity.getString(R.string.deleting_contact),
                        String.format(activity.getString(R.string.deleting_contact_with_email), contacts.get(position).getName(), contacts.get(position).getEmail()),
                        true);
                // The worker thread only posts the removal back to the UI thread; no other work
                // happens off it.
                new Thread(new Runnable() {
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The list backs the adapter, so it changes on the UI thread.
                                contacts.remove(position);
                                mAdapter.notifyDataSetChanged();
                                progress.dismiss();
                            }
                        });
                    }
                }).start();

                // The confirm dialog closes right away, while the progress dialog stays until the
                // removal runs.
                dialog.dismiss();
            }
        });
    }

    /**
     * Persists the screen's edits. onPreExecute locks the view on the UI thread, doInBackground
     * saves, and onPostExecute acts on the result and unlocks.
     */
    private class TaskSaveData extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // Starts as an error (-1), so both a database update that returns false and any
            // exception lead onPostExecute to the failure branch.
            DGObjectResponse response = new DGObjectResponse(-1, null);
            try {
                // The database is written first. The in-memory user is updated, and the settings
                // sent over REST, only when that write returns true.
                if(DagaApplication.getInstance().getDbManager().updateUserSettingsAndContacts(userSettingsCopy,
                        contacts,
                        AppConstants.DEVICE_TENSIOMETER,
                        DagaApplication.getInstance().getActualUser().getToken())) {
                    DagaApplication.getInstance().getActualUser().addOrUpdateSettings(userSettingsCopy);
                    DagaApplication.getInstance().getActualUser().replaceContactsForDevice(contacts, AppConstants.DEVICE_TENSIOMETER);

                    // Sends the whole current user, which now holds the merged settings and the
                    // new contacts. The REST response becomes the task result.
                    response = RESTManager.sendUserSettings(DagaApplication.getInstance().getActualUser());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(DGObjectResponse object) {
            // A non-negative error code counts as success.
            if(object.getError() >= 0) {

                try {
                    DBManager db = DagaApplication.getInstance().getDbManager();
                    DGUser user = DagaApplication.getInstance().getActualUser();
                    // Alerts on: an alarm row is added for the token and, when maxDays is set, a
                    // reminder is scheduled. For example, with the stored alarm time on day 100 of
                    // the year and maxDays 7, next falls on day 107. Calendar.add rolls into the
                    // next year past its end.
                    if (sw_alert.isChecked()) {
                        db.addAlarm(DagaApplication.getInstance().getActualUser().getToken());
                        // The reminder is due maxDays after the last alarm or measurement; without
                        // maxDays none is set.
                        if (user.getSettingList().getIntSetting("maxDays") != null) {
                            Calendar next = Calendar.getInstance();
                            next.setTimeInMillis(db.readAlarmDateByToken(user.getToken()));
                            next.add(Calendar.DAY_OF_YEAR, user.getSettingList().getIntSetting("maxDays"));
                            DagaApplication.getInstance().setTensiometerReminder(user.getToken(), user.getName(), user.getId(), next);
                        }
                    } else {
                        // Alerts off: the alarm row is deleted and the reminder is cleared by
                        // passing a null time.
                        db.deleteAlarm(DagaApplication.getInstance().getActualUser().getToken());
                        DagaApplication.getInstance().setTensiometerReminder(user.getToken(), user.getName(), user.getId(), null);
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        // The reminder is shown under its tag and the user id, so a pending reminder
                        // for this user is removed when alerts are turned off.
                        notificationManager.cancel(AppConstants.NOTIFICATION_TAG_TENSIOMETER_REMINDER, DagaApplication.getInstance().getActualUser().getId());
                    }
                    // The confirmation toast comes before the device broadcasts, so a failure in
                    // them does not hide it.
                    Toast.makeText(getActivity().getApplicationContext(), R.string.configuration_saved, Toast.LENGTH_SHORT).show();

                    // If a tensiometer-type device is connected and it is the bracelet model, a
                    // broadcast asks it to reload its configuration.
                    String actualDeviceAddressConnected = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_TENSIOMETER);
                    if(actualDeviceAddressConnected != null && !actualDeviceAddressConnected.isEmpty()) {
                        DGBleDevice bleDevice = BluetoothLeService.getInstance().getConnectedDeviceByAddr(actualDeviceAddressConnected);
                        if(bleDevice != null && bleDevice instanceof DGBleDeviceTensiometerBracelet) {
                            Intent intent = new Intent("es.zenravia.daga.ble.start");
                            intent.putExtra("deviceAddress", actualDeviceAddressConnected);
                            intent.putExtra("action", "tensiobraceletUpdateConfig");
                            DagaApplication.getInstance().sendBroadcast(intent);
                        }

                    }
                    // A connected AT500 bracelet (device 2) is told likewise.
                    String braceletAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
                    // instanceof is false for null, so a missing connected device simply skips the
                    // broadcast.
                    if (braceletAddress != null && BluetoothLeService.getInstance().getConnectedDeviceByAddr(braceletAddress) instanceof DGBleDeviceBraceletAT500) {
                        Intent intent = new Intent(AppConstants.BROADCAST_ACTION_START);
                        intent.putExtra(AppConstants.EXTRA_DEVICE_ADDRESS, braceletAddress);
                        intent.putExtra(AppConstants.EXTRA_ACTION, AppConstants.ACTION_UPDATE_PURIFIT_CONFIG);
                        DagaApplication.getInstance().sendBroadcast(intent);
                    }
                } catch(Exception e) {
                    // Any exception in the success path is printed, and the remaining steps after
                    // it are skipped.
                    e.printStackTrace();
                }
            } else {
                // On failure, a toast shows the response object when it is a String and the
                // fragment is still attached.
                if(getActivity() != null && object.getObject() != null && object.getObject() instanceof String) {
                    Toast.makeText(getActivity(), (String)object.getObject(), Toast.LENGTH_SHORT).show();
                }
            }

            // Unlocks the view in both branches.
            lockView(false);
        }
    }

    //INTERVALS
    private boolean checkIntervalsDoNotOverlap(List<TensioBraceletMeasurementInterval> intervals) {
        // Checks each pair once, j starting after i, and stops at the first conflict. With at most
        // three intervals, that is three comparisons.
        boolean everythingOK = true;
        int i = 0;
        while(i < intervals.size() && everythingOK) {
            TensioBraceletMeasurementInterval interval = intervals.get(i);
            // Converts times to minutes since midnight. Any minute marker other than O_CLOCK
            // counts as 30, so 10:30 becomes 630 and 14:00 becomes 840.
            int imStart = interval.getStartHour() * 60 + (interval.getStartMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK ? 0 : 30);
            int imEnd = interval.getFinishHour() * 60 + (interval.getFinishMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK ? 0 : 30);
            i++;
            for(int j = i; j< intervals.size() && everythingOK; j++) {
                interval = intervals.get(j);
                int im2Start = interval.getStartHour() * 60 + (interval.getStartMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK ? 0 : 30);
                int im2End = interval.getFinishHour() * 60 + (interval.getFinishMinute() == TensioBraceletMeasurementInterval.StartingEndingMinutes.O_CLOCK ? 0 : 30);

                // A pair conflicts when each starts before the other ends (this also catches one
                // holding the other, or two equal ones). Because the comparisons are strict,
                // intervals that only touch pass: one ending at 12:00 (720) and the next starting at 12:00.
                if(im2Start < imEnd && imStart < im2End) {
                    everythingOK = false;
                }
            }
        }

        return everythingOK;
    }

    /**
     * Clears one slot and keeps filled slots contiguous by moving later ones down. With all three
     * filled, deleting 1 copies 2 into 1, then the nested deleteInterval(2) copies 3 into 2 and
     * clears 3. Deleting 2 copies 3 into 2 and clears 3.
     */
    private void deleteInterval(int number) {
        if(number == 1) {
            String i2start = userSettingsCopy.getStringSetting("tensiobracelet_interval2_start");
            if(i2start != null && !i2start.isEmpty()) {
                moveInterval(2,1);
                deleteInterval(2);
            } else {
                restartPreferencesForInterval(1);
            }
        } else if(number == 2) {
            String i3start = userSettingsCopy.getStringSetting("tensiobracelet_interval3_start");
            if(i3start != null && !i3start.isEmpty()) {
                moveInterval(3, 2);
                restartPreferencesForInterval(3);
            } else {
                restartPreferencesForInterval(2);
            }
        } else if(number == 3) {
            restartPreferencesForInterval(3);
        }

        // Redraws the rows and the add button from the settings. In the nested case this runs
        // twice.
        initIntervalsGUI();
    }

    /**
     * Returns the stored "HH:mm" start for slots 1 to 3, and null for any other number.
     */
    private String getIntervalStartTime(int intervalNumber) {
        switch (intervalNumber) {
            case 1: return userSettingsCopy.getStringSetting("tensiobracelet_interval1_start");
            case 2: return userSettingsCopy.getStringSetting("tensiobracelet_interval2_start");
            case 3: return userSettingsCopy.getStringSetting("tensiobracelet_interval3_start");
        }
        return null;
    }

    private void setIntervalStartTime(int intervalNumber, String value) {
        switch (intervalNumber) {
            case 1: setSetting("tensiobracelet_interval1_start", value); break;
            case 2: setSetting("tensiobracelet_interval2_start", value); break;
            case 3: setSetting("tensiobracelet_interval3_start", value); break;
        }
    }

    /**
     * Same lookup as the start, for the end key.
     */
    private String getIntervalEndTime(int intervalNumber) {
        switch (intervalNumber) {
            case 1: return userSettingsCopy.getStringSetting("tensiobracelet_interval1_end");
            case 2: return userSettingsCopy.getStringSetting("tensiobracelet_interval2_end");
            case 3: return userSettingsCopy.getStringSetting("tensiobracelet_interval3_end");
        }
        return null;
    }

    private void setIntervalEndTime(int intervalNumber, String value) {
        switch (intervalNumber) {
            case 1: setSetting("tensiobracelet_interval1_end", value); break;
            case 2: setSetting("tensiobracelet_interval2_end", value); break;
            case 3: setSetting("tensiobracelet_interval3_end", value); break;
        }
    }

    /**
     * The period is the picker index from 0 to 7. A missing value yields 0, which shows as 30
     * minutes.
     */
    private int getIntervalPeriod(int intervalNumber) {
        Integer value = null;
        switch (intervalNumber) {
            case 1: value = userSettingsCopy.getIntSetting("tensiobracelet_interval1_period"); break;
            case 2: value = userSettingsCopy.getIntSetting("tensiobracelet_interval2_period"); break;
            case 3: value = userSettingsCopy.getIntSetting("tensiobracelet_interval3_period"); break;
        }

        if(value != null) {
            return value;
        }
        return 0;
    }

    /**
     * Stores the index as a string. Numbers outside 1 to 3 write nothing.
     */
    private void setIntervalPeriod(int intervalNumber, int value) {
        switch (intervalNumber) {
            case 1: setSetting("tensiobracelet_interval1_period", String.valueOf(value)); break;
            case 2: setSetting("tensiobracelet_interval2_period", String.valueOf(value)); break;
            case 3: setSetting("tensiobracelet_interval3_period", String.valueOf(value)); break;
        }
    }

    /**
     * First step of the interval chain. The default is 10:00. A filled slot starts from its own
     * start time. An empty slot starts at the latest end hour among the three slots, so ends of
     * "12:00" and "15:30" give 15. Parse errors are ignored and the defaults stay.
     */
    private void showDialogPickStartTime(final int interval) {
        String startsAt = getIntervalStartTime(interval);
        int intervalStartHour = 10;
        int intervalStartMinute = 0;

        try {
            if(startsAt != null && !startsAt.isEmpty()) {
                intervalStartHour = Integer.parseInt(startsAt.substring(0,2));
            } else {
                String i1 = getIntervalEndTime(1);
                String i2 = getIntervalEndTime(2);
                String i3 = getIntervalEndTime(3);
                // A result of 0 means no end was found; an end in hour 00 is treated the same, and
                // the 10 o'clock default is kept.
                int latestHour = 0;
                if(i1 != null && !i1.isEmpty()) {
                    latestHour = Math.max(latestHour, Integer.parseInt(i1.substring(0, 2)));
                }
                if(i2 != null && !i2.isEmpty()) {
                    latestHour = Math.max(latestHour, Integer.parseInt(i2.substring(0, 2)));
                }
                if(i3 != null && !i3.isEmpty()) {
                    latestHour = Math.max(latestHour, Integer.parseInt(i3.substring(0, 2)));
                }
                if(latestHour != 0) {
                    intervalStartHour = latestHour;
                }
            }

        } catch(Exception e) {
        }

        // Minutes are only taken from the slot's own start; a new slot always starts at minute 0.
        try {
            if(startsAt != null && !startsAt.isEmpty()) {
                // Stored as "HH:mm"; minutes follow the colon
                intervalStartMinute = Integer.parseInt(startsAt.substring(3));
            }
        } catch(Exception e) {
        }


        // The final true selects the 24-hour picker.
        TimePickerDialog picker = new TimePickerDialog(
                getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                        // Rounds to the half hour the bracelet intervals use: 08:10 becomes 08:00,
                        // 08:20 becomes 08:30, and 08:50 becomes 09:00.
                        int selectedMinute =0;
                        if (minute < 15) {
                            selectedMinute = 0;
                        } else if (minute < 45) {
                            selectedMinute = 30;
                        } else {
                            selectedMinute = 0;
                            hour++;
                        }

                        // Pads to two digits ("9" becomes "09"), so later substring(0,2) and
                        // substring(3) parses read the fields correctly.
                        String hourString = String.valueOf(hour);
                        while(hourString.length() < 2) {
                            hourString = "0" + hourString;
                        }

                        String minuteString = String.valueOf(selectedMinute);
                        while(minuteString.length() < 2) {
                            minuteString = "0" + minuteString;
                        }

                        // The start is stored before the end picker opens, because
                        // showDialogPickEndTime reads it for its default.
                        setIntervalStartTime(interval, hourString + ":" + minuteString);
                        showDialogPickEndTime(interval);
                    }
                },intervalStartHour, intervalStartMinute,true);
        picker.setTitle(getString(R.string.start_time));
        picker.show();
    }

    /**
     * Second step of the chain. It defaults to 12:00. A stored end is used as is. Otherwise the
     * hour is the start hour plus one, so a start of "08:30" opens at 09:00.
     */
    private void showDialogPickEndTime(final int interval) {
        String endsAt = getIntervalEndTime(interval);
        String startsAt = getIntervalStartTime(interval);
        int intervalEndHour = 12;
        int intervalEndMinute = 0;

        try {
            if(endsAt != null && !endsAt.isEmpty()) {
                intervalEndHour = Integer.parseInt(endsAt.substring(0,2));
            } else if(startsAt != null && !startsAt.isEmpty()) {
                intervalEndHour = Integer.parseInt(startsAt.substring(0,2)) + 1;
            }

        } catch(Exception e) {
        }

        try {
            if(endsAt != null && !endsAt.isEmpty()) {
                // Stored as "HH:mm"; minutes follow the colon
                intervalEndMinute = Integer.parseInt(endsAt.substring(3));
            }
        } catch(Exception e) {
        }


        TimePickerDialog picker = new TimePickerDialog(
                getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                        int selectedMinute =0;
                        if (minute < 15) {
                            selectedMinute = 0;
                        } else if (minute < 45) {
                            selectedMinute = 30;
                        } else {
                            selectedMinute = 0;
                            hour++;
                        }

                        String hourString = String.valueOf(hour);
                        while(hourString.length() < 2) {
                            hourString = "0" + hourString;
                        }

                        String minuteString = String.valueOf(selectedMinute);
                        while(minuteString.length() < 2) {
                            minuteString = "0" + minuteString;
                        }

                        // Stores the rounded end and moves on to the period picker, the last step.
                        setIntervalEndTime(interval, hourString + ":" + minuteString);
                        showDialogPickPeriod(interval);
                    }
                },intervalEndHour, intervalEndMinute,true);
        picker.setTitle(getString(R.string.end_time));
        picker.show();
    }

    private void showDialogPickPeriod(final int intervalNumber) {
        // Builds the type string for the slot, such as "DIALOG_CONFIG_INTERVAL_PERIOD_2", which
        // matches the cases in generateNumberPickerDialog.
        generateNumberPickerDialog("DIALOG_CONFIG_INTERVAL_PERIOD_" + intervalNumber);
    }

    /**
     * Marks a slot free by writing empty strings to its start, end and period. initIntervalsGUI
     * and deleteInterval treat an empty start as unused.
     */
    private void restartPreferencesForInterval(int intervalNumber) {
        String intervalPreferenceStart = null;
        String intervalPreferenceEnd = null;
        String intervalPreferencePeriod = null;

        switch (intervalNumber) {
            case 1:
                intervalPreferenceStart = "tensiobracelet_interval1_start";
                intervalPreferenceEnd = "tensiobracelet_interval1_end";
                intervalPreferencePeriod = "tensiobracelet_interval1_period";
                break;
            case 2:
                intervalPreferenceStart = "tensiobracelet_interval2_start";
                intervalPreferenceEnd = "tensiobracelet_interval2_end";
                intervalPreferencePeriod = "tensiobracelet_interval2_period";
                break;
            case 3:
                intervalPreferenceStart = "tensiobracelet_interval3_start";
                intervalPreferenceEnd = "tensiobracelet_interval3_end";
                intervalPreferencePeriod = "tensiobracelet_interval3_period";
                break;
        }

        // A number outside 1 to 3 leaves all keys null, and nothing is written.
        if(intervalPreferenceStart != null) {
            setSetting(intervalPreferenceStart, "");
            setSetting(intervalPreferenceEnd, "");
            setSetting(intervalPreferencePeriod, "");
        }
    }

    /**
     * Copies start, end and period from one slot's keys to another's. The source is not cleared;
     * deleteInterval clears it after the move.
     */
    private void moveInterval(int fromInterval, int toInterval) {
        String intervalPreferenceStartFrom = null;
        String intervalPreferenceEndFrom = null;
        String intervalPreferencePeriodFrom = null;

        switch (fromInterval) {
            case 1:
                intervalPreferenceStartFrom = "tensiobracelet_interval1_start";
                intervalPreferenceEndFrom = "tensiobracelet_interval1_end";
                intervalPreferencePeriodFrom = "tensiobracelet_interval1_period";
                break;
            case 2:
                intervalPreferenceStartFrom = "tensiobracelet_interval2_start";
                intervalPreferenceEndFrom = "tensiobracelet_interval2_end";
                intervalPreferencePeriodFrom = "tensiobracelet_interval2_period";
                break;
            case 3:
                intervalPreferenceStartFrom = "tensiobracelet_interval3_start";
                intervalPreferenceEndFrom = "tensiobracelet_interval3_end";
                intervalPreferencePeriodFrom = "tensiobracelet_interval3_period";
                break;
        }

        String intervalPreferenceStartTo = null;
        String intervalPreferenceEndTo = null;
        String intervalPreferencePeriodTo = null;

        switch (toInterval) {
            case 1:
                intervalPreferenceStartTo = "tensiobracelet_interval1_start";
                intervalPreferenceEndTo = "tensiobracelet_interval1_end";
                intervalPreferencePeriodTo = "tensiobracelet_interval1_period";
                break;
            case 2:
                intervalPreferenceStartTo = "tensiobracelet_interval2_start";
                intervalPreferenceEndTo = "tensiobracelet_interval2_end";
                intervalPreferencePeriodTo = "tensiobracelet_interval2_period";
                break;
            case 3:
                intervalPreferenceStartTo = "tensiobracelet_interval3_start";
                intervalPreferenceEndTo = "tensiobracelet_interval3_end";
                intervalPreferencePeriodTo = "tensiobracelet_interval3_period";
                break;
        }

        // The copy only happens for valid slot numbers and when the source start exists. The end
        // and period are copied even when they are null.
        if(intervalPreferenceStartFrom != null && intervalPreferenceStartTo != null) {
            String valStart = userSettingsCopy.getStringSetting(intervalPreferenceStartFrom);
            String valEnd = userSettingsCopy.getStringSetting(intervalPreferenceEndFrom);
            String valPeriod = userSettingsCopy.getStringSetting(intervalPreferencePeriodFrom);

            if(valStart != null) {
                setSetting(intervalPreferenceStartTo, valStart);
                setSetting(intervalPreferenceEndTo, valEnd);
                setSetting(intervalPreferencePeriodTo, valPeriod);
            }
        }
    }

    /**
     * Last step of the start, end, period chain. It rebuilds all three intervals from the stored
     * settings and validates them together with the one just edited. If validation fails, only the
     * edited slot is deleted (later slots move down and the rows are redrawn).
     */
    private void checkAndShowInterval(int intervalNumber) {

        // Slots that yield null are left out of the list, so the overlap check covers only the
        // slots that build.
        TensioBraceletMeasurementInterval interval1 = TensioBraceletMeasurementInterval.createIntervalFromPreferences(1, userSettingsCopy);
        TensioBraceletMeasurementInterval interval2 = TensioBraceletMeasurementInterval.createIntervalFromPreferences(2, userSettingsCopy);
        TensioBraceletMeasurementInterval interval3 = TensioBraceletMeasurementInterval.createIntervalFromPreferences(3, userSettingsCopy);

        List<TensioBraceletMeasurementInterval> intervals = new ArrayList<>();
        if (interval1 != null) {
            intervals.add(interval1);
        }
        if (interval2 != null) {
            intervals.add(interval2);
        }
        if (interval3 != null) {
            intervals.add(interval3);
        }

        // The overlap check covers every present interval. The edited one alone is also checked
        // with checkIntervalCorrect, and it fails if its slot built nothing.
        boolean intervalsOK = checkIntervalsDoNotOverlap(intervals);
        boolean thisIntervalOk = false;
        switch (intervalNumber) {
            case 1:
                if (interval1 != null) {
                    thisIntervalOk = interval1.checkIntervalCorrect();
                }
                break;
            case 2:
                if (interval2 != null) {
                    thisIntervalOk = interval2.checkIntervalCorrect();
                }
                break;
            case 3:
                if (interval3 != null) {
                    thisIntervalOk = interval3.checkIntervalCorrect();
                }
                break;
        }

        // An overlap is reported before an incorrect interval. Either way the edited slot is
        // removed through deleteInterval, which also redraws.
        if (!intervalsOK) {
            showError(getString(R.string.intervals_overlap));
            deleteInterval(intervalNumber);
        } else if (!thisIntervalOk) {
            showError(getString(R.string.interval_incorrect));
            deleteInterval(intervalNumber);
        } else {
            View intervalView = null;
            TextView intervalValueText = null;

            switch (intervalNumber) {
                case 1:
                    intervalView = fragmentConfig_tensiobracelet_interval1;
                    intervalValueText = fragmentConfig_tensiobracelet_interval1_value;
                    break;
                case 2:
                    intervalView = fragmentConfig_tensiobracelet_interval2;
                    intervalValueText = fragmentConfig_tensiobracelet_interval2_value;
                    break;
                case 3:
                    intervalView = fragmentConfig_tensiobracelet_interval3;
                    intervalValueText = fragmentConfig_tensiobracelet_interval3_value;
                    // Filling slot 3 uses up every slot, so the add button is hidden.
                    fragmentConfig_addIntervalButton.setVisibility(View.GONE);
                    break;
            }
            // The row text is filled from the stored start, end and period text through the
            // tensiobracelet_interval_text format.
            if (intervalValueText != null) {
                intervalView.setVisibility(View.VISIBLE);
                intervalValueText.setText(getString(R.string.tensiobracelet_interval_text,
                        getIntervalStartTime(intervalNumber),
                        getIntervalEndTime(intervalNumber),
                        getTextForPeriod(getIntervalPeriod(intervalNumber))));
            }
        }
    }

    /**
     * Turns a period index into readable text matching the picker labels: index i is 30·(i+1)
     * minutes. Index 4 gives "2 " plus the hours-and-a-half label (150 minutes), and an index
     * outside 0 to 7 gives an empty string.
     */
    private String getTextForPeriod(int value) {
        switch (value) {
            case 0:
                return "30 " + getString(R.string.label_minutes);
            case 1:
                return getString(R.string.label_hour);
            case 2:
                return getString(R.string.label_hour_and_half);
            case 3:
                return "2 " + getString(R.string.label_hours);
            case 4:
                return "2 " + getString(R.string.label_hours_and_half);
            case 5:
                return "3 " + getString(R.string.label_hours);
            case 6:
                return "3 " + getString(R.string.label_hours_and_half);
            case 7:
                return "4 " + getString(R.string.label_hours);
        }

        return "";
    }
}
