package es.zenravia.daga.utils;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import es.zenravia.daga.R;

/**
 * Charts drawn with MPAndroidChart (v2 API: one x-value list, entries placed by x index).
 */
public class ChartUtils {

    private static final String TAG = ChartUtils.class.getSimpleName();

    /**
     * Value that marks a bucket without data: no point is drawn there.
     */
    private static final double NO_DATA = -1;

    /**
     * A trend chart of several lines over the same buckets. Each map goes from the bucket's label
     * to its value, in bucket order; the labels of the first map become the x values. The first
     * line is drawn in the primary chart colour, the second in the secondary one, each named in
     * the legend by lineLabels and the chart described by unitLabel.
     *
     * @param drawValues whether each point shows its value
     * @param drawFilled whether the area below each line is filled
     */
    public static void createTrendsChart(Context context, LineChart chart, List<Map<String, Double>> lines,
                                         List<String> lineLabels, String unitLabel, boolean drawValues, boolean drawFilled) {
        List<String> xVals = new ArrayList<String>(lines.get(0).keySet());
        LineData data = new LineData(xVals);
        int[] colors = {ContextCompat.getColor(context, R.color.chart_primary), ContextCompat.getColor(context, R.color.chart_secondary)};

        for (int i = 0; i < lines.size(); i++) {
            List<Entry> entries = new ArrayList<Entry>();
            for (int x = 0; x < xVals.size(); x++) {
                Double value = lines.get(i).get(xVals.get(x));
                if (value != null && value != NO_DATA) {
                    entries.add(new Entry(value.floatValue(), x));
                }
            }
            String label = (lineLabels != null && i < lineLabels.size()) ? lineLabels.get(i) : "";
            LineDataSet set = new LineDataSet(entries, label);
            set.setColor(colors[i % colors.length]);
            set.setLineWidth(2f);
            set.setDrawValues(drawValues);
            set.setDrawFilled(drawFilled);
            data.addDataSet(set);
        }
        Log.d(TAG, "Trends chart: " + lines.size() + " lines over " + xVals.size() + " buckets");

        chart.setDescription(unitLabel);
        chart.setDrawGridBackground(false);
        chart.getAxisRight().setEnabled(false);
        chart.setData(data);
        chart.invalidate();
    }
}
