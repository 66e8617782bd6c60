/*
 * Stand-in for com.google.android.gms.fitness.data.DataSource (Google Fit, Google Play services): the
 * stream data is written to. As in Google Fit, data type, source type, app package and stream name
 * identify the stream; the name is only a label. Only the members the app calls.
 */
package com.google.android.gms.fitness.data;

import java.util.Objects;

public final class DataSource {

    public static final int TYPE_RAW = 0;

    final DataType dataType;
    private final int type;
    private final String appPackageName;
    private final String streamName;

    private DataSource(Builder builder) {
        dataType = builder.dataType;
        type = builder.type;
        appPackageName = builder.appPackageName;
        streamName = builder.streamName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getStreamName() {
        return streamName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataSource)) {
            return false;
        }
        DataSource other = (DataSource) o;
        return dataType.getName().equals(other.dataType.getName()) && type == other.type
                && Objects.equals(appPackageName, other.appPackageName) && streamName.equals(other.streamName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType.getName(), type, appPackageName, streamName);
    }

    public static final class Builder {

        private DataType dataType;
        private int type = -1;
        private String appPackageName;
        private String streamName = "";

        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public Builder setName(String name) {
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * @throws IllegalStateException without a data type or a source type, as in Google Fit
         */
        public DataSource build() {
            if (dataType == null || type < 0) {
                throw new IllegalStateException("Must set data type and data source type");
            }
            return new DataSource(this);
        }
    }
}
