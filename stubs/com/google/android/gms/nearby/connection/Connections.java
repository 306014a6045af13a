/*
 * A plain in-process stand-in for the Google Play services host (GoogleApiClient, Nearby Connections),
 * not the real library: it keeps only the members this app calls.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Declares the Nearby Connections calls the app makes; Nearby serves all of them from one shared
 * InProcessConnections host, and the six non-void calls answer through a PendingResult.
 */
public interface Connections {
    interface StartAdvertisingResult extends Result {
    }

    PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name, String serviceId,
            ConnectionLifecycleCallback callback, AdvertisingOptions options);

    void stopAdvertising(GoogleApiClient client);

    PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
            EndpointDiscoveryCallback callback, DiscoveryOptions options);

    void stopDiscovery(GoogleApiClient client);

    PendingResult<Status> requestConnection(GoogleApiClient client, String name, String endpointId,
            ConnectionLifecycleCallback callback);

    PendingResult<Status> acceptConnection(GoogleApiClient client, String endpointId, PayloadCallback callback);

    PendingResult<Status> sendPayload(GoogleApiClient client, String endpointId, Payload payload);

    PendingResult<Status> sendPayload(GoogleApiClient client, List<String> endpointIds, Payload payload);

    void stopAllEndpoints(GoogleApiClient client);
}
