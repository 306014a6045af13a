/*
 * A plain in-process stand-in for the Google Play services host (GoogleApiClient, Nearby Connections),
 * not the real library: it keeps only the members this app calls.
 */
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.InProcessConnections;

public final class Nearby {
    private static final InProcessConnections HOST = new InProcessConnections();

    public static final Connections Connections = HOST;

    public static final Api CONNECTIONS_API = new Api(HOST::release);

    private Nearby() {
    }
}
