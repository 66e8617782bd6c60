/*
 * Groups thermometer readings into one list row per day and shows each day's minimum and maximum
 * temperature in the unit the current user has chosen. The constructor and addToList both append
 * raw records to the accumulated records list, rebuild recordsByDays from all of them, sort it in
 * reverse order and notify the list. getView then reads recordsByDays by position. The unit
 * setting is read again each time a row is bound, so a change of unit shows on the next redraw.
 */
package es.zenravia.daga.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.helpers.DGThermometerRecordsRow;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.TemperatureUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class ThermometerRecordListAdapter extends BaseAdapter {
    private Activity context;
    /**
     * Day rows built from every record added so far; addToList replaces the whole list rather than
     * editing rows in place.
     */
    private ArrayList<DGThermometerRecordsRow> recordsByDays;
    /**
     * Every record passed in so far, kept so that each regrouping sees old and new records
     * together; a record passed in twice is counted twice.
     */
    private ArrayList<DGThermometerRecord> records = new ArrayList<>();

    public ThermometerRecordListAdapter(Activity context, List<DGThermometerRecord> recordList) {
        super();
        this.context = context;
        recordsByDays = new ArrayList<>();
        addToList(recordList);
    }

    /**
     * Dado un listado de registros, devuelve un listado en donde estan agrupados por días
     * @param records Listado de registros
     * @return Listado de registros por días
     */
    private static ArrayList<DGThermometerRecordsRow> getRecordsByDays(List<DGThermometerRecord> records) {
        // Keyed by the formatted date text, so records whose dates format to the same string share
        // one row; the TreeMap orders keys as strings, and addToList sorts the result again
        // afterwards.
        SortedMap<String, DGThermometerRecordsRow> groups = new TreeMap<>();
        if (records != null) {
            for(DGThermometerRecord record : records) {
                String key = AppConstants.formatter.format(record.getDate());
                if (groups.containsKey(key)) {
                    groups.get(key).addThermometerRecord(record);
                } else {
                    // The first record for a key sets the row's interval to that record's local
                    // day, from 00:00:00.000 to 23:59:00.000 in the default time zone; later
                    // records with the same key only join the existing row.
                    Calendar calendarStart = Calendar.getInstance();
                    calendarStart.setTimeInMillis(record.getDate());
                    calendarStart.set(Calendar.HOUR_OF_DAY, 0);
                    calendarStart.set(Calendar.MINUTE, 0);
                    calendarStart.set(Calendar.SECOND, 0);
                    calendarStart.set(Calendar.MILLISECOND, 0);

                    Calendar calendarEnd = Calendar.getInstance();
                    calendarEnd.setTimeInMillis(record.getDate());
                    calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
                    calendarEnd.set(Calendar.MINUTE, 59);
                    calendarEnd.set(Calendar.SECOND, 0);
                    calendarEnd.set(Calendar.MILLISECOND, 0);

                    DGThermometerRecordsRow newRecord = new DGThermometerRecordsRow(calendarStart.getTimeInMillis(),
                            calendarEnd.getTimeInMillis());
                    newRecord.addThermometerRecord(record);
                    groups.put(key, newRecord);
                }
            }
        }
        // A null input gives an empty list, not null.
        return new ArrayList<>(groups.values());
    }

    @Override
    public int getCount() {
        return recordsByDays.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row;

        // The layout is inflated, views are looked up and the font is set only for a new row; a
        // recycled row reuses the holder stored in its tag.
        if(convertView==null) {
            holder = new ViewHolder();
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(R.layout.item_record_babytemp,
                    null, true);
            row.setTag(holder);
            // Set only when the row is first inflated, so on a recycled row it keeps the position
            // the view was first created for.
            holder.position = position;

            holder.txtTime = (TextView) row.findViewById(R.id.babytemp_txtTime);
            holder.txtMinTemp = (TextView) row.findViewById(R.id.babytemp_txtMinTemp);
            holder.txtMaxTemp = (TextView) row.findViewById(R.id.babytemp_txtMaxTemp);
            holder.llRecord = (LinearLayout) row.findViewById(R.id.babytemp_llRecord);

            Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            holder.txtTime.setTypeface(tf);
            holder.txtMinTemp.setTypeface(tf);
            holder.txtMaxTemp.setTypeface(tf);
        } else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }
        DGThermometerRecordsRow recordRow = recordsByDays.get(position);
        // The row label is the day's interval start, formatted with the same formatter that builds
        // the grouping keys.
        holder.txtTime.setText(AppConstants.formatter.format(recordRow.getIntervalStart()));

        double minTempCelsius = recordRow.getMinTempCelsius();
        double maxTempCelsius = recordRow.getMaxTempCelsius();

        String minTemp;
        String maxTemp;
        // Any unit value other than "celsius", compared case-insensitively, is shown in
        // Fahrenheit.
        DGSettingList settingList = DagaApplication.getInstance().getActualUser().getSettingList();
        String actualUnit = settingList.getStringSetting("config_thermometer_unit");
        if (actualUnit.equalsIgnoreCase("celsius")) {
            // Locale.ENGLISH keeps a decimal point whatever the device locale, so 36.5 is shown as
            // "36.50" followed by the unit label.
            minTemp = "" + String.format(Locale.ENGLISH,"%.2f", minTempCelsius) + " " + context.getResources().getString(R.string.temperature_unit_celsius);
            maxTemp = "" + String.format(Locale.ENGLISH,"%.2f", maxTempCelsius) + " " + context.getResources().getString(R.string.temperature_unit_celsius);
        } else {
            minTemp = "" + String.format(Locale.ENGLISH,"%.2f", TemperatureUtils.celsiusToFahrenheit(minTempCelsius)) + " " + context.getResources().getString(R.string.temperature_unit_fahrenheit);
            maxTemp = "" + String.format(Locale.ENGLISH,"%.2f", TemperatureUtils.celsiusToFahrenheit(maxTempCelsius)) + " " + context.getResources().getString(R.string.temperature_unit_fahrenheit);
        }
        holder.txtMinTemp.setText(minTemp);
        holder.txtMaxTemp.setText(maxTemp);
        return row;
    }

    /**
     * Adds the records to those already shown and groups them all again, so a day that already
     * has a row keeps one row, widened by the new records.
     */
    public void addToList(List<DGThermometerRecord> recordList) {
        if (recordList != null) {
            records.addAll(recordList);
        }
        recordsByDays = getRecordsByDays(records);
        // Reverse of the rows' natural ordering; notifyDataSetChanged then makes the list redraw
        // in that order.
        Collections.sort(recordsByDays, Collections.reverseOrder());
        notifyDataSetChanged();
    }

    /**
     * Holds a row's child views in the row tag so a recycled row skips findViewById.
     */
    public static class ViewHolder {
        private View vStatus;

        private TextView txtTime;
        private TextView txtMinTemp;
        private TextView txtMaxTemp;
        private LinearLayout llRecord;

        private int position;

        public int getPosition() {
            return position;
        }
    }
}
