/*
 * Base for a weight-scale history screen that shows records as expandable groups, loads them in
 * pages and lets the user email the full history. On view creation the first page is read from the
 * database on the calling thread and put in a new adapter, with an empty-state text shown when
 * that page is empty. Scrolling to the last row reads the next page on the UI thread and appends
 * each record to the list view. Tapping a group toggles it with an animation, and long presses go
 * to the adapter.
 */
package es.zenravia.daga.fragments.records.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.AnimatedExpandableListView;
import es.zenravia.daga.adapter.WeightScaleExpandableListAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragmentOptionsMenu;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.task.base.TaskSendEmail;

import java.util.ArrayList;

public abstract class BaseFragmentRecordsWeightScale extends BaseFragmentOptionsMenu {

    private static final String TAG = "BaseFragmentRecordsWeightScale";

    protected AnimatedExpandableListView expandableListView;
    protected LinearLayout llSaveButton;
    protected TextView txtRecordsEmpty;

    /**
     * Set in initUI, which onCreateView calls after the listeners are attached; the long-click and
     * scroll listeners only read it when they fire.
     */
    protected WeightScaleExpandableListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Define UI of this Fragment
        View view = inflater.inflate(R.layout.fragment_records_weight_scale, container, false);
        initComponents(view);
        initListeners();
        initUI();

        // Set Toolbar
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_weightscale_history));

        return view;
    }

    /**
     * Looks up the three views in the inflated layout; initListeners and initUI dereference them,
     * so this must run first.
     */
    protected void initComponents(View v) {
        expandableListView = (AnimatedExpandableListView) v.findViewById(R.id.scaleHistory_expandableList);
        llSaveButton = (LinearLayout) v.findViewById(R.id.scaleHistory_llSave);
        txtRecordsEmpty = (TextView) v.findViewById(R.id.scaleHistory_txtRecordsEmpty);
    }

    protected void initListeners() {
        llSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Google Analytics - FIREBASE
                DagaApplication.getInstance().sendFirebaseEvent(getString(R.string.firebase_id_send_all_email),null, null,null);
                // Send file
                new TaskSendEmail(activity).sendHistoryEmail();
            }
        });

        // Returning true marks the click as handled, so the list's own expand/collapse is skipped
        // and only the animated toggle runs; the detail analytics event is sent only when a group
        // is opened.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                Log.d(TAG, "----- onGroupClick -----");
                // Determine if the group is already expanded
                if(expandableListView.isGroupExpanded(groupPosition)){
                    expandableListView.collapseGroupWithAnimation(groupPosition);
                } else {
                    // Google Analytics - FIREBASE
                    DagaApplication.getInstance().sendFirebaseEvent(getString(R.string.firebase_id_check_measurement_detail),null, null,null);
                    expandableListView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

        // Long presses are handled entirely by the adapter, whose return value tells the list
        // whether the press was consumed.
        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return adapter.onLongClick(parent, view, position, id);
            }
        });

        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private boolean scrollFinished = false;
            private int lastUpdate = 0;
            int lastItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                Log.d(TAG, "Scroll: " + scrollState);
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        scrollFinished = true;
                        break;

                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrollFinished = true;
                        break;

                    case SCROLL_STATE_FLING:
                        scrollFinished = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // With first visible row 10 and 6 visible, lastItem is 16; a load happens only if
                // the list holds 16 rows and 16 wasn't the last trigger point.
                lastItem = firstVisibleItem + visibleItemCount;
                Log.d(TAG, "Checking if load --> lastItem: " + lastItem + ", lastUpdate: " + lastUpdate + ", totalItemCount: " + totalItemCount);
                if (lastItem != lastUpdate && lastItem == totalItemCount) {
                    lastUpdate = lastItem;
                    // The offset is the adapter's group count rather than lastItem, because an
                    // expanded group adds its child rows to the list's row count while each record
                    // is a single group. The read is synchronous on the UI thread, and an empty
                    // page adds nothing.
                    ArrayList<DGWeightScaleRecord> lista = (ArrayList<DGWeightScaleRecord>) DagaApplication.getInstance().getDbManager().readRecordsFromUserPaginated(DagaApplication.getInstance().getActualUser().getToken(), AppConstants.DEVICE_WEIGHT_SCALE, AppConstants.RECORDS_PER_PAGE, adapter.getGroupCount());
                    Log.d(TAG, "Load from item " + lastItem);
                    for (DGWeightScaleRecord r : lista) {
                        expandableListView.addToTheList(r);
                    }
                }
            }
        });
    }

    /**
     * Reads the first page, offset 0, for the current user's token on the calling thread, replaces
     * any previous adapter, and shows the empty-state text only when that page has no records.
     */
    public void initUI() {
        ArrayList<DGWeightScaleRecord> lista = (ArrayList<DGWeightScaleRecord>) DagaApplication.getInstance().getDbManager().readRecordsFromUserPaginated(DagaApplication.getInstance().getActualUser().getToken(), AppConstants.DEVICE_WEIGHT_SCALE, AppConstants.RECORDS_PER_PAGE, 0);

        adapter = new WeightScaleExpandableListAdapter(getActivity(), lista);
        expandableListView.setAdapter(adapter);
        txtRecordsEmpty.setVisibility((lista.isEmpty())? View.VISIBLE : View.GONE);
    }

    /**
     * Only delegates to the base class; records aren't reloaded on resume.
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
