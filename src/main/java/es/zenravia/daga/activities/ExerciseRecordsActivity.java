/*
 * Lists every stored type-2 record of the selected profile. initGUI reads them on a new thread and
 * sets the adapter from the UI thread. Each row's first line shows the date and time without
 * seconds, and its second line shows the formatted steps, distance and calories. The empty view
 * shows until the adapter is set, and again if the list turns out empty.
 */
package es.zenravia.daga.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGStepsRecord;

import java.util.List;

/**
 * The bracelet's activity records of the active profile as they are stored: one row per record
 * (time slot), newest first, with its steps, km and kcal. Started from FragmentRecordsBracelet.
 */
public class ExerciseRecordsActivity extends BaseAppCompatActivity {

    private ListView lvList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_records);

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.layout_activity_records));
        lvList = (ListView) findViewById(R.id.exerciseRecords_lvList);
        // A ListView shows its empty view while its adapter is null or empty.
        lvList.setEmptyView(findViewById(R.id.exerciseRecords_txtEmpty));
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
    }

    /**
     * Reads the records off the UI thread, then shows them.
     */
    @Override
    protected void initGUI() {
        // The database read runs off the UI thread; each call to initGUI starts a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A limit of -1 is no limit for SQLite: every stored record of type 2.
                final List<DGStepsRecord> records = (List<DGStepsRecord>) DagaApplication.getInstance().getDbManager()
                        .readRecordsFromUserPaginated(DagaApplication.getInstance().getToken(), 2, -1, 0);
                // Adapters must be set on the UI thread. records is final so the inner runnable
                // can capture it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lvList.setAdapter(new ArrayAdapter<DGStepsRecord>(ExerciseRecordsActivity.this,
                                android.R.layout.simple_list_item_2, android.R.id.text1, records) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // super.getView inflates or reuses the two-line row and puts the
                                // item's toString into text1. Both lines are then overwritten
                                // below.
                                View row = super.getView(position, convertView, parent);
                                DGStepsRecord record = getItem(position);
                                ((TextView) row.findViewById(android.R.id.text1)).setText(
                                        AppConstants.dateTimeFormatterNoSeconds.format(record.getDate()));
                                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(
                                        R.string.exercise_record_values, record.getSteps(), record.getDistance(), record.getCalories()));
                                return row;
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
