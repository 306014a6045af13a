/*
 * A plain in-process stand-in for the Google Play services host (GoogleApiClient, Nearby Connections),
 * not the real library: it keeps only the members this app calls.
 *
 * The host's part, done within one process: Nearby.Connections is the one registry of the process. It
 * keeps the advertisers and the discoverers per service id, tells each discoverer of the advertisers it
 * can find, links a requesting endpoint with an advertiser once both accept, and hands payloads over.
 * Every callback runs on the main looper.
 */
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Clients find each other only when they use the same service id and the same Strategy object. A
 * link forms after requestConnection, and it counts as connected only once both sides have called
 * acceptConnection; after that, payloads pass between the two ends. Unlike the real library, which
 * uses radios between devices, nothing leaves the process, so endpoints on other devices are never
 * found.
 */
public final class InProcessConnections implements Connections {
    private static final int SUCCESS = 0;
    private static final int ERROR = 13;
    private static final int STATUS_ALREADY_ADVERTISING = 8001;
    private static final int STATUS_ALREADY_DISCOVERING = 8002;
    private static final int STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003;
    private static final int STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005;
    private static final int STATUS_ENDPOINT_UNKNOWN = 8011;

    /** One client's endpoint: its id stays the same until the client disconnects. */
    private static final class Endpoint {
        final String id;
        String advertisedServiceId;
        ConnectionLifecycleCallback advertisingCallback;
        Strategy advertisingStrategy;
        String discoveredServiceId;
        EndpointDiscoveryCallback discoveryCallback;
        Strategy discoveryStrategy;
        final Map<String, Link> links = new HashMap<>(); // by the other endpoint's id

        Endpoint(String id) {
            this.id = id;
        }
    }

    /** A requested connection between two endpoints; side 0 requested it, side 1 advertised. */
    private static final class Link {
        final Endpoint[] ends;
        final ConnectionLifecycleCallback[] lifecycleCallbacks;
        final PayloadCallback[] payloadCallbacks = new PayloadCallback[2]; // set when that side accepts
        boolean connected;

        Link(Endpoint requester, ConnectionLifecycleCallback requesterCallback,
                Endpoint advertiser, ConnectionLifecycleCallback advertiserCallback) {
            ends = new Endpoint[] {requester, advertiser};
            lifecycleCallbacks = new ConnectionLifecycleCallback[] {requesterCallback, advertiserCallback};
        }

        int sideOf(Endpoint endpoint) {
            return ends[0] == endpoint ? 0 : 1;
        }
    }

    private final Map<GoogleApiClient, Endpoint> endpoints = new IdentityHashMap<>();
    private final Map<String, Endpoint> endpointsById = new HashMap<>();
    private final Map<String, List<Endpoint>> advertisers = new HashMap<>(); // by service id
    private final Map<String, List<Endpoint>> discoverers = new HashMap<>(); // by service id
    private int endpointCount;

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static PendingResult<Status> pending(int statusCode, String statusMessage) {
        return new PendingResult<>(new Status(statusCode, statusMessage));
    }

    private static List<Endpoint> listOf(Map<String, List<Endpoint>> registry, String serviceId) {
        List<Endpoint> list = registry.get(serviceId);
        if (list == null) {
            list = new ArrayList<>();
            registry.put(serviceId, list);
        }
        return list;
    }

    private Endpoint endpointOf(GoogleApiClient client) {
        Endpoint endpoint = endpoints.get(client);
        if (endpoint == null) {
            endpoint = new Endpoint(String.format(Locale.US, "%04X", ++endpointCount));
            endpoints.put(client, endpoint);
            endpointsById.put(endpoint.id, endpoint);
        }
        return endpoint;
    }

    private static void tellFound(Endpoint discoverer, Endpoint advertiser) {
        final EndpointDiscoveryCallback callback = discoverer.discoveryCallback;
        final String advertiserId = advertiser.id;
        // The found info here is empty, whereas the real host fills DiscoveredEndpointInfo with
        // the advertiser's endpoint name and service id.
        post(() -> callback.onEndpointFound(advertiserId, new DiscoveredEndpointInfo()));
    }

    /**
     * The name argument is ignored here, while the real library passes it to discoverers as the
     * endpoint name.
     */
    @Override
    public synchronized PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name,
            String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        Endpoint self = endpointOf(client);
        final Status status;
        if (self.advertisedServiceId != null) {
            status = new Status(STATUS_ALREADY_ADVERTISING, "STATUS_ALREADY_ADVERTISING");
        } else {
            self.advertisedServiceId = serviceId;
            self.advertisingCallback = callback;
            self.advertisingStrategy = options.strategy;
            listOf(advertisers, serviceId).add(self);
            for (Endpoint discoverer : listOf(discoverers, serviceId)) {
                if (discoverer != self && discoverer.discoveryStrategy == self.advertisingStrategy) {
                    tellFound(discoverer, self);
                }
            }
            status = new Status(SUCCESS);
        }
        return new PendingResult<StartAdvertisingResult>(() -> status);
    }

    @Override
    public synchronized void stopAdvertising(GoogleApiClient client) {
        Endpoint self = endpoints.get(client);
        if (self == null || self.advertisedServiceId == null) {
            return;
        }
        listOf(advertisers, self.advertisedServiceId).remove(self);
        for (Endpoint discoverer : listOf(discoverers, self.advertisedServiceId)) {
            if (discoverer != self && discoverer.discoveryStrategy == self.advertisingStrategy) {
                final EndpointDiscoveryCallback discoveryCallback = discoverer.discoveryCallback;
                final String lostId = self.id;
                post(() -> discoveryCallback.onEndpointLost(lostId));
            }
        }
        self.advertisedServiceId = null;
        self.advertisingCallback = null;
        self.advertisingStrategy = null;
    }

    @Override
    public synchronized PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
            EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        Endpoint self = endpointOf(client);
        if (self.discoveredServiceId != null) {
            return pending(STATUS_ALREADY_DISCOVERING, "STATUS_ALREADY_DISCOVERING");
        }
        self.discoveredServiceId = serviceId;
        self.discoveryCallback = callback;
        self.discoveryStrategy = options.strategy;
        listOf(discoverers, serviceId).add(self);
        for (Endpoint advertiser : listOf(advertisers, serviceId)) {
            if (advertiser != self && advertiser.advertisingStrategy == self.discoveryStrategy) {
                tellFound(self, advertiser);
            }
        }
        return pending(SUCCESS, null);
    }

    @Override
    public synchronized void stopDiscovery(GoogleApiClient client) {
        Endpoint self = endpoints.get(client);
        if (self == null || self.discoveredServiceId == null) {
            return;
        }
        listOf(discoverers, self.discoveredServiceId).remove(self);
        self.discoveredServiceId = null;
        self.discoveryCallback = null;
        self.discoveryStrategy = null;
    }

    @Override
    public synchronized PendingResult<Status> requestConnection(GoogleApiClient client, String name,
            String endpointId, ConnectionLifecycleCallback callback) {
        final Endpoint self = endpointOf(client);
        final Endpoint target = endpointsById.get(endpointId);
        if (target == null || target == self || target.advertisedServiceId == null) {
            return pending(STATUS_ENDPOINT_UNKNOWN, "STATUS_ENDPOINT_UNKNOWN");
        }
        if (self.links.containsKey(target.id)) {
            return pending(STATUS_ALREADY_CONNECTED_TO_ENDPOINT, "STATUS_ALREADY_CONNECTED_TO_ENDPOINT");
        }
        final ConnectionLifecycleCallback targetCallback = target.advertisingCallback;
        Link link = new Link(self, callback, target, targetCallback);
        self.links.put(target.id, link);
        target.links.put(self.id, link);
        // Both sides get an empty ConnectionInfo here, while the real host fills in the other
        // side's name, an authentication token and whether the connection is incoming.
        post(() -> callback.onConnectionInitiated(target.id, new ConnectionInfo()));
        post(() -> targetCallback.onConnectionInitiated(self.id, new ConnectionInfo()));
        return pending(SUCCESS, null);
    }

    @Override
    public synchronized PendingResult<Status> acceptConnection(GoogleApiClient client, String endpointId,
            PayloadCallback callback) {
        Endpoint self = endpoints.get(client);
        Link link = (self == null) ? null : self.links.get(endpointId);
        if (link == null) {
            return pending(STATUS_ENDPOINT_UNKNOWN, "STATUS_ENDPOINT_UNKNOWN");
        }
        link.payloadCallbacks[link.sideOf(self)] = callback;
        if (!link.connected && link.payloadCallbacks[0] != null && link.payloadCallbacks[1] != null) {
            link.connected = true;
            for (int side = 0; side < 2; side++) {
                final ConnectionLifecycleCallback lifecycleCallback = link.lifecycleCallbacks[side];
                final String otherId = link.ends[1 - side].id;
                post(() -> lifecycleCallback.onConnectionResult(otherId, new ConnectionResolution(new Status(SUCCESS))));
            }
        }
        return pending(SUCCESS, null);
    }

    /** Hands the payload to the other side of a connected link; false when there is none. */
    private boolean deliver(Endpoint self, String endpointId, final Payload payload) {
        Link link = (self == null) ? null : self.links.get(endpointId);
        if (link == null || !link.connected) {
            return false;
        }
        final PayloadCallback receiver = link.payloadCallbacks[1 - link.sideOf(self)];
        final String senderId = self.id;
        // The payload is handed over whole in one posted call, and onPayloadTransferUpdate is
        // never called. The real host also reports transfer updates, including one when the
        // transfer succeeds.
        post(() -> receiver.onPayloadReceived(senderId, payload));
        return true;
    }

    @Override
    public synchronized PendingResult<Status> sendPayload(GoogleApiClient client, String endpointId, Payload payload) {
        if (!deliver(endpoints.get(client), endpointId, payload)) {
            return pending(STATUS_NOT_CONNECTED_TO_ENDPOINT, "STATUS_NOT_CONNECTED_TO_ENDPOINT");
        }
        return pending(SUCCESS, null);
    }

    @Override
    public synchronized PendingResult<Status> sendPayload(GoogleApiClient client, List<String> endpointIds,
            Payload payload) {
        boolean allDelivered = true;
        for (String endpointId : new ArrayList<>(endpointIds)) {
            allDelivered &= deliver(endpoints.get(client), endpointId, payload);
        }
        if (!allDelivered) {
            return pending(STATUS_NOT_CONNECTED_TO_ENDPOINT, "STATUS_NOT_CONNECTED_TO_ENDPOINT");
        }
        return pending(SUCCESS, null);
    }

    /** Drops every link of the client (telling each other side) and stops its advertising and discovery. */
    @Override
    public synchronized void stopAllEndpoints(GoogleApiClient client) {
        Endpoint self = endpoints.get(client);
        if (self == null) {
            return;
        }
        stopAdvertising(client);
        stopDiscovery(client);
        for (Link link : new ArrayList<>(self.links.values())) {
            int otherSide = 1 - link.sideOf(self);
            Endpoint other = link.ends[otherSide];
            self.links.remove(other.id);
            other.links.remove(self.id);
            final ConnectionLifecycleCallback otherCallback = link.lifecycleCallbacks[otherSide];
            final String selfId = self.id;
            if (link.connected) {
                post(() -> otherCallback.onDisconnected(selfId));
            } else {
                post(() -> otherCallback.onConnectionResult(selfId, new ConnectionResolution(new Status(ERROR, "ERROR"))));
            }
        }
    }

    /** Called when the client disconnects from the host: everything it held here goes. */
    public synchronized void release(GoogleApiClient client) {
        stopAllEndpoints(client);
        Endpoint self = endpoints.remove(client);
        if (self != null) {
            endpointsById.remove(self.id);
        }
    }
}
