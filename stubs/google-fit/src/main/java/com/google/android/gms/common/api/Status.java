/*
 * Stand-in for com.google.android.gms.common.api.Status (Google Play services): the outcome of a
 * Google Fit write. Codes as in CommonStatusCodes (0 success, 4 sign-in required); like the real
 * one, codes of 0 and below are successes. Only the members the app calls.
 */
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
