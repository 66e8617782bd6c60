/*
 * Stand-in for com.google.android.gms.fitness.request.DataReadRequest (Google Fit, Google Play
 * services): a read of data sources within a time range. The stand-in's reads answer no data, so the
 * request keeps nothing. Only the members the app calls.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    public static class Builder {

        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            return this;
        }

        public Builder read(DataSource dataSource) {
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest();
        }
    }
}
