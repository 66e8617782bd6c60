/*
 * Shows one body-composition metric from a scale reading: its latest value in a color for its
 * band, a colored level bar with a bullet, an advice text, and a trend chart of the lowest and
 * highest value per period over a week, month or year. newInstance stores the metric type and
 * latest record as arguments. onCreateView reads them, binds the views and calls initGUI, which
 * fills the header and level bar and starts loading the chart. A TaskGetRecords queries the
 * database for each period, fills gaps from earlier periods and caches the rows per range. When it
 * finishes it builds one series per metric and draws the minimum and maximum lines; changing the
 * range cancels the running task and starts another that reuses any cached rows.
 */
package es.zenravia.daga.fragments.devices;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGWeightScaleRecordsRow;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.controls.SegmentedRadioGroupInverse;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.ChartUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.WeightUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is its own listener for the week/month/year segment, so onCheckedChanged must check
 * which group fired before acting.
 */
public class FragmentWeightScaleStats extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    private final static String TAG = "FragmentWeightScaleStats";

    /**
     * Metric shown, one of the AppConstants.WEIGHT_SCALE_ values read from the arguments; it picks
     * the header text, icon, level limits, colors, advice and which chart series are drawn.
     */
    int type ;

    TextView weightScaleStats_item_type_text, weightScaleStats_item_value_text;
    TextView weightScaleStats_level_name_text1, weightScaleStats_level_name_text2, weightScaleStats_level_name_text3, weightScaleStats_level_name_text4, weightScaleStats_level_name_text5, weightScaleStats_extra_advice;
    /**
     * There are five level names and five bars but only four value texts, because each value
     * labels the border between two neighbouring bars.
     */
    TextView weightScaleStats_level_value_text1, weightScaleStats_level_value_text2, weightScaleStats_level_value_text3, weightScaleStats_level_value_text4;
    View weightScaleStats_level_bar_level1, weightScaleStats_level_bar_level2, weightScaleStats_level_bar_level3, weightScaleStats_level_bar_level4, weightScaleStats_level_bar_level5;
    /**
     * Spacers on either side of the bullet; drawLevelBar sets their layout weights, and the ratio
     * between them places the bullet along the bar.
     */
    View weightScaleStats_level_space_left, weightScaleStats_level_space_right;
    /**
     * weightScaleStats_item_icon shows the metric's icon next to its name;
     * weightScaleStats_level_bullet marks the current value on the level bar.
     */
    ImageView weightScaleStats_level_bullet, weightScaleStats_item_icon;


    LineChart weightScaleStats_chart;
    SegmentedRadioGroupInverse weightScaleStats_proposal_segment_radiobutton;
    RadioButton weightScaleStats_rbTrendWeek, weightScaleStats_rbTrendMonth, weightScaleStats_rbTrendYear;

    LinearLayout weightScaleStats_parentLayout;

    /**
     * Most recently started loader; onCheckedChanged cancels it before starting one for the newly
     * picked range.
     */
    private TaskGetRecords mTask;
    /**
     * Per-range caches holding one row per period, oldest first. A task calculates a list only
     * while it is empty and then replaces the whole reference, so a range loaded once is redrawn
     * later from memory without another database query. The lists are written on the background
     * thread and read in onPostExecute.
     */
    private List<DGWeightScaleRecordsRow> weeklyRecords = new ArrayList<DGWeightScaleRecordsRow>();
    private List<DGWeightScaleRecordsRow> monthlyRecords = new ArrayList<DGWeightScaleRecordsRow>();
    private List<DGWeightScaleRecordsRow> yearlyRecords = new ArrayList<DGWeightScaleRecordsRow>();

    /**
     * Range codes that TaskGetRecords compares its dataType against.
     */
    private final static int MODE_WEEK = 0, MODE_MONTH = 1, MODE_YEAR = 2;

    /**
     * Range codes the UI passes to callToTaskGetRecords. They share the values 0, 1 and 2 with
     * MODE_WEEK, MODE_MONTH and MODE_YEAR, and TaskGetRecords compares them against the MODE_
     * constants, so the two sets must stay numerically equal.
     */
    protected final static int WEEKLY = 0, MONTHLY = 1, YEARLY = 2;

    /**
     * Latest reading, used for the header value and the bullet position. It may be null; initGUI
     * then keeps the value at 0 and the value text empty.
     */
    DGWeightScaleRecord lastRecord;

    /**
     * Puts the metric type and latest record into the argument bundle under the same keys that
     * onCreateView reads back. The record is stored as a Serializable, so DGWeightScaleRecord must
     * remain serializable for this to work.
     */
    public static FragmentWeightScaleStats newInstance(int type, DGWeightScaleRecord lastRecord) {
        FragmentWeightScaleStats f = new FragmentWeightScaleStats();
        Bundle args = new Bundle();
        args.putInt("INTENT_EXTRA_WEIGHT_STATS_TYPE", type);
        args.putSerializable("INTENT_EXTRA_WEIGHT_STATS_VALUE", lastRecord);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of the steps below matters: type and lastRecord must be read before initGUI
        // uses them, and initComponents must bind the views before initListeners and initGUI touch
        // them.
        super.onCreateView(inflater, container, savedInstanceState);
        // Read from the arguments, which a recreated fragment gets back.
        type = getArguments().getInt("INTENT_EXTRA_WEIGHT_STATS_TYPE");
        lastRecord = (DGWeightScaleRecord) getArguments().getSerializable("INTENT_EXTRA_WEIGHT_STATS_VALUE");
        View view = inflater.inflate(R.layout.fragment_weight_scale_stats, container, false);
        // Without this, onCreateOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);
        // A first title; initGUI replaces it with the metric's label once type is known.
        super.setUpToolbar(getString(R.string.title_pillreminder_stats));
        initComponents(view);
        initListeners();
        initGUI();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        menu.findItem(R.id.choose_device).setVisible(false);
    }

    /**
     * Binds every view by its id. A view whose id is missing from the layout comes back null, and
     * a view of a different class makes its cast throw ClassCastException.
     */
    private void initComponents(View view) {
        weightScaleStats_parentLayout = (LinearLayout) view.findViewById(R.id.weightScaleStats_parentLayout);
        weightScaleStats_chart = (LineChart) view.findViewById(R.id.weightScaleStats_chart);
        weightScaleStats_proposal_segment_radiobutton = (SegmentedRadioGroupInverse) view.findViewById(R.id.weightScaleStats_proposal_segment_radiobutton);
        weightScaleStats_rbTrendWeek = (RadioButton) view.findViewById(R.id.weightScaleStats_rbTrendWeek);
        weightScaleStats_rbTrendMonth = (RadioButton) view.findViewById(R.id.weightScaleStats_rbTrendMonth);
        weightScaleStats_rbTrendYear = (RadioButton) view.findViewById(R.id.weightScaleStats_rbTrendYear);

        weightScaleStats_item_icon = (ImageView) view.findViewById(R.id.weightScaleStats_item_icon);
        weightScaleStats_level_bullet = (ImageView) view.findViewById(R.id.weightScaleStats_level_bullet);

        weightScaleStats_item_type_text = (TextView) view.findViewById(R.id.weightScaleStats_item_type_text);
        weightScaleStats_item_value_text = (TextView) view.findViewById(R.id.weightScaleStats_item_value_text);
        weightScaleStats_level_value_text1 = (TextView) view.findViewById(R.id.weightScaleStats_level_value_text1);
        weightScaleStats_level_value_text2 = (TextView) view.findViewById(R.id.weightScaleStats_level_value_text2);
        weightScaleStats_level_value_text3 = (TextView) view.findViewById(R.id.weightScaleStats_level_value_text3);
        weightScaleStats_level_value_text4 = (TextView) view.findViewById(R.id.weightScaleStats_level_value_text4);
        weightScaleStats_extra_advice = (TextView) view.findViewById(R.id.weightScaleStats_extra_advice);

        weightScaleStats_level_name_text1 = (TextView) view.findViewById(R.id.weightScaleStats_level_name_text1);
        weightScaleStats_level_name_text2 = (TextView) view.findViewById(R.id.weightScaleStats_level_name_text2);
        weightScaleStats_level_name_text3 = (TextView) view.findViewById(R.id.weightScaleStats_level_name_text3);
        weightScaleStats_level_name_text4 = (TextView) view.findViewById(R.id.weightScaleStats_level_name_text4);
        weightScaleStats_level_name_text5 = (TextView) view.findViewById(R.id.weightScaleStats_level_name_text5);

        weightScaleStats_level_space_left = (View) view.findViewById(R.id.weightScaleStats_level_space_left);
        weightScaleStats_level_space_right = (View) view.findViewById(R.id.weightScaleStats_level_space_right);

        weightScaleStats_level_bar_level1 = (View) view.findViewById(R.id.weightScaleStats_level_bar_level1);
        weightScaleStats_level_bar_level2 = (View) view.findViewById(R.id.weightScaleStats_level_bar_level2);
        weightScaleStats_level_bar_level3 = (View) view.findViewById(R.id.weightScaleStats_level_bar_level3);
        weightScaleStats_level_bar_level4 = (View) view.findViewById(R.id.weightScaleStats_level_bar_level4);
        weightScaleStats_level_bar_level5 = (View) view.findViewById(R.id.weightScaleStats_level_bar_level5);
    }

    private void initListeners() {
        // Range changes reach onCheckedChanged from here; until this runs, checking a button
        // starts no loading.
        weightScaleStats_proposal_segment_radiobutton.setOnCheckedChangeListener(this);
    }

    /**
     * Fills the header and the level bar from type and lastRecord, then starts chart loading for
     * the week range. A week task is first started with execute; the week button is then checked,
     * and callToTaskGetRecords starts another week task, which is the one stored in mTask. A week
     * task that finds weeklyRecords already filled skips the query and only redraws.
     */
    public void initGUI() {
        new TaskGetRecords(MODE_WEEK).execute((Void) null);
        selectMode(WEEKLY);
        // The user's settings supply the unit used for the header label.
        DGSettingList settings = DagaApplication.getInstance().getActualUser().getSettingList();
        double value = 0;

        String weight_unit = getContext().getString(R.string.kg_unit);
        Integer weightunit = settings.getIntSetting("config_scale_unit");
        // The label switches to pounds only when the setting equals WEIGHT_UNIT_LB; every other
        // value keeps the kilogram label. Comparing the Integer with the int constant unboxes it
        // first.
        if (weightunit == AppConstants.WEIGHT_UNIT_LB) {
            weight_unit = getContext().getString(R.string.lb_unit);
        }

        // These defaults stay as they are, with icon id 0, when type matches none of the cases
        // below.
        String value_str = "", unit_str = "", advice = "";
        int textdrawableId = 0;
        // Each case sets the same four things: the label (weight and bone include the unit), the
        // icon, the latest value and the advice text. The value is formatted to one decimal with
        // Locale.ENGLISH, so it always uses a period as separator whatever the device language;
        // for example 72.46 becomes "72.5".
        switch (type) {
            case AppConstants.WEIGHT_SCALE_WEIGHTSCALE:
                unit_str = getResources().getString(R.string.scale_weight_weightscale, weight_unit);
                textdrawableId = R.drawable.ic_weightscale;
                if (lastRecord != null) {
                    value = lastRecord.getWeightWithCorrectUnit();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_weight);
                break;
            case AppConstants.WEIGHT_SCALE_BONE:
                unit_str = getResources().getString(R.string.scale_weight_bone, weight_unit);
                textdrawableId = R.drawable.ic_bone;
                if (lastRecord != null) {
                    value = lastRecord.getBoneWithCorrectUnit();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_bones);
                break;
            case AppConstants.WEIGHT_SCALE_BMI:
                unit_str = getResources().getString(R.string.scale_weight_bmi);
                textdrawableId = R.drawable.ic_bmi;
                if (lastRecord != null) {
                    value = lastRecord.getImc();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_bmi);
                break;
            case AppConstants.WEIGHT_SCALE_FAT:
                unit_str = getResources().getString(R.string.scale_weight_fat);
                textdrawableId = R.drawable.ic_fat;
                if (lastRecord != null) {
                    value = lastRecord.getFatPercentage();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_fat);
                break;
            case AppConstants.WEIGHT_SCALE_MUSCLE:
                unit_str = getResources().getString(R.string.scale_weight_muscle);
                textdrawableId = R.drawable.ic_muscle;
                if (lastRecord != null) {
                    value = lastRecord.getMusclePercentage();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_muscle);
                break;
            case AppConstants.WEIGHT_SCALE_WATER:
                unit_str = getResources().getString(R.string.scale_weight_water);
                textdrawableId = R.drawable.ic_water;
                if (lastRecord != null) {
                    value = lastRecord.getWaterPercentage();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_water);
                break;
            case AppConstants.WEIGHT_SCALE_BMR:
                unit_str = getResources().getString(R.string.scale_weight_bmr);
                textdrawableId = R.drawable.ic_bmr;
                if (lastRecord != null) {
                    value = lastRecord.getBmrKcal();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_bmr);
                break;
            case AppConstants.WEIGHT_SCALE_PROTEIN:
                unit_str = getResources().getString(R.string.scale_weight_protein);
                textdrawableId = R.drawable.ic_protein;
                if (lastRecord != null) {
                    value = lastRecord.getProteinPercentage();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_protein);
                break;
            case AppConstants.WEIGHT_SCALE_OBESITY:
                unit_str = getResources().getString(R.string.scale_weight_obesity);
                textdrawableId = R.drawable.ic_obesity;
                if (lastRecord != null) {
                    value = lastRecord.getObesityPercentage();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_obesity);
                break;
            case AppConstants.WEIGHT_SCALE_VISCERAL_FAT:
                unit_str = getResources().getString(R.string.scale_weight_visceral_fat);
                textdrawableId = R.drawable.ic_visceral_fat;
                if (lastRecord != null) {
                    value = lastRecord.getVisceralPercent();
                    value_str = String.format(Locale.ENGLISH, "%.1f", value);
                }
                advice = getString(R.string.weight_advice_visceral_fat);
                break;
        }

        // Color resource for the band the value falls in. A result of 0 or less leaves the value
        // text in the color set by the layout.
        int textColorId = WeightUtils.getActualColorForValue(type, value);
        weightScaleStats_item_icon.setImageResource(textdrawableId);
        weightScaleStats_item_type_text.setText(unit_str);
        weightScaleStats_item_value_text.setText(value_str);
        if(textColorId>0) {
            int textColor = ContextCompat.getColor(getContext(), textColorId);
            weightScaleStats_item_value_text.setTextColor(textColor);
        }
        weightScaleStats_extra_advice.setText(advice);


        // Replaces the title set in onCreateView with the metric's label.
        super.setUpToolbar(unit_str);
        // Without a record, value is still 0 here and the bullet is placed for 0 like any other
        // value.
        drawLevelBar(value);

        // Marks week as the selected range to match the week data loaded next.
        weightScaleStats_rbTrendWeek.setChecked(true);
        callToTaskGetRecords(WEEKLY);
    }

    /**
     * limits holds the band edges in ascending order, from the left end of the bar to its right
     * end, so its size minus one is the number of colored segments. The level names and colors
     * must supply at least that many entries. The views allow at most five segments, and the
     * hiding below handles three or four.
     */
    private void drawLevelBar(double value) {
        //Obtain the limits

        List<Double> limits = WeightUtils.getLimitsForType(type);

        // Example: six limits give max_level 5 and show all five bars; five limits give 4 and hide
        // the fifth bar, its name and the fourth value; four limits give 3 and also hide the
        // fourth bar, its name and the third value.
        int max_level = limits.size() - 1;
        if (max_level == 3) {
            weightScaleStats_level_value_text3.setVisibility(View.GONE);
            weightScaleStats_level_bar_level4.setVisibility(View.GONE);
            weightScaleStats_level_name_text4.setVisibility(View.GONE);
        }
        if (max_level == 4 || max_level == 3) {
            weightScaleStats_level_value_text4.setVisibility(View.GONE);
            weightScaleStats_level_bar_level5.setVisibility(View.GONE);
            weightScaleStats_level_name_text5.setVisibility(View.GONE);
        }

        //Set values on the view

        weightScaleStats_level_value_text1.setText(String.format(Locale.ENGLISH, "%.1f", limits.get(1)));
        // Only inner edges get a label: value texts 1 to max_level-1 show limits 1 to max_level-1,
        // each at the border between two bars, while the outer limits 0 and max_level are not
        // shown.
        weightScaleStats_level_value_text2.setText(String.format(Locale.ENGLISH, "%.1f", limits.get(2)));
        if (max_level >= 4) {
            weightScaleStats_level_value_text3.setText(String.format(Locale.ENGLISH, "%.1f", limits.get(3)));
        }
        if (max_level >= 5) {
            weightScaleStats_level_value_text4.setText(String.format(Locale.ENGLISH, "%.1f", limits.get(4)));
        }

        // Names and colors are indexed by segment, from 0 to max_level-1, left to right.
        List<String> levelNames = WeightUtils.getLevelNamesForType(getContext(), type);
        weightScaleStats_level_name_text1.setText(levelNames.get(0));
        weightScaleStats_level_name_text2.setText(levelNames.get(1));
        weightScaleStats_level_name_text3.setText(levelNames.get(2));
        if (max_level >= 4) {
            weightScaleStats_level_name_text4.setText(levelNames.get(3));
        }
        if (max_level >= 5) {
            weightScaleStats_level_name_text5.setText(levelNames.get(4));
        }

        // These are color resource ids, not resolved colors. The same list is used again later to
        // pick the bullet drawable by comparing ids.
        List<Integer> colorsArray = WeightUtils.getColorsForType(type);
        weightScaleStats_level_name_text1.setTextColor(ContextCompat.getColor(getContext(), colorsArray.get(0)));
        weightScaleStats_level_name_text2.setTextColor(ContextCompat.getColor(getContext(), colorsArray.get(1)));
        weightScaleStats_level_name_text3.setTextColor(ContextCompat.getColor(getContext(), colorsArray.get(2)));
        if (max_level >= 4) {
            weightScaleStats_level_name_text4.setTextColor(ContextCompat.getColor(getContext(), colorsArray.get(3)));
        }
        if (max_level >= 5) {
            weightScaleStats_level_name_text5.setTextColor(ContextCompat.getColor(getContext(), colorsArray.get(4)));
        }

        weightScaleStats_level_bar_level1.setBackgroundColor(ContextCompat.getColor(getContext(), colorsArray.get(0)));
        weightScaleStats_level_bar_level2.setBackgroundColor(ContextCompat.getColor(getContext(), colorsArray.get(1)));
        weightScaleStats_level_bar_level3.setBackgroundColor(ContextCompat.getColor(getContext(), colorsArray.get(2)));
        if (max_level >= 4) {
            weightScaleStats_level_bar_level4.setBackgroundColor(ContextCompat.getColor(getContext(), colorsArray.get(3)));
        }
        if (max_level >= 5) {
            weightScaleStats_level_bar_level5.setBackgroundColor(ContextCompat.getColor(getContext(), colorsArray.get(4)));
        }

        //Place the level bullet
        float stepSize = 1f / max_level;
        // Every segment gets an equal share, stepSize, of the bar, however wide its value range
        // is. percentage_right ends up as the value's fraction along the bar, from 0 at the left
        // end to 1 at the right end.
        float percentage_right = 1f;
        int level = 0;
        // At or below the first limit, the value is placed at the start of the first segment.
        if (value <= limits.get(0)) {
            level = 0;
            percentage_right = 0f;
        } else if (value <= limits.get(1)) {//Between 0 and 1
            level = 0;
            // Example with limits 10, 18.5, 25, 30, 40 (four segments, stepSize 0.25) and value
            // 14.25: the fraction is (14.25-10)/(18.5-10) = 0.5, so percentage_right is 0.5*0.25 =
            // 0.125.
            percentage_right = getPercentageBetweenValues(value, limits.get(0), limits.get(1)) * stepSize;
        } else if (value <= limits.get(2)) {//Between 1 and 2
            level = 1;
            percentage_right = stepSize + (getPercentageBetweenValues(value, limits.get(1), limits.get(2)) * stepSize);
        } else if (value <= limits.get(3)) {//Between 2 and 3
            level = 2;
            // With the same limits and value 27.5: level 2, and percentage_right is 2*0.25 +
            // 0.5*0.25 = 0.625.
            percentage_right = (2 * stepSize) + (getPercentageBetweenValues(value, limits.get(2), limits.get(3)) * stepSize);
        } else if (((limits.size() > 5) && (value <= limits.get(4)) || (limits.size() == 5))) { //Between 3 and 4
            level = 3;
            percentage_right = (3 * stepSize) + (getPercentageBetweenValues(value, limits.get(3), limits.get(4)) * stepSize);
        } else if (((limits.size() >= 6) && (value <= limits.get(5)))) { //Between 4 and 5
            level = 4;
            percentage_right = (4 * stepSize) + (getPercentageBetweenValues(value, limits.get(4), limits.get(5)) * stepSize);
        } else {
            // Above the last limit: level is the last segment, size minus 2, and the bullet goes
            // to the right end. With four limits this branch takes every value above
            // limits.get(3).
            level = limits.size() - 2;
            percentage_right = 1;
        }

        // The two spacer weights add up to 1, so the ratio of left to right space sets the
        // bullet's place; for example 0.625 gives weights 0.375 and 0.625.
        float percentage_left = 1 - percentage_right;
        weightScaleStats_level_space_left.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, percentage_left));
        weightScaleStats_level_space_right.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, percentage_right));

        // Blue is used for any segment color not listed in the switch below.
        int bulletDrawableId = R.drawable.weight_circle_blue;

        // Compares the color resource id of the bullet's segment, so a new alarm color needs its
        // own case here to get a matching circle.
        switch(colorsArray.get(level)){
            case R.color.weight_scale_alarm_very_high:
                bulletDrawableId = R.drawable.weight_circle_red;
                break;
            case R.color.weight_scale_alarm_high:
                bulletDrawableId = R.drawable.weight_circle_orange;
                break;
            case R.color.weight_scale_alarm_little_high:
                bulletDrawableId = R.drawable.weight_circle_orange_light;
                break;
            case R.color.weight_scale_alarm_normal:
                bulletDrawableId = R.drawable.weight_circle_green;
                break;
            case R.color.weight_scale_alarm_little_low:
                bulletDrawableId = R.drawable.weight_circle_green_light;
                break;
        }

        weightScaleStats_level_bullet.setImageDrawable(ContextCompat.getDrawable(getContext(), bulletDrawableId));
    }

    /**
     * Returns how far value lies from min_value to max_value: 0 at min_value and 1 at max_value,
     * for example 27.5 between 25 and 30 gives 0.5. It expects max_value to be greater than
     * min_value; with equal bounds the double division by zero gives infinity or NaN and throws no
     * exception.
     */
    private float getPercentageBetweenValues(Double value, Double min_value, Double max_value) {
        return (float) ((value - min_value) / (max_value - min_value));
    }

    /**
     * Takes a weight in kilograms and returns it with one decimal in the chosen unit, converting
     * only when unit equals WEIGHT_UNIT_LB.
     */
    private String getMainWeight(double value, int unit) {
        if (unit == AppConstants.WEIGHT_UNIT_LB) {
            value = WeightUtils.kgToLb(value);
        }
        return String.format(Locale.ENGLISH, "%.1f", value);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == weightScaleStats_proposal_segment_radiobutton) {
            // mTask is null until callToTaskGetRecords has run once.
            if (mTask != null) {
                mTask.cancel(true);
            }
            switch (checkedId) {
                case R.id.weightScaleStats_rbTrendWeek:
                    callToTaskGetRecords(WEEKLY);
                    break;
                case R.id.weightScaleStats_rbTrendMonth:
                    callToTaskGetRecords(MONTHLY);
                    break;
                case R.id.weightScaleStats_rbTrendYear:
                    callToTaskGetRecords(YEARLY);
                    break;
            }
        }
    }

    /**
     * Stores the new task in mTask so the next range change can cancel it.
     */
    protected void callToTaskGetRecords(int interval) {
        mTask = new TaskGetRecords(interval);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Con esto permitimos que se puedan ejecutar varias tareas a la vez
            mTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mTask.execute((Void) null);
        }
    }

    /**
     * Loads and draws one range: onPreExecute shows progress, doInBackground fills that range's
     * cache if it is empty, and onPostExecute turns the cached rows into minimum and maximum
     * series for the current metric and draws them.
     */
    private class TaskGetRecords extends FewlapsAsyncTask<Void, Void, Void> {
        /**
         * A MODE_ value. Callers pass WEEKLY, MONTHLY or YEARLY, which have the same values.
         */
        int dataType;

        public TaskGetRecords(int dataType) {
            this.dataType = dataType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (dataType == MODE_MONTH && monthlyRecords.isEmpty()) {
                monthlyRecords.clear();
            } else if (dataType == MODE_WEEK && weeklyRecords.isEmpty()) {
                weeklyRecords.clear();
            } else if (dataType == MODE_YEAR && yearlyRecords.isEmpty()) {
                yearlyRecords.clear();
            }

            // Shows progress until onPostExecute hides it again.
            lockView(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. A cache that is already filled is left as it is, so
            // switching back to a range does not query the database again.
            if ((dataType == MODE_MONTH && monthlyRecords.isEmpty()) || (dataType == MODE_WEEK && weeklyRecords.isEmpty()) || (dataType == MODE_YEAR && yearlyRecords.isEmpty())) {
                calculateChartData(dataType);
            }

            return null;
        }

        /**
         * Builds one row per period, oldest first, from the database's minimum and maximum values
         * for each time window. It then stores the list as the cache for mode.
         */
        private void calculateChartData(int mode) {


            // These defaults are used only when mode matches none of the cases below.
            int periods = 7;
            List<DGWeightScaleRecordsRow> recordsRows = new ArrayList<DGWeightScaleRecordsRow>();

            // Get user's token
            String token = DagaApplication.getInstance().getToken();

            // Get database manager instance
            DBManager dbManager = DagaApplication.getInstance().getDbManager();
            Calendar initDate = null, endDate = null;
            int calendarField = Calendar.DAY_OF_YEAR;

            //Obtain the number of periods and the unit
            switch (mode) {
                case MODE_WEEK:
                    periods = 7;
                    calendarField = Calendar.DAY_OF_YEAR;
                    break;
                case MODE_MONTH:
                    periods = 30;
                    calendarField = Calendar.DAY_OF_YEAR;
                    break;
                // Year mode steps by calendar month, giving twelve windows each one month long.
                case MODE_YEAR:
                    periods = 12;
                    calendarField = Calendar.MONTH;
                    break;
            }
            // initDate starts periods units back and endDate one unit later, both at midnight. The
            // loop moves both forward before each query, so the first window begins periods-1
            // units ago and the last one begins today. Example for week mode on day D: the windows
            // are [D-6, D-5) up to [D, D+1).
            initDate = Calendar.getInstance();
            initDate.add(calendarField, -periods);
            // Only the time of day is reset. In year mode the day of the month is kept, so on the
            // 15th each window runs from the 15th of one month to the 15th of the next, and the
            // last one starts on the 15th of the current month.
            initDate.set(Calendar.HOUR_OF_DAY, 0);
            initDate.set(Calendar.MINUTE, 0);
            initDate.set(Calendar.SECOND, 0);
            initDate.set(Calendar.MILLISECOND, 0);

            endDate = Calendar.getInstance();
            endDate.add(calendarField, -periods +1);
            endDate.set(Calendar.HOUR_OF_DAY, 0);
            endDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 0);

            //Get the data of each period between the init date and the end date
            DGWeightScaleRecordsRow max_records;
            // initDate and endDate are moved forward on each pass, so each window starts where the
            // previous one ended.
            for (int i = 0; i < periods; i++) {
                initDate.add(calendarField, 1);
                endDate.add(calendarField, 1);
                // Window bounds are passed as epoch milliseconds. The call must return a row
                // object, because its fields are read right away.
                max_records = dbManager.getMaxMinWeightBetweenDates(token, initDate.getTimeInMillis(), endDate.getTimeInMillis());
                // A period with no weight, that is a minimum weight of 0 or less, copies each
                // metric's minimum and maximum from the previous row wherever that row has a
                // positive minimum. The empty stretch then repeats the last known values. The
                // first period has nothing to copy from and stays empty. Because copied rows are
                // copied again in turn, a gap of any length is filled.
                if ((max_records.getMinWeight()<=0) && (recordsRows.size()>0)){
                    DGWeightScaleRecordsRow last_record = recordsRows.get(recordsRows.size()-1);
                    if(last_record.getMinWeight()>0){
                        max_records.setMinWeight(last_record.getMinWeight());
                        max_records.setMaxWeight(last_record.getMaxWeight());
                    }
                    if(last_record.getMinImc()>0){
                        max_records.setMinImc(last_record.getMinImc());
                        max_records.setMaxImc(last_record.getMaxImc());
                    }
                    if(last_record.getMinFat()>0){
                        max_records.setMinFat(last_record.getMinFat());
                        max_records.setMaxFat(last_record.getMaxFat());
                    }
                    if(last_record.getMinKcal()>0){
                        max_records.setMinKcal(last_record.getMinKcal());
                        max_records.setMaxKcal(last_record.getMaxKcal());
                    }
                    if(last_record.getMinMuscle()>0){
                        max_records.setMinMuscle(last_record.getMinMuscle());
                        max_records.setMaxMuscle(last_record.getMaxMuscle());
                    }
                    if(last_record.getMinWater()>0){
                        max_records.setMinWater(last_record.getMinWater());
                        max_records.setMaxWater(last_record.getMaxWater());
                    }
                    if(last_record.getMinBones()>0){
                        max_records.setMinBones(last_record.getMinBones());
                        max_records.setMaxBones(last_record.getMaxBones());
                    }
                    if(last_record.getMinProtein()>0){
                        max_records.setMinProtein(last_record.getMinProtein());
                        max_records.setMaxProtein(last_record.getMaxProtein());
                    }
                    if(last_record.getMinObesity()>0){
                        max_records.setMinObesity(last_record.getMinObesity());
                        max_records.setMaxObesity(last_record.getMaxObesity());
                    }
                    if(last_record.getMinVisceral()>0){
                        max_records.setMinVisceral(last_record.getMinVisceral());
                        max_records.setMaxVisceral(last_record.getMaxVisceral());
                    }
                }
                // Every period adds exactly one row, so the list size always equals periods.
                recordsRows.add(max_records);
            }


            // Replaces the cache reference for the range. Apart from the initial empty lists,
            // these are the only places the three references are assigned.
            switch (mode) {
                case MODE_WEEK:
                    weeklyRecords = recordsRows;
                    break;
                case MODE_MONTH:
                    monthlyRecords = recordsRows;
                    break;
                case MODE_YEAR:
                    yearlyRecords = recordsRows;
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Stops when the fragment is no longer attached, because the code below needs
            // resources, strings and the context.
            if (!isAdded()){
                return;
            }
            int records = 0;

            List<DGWeightScaleRecordsRow> recordsRows = new ArrayList<DGWeightScaleRecordsRow>();
            DateFormat formatter;
            // Week and month label each period by day and month; year uses the abbreviated month
            // and a two-digit year. SimpleDateFormat here follows the device's default locale.
            if (dataType == MODE_WEEK) {
                recordsRows = weeklyRecords;
                formatter = new SimpleDateFormat("dd/MM");
            } else if (dataType == MODE_MONTH) {
                recordsRows = monthlyRecords;
                formatter = new SimpleDateFormat("dd/MM");
            } else {
                recordsRows = yearlyRecords;
                formatter = new SimpleDateFormat("MMM yy");
            }

            //Clean intervals with no data
            for (int i = 0; i < recordsRows.size(); i++) {
                // Turns empty readings into -1, so every missing value carries the same marker in
                // the chart data. The cached rows are changed in place, so the cache keeps the -1
                // values. Protein, obesity and visceral fat are checked on their maxima only.
                if (recordsRows.get(i).getMinWeight() <= 0) {
                    recordsRows.get(i).setMinWeight(-1);
                }
                if (recordsRows.get(i).getMaxWeight() <= 0) {
                    recordsRows.get(i).setMaxWeight(-1);
                }

                if (recordsRows.get(i).getMinImc() <= 0) {
                    recordsRows.get(i).setMinImc(-1);
                }
                if (recordsRows.get(i).getMaxImc() <= 0) {
                    recordsRows.get(i).setMaxImc(-1);
                }

                if (recordsRows.get(i).getMinFat() <= 0) {
                    recordsRows.get(i).setMinFat(-1);
                }
                if (recordsRows.get(i).getMaxFat() <= 0) {
                    recordsRows.get(i).setMaxFat(-1);
                }

                if (recordsRows.get(i).getMinMuscle() <= 0) {
                    recordsRows.get(i).setMinMuscle(-1);
                }
                if (recordsRows.get(i).getMaxMuscle() <= 0) {
                    recordsRows.get(i).setMaxMuscle(-1);
                }

                if (recordsRows.get(i).getMinBones() <= 0) {
                    recordsRows.get(i).setMinBones(-1);
                }
                if (recordsRows.get(i).getMaxBones() <= 0) {
                    recordsRows.get(i).setMaxBones(-1);
                }

                if (recordsRows.get(i).getMinKcal() <= 0) {
                    recordsRows.get(i).setMinKcal(-1);
                }
                if (recordsRows.get(i).getMaxKcal() <= 0) {
                    recordsRows.get(i).setMaxKcal(-1);
                }

                if (recordsRows.get(i).getMinWater() <= 0) {
                    recordsRows.get(i).setMinWater(-1);
                }
                if (recordsRows.get(i).getMaxWater() <= 0) {
                    recordsRows.get(i).setMaxWater(-1);
                }

                if (recordsRows.get(i).getMaxProtein() <= 0) {
                    recordsRows.get(i).setMaxProtein(-1);
                }

                if (recordsRows.get(i).getMaxObesity() <= 0) {
                    recordsRows.get(i).setMaxObesity(-1);
                }

                if (recordsRows.get(i).getMaxVisceral() <= 0) {
                    recordsRows.get(i).setMaxVisceral(-1);
                }
            }

            // Adds up the readings over all periods. When the total is 0 no chart is drawn, and
            // the chart keeps whatever it showed before.
            for (DGWeightScaleRecordsRow row : recordsRows) {
                records += row.getRecords().size();
            }
            if (records > 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                // LinkedHashMap keeps insertion order, so each series runs from the oldest period
                // to today. The keys are the formatted period starts, which are all different
                // within 30 days under dd/MM and within 12 months under MMM yy, so no period
                // overwrites another.
                Map<String, Double> weights = new LinkedHashMap<String, Double>(), maxweights = new LinkedHashMap<String, Double>();
                Map<String, Double> imcs = new LinkedHashMap<String, Double>(), maximcs = new LinkedHashMap<String, Double>();
                Map<String, Double> fats = new LinkedHashMap<String, Double>(), maxfats = new LinkedHashMap<String, Double>();
                Map<String, Double> muscles = new LinkedHashMap<String, Double>(), maxmuscles = new LinkedHashMap<String, Double>();
                Map<String, Double> bones = new LinkedHashMap<String, Double>(), maxbones = new LinkedHashMap<String, Double>();
                Map<String, Double> kcals = new LinkedHashMap<String, Double>(), maxkcals = new LinkedHashMap<String, Double>();
                Map<String, Double> waters = new LinkedHashMap<String, Double>(), maxwaters = new LinkedHashMap<String, Double>();
                Map<String, Double> proteins = new LinkedHashMap<String, Double>(), maxproteins = new LinkedHashMap<String, Double>();
                Map<String, Double> obesities = new LinkedHashMap<String, Double>(), maxobesities = new LinkedHashMap<String, Double>();
                Map<String, Double> visceralfats = new LinkedHashMap<String, Double>(), maxvisceralfats = new LinkedHashMap<String, Double>();

                for (int i = 0; i < recordsRows.size(); i++) {
                    // Weight and bone are the only series converted for pounds. BMI, percentages
                    // and kcal do not depend on the weight unit.
                    double minWeightWeek = recordsRows.get(i).getMinWeight();
                    double maxWeightWeek = recordsRows.get(i).getMaxWeight();
                    double minBoneWeek = recordsRows.get(i).getMinBones();
                    double maxBoneWeek = recordsRows.get(i).getMaxBones();

                    // getWeightUnit returns 0 when reading the setting throws.
                    int scaleConfig = getWeightUnit();
                    if (scaleConfig == AppConstants.WEIGHT_UNIT_LB) {
                        // Values of 0 or less become -1 instead of being converted, which keeps
                        // the no-data marker. Positive values are converted with
                        // WeightUtils.kgToLb.
                        if (minWeightWeek > 0) {
                            minWeightWeek = WeightUtils.kgToLb(minWeightWeek);
                        } else {
                            minWeightWeek = -1;
                        }
                        if (maxWeightWeek > 0) {
                            maxWeightWeek = WeightUtils.kgToLb(maxWeightWeek);
                        } else {
                            maxWeightWeek = -1;
                        }
                        if (minBoneWeek > 0) {
                            minBoneWeek = WeightUtils.kgToLb(minBoneWeek);
                        } else {
                            minBoneWeek = -1;
                        }
                        if (maxBoneWeek > 0) {
                            maxBoneWeek = WeightUtils.kgToLb(maxBoneWeek);
                        } else {
                            maxBoneWeek = -1;
                        }
                    }

                    // Each period adds one entry under the same label to every minimum map and
                    // every maximum map, so all series share the same x positions.
                    weights.put(formatter.format(recordsRows.get(i).getIntervalStart()), minWeightWeek);
                    maxweights.put(formatter.format(recordsRows.get(i).getIntervalStart()), maxWeightWeek);

                    imcs.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMinImc());
                    maximcs.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMaxImc());

                    fats.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMinFat());
                    maxfats.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMaxFat());

                    muscles.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMinMuscle());
                    maxmuscles.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMaxMuscle());
                    bones.put(formatter.format(recordsRows.get(i).getIntervalStart()), minBoneWeek);
                    maxbones.put(formatter.format(recordsRows.get(i).getIntervalStart()), maxBoneWeek);

                    kcals.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMinKcal());
                    maxkcals.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMaxKcal());

                    waters.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMinWater());
                    maxwaters.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMaxWater());

                    proteins.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMinProtein());
                    maxproteins.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMaxProtein());

                    obesities.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMinObesity());
                    maxobesities.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMaxObesity());

                    visceralfats.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMinVisceral());
                    maxvisceralfats.put(formatter.format(recordsRows.get(i).getIntervalStart()), recordsRows.get(i).getMaxVisceral());
                }

                // Chooses the unit label passed with the weight and bone charts.
                int scaleConfig = getWeightUnit();
                String WEIGHT_UNIT_SETTING = getResources().getString(R.string.kg_unit);
                if (scaleConfig == AppConstants.WEIGHT_UNIT_LB) {
                    WEIGHT_UNIT_SETTING = getResources().getString(R.string.lb_unit);
                }

                // dataLines and lineLables are parallel lists: index 0 is the maximum series and
                // index 1 the minimum, with labels in the same order.
                final List<Map<String, Double>> dataLines;
                final List<String> lineLables;
                // A final copy, so the runnables below can capture it.
                final String WEIGHT_UNIT = WEIGHT_UNIT_SETTING;

                // One branch per metric picks its two series and the unit label for
                // ChartUtils.createTrendsChart: the weight unit for weight and bone, the BMI
                // string for BMI, kcal for BMR, and "%" for the rest.
                if (type == AppConstants.WEIGHT_SCALE_WEIGHTSCALE) {
                    dataLines = new ArrayList<Map<String, Double>>();
                    dataLines.add(maxweights);
                    dataLines.add(weights);

                    lineLables = new ArrayList<String>();
                    lineLables.add(getString(R.string.maximum));
                    lineLables.add(getString(R.string.minimum));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, WEIGHT_UNIT, false, false);
                        }
                    });

                } else if (type == AppConstants.WEIGHT_SCALE_BMI) {
                    dataLines = new ArrayList<Map<String, Double>>();
                    dataLines.add(maximcs);
                    dataLines.add(imcs);

                    lineLables = new ArrayList<String>();
                    lineLables.add(getString(R.string.maximum));
                    lineLables.add(getString(R.string.minimum));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, getString(R.string.weight_scale_imc), false, false);
                        }
                    });

                } else if (type == AppConstants.WEIGHT_SCALE_FAT) {
                    dataLines = new ArrayList<Map<String, Double>>();
                    dataLines.add(maxfats);
                    dataLines.add(fats);

                    lineLables = new ArrayList<String>();
                    lineLables.add(getString(R.string.maximum));
                    lineLables.add(getString(R.string.minimum));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, "%", false, false);
                        }
                    });


                } else if (type == AppConstants.WEIGHT_SCALE_MUSCLE) {
                    dataLines = new ArrayList<Map<String, Double>>();
                    dataLines.add(maxmuscles);
                    dataLines.add(muscles);

                    lineLables = new ArrayList<String>();
                    lineLables.add(getString(R.string.maximum));
                    lineLables.add(getString(R.string.minimum));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, "%", false, false);
                        }
                    });

                } else if (type == AppConstants.WEIGHT_SCALE_BONE) {
                    // The bone chart is drawn only when this Utils check returns false; otherwise
                    // nothing is drawn for bone.
                    if(!Utils.isPronokal()){
                        dataLines = new ArrayList<Map<String, Double>>();
                        dataLines.add(maxbones);
                        dataLines.add(bones);

                        lineLables = new ArrayList<String>();
                        lineLables.add(getString(R.string.maximum));
                        lineLables.add(getString(R.string.minimum));

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, WEIGHT_UNIT, false, false);
                            }
                        });

                    }
                } else if (type == AppConstants.WEIGHT_SCALE_BMR) {
                    dataLines = new ArrayList<Map<String, Double>>();
                    dataLines.add(maxkcals);
                    dataLines.add(kcals);

                    lineLables = new ArrayList<String>();
                    lineLables.add(getString(R.string.maximum));
                    lineLables.add(getString(R.string.minimum));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, getString(R.string.kcal_string), false, false);
                        }
                    });

                } else if (type == AppConstants.WEIGHT_SCALE_WATER) {
                    dataLines = new ArrayList<Map<String, Double>>();
                    dataLines.add(maxwaters);
                    dataLines.add(waters);

                    lineLables = new ArrayList<String>();
                    lineLables.add(getString(R.string.maximum));
                    lineLables.add(getString(R.string.minimum));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, "%", false, false);
                        }
                    });

                } else if (type == AppConstants.WEIGHT_SCALE_PROTEIN) {
                    dataLines = new ArrayList<Map<String, Double>>();
                    dataLines.add(maxproteins);
                    dataLines.add(proteins);

                    lineLables = new ArrayList<String>();
                    lineLables.add(getString(R.string.maximum));
                    lineLables.add(getString(R.string.minimum));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, "%", false, false);
                        }
                    });

                } else if (type == AppConstants.WEIGHT_SCALE_OBESITY) {
                    dataLines = new ArrayList<Map<String, Double>>();
                    dataLines.add(maxobesities);
                    dataLines.add(obesities);

                    lineLables = new ArrayList<String>();
                    lineLables.add(getString(R.string.maximum));
                    lineLables.add(getString(R.string.minimum));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, "%", false, false);
                        }
                    });

                } else if (type == AppConstants.WEIGHT_SCALE_VISCERAL_FAT) {
                    dataLines = new ArrayList<Map<String, Double>>();
                    dataLines.add(maxvisceralfats);
                    dataLines.add(visceralfats);

                    lineLables = new ArrayList<String>();
                    lineLables.add(getString(R.string.maximum));
                    lineLables.add(getString(R.string.minimum));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            ChartUtils.createTrendsChart(getContext(), weightScaleStats_chart, dataLines, lineLables, "%", false, false);
                        }
                    });
                }
            } else {
                if (isAdded()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }

            // Hides the progress shown in onPreExecute, whether or not a chart was drawn.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    lockView(false);
                }
            });
        }
    }

    /**
     * Returns the config_scale_unit setting, or 0 if reading it throws for any reason, such as a
     * missing user or a missing setting. Callers compare the result only against WEIGHT_UNIT_LB.
     */
    private int getWeightUnit() {
        int scaleConfig = 0;
        try {
            DGSettingList settingList = DagaApplication.getInstance().getActualUser().getSettingList();
            scaleConfig = settingList.getIntSetting("config_scale_unit");
        } catch (Exception exc) {
        }
        return scaleConfig;
    }

    private void showChart() {
        if (!isAdded()) {
            return;
        }
    }

    /**
     * Passes enable to showProgress; TaskGetRecords calls it with true when it starts and with
     * false when it finishes.
     */
    public void lockView(boolean enable) {
        showProgress(enable);
    }

    private void selectMode(int interval) {
    }

}
