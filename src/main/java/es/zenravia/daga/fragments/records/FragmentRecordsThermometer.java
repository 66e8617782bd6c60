/*
 * Shows the user's thermometer history as a list that loads one page at a time, with a button that
 * emails the full history. When the view is created, the first page is read on a worker thread and
 * handed to the UI thread, which either installs the adapter or hides the list and the send button
 * when nothing came back. Later pages are read on the UI thread by the scroll listener when the
 * last row becomes visible, and are appended to the same adapter. Each page is a set of record
 * dates turned into a date range, and the records in that range are then read.
 */
package es.zenravia.daga.fragments.records;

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
import es.zenravia.daga.adapter.ThermometerRecordListAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentRecordsThermometer extends BaseFragment {

    private LinearLayout llSendData;
    private ListView lvList;
    private View mProgressView;

    /**
     * Null until the first page is posted to the UI thread; while it is null the list has no rows,
     * so the scroll listener never reaches its load branch.
     */
    private ThermometerRecordListAdapter mAdapter;

    public static FragmentRecordsThermometer newInstance() {
        FragmentRecordsThermometer fragment = new FragmentRecordsThermometer();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Define UI of this Fragment
        View view = inflater.inflate(R.layout.fragment_records_thermometer, container, false);
        initComponents(view);
        initListeners();
        populateList();

        // Set Toolbar
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_thermometer_history));

        return view;
    }

    private void initComponents(View v) {
        llSendData = (LinearLayout) v.findViewById(R.id.thermometerRecords_llSendData);
        lvList = (ListView) v.findViewById(R.id.thermometerRecords_lvList);
        mProgressView = v.findViewById(R.id.thermometerRecords_progressBar);

        Typeface font = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        TextView txtMinTemp = (TextView) v.findViewById(R.id.thermometerRecords_txtMinTempTitle);
        TextView txtMaxTemp = (TextView) v.findViewById(R.id.thermometerRecords_txtMaxTempTitle);
        TextView txtSendData = (TextView) v.findViewById(R.id.thermometerRecords_txtSendData);

        txtMinTemp.setTypeface(font);
        txtMaxTemp.setTypeface(font);
        txtSendData.setTypeface(font);
    }

    private void initListeners() {
        llSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Send file
                new TaskSendEmail(activity).sendHistoryEmail();

            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Row count at which the last page load was triggered; starting at 0 means an empty
            // list (0 visible of 0 total) never triggers a load.
            private int lastUpdate = 0;
            int lastItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Example: first visible row 12 with 8 visible gives lastItem 20; with 20 rows in
                // total and lastUpdate not yet 20, the next page is read synchronously with offset
                // 20 and lastUpdate becomes 20, so later scroll callbacks at the same bottom don't
                // load it again.
                lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem != lastUpdate && lastItem == totalItemCount) {
                    lastUpdate = lastItem;
                    ArrayList<DGThermometerRecord> lista = getNextRecords(lastItem);
                    mAdapter.addToList(lista);
                }
            }

        });
    }

    /**
     * Returns a page of records, or null when no dates remain, the cast fails, or any read or date
     * parse throws; up to RECORDS_PER_PAGE dates are read with lastItem as the offset, then every
     * record between the oldest and newest of them.
     */
    private ArrayList<DGThermometerRecord> getNextRecords(int lastItem) {
        final DBManager dbManager = DagaApplication.getInstance().getDbManager();

        ArrayList<DGThermometerRecord> records = null;

        try {

            List<String> dates = dbManager.readDatesFromUserPaginated(DagaApplication.getInstance().getToken(), AppConstants.DEVICE_THERMOMETER, AppConstants.RECORDS_PER_PAGE, lastItem);

            if (!dates.isEmpty()) {
                // Dates come back as dd-MM-yyyy strings; the last one in the page becomes the
                // range start and the first one the range end, so the page is expected newest
                // first.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                Calendar calStartRange = Calendar.getInstance();
                calStartRange.setTimeInMillis(sdf.parse(dates.get(dates.size() - 1)).getTime());
                // A parsed date is midnight at the start of that day, so for a newest date of day
                // D the added day moves the end to midnight of D+1 and records taken later on D
                // stay inside the range.
                Calendar calEndRange = Calendar.getInstance();
                calEndRange.setTimeInMillis(sdf.parse(dates.get(0)).getTime());
                calEndRange.add(Calendar.DAY_OF_YEAR, 1); // Add one day to get the last day inclusive in the search

                try {
                    // A result that isn't an ArrayList leaves records null, which populateList
                    // treats as an empty result.
                    records = (ArrayList<DGThermometerRecord>) dbManager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getToken(), AppConstants.DEVICE_THERMOMETER, calStartRange, calEndRange);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {

            // Something happened. Show toast error, on the UI thread: the first page is read on a
            // worker thread, where a Toast can't be made.
            showToastOnUiThread(R.string.error_loading_records);

        }


        return records;
    }

    /**
     * Shows the progress view, then reads the first page (offset 0) on a new thread because
     * getNextRecords queries the database. Both UI updates are posted in order through
     * runOnUiThread, so the list result is applied before the progress view is hidden; if the try
     * block throws, only the hiding runs.
     */
    private void populateList() {
        mProgressView.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<DGThermometerRecord> finalRecords = getNextRecords(0);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalRecords != null && finalRecords.size() > 0) {
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);
                                mAdapter = new ThermometerRecordListAdapter(activity, finalRecords);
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
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Inflates the shared device menu and hides its choose-device entry when Utils.isDkvUser()
     * returns true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);

        // Hide option to change device
        if (Utils.isDkvUser()) {
            MenuItem itemChooseDevice = menu.findItem(R.id.choose_device);
            itemChooseDevice.setVisible(false); // Hide this option menu
        }
    }

    /**
     * Only delegates to the base class; resuming doesn't reload records, so the pages loaded so
     * far stay in the list.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
