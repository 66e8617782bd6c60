package es.zenravia.daga.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.utils.FontCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Bracelet history: one row per calendar day, newest first, adding up that day's activity slots
 * (steps, km, kcal) and sleep slots (minutes asleep, and of them the deep ones). Each page of
 * records is grouped on its own and its days go below the rows already shown.
 */
public class BraceletRecordListAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<DayRow> rows = new ArrayList<>();

    public BraceletRecordListAdapter(Activity context, ArrayList<DGRecord> records) {
        super();
        this.context = context;
        addToList(records);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(R.layout.item_record_bracelet, parent, false);
            row.setTag(holder);

            holder.txtDate = (TextView) row.findViewById(R.id.itemRecordBracelet_date);
            holder.txtSteps = (TextView) row.findViewById(R.id.itemRecordBracelet_steps);
            holder.txtDistance = (TextView) row.findViewById(R.id.itemRecordBracelet_distance);
            holder.txtCalories = (TextView) row.findViewById(R.id.itemRecordBracelet_calories);
            holder.txtSleep = (TextView) row.findViewById(R.id.itemRecordBracelet_sleep);
            holder.txtDeepSleep = (TextView) row.findViewById(R.id.itemRecordBracelet_deepSleep);

            Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            holder.txtDate.setTypeface(tf);
            holder.txtSteps.setTypeface(tf);
            holder.txtDistance.setTypeface(tf);
            holder.txtCalories.setTypeface(tf);
            holder.txtSleep.setTypeface(tf);
            holder.txtDeepSleep.setTypeface(tf);
        } else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        DayRow day = rows.get(position);
        holder.txtDate.setText(AppConstants.formatter.format(day.dayStart));
        holder.txtSteps.setText(String.valueOf(day.steps));
        holder.txtDistance.setText(String.format(Locale.ENGLISH, "%.2f", day.distance));
        holder.txtCalories.setText(String.format(Locale.ENGLISH, "%.0f", day.calories));
        holder.txtSleep.setText(hours(day.sleepMinutes));
        holder.txtDeepSleep.setText(hours(day.deepSleepMinutes));
        return row;
    }

    /** Minutes as hours and minutes, e.g. 450 gives "7:30 h". */
    private static String hours(int minutes) {
        return String.format(Locale.ENGLISH, "%d:%02d h", minutes / 60, minutes % 60);
    }

    /**
     * Groups the page's step and sleep records by day and appends the days, newest first.
     */
    public void addToList(List<DGRecord> records) {
        if (records == null) {
            return;
        }
        TreeMap<Long, DayRow> days = new TreeMap<>(Collections.<Long>reverseOrder());
        for (DGRecord record : records) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(record.getDate());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            DayRow day = days.get(cal.getTimeInMillis());
            if (day == null) {
                day = new DayRow(cal.getTimeInMillis());
                days.put(day.dayStart, day);
            }
            if (record instanceof DGStepsRecord) {
                DGStepsRecord steps = (DGStepsRecord) record;
                day.steps += steps.getSteps();
                day.distance += steps.getDistance();
                day.calories += steps.getCalories();
            } else if (record instanceof DGSleepRecord) {
                DGSleepRecord sleep = (DGSleepRecord) record;
                day.sleepMinutes += sleep.getDuration();
                if (sleep.getDeepness() != AppConstants.VALUE_LIGHT_SLEEP) {
                    day.deepSleepMinutes += sleep.getDuration();
                }
            }
        }
        rows.addAll(days.values());
        notifyDataSetChanged();
    }

    private static class DayRow {
        private final long dayStart;
        private int steps;
        private double distance;
        private double calories;
        private int sleepMinutes;
        private int deepSleepMinutes;

        DayRow(long dayStart) {
            this.dayStart = dayStart;
        }
    }

    private static class ViewHolder {
        private TextView txtDate;
        private TextView txtSteps;
        private TextView txtDistance;
        private TextView txtCalories;
        private TextView txtSleep;
        private TextView txtDeepSleep;
    }
}
