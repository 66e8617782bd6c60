/*
 * Fills a grid of body-composition cards, one for each integer type code in the item list, all
 * taken from a single latest weight-scale record. getView inflates or reuses a card and passes it
 * to setType. setType picks the label, icon and formatted value for the code, colours the value
 * and level text through WeightUtils, and wires the card's click. The weight-without-fat and
 * body-age codes open an explanatory dialog through showInfoDialog; every other code starts
 * WeightScaleStatsActivity with the type and the record. With a null record the value text is
 * empty, and the level and colour are computed from zero.
 */
package es.zenravia.daga.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.WeightScaleStatsActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.utils.WeightUtils;

import java.util.ArrayList;
import java.util.Locale;

public class WeightScaleAdapter extends BaseAdapter {

    private Context context;
    private Activity activity;
    private DGSettingList settingList;
    private DGWeightScaleRecord lastRecord;

    /**
     * Type codes, one per card, in grid order; getItem returns them by position.
     */
    private ArrayList<Integer> arrayItem;

    /**
     * The record and settings are fixed for the adapter's life, since nothing shown here replaces
     * them.
     */
    public WeightScaleAdapter(Context context, Activity activity, ArrayList<Integer> items, DGWeightScaleRecord lastRecord, DGSettingList settingList) {
        this.context = context;
        this.activity = activity;
        arrayItem = items;
        this.lastRecord = lastRecord;
        this.settingList = settingList;
    }

    @Override
    public int getCount() {
        return arrayItem.size();
    }

    @Override
    public Integer getItem(int position) {
        return arrayItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View gridView = convertView;
        if (convertView == null) {
            // Inflated against the parent with attachToRoot false so the grid's layout params
            // apply; this runs only when no recycled card is offered.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            gridView = inflater.inflate(R.layout.item_weight_scale, parent, false);
        }

        // Each bind rewrites the icon, texts, colours and click listener, so a recycled card takes
        // on its new type completely.
        setType(getItem(position), gridView);

        return gridView;
    }

    /**
     * Public, and works on any view holding the item_weight_scale children; it depends on the
     * settings and record given to the constructor.
     */
    public void setType(int type, View view) {
        ImageView icon = (ImageView) view.findViewById(R.id.weight_scale_item_icon);
        TextView typeText = (TextView) view.findViewById(R.id.weight_scale_item_type_text);
        TextView value = (TextView) view.findViewById(R.id.weight_scale_item_value_text);
        TextView level = (TextView) view.findViewById(R.id.weight_scale_item_level_text);

        int imageResource = 0, color;
        String typeStr = "",
                valueStr = "";

        Double valueDouble = 0d;

        // Defaults to the kilogram label and switches to pounds only when the scale unit setting
        // equals WEIGHT_UNIT_LB; the label is inserted into the weight, bone and lean-weight
        // titles.
        String unit = context.getString(R.string.kg_unit);

        // 2 = libras
        if (settingList.getIntSetting("config_scale_unit") == AppConstants.WEIGHT_UNIT_LB) {
            unit = context.getString(R.string.lb_unit);
        }

        // The record's weight in its unit-adjusted form, or 0 with no record; used by the weight
        // and lean-weight cards.
        double recordWeight = lastRecord != null ? lastRecord.getWeightWithCorrectUnit() : 0;

        // A code that matches no case leaves icon resource 0, an empty title and an empty value.
        switch (type) {
            case AppConstants.WEIGHT_SCALE_WEIGHTSCALE:
                typeStr = view.getResources().getString(R.string.scale_weight_weightscale, unit);
                imageResource = R.drawable.ic_weightscale;
                if (lastRecord != null) {
                    valueDouble = recordWeight;
                    // One decimal with a point whatever the locale, so 72.46 becomes "72.5".
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_BMI:
                typeStr = view.getResources().getString(R.string.scale_weight_bmi);
                imageResource = R.drawable.ic_bmi;
                if (lastRecord != null) {
                    valueDouble = lastRecord.getImc();
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_FAT:
                typeStr = view.getResources().getString(R.string.scale_weight_fat);
                imageResource = R.drawable.ic_fat;
                if (lastRecord != null) {
                    valueDouble = lastRecord.getFatPercentage();
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_MUSCLE:
                typeStr = view.getResources().getString(R.string.scale_weight_muscle);
                imageResource = R.drawable.ic_muscle;
                if (lastRecord != null) {
                    valueDouble = lastRecord.getMusclePercentage();
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_VISCERAL_FAT:
                typeStr = view.getResources().getString(R.string.scale_weight_visceral_fat);
                imageResource = R.drawable.ic_visceral_fat;
                if (lastRecord != null) {
                    valueDouble = lastRecord.getVisceralPercent();
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_BONE:
                typeStr = view.getResources().getString(R.string.scale_weight_bone, unit);
                imageResource = R.drawable.ic_bone;
                if (lastRecord != null) {
                    valueDouble = lastRecord.getBoneWithCorrectUnit();
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_WATER:
                typeStr = view.getResources().getString(R.string.scale_weight_water);
                imageResource = R.drawable.ic_water;
                if (lastRecord != null) {
                    valueDouble = lastRecord.getWaterPercentage();
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_BMR:
                typeStr = view.getResources().getString(R.string.scale_weight_bmr);
                imageResource = R.drawable.ic_bmr;
                if (lastRecord != null) {
                    valueDouble = lastRecord.getBmrKcal();
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_OBESITY:
                typeStr = view.getResources().getString(R.string.scale_weight_obesity);
                imageResource = R.drawable.ic_obesity;
                if (lastRecord != null) {
                    valueDouble = lastRecord.getObesityPercentage();
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_PROTEIN:
                typeStr = view.getResources().getString(R.string.scale_weight_protein);
                imageResource = R.drawable.ic_protein;
                if (lastRecord != null) {
                    valueDouble = lastRecord.getProteinPercentage();
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_WEIGHT_WITHOUT_FAT:
                typeStr = view.getResources().getString(R.string.scale_weight_weight_fat, unit);
                imageResource = R.drawable.ic_weight_fat;
                if (lastRecord != null) {
                    // Weight minus the fat share; for example 80 at 25 percent fat gives 80 - 20 =
                    // "60.0", in the same unit as the weight.
                    valueDouble = recordWeight - (lastRecord.getFatPercentage() * recordWeight / 100);
                    valueStr = String.format(Locale.ENGLISH, "%.1f", valueDouble);
                }
                break;
            case AppConstants.WEIGHT_SCALE_BODY_AGE:
                typeStr = view.getResources().getString(R.string.scale_weight_body_age);
                imageResource = R.drawable.ic_body_age;
                if (lastRecord != null) {
                    // Body age comes from WeightUtils.getBodyAge applied to the record's getImc
                    // value, and is shown with one decimal.
                    valueStr = String.format(Locale.ENGLISH, "%.1f", Double.valueOf(WeightUtils.getBodyAge(lastRecord.getImc())));
                }
                break;
        }

        // The listener is replaced on each bind, so a recycled card acts on its current type.
        CardView cardView = (CardView) view.findViewById(R.id.content_detail_fragment_content_cardview);

        // A final copy so the anonymous listener can capture the type.
        final int finalType = type;
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Para los dos malditos items mas puñeteros, mostramos un mensaje explicativo
                if (finalType == AppConstants.WEIGHT_SCALE_WEIGHT_WITHOUT_FAT) {
                    showInfoDialog(R.drawable.ic_weight_fat, context.getString(R.string.scale_weight_weight_fat_without_unit), context.getString(R.string.scale_weight_weight_fat_explanation));
                } else if (finalType == AppConstants.WEIGHT_SCALE_BODY_AGE) {
                    showInfoDialog(R.drawable.ic_body_age, context.getString(R.string.scale_weight_body_age), context.getString(R.string.scale_weight_body_age_explanation));
                } else {
                    Intent i = new Intent(activity, WeightScaleStatsActivity.class);
                    i.putExtra("INTENT_EXTRA_WEIGHT_STATS_TYPE", finalType);
                    // The record goes as an intent extra, which compiles only if its type is
                    // Serializable or Parcelable; with no record the extra is null.
                    i.putExtra("INTENT_EXTRA_WEIGHT_STATS_VALUE", lastRecord);
                    activity.startActivity(i);
                }
            }
        });

        icon.setImageResource(imageResource);
        typeText.setText(typeStr);
        value.setText(valueStr);
        // Level text and colour both come from the type and valueDouble; ContextCompat turns the
        // colour resource id returned by WeightUtils into a colour value.
        level.setText(WeightUtils.getActualTextForValue(context, type, valueDouble));
        color = WeightUtils.getActualColorForValue(type, valueDouble);
        color = ContextCompat.getColor(context, color);
        value.setTextColor(color);
        level.setTextColor(color);
    }

    private void showInfoDialog(int resId, String title, String text) {
        // The activity's content view is passed only so the dialog layout gets layout params;
        // attachToRoot false keeps it detached.
        ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
        final View alertDialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_weight_scale_info, viewGroup, false);

        ImageView imageView = (ImageView) alertDialogView.findViewById(R.id.dialog_weight_scale_info_image);
        TextView titleText = (TextView) alertDialogView.findViewById(R.id.dialog_weight_scale_info_title);
        TextView body = (TextView) alertDialogView.findViewById(R.id.dialog_weight_scale_info_text);

        imageView.setImageDrawable(ContextCompat.getDrawable(activity, resId));
        titleText.setText(title);
        body.setText(text);

        // No buttons are set, so the dialog shows only the image, title and text.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(alertDialogView);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private String getMainWeight(double weight, int settingUnit) {
        if (settingUnit == AppConstants.WEIGHT_UNIT_LB) {
            weight = WeightUtils.kgToLb(weight);
        }

        return String.format(Locale.ENGLISH, "%.1f", weight);
    }
}
