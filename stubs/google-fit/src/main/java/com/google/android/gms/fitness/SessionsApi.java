/*
 * Stand-in for com.google.android.gms.fitness.SessionsApi (Google Fit, Google Play services): insert
 * a session with its data. Implemented by the in-memory FitnessStore. Only the members the app calls.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;

public interface SessionsApi {

    PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request);
}
