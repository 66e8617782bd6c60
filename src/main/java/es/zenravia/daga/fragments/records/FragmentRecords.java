/*
 * Shows the tensiometer history as a paged list. onCreateView binds the views and listeners, then
 * populateList reads the first page of the current user's records on a worker thread and posts the
 * result to the UI thread, which builds a RecordListAdapter. If that page is empty, the list and
 * the send row are hidden instead. Scrolling to the bottom reads the next page, using the number
 * of rows already shown as the offset, and appends it to the same adapter. mAdapter is assigned
 * only when the first page is not empty, and the send row starts a history email.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.RecordListAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentRecords extends BaseFragment {
    private ListView lvList;
    private RecordListAdapter mAdapter;
    private LinearLayout llSendData;

    /**
     * Attaches an empty arguments Bundle, so the fragment takes no parameters and reads everything
     * from the database when its view is created.
     */
    public static FragmentRecords newInstance() {
        FragmentRecords fragment = new FragmentRecords();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_records, container, false);
        initComponents(rootView);
        initListeners();
        // Without this flag the fragment's onCreateOptionsMenu is not called, and the device menu
        // would not be added.
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_tensiometer_history));
        // Runs last because its UI-thread runnable uses lvList and llSendData, which
        // initComponents has just set.
        populateList();
        return rootView;
    }

    private void populateList() {
        // The first page is read off the UI thread. Offset 0 and RECORDS_PER_PAGE select the
        // newest page for the user's token and the tensiometer device type.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DBManager dbmanager = DagaApplication.getInstance().getDbManager();
                    // Starts as an empty list, so if the read throws, the UI step gets an empty
                    // list and takes the hide branch rather than failing.
                    List<DGRecord> auxRecords = new ArrayList<>();
                    try {
                        auxRecords = dbmanager.readRecordsFromUserPaginated(DagaApplication.getInstance().getActualUser().getToken(), AppConstants.DEVICE_TENSIOMETER, AppConstants.RECORDS_PER_PAGE, 0);
                    } catch (Exception exp) {
                        // This runs on the worker thread, where a Toast can't be made.
                        showToastOnUiThread(R.string.error_loading_records);
                    }
                    // Copied into a final local because the anonymous Runnable below can only
                    // capture final or effectively final variables.
                    final List<DGRecord> finalRecords = auxRecords;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The null test also covers a null return from
                            // readRecordsFromUserPaginated. Either null or empty hides both the
                            // list and the send row.
                            if ((finalRecords != null) && (finalRecords.size() > 0)) {
                                lvList.setVisibility(View.VISIBLE);
                                llSendData.setVisibility(View.VISIBLE);
                                mAdapter = new RecordListAdapter(activity, finalRecords);
                                lvList.setAdapter(mAdapter);
                            } else {
                                lvList.setVisibility(View.GONE);
                                llSendData.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Errors outside the read, such as those from getInstance or runOnUiThread,
                    // are only printed, and the screen keeps its inflated state.
                    e.printStackTrace();
                }
            }
        });
        t.start();

    }

    private void initComponents(View view) {
        llSendData = (LinearLayout) view.findViewById(R.id.llSendData);
        lvList = (ListView) view.findViewById(R.id.lvList);

        Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
        ((TextView) view.findViewById(R.id.txtRecordsEmpty)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.txtTimeTitle)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.txtTimeValue)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.txtSysTitle)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.txtSysValue)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.txtDiaTitle)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.txtDiaValue)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.txtPulseTitle)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.txtPulseValue)).setTypeface(tf);
        ((TextView) view.findViewById(R.id.txtSendData)).setTypeface(tf);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the same fragment_devices menu as the other history screens. The choose_device item
        // is hidden when Utils.isDkvUser() is true.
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

        // Paging is driven by the list's own scroll callbacks. The listener's fields persist for
        // the lifetime of the list.
        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Holds the row count at which the last page was requested. Repeated onScroll calls at
            // the same bottom position therefore request that page only once.
            private int lastUpdate = 0;
            int lastItem = 0;
            private boolean scrollFinished = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        scrollFinished = true;
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrollFinished = true;
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                        scrollFinished = false;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the number of rows up to and including the last visible one. For
                // example, with first visible 15 and 5 visible, it is 20.
                int currentLastItem = firstVisibleItem + visibleItemCount;
                lastItem = currentLastItem;
                // Loads only when the bottom row is visible and differs from the last load.
                // Example: with 20 rows and the bottom reached, the page at offset 20 is loaded.
                // If that page adds nothing, the total stays 20, which equals lastUpdate, so
                // nothing reloads. With an empty list, 0 equals lastUpdate's initial 0, so no load
                // happens.
                if ((currentLastItem != lastUpdate) && currentLastItem == totalItemCount) {
                    lastUpdate = currentLastItem;
                    DBManager dbManager = DagaApplication.getInstance().getDbManager();

                    // The offset is the number of rows already shown, so the next page starts
                    // right after them. The cast requires the returned list to be an ArrayList.
                    ArrayList<DGRecord> records = (ArrayList<DGRecord>) dbManager.readRecordsFromUserPaginated(DagaApplication.getInstance().getActualUser().getToken(), AppConstants.DEVICE_TENSIOMETER, AppConstants.RECORDS_PER_PAGE, lastItem);
                    // Appends to the adapter that populateList created, so existing rows keep
                    // their positions.
                    mAdapter.addToTheList(records);
                }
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
