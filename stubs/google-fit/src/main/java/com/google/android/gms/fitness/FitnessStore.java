/*
 * Part of the Google Fit stand-in (no counterpart in the real library): the user's Google Fit data
 * held in memory for the life of the process, in place of Google's servers. Points are kept per data
 * source (stream). Calls through a client that is not connected are refused with SIGN_IN_REQUIRED,
 * as Google Fit refuses calls without a signed-in account. Reads answer no data: the app logs what a
 * read returns and shows none of it.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class FitnessStore implements HistoryApi, SessionsApi {

    private static final Status SUCCESS = new Status(0, "SUCCESS");
    private static final Status SIGN_IN_REQUIRED = new Status(4, "SIGN_IN_REQUIRED");

    final Map<DataSource, List<DataPoint>> history = new HashMap<>();

    @Override
    public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!client.isConnected()) {
            return new PendingResult<>(SIGN_IN_REQUIRED);
        }
        stream(dataSet.getDataSource()).addAll(dataSet.getDataPoints());
        return new PendingResult<>(SUCCESS);
    }

    /**
     * Clears the stream's points that lie within the request's interval, then inserts the new ones.
     */
    @Override
    public synchronized PendingResult<Status> updateData(GoogleApiClient client, DataUpdateRequest request) {
        if (!client.isConnected()) {
            return new PendingResult<>(SIGN_IN_REQUIRED);
        }
        DataSet dataSet = request.getDataSet();
        List<DataPoint> points = stream(dataSet.getDataSource());
        for (Iterator<DataPoint> it = points.iterator(); it.hasNext(); ) {
            if (within(it.next(), request.getStartTime(TimeUnit.MILLISECONDS), request.getEndTime(TimeUnit.MILLISECONDS))) {
                it.remove();
            }
        }
        points.addAll(dataSet.getDataPoints());
        return new PendingResult<>(SUCCESS);
    }

    @Override
    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        return new PendingResult<>(new DataReadResult());
    }

    /**
     * The session's data sets go into the history like any other insert.
     */
    @Override
    public synchronized PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        if (!client.isConnected()) {
            return new PendingResult<>(SIGN_IN_REQUIRED);
        }
        for (DataSet dataSet : request.getDataSets()) {
            stream(dataSet.getDataSource()).addAll(dataSet.getDataPoints());
        }
        return new PendingResult<>(SUCCESS);
    }

    private List<DataPoint> stream(DataSource source) {
        List<DataPoint> points = history.get(source);
        if (points == null) {
            points = new ArrayList<>();
            history.put(source, points);
        }
        return points;
    }

    private static boolean within(DataPoint point, long startMillis, long endMillis) {
        return point.getStartTime(TimeUnit.MILLISECONDS) >= startMillis && point.getEndTime(TimeUnit.MILLISECONDS) <= endMillis;
    }
}
