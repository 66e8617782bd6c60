/*
 * Stand-in for com.google.android.gms.fitness.HistoryApi (Google Fit, Google Play services): insert,
 * update and read the signed-in user's fitness data. Implemented by the in-memory FitnessStore. Only
 * the members the app calls.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResult;

public interface HistoryApi {

    PendingResult<Status> updateData(GoogleApiClient client, DataUpdateRequest request);

    PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet);

    PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request);
}
