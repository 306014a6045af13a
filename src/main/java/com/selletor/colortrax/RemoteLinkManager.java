/*
 * Runs a Nearby Connections link between devices in one of two roles. As server it advertises,
 * accepts every client that connects and pushes race setups, commands and events to all of them.
 * As client it discovers, connects to the first server it finds and applies what arrives. The API
 * client must be connected through connect() before either scan can start. Outgoing packets are
 * Java-serialized Packet objects; incoming bytes go through processPacket, which reads them
 * against a class list and dispatches by packet type. The state field drives the broadcast
 * button's tint and blinking through setState, and timeouts posted on the main handler end each
 * successful scan.
 */
package com.selletor.colortrax;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.*;

import org.apache.commons.lang3.SerializationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as its own API client's connection and failure listener, and receives the startDiscovery
 * result as a ResultCallback<Status>; the advertising result uses a separate anonymous callback.
 */
public class RemoteLinkManager
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {
    /**
     * Built in the constructor and passed to every Nearby call; startDiscovery and
     * startAdvertising return early until it is connected.
     */
    public GoogleApiClient apiClient;

    /**
     * The same strategy goes into both the discovery and the advertising options, so both roles
     * scan with one setting.
     */
    private final Strategy strategy;

    public enum ConnectionMode {
        mode_server, mode_client
    }
    public enum ConnectionState {
        state_idle, state_discovery, state_advertising, state_connecting, state_reconnecting, state_connected
    }
    /**
     * Meant to change through setState so the button stays in step, though setState's refresh
     * branch also writes it directly; RequestConnectionCallback reads and sets it too.
     */
    public ConnectionState state;
    /**
     * Starts as server; startDiscovery switches it to client and startAdvertising back to server.
     * Most callbacks branch on it, and every send method does nothing outside server mode.
     */
    public ConnectionMode mode;
    /**
     * Both are posted on Main3Activity.mainHandler and removed by the matching stop paths, so a
     * stale timer does not end or report on a later scan.
     */
    private Runnable advertisingTimeout, discoveryTimeout;
    /**
     * Labels compared in applyRacePacket; racers whose label appears here get lapOpen set each
     * time a race setup is applied.
     */
    final List<String> mutedRacerLabels;

    private Animation blinkAnimation;
    /**
     * Static and overwritten by each construction; supplies the API builder and the service id
     * (the package name).
     */
    private static Context appContext;

    private final PayloadCallback payloadCallback;

    private final ConnectionLifecycleCallback connectionLifecycleCallback;

    private final EndpointDiscoveryCallback endpointDiscoveryCallback;

    /**
     * Server-side list of accepted clients. It is copy-on-write so executor tasks can hand it to
     * sendPayload while lifecycle callbacks add or remove entries.
     */
    private final List<String> connectedEndpoints;
    /**
     * Client-side id of the server endpoint. setState's refresh reads it to decide on green; it is
     * cleared in onConnected, in disconnect and when retries give up.
     */
    static String remoteEndpointId;
    /**
     * Failed connection attempts counted by RequestConnectionCallback; reset to zero by
     * startDiscovery and after the retries give up.
     */
    int retryCount;

    /**
     * Wire format of every message. type picks the handler in processPacket, eventType matters
     * only for newPacket, timestamp carries the sender's time used for race start, stop and laps,
     * and payload depends on type: RacePacketData, command bytes or an event object.
     */
    public static class Packet implements Serializable {
        PacketType type;
        long timestamp;
        RaceEventType eventType;
        Object payload;
    }

    /**
     * racePacket and a newPacket with race_packet both apply a race setup; only the newPacket path
     * also opens the remote link dialog.
     */
    public enum PacketType {
        racePacket, commandPacket, countdownPacket, newPacket
    }

    /** Reads a payload back only as the classes that a packet is sent with. */
    private static class PacketInputStream extends ObjectInputStream {
        /**
         * Matched exactly against each class descriptor name in the stream. java.lang.Enum is
         * listed because an enum's descriptor is followed by its superclass descriptor; array
         * names are the JVM forms such as "[B". Strings are read without resolving a class, so
         * they pass without an entry.
         */
        private static final List<String> PACKET_CLASSES = Arrays.asList(Packet.class.getName(),
                PacketType.class.getName(), RaceEventType.class.getName(), RacePacketData.class.getName(),
                Enum.class.getName(), byte[].class.getName(), int[].class.getName(), String[].class.getName());

        PacketInputStream(byte[] data) throws IOException {
            super(new ByteArrayInputStream(data));
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!PACKET_CLASSES.contains(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "not a packet class");
            }
            // initialize=false loads the class without running its static initializers, using this
            // class's loader so app classes resolve.
            return Class.forName(desc.getName(), false, RemoteLinkManager.class.getClassLoader());
        }
    }

    /**
     * Four racer slots held in parallel arrays: index i across all arrays describes one racer, and
     * a null name marks an empty slot that the receiver skips.
     */
    static class RacePacketData implements Serializable {
        /**
         * Holds the race's maxLaps: buildRacePacket writes it and applyRacePacket writes it back
         * into maxLaps.
         */
        int raceMode;
        final String[] racerNames;
        final int[] racerNumbers;
        final String[] racerTags;
        final byte[] racerFlagsA;
        final byte[] racerFlagsB;
        final int countdownSeconds;
        final String displayText;

        /**
         * Captures the sender's countdown length and gate-lights direction at construction, so a
         * packet carries the values from the moment it was built, not from when it is sent.
         */
        RacePacketData() {
            racerNames = new String[4];
            racerNumbers = new int[4];
            racerTags = new String[4];
            racerFlagsA = new byte[4];
            racerFlagsB = new byte[4];
            countdownSeconds = RaceOptionsFragment.countdownLength;
            displayText = Main3Activity.controllers.raceOptionsFragment.gateLightsDirection;
        }
    }

    public enum RaceEventType {
        countdown_cancelled, race_packet, update_laptext, start_racer
    }

    /**
     * Only builds the callbacks, API client, timeouts and animation; nothing connects until
     * connect() is called. The manager starts idle in server mode.
     */
    public RemoteLinkManager(Context context) {
        strategy = Strategy.P2P_STAR;
        connectedEndpoints = new CopyOnWriteArrayList<>();
        mutedRacerLabels = new ArrayList<>(4);
        state = ConnectionState.state_idle;
        mode = ConnectionMode.mode_server;
        appContext = context;

        payloadCallback = new PayloadCallback() {
            @Override
            public void onPayloadReceived(String endpointId, Payload payload) {
                // Every received payload goes straight to processPacket; the sending endpoint's id
                // is not used.
                processPacket(payload);
            }

            @Override
            public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
                // transfer updates are not tracked
            }
        };

        connectionLifecycleCallback = new ConnectionLifecycleCallback() {
            @Override
            public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
                AppGlobals.logDebug(":::Nearby20", "onConnectionInitiated: " + endpointId);

                // For a client a connection is now under way, so discovery stops; stopDiscovery
                // also cancels the pending discovery timeout.
                if (mode == ConnectionMode.mode_client) {
                    stopDiscovery();
                }

                if (mode == ConnectionMode.mode_server) {
                    AppGlobals.logDebug(":::Nearby20", "incoming connection, extending discovery");
                    // Removing before reposting keeps one pending timeout, and advertising now
                    // ends 20 s after the latest incoming connection. Example: a client arriving
                    // 25 s into the scan moves the end from 30 s to 45 s.
                    Main3Activity.mainHandler.removeCallbacks(advertisingTimeout);
                    Main3Activity.mainHandler.postDelayed(advertisingTimeout, 20 * 1000);
                }

                setState(ConnectionState.state_connecting);
                Connections connectionClient = Nearby.Connections;
                // Every initiated connection is accepted without inspecting connectionInfo;
                // payloads from it then reach payloadCallback.
                connectionClient.acceptConnection(apiClient, endpointId, payloadCallback);
            }

            @Override
            public void onConnectionResult(String endpointId, ConnectionResolution result) {
                // Code 0 is the success the log names STATUS_OK and 8004 the rejection it names;
                // any other code falls through with no action, leaving the state at connecting.
                switch (result.getStatus().getStatusCode()) {
                    case 0: {
                        AppGlobals.logDebug(":::Nearby20", "onConnectionResult: STATUS_OK");
                        if (mode == ConnectionMode.mode_server) {
                            setState(ConnectionState.state_connected);
                            // The contains check stops a repeated success for the same endpoint
                            // from adding a duplicate or resending the setup. A new client gets
                            // the current race setup as its first packet, sent to that endpoint
                            // only.
                            if (!connectedEndpoints.contains(endpointId)) {
                                Main3Activity.showMessage("remote link connected");
                                connectedEndpoints.add(endpointId);
                                sendPacket(endpointId, buildRacePacket());
                            }
                        }
                        if (mode == ConnectionMode.mode_client) {
                            // Storing the server id lets setState's refresh show green and gives
                            // the disconnect path an endpoint to reconnect to.
                            remoteEndpointId = endpointId;
                            playRemoteLinkSound();
                            Main3Activity.showMessage("LapTrax server connected");
                            stopDiscovery();
                            setState(ConnectionState.state_connected);
                        }
                        break;
                    }
                    case 8004: {
                        Main3Activity.playErrorSound();
                        AppGlobals.logDebug(":::Nearby20", "onConnectionResult: STATUS_CONNECTION_REJECTED");
                        break;
                    }
                }
            }

            @Override
            public void onDisconnected(String endpointId) {
                AppGlobals.logDebug(":::Nearby20", "onDisconnected()");
                // A server drops to idle only once its last client is gone; with others still
                // attached the state stays connected.
                if (mode == ConnectionMode.mode_server) {
                    if (connectedEndpoints.contains(endpointId)) {
                        connectedEndpoints.remove(endpointId);
                    }
                    if (connectedEndpoints.size() == 0) {
                        setState(ConnectionState.state_idle);
                    }
                }
                if (mode == ConnectionMode.mode_client) {
                    // A client retries the same endpoint at once; failures of that request go
                    // through RequestConnectionCallback, which retries up to five times.
                    remoteEndpointId = endpointId;
                    setState(ConnectionState.state_reconnecting);
                    requestConnection(remoteEndpointId);
                }
            }
        };

        endpointDiscoveryCallback = new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                playRemoteLinkSound();
                Main3Activity.showMessage("LapTrax server found, connecting ...");
                // Discovery stops before the request, so only the first server found is used and
                // later endpoints are not reported.
                stopDiscovery();
                setState(ConnectionState.state_connecting);
                requestConnection(endpointId);
            }

            @Override
            public void onEndpointLost(String endpointId) {
                playRemoteLinkSound();
                Main3Activity.playErrorSound();
                Main3Activity.showSnackbarAndOk("Server disconnected: " + endpointId, false);
                // Only the endpoint list changes here; the state and remoteEndpointId are left as
                // they are.
                if (connectedEndpoints.contains(endpointId)) {
                    connectedEndpoints.remove(endpointId);
                }
            }
        };
        // Registers this object for connected, suspended and failed events; build() does not
        // connect.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(appContext);
        builder.addApi(Nearby.CONNECTIONS_API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();

        // Posted 30 s after discovery starts. It stops discovery either way and reports that no
        // server was found only when no connection was made by then.
        discoveryTimeout = new Runnable() {
            @Override
            public void run() {
                if (state != ConnectionState.state_connected) {
                    Main3Activity.playErrorSound();
                    Main3Activity.showSnackbarAndOk("scan complete, no servers found", false);
                }
                stopDiscovery();
            }
        };
        // Posted 30 s after advertising starts and pushed back by each incoming connection. When
        // it fires it stops advertising, warns only if no client joined, and keeps the connected
        // state if one did.
        advertisingTimeout = new Runnable() {
            @Override
            public void run() {
                AppGlobals.logDebug(":::Nearby20", "stopAdvertising");
                if (connectedEndpoints.size() == 0) {
                    Main3Activity.playErrorSound();
                    Main3Activity.showSnackbarAndOk("Remote Link scan complete, no clients found", false);
                }
                if (null == apiClient) {
                    return;
                }
                Nearby.Connections.stopAdvertising(apiClient);
                Main3Activity.controllers.chronoFragment.broadcastButton.clearAnimation();
                if (state != ConnectionState.state_connected) {
                    setState(ConnectionState.state_idle);
                }
            }
        };
        // One animation instance is shared by every blinking state; callers set its duration
        // before each start, 1500 ms while a scan initializes and 500 ms for active states.
        blinkAnimation = new AlphaAnimation(0.5f, 1.0f); // fade from half to full alpha
        blinkAnimation.setDuration(500);                 // duration - half a second
        blinkAnimation.setStartOffset(20);               // start animation after 20 ms
        blinkAnimation.setRepeatMode(Animation.REVERSE); // do the reverse
        blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation
        blinkAnimation.setFillAfter(false);              // Finish with normal alpha
    }

    /**
     * Clears the blink whatever the state, but stops advertising only when the client is connected
     * and the state is advertising.
     */
    private void stopAdvertising() {
        Main3Activity.controllers.chronoFragment.broadcastButton.clearAnimation();
        if (null == apiClient) { // nothing to stop
            return;
        }
        if (!apiClient.isConnected()) {
            return; // nothing to stop
        }
        if (state == ConnectionState.state_advertising) {
            Nearby.Connections.stopAdvertising(apiClient);
            Main3Activity.mainHandler.removeCallbacks(advertisingTimeout);
            // A null state asks setState to recompute the look. With no clients and no server id,
            // the advertising state is not connected, so it falls through to setState(state_idle).
            setState(null);
        }
    }

    /**
     * Called from several callbacks even when discovery has already stopped. Only the discovery
     * state moves to idle, so calls made while connecting or connected keep their state.
     * Exceptions are reported with an error sound instead of being thrown to the caller.
     */
    private void stopDiscovery() {
        AppGlobals.logDebug(":::Nearby20", "stopDiscovery()");
        try {
            if (null == apiClient) {
                return;
            }
            if (!apiClient.isConnected()) {
                return; // nothing to stop
            }

            Nearby.Connections.stopDiscovery(apiClient);
            // Without this removal the pending timeout would still fire later and could report
            // that no server was found.
            Main3Activity.mainHandler.removeCallbacks(discoveryTimeout);
            Main3Activity.controllers.chronoFragment.broadcastButton.clearAnimation();
            if (state == ConnectionState.state_discovery) {
                setState(ConnectionState.state_idle);
            }
        } catch (Exception e) {
            AppGlobals.reportException(e);
            Main3Activity.playErrorSound();
        }
    }

    /**
     * Used for the first attempt and for every retry. The request's status goes to a new
     * RequestConnectionCallback that remembers the endpoint for a retry, while later lifecycle
     * events reach connectionLifecycleCallback.
     */
    void requestConnection(String endpointId) {
        AppGlobals.logDebug(":::Nearby20", "requestConnection()");
        // Keeping state_reconnecting lets the retry path hold its state across each new attempt.
        if (state != ConnectionState.state_reconnecting) {
            setState(ConnectionState.state_connecting);
        }
        {
            Connections connectionClient = Nearby.Connections;
            RequestConnectionCallback callback = new RequestConnectionCallback(this, endpointId);
            connectionClient.requestConnection(
                    apiClient, "laptrax-client", endpointId, connectionLifecycleCallback).setResultCallback(callback);
        }
    }

    private void playRemoteLinkSound() {
        Main3Activity.playSound(Main3Activity.Sound.sound_remotelink);
    }

    /**
     * The API client is ready, so the button turns yellow; clearing the server id stops setState's
     * refresh from showing green for an earlier session.
     */
    @Override
    public void onConnected(Bundle bundle) {
        AppGlobals.logDebug(":::Nearby20", "googleAPI onConnected()");
        remoteEndpointId = null;
        Main3Activity.controllers.chronoFragment.broadcastButton.setColorFilter(Color.YELLOW);
        Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = Color.YELLOW;
        Main3Activity.controllers.chronoFragment.broadcastButton.setAlpha(1.0f);
        playRemoteLinkSound();
        Main3Activity.showMessage("Remote Link enabled");
    }

    public boolean isRemoteControlled() {
        // True only for a client that currently holds a connection to a server.
        return (mode == ConnectionMode.mode_client) && (state == ConnectionState.state_connected);
    }

    /**
     * Returns whether the manager was in client mode; the switch itself is left to
     * chronoFragment.checkMode(null).
     */
    public boolean leaveClientMode() {
        if (mode == ConnectionMode.mode_client) {
            Main3Activity.controllers.chronoFragment.checkMode(null);
            return true;
        }
        return false;
    }

    /**
     * Only clears the tint; the state, endpoints and server id are left unchanged.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Main3Activity.controllers.chronoFragment.broadcastButton.setColorFilter(0);
        Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = 0;
        AppGlobals.logDebug(":::Nearby20", "onConnectionSuspended()");
    }

    /**
     * Applies the racer setup, then takes the sender's countdown length and gate-lights direction,
     * which applyRacePacket does not touch. The start message appears only for a positive length.
     */
    private void processCountdownPacket(Packet packet){
        AppGlobals.logDebug(":::Nearby20", "processCountdownPacket()");

        applyRacePacket((RacePacketData)packet.payload);

        RaceOptionsFragment.countdownLength = ((RacePacketData)packet.payload).countdownSeconds;
        Main3Activity.controllers.raceOptionsFragment.gateLightsDirection = ((RacePacketData)packet.payload).displayText;

        if(RaceOptionsFragment.countdownLength > 0) {
            Main3Activity.showMessage("!countdown started, " + RaceOptionsFragment.countdownLength + " seconds");
        }
    }

    private void processNewPacket(Packet packet) {
        AppGlobals.logDebug(":::Nearby20", "processNewPacket(): " + packet.eventType);
        // The payload must match the event: RacePacketData for race_packet, nothing for
        // countdown_cancelled, a racers-map key for start_racer and a String for update_laptext.
        switch (packet.eventType) {
            case race_packet: {
                AppGlobals.logDebug(":::Nearby20", "PacketType.racePacket");
                // Same setup path as a plain racePacket, plus the dialog opened below.
                applyRacePacket((RacePacketData) packet.payload);
                Main3Activity.showAndSay(AppGlobals.currentRace.racers.size() + " racers selected for race");
                Main3Activity.controllers.chronoFragment.clearMarkers();
                // the connected client picks the racers whose audio it plays
                Main3Activity.controllers.raceDialog.showRemoteLinkDialog(Main3Activity.activity);
                break;
            }
            case countdown_cancelled: {
                Main3Activity.playErrorSound();
                Main3Activity.showMessage("countdown cancelled");
                // Only the app state and a message change; the race itself is not reset.
                Main3Activity.appState = Main3Activity.AppState.state_idle;
                break;
            }
            case start_racer: {
                // The payload is used as the key into the racers map, and the racer starts at the
                // sender's timestamp.
                Main3Activity.controllers.chronoFragment.startManualRacer(AppGlobals.currentRace.racers.get(packet.payload), packet.timestamp);
                break;
            }
            case update_laptext: {
                Main3Activity.controllers.chronoFragment.updateLapLabel((String) packet.payload);
                break;
            }
        }
    }

    /**
     * Toggles discovery: a call made while discovering cancels the scan and returns.
     */
    public void startDiscovery(Context context) {
        AppGlobals.logDebug(":::Nearby20", "startDiscovery()");
        if (Main3Activity.snackbar != null) {
            Main3Activity.snackbar.dismiss();
            Main3Activity.snackbar.dismiss();
        }

        if (state == ConnectionState.state_discovery) {
            stopDiscovery();
            playRemoteLinkSound();
            Main3Activity.showMessage("scan cancelled");
            return;
        }

        // The slow 1500 ms blink marks initialization until the discovery result arrives and
        // setState switches to the 500 ms blink.
        blinkAnimation.setDuration(1500);
        Main3Activity.controllers.chronoFragment.broadcastButton.startAnimation(blinkAnimation);
        Main3Activity.showMessage("scan initializing, please wait ...");

        // A connected client starts no new scan; disconnecting is left to a long click.
        if (state == ConnectionState.state_connected) {
            Main3Activity.playErrorSound();
            Main3Activity.showMessage("long-click to disconnect");
            return;
        }

        // A fresh scan gets the full five connection attempts.
        retryCount = 0;
        // When the API client is not ready, the method returns without a message.
        if ((null == apiClient) || (!apiClient.isConnected())) {
            return;
        }
        // Client mode is set only once the scan is actually going to be requested.
        mode = ConnectionMode.mode_client;

        Connections connectionClient = Nearby.Connections;
        // The package name serves as the service id, the same one the advertiser uses, so devices
        // find each other only when running the same package. The start result goes to this
        // object's onResult.
        connectionClient.startDiscovery(
                apiClient,
                appContext.getPackageName(),
                endpointDiscoveryCallback,
                new DiscoveryOptions(strategy)).setResultCallback(this);
    }

    /**
     * The payload bytes are decoded with the platform default charset, as sendCommandAll encodes
     * them, and split on "::"; field 0 names the command and the rest are its arguments. Example:
     * "ADD-RACER::A1::Ace::-65536" becomes ["ADD-RACER","A1","Ace","-65536"], gives commandId 4
     * and calls addRemoteRacer("A1","Ace",-65536).
     */
    private void processCommandPacket(Packet packet){
        AppGlobals.logDebug(":::Nearby20", "processCommandPacket(): " + packet.payload.toString());
        String[] cmd = new String((byte[]) packet.payload, Charset.defaultCharset()).split("::");

        AppGlobals.logDebug(":::Nearby20", "cmd[0]: " + cmd[0]);

        int commandId = 0;
        // Maps the command name to a number, which the second switch turns into an action; unknown
        // names become -1 and reach the ignored default.
        switch (cmd[0]) {
            case "SAY": {
                commandId = 0;
                break;
            }
            case "RACE-START": {
                commandId = 1;
                break;
            }
            case "RACE-STOP": {
                commandId = 2;
                break;
            }
            case "PLAY-BEEP": {
                commandId = 3;
                break;
            }
            case "ADD-RACER": {
                commandId = 4;
                break;
            }
            case "GATELIGHTS-START": {
                commandId = 5;
                break;
            }
            case "RACE-RESET": {
                commandId = 6;
                break;
            }
            case "ADD-LAP": {
                commandId = 7;
                break;
            }
            case "START-COUNTDOWN": {
                commandId = 8;
                break;
            }
            case "RACE-NUMLAPS": {
                commandId = 9;
                break;
            }
            default:
                commandId = -1;
                break;
        }

        switch (commandId) {
            case 0: {
                // SAY shows its first argument as a message.
                Main3Activity.showMessage(cmd[1]);
                break;
            }
            case 1: {
                processRemoteRaceStart(packet);
                break;
            }
            case 2: {
                // The sender's timestamp becomes the stop time.
                stopRace(packet.timestamp);
                break;
            }
            case 3: {
                Main3Activity.playBeep();
                break;
            }
            case 4: {
                // The arguments are callsign, nick and color, with the color parsed as an integer.
                addRemoteRacer(cmd[1], cmd[2], Integer.valueOf(cmd[3]));
                break;
            }
            case 5: {
                // The app state is set to countdown before the lights start;
                // processRemoteRaceStart checks it, so a RACE-START arriving during the countdown
                // does not start the race locally.
                Main3Activity.appState = Main3Activity.AppState.state_countdown;
                Main3Activity.startGatelights();
                break;
            }
            case 6: {
                AppGlobals.finishRace();
                Main3Activity.resetRace();
                break;
            }
            case 7: {
                AppGlobals.logDebug(":::Nearby20", "ADD-LAP: " + cmd[1] + " : " + packet.timestamp);
                // cmd[1] is the racer's key in the racers map, and the lap is recorded at the
                // sender's timestamp.
                Racer addRacer = AppGlobals.currentRace.racers.get(cmd[1]);
                Main3Activity.doManualLap(packet.timestamp, addRacer);
                Main3Activity.ticker.updateTicker(null);
                break;
            }
            case 8: {
                // Resets the local race and locates the gate-light views; the countdown itself
                // starts through a GATELIGHTS-START command.
                Main3Activity.stopAndResetRace();
                Main3Activity.findGatelightViews();
                Main3Activity.showMessage("!countdown started");
                break;
            }
            case 9: {
                // Example: "RACE-NUMLAPS::10" sets maxLaps to 10, and the lap label is refreshed
                // to match.
                AppGlobals.currentRace.maxLaps = Integer.parseInt(cmd[1]);
                Main3Activity.controllers.chronoFragment.updateLapLabel(null);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppGlobals.logDebug(":::Nearby20", "onConnectionFailed()");
        Main3Activity.playErrorSound();
        Main3Activity.controllers.chronoFragment.broadcastButton.setColorFilter(0);
        Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = 0;
        Main3Activity.controllers.chronoFragment.broadcastButton.clearAnimation();

        switch (connectionResult.getErrorCode()) {
            case 2: { // service version update required
                Main3Activity.showSnackbarAndOk("ERROR: Google Play Services update required", Main3Activity.runMode == Main3Activity.RunMode.mode_remotelink);
                break;
            }
            case 9:
            case 16: { // service invalid or API unavailable
                Main3Activity.showSnackbarAndOk("ERROR: Google Play Store or Play Services missing.", Main3Activity.runMode == Main3Activity.RunMode.mode_remotelink);
                break;
            }
            default: {
                Main3Activity.showSnackbarAndOk("Google Play Services ERROR: " + connectionResult.getErrorCode() + " : " +
                        connectionResult.getErrorMessage(), Main3Activity.runMode == Main3Activity.RunMode.mode_remotelink);
                break;
            }
        }
    }

    /**
     * Reuses the race setup but retypes it so the receiver routes it to processCountdownPacket,
     * which also reads the countdown length and direction captured when the packet was built. Sent
     * synchronously, and only in server mode.
     */
    public void sendCountdownPacket() {
        AppGlobals.logDebug(":::Nearby20", "sendCountdownPacket()");
        Packet countdownPacket = buildRacePacket();
        countdownPacket.type = PacketType.countdownPacket;
        sendPacketAll(countdownPacket);
    }

    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            setState(ConnectionState.state_discovery);
            playRemoteLinkSound();
            Main3Activity.showMessage("scanning for LapTrax server ...");
            AppGlobals.logDebug(":::Nearby20", "startDiscovery: success");
            Main3Activity.mainHandler.postDelayed(discoveryTimeout, 30 * 1000);
        } else {
            // Any failure returns to idle; known codes get a specific message and other codes show
            // the code with the status message.
            setState(ConnectionState.state_idle);
            String errorMessage = "";
            switch (status.getStatusCode()) {
                case 8007:
                    errorMessage = "ERROR: cannot start Remote Link scan, cannot start bluetooth";
                    break;
                case 8025:
                case 8034:
                    errorMessage = "ERROR: cannot start scan, please enable Location service or permission";
                    break;
                default:
                    errorMessage = "ERROR: - ConnectionsStatusCode: " + status.getStatusCode() + " : " + status.getStatusMessage();
                    break;
            }
            Main3Activity.playErrorSound();
            Main3Activity.showSnackbarAndOk(errorMessage, false);
        }
    }

    /**
     * The local race is reset first. If a countdown is running (set by GATELIGHTS-START), nothing
     * more happens; otherwise the race start uses the sender's timestamp while the chronometer
     * starts from the local clock.
     */
    private void processRemoteRaceStart(Packet packet){
        AppGlobals.logDebug(":::Nearby20", "RemoteRaceStart()");

        Main3Activity.stopAndResetRace();
        if (Main3Activity.appState != Main3Activity.AppState.state_countdown) {
            Main3Activity.changeState(Main3Activity.AppState.state_running);
            Main3Activity.controllers.chronoFragment.updateLapLabel(null);
            AppGlobals.currentRace.startRace(packet.timestamp);
            Main3Activity.controllers.chronoFragment.startChrono(System.currentTimeMillis());
            Main3Activity.playSound(Main3Activity.Sound.sound_startrace);
        }
    }

    /**
     * Copies the current race into the packet slots in the racers map's iteration order: color
     * goes into racerNumbers and pitIndex and groupIndex into the two flag arrays. Unfilled slots
     * keep null names, so the receiver skips them. The newPacket/race_packet type makes the
     * receiver open the remote link dialog.
     */
    public Packet buildRacePacket() {
        RacePacketData racePacketData = new RacePacketData();
        racePacketData.raceMode = AppGlobals.currentRace.maxLaps;
        String locationName = AppGlobals.currentLocation.name;
        Main3Activity.RunMode currentMode = Main3Activity.runMode;
        int slotIndex = 0;
        for (Racer racer : AppGlobals.currentRace.racers.values()) {
            racePacketData.racerNames[slotIndex] = racer.name;
            racePacketData.racerTags[slotIndex] = racer.code;
            racePacketData.racerNumbers[slotIndex] = racer.color;
            racePacketData.racerFlagsA[slotIndex] = racer.pitIndex;
            racePacketData.racerFlagsB[slotIndex] = racer.groupIndex;
            slotIndex++;
        }
        Packet racePacket = new Packet();
        racePacket.type = PacketType.newPacket;
        racePacket.eventType = RaceEventType.race_packet;
        racePacket.payload = racePacketData;
        return racePacket;
    }

    /**
     * Has two modes: null recomputes the button's look from the current links, and a non-null
     * value performs a transition to that state.
     */
    void setState(ConnectionState newState) {
        if (newState == null) { // -> refresh
            // The refresh rebuilds the tint from scratch: none, yellow if the API client is
            // connected, green if any link exists. Green also promotes the state to connected
            // unless it is connecting or reconnecting, by a direct write with no further UI
            // change. Then connecting and reconnecting blink, and any other state that is not
            // connected falls through to setState(state_idle).
            Main3Activity.controllers.chronoFragment.broadcastButton.setColorFilter(0);
            Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = 0;
            Main3Activity.controllers.chronoFragment.broadcastButton.clearAnimation();
            if (apiClient != null && apiClient.isConnected()) {
                Main3Activity.controllers.chronoFragment.broadcastButton.setColorFilter(Color.YELLOW);
                Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = Color.YELLOW;
            }
            if (remoteEndpointId != null || connectedEndpoints.size() > 0) {
                int connectedColor = Color.GREEN;
                Main3Activity.controllers.chronoFragment.broadcastButton.setColorFilter(connectedColor);
                Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = connectedColor;
                if (state != ConnectionState.state_connecting) {
                    if (state != ConnectionState.state_reconnecting) {
                        state = ConnectionState.state_connected;
                    }
                }
            }
            if ((state == ConnectionState.state_connecting) || (state == ConnectionState.state_reconnecting)) {
                blinkAnimation.setDuration(500);
                Main3Activity.controllers.chronoFragment.broadcastButton.startAnimation(blinkAnimation);
            } else if (state != ConnectionState.state_connected) setState(ConnectionState.state_idle);
            return;
        }

        // Setting the same state again does nothing, so repeated calls do not restart the blink.
        if (newState == state)
            return;

        // The tint is built in layers: none, yellow when the API client is connected, green for
        // connected. It is applied once, just before the state is written.
        Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = 0;
        if ((apiClient != null) && (apiClient.isConnected())) {
            Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = Color.YELLOW;
        }
        if (newState == ConnectionState.state_connected) {
            int connectedColor = Color.GREEN;
            Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = connectedColor;
            // A connected client stops blinking; a connected server keeps any blink running, since
            // advertising may still be active until its timeout.
            if (mode == ConnectionMode.mode_client) {
                Main3Activity.controllers.chronoFragment.broadcastButton.clearAnimation();
            }
        } else if (newState == ConnectionState.state_idle) {
            Main3Activity.controllers.chronoFragment.broadcastButton.clearAnimation();
        } else if (
               (newState == ConnectionState.state_connecting)
            || (newState == ConnectionState.state_reconnecting)
            || (newState == ConnectionState.state_advertising)
            || (newState == ConnectionState.state_discovery)) {
            Main3Activity.controllers.chronoFragment.broadcastButton.clearAnimation();
            blinkAnimation.setDuration(500);
            Main3Activity.controllers.chronoFragment.broadcastButton.startAnimation(blinkAnimation);
        }
        Main3Activity.controllers.chronoFragment.broadcastButton.setColorFilter(Main3Activity.controllers.chronoFragment.broadcastButton.tintColor);
        // The state is written last, after the UI reflects it.
        state = newState;
    }

    /**
     * Stops whatever the current state has running, tears down the API client, clears the endpoint
     * records and returns to idle. The state checks must run before setState(state_idle), because
     * they branch on the old state.
     */
    public void disconnect() {
        AppGlobals.logDebug(":::Nearby20", "disconnect()");
        if (state == ConnectionState.state_discovery) {
            Nearby.Connections.stopDiscovery(apiClient);
            Main3Activity.mainHandler.removeCallbacks(discoveryTimeout);
        }

        if (state == ConnectionState.state_advertising) {
            Nearby.Connections.stopAdvertising(apiClient);
            Main3Activity.mainHandler.removeCallbacks(advertisingTimeout);
        }

        if (state == ConnectionState.state_connected) {
            // Drops every endpoint, whether this side holds clients or a server.
            Nearby.Connections.stopAllEndpoints(apiClient);
        }

        if (apiClient.isConnected()) {
            playRemoteLinkSound();
            apiClient.disconnect();
            Main3Activity.showMessage("Remote Link disabled");
        }

        // Cleared even when the API client was not connected, so a later refresh does not show
        // green for old links.
        connectedEndpoints.clear();
        if (Main3Activity.controllers.chronoFragment.broadcastButton != null) {
            Main3Activity.controllers.chronoFragment.broadcastButton.setColorFilter(0);
            Main3Activity.controllers.chronoFragment.broadcastButton.tintColor = 0;
            Main3Activity.controllers.chronoFragment.broadcastButton.clearAnimation();
        }
        remoteEndpointId = null;
        setState(ConnectionState.state_idle);
    }

    /**
     * Toggles advertising; server mode is set first, even when the call only cancels a running
     * scan.
     */
    public void startAdvertising(Context context) {
        AppGlobals.logDebug(":::Nearby20", "startAdvertising()");
        mode = ConnectionMode.mode_server;
        if (Main3Activity.snackbar != null) {
            Main3Activity.snackbar.dismiss();
            Main3Activity.snackbar.dismiss();
        }
        if (state == ConnectionState.state_advertising) {
            stopAdvertising();
            playRemoteLinkSound();
            Main3Activity.showMessage("scan cancelled");
            return;
        }

        blinkAnimation.setDuration(1500);
        Main3Activity.controllers.chronoFragment.broadcastButton.startAnimation(blinkAnimation);
        Main3Activity.showMessage("scan initializing, please wait ...");
        if (! apiClient.isConnected()) {
            return;
        }
        // Advertising again while serving disconnects the current clients and goes idle before the
        // new scan starts.
        if ((mode == ConnectionMode.mode_server)
                && (state == ConnectionState.state_connected)) {
            Nearby.Connections.stopAllEndpoints(apiClient);
            setState(ConnectionState.state_idle);
        }

        Main3Activity.showMessage("starting scan");
        // The package name is the service id, matching the discoverer's. The lifecycle callback is
        // shared with the client role and branches on mode.
        Nearby.Connections.startAdvertising(apiClient,
                "laptrax-server",
                appContext.getPackageName(),
                connectionLifecycleCallback,
                new AdvertisingOptions(strategy)
        ).setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>() {
            @Override
            public void onResult(Connections.StartAdvertisingResult result) {
                if (result.getStatus().isSuccess()) {
                    AppGlobals.logDebug(":::Nearby20", "startAdvertising: success");
                    playRemoteLinkSound();
                    setState(ConnectionState.state_advertising);
                    Main3Activity.showMessage("scanning for Remote Link clients 30 seconds ...");
                    // The 30 s timeout can be pushed back by onConnectionInitiated.
                    Main3Activity.mainHandler.postDelayed(advertisingTimeout, 30 * 1000);
                } else {
                    String errorMessage = "";
                    switch (result.getStatus().getStatusCode()) {
                        case 8007:
                            errorMessage = "ERROR: cannot start Remote Link scan  - General Bluetooth Error";
                            break;
                        case 8025:
                            errorMessage = "ERROR: cannot start Remote Link scan  - enable Android Location or permission";
                            break;
                        case 8030:
                        case 8031:
                            errorMessage = "ERROR: cannot start Remote Link scan  - Bluetooth Permission Error";
                            break;
                        default:
                            errorMessage = "ERROR: cannot start Remote Link scan  - ConnectionsStatusCode(" + result.getStatus().getStatusCode() + ")";
                            break;
                    }
                    Main3Activity.playErrorSound();
                    Main3Activity.showSnackbarAndOk(errorMessage, false);
                    // A failed start leaves the manager idle.
                    setState(ConnectionState.state_idle);
                }
            }
        });
    }

    /**
     * Runs for each received payload. A null payload is ignored, and any exception while reading
     * it (stream error, class not in the list, wrong top-level type) is reported and the packet is
     * dropped.
     */
    private void processPacket(Payload payload) {
        AppGlobals.logDebug(":::Nearby20", "processPacket()");
        if (payload == null)
            return;

        byte[] data = payload.asBytes();
        Packet packet;
        try (ObjectInputStream in = new PacketInputStream(data)) {
            // The cast sits inside the try, so a stream whose top-level object is not a Packet is
            // also rejected here.
            packet = (Packet) in.readObject();
        } catch (Exception e) {
            AppGlobals.reportException(e);
            return;
        }

        // The type checks are independent, but a packet has one type, so at most one handler runs.
        if (packet.type == PacketType.racePacket) {
            AppGlobals.logDebug(":::Nearby20", "PacketType.racePacket");
            applyRacePacket((RacePacketData) packet.payload);
            Main3Activity.showAndSay(AppGlobals.currentRace.racers.size() + " racers selected for race");
            Main3Activity.controllers.chronoFragment.clearMarkers();
        }

        if (packet.type == PacketType.commandPacket) {
            processCommandPacket(packet);
        }

        if (packet.type == PacketType.countdownPacket) {
            processCountdownPacket(packet);
        }

        if (packet.type == PacketType.newPacket) {
            processNewPacket(packet);
        }
    }

    /**
     * Replaces the current race entirely: globals are reset, the quick-race location is used,
     * maxLaps comes from raceMode and each non-null slot is registered. If addRacer refuses a
     * slot, an error names its index and the remaining slots still load. Markers, race state and
     * ticker are then reset.
     */
    private void applyRacePacket(RacePacketData payload) {
        AppGlobals.logDebug(":::Nearby20", "processRacePacket()");
        AppGlobals.resetRace();
        AppGlobals.currentLocation = AppGlobals.quickRaceLocation;
        AppGlobals.currentRace = new Race();
        AppGlobals.currentRace.maxLaps = payload.raceMode;
        Main3Activity.controllers.chronoFragment.updateLapLabel(null);
        for (int i = 0; i < 4; i++) {
            if (payload.racerNames[i] != null) {
                AppGlobals.logDebug(":::Nearby20", "remote register: " + payload.racerNames[i]);
                if (!AppGlobals.currentRace.addRacer(
                        new Racer(payload.racerNames[i],
                                payload.racerTags[i],
                                payload.racerNumbers[i],
                                payload.racerFlagsA[i],
                                payload.racerFlagsB[i],
                                -1L))) {
                    Main3Activity.showError("ERROR: registering remote racer: " + i);
                }
            }
        }

        // reopen laps of racers already known locally
        for (Racer racer : AppGlobals.currentRace.racers.values()) {
            // Labels are compared as strings. The list lives on the manager, so a match keeps
            // applying to every later setup packet.
            if (mutedRacerLabels.contains(racer.label.toString())) {
                racer.lapOpen = true;
            }
        }

        Main3Activity.controllers.chronoFragment.clearMarkers();
        Main3Activity.stopAndResetRace();
        Main3Activity.ticker.updateTicker(null);
    }

    /**
     * Server only, and only with clients attached. Building, serializing and sending run on
     * AppGlobals.executor so the caller does not block. The API client is checked inside the task
     * because it can disconnect between queuing and running, and exceptions are reported. The
     * command text follows the "NAME::arg::arg" form that processCommandPacket splits.
     */
    public void sendCommandAll(final String command, final long timestamp) {
        if (mode != ConnectionMode.mode_server)
            return;
        AppGlobals.logDebug(":::Nearby20", "sendCommandAll: " + command);
        if (connectedEndpoints.size() <= 0)
            return;

        AppGlobals.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Packet commandPacket = new Packet();
                    commandPacket.type = PacketType.commandPacket;
                    commandPacket.timestamp = timestamp;
                    // The platform default charset matches the receiver's decoding in
                    // processCommandPacket.
                    commandPacket.payload = command.getBytes(Charset.defaultCharset());

                    if (null == apiClient) {
                        return;
                    }
                    if (!apiClient.isConnected()) {
                        return;
                    }
                    if (apiClient.isConnecting()) {
                        return;
                    }

                    Connections connectionClient = Nearby.Connections;
                    // One call sends to the whole list; being copy-on-write, the list is not
                    // disturbed by endpoints added or removed during the send.
                    connectionClient.sendPayload(apiClient, connectedEndpoints, Payload.fromBytes(SerializationUtils.serialize(commandPacket)));
                } catch (Exception e) {
                    AppGlobals.reportException(e);
                }
            }
        });
    }

    /**
     * Same path as sendCommandAll, but as a newPacket carrying the event type. The payload is
     * serialized as given; on the receiving side an object whose class is outside
     * PacketInputStream's list (strings aside) makes the whole packet fail to read.
     */
    public void sendEventAll(final RaceEventType eventType, final Object payload, final long timestamp) {
        if (mode != ConnectionMode.mode_server)
            return;
        AppGlobals.logDebug(":::Nearby20", "sendCommandAll: " + eventType);
        if (connectedEndpoints.size() <= 0)
            return;

        AppGlobals.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Packet eventPacket = new Packet();
                    eventPacket.type = PacketType.newPacket;
                    eventPacket.timestamp = timestamp;
                    eventPacket.eventType = eventType;
                    eventPacket.payload = payload;

                    if (null == apiClient) {
                        return;
                    }
                    if (!apiClient.isConnected()) {
                        return;
                    }
                    if (apiClient.isConnecting()) {
                        return;
                    }

                    Connections connectionClient = Nearby.Connections;
                    connectionClient.sendPayload(apiClient, connectedEndpoints, Payload.fromBytes(SerializationUtils.serialize(eventPacket)));
                } catch (Exception e) {
                    AppGlobals.reportException(e);
                }
            }
        });
    }

    /**
     * Sends synchronously on the calling thread, without the API client checks that the executor
     * variants make.
     */
    public void sendPacketAll(Packet packet) {
        AppGlobals.logDebug(":::Nearby20", "sendPacketAll()  size: " + connectedEndpoints.size());
        if (mode != ConnectionMode.mode_server) {
            return;
        }

        if (connectedEndpoints.size() > 0) {
            Connections connectionClient = Nearby.Connections;
            connectionClient.sendPayload(apiClient, connectedEndpoints, Payload.fromBytes(SerializationUtils.serialize(packet)));
        }
    }

    /**
     * The sender's timestamp becomes the stop time, and the display shows the time elapsed since
     * the local race start. Example: start 10000, stop 75000 gives formatTime(65000).
     */
    private void stopRace(long timestamp){
        AppGlobals.currentRace.stopTime = timestamp;
        Main3Activity.showMessage("!race stop");
        Main3Activity.controllers.chronoFragment.stopChrono(timestamp);
        Main3Activity.controllers.chronoFragment.chronoTime.setText(Main3Activity.formatTime(timestamp - AppGlobals.currentRace.startTime));
        Main3Activity.controllers.chronoFragment.updateLapLabel(null);
    }

    /**
     * Resets any running race first. The new racer gets -1 for both flags, the quick-race location
     * id, zeroed lap counters and a half-strength dim color.
     */
    private void addRemoteRacer(String callsign, String nick, Integer color) {
        AppGlobals.logDebug(":::Nearby20", "AddRemoteRacer()");
        Main3Activity.stopAndResetRace();
        Racer racer = new Racer(callsign, nick, color, (byte) -1, (byte) -1, AppGlobals.quickRaceLocation.id);
        racer.lapNumber = 0;
        racer.lastLapTime = 0;
        Main3Activity.contrastColor(racer.color);
        racer.dimColor = Main3Activity.dimColor(racer.color, 0.5f);
        AppGlobals.currentRace.addRacer(racer);
        Main3Activity.showMessage(callsign + " added to race");
        Main3Activity.controllers.chronoFragment.updateMarkers();
        Main3Activity.ticker.updateTicker(null);
    }

    /**
     * Starts the connection asynchronously; the outcome arrives in onConnected or
     * onConnectionFailed. Both scans need this first.
     */
    public void connect() {
        AppGlobals.logDebug(":::Nearby20", "connect()");
        apiClient.connect();
    }

    /**
     * Sends to a single endpoint, in server mode only; used to give a newly connected client the
     * race setup.
     */
    private void sendPacket(String endpointId, Packet packet) {
        AppGlobals.logDebug(":::Nearby20", "sendPacket()");
        if (mode != ConnectionMode.mode_server) {
            return;
        }
        Nearby.Connections.sendPayload(apiClient, endpointId, Payload.fromBytes(SerializationUtils.serialize(packet)));
    }
}
