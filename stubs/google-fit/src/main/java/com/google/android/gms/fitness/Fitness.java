/*
 * Stand-in for com.google.android.gms.fitness.Fitness (Google Fit, Google Play services), the entry
 * point to the History and Sessions APIs. Google Fit is a cloud service tied to a Google account,
 * which this machine must not reach: both APIs here are one in-memory store (FitnessStore) that keeps
 * what is written. Only the members the app calls.
 */
package com.google.android.gms.fitness;

public class Fitness {

    private static final FitnessStore STORE = new FitnessStore();

    public static final HistoryApi HistoryApi = STORE;

    public static final SessionsApi SessionsApi = STORE;
}
