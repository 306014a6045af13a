/*
 * Links the started app with a second RemoteLinkManager created in the same process and checks
 * what the receiving side does. The tests cover enabling the link behind location permission,
 * advertising and discovery with their 30 s scan limit, and dropped connections. They also cover
 * the line-up sent on connect and on OK, the text commands of the form "NAME::argument" with a
 * timestamp, packet payload filtering and per-racer audio muting. Sends run on
 * AppGlobals.executor, so flush() waits for that executor and then idles the looper before
 * anything is asserted. Every manager a test creates goes into links, and @After disconnects all
 * of them together with the app's own.
 */
package com.selletor.colortrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selletor.colortrax.RemoteLinkManager.ConnectionMode;
import com.selletor.colortrax.RemoteLinkManager.ConnectionState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The remote link between two phones. The started app is one phone; a second RemoteLinkManager
 * in the same process is the other, linked through the in-process Nearby stand-in. Both phones
 * share the app's static race, so each test checks what only the receiving side does.
 */
public class RemoteLinkTest extends AppTest {
    /**
     * Fully opaque pure green is the broadcast button's tint once a link is connected. Yellow
     * means enabled but not connected, and 0 means disabled.
     */
    private static final int CONNECTED = Color.argb(255, 0, 255, 0);
    private final List<RemoteLinkManager> links = new ArrayList<>();

    /** The stand-in's registry outlives a test: every manager leaves it. */
    @After
    public void unlink() {
        // Main3Activity.controllers is static and stays null when no test has started the
        // activity, so the app's own manager is only added when it is set.
        if (Main3Activity.controllers != null) links.add(Main3Activity.controllers.remoteLink);
        for (RemoteLinkManager link : links) link.disconnect();
        idle();
    }

    private static void grant() {
        // Both location permissions are granted, because without them a long press only asks for
        // location instead of enabling the link.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static ChronoFragment chrono() {
        return Main3Activity.controllers.chronoFragment;
    }

    private static RemoteLinkManager appLink() {
        return Main3Activity.controllers.remoteLink;
    }

    private static void longPress(View view) {
        view.performLongClick();
        idle();
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    private static String snackbarText() {
        return ((TextView) Main3Activity.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** Sends made on the link's executor have reached the other side. */
    private static void flush() throws Exception {
        // An empty task finishes only after every task submitted before it. With the single-thread
        // executor installed by the tests, that means after every earlier send.
        AppGlobals.executor.submit(() -> { }).get();
        idle();
    }

    /** The other phone, with its link enabled. */
    private RemoteLinkManager otherPhone(ConnectionMode mode) {
        RemoteLinkManager link = new RemoteLinkManager(activity);
        // The mode must be set before connect() so the manager enables itself as the intended
        // side.
        link.mode = mode;
        links.add(link);
        link.connect();
        idle();
        return link;
    }

    /** The app as server in manual mode with two racers, enabled and advertising by its button. */
    private RemoteLinkManager startServer() {
        grant();
        startManual(2);
        // The long press enables the link, and the following tap starts advertising for 30 s.
        longPress(chrono().broadcastButton);
        tap(chrono().broadcastButton);
        return appLink();
    }

    private RemoteLinkManager scanningClient() {
        RemoteLinkManager client = otherPhone(ConnectionMode.mode_client);
        client.startDiscovery(activity);
        idle();
        return client;
    }

    /**
     * The app in remote-link mode (a client), linked by its button to a server phone whose race
     * has two racers and seven laps.
     */
    private RemoteLinkManager startClient() {
        grant();
        start();
        // A single-thread executor keeps sends in order and lets flush() wait for them.
        AppGlobals.executor = Executors.newSingleThreadExecutor();
        chooseMode(R.id.button_mode_remote);
        RemoteLinkManager server = otherPhone(ConnectionMode.mode_server);
        // The racers go into the shared static race that the server phone reads when it builds its
        // line-up. The race gets two racers and seven laps.
        AppGlobals.currentRace.addRacer(new Racer("Ann", "A1", Color.RED, (byte) 0, (byte) 0, -1L));
        AppGlobals.currentRace.addRacer(new Racer("Bob", "B2", Color.BLUE, (byte) 0, (byte) 0, -1L));
        AppGlobals.currentRace.maxLaps = 7;
        server.startAdvertising(activity);
        idle();
        // The client's own button starts discovery. The server is already advertising, so the two
        // are connected by the time idle() returns.
        tap(chrono().broadcastButton);
        assertTrue(appLink().isRemoteControlled());
        return server;
    }

    private static Racer racer(int index) {
        // The index follows the racers map's iteration order, which these tests take to be the
        // order in which the racers were added.
        return (Racer) AppGlobals.currentRace.racers.values().toArray()[index];
    }

    // ---------------------------------------------------------------- 1. enable

    @Test
    public void longPressAsksForLocationThenEnablesAndDisablesTheLink() {
        startManual(2);
        longPress(chrono().broadcastButton);
        Dialog prompt = dialog();
        assertEquals("Activate Remote Link", ((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        button(prompt, AlertDialog.BUTTON_POSITIVE);
        // The positive button asks for location with request code 98, the same code passed back in
        // the next test. Without the grant the link stays off.
        assertEquals(98, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(appLink().apiClient.isConnected());

        grant();
        longPress(chrono().broadcastButton);
        assertTrue(appLink().apiClient.isConnected());
        assertEquals("Remote Link enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.YELLOW, chrono().broadcastButton.tintColor);

        longPress(chrono().broadcastButton);
        assertFalse(appLink().apiClient.isConnected());
        assertEquals("Remote Link disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, chrono().broadcastButton.tintColor);
    }

    @Test
    public void remoteLinkModeEnablesAClientOnceLocationIsGranted() {
        start();
        chooseMode(R.id.button_mode_remote);
        assertFalse(appLink().apiClient.isConnected());
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        grant();
        // The permission result is delivered by hand, since only this callback goes on to enable
        // the link as a client.
        activity.onRequestPermissionsResult(98, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(ConnectionMode.mode_client, appLink().mode);
        assertTrue(appLink().apiClient.isConnected());
    }

    // ---------------------------------------------------------------- 2. advertise and discover

    @Test
    public void advertisingServerIsFoundAndBothConnect() {
        RemoteLinkManager server = startServer();
        assertEquals(ConnectionState.state_advertising, server.state);
        // Advertising announces its 30-second scan window in a toast.
        assertEquals("scanning for Remote Link clients 30 seconds ...", ShadowToast.getTextOfLatestToast());

        RemoteLinkManager client = scanningClient();
        assertTrue(ShadowToast.showedToast("LapTrax server found, connecting ..."));
        assertTrue(ShadowToast.showedToast("remote link connected"));
        assertTrue(ShadowToast.showedToast("LapTrax server connected"));
        assertEquals(ConnectionState.state_connected, server.state);
        assertEquals(ConnectionState.state_connected, client.state);
        assertEquals(CONNECTED, chrono().broadcastButton.tintColor);
    }

    @Test
    public void scanWithNobodyThereEndsWithItsMessage() {
        RemoteLinkManager server = startServer();
        // While advertising, a tap cancels the scan, leaving the link enabled (yellow) but idle.
        tap(chrono().broadcastButton); // a second tap cancels the scan
        assertEquals("scan cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectionState.state_idle, server.state);
        assertEquals(Color.YELLOW, chrono().broadcastButton.tintColor);
        tap(chrono().broadcastButton);
        // At 29 s the server is still advertising. At 30 s the scan has ended and a snackbar
        // reports that no clients were found.
        wait(29000);
        assertEquals(ConnectionState.state_advertising, server.state);
        wait(1000);
        assertEquals(ConnectionState.state_idle, server.state);
        assertEquals("Remote Link scan complete, no clients found", snackbarText());

        RemoteLinkManager client = scanningClient();
        assertEquals(ConnectionState.state_discovery, client.state);
        // A client's discovery has the same 30 s limit, after which it goes idle with its own
        // snackbar message.
        wait(30000);
        assertEquals(ConnectionState.state_idle, client.state);
        assertEquals("scan complete, no servers found", snackbarText());
    }

    @Test
    public void lostConnectionMakesTheClientReconnectUpToItsRetryLimit() {
        RemoteLinkManager server = startServer();
        RemoteLinkManager client = scanningClient();
        // a new scan drops the server's clients; the client comes back by itself
        tap(chrono().broadcastButton);
        assertEquals(ConnectionState.state_connected, client.state);
        assertEquals(ConnectionState.state_connected, server.state);

        longPress(chrono().broadcastButton); // the server's link is disabled
        // Disabling the server's link moves the client to state_reconnecting. It is still retrying
        // at 3.5 s and has given up by 4.5 s.
        assertEquals(ConnectionState.state_reconnecting, client.state);
        wait(3500);
        assertEquals(ConnectionState.state_reconnecting, client.state);
        wait(1000);
        assertEquals(ConnectionState.state_idle, client.state);
        assertEquals("Remote Link scan complete, LapTrax server not found", snackbarText());
    }

    // ---------------------------------------------------------------- 3. line-up

    @Test
    public void lineUpReachesTheClientOnConnectionAndOnOk() {
        grant();
        start();
        chooseMode(R.id.button_mode_manual);
        setLocation("manual-race");
        pickRacer(0, FIRST_RACER_POSITION);
        pickRacer(1, FIRST_RACER_POSITION + 1);
        AppGlobals.currentRace.maxLaps = 7;
        longPress(chrono().broadcastButton);
        tap(chrono().broadcastButton);
        Race serverRace = AppGlobals.currentRace;
        Location serverLocation = AppGlobals.currentLocation;

        scanningClient();
        // Receiving the line-up replaces the shared race with a new object and switches the
        // location to the quick-race location. It copies the lap count and the racer keys.
        assertNotSame(serverRace, AppGlobals.currentRace);
        assertSame(AppGlobals.quickRaceLocation, AppGlobals.currentLocation);
        assertEquals(7, AppGlobals.currentRace.maxLaps);
        assertEquals(serverRace.racers.keySet(), AppGlobals.currentRace.racers.keySet());
        assertEquals("2 racers selected for race", ShadowToast.getTextOfLatestToast());

        AppGlobals.currentLocation = serverLocation; // the server phone's own, which the client's packet replaced here
        pickRacer(2, FIRST_RACER_POSITION + 2);
        serverRace = AppGlobals.currentRace;
        // Confirming the racers dialog sends the three-racer line-up, which again replaces the
        // race on the receiving side.
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_POSITIVE);
        assertNotSame(serverRace, AppGlobals.currentRace);
        assertEquals(3, AppGlobals.currentRace.racers.size());
        assertTrue(ShadowToast.showedToast("3 racers selected for race"));
    }

    // ---------------------------------------------------------------- 4. race commands

    @Test
    public void raceCommandsReachTheClient() throws Exception {
        RemoteLinkManager server = startClient();
        assertEquals("2 racers selected for race", ShadowToast.getTextOfLatestToast());

        // While remote controlled, a chrono tap does not start a countdown, so the state stays
        // idle.
        tap(chrono().chronoTime); // remote controlled: no start of its own
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);

        Dialog linkDialog = dialog();
        // The countdown packet only shows a toast with the local countdown length. The dialog that
        // is open stays the same one.
        server.sendCountdownPacket();
        idle();
        assertEquals("countdown started, " + RaceOptionsFragment.countdownLength + " seconds", ShadowToast.getTextOfLatestToast());
        assertSame(linkDialog, dialog()); // the remote-link dialog opens at the line-up only
        server.sendEventAll(RemoteLinkManager.RaceEventType.countdown_cancelled, null, 0L);
        flush();
        assertEquals("countdown cancelled", ShadowToast.getTextOfLatestToast());

        server.sendCommandAll("RACE-NUMLAPS::9", 0L);
        flush();
        assertEquals(9, AppGlobals.currentRace.maxLaps);

        long start = System.currentTimeMillis();
        // The race start time is taken from the packet's timestamp, not from when the packet
        // arrives.
        server.sendCommandAll("RACE-START", start);
        flush();
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
        assertEquals(start, AppGlobals.currentRace.startTime);
        assertTrue(chrono().chronoRunning);

        Racer ann = racer(0);
        // ADD-LAP names the racer by label. Its timestamp, 5000 ms after the start, becomes Ann's
        // last lap time and puts her one lap ahead of Bob.
        server.sendCommandAll("ADD-LAP::" + ann.label, start + 5000);
        flush();
        assertEquals(5000, ann.lastLapTime);
        assertEquals(1, ann.lapNumber - racer(1).lapNumber);

        server.sendCommandAll("SAY::Ann leads", 0L);
        flush();
        assertEquals("Ann leads", ShadowToast.getTextOfLatestToast());

        // RACE-STOP carries the text for the stopped display along with its timestamp.
        server.sendCommandAll("RACE-STOP::00:09.00", start + 9000);
        flush();
        assertEquals(Main3Activity.AppState.state_paused, Main3Activity.appState);
        assertFalse(chrono().chronoRunning);
        assertEquals("00:09.00", chrono().chronoTime.getText().toString());
    }

    @Test
    public void aClientsStartLightsWaitForTheServersStart() throws Exception {
        RemoteLinkManager server = startClient();
        int races = AppGlobals.database.getRaceDao().findSince(0).size();
        // GATELIGHTS-START begins a countdown on the client that does not start the race, even 6 s
        // later. Only RACE-START starts it and stores one new race row.
        server.sendCommandAll("GATELIGHTS-START", System.currentTimeMillis());
        flush();
        wait(6000);
        assertEquals(Main3Activity.AppState.state_countdown, Main3Activity.appState);
        assertFalse(chrono().chronoRunning);

        server.sendCommandAll("RACE-START", System.currentTimeMillis());
        flush();
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
        assertEquals(races + 1, AppGlobals.database.getRaceDao().findSince(0).size());
    }

    @Test
    public void unknownCommandsAndRacersAreIgnored() throws Exception {
        RemoteLinkManager server = startClient();
        long start = System.currentTimeMillis();
        server.sendCommandAll("RACE-START", start);
        flush();
        Race race = AppGlobals.currentRace;
        int laps = race.laps.size();

        // A label that matches no racer adds no lap, and an unrecognised command leaves the race
        // and the running state as they were.
        server.sendCommandAll("ADD-LAP::nobody", start + 5000);
        server.sendCommandAll("RACE-PAUSE::now", start + 6000);
        flush();
        assertEquals(laps, race.laps.size());
        assertSame(race, AppGlobals.currentRace);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
    }

    @Test
    public void aPacketHoldingAnyOtherClassIsDropped() throws Exception {
        RemoteLinkManager server = startClient();
        String lapText = chrono().lapText.getText().toString();
        // A payload of a type the receiver does not accept (here a Date) is dropped. A String with
        // the same event type updates the lap text.
        server.sendEventAll(RemoteLinkManager.RaceEventType.update_laptext, new java.util.Date(0), 0L);
        flush();
        assertEquals(lapText, chrono().lapText.getText().toString());
        server.sendEventAll(RemoteLinkManager.RaceEventType.update_laptext, "LAP 3/7", 0L);
        flush();
        assertEquals("LAP 3/7", chrono().lapText.getText().toString());
    }

    @Test
    public void aServerThatBecomesAClientSendsNothing() throws Exception {
        startServer();
        AppGlobals.executor = Executors.newSingleThreadExecutor();
        scanningClient();
        // Choosing remote-link mode turns the former server into a client, so its own sends reach
        // no toast on this phone.
        Main3Activity.controllers.raceDialog.showModeSelectDialog();
        chooseMode(R.id.button_mode_remote);
        assertEquals(ConnectionMode.mode_client, appLink().mode);

        appLink().sendCommandAll("SAY::from the old server", 0L);
        flush();
        assertFalse(ShadowToast.showedToast("from the old server"));
    }

    // ---------------------------------------------------------------- 5. remote-link dialog

    @Test
    public void remoteLinkDialogTogglesEachRacersAudio() throws Exception {
        RemoteLinkManager server = startClient();
        Dialog linkDialog = dialog();
        assertEquals(racer(0).label.toString(), ((TextView) linkDialog.findViewById(R.id.dialog_remotelink_racer1)).getText().toString());
        assertEquals(racer(1).label.toString(), ((TextView) linkDialog.findViewById(R.id.dialog_remotelink_racer2)).getText().toString());
        // The dialog has three racer rows, and any row without a racer stays blank.
        assertEquals("", ((TextView) linkDialog.findViewById(R.id.dialog_remotelink_racer3)).getText().toString());

        View audio2 = linkDialog.findViewById(R.id.dialog_remotelink_audio2);
        tap(audio2);
        // Muting dims the audio toggle to 0.33, sets the racer's lapOpen flag and adds the label
        // to mutedRacerLabels. A second tap reverses all three.
        assertEquals(0.33f, audio2.getAlpha(), 0.001f);
        assertTrue(racer(1).lapOpen);
        assertEquals(List.of(racer(1).label.toString()), appLink().mutedRacerLabels);
        tap(audio2);
        assertEquals(1.0f, audio2.getAlpha(), 0.001f);
        assertFalse(racer(1).lapOpen);
        assertTrue(appLink().mutedRacerLabels.isEmpty());
        // Tapping the third toggle, whose row has no racer, changes nothing.
        tap(linkDialog.findViewById(R.id.dialog_remotelink_audio3)); // no third racer
        assertTrue(appLink().mutedRacerLabels.isEmpty());

        // a marked racer stays marked in the next line-up from the server
        tap(audio2);
        // A new line-up from the server keeps the mute mark on racer 2, keyed by label, even
        // though the racers are rebuilt from the packet.
        server.sendPacketAll(server.buildRacePacket());
        idle();
        assertFalse(racer(0).lapOpen);
        assertTrue(racer(1).lapOpen);
    }

    @Test
    public void aRacerWhoseAudioIsOffIsNotAnnouncedOnThisPhone() throws Exception {
        // The speech engine is installed before the app starts, so AppGlobals.tts is created
        // against it.
        installSpeechEngine();
        RemoteLinkManager server = startClient();
        shadowOf(AppGlobals.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        View audio2 = dialog().findViewById(R.id.dialog_remotelink_audio2);
        tap(audio2);
        long start = System.currentTimeMillis();
        server.sendCommandAll("RACE-START", start);
        server.sendCommandAll("ADD-LAP::" + racer(1).label, start + 5000);
        server.sendCommandAll("ADD-LAP::" + racer(0).label, start + 6000);
        flush();
        // Bob was muted when his lap arrived, so only Ann's lap is spoken. After he is unmuted,
        // his next lap is announced.
        String spoken = shadowOf(AppGlobals.tts).getSpokenTextList().toString();
        assertTrue(spoken, spoken.contains("Ann"));
        assertFalse(spoken, spoken.contains("Bob"));

        tap(audio2);
        server.sendCommandAll("ADD-LAP::" + racer(1).label, start + 11000);
        flush();
        assertTrue(shadowOf(AppGlobals.tts).getLastSpokenText().startsWith("Bob"));
    }
}
