/*
 * Stand-in for com.google.android.gms.fitness.request.DataUpdateRequest (Google Fit, Google Play
 * services): replace the app's data of one stream within a time interval by a new data set. The
 * builder checks, as Google Fit's does, that the points lie within the interval. Only the members
 * the app calls, and the getters the stand-in's store reads.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;

import java.util.concurrent.TimeUnit;

public final class DataUpdateRequest {

    private final DataSet dataSet;
    private final long startTimeMillis;
    private final long endTimeMillis;

    private DataUpdateRequest(Builder builder) {
        dataSet = builder.dataSet;
        startTimeMillis = builder.startTimeMillis;
        endTimeMillis = builder.endTimeMillis;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {

        private DataSet dataSet;
        private long startTimeMillis;
        private long endTimeMillis;

        public Builder setDataSet(DataSet dataSet) {
            this.dataSet = dataSet;
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            if (startTime <= 0 || endTime < startTime) {
                throw new IllegalArgumentException("Invalid time interval: " + startTime + " - " + endTime);
            }
            startTimeMillis = timeUnit.toMillis(startTime);
            endTimeMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public DataUpdateRequest build() {
            if (dataSet == null || startTimeMillis == 0) {
                throw new IllegalStateException("Must set a data set and a time interval");
            }
            for (DataPoint point : dataSet.getDataPoints()) {
                if (point.getStartTime(TimeUnit.MILLISECONDS) < startTimeMillis || point.getEndTime(TimeUnit.MILLISECONDS) > endTimeMillis) {
                    throw new IllegalStateException("Data point outside the update interval");
                }
            }
            return new DataUpdateRequest(this);
        }
    }
}
