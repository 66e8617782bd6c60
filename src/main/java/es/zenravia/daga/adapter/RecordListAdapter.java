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
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.utils.FontCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Blood pressure history: one row per record, in the order given (the database reads newest
 * first), with date and time, systolic, diastolic and pulse.
 */
public class RecordListAdapter extends BaseAdapter {
    private Activity context;
    private List<DGRecord> records;

    public RecordListAdapter(Activity context, List<DGRecord> records) {
        super();
        this.context = context;
        this.records = new ArrayList<>(records);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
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
            row = inflater.inflate(R.layout.item_record, parent, false);
            row.setTag(holder);

            holder.txtDate = (TextView) row.findViewById(R.id.itemRecord_date);
            holder.txtSys = (TextView) row.findViewById(R.id.itemRecord_sys);
            holder.txtDia = (TextView) row.findViewById(R.id.itemRecord_dia);
            holder.txtPulse = (TextView) row.findViewById(R.id.itemRecord_pulse);

            Typeface tf = FontCache.get("fonts/MyriadPro-Regular.otf", context);
            holder.txtDate.setTypeface(tf);
            holder.txtSys.setTypeface(tf);
            holder.txtDia.setTypeface(tf);
            holder.txtPulse.setTypeface(tf);
        } else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        DGTensiometerRecord record = (DGTensiometerRecord) records.get(position);
        holder.txtDate.setText(AppConstants.dateTimeFormatterNoSeconds.format(record.getDate()));
        holder.txtSys.setText(String.valueOf(record.getSystolic()));
        holder.txtDia.setText(String.valueOf(record.getDiastolic()));
        holder.txtPulse.setText(String.valueOf(record.getPulse()));
        return row;
    }

    /**
     * Appends the next page below the rows already shown.
     */
    public void addToTheList(List<DGRecord> newRecords) {
        records.addAll(newRecords);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView txtDate;
        private TextView txtSys;
        private TextView txtDia;
        private TextView txtPulse;
    }
}
