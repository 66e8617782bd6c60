/*
 * Stand-in for com.google.android.gms.fitness.result.DataReadResult (Google Fit, Google Play
 * services): the data sets a read returned; the stand-in's reads return none. Only the members the
 * app calls.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

public final class DataReadResult {

    /**
     * As in Google Fit when a read found nothing of that type: an empty data set.
     */
    public DataSet getDataSet(DataType dataType) {
        return DataSet.create(new DataSource.Builder().setDataType(dataType).setType(DataSource.TYPE_RAW).build());
    }
}
