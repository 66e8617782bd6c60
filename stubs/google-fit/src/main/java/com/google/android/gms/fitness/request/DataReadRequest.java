/*
 * Stand-in for com.google.android.gms.fitness.request.DataReadRequest (Google Fit, Google Play
 * services): read the points of data sources within a time range. Only the members the app calls,
 * and the getters the stand-in's store reads.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    private final List<DataSource> dataSources;
    private final long startTimeMillis;
    private final long endTimeMillis;

    private DataReadRequest(Builder builder) {
        dataSources = Collections.unmodifiableList(new ArrayList<>(builder.dataSources));
        startTimeMillis = builder.startTimeMillis;
        endTimeMillis = builder.endTimeMillis;
    }

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {

        private final List<DataSource> dataSources = new ArrayList<>();
        private long startTimeMillis;
        private long endTimeMillis;

        /**
         * In Google Fit aggregates come back in buckets (DataReadResult.getBuckets), which the app
         * never reads; the stand-in computes none, so this adds nothing to the request.
         */
        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            return this;
        }

        /**
         * Bucketing applies to aggregates only (see aggregate).
         */
        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            return this;
        }

        public Builder read(DataSource dataSource) {
            dataSources.add(dataSource);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startTimeMillis = timeUnit.toMillis(start);
            endTimeMillis = timeUnit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            if (startTimeMillis <= 0 || endTimeMillis <= startTimeMillis) {
                throw new IllegalStateException("Invalid time range");
            }
            return new DataReadRequest(this);
        }
    }
}
