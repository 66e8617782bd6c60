/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The real client
 * needs a cloud project and sends to its servers, which this machine must not reach; this one
 * writes what the app logs to the Android log. Only the members the app calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
