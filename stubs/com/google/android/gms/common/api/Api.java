/*
 * A plain in-process stand-in for the Google Play services host (GoogleApiClient, Nearby Connections),
 * not the real library: it keeps only the members this app calls.
 */
package com.google.android.gms.common.api;

import java.util.function.Consumer;

/** An API a GoogleApiClient is built with; the host frees what a client holds in it when the client disconnects. */
public final class Api {
    final Consumer<GoogleApiClient> releaseClient;

    public Api(Consumer<GoogleApiClient> releaseClient) {
        this.releaseClient = releaseClient;
    }
}
