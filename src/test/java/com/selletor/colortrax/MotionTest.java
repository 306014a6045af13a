/*
 * Drives the app's camera motion detector with hand-made luma frames and checks what each frame
 * leaves behind: the cell count on the chrono page's motion bar, the detection beep, the heat
 * image, the app state and the recorded laps. Each test starts the camera through startMotion and
 * then feeds frames one at a time. Frame analysis runs on the calling thread, so each feed returns
 * with its result already applied. Every test feeds STILL before the frame it judges, because a
 * frame is judged against the one before it. wait() moves the clock between frames where timing
 * matters.
 */
package com.selletor.colortrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.ToneGenerator;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Spinner;


import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import com.google.common.util.concurrent.MoreExecutors;

/**
 * Motion-detect mode at the seeded motion-race location with its racer in slot 1, with 640x480
 * NV21 frames made here fed to the camera view's preview callback. The app's classes are
 * instrumented so that their System.currentTimeMillis() reads the test's clock, which wait() moves.
 */
@Config(instrumentedPackages = "com.selletor.colortrax")
public class MotionTest extends AppTest {

    /**
     * Frame size in pixels and also the surface size emitted in startMotion; frame() splits it
     * into 64-pixel cells, ten across and eight down, with the last row only 32 pixels high.
     */
    static final int W = 640, H = 480;

    /** Starts motion mode at motion-race with its racer in slot 1; the camera preview runs. */
    protected void startMotion() {
        startMotionRace();
        // frames are analysed on the calling thread rather than on a pool thread
        AppGlobals.executor = MoreExecutors.newDirectExecutorService();
        // Emitting the surface change starts the camera view's preview, which feed() relies on to
        // reach a preview callback.
        shadowOf(Main3Activity.cameraView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, W, H);
        idle();
    }

    /**
     * A frame at grey level 10 in which the 64x64-pixel cells marked X (a row of the mask per row of
     * cells, a character per column) are at level 100.
     */
    static byte[] frame(String... mask) {
        // NV21 is a full-size luma plane followed by a half-size chroma plane, so 640*480*3/2 =
        // 460800 bytes. Only the first W*H luma bytes are written here, and the chroma bytes stay
        // 0.
        byte[] data = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            // y >> 6 is the cell row. Rows past the mask, such as row 7 (pixels 448-479), get an
            // empty row and so stay at level 10.
            String row = (y >> 6) < mask.length ? mask[y >> 6] : "";
            for (int x = 0; x < W; x++) {
                // Pixel (200, 70) lies in cell column 3 of cell row 1, so it is 100 when mask[1]
                // has an X at index 3. Any other character, or a row too short to reach that
                // index, leaves 10.
                data[y * W + x] = (byte) ((x >> 6) < row.length() && row.charAt(x >> 6) == 'X' ? 100 : 10);
            }
        }
        return data;
    }

    /**
     * Every luma byte is at 10; each test feeds this frame before the one it judges.
     */
    static final byte[] STILL = frame();
    /** Twelve cells with their right neighbour changed too (columns 0-3), and three without. */
    static final byte[] BLOCK = frame("XXXXX", "XXXXX", "XXXXX");

    static void feed(byte[] data) {
        // Hands the bytes to the preview callback as if the camera had delivered a frame. idle()
        // then runs work posted to the main looper, so UI updates are applied before the test
        // asserts.
        shadowOf(AppGlobals.camera).invokePreviewCallback(data);
        idle();
    }

    static View chrono(int id) {
        return Main3Activity.controllers.chronoFragment.getView().findViewById(id);
    }

    /**
     * Counts every DTMF 1 tone played so far. Tests take the count before a frame and compare it
     * after, so a rise of one means that frame was detected as motion.
     */
    static int detectionBeeps() {
        int n = 0;
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            if (tone.type() == ToneGenerator.TONE_DTMF_1) n++;
        }
        return n;
    }

    static int progress() {
        return Main3Activity.controllers.chronoFragment.motionProgress.getProgress();
    }

    /** The setup controls' motion button, shown after the camera view toggle. */
    void adjustMotion() {
        // One press of the toggle may not be enough to show the motion button, so the toggle is
        // pressed until the button is visible.
        while (chrono(R.id.button_motion_adjust).getVisibility() != View.VISIBLE) {
            chrono(R.id.button_toggle_gui).performClick();
            idle();
        }
        chrono(R.id.button_motion_adjust).performClick();
        idle();
    }

    @Test
    public void adjustMotionMarksChangedCellsAndBeeps() {
        startMotion();
        adjustMotion();
        assertEquals(Main3Activity.AppState.state_adjust_motion, Main3Activity.appState);
        assertEquals(View.VISIBLE, Main3Activity.motionImage.getVisibility());

        feed(STILL);
        int beeps = detectionBeeps();
        feed(BLOCK);

        // The heat image holds one pixel per cell. BLOCK's cells (0,0) and (3,2) are green,
        // counted with a changed right neighbour. Cell (4,1) is yellow, changed but with (5,1)
        // unchanged. Cell (0,3) is transparent, unchanged.
        Bitmap heat = ((BitmapDrawable) Main3Activity.motionImage.getDrawable()).getBitmap();
        assertEquals(Color.GREEN, heat.getPixel(0, 0));
        assertEquals(Color.GREEN, heat.getPixel(3, 2));
        assertEquals(Color.YELLOW, heat.getPixel(4, 1));
        assertEquals(Color.TRANSPARENT, heat.getPixel(0, 3));
        // The bar shows the counted cells: 4 counted columns by 3 rows = 12. This lies inside the
        // detection window, so exactly one beep is added.
        assertEquals(12, progress());
        assertEquals(beeps + 1, detectionBeeps());

        // a slight brightening of bright pixels is no motion
        feed(frame(120));
        feed(frame(136));
        // Only the step from 120 to 136 is judged; the jump from BLOCK to level 120 before it is
        // not checked.
        assertEquals(0, progress());
    }

    /** A frame all at the given grey level. */
    static byte[] frame(int level) {
        byte[] data = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(data, 0, W * H, (byte) level);
        return data;
    }

    /** Starts the race at once, as a long press on the chrono does. */
    static void startRace() {
        chrono(R.id.chronoTime).performLongClick();
        idle();
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
    }

    @Test
    public void motionEnteringThenStoppingRecordsALap() {
        startMotion();
        // Taken before the race starts, so the later asserts follow this same racer object.
        Racer racer = AppGlobals.motionDetector.racer;
        startRace();
        int laps = AppGlobals.currentRace.laps.size();

        feed(STILL);
        feed(BLOCK);
        // Motion entering sets the racer running and fills the bar to its maximum.
        assertTrue(racer.running.get());
        assertEquals(Main3Activity.controllers.chronoFragment.motionProgress.getMax(), progress());
        wait(60);
        // BLOCK again matches the frame before it, so this frame has no motion; 60 ms of stillness
        // does not yet end the passage.
        feed(BLOCK);
        assertEquals(laps, AppGlobals.currentRace.laps.size());
        wait(60);
        // A second still frame, 120 ms after the motion, ends the passage: the racer stops, one
        // lap is added for it and the bar empties.
        feed(BLOCK);

        assertFalse(racer.running.get());
        assertEquals(laps + 1, AppGlobals.currentRace.laps.size());
        assertEquals(racer, AppGlobals.currentRace.lastLapRacer);
        assertEquals(0, progress());
    }

    @Test
    public void falseStartDuringCountdownCancelsTheRace() {
        startMotion();
        // Turns false-start checking on; it is off by default.
        Main3Activity.controllers.raceOptionsFragment.getView().findViewById(R.id.raceoptions_false_start).performClick();
        idle();
        // A short click starts the countdown, unlike the long press in startRace, which starts the
        // race at once.
        chrono(R.id.chronoTime).performClick();
        idle();
        assertEquals(Main3Activity.AppState.state_countdown, Main3Activity.appState);

        feed(STILL);
        feed(BLOCK);

        assertEquals(Main3Activity.AppState.state_paused, Main3Activity.appState);
        assertEquals("false start - countdown cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, Main3Activity.controllers.chronoFragment.chronoTime.getCurrentTextColor());
        assertEquals(ToneGenerator.TONE_SUP_ERROR, ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
        // Twenty seconds later the race has not started by itself: the cancelled countdown stays
        // paused.
        wait(20000);
        assertEquals(Main3Activity.AppState.state_paused, Main3Activity.appState);
    }

    @Test
    public void leavingTheCameraForgetsThePreviousFrame() {
        startMotion();
        adjustMotion();
        feed(STILL);
        // Destroying and then re-creating the surface models leaving the camera and coming back;
        // the STILL frame fed before this must be dropped.
        for (SurfaceHolder.Callback callback : shadowOf(Main3Activity.cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(Main3Activity.cameraView.getHolder());
        }
        shadowOf(Main3Activity.cameraView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, W, H);
        idle();
        int beeps = detectionBeeps();
        // With no previous frame, BLOCK only becomes the reference: nothing is counted and no beep
        // plays.
        feed(BLOCK);
        assertEquals(0, progress());
        assertEquals(beeps, detectionBeeps());
        feed(STILL);
        // STILL now differs from BLOCK in the same 15 cells, 12 of them counted.
        assertEquals(12, progress());
    }

    @Test
    public void falseStartAfterRollingStartRacesAgain() {
        startMotion();
        View options = Main3Activity.controllers.raceOptionsFragment.getView();
        options.findViewById(R.id.raceoptions_false_start).performClick();
        ((Spinner) options.findViewById(R.id.raceoptions_countdown_length)).setSelection(6);
        idle();
        // Countdown position 6 is the rolling start, marked by countdownLength -1; a chrono click
        // then leaves the race waiting in pre_race.
        assertEquals(-1, RaceOptionsFragment.countdownLength);
        chrono(R.id.chronoTime).performClick();
        idle();
        assertEquals(Main3Activity.AppState.state_pre_race, Main3Activity.appState);
        feed(STILL);
        // Motion in pre_race starts the countdown of the rolling start.
        feed(BLOCK);
        assertEquals(Main3Activity.AppState.state_countdown, Main3Activity.appState);

        // STILL differs from BLOCK, so this is motion again, now during the countdown. It counts
        // as a false start, which cancels the countdown and goes back to pre_race to wait for a
        // new pass.
        feed(STILL);

        assertEquals("false start - countdown cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(Main3Activity.AppState.state_pre_race, Main3Activity.appState);
    }

    /** Motion is more than eight and fewer than 32 counted cells. */
    @Test
    public void motionNeedsACellCountInsideTheWindow() {
        startMotion();
        adjustMotion();
        feed(STILL);
        // Counted cells per frame: two rows of five give 4+4 = 8; three rows of four give 3*3 = 9;
        // six rows of six give 6*5 = 30, and the row of two adds 1 for 31; four rows of nine give
        // 4*8 = 32.
        byte[][] frames = {frame("XXXXX", "XXXXX"), frame("XXXX", "XXXX", "XXXX"),
                frame("XXXXXX", "XXXXXX", "XXXXXX", "XXXXXX", "XXXXXX", "XXXXXX", "XX"),
                frame("XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX")};
        int[] counts = {8, 9, 31, 32};
        // Counts 9 and 31 fall inside the window, and the ends 8 and 32 fall outside it.
        boolean[] motion = {false, true, true, false};
        for (int i = 0; i < frames.length; i++) {
            int beeps = detectionBeeps();
            feed(frames[i]);
            assertEquals(counts[i], progress());
            assertEquals("frame " + i, motion[i], detectionBeeps() > beeps);
            // Going back to STILL between frames makes each judged frame differ only from STILL.
            // The beep count is taken after this feed, so motion from the return to STILL is not
            // charged to the next frame.
            feed(STILL);
        }
    }

    /** A changed cell counts only when its right neighbour changed too; alone it is yellow. */
    @Test
    public void aChangedCellCountsOnlyWithItsRightNeighbour() {
        startMotion();
        adjustMotion();
        feed(STILL);
        int beeps = detectionBeeps();

        // Every changed cell, in columns 0, 2, 4, 6 and 8, has an unchanged right neighbour, so
        // across all seven rows none counts.
        feed(frame("X.X.X.X.X", "X.X.X.X.X", "X.X.X.X.X", "X.X.X.X.X", "X.X.X.X.X", "X.X.X.X.X", "X.X.X.X.X"));

        assertEquals(0, progress());
        assertEquals(beeps, detectionBeeps());
        Bitmap heat = ((BitmapDrawable) Main3Activity.motionImage.getDrawable()).getBitmap();
        // Cell (2,3) changed but its neighbour (3,3) did not, so it is yellow; cell (1,3) did not
        // change and stays transparent.
        assertEquals(Color.YELLOW, heat.getPixel(2, 3));
        assertEquals(Color.TRANSPARENT, heat.getPixel(1, 3));
    }

    /** After a lap, motion counts again only once minLapMillis has passed. */
    @Test
    public void noNewLapWithinMinLapMillis() {
        startMotion();
        Racer racer = AppGlobals.motionDetector.racer;
        startRace();
        feed(STILL);
        feed(BLOCK);
        // The passage ends 150 ms after it began, and this second BLOCK frame records the lap.
        wait(150);
        feed(BLOCK);
        int laps = AppGlobals.currentRace.laps.size();

        wait((int) Main3Activity.minLapMillis - 500);
        // At minLapMillis - 500 ms after the lap, STILL differs from BLOCK, yet this motion does
        // not set the racer running.
        feed(STILL);
        assertFalse(racer.running.get());
        wait(150);
        feed(STILL);
        // At minLapMillis - 350 ms there is still no new lap.
        assertEquals(laps, AppGlobals.currentRace.laps.size());

        wait(500);
        // At minLapMillis + 150 ms motion counts again, and the racer starts a new passage.
        feed(BLOCK);
        assertTrue(racer.running.get());
        wait(150);
        feed(BLOCK);
        assertEquals(laps + 1, AppGlobals.currentRace.laps.size());
    }
}
