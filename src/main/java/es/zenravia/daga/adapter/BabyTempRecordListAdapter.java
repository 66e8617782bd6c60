package es.zenravia.daga.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.TemperatureUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Baby thermometer history: one row per calendar day with that day's lowest and highest
 * temperature (the records hold degrees Celsius; shown in the user's thermometer unit). Days keep
 * the order of the records given, which the database reads newest first; each page adds older days below.
 */
public class BabyTempRecordListAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<DayRow> rows = new ArrayList<>();

    public BabyTempRecordListAdapter(Activity context, List<DGBabyTempRecord> recordList) {
        super();
        this.context = context;
        addToList(recordList);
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
            row = inflater.inflate(R.layout.item_record_babytemp, parent, false);
            row.setTag(holder);

            holder.txtTime = (TextView) row.findViewById(R.id.babytemp_txtTime);
            holder.txtMinTemp = (TextView) row.findViewById(R.id.babytemp_txtMinTemp);
            holder.txtMaxTemp = (TextView) row.findViewById(R.id.babytemp_txtMaxTemp);

            Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            holder.txtTime.setTypeface(tf);
            holder.txtMinTemp.setTypeface(tf);
            holder.txtMaxTemp.setTypeface(tf);
        } else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        DayRow day = rows.get(position);
        String unit = DagaApplication.getInstance().getActualUser().getSettingList().getStringSetting("config_thermometer_unit");
        holder.txtTime.setText(day.day);
        holder.txtMinTemp.setText(TemperatureUtils.getStringForTemperature((float) day.min, unit, context));
        holder.txtMaxTemp.setText(TemperatureUtils.getStringForTemperature((float) day.max, unit, context));
        return row;
    }

    /**
     * Groups the records by day and appends the days. A null list (a page that could not be read)
     * adds nothing.
     */
    public void addToList(List<DGBabyTempRecord> recordList) {
        if (recordList == null) {
            return;
        }
        Map<String, DayRow> days = new LinkedHashMap<>();
        for (DGBabyTempRecord record : recordList) {
            String key = AppConstants.formatter.format(record.getDate());
            DayRow day = days.get(key);
            if (day == null) {
                day = new DayRow(key, record.getTemperature());
                days.put(key, day);
            }
            day.min = Math.min(day.min, record.getTemperature());
            day.max = Math.max(day.max, record.getTemperature());
        }
        rows.addAll(days.values());
        notifyDataSetChanged();
    }

    private static class DayRow {
        private final String day;
        private double min;
        private double max;

        DayRow(String day, double temperature) {
            this.day = day;
            this.min = temperature;
            this.max = temperature;
        }
    }

    private static class ViewHolder {
        private TextView txtTime;
        private TextView txtMinTemp;
        private TextView txtMaxTemp;
    }
}
