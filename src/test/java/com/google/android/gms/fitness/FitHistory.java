/*
 * Collects, under the store's lock, the points of one source whose start and end both lie within
 * the span.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: what the app wrote to the Google Fit stand-in, one stream's points within a time span.
 */
public final class FitHistory {

    private FitHistory() {
    }

    public static List<DataPoint> points(DataSource source, long fromMillis, long toMillis) {
        List<DataPoint> points = new ArrayList<>();
        FitnessStore store = (FitnessStore) Fitness.HistoryApi;
        synchronized (store) {
            List<DataPoint> stream = store.history.get(source);
            // An unknown source gives an empty list.
            if (stream != null) {
                for (DataPoint point : stream) {
                    // A point that only overlaps the span is left out.
                    if (point.getStartTime(TimeUnit.MILLISECONDS) >= fromMillis && point.getEndTime(TimeUnit.MILLISECONDS) <= toMillis) {
                        points.add(point);
                    }
                }
            }
        }
        return points;
    }
}
