/*
 * A plain in-process stand-in for the Google Play services host (GoogleApiClient, Nearby Connections),
 * not the real library: it keeps only the members this app calls.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result the host has already decided; it reaches its callback on the main looper. */
public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(result);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }
}
