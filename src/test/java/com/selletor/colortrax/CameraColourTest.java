package com.selletor.colortrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Camera-colour mode, driven from the started app with NV21 preview frames made here and handed
 * to the camera's preview callback (a 640x480 luma plane, then one chroma pair per 2x2 block).
 * The app's classes are instrumented so that the frame times they take (System.currentTimeMillis)
 * follow the test's clock, as wait(ms) moves it.
 */
@Config(instrumentedPackages = "com.selletor.colortrax")
public class CameraColourTest extends AppTest {

    static final int W = 640, H = 480;

    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Starts the app; the frames it hands to its executor are analysed at once. */
    void launch() {
        start();
        AppGlobals.executor = com.google.common.util.concurrent.MoreExecutors.newDirectExecutorService();
    }

    /** Starts the app in camera-colour mode at the given location name. */
    void startColour(String location) {
        launch();
        chooseMode(R.id.button_mode_colortrax);
        setLocation(location);
    }

    /** The system creates the camera view's surface once the view is shown. */
    static void surfaceReady() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(Main3Activity.cameraView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, W, H);
        idle();
    }

    /** A frame of the given luma, grey but for a size x size pixel block of chroma pair (a, b) at (x0, y0). */
    static byte[] frame(int luma, int a, int b, int x0, int y0, int size) {
        byte[] f = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(f, 0, W * H, (byte) luma);
        java.util.Arrays.fill(f, W * H, f.length, (byte) 128);
        for (int y = y0 / 2; y < (y0 + size) / 2; y++)
            for (int x = x0 & ~1; x < x0 + size; x += 2) {
                f[W * H + y * W + x] = (byte) a;
                f[W * H + y * W + x + 1] = (byte) b;
            }
        return f;
    }

    static void feed(byte[] frame) {
        shadowOf(AppGlobals.camera).invokePreviewCallback(frame);
        idle();
    }

    static void accept() {
        Main3Activity.acceptButton.performClick();
        idle();
    }

    @Test
    public void newLocationSetsWhiteBalanceThenExposureAndOpensTheCamera() {
        startColour("Garage");
        assertEquals(Main3Activity.AppState.state_set_white_balance, Main3Activity.appState);
        assertNotNull(AppGlobals.camera);
        assertEquals(View.VISIBLE, Main3Activity.cameraView.getVisibility());

        ListView modes = ((AlertDialog) dialog()).getListView();
        String first = modes.getAdapter().getItem(0).toString();
        shadowOf(modes).performItemClick(0);
        idle();
        assertEquals(Main3Activity.AppState.state_set_exposure, Main3Activity.appState);
        assertEquals(first, RoomDB.findLocation("Garage", "circuit").whiteBalance);

        surfaceReady();
        assertTrue(shadowOf(AppGlobals.camera).isPreviewing());
        assertEquals(8, shadowOf(AppGlobals.camera).getAddedCallbackBuffers().size());

        accept();
        assertEquals(Main3Activity.AppState.state_registerBackground, Main3Activity.appState);
        assertTrue(RaceDialog.racersDialog.isShowing());
        feed(GREY);
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);

        // the chrono's camera-view toggle shows the set-up buttons; reset exposure takes the background anew
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_NEUTRAL);
        View toggle = activity.findViewById(R.id.button_toggle_gui);
        toggle.performClick();
        toggle.performClick();
        View reset = activity.findViewById(R.id.button_reset_exposure);
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_set_fov).getVisibility());
        reset.performClick();
        wait(2000);
        assertEquals(Main3Activity.AppState.state_registerBackground, Main3Activity.appState);
    }

    // racers' chroma pairs (first byte, second byte) and a grey track
    static final int[] RED = {200, 60}, BLUE = {60, 200}, NEAR_GREY = {140, 128};
    static final byte[] GREY = frame(100, 128, 128, 0, 0, 0);

    static byte[] with(int[] colour) {
        return frame(100, colour[0], colour[1], 280, 200, 80);
    }

    /** A location that already has racers of these colours, named Red, Blue and Near in turn. */
    static void colourTrack(String name, int[]... colours) {
        Location location = new Location(name, "auto", "circuit", true);
        location.id = location.save();
        String[] names = {"Red", "Blue", "Near"};
        for (int i = 0; i < colours.length; i++) {
            new Racer(names[i], "0" + (i + 1), 0xFF000000 | (i + 1), (byte) colours[i][1], (byte) colours[i][0], location.id).register();
        }
    }

    /** Starts at an existing location with racers, registers the grey background and puts the first count racers in the race. */
    Racer startRace(int count, int[]... colours) {
        launch();
        colourTrack("Oval", colours);
        chooseMode(R.id.button_mode_colortrax);
        setLocation("Oval");
        surfaceReady();
        accept();
        feed(GREY);
        for (int i = 0; i < count; i++) pickRacer(i, i + FIRST_RACER_POSITION);
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_POSITIVE);
        return AppGlobals.currentRace.racers.values().iterator().next();
    }

    static final int LOCK_OUT = (int) Main3Activity.minLapMillis + 100;

    static android.widget.EditText editText(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    static String lastToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    static void longPressChrono() {
        Main3Activity.controllers.chronoFragment.chronoTime.performLongClick();
        idle();
    }

    /** The colour passes through the frame: in for inMs, then gone for outMs. */
    static void pass(int[] colour, int inMs, int outMs) {
        feed(with(colour));
        wait(inMs);
        feed(with(colour));
        wait(outMs);
        feed(GREY);
    }

    /** Lets a racer seen in the last frame leave and its lock-out run out. */
    static void clear() {
        feed(GREY);
        wait(150);
        feed(GREY);
        wait(LOCK_OUT);
    }

    @Test
    public void backgroundRemovesRacersWhoseColourIsInItAndShowsTheRacersAgain() {
        launch();
        colourTrack("Oval", RED, BLUE, NEAR_GREY);
        chooseMode(R.id.button_mode_colortrax);
        setLocation("Oval");
        // an existing location goes straight to the exposure lock
        assertEquals(Main3Activity.AppState.state_set_exposure, Main3Activity.appState);
        surfaceReady();
        accept();
        for (int i = 0; i < 3; i++) pickRacer(i, i + FIRST_RACER_POSITION);
        assertEquals(3, AppGlobals.currentRace.racers.size());
        android.app.Dialog shown = RaceDialog.racersDialog;

        // the track behind holds grey and red; "Near" is one step from grey
        feed(with(RED));
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);
        assertEquals(1, AppGlobals.currentRace.racers.size());
        assertEquals("Blue", AppGlobals.currentRace.racers.values().iterator().next().name);
        assertTrue(RaceDialog.racersDialog != shown && RaceDialog.racersDialog.isShowing());
        assertTrue(lastToast(), lastToast().endsWith("removed from race, color in background"));
    }

    @Test
    public void pickingANewRacersColourRegistersItAfterThreePasses() {
        startColour("Pit");
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);
        idle();
        surfaceReady();
        accept();
        feed(GREY);
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Main3Activity.AppState.state_selectcolor, Main3Activity.appState);

        // a bright red 40x40 patch under the target, within the 64x64 block around it
        feed(frame(200, 200, 60, 300, 220, 40));
        int expected = android.graphics.Color.rgb(255, 171, 79);
        assertEquals(expected, ((android.graphics.drawable.ColorDrawable) Main3Activity.swatchView.getBackground()).getColor());
        assertTrue(Main3Activity.selectedRacer.quantizedColors.contains(new java.util.AbstractMap.SimpleEntry<>((50 << 8) | 15, 1600)));
        accept();
        assertEquals(Main3Activity.AppState.state_verifycolor, Main3Activity.appState);
        assertEquals((byte) 200, Main3Activity.selectedRacer.groupIndex);
        assertEquals((byte) 60, Main3Activity.selectedRacer.pitIndex);

        android.widget.TextView top = activity.findViewById(R.id.top_message);
        for (int n = 1; n <= 3; n++) {
            pass(RED, 100, 150);
            if (n < 3) assertTrue(top.getText().toString(), top.getText().toString().endsWith(n + "/3"));
            wait(LOCK_OUT);
        }
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);
        Racer stored = RoomDB.findLocation("Pit", "circuit").racers.values().iterator().next();
        assertEquals("Racer1", stored.name);
        assertEquals((byte) 200, stored.groupIndex);
        assertEquals((byte) 60, stored.pitIndex);
        assertEquals(expected, stored.color);
        assertTrue(RaceDialog.racersDialog.isShowing());
    }

    @Test
    public void aPassOfTheRacersColourRecordsALapButNotAgainWithinTheLockOut() {
        Racer red = startRace(2, RED, BLUE);
        longPressChrono();
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
        pass(RED, 200, 150);
        assertEquals(1, red.laps.size());
        // back within minLapMillis of leaving: no lap
        wait(500);
        pass(RED, 200, 150);
        assertEquals(1, red.laps.size());
        wait(LOCK_OUT);
        pass(RED, 200, 150);
        assertEquals(2, red.laps.size());
        // the other racer's colour and the background record nothing for it
        wait(LOCK_OUT);
        pass(BLUE, 200, 150);
        feed(GREY);
        wait(500);
        feed(GREY);
        assertEquals(2, red.laps.size());
        assertEquals(3, AppGlobals.currentRace.laps.size());
    }

    @Test
    public void aRacerLeavesOnlyAfter100MsWithoutItsColour() {
        Racer red = startRace(1, RED);
        longPressChrono();
        feed(with(RED));
        wait(60);
        feed(GREY);
        assertEquals(0, red.laps.size());
        feed(with(RED));
        wait(100);
        feed(GREY);
        assertEquals(0, red.laps.size());
        wait(1);
        feed(GREY);
        assertEquals(1, red.laps.size());
    }

    @Test
    public void raceWideChangesRecordLapsInDetectionMode1() {
        Racer red = startRace(2, RED, BLUE);
        Main3Activity.detectionMode = 1;
        try {
            longPressChrono();
            feed(GREY);
            pass(RED, 200, 150);
            wait(200);
            assertEquals(1, red.laps.size());
            wait(500);
            pass(RED, 200, 150);
            wait(200);
            assertEquals(1, red.laps.size());
            // gone for less than 100 ms is still in the frame
            wait(LOCK_OUT);
            feed(with(RED));
            wait(50);
            feed(GREY);
            wait(20);
            feed(with(RED));
            wait(200);
            feed(GREY);
            wait(200);
            assertEquals(2, red.laps.size());
            pass(BLUE, 200, 150);
            wait(200);
            assertEquals(2, red.laps.size());
        } finally {
            Main3Activity.detectionMode = 0;
        }
    }

    @Test
    public void clusterLevelsNeedEverLargerBlocksOfTheColour() throws Exception {
        Racer red = startRace(1, RED);
        int[][] cases = {
                // level, block side in pixels, seen
                {1, 4, 1}, {2, 4, 0}, {2, 6, 1}, {3, 6, 0}, {3, 8, 1}};
        try {
            for (int[] c : cases) {
                Main3Activity.colorClusterLevel = c[0];
                clear();
                feed(frame(100, RED[0], RED[1], 320, 240, c[1]));
                assertEquals("level " + c[0] + " block " + c[1], c[2] == 1, red.running.get());
            }
            // single scattered pairs count only without a cluster check: five in mode 0
            byte[] dots = frame(100, 128, 128, 0, 0, 0);
            for (int k = 0; k < 5; k++) { dots[W * H + (40 + 20 * k) * W + 100] = (byte) RED[0]; dots[W * H + (40 + 20 * k) * W + 101] = (byte) RED[1]; }
            Main3Activity.colorClusterLevel = 1;
            clear();
            feed(dots);
            assertFalse(red.running.get());
            Main3Activity.colorClusterLevel = 0;
            feed(dots);
            assertTrue(red.running.get());

            // the colour along the last chroma rows: level 3 reads within the frame and hands it back
            Main3Activity.colorClusterLevel = 3;
            clear();
            byte[] edge = frame(100, 128, 128, 0, 0, 0);
            for (int p = W * H + (H / 2 - 3) * W - 2; p < edge.length; p += 2) { edge[p] = (byte) RED[0]; edge[p + 1] = (byte) RED[1]; }
            AppGlobals.executor = java.util.concurrent.Executors.newSingleThreadExecutor();
            int buffers = shadowOf(AppGlobals.camera).getAddedCallbackBuffers().size();
            shadowOf(AppGlobals.camera).invokePreviewCallback(edge);
            AppGlobals.executor.submit(() -> { }).get();
            assertEquals(buffers + 1, shadowOf(AppGlobals.camera).getAddedCallbackBuffers().size());
        } finally {
            Main3Activity.colorClusterLevel = 1;
        }
    }

    @Test
    public void preRaceShowsEachRacerReadyThenCountsDown() {
        startRace(2, RED, BLUE);
        ((android.widget.Spinner) activity.findViewById(R.id.raceoptions_countdown_length)).setSelection(6);
        idle();
        Main3Activity.controllers.chronoFragment.chronoTime.performClick();
        idle();
        assertEquals(Main3Activity.AppState.state_pre_race, Main3Activity.appState);
        feed(with(RED));
        assertEquals("Red ready ... ", lastToast());
        assertEquals(Main3Activity.AppState.state_pre_race, Main3Activity.appState);
        feed(with(BLUE));
        assertEquals("Blue ready ... ", lastToast());
        assertEquals(Main3Activity.AppState.state_countdown, Main3Activity.appState);
    }

    @Test
    public void fieldOfViewDistanceGivesEachLapASpeedOnTheTicker() {
        Racer red = startRace(1, RED);
        AppGlobals.isUsCountry = false;
        View toggle = activity.findViewById(R.id.button_toggle_gui);
        toggle.performClick();
        toggle.performClick();
        idle();
        View fov = activity.findViewById(R.id.button_set_fov);
        fov.performClick();
        idle();
        AlertDialog distance = (AlertDialog) dialog();
        android.widget.EditText input = editText(distance.getWindow().getDecorView());
        input.setText("10");
        button(distance, AlertDialog.BUTTON_POSITIVE);
        assertEquals(10.0, AppGlobals.currentLocation.distance, 0.001);

        longPressChrono();
        pass(RED, 400, 150);
        wait(LOCK_OUT);
        pass(RED, 400, 150);
        Lap lap = red.laps.get(1);
        // 10 m in about 0.45 s: from entry to 100 ms before the frame that found it gone
        assertEquals(80.0, lap.speed, 4);
        assertTrue(Main3Activity.ticker.getText().toString(), Main3Activity.ticker.getText().toString().contains("kph"));
        // where the country is the US the ticker shows mph
        AppGlobals.isUsCountry = true;
        Main3Activity.ticker.updateTicker(null);
        assertTrue(Main3Activity.ticker.getText().toString().contains(String.format("%02.1f mph", lap.speed * 0.621371)));
    }
}
