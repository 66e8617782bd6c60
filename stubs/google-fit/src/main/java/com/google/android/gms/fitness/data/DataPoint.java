/*
 * Stand-in for com.google.android.gms.fitness.data.DataPoint (Google Fit, Google Play services): one
 * reading, over an interval or at an instant (kept as an interval of no length), with one value per
 * field of its data type. Only the members the app calls.
 */
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataType dataType;
    private final Value[] values;
    private long startTimeMillis;
    private long endTimeMillis;

    DataPoint(DataType dataType) {
        this.dataType = dataType;
        List<Field> fields = dataType.getFields();
        values = new Value[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Value(fields.get(i));
        }
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        startTimeMillis = timeUnit.toMillis(startTime);
        endTimeMillis = timeUnit.toMillis(endTime);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit timeUnit) {
        return setTimeInterval(timestamp, timestamp, timeUnit);
    }

    /**
     * @throws IllegalArgumentException if the field is not one of the data type's, as in Google Fit
     */
    public Value getValue(Field field) {
        int index = dataType.getFields().indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException(field.getName() + " is not a field of " + dataType.getName());
        }
        return values[index];
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }
}
