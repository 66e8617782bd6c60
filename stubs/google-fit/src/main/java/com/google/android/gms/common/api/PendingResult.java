/*
 * Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services): the answer to
 * a Google Fit call. The stand-in service does its work when it is called, so the result is already
 * there and await() returns it at once. Only the members the app calls.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit units) {
        return result;
    }
}
