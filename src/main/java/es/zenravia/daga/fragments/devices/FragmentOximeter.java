/*
 * Drives the oximeter screen: it scans for and connects to a Bluetooth LE oximeter through
 * OximeterBleService, shows SpO2 in a donut PieChart, a scrolling waveform in a LineChart and
 * pulse, PI and RPM readings in text views, and keeps pulse, SpO2, PI and RPM readings in lists
 * that the save button hands to OximeterDataService. Readings, connection outcomes and upload
 * results arrive as EventBus events, registered between onStart and onStop, and each handler moves
 * to the UI thread before touching views. Two flags gate the flow: started marks a running scan
 * and connected marks a device reported as connected, and readings are accepted only while
 * connected is set. On view creation, when the network is up, the current user's pending database
 * measurements are sent one at a time, each result arriving as an OximeterRegistryCreatedEvent.
 * Before any scan the Bluetooth adapter, the Bluetooth state and GPS are checked in that order,
 * and an overlay is shown for the first one that fails.
 */
package es.zenravia.daga.fragments.devices;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.models.EventBusEvents.ConnectionFailedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterConnectedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterHeartUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterPiUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRPMUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRegistryCreatedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterSpo2UpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterWaveUpdateEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;
import es.zenravia.daga.utils.models.Services.OximeterBleService;
import es.zenravia.daga.utils.models.Services.OximeterDataService;
import es.zenravia.daga.utils.models.Services.PendingMeasurementsService;
import es.zenravia.daga.utils.models.db.DBMeasurement;
import es.zenravia.daga.utils.models.db.DBMeasurement_Table;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentOximeter extends BaseFragment implements OnChartValueSelectedListener {
    private static final String TAG = "FragmentOximeter";
    /**
     * Number of points kept in the waveform window; generateLineData fills it with zeros and the
     * wave handler drops the oldest point once the set holds this many.
     */
    private static final int VISIBLE_NUM = 100;

    /**
     * Re-runs the Bluetooth, GPS and connection checks whenever the adapter state changes; it is
     * registered in onStart and unregistered in onStop, so it fires only while the fragment is
     * started.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                checkIfBluetoothIsEnabled();
            }
        }
    };

    private final int itemcount = 12;

    TextView tvPie, tvHeart, tvLpm, tvPleth, tvRpm, tvSave, tvPiData, tvRpmData, tvSpo2, tvPi;
    RelativeLayout btnSave;

    /**
     * Readings collected since the last reset, one list per metric, passed to saveStatistics on
     * save; they are replaced with empty lists in onStop, in the reset branch of connectDevice and
     * after a failed connection, so a save holds only values gathered since the latest of these.
     */
    List<Integer> lpmValues;
    List<Integer> spo2Values;
    List<Integer> piValues;
    List<Integer> rpmValues;

    private RelativeLayout oximeter_connectionErrorDialog;
    private ImageView oximeter_connectionErrorDialog_image;
    private TextView oximeter_connectionErrorDialog_text;

    /**
     * Current BLE scanner; connectDevice and the failure handler stop the old scan and build a
     * fresh instance rather than restarting it, and PerformNextCommandEvent is forwarded to
     * whichever instance is current.
     */
    OximeterBleService blueService;

    /**
     * started becomes true when startScan succeeds and makes the next connectDevice call take its
     * reset branch; connected is set by OximeterConnectedEvent and briefly in onResume, and it
     * gates the reading handlers.
     */
    boolean started = false;
    boolean connected = false;

    /**
     * Taken from the connected device and passed to OximeterDataService on save; they stay empty
     * until an OximeterConnectedEvent arrives.
     */
    private String deviceName = "";
    private String deviceAddress = "";

    /**
     * sendingPending routes OximeterRegistryCreatedEvent to the pending-upload chain instead of
     * the save-result toasts; alreadyTried allows one resend after a failure and is reset only in
     * checkAndSendPending, so that allowance covers the whole batch rather than each measurement.
     */
    private boolean sendingPending = false;
    private boolean alreadyTried = false;

    private PieChart mPieChart;
    private LineChart mLineChart;

    /**
     * Waveform data and its single data set, assigned by generateLineData and extended in place by
     * the wave handler.
     */
    LineData lineData;
    LineDataSet set;

    /**
     * One progress dialog shared by the pending upload and the save button; the save button
     * replaces it with a new instance, and most event handlers dismiss whichever instance is
     * showing.
     */
    ProgressDialog dialog;


    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static FragmentOximeter newInstance() {
        FragmentOximeter f = new FragmentOximeter();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main_oximeter, container, false);

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_oximeter_main));

        // initComponents must run before anything touches the views or blueService, since it looks
        // them up, creates the first scanner and also starts the pending upload when the network
        // is available.
        initComponents(view);
        initListeners();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop means reading, connection and upload events
        // reach this fragment only while it is started.
        EventBus.getDefault().register(this);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(bluetoothStateReceiver, filter);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        // Discards readings that were not saved, so a save after the fragment comes back starts
        // from empty lists.
        lpmValues = new ArrayList<Integer>();
        spo2Values = new ArrayList<Integer>();
        piValues = new ArrayList<Integer>();
        rpmValues = new ArrayList<Integer>();

        // Stops the scan but leaves the flags alone; onPause, which the lifecycle runs before
        // onStop, has already cleared connected and started.
        blueService.stopScan();

        activity.unregisterReceiver(bluetoothStateReceiver);

        super.onStop();
    }

    private void initComponents(View view) {
        Typeface typeFaceRegular = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        Typeface typeFaceBold = FontCache.get("fonts/MYRIADPRO-BOLD.OTF", activity);

        tvPie = (TextView) view.findViewById(R.id.tvPieValue);
        tvPi = (TextView) view.findViewById(R.id.tvPi);
        tvPiData = (TextView) view.findViewById(R.id.tvPiData);

        tvHeart = (TextView) view.findViewById(R.id.tvHeartValue);
        tvLpm = (TextView) view.findViewById(R.id.tvLPM);

        tvPleth = (TextView) view.findViewById(R.id.tvPleth);
        tvRpm = (TextView) view.findViewById(R.id.tvRpm);
        tvRpmData = (TextView) view.findViewById(R.id.tvRpmData);
        tvSave = (TextView) view.findViewById(R.id.tvSave);
        tvSpo2 = (TextView) view.findViewById(R.id.tvSpo2);
        btnSave = (RelativeLayout) view.findViewById(R.id.btnSave);

        oximeter_connectionErrorDialog = (RelativeLayout) view.findViewById(R.id.oximeter_connectionErrorDialog);
        oximeter_connectionErrorDialog_image = (ImageView) view.findViewById(R.id.oximeter_connectionErrorDialog_image);
        oximeter_connectionErrorDialog_text = (TextView) view.findViewById(R.id.oximeter_connectionErrorDialog_text);

        lpmValues = new ArrayList<Integer>();
        spo2Values = new ArrayList<Integer>();
        piValues = new ArrayList<Integer>();
        rpmValues = new ArrayList<Integer>();

        tvPie.setTypeface(typeFaceRegular);
        tvPi.setTypeface(typeFaceRegular);
        tvPiData.setTypeface(typeFaceBold);

        tvHeart.setTypeface(typeFaceRegular);
        tvLpm.setTypeface(typeFaceRegular);

        tvPleth.setTypeface(typeFaceRegular);
        tvRpm.setTypeface(typeFaceRegular);
        tvRpmData.setTypeface(typeFaceBold);
        tvSave.setTypeface(typeFaceRegular);
        tvSpo2.setTypeface(typeFaceRegular);

        mPieChart = (PieChart) view.findViewById(R.id.chart_circle);
        mLineChart = (LineChart) view.findViewById(R.id.chart_feed);

        // Saving requires only a running scan; connected is not checked. The non-pending branch of
        // the OximeterRegistryCreatedEvent handler is what dismisses this dialog and reports
        // success or failure with a toast.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (started) {
                    dialog = new ProgressDialog(getActivity());
                    dialog.setTitle(getResources().getString(R.string.app_name_short));
                    dialog.setMessage(getResources().getString(R.string.saving_registries));
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    OximeterDataService service = new OximeterDataService(getActivity());
                    service.setDeviceAddress(deviceAddress);
                    service.setDeviceName(deviceName);

                    service.saveStatistics(rpmValues, lpmValues, spo2Values, piValues);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_unsaved_nodevice), Toast.LENGTH_LONG).show();
                }
            }
        });

        // First scanner instance, created without scanning; scanning begins only from
        // connectDevice.
        blueService = new OximeterBleService(getActivity());

        // Dialog for the pending upload; checkAndSendPending shows it only when at least one
        // pending measurement is found.
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle("LifeVit");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("Enviando mediciones pendientes...");

        // Pending measurements are sent only if a network is available when the view is created.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            checkAndSendPending();
        }
    }

    /**
     * Called from onResume, from the Bluetooth state receiver and after a failed connection. The
     * checks run in a fixed order and only the first failing one is shown: with Bluetooth off and
     * GPS off, only the Bluetooth message appears. Only when all pass is the overlay hidden and
     * connectDevice called.
     */
    private void checkIfBluetoothIsEnabled() {
        Log.d(TAG, "[CONNECTION] checkIfBluetoothIsEnabled");
        // The receiver and the delayed failure handler can fire when the fragment is not attached,
        // where getContext would return null.
        if (!isAdded()) return;
        // When no BluetoothLeService instance exists, the missing-adapter check is skipped and the
        // enabled check runs next.
        if (BluetoothLeService.getInstance() != null && BluetoothLeService.getInstance().getBluetoothAdapter() == null) {
            showConnectionErrorDialog(R.drawable.bt_disabled_1, R.string.device_not_support_bluetooth);
        } else if (!Utils.isBluetoothEnabled()) {
            showConnectionErrorDialog(R.drawable.bt_disabled_2, R.string.activate_bluetooth_dialog);
        } else if (!Utils.isGpsEnabled(getContext())) {
            showConnectionErrorDialog(R.drawable.bt_disabled_1, R.string.activate_gps_dialog);
        } else {
            oximeter_connectionErrorDialog.setVisibility(View.GONE);
            connectDevice();
        }
    }

    private void showConnectionErrorDialog(int iconId, int errorMsgId) {
        oximeter_connectionErrorDialog.setVisibility(View.VISIBLE);
        oximeter_connectionErrorDialog_image.setImageDrawable(ContextCompat.getDrawable(getContext(), iconId));
        oximeter_connectionErrorDialog_text.setText(errorMsgId);
    }


    /**
     * Works as a toggle on started: with no scan running it asks for fine location permission and
     * starts one; with a scan running it stops it and resets charts, lists and labels to zero.
     * Because checkIfBluetoothIsEnabled ends here, a Bluetooth state change during a running scan
     * takes the reset branch.
     */
    private void connectDevice() {
        if (!started) {
            Log.d(TAG, "[CONNECTION] connectDevice");
            requestPermission(R.id.rlParentLayout, Manifest.permission.ACCESS_FINE_LOCATION, AppConstants.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION, R.string.permissions_denied_coarse_location, new BaseFlavorAppCompatActivity.RequestAcceptListener() {
                @Override
                public void onRequestAccepted(boolean accepted) {
                    // A denied permission leaves started false and blueService untouched.
                    if (accepted) {
                        if (blueService != null) {
                            blueService.stopScan();
                            blueService = new OximeterBleService(getActivity());
                        } else {
                            blueService = new OximeterBleService(getActivity());
                        }

                        // started mirrors the result of startScan, so a scan that fails to start
                        // lets the next check try again.
                        if (blueService.startScan()) {
                            started = true;
                        } else {
                            started = false;
                        }
                    }
                }
            });
        } else {
            Log.d(TAG, "[CONNECTION] (dis)connectDevice");
            started = false;
            if (blueService != null) {
                blueService.stopScan();
                blueService = new OximeterBleService(getActivity());
            } else {
                blueService = new OximeterBleService(getActivity());
            }

            // Rebuilding the charts clears the waveform to VISIBLE_NUM zero points and the donut
            // to its empty state.
            setupPieChart();
            setupLineChart();

            lpmValues = new ArrayList<Integer>();
            spo2Values = new ArrayList<Integer>();
            piValues = new ArrayList<Integer>();
            rpmValues = new ArrayList<Integer>();

            tvPiData.setText("0%");
            tvRpmData.setText("0");
            tvPie.setText("0");
            tvHeart.setText("0");
        }
    }

    /**
     * Uploads the current user's pending measurements one at a time. It clears the service's
     * queue, arms the flags, then queries asynchronously; the callback either starts the chain
     * with sendNext or, when nothing is pending, clears sendingPending and closes the dialog. Each
     * send then reports through OximeterRegistryCreatedEvent, whose handler advances or ends the
     * chain.
     */
    public void checkAndSendPending() {
        PendingMeasurementsService.setMeasurements(new ArrayList<DBMeasurement>());

        alreadyTried = false;
        sendingPending = true;
        // The token is read from DagaApplication's current user, so a current user must exist when
        // this runs.
        SQLite.select()
                .from(DBMeasurement.class)
                .where(DBMeasurement_Table.isPending.eq(true))
                .and(DBMeasurement_Table.userToken.eq(DagaApplication.getInstance().getActualUser().getToken()))
                .async()
                .queryResultCallback(new QueryTransaction.QueryResultCallback<DBMeasurement>() {
                    @Override
                    public void onQueryResult(QueryTransaction<DBMeasurement> transaction, CursorResult<DBMeasurement> result) {
                        // toListClose reads all rows into a list and closes the cursor.
                        List<DBMeasurement> measurements = result.toListClose();

                        // A null list and an empty list are handled alike: the upload ends before
                        // anything is sent.
                        if (measurements != null) {
                            if (measurements.size() > 0) {
                                if (dialog != null) {
                                    dialog.show();
                                }

                                PendingMeasurementsService.setMeasurements(measurements);
                                PendingMeasurementsService.sendNext(getActivity());
                            } else {
                                sendingPending = false;

                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        } else {
                            sendingPending = false;

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Handles the result of one upload. With sendingPending set it drives the pending chain: on
     * success it moves on while measurementsPending() is above zero and otherwise ends; on failure
     * it resends once and ends on a second failure. Example: if one measurement fails and succeeds
     * on resend, a later failure is not resent, because alreadyTried is still true, and the chain
     * stops. Without sendingPending the event is taken as the save button's result and shown as a
     * toast.
     */
    @Subscribe
    public void onEvent(OximeterRegistryCreatedEvent ev) {
        if (sendingPending) {

            if (ev.isCreated()) {

                if (PendingMeasurementsService.measurementsPending() > 0) {

                    // prepareNext is called before sendNext only after a success; the resend on
                    // failure calls sendNext alone.
                    PendingMeasurementsService.prepareNext();
                    PendingMeasurementsService.sendNext(getActivity());
                } else {

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    sendingPending = false;
                }
            } else {

                if (alreadyTried) {

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    sendingPending = false;
                } else {

                    PendingMeasurementsService.sendNext(getActivity());
                    alreadyTried = true;
                }
            }
        } else {

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (ev.isCreated()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.data_saved_correctly), Toast.LENGTH_LONG).show();
            } else {
                // The failure message depends on whether a scanner exists and a scan is running,
                // matching the save button's own no-device toast.
                if (blueService != null && started) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_unsaved), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_unsaved_nodevice), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Subscribe
    public void onEvent(final OximeterConnectedEvent event) {
        // Runs on the posting thread, so the fields and dialog are changed on the UI thread; once
        // connected is set, the reading handlers accept values and a save carries this device's
        // name and address.
        Log.d(TAG, "[CONNECTION] OximeterConnectedEvent");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceName = event.getDevice().getName();
                deviceAddress = event.getDevice().getAddress();

                connected = true;

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Subscribe
    public void onEvent(ConnectionFailedEvent event) {
        Log.d(TAG, "[CONNECTION] ConnectionFailedEvent");
        // connected is cleared at once on the posting thread, so readings stop being accepted
        // before the UI work runs; started is cleared on the UI thread, so the later
        // checkIfBluetoothIsEnabled reaches the scanning branch of connectDevice instead of the
        // reset branch.
        connected = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                started = false;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }


                // The failed scanner is stopped and replaced before the delayed retry.
                if (blueService != null) {
                    blueService.stopScan();
                    blueService = new OximeterBleService(getActivity());
                } else {
                    blueService = new OximeterBleService(getActivity());
                }

                // Waits 500 ms on the application handler thread, then resets the display and
                // re-runs the Bluetooth checks on the UI thread, which starts a new connection
                // attempt.
                Handler h = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The reset is skipped once the fragment is detached, while
                                    // checkIfBluetoothIsEnabled still runs and returns early
                                    // through its own isAdded check.
                                    if (activity != null && !isDetached()) {
                                        setupPieChart();
                                        setupLineChart();

                                        lpmValues = new ArrayList<Integer>();
                                        spo2Values = new ArrayList<Integer>();
                                        piValues = new ArrayList<Integer>();
                                        rpmValues = new ArrayList<Integer>();

                                        tvPiData.setText("0%");
                                        tvRpmData.setText("0");
                                        tvPie.setText("0");
                                        tvHeart.setText("0");

                                    }
                                    checkIfBluetoothIsEnabled();
                                }
                            });
                        }
                    }
                }, 500);
            }
        });
    }

    /**
     * Configures the SpO2 donut with a 76 percent hole inside a 75 percent transparent ring, touch
     * and rotation off and a percent sign in the centre, then draws the empty state with
     * setPieData(1, 100f, 0), which also sets the number label to 0.
     */
    private void setupPieChart() {
        mPieChart.setUsePercentValues(false);
        mPieChart.setDrawSliceText(false);
        mPieChart.setDescription("");
        mPieChart.setExtraOffsets(0, 5, 0, 5);
        mPieChart.setDragDecelerationFrictionCoef(0.95f);
        mPieChart.setDrawHoleEnabled(true);
        mPieChart.setHoleColor(Color.TRANSPARENT);
        mPieChart.setTransparentCircleColor(Color.WHITE);
        mPieChart.setTransparentCircleAlpha(110);
        mPieChart.setHoleRadius(76f);
        mPieChart.setTransparentCircleRadius(75f);
        mPieChart.setDrawCenterText(true);
        mPieChart.setTouchEnabled(false);
        mPieChart.setCenterText("%");
        mPieChart.setCenterTextSize(35f);
        mPieChart.setCenterTextColor(getResources().getColor(R.color.PrimaryColor));
        // An angle of 270 degrees starts the first slice at the top of the circle.
        mPieChart.setRotationAngle(270);

        // disable rotation of the chart by touch
        mPieChart.setRotationEnabled(false);

        mPieChart.setHighlightPerTapEnabled(true);

        try {
            setPieData(1, 100.0f, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the waveform chart with axes, grid, legend and touch disabled, then replaces its
     * data with a new window of zero points, so each call also clears the current waveform.
     */
    private void setupLineChart() {
        mLineChart.setOnChartValueSelectedListener(this);
        mLineChart.setExtraOffsets(0, 0, 0, 0);

        mLineChart.setDrawGridBackground(false);
        mLineChart.setDescription("");

        mLineChart.setDrawBorders(false);

        mLineChart.getAxisLeft().setEnabled(false);
        mLineChart.getAxisLeft().setDrawAxisLine(false);
        mLineChart.getAxisLeft().setDrawGridLines(false);
        mLineChart.getAxisLeft().setAxisLineColor(Color.rgb(255, 255, 255));

        mLineChart.getAxisRight().setEnabled(false);

        mLineChart.getXAxis().setDrawAxisLine(false);
        mLineChart.getXAxis().setAxisLineColor(Color.rgb(255, 255, 255));
        mLineChart.getXAxis().setDrawGridLines(false);
        mLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        mLineChart.setTouchEnabled(false);
        mLineChart.setDragEnabled(false);
        mLineChart.setScaleEnabled(false);
        mLineChart.setPinchZoom(false);

        Legend mLegend = mLineChart.getLegend();
        mLegend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        mLegend.setTextColor(Color.rgb(255, 255, 255));

        mLineChart.setData(generateLineData());
        mLineChart.setDescriptionColor(Color.rgb(255, 255, 255));
        mLineChart.getXAxis().setTextColor(Color.rgb(255, 255, 255));
        mLineChart.getAxisLeft().setTextColor(Color.rgb(255, 255, 255));
        mLineChart.getLegend().setEnabled(false);

        // The negative left offset shifts the plot area 40 pixels past the chart's left edge.
        mLineChart.setViewPortOffsets(-40, 0, 0, 0);

        mLineChart.invalidate();
    }


    /**
     * Builds the initial window: VISIBLE_NUM empty x labels and VISIBLE_NUM entries of value 0 at
     * x indices 0 to 99, drawn as one filled cubic line. It stores the data and the set in fields,
     * which the wave handler uses to append points and count entries.
     */
    private LineData generateLineData() {
        List<String> xVals = new ArrayList<String>();
        for (int a = 0; a < VISIBLE_NUM; a++) xVals.add("");

        lineData = new LineData(xVals);

        List<Entry> valsComp1 = new ArrayList<Entry>();
        for (int a = 0; a < VISIBLE_NUM; a++) {
            valsComp1.add(new Entry(0, a));
        }

        set = new LineDataSet(valsComp1, "Line DataSet 1");
        set.setColor(getResources().getColor(R.color.PrimaryColor));
        set.setLineWidth(2.5f);
        set.setDrawCubic(true);
        set.setCubicIntensity(0.05f);
        set.setDrawValues(false);
        set.setValueTextSize(10f);
        set.setDrawCircles(false);
        set.setDrawFilled(true);
        set.setFillAlpha(255);
        set.setFillColor(getResources().getColor(R.color.PrimaryColor));
        set.setValueTextColor(Color.rgb(255, 255, 255));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        lineData.addDataSet(set);

        return lineData;
    }

    /**
     * The RPM, PI, SpO2 and pulse handlers share one pattern: ignore the event unless connected,
     * dismiss any showing dialog, add the value to its list on the posting thread, then update the
     * view on the UI thread, where exceptions are printed and dropped.
     */
    @Subscribe
    public void onEvent(final OximeterRPMUpdateEvent event) {
        if (connected) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            rpmValues.add(event.getLevel());

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        tvRpmData.setText("" + event.getLevel());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onEvent(final OximeterPiUpdateEvent event) {
        if (connected) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // PI is divided by 10 with integer division before it is stored and shown: a level of
            // 57 becomes 5 and is displayed as "5%".
            piValues.add(event.getLevel() / 10);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        tvPiData.setText((event.getLevel() / 10) + "%");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onEvent(final OximeterSpo2UpdateEvent event) {
        if (connected) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            spo2Values.add(event.getLevel());

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Redraws the donut with the SpO2 level as the coloured share; setPieData
                        // also writes the level into the number label.
                        setPieData(1, 100, event.getLevel());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onEvent(final OximeterHeartUpdateEvent event) {
        if (connected) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            lpmValues.add(event.getLevel());

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        tvHeart.setText("" + Math.round(event.getLevel()));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onEvent(final OximeterWaveUpdateEvent event) {
        // Wave values only move the chart; they are not added to any list and so are not part of a
        // save.
        if (connected) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        lineData = mLineChart.getData();

                        if (lineData != null) {
                            // keep a fixed window: drop the oldest point and shift the rest left
                            if (set.getEntryCount() == VISIBLE_NUM) {
                                lineData.removeXValue(0);
                                set.removeEntry(0);
                                for (Entry yVal : set.getYVals()) {
                                    yVal.setXIndex(yVal.getXIndex() - 1);
                                }
                            }
                            lineData.addXValue("");
                            // After a shift the set holds VISIBLE_NUM - 1 entries, so the new
                            // point takes the freed last index: with points at 0 to 99, the first
                            // is dropped, the rest move to 0 to 98 and the new one goes to 99.
                            // Data set index 0 is the only set in the data.
                            lineData.addEntry(new Entry(event.getLevel(), set.getEntryCount()), 0);

                            mLineChart.notifyDataSetChanged();
                            mLineChart.invalidate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds the donut slices on a scale of 100: the first, light grey slice is 100 - actualVal,
     * with 100 raised to 99 and 0 changed to 1, and the second, primary-coloured slice is what
     * remains of range. Example with range 100: actualVal 97 gives 3 and 97, 0 gives 99 and 1, and
     * 100 gives 1 and 99, so neither slice is empty. Callers pass count 1, giving the two entries
     * that match the two labels and two colours.
     */
    private void setPieData(int count, float range, int actualVal) {
        List<Entry> valsComp1 = new ArrayList<Entry>();
        float actualPer = range;

        for (int a = 0; a < count + 1; a++) {
            if (actualPer == range) {
                float gap = 100 - actualVal;
                if (gap == 100) {
                    gap = 99;
                } else if (gap == 0) {
                    gap = 1;
                }

                valsComp1.add(new Entry(gap, a));
                actualPer = actualPer - gap;

                // The label shows actualVal itself rather than the adjusted slice, so 0 and 100
                // display as 0 and 100.
                tvPie.setText("" + Math.round(actualVal));
            } else {
                valsComp1.add(new Entry(actualPer, a));
            }
        }

        List<String> xVals = new ArrayList<String>();

        xVals.add("empty");
        xVals.add("total");

        PieDataSet set1 = new PieDataSet(valsComp1, "");
        set1.setSelectionShift(5f);

        List<Integer> colors = new ArrayList<Integer>();
        colors.add(Color.rgb(220, 220, 220));

        colors.add(getResources().getColor(R.color.PrimaryColor));

        set1.setColors(colors);

        PieData data = new PieData(xVals, set1);
        data.setValueFormatter(new PercentFormatter());
        data.setDrawValues(false);
        mPieChart.setData(data);

        // undo all highlights
        mPieChart.highlightValues(null);
        mPieChart.getLegend().setEnabled(false);
        mPieChart.invalidate();
    }

    @Subscribe
    public void onEvent(PerformNextCommandEvent event) {
        // Forwarded to the current scanner; because blueService is replaced on each reconnect or
        // reset, commands reach only the newest instance.
        blueService.performNextCommand(event);
    }

    @Override
    public void onValueSelected(Entry entry, int i, Highlight highlight) {

    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);

        // The choose_device item is hidden when Utils.isDkvUser() returns true.
        if (Utils.isDkvUser()) {
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Each resume rebuilds both charts, clearing the waveform and donut, and schedules a
        // single zero wave point 300 ms later on the application handler thread. If no device is
        // connected the Bluetooth checks run, which can start a scan.
        super.onResume();
        setupPieChart();
        setupLineChart();

        Handler h = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The wave handler ignores events unless connected is true, so the flag is raised
                // just long enough to push one zero point through. EventBus delivers synchronously
                // on the posting thread by default, so the handler's guard runs before the next
                // line. Afterwards connected is what it was before.
                boolean wasConnected = connected;
                connected = true;
                EventBus.getDefault().post(new OximeterWaveUpdateEvent(0));
                connected = wasConnected;
            }
        }, 300);
        if (!connected) {
            checkIfBluetoothIsEnabled();
        }
    }

    private void initListeners() {

    }

    @Override
    public void onPause() {
        // Stops scanning and clears both flags, so readings are ignored until the next connection
        // and the next connectDevice call takes its scanning branch rather than its reset branch.
        if (blueService != null) {
            blueService.stopScan();
        }
        connected = false;
        started = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
