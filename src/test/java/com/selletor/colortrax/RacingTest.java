/*
 * Drives the chrono page in manual mode through its own views (clicks, long clicks and raw touch
 * events on the lap label) and moves time forward with wait and idle. After each action it checks
 * the shared static state (Main3Activity.appState, AppGlobals.currentRace and prefs) together with
 * view text, played tones, spoken text and the laps stored in the database. The helpers build on
 * each other: tapLap and holdLap go through touch, and startRace goes through raceOptions and tap.
 * Each action ends in idle() so the work it posts has run before any assertion reads state.
 */
package com.selletor.colortrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

/**
 * Races in manual mode on the chrono page, driven through its views. The app's classes are
 * instrumented so that their System.currentTimeMillis() follows the looper's clock.
 */
@Config(instrumentedPackages = "com.selletor.colortrax")
public class RacingTest extends AppTest {

    /** No max time yet, and a phone with a speech engine, which the announcer needs. */
    @Before
    public void noMaxTimeAndASpeechEngine() {
        // maxTimeMillis is a static field, so a max time left over from another test would
        // otherwise pause races early. The max-time test shows that a race pauses once it reaches
        // 30 s.
        AppGlobals.maxTimeMillis = 0;
        installSpeechEngine();
    }

    /**
     * The result type is inferred from the caller, so an id whose view is not a TextView fails
     * with a ClassCastException at the call site.
     */
    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    private void tap(int id) {
        // idle() afterwards runs whatever the click posted to the main looper, so the assertions
        // that follow see its effect.
        activity.findViewById(id).performClick();
        idle();
    }

    private void longPress(int id) {
        activity.findViewById(id).performLongClick();
        idle();
    }

    private void touch(int action, float x) {
        // The event goes straight to the lap label with equal down and event times at y = 10. Only
        // x matters, because it picks the label's half.
        long now = SystemClock.uptimeMillis();
        view(R.id.chronoTextLap).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
        idle();
    }

    /** A finger down and up on the lap label, at x on its left (below 160) or right half. */
    private void tapLap(float x) {
        touch(MotionEvent.ACTION_DOWN, x);
        touch(MotionEvent.ACTION_UP, x);
    }

    /** A finger held on the lap label until the long press fires; release with touch(UP). */
    private void holdLap(float x) {
        touch(MotionEvent.ACTION_DOWN, x);
        // The finger stays down past the tap timeout plus the long-press timeout, with 10 ms to
        // spare, so the long press has fired before the method returns.
        wait(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 10);
    }

    /** Picks the countdown length (0: 3 s) and start lights (0: off) in the race options page. */
    private void raceOptions(int countdownPosition, int lightsPosition) {
        ((Spinner) activity.findViewById(R.id.raceoptions_countdown_length)).setSelection(countdownPosition);
        ((Spinner) activity.findViewById(R.id.raceoptions_gatelights_direction)).setSelection(lightsPosition);
        idle();
    }

    /** Starts the race with a 3 s countdown and no start lights, as a chrono tap does. */
    private void startRace() {
        // Positions 0 and 0 give a 3 s countdown with the lights off. The 3100 ms wait covers the
        // countdown plus a 100 ms margin.
        raceOptions(0, 0);
        tap(R.id.chronoTime);
        wait(3100);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
    }

    /**
     * Counts played tones that match both the tone type and the exact duration, so a 300 ms NACK
     * and a 150 ms beep are counted apart.
     */
    private static int tones(int type, long millis) {
        int count = 0;
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            if (tone.type() == type && tone.duration().toMillis() == millis) count++;
        }
        return count;
    }

    /** The milliseconds of a "mm:ss.ff" time. */
    private static long millis(String time) {
        // substring(3) skips the "mm:" part and assumes two-digit minutes. For example, "01:02.50"
        // gives 1 × 60000 + round(2.50 × 1000) = 62500.
        return Long.parseLong(time.substring(0, 2)) * 60000 + Math.round(Double.parseDouble(time.substring(3)) * 1000);
    }

    private static List<Lap> storedLaps(String racer) {
        // Laps are looked up by the current race's start time together with the racer's name.
        return AppGlobals.database.getLapDao().getLapsFromByName(AppGlobals.currentRace.startTime, racer);
    }

    @Test
    public void lapLabelTapsAndLongPressChangeTheRaceLaps() {
        // A new manual race starts at 12 laps. A tap on the right half (x ≥ 160) adds one, giving
        // 13, and two taps on the left take one each, giving 11.
        startManual(2);
        assertEquals("LAP  0/12", text(R.id.chronoTextLap));

        tapLap(300);
        assertEquals("LAP  0/13", text(R.id.chronoTextLap));
        tapLap(20);
        tapLap(20);
        assertEquals("LAP  0/11", text(R.id.chronoTextLap));

        // a held finger moves by 6, then repeats every half second until it is lifted
        holdLap(300);
        // The long press adds its first step of 6, taking 11 to 17, while the finger is still
        // down.
        assertEquals(17, AppGlobals.currentRace.maxLaps);
        wait(500);
        // By half a second later, at least one repeat has raised the count above 17.
        int held = AppGlobals.currentRace.maxLaps;
        assertTrue(held > 17);
        touch(MotionEvent.ACTION_UP, 300);
        // The 2 s wait after lifting the finger shows that the repeat has stopped. The final count
        // is also saved under the manual-mode prefs key.
        wait(2000);
        assertEquals(held, AppGlobals.currentRace.maxLaps);
        assertEquals("LAP  0/" + held, text(R.id.chronoTextLap));
        assertEquals(held, AppGlobals.prefs.getInt("mode_manualprefs_numlaps", 0));

        // a drag that the pager takes over cancels the touch, and the repeat with it
        holdLap(300);
        // ACTION_CANCEL ends the repeat just as ACTION_UP does. The count read right after it must
        // not move during the next 2 s.
        touch(MotionEvent.ACTION_CANCEL, 300);
        held = AppGlobals.currentRace.maxLaps;
        wait(2000);
        assertEquals(held, AppGlobals.currentRace.maxLaps);
    }

    @Test
    public void lapCountStaysWithin0And99AndIsBackAfterRestart() {
        startManual(2);
        // Two seconds of holding on the left drive the count toward negative numbers, but it stops
        // at 0. The label then switches to its "LAP 0000" form, and a 300 ms NACK tone marks the
        // bound.
        holdLap(20);
        wait(2000);
        touch(MotionEvent.ACTION_UP, 20);
        assertEquals(0, AppGlobals.currentRace.maxLaps);
        assertEquals("LAP 0000", text(R.id.chronoTextLap));
        assertTrue(tones(ToneGenerator.TONE_PROP_NACK, 300) > 0);

        holdLap(300);
        // Six seconds of holding on the right push the count up to its ceiling of 99.
        wait(6000);
        touch(MotionEvent.ACTION_UP, 300);
        assertEquals("LAP  0/99", text(R.id.chronoTextLap));

        // a new process restores the manual mode with the saved laps
        controller.pause().stop().destroy();
        freshProcess();
        start();
        assertEquals(Main3Activity.RunMode.mode_manual, Main3Activity.runMode);
        assertEquals(99, AppGlobals.currentRace.maxLaps);
        // the next start renames the built-in locations and keeps their racers
        assertEquals(4, RoomDB.findLocation("manual-race  ( manual )", "manual").racers.size());
        assertEquals(1, RoomDB.findLocation("motion-race  ( motion )", "motion").racers.size());
        assertEquals("LAP  0/99", text(R.id.chronoTextLap));
    }

    @Test
    public void maxTimeIsSetByChronoTapsStopsTheRaceAndIsCleared() {
        startManual(2);
        // A long press on the max-time button puts the app in state_set_timer, where taps on the
        // chrono set the limit instead of starting a race.
        longPress(R.id.button_maxtime);
        assertEquals(Main3Activity.AppState.state_set_timer, Main3Activity.appState);
        // Starting from the 0 set in @Before, two taps show 00:30.00.
        tap(R.id.chronoTime);
        tap(R.id.chronoTime);
        assertEquals("00:30.00", text(R.id.chronoTime));
        // A tap on the button confirms the limit, goes back to idle and tints the button green.
        tap(R.id.button_maxtime);
        assertEquals("max time set", ShadowToast.getTextOfLatestToast());
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);
        assertEquals(Color.GREEN, ((MyImageButton) activity.findViewById(R.id.button_maxtime)).tintColor);

        startRace();
        // At 29 s of race time the race is still running. By 30.5 s it has paused itself, and the
        // display stays at the limit, not the elapsed time.
        wait(29000);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
        wait(1500);
        assertEquals(Main3Activity.AppState.state_paused, Main3Activity.appState);
        assertEquals("00:30.00", text(R.id.chronoTime));

        // A long press in the idle state clears the limit and resets the display.
        longPress(R.id.button_maxtime);
        assertEquals(0, AppGlobals.maxTimeMillis);
        assertEquals("max time cleared", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00.00", text(R.id.chronoTime));
    }

    @Test
    public void countdownSpeaksTicksAndShowsStartLightsThenStarts() {
        startManual(2);
        // the engine reports itself ready, as a phone's does once bound
        shadowOf(AppGlobals.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // the default options: a 10 s countdown, then start lights downward
        tap(R.id.chronoTime);
        assertEquals(Main3Activity.AppState.state_countdown, Main3Activity.appState);
        // Three seconds into the 10 s countdown the display shows the remaining seconds as
        // "--:0x", and "10 seconds" has been spoken.
        wait(3000);
        assertTrue(text(R.id.chronoTime).startsWith("--:0"));
        assertTrue(shadowOf(AppGlobals.tts).getSpokenTextList().contains("10 seconds"));

        // At 10.2 s the countdown has handed over to the start lights, whose panel is now visible.
        wait(7200);
        ViewGroup lights = activity.findViewById(R.id.gatelight_panel);
        assertEquals(View.VISIBLE, lights.getVisibility());
        // At 14.2 s the app is still counting down, the first light is red, and five 150 ms beeps
        // have played, one per light step.
        wait(4000);
        assertEquals(Main3Activity.AppState.state_countdown, Main3Activity.appState);
        assertEquals(Color.RED, ((ColorDrawable) lights.getChildAt(0).getBackground()).getColor());
        assertEquals(5, tones(ToneGenerator.TONE_PROP_BEEP, 150));
        // One more second starts the race and hides the light panel, about 15.2 s after the tap.
        wait(1000);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
        assertEquals(View.GONE, lights.getVisibility());
    }

    @Test
    public void withStartLightsOffTheRaceStartsAfterTheCountdownAndATapCancels() {
        startManual(2);
        raceOptions(0, 0);
        tap(R.id.chronoTime);
        // A second chrono tap during the countdown cancels it. The 5 s wait passes the 3 s mark to
        // show that no start is still pending.
        wait(1000);
        tap(R.id.chronoTime);
        assertEquals("countdown cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);
        wait(5000);
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);

        tap(R.id.chronoTime);
        wait(3100);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
        assertEquals(View.GONE, activity.findViewById(R.id.gatelight_panel).getVisibility());
        // With the lights off, at least two 150 ms countdown beeps play before the start.
        assertTrue(tones(ToneGenerator.TONE_PROP_BEEP, 150) >= 2);
    }

    @Test
    public void manualButtonsRecordTimedLapsShownAndStored() {
        // Race time runs like this: racer 1 marks at 2 s and at 5 s, and racer 2 marks at 5.5 s.
        startManual(2);
        startRace();
        long start = AppGlobals.currentRace.startTime;
        wait(2000);
        tap(R.id.manual_button_1);
        wait(3000);
        tap(R.id.manual_button_1);
        wait(500);
        tap(R.id.manual_button_2);

        List<Lap> laps = storedLaps("Manual#1");
        // Three rows are stored for racer 1. Row 0 is the start entry (position 0, ending at the
        // race start, lap time 0), followed by one row per mark.
        assertEquals(3, laps.size());
        Lap lap0 = laps.get(0), lap1 = laps.get(1), lap2 = laps.get(2);
        assertEquals(0, lap0.position);
        assertEquals(start, lap0.endTime);
        assertEquals(0, lap0.laptime);
        assertEquals(2, lap2.position);
        // Each row's timestamp is the race start, while endTime is the moment of the mark. A lap
        // time is the gap between two consecutive endTimes.
        assertEquals(start, lap2.timestamp);
        assertEquals(lap1.endTime - start, lap1.laptime);
        assertEquals(lap2.endTime - lap1.endTime, lap2.laptime);
        // The second lap is 5 s − 2 s = 3000 ms, within 150 ms of looper timing.
        assertEquals(3000, lap2.laptime, 150);
        assertEquals("MA1", lap2.racerCode);
        assertEquals(Color.GREEN, lap2.racerColor);

        assertEquals("LAP  2/12", text(R.id.chronoTextLap));
        assertTrue(text(R.id.manual_text_1).endsWith("Manual#1  2/12"));
        assertEquals("MA1", text(R.id.chronoMarker1));
        assertEquals("MA2", text(R.id.chronoMarker2));
        // The ticker shows the lap as "L2 - " followed by formatTime of its lap time.
        assertTrue(Main3Activity.ticker.getText().toString().contains("L2 - " + Main3Activity.formatTime(lap2.laptime)));
        wait(1000);
        // live times since each racer's last mark
        assertEquals(1500, millis(text(R.id.manual_time_1)), 70);
        assertEquals(1000, millis(text(R.id.manual_time_2)), 70);
    }

    @Test
    public void leaderGoesFirstAndRacersFinishAtTheRaceLaps() {
        startManual(2);
        // The long press on the left takes the 12 laps down by 6 to 6, and four more left taps
        // bring them to 2.
        holdLap(20);
        touch(MotionEvent.ACTION_UP, 20);
        for (int i = 0; i < 4; i++) tapLap(20);
        assertEquals("LAP  0/2", text(R.id.chronoTextLap));
        startRace();

        wait(1000);
        // Racer 2 marks at 1 s and racer 1 at 2 s, so both have one lap and the earlier mark puts
        // MA2 first.
        tap(R.id.manual_button_2);
        wait(1000);
        tap(R.id.manual_button_1);
        // on equal laps the earlier mark leads
        assertEquals("MA2", text(R.id.chronoMarker1));
        // Racer 1's second mark, at about 3.03 s, reaches the 2 race laps, so that racer finishes
        // and takes the lead.
        wait(1030);
        tap(R.id.manual_button_1);
        assertEquals("MA1", text(R.id.chronoMarker1));
        Lap last = storedLaps("Manual#1").get(2);
        assertEquals(last.endTime - storedLaps("Manual#1").get(1).endTime, last.laptime);

        // finished: the time stays at its last lap, and a further tap records nothing
        wait(1000);
        // Once a racer has finished, the live time stays at the last lap time, and further button
        // taps store nothing.
        assertEquals(Main3Activity.formatTime(last.laptime), text(R.id.manual_time_1));
        tap(R.id.manual_button_1);
        assertEquals(3, storedLaps("Manual#1").size());
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);

        // the race stops once every racer has finished
        tap(R.id.manual_button_2);
        assertEquals(3, storedLaps("Manual#2").size());
        assertEquals(Main3Activity.AppState.state_paused, Main3Activity.appState);
    }

    @Test
    public void withOneRacerTheLapLabelRecordsTheLap() {
        startManual(1);
        startRace();
        wait(2500);
        // With only one racer, a tap on the lap label records a lap instead of changing the race
        // laps, here at 2500 ms.
        tapLap(20);
        assertEquals("LAP  1/12", text(R.id.chronoTextLap));
        List<Lap> laps = storedLaps("Manual#1");
        assertEquals(2, laps.size());
        assertEquals(laps.get(1).endTime - AppGlobals.currentRace.startTime, laps.get(1).laptime);
        assertEquals(2500, laps.get(1).laptime, 150);
    }

    @Test
    public void aChronoTapStopsTheRaceAndAnotherResetsIt() {
        startManual(2);
        startRace();
        wait(1500);
        tap(R.id.manual_button_1);
        wait(1000);
        // The stop comes 2.5 s after the start (1.5 s + 1 s), and the paused display holds that
        // elapsed time.
        tap(R.id.chronoTime);
        assertEquals(Main3Activity.AppState.state_paused, Main3Activity.appState);
        assertEquals(2500, millis(text(R.id.chronoTime)), 150);
        assertTrue(Main3Activity.ticker.getText().toString().startsWith("     ...  RACE-STOP  ..."));
        LineChart chart = activity.findViewById(R.id.linechart);
        // the chart page shows this race: a line per racer through its laps
        List<ILineDataSet> lines = chart.getLineData().getDataSets();
        assertEquals(2, lines.size());
        assertEquals("Manual#1", lines.get(0).getLabel());
        // Racer 1's line has two entries: the start entry and the one lap marked at 1.5 s.
        assertEquals(2, lines.get(0).getEntryCount());

        // A chrono tap while paused resets the race. The racers are kept, the laps are emptied,
        // and a new race can start at once.
        tap(R.id.chronoTime);
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);
        assertEquals("00:00.00", text(R.id.chronoTime));
        assertEquals("LAP  0/12", text(R.id.chronoTextLap));
        assertEquals(2, AppGlobals.currentRace.racers.size());
        assertEquals(0, AppGlobals.currentRace.laps.size());
        startRace();
    }
}
