/*
 * Displays weight-scale statistics. It reads an int type and a DGWeightScaleRecord from the
 * launching intent and passes both to a FragmentWeightScaleStats that fills the
 * fragment_today_stats_layout container. It then runs the four init steps from the base class;
 * only initComponents does work, setting the toolbar title.
 */
package es.zenravia.daga.activities;

import android.os.Bundle;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.fragments.devices.FragmentWeightScaleStats;
import es.zenravia.daga.model.records.DGWeightScaleRecord;

public class WeightScaleStatsActivity extends BaseAppCompatActivity {

    int type;
    DGWeightScaleRecord value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_scale_stats);

        // A missing type extra becomes -1, and a missing value extra becomes null; both reach the
        // fragment unchanged.
        type = getIntent().getIntExtra("INTENT_EXTRA_WEIGHT_STATS_TYPE", -1);
        value = (DGWeightScaleRecord) getIntent().getSerializableExtra("INTENT_EXTRA_WEIGHT_STATS_VALUE");

        // A recreated activity keeps its restored fragment. commitAllowingStateLoss does not throw
        // if state was already saved.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_today_stats_layout, FragmentWeightScaleStats.newInstance(type, value)).commitAllowingStateLoss();

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    protected void initComponents() {
        // This must run after setContentView, because setUpToolbar looks up my_toolbar and
        // toolbar_title in the inflated layout.
        super.setUpToolbar(getString(R.string.device_selection_bracelet));
    }

    protected void initFonts() {

    }

    protected void initListeners() {

    }

    protected void initGUI() {

    }
}
