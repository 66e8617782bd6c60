package es.zenravia.daga.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGHeartRateRecord;

import java.util.List;

/**
 * The last heart-rate records on the heart-rate page: one row per record, in the order given
 * (newest first), with its date and its beats per minute.
 */
public class HeartRateMainViewListAdapter extends BaseAdapter {
    private Context context;
    private List<DGHeartRateRecord> records;

    public HeartRateMainViewListAdapter(Context context, List<DGHeartRateRecord> records) {
        super();
        this.context = context;
        this.records = records;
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
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.item_heart_rate, parent, false);
        }
        DGHeartRateRecord record = records.get(position);
        ((TextView) row.findViewById(R.id.itemHeartRate_date)).setText(AppConstants.dateTimeFormatterNoSeconds.format(record.getDate()));
        ((TextView) row.findViewById(R.id.itemHeartRate_value)).setText(record.getHeartRate() + " " + context.getString(R.string.layout_bpm));
        return row;
    }
}
