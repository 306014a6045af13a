/*
 * Handles the outcome of each connection request. Success is only logged, because the connected
 * state comes from the lifecycle callback's onConnectionResult. Each failure marks the manager as
 * reconnecting, stops discovery in client mode and schedules a retry of the same endpoint through
 * ReconnectRunnable one second later.
 */
package com.selletor.colortrax;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.Connections;

class RequestConnectionCallback implements ResultCallback<Status> {
    final RemoteLinkManager manager;
    final String endpointId;

    RequestConnectionCallback(RemoteLinkManager manager, String endpointId) {
        this.manager = manager;
        this.endpointId = endpointId;
    }

    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            AppGlobals.logDebug(":::Nearby20", "requestConnection: success");
        } else {
            AppGlobals.logDebug(":::Nearby20", "requestConnection: FAILED: #" + manager.retryCount + " - status code: " + status.getStatusCode());
            manager.setState(RemoteLinkManager.ConnectionState.state_reconnecting);
            if (manager.mode == RemoteLinkManager.ConnectionMode.mode_client) {
                Connections connectionClient = Nearby.Connections;
                connectionClient.stopDiscovery(manager.apiClient);
            }
            manager.retryCount++;
            // The count reaches 1 to 4 with a retry posted after each failure. The fifth failure
            // makes it 5 > 4, so the manager returns to idle, forgets the server and resets the
            // count for the next scan.
            if (manager.retryCount > 4) {
                Main3Activity.playErrorSound();
                Main3Activity.showSnackbarAndOk("Remote Link scan complete, LapTrax server not found", false);
                manager.setState(RemoteLinkManager.ConnectionState.state_idle);
                RemoteLinkManager.remoteEndpointId = null;
                manager.retryCount = 0;
            } else {
                Main3Activity.mainHandler.postDelayed(new ReconnectRunnable(this), 1000);
            }
        }
    }
}
