/*
 * Shows the bracelet history for the record type held in recordType, and offers a row that opens
 * ExerciseRecordsActivity. populateList shows a progress view, fetches getNextRecords(0) on a
 * worker thread, and posts either a new BraceletRecordListAdapter or a hidden list and send row;
 * it then always hides the progress view. getNextRecords reads a page of dates for recordType and
 * loads all records of that type within the span of those dates. Unlike a null-returning loader,
 * it returns an empty list when nothing is found or a step fails. Scrolling to the bottom appends
 * the page at the current row count.
 */
package es.zenravia.daga.fragments.records;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.ExerciseRecordsActivity;
import es.zenravia.daga.adapter.BraceletRecordListAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Bracelet history of one record type (recordType), and a separate row that opens
 * ExerciseRecordsActivity.
 */
public class FragmentRecordsBracelet extends BaseFragment {
    private ListView lvList;
    private BraceletRecordListAdapter mAdapter;
    private LinearLayout llSendData;
    private LinearLayout llActivityRecords;
    private View mProgressView;
    /** 2 activity (steps) records, 3 sleep records. */
    protected int recordType = AppConstants.DATA_TYPE_BRACELET_STEPS;


    /**
     * No record type is passed in, so the fragment uses the default value of recordType.
     */
    public static FragmentRecordsBracelet newInstance() {
        FragmentRecordsBracelet fragment = new FragmentRecordsBracelet();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_records_bracelet, container, false);
        initComponents(rootView);
        initListeners();
        populateList();
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_bracelet_history));
        return rootView;
    }

    private void populateList() {
        // Made visible on the UI thread before the worker starts; the finally block below hides it
        // again.
        mProgressView.setVisibility(View.VISIBLE);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Never null, because getNextRecords returns an empty list on no dates or on
                    // error. An empty result leads to the hide branch.
                    final ArrayList<DGRecord> finalRecords = getNextRecords(0);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((finalRecords != null) && (finalRecords.size() > 0)) {
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);
                                mAdapter = new BraceletRecordListAdapter(activity, finalRecords);
                                lvList.setAdapter(mAdapter);
                            } else {
                                lvList.setVisibility(View.GONE);
                                llSendData.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Sits in finally and is posted after the list runnable, so the progress view
                    // is hidden after the list update even when the try throws.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        t.start();

    }

    private ArrayList<DGRecord> getNextRecords(int lastItem) {
        DBManager dbManager = DagaApplication.getInstance().getDbManager();

        // Starts empty, so every failure path returns an empty list, and addToList in onScroll
        // always receives a list.
        ArrayList<DGRecord> records = new ArrayList<>();
        try {
            // Both this query and the range query below use recordType, so changing the field
            // switches the whole screen to another record kind.
            List<String> dates = dbManager.readDatesFromUserPaginated(DagaApplication.getInstance().getToken(), recordType, AppConstants.RECORDS_PER_PAGE, lastItem);
            if (!dates.isEmpty()) {
                //Get the first and last date in the paginated dates list
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                Calendar lastDayCal = Calendar.getInstance();
                // The last date in the page becomes the range start, at midnight in the device's
                // default zone.
                lastDayCal.setTimeInMillis(sdf.parse(dates.get(dates.size() - 1)).getTime());
                Calendar firstDayCal = Calendar.getInstance();
                // Adding 86400000 - 1000 ms moves the first date to 23:59:59 of its day. A page
                // from day D back to day E therefore covers E 00:00:00 through D 23:59:59.
                firstDayCal.setTimeInMillis(sdf.parse(dates.get(0)).getTime() + 86400000 - 1000);

                try {
                    // The cast checks only that the returned list is an ArrayList. On a
                    // ClassCastException the trace is printed and records stays empty.
                    ArrayList<DGRecord> pulseRecords = (ArrayList<DGRecord>) (List<?>) dbManager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getToken(), recordType, lastDayCal, firstDayCal);

                    records.addAll(pulseRecords);
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }

            }
        } catch (Exception exp) {
            // The first page is read on a worker thread, where a Toast can't be made.
            showToastOnUiThread(R.string.error_loading_records);
        }
        return records;

    }

    private void initComponents(View view) {
        llSendData = (LinearLayout) view.findViewById(R.id.historic_bracelet_llSendData);
        llActivityRecords = (LinearLayout) view.findViewById(R.id.historic_bracelet_llActivityRecords);
        lvList = (ListView) view.findViewById(R.id.historic_bracelet_lvList);
        // The progress view is looked up here because populateList makes it visible before the
        // worker starts.
        mProgressView = view.findViewById(R.id.historic_bracelet_progressBar);


        //FONTS
        Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((TextView) view.findViewById(R.id.historic_bracelet_deep_sleep_title)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.historic_bracelet_calories_title)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.historic_bracelet_distance_title)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.historic_bracelet_sleep_title)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.historic_bracelet_steps_title)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.historic_bracelet_time_title)).setTypeface(tf);

        ((TextView) view.findViewById(R.id.historic_bracelet_time_unit)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.historic_bracelet_distance_unit)).setTypeface(tf);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Shares the fragment_devices menu; choose_device is hidden when Utils.isDkvUser() is
        // true.
        inflater.inflate(R.menu.fragment_devices, menu);
        //If user is DKV, deletes the menu option to avoid choose device.
        if (Utils.isDkvUser()) {
            MenuItem mi = menu.findItem(R.id.choose_device);
            mi.setVisible(false);
        }
    }

    private void initListeners() {
        llSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskSendEmail task = new TaskSendEmail(activity);
                task.sendHistoryEmail();
            }
        });

        // Opens exercise records in a separate activity; it does not depend on the list or its
        // adapter.
        llActivityRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ExerciseRecordsActivity.class);
                activity.startActivity(intent);
            }
        });


        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Holds the row count at which a page was last requested, so repeated callbacks at the
            // same bottom position load that page once.
            private int lastUpdate = 0;
            int lastItem = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int currentLastItem = firstVisibleItem + visibleItemCount;
                lastItem = currentLastItem;
                // Example: rows 25 to 29 visible out of 30 gives 30 == 30. If lastUpdate is 0, the
                // page at offset 30 is requested. Once that page adds rows, the bottom moves and
                // the condition is false until the end is reached again.
                if ((currentLastItem != lastUpdate) && currentLastItem == totalItemCount) {
                    lastUpdate = currentLastItem;
                    // Runs synchronously inside the scroll callback, with the row count as the
                    // offset into the paged dates.
                    ArrayList<DGRecord> records = getNextRecords(lastItem);
                    mAdapter.addToList(records);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
               /*
                Do nothing
                */
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
