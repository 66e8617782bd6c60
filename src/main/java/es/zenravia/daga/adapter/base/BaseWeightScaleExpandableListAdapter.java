/*
 * Supplies an expandable list of weight-scale records in which each record is one group with
 * exactly one child. The group row shows date, time, weight and IMC. The child row shows
 * body-composition values and a save button that emails the record. Both row kinds convert kg to
 * lb when the current user's config_scale_unit setting equals WEIGHT_UNIT_LB. The records list
 * passed to the constructor is kept by reference, and removePosition and addToTheList change it in
 * place and then refresh the view.
 */
package es.zenravia.daga.adapter.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.AnimatedExpandableListView;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.WeightUtils;

import java.util.List;
import java.util.Locale;

public class BaseWeightScaleExpandableListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private static final String TAG = "BaseWeightScaleExpandableListAdapter";
    /**
     * Same list object as the caller's; group positions index straight into it.
     */
    private List<DGWeightScaleRecord> weights;
    protected Context context;

    /**
     * Stores the list without copying, so outside changes to it show up only after
     * notifyDataSetChanged.
     */
    public BaseWeightScaleExpandableListAdapter(Context context, List<DGWeightScaleRecord> weights) {
        this.context = context;
        this.weights = weights;
    }

    /**
     * Any exception from size(), such as a null list, is printed and the count falls back to 0, so
     * the view shows no groups.
     */
    @Override
    public int getGroupCount() {
        int count = 0;
        try {
            count = this.weights.size();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return weights.get(groupPosition);
    }

    /**
     * With one child per group, the child is the group's own record.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return weights.get(groupPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Removes by index, shifting later groups up; since ids equal positions and are not stable,
     * the list redraws from positions.
     */
    public void removePosition(int position) {
        weights.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The tint is applied only when a row is first inflated, so recycled rows keep it. Background
     * and arrow depend on isExpanded and are set on every call because a reused row may have been
     * in the other state.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        final DGWeightScaleRecord weight = (DGWeightScaleRecord) getGroup(groupPosition);

        View v = view;

        if (v == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = infalInflater.inflate(R.layout.item_record_weight_scale_title, parent, false);

            //Tint the arrow image for the Pronokal build
            if (Utils.isPronokal()) {
                ImageView img = v.findViewById(R.id.weightRecordItem_imgArrow);
                img.setColorFilter(ContextCompat.getColor(context, R.color.chart_secondary), PorterDuff.Mode.MULTIPLY);
            }
        }

        if (isExpanded) {
            v.setBackgroundColor(v.getResources().getColor(R.color.text_blue_or_white));
            ImageView img = v.findViewById(R.id.weightRecordItem_imgArrow);
            img.setImageDrawable(v.getResources().getDrawable(R.drawable.ic_history_arrow_up));
        } else {
            v.setBackgroundColor(v.getResources().getColor(R.color.records_title_background));
            ImageView img = v.findViewById(R.id.weightRecordItem_imgArrow);
            img.setImageDrawable(v.getResources().getDrawable(R.drawable.ic_history_arrow_down));
        }

        TextView date = v.findViewById(R.id.weightRecordItem_date);
        TextView time = v.findViewById(R.id.weightRecordItem_time);
        TextView weightView = v.findViewById(R.id.weightRecordItem_weight);
        TextView weightUnit = v.findViewById(R.id.weightRecordItem_weightUnit);
        TextView imc = v.findViewById(R.id.weightRecordItem_imc);

        date.setText(AppConstants.formatter.format(weight.getDate()));
        time.setText(AppConstants.timeFormatter.format(weight.getDate()));

        double pesoSelected = weight.getWeightKg();

        // With no current user, the unit stays kg and the weight is shown unconverted.
        DGUser actualUser = DagaApplication.getInstance().getActualUser();

        String unitSelected = this.context.getResources().getString(R.string.kg_unit);

        if (actualUser != null) {
            DGSettingList settingList = actualUser.getSettingList();
            // The unit comes from the user's setting: a stored 70.0 kg shows as "70.0" with the kg
            // label unless config_scale_unit equals WEIGHT_UNIT_LB, in which case kgToLb converts
            // the value and the lb label is used.
            if (settingList.getIntSetting("config_scale_unit") == AppConstants.WEIGHT_UNIT_LB) {
                unitSelected = this.context.getResources().getString(R.string.lb_unit);
                pesoSelected = WeightUtils.kgToLb(pesoSelected);
            }
        }

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, with one
        // decimal place.
        weightView.setText(String.format(Locale.ENGLISH, "%.1f", pesoSelected));
        weightUnit.setText(unitSelected);
        imc.setText(String.format(Locale.ENGLISH, "%.1f", weight.getImc()));

        return v;
    }

    /**
     * Reuses a recycled view when given one; the subclass overrides this with its own layout.
     */
    @Override
    public View getRealChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        final DGWeightScaleRecord weight = (DGWeightScaleRecord) getGroup(groupPosition);

        View v = view;

        if (v == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = infalInflater.inflate(R.layout.item_record_weight_scale_child, parent, false);
        }

        loadWeightScaleChild(v, weight);

        return v;
    }

    /**
     * Fills fixed text fields. A value of exactly -1 marks a missing measurement and shows "---".
     * IMC has no such check and is always printed.
     */
    protected void loadWeightScaleChild(View v, final DGWeightScaleRecord weight) {

        TextView imc = v.findViewById(R.id.recordItem_scale_imc);
        TextView gc = v.findViewById(R.id.recordItem_scale_gc);
        TextView water = v.findViewById(R.id.recordItem_scale_water);
        TextView muscular = v.findViewById(R.id.recordItem_scale_muscular);
        TextView bones = v.findViewById(R.id.recordItem_scale_bones);
        TextView calories = v.findViewById(R.id.recordItem_scale_calories);

        imc.setText(String.format(Locale.ENGLISH, "%.1f", weight.getImc()));

        if (weight.getFatPercentage() != -1d) {
            gc.setText(String.format(Locale.ENGLISH, "%.1f", weight.getFatPercentage()) + " %");
        } else {
            gc.setText("---");
        }

        if (weight.getWaterPercentage() != -1d) {
            water.setText(String.format(Locale.ENGLISH, "%.1f", weight.getWaterPercentage()) + " %");
        } else {
            water.setText("---");
        }

        if (weight.getMusclePercentage() != -1d) {
            muscular.setText(String.format(Locale.ENGLISH, "%.1f", weight.getMusclePercentage()) + " %");
        } else {
            muscular.setText("---");
        }

        // Bone mass follows the same kg/lb rule as the group row's weight, including the kg
        // fallback when there is no current user.
        if (weight.getBoneKg() != -1d) {
            double boneWeight = weight.getBoneKg();
            DGUser actualUser = DagaApplication.getInstance().getActualUser();
            String unitWeight = this.context.getResources().getString(R.string.kg_unit);
            if (actualUser != null) {
                DGSettingList settingList = actualUser.getSettingList();
                if (settingList.getIntSetting("config_scale_unit") == AppConstants.WEIGHT_UNIT_LB) {
                    unitWeight = this.context.getResources().getString(R.string.lb_unit);
                    boneWeight = WeightUtils.kgToLb(boneWeight);
                }
            }
            bones.setText(String.format(Locale.ENGLISH, "%.1f", boneWeight) + " " + unitWeight);
        } else {
            bones.setText("---");
        }

        if (weight.getBmrKcal() != -1d) {
            // BMR is truncated, not rounded, by the int cast: 1523.8 is shown as 1523 followed by
            // the kcal label.
            calories.setText(String.valueOf((int) weight.getBmrKcal()) + " " + this.context.getResources().getString(R.string.kcal_string));
        } else {
            calories.setText("---");
        }

        LinearLayout llSave = v.findViewById(R.id.recordItem_scale_llSave);
        // Set on every bind so a recycled view's button always sends the record it currently
        // shows.
        llSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TaskSendEmail taskSendEmail = new TaskSendEmail(v.getContext());

                taskSendEmail.sendWeightScaleEmail(weight);
            }
        });
    }

    public Context getContext() {
        return context;
    }

    /**
     * Accepts only weight-scale records; any other object is ignored without error and without a
     * refresh.
     */
    @Override
    public void addToTheList(Object object) {
        if (object instanceof DGWeightScaleRecord) {
            weights.add((DGWeightScaleRecord)object);
            notifyDataSetChanged();
        }
    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Returns false so a long click is left for other handlers.
     */
    public boolean onLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Each record always expands to exactly one child row.
     */
    @Override
    public int getRealChildrenCount(int groupPosition) {
        return 1;
    }

}
