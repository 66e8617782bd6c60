/*
 * Every trigger goes through fillWithDBData: the first view creation, the end of a bracelet sync,
 * a bracelet status broadcast with status 3, and the page becoming visible. fillWithDBData runs
 * GetSleepData through TaskHelper. In doInBackground the task works out the night window, reads
 * that window's records for the current token and sums their minutes by deepness. onPostExecute
 * then writes the totals, or the no-records state, to the views. The receiver is registered in
 * onCreateView and unregistered in onDestroy, and initialized keeps visibility changes from
 * loading before the views exist.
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
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.TaskHelper;

import java.util.Calendar;
import java.util.List;

/**
 * Sleep page of the bracelet pager: last night's sleep (DB records of type 3), in total and split
 * into deep and light sleep. Reloaded when a bracelet sync ends, when the bracelet is ready and
 * when the page is shown.
 */
public class FragmentSleep extends BaseFragment {

    private static final String TAG = "FragmentSleep";

    /**
     * A night runs from this hour of the day before to this hour of the day itself.
     */
    private static final int NIGHT_LIMIT_HOUR = 18;

    private TextView txtTotal, txtDeep, txtLight, txtNoRecords;
    private boolean initialized;

    public static FragmentSleep newInstance() {
        FragmentSleep fragment = new FragmentSleep();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main_sleep, container, false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC");
        filter.addAction("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
        // The receiver is not exported, so only broadcasts from within the app reach
        // serviceReceiver.
        ContextCompat.registerReceiver(activity, serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initComponents(view);
        initialized = true;
        fillWithDBData();
        return view;
    }

    private void initComponents(View view) {
        txtTotal = (TextView) view.findViewById(R.id.sleep_total);
        txtDeep = (TextView) view.findViewById(R.id.sleep_deep);
        txtLight = (TextView) view.findViewById(R.id.sleep_light);
        txtNoRecords = (TextView) view.findViewById(R.id.sleep_no_records);
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC")) {
                fillWithDBData();
            } else if (intent.getAction().equalsIgnoreCase("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET")) {
                // A missing status extra reads as -1 and never triggers a reload.
                if (intent.getIntExtra("status", -1) == 3) {
                    fillWithDBData();
                }
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before onCreateView. initialized is set only after the views are
        // found, so no load starts before they exist.
        if (isVisibleToUser && initialized && isAdded()) {
            fillWithDBData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // This throws when the receiver was never registered, for instance if onCreateView
            // never ran; that case is only logged.
            activity.unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
            Log.e(TAG, "serviceReceiver not registered");
        }
    }

    public void fillWithDBData() {
        TaskHelper.execute(new GetSleepData());
    }

    /**
     * Start of the night that ends on the given day: NIGHT_LIMIT_HOUR of the day before.
     */
    public static Calendar getNightStart(Calendar day) {
        // The calendar is cloned so the caller's calendar is left unchanged. For example, a day of
        // the 10th at 07:30 gives the 9th at 18:00:00.000.
        Calendar start = (Calendar) day.clone();
        start.add(Calendar.DAY_OF_MONTH, -1);
        start.set(Calendar.HOUR_OF_DAY, NIGHT_LIMIT_HOUR);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * Minutes of light sleep ([0], deepness AppConstants.VALUE_LIGHT_SLEEP) and of deep sleep
     * ([1], any other deepness) of the sleep records.
     */
    public static int[] getLightAndDeepMinutes(List<DGSleepRecord> records) {
        int[] minutes = new int[2];
        for (DGSleepRecord record : records) {
            // For example, a light record of 30 minutes, a record of another deepness of 45 and a
            // light one of 20 give [50, 45]; an empty list gives [0, 0].
            if (record.getDeepness() == AppConstants.VALUE_LIGHT_SLEEP) {
                minutes[0] += record.getDuration();
            } else {
                minutes[1] += record.getDuration();
            }
        }
        return minutes;
    }

    private String formatMinutes(int minutes) {
        // For example, 95 minutes are passed to the sleep_duration format as 1 hour and 35
        // minutes.
        return getString(R.string.sleep_duration, minutes / 60, minutes % 60);
    }

    /**
     * Reads last night's sleep records; the result is null when there are none.
     */
    private class GetSleepData extends FewlapsAsyncTask<Void, Void, int[]> {

        @Override
        protected int[] doInBackground(Void... params) {
            Calendar from = getNightStart(Calendar.getInstance());
            Calendar to = (Calendar) from.clone();
            // The window spans one calendar day, from yesterday at 18:00 to today at 18:00,
            // whatever the current hour. At 20:00 on the 10th it is still the 9th 18:00 to the
            // 10th 18:00.
            to.add(Calendar.DAY_OF_MONTH, 1);
            List<DGSleepRecord> records = (List<DGSleepRecord>) DagaApplication.getInstance().getDbManager()
                    .readRecordsFromUserBetweenDates(DagaApplication.getInstance().getToken(), 3, from, to);
            // An empty list gives null, which onPostExecute shows as no records rather than as
            // zero sleep.
            return records.isEmpty() ? null : getLightAndDeepMinutes(records);
        }

        @Override
        protected void onPostExecute(int[] minutes) {
            // The task can finish after the fragment is removed; its views are then left
            // untouched.
            if (!isAdded()) {
                return;
            }
            if (minutes == null) {
                txtNoRecords.setVisibility(View.VISIBLE);
                txtTotal.setText(R.string.layout_no_value);
                txtDeep.setText(R.string.layout_no_value);
                txtLight.setText(R.string.layout_no_value);
            } else {
                txtNoRecords.setVisibility(View.GONE);
                // Index 0 holds light minutes and index 1 deep minutes, so the total is their sum.
                txtTotal.setText(formatMinutes(minutes[0] + minutes[1]));
                txtDeep.setText(formatMinutes(minutes[1]));
                txtLight.setText(formatMinutes(minutes[0]));
            }
        }
    }
}
