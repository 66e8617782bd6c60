/*
 * Shows the baby-thermometer history. populateList shows a progress view, fetches
 * getNextRecords(0) on a worker thread, and posts to the UI thread either a new
 * BabyTempRecordListAdapter or a hidden list and send row; it then always hides the progress view.
 * getNextRecords pages by dates rather than records: it reads up to RECORDS_PER_PAGE dates from an
 * offset, then loads every record between the start of the last date's day and the end of the
 * first date's day. Scrolling to the bottom calls it again with the number of rows shown and
 * appends the result. The send row starts a history email.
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
import es.zenravia.daga.adapter.BabyTempRecordListAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentRecordsBabytemp extends BaseFragment {
    private ListView lvList;
    private LinearLayout llSendData;
    private View mProgressView;
    private BabyTempRecordListAdapter mAdapter;

    /**
     * Creates a newInstance of FragmentRecordsBabytemp
     *
     * @return A new  FragmentRecordsBabytemp instance
     */
    public static FragmentRecordsBabytemp newInstance() {
        FragmentRecordsBabytemp fragment = new FragmentRecordsBabytemp();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_records_babytemp, container, false);
        initComponents(rootView);
        initListeners();
        // Needs mProgressView, lvList and llSendData, so it must run after initComponents.
        populateList();
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_babytemp_history));

        return rootView;
    }

    private void initComponents(View rootView) {
        llSendData = (LinearLayout) rootView.findViewById(R.id.babyTempRecords_llSendData);
        lvList = (ListView) rootView.findViewById(R.id.babyTempRecords_lvList);
        mProgressView = rootView.findViewById(R.id.babyTempRecords_progressBar);
        Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((TextView) rootView.findViewById(R.id.babyTempRecords_txtMinTempTitle)).setTypeface(tf);
        ((TextView) rootView.findViewById(R.id.babyTempRecords_txtMaxTempTitle)).setTypeface(tf);
        ((TextView) rootView.findViewById(R.id.babyTempRecords_txtSendData)).setTypeface(tf);
    }

    private void initListeners() {
        llSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskSendEmail task = new TaskSendEmail(activity);
                task.sendHistoryEmail();
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Holds the row count at which a page was last requested, so staying at the bottom
            // does not request the same page again.
            private int lastUpdate = 0;
            int lastItem = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with first visible 10 and 6 visible out of 16 rows, the value is 16,
                // which equals the total, so the next page is requested with offset 16.
                int currentLastItem = firstVisibleItem + visibleItemCount;
                lastItem = currentLastItem;
                if ((currentLastItem != lastUpdate) && currentLastItem == totalItemCount) {
                    lastUpdate = currentLastItem;
                    // The row count is passed as the offset for readDatesFromUserPaginated. This
                    // call runs synchronously inside the scroll callback.
                    ArrayList<DGBabyTempRecord> records = getNextRecords(lastItem);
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

    private void populateList() {
        // Shown on the UI thread before the worker starts, and hidden by the finally block's
        // posted runnable.
        mProgressView.setVisibility(View.VISIBLE);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // May be null: getNextRecords returns null when no dates are found, when the
                    // read fails, or when the cast fails. The null test below handles all three
                    // cases.
                    final List<DGBabyTempRecord> records = getNextRecords(0);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((records != null) && (records.size() > 0)) {
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);
                                mAdapter = new BabyTempRecordListAdapter(activity, records);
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
                    // Posted after the list runnable, so it runs after it on the UI thread.
                    // Because it sits in finally, the progress view is hidden even when an
                    // exception interrupts the try.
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        //If user is DKV, deletes the menu option to avoid choose device.
        if (Utils.isDkvUser()) {
            MenuItem mi = menu.findItem(R.id.choose_device);
            mi.setVisible(false);
        }
    }

    private ArrayList<DGBabyTempRecord> getNextRecords(int lastItem) {
        DBManager dbManager = DagaApplication.getInstance().getDbManager();

        // Stays null when the page has no dates or any step fails; callers must check for null.
        ArrayList<DGBabyTempRecord> records = null;
        try {
            List<String> dates = dbManager.readDatesFromUserPaginated(DagaApplication.getInstance().getToken(), AppConstants.DEVICE_BABY_TEMP, AppConstants.RECORDS_PER_PAGE, lastItem);
            if (!dates.isEmpty()) {

                // Stored dates are day-month-year strings. With no locale or zone given, parsing
                // uses the device defaults and yields midnight of that day.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                Calendar lastDayCal = Calendar.getInstance();
                // The last date in the page becomes the lower bound of the range, at 00:00:00 of
                // its day.
                lastDayCal.setTimeInMillis(sdf.parse(dates.get(dates.size() - 1)).getTime());
                Calendar firstDayCal = Calendar.getInstance();
                // Adds one day of 86400000 ms minus 1000 ms, giving 23:59:59 of the first date. So
                // a page whose dates run from day D back to day E covers E 00:00:00 through D
                // 23:59:59.
                firstDayCal.setTimeInMillis(sdf.parse(dates.get(0)).getTime() + 86400000 - 1000);

                try {
                    // The cast through List<?> checks only that the list is an ArrayList, not the
                    // element type. If it is not an ArrayList, the exception is printed and
                    // records stays null.
                    records = (ArrayList<DGBabyTempRecord>) (List<?>) dbManager.readRecordsFromUserBetweenDates(DagaApplication.getInstance().getToken(), AppConstants.DEVICE_BABY_TEMP, lastDayCal, firstDayCal);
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
}
