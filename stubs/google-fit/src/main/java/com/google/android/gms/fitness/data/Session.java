/*
 * Stand-in for com.google.android.gms.fitness.data.Session (Google Fit, Google Play services): a
 * named activity over a time span; without an end time it is still going on. The builder checks
 * the times as Google Fit's does. Only the members the app calls, and the times the stand-in's
 * SessionInsertRequest reads.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {

    private final long startTimeMillis;
    private final long endTimeMillis;

    private Session(Builder builder) {
        startTimeMillis = builder.startTimeMillis;
        endTimeMillis = builder.endTimeMillis;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * 0 for a session still going on.
     */
    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {

        private long startTimeMillis;
        private long endTimeMillis;

        public Builder setName(String name) {
            return this;
        }

        public Builder setActivity(String activity) {
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            if (time <= 0) {
                throw new IllegalStateException("Start time should be positive.");
            }
            startTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit timeUnit) {
            if (time < 0) {
                throw new IllegalStateException("End time should be positive.");
            }
            endTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Session build() {
            if (startTimeMillis <= 0) {
                throw new IllegalStateException("Start time should be specified.");
            }
            if (endTimeMillis != 0 && endTimeMillis <= startTimeMillis) {
                throw new IllegalStateException("End time should be later than start time.");
            }
            return new Session(this);
        }
    }
}
