/*
 * A plain in-process stand-in for the Google Play services host (GoogleApiClient, Nearby Connections),
 * not the real library: it keeps only the members this app calls.
 */
package com.google.android.gms.nearby.connection;

/** The in-process host hands a payload over whole, so it reports no transfer progress. */
public final class PayloadTransferUpdate {
    private PayloadTransferUpdate() {
    }
}
