/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services), the client
 * through which the app reaches Google Fit. The real one signs the user in with a Google account and
 * talks to Google's servers, which this machine must not do. This one connects only when the device
 * holds a Google account (type "com.google" in AccountManager), so it is not connected unless one
 * was added. Only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context context;
    private volatile boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /**
     * Signs in with the device's Google account, if there is one.
     */
    public void connect() {
        connected = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE).length > 0;
        if (!connected) {
            Log.w(TAG, "No Google account on the device: sign-in required");
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
