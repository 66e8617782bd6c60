/*
 * Binds each weight-scale record's expanded child view as a three-column grid that shows only the
 * measurements the record actually holds, plus a save button that emails the record.
 * getRealChildView inflates or reuses the row and hands it to loadWeightScaleChild. That method
 * calls initAdapter, which builds the list of measurement codes, attaches a WeightScaleAdapter and
 * sizes the grid height to fit its rows. Group rows, counts and the list of records come from the
 * base adapter.
 */
package es.zenravia.daga.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.base.BaseWeightScaleExpandableListAdapter;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.WeightUtils;

import java.util.ArrayList;
import java.util.List;

public class WeightScaleExpandableListAdapter extends BaseWeightScaleExpandableListAdapter {
    /**
     * The context is typed as FragmentActivity, so the (Activity) cast in initAdapter always
     * succeeds for adapters built through this constructor.
     */
    public WeightScaleExpandableListAdapter(FragmentActivity context, List<DGWeightScaleRecord> weights) {
        super(context, weights);
    }

    /**
     * Overrides the base child view to inflate the grid-based child layout; a recycled convertView
     * is reused as is and only rebound.
     */
    @Override
    public View getRealChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final DGWeightScaleRecord weight = (DGWeightScaleRecord) getGroup(groupPosition);

        View v = convertView;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = infalInflater.inflate(R.layout.item_record_weight_scale_child_2, parent, false);
        }

        // Rebinding happens on every call, since a recycled view may still show another record's
        // grid and save target.
        loadWeightScaleChild(v, weight);

        return v;
    }

    /**
     * Replaces the base text-field binding with the grid; the click listener is set again on each
     * bind so it always captures the record currently shown.
     */
    @Override
    protected void loadWeightScaleChild(View v, final DGWeightScaleRecord weight) {
        GridView gridView = v.findViewById(R.id.recordItem_scale_grid);

        initAdapter(weight, gridView);

        LinearLayout llSave = v.findViewById(R.id.recordItem_scale_llSave);
        llSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TaskSendEmail taskSendEmail = new TaskSendEmail(v.getContext());

                taskSendEmail.sendWeightScaleEmail(weight);
            }
        });
    }

    /**
     * Builds the measurement codes in display order; the grid shows cells in the same order as
     * they are added here.
     */
    private void initAdapter(DGWeightScaleRecord weight, GridView gridView) {
        ArrayList<Integer> dataPosition = new ArrayList<>();

        // Only strictly positive values get a cell, so zero, negative and -1 values are all
        // hidden.
        if (weight.getWeightKg() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_WEIGHTSCALE);
        }

        if (weight.getImc() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_BMI);
        }

        if (weight.getObesityPercentage() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_OBESITY);
        }

        if (weight.getFatPercentage() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_FAT);
        }

        if (weight.getMusclePercentage() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_MUSCLE);
        }

        if (weight.getVisceralPercent() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_VISCERAL_FAT);
        }

        if (weight.getBoneKg() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_BONE);
        }

        if (weight.getWaterPercentage() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_WATER);
        }

        if (weight.getBmrKcal() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_BMR);
        }

        if (weight.getProteinPercentage() > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_PROTEIN);
        }

        //Add always weight without fat
        dataPosition.add(AppConstants.WEIGHT_SCALE_WEIGHT_WITHOUT_FAT);

        // Body age is derived from the IMC value and gets a cell only when the result is positive.
        double bodyAge = WeightUtils.getBodyAge(weight.getImc()); //BodyAge

        if (bodyAge > 0d) {
            dataPosition.add(AppConstants.WEIGHT_SCALE_BODY_AGE);
        }

        DGSettingList settingList = DagaApplication.getInstance().getActualUser().getSettingList();

        // The adapter gets the current user's settings, which it can use for unit choices.
        gridView.setAdapter(new WeightScaleAdapter(this.context, (Activity) this.context, dataPosition, weight, settingList));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //Todo the onclick listener of a selected item
            }
        });

        int numColumns = 3;
        gridView.setNumColumns(numColumns);

        // Adding 0.4 before rounding acts as a ceiling for three columns, because the remainder is
        // 0, 1/3 or 2/3. For 7 codes, 7/3 = 2.33 + 0.4 = 2.73, which rounds to 3 rows. For 6
        // codes, 2.0 + 0.4 = 2.4, which rounds to 2 rows.
        long numRows = Math.round(dataPosition.size() / (double) numColumns + 0.4d);

        ViewGroup.LayoutParams params = gridView.getLayoutParams();

        // getDimension returns pixels; dividing by density turns both sizes back into dp so the
        // total can be converted to pixels once.
        int verticalSpace = (int) (context.getResources().getDimension(R.dimen.margin_small) / context.getResources().getDisplayMetrics().density);
        int heightItem = (int) (context.getResources().getDimension(R.dimen.height_item_weight_scale) / context.getResources().getDisplayMetrics().density);

        // Each row gets one item height plus one small margin, e.g. 3 rows times (margin + item)
        // in dp.
        long totalHeight = (verticalSpace + heightItem) * numRows;

        params.height = Utils.convertDpToPixels(totalHeight, context);

        gridView.setLayoutParams(params);
        gridView.setFocusable(false);
    }

}
