/*
 * A plain in-process stand-in for the Google Play services host (GoogleApiClient, Nearby Connections),
 * not the real library: it keeps only the members this app calls.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
