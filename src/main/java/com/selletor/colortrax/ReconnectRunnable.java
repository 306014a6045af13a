/*
 * Retries a connection: when run, it asks the callback's manager to request a connection again to
 * the callback's endpoint.
 */
package com.selletor.colortrax;

class ReconnectRunnable implements Runnable {
    final RequestConnectionCallback callback;

    ReconnectRunnable(RequestConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.manager.requestConnection(callback.endpointId);
    }
}
