/*
 * Drives the started app through its race options page and preferences page and checks what each
 * choice changes. The checks cover the fields the rest of the app reads, stored preferences,
 * enabled and visible controls, toasts, tones, sound pool playbacks, speech from the shadow
 * TextToSpeech, and the restart that one preference triggers. restart() ends the activity and
 * starts again from the stored preferences, so tests can tell which choices last. engineReady()
 * reports the speech engine ready, which the speech checks need first. Options are set through
 * select(), which picks a spinner position and runs the looper so the app's listeners apply it.
 */
package com.selletor.colortrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.List;
import java.util.Locale;

/**
 * The race options page, the preferences page and the app's speech and sounds, driven through the
 * started app.
 */
public class OptionsTest extends AppTest {

    /**
     * Ids of the option spinners used by select() and spinner(); each test maps spinner positions
     * to app values, such as COUNTDOWN position 6 giving the rolling start.
     */
    private static final int COUNTDOWN = R.id.raceoptions_countdown_length;
    private static final int LIGHTS = R.id.raceoptions_gatelights_direction;
    private static final int PACE_LAPS = R.id.raceoptions_number_pacelaps;
    private static final int START_END = R.id.raceoptions_racestartend_sounds;
    private static final int SPEED = R.id.raceoptions_announcer_speed;
    private static final int SUMMARY = R.id.raceoptions_race_summary;
    private static final int ANNOUNCER = R.id.raceoptions_announcer;
    private static final int RACE_SOUNDS = R.id.raceoptions_race_sounds;

    /** The device has a system speech engine, as the app expects (it drops speech when there is none). */
    @Before
    public void speechEngine() {
        installSpeechEngine();
    }

    // ------------------------------------------------------------------ race options page

    @Test
    public void everyOptionIsStoredAndBackWhenTheAppIsMadeAgain() {
        start();
        select(COUNTDOWN, 3);
        select(LIGHTS, 1);
        select(START_END, 2);
        select(SPEED, 3);
        select(SUMMARY, 2);
        select(ANNOUNCER, 2);
        // Each click flips an option's check box: false start goes from off to on and final lap
        // from on to off, as the asserts after the restart show.
        activity.findViewById(R.id.raceoptions_false_start).performClick();
        activity.findViewById(R.id.raceoptions_final_lap).performClick();

        // restart() clears the option statics, so the values below can only come back from the
        // stored preferences.
        restart();
        RaceOptionsFragment options = Main3Activity.controllers.raceOptionsFragment;
        assertEquals(3, spinner(COUNTDOWN).getSelectedItemPosition());
        // Countdown position 3 gives a countdown length of 20.
        assertEquals(20, RaceOptionsFragment.countdownLength);
        assertEquals("up", options.gateLightsDirection);
        assertEquals("horn", options.startEndSounds);
        // Speed position 3 is rate 1.25, which reaches the speech engine as 125 percent, as the
        // manual race test shows.
        assertEquals(1.25f, RaceOptionsFragment.speechRate, 0f);
        assertEquals("full", options.raceSummary);
        // Announcer position 2 turns on both the announcer and its extended form.
        assertTrue(options.announcerActive && options.announcerExtended);
        assertTrue(options.falseStartOn);
        assertFalse(options.finalLapOn);
        assertTrue(((android.widget.Checkable) activity.findViewById(R.id.raceoptions_false_start)).isChecked());
    }

    @Test
    public void rollingStartSwapsInPaceLapsIsNotStoredAndIsRefusedInManualMode() {
        start();
        // Position 6 is the rolling start (countdownLength -1), and the pace laps spinner replaces
        // the start lights spinner.
        select(COUNTDOWN, 6);
        assertEquals(-1, RaceOptionsFragment.countdownLength);
        assertEquals(View.GONE, spinner(LIGHTS).getVisibility());
        assertEquals(View.VISIBLE, spinner(PACE_LAPS).getVisibility());
        select(PACE_LAPS, 2);
        // Pace laps position 2 means 3 laps.
        assertEquals(3, RaceOptionsFragment.paceLaps);
        // The stored countdown is still position 2, not 6, so the rolling start is not kept.
        assertEquals(2, AppGlobals.prefs.getInt("raceoptions_countdown_length", -9));

        // manual mode has no camera to see a rolling start: choosing it drops the rolling start
        chooseMode(R.id.button_mode_manual);
        // Manual mode drops the rolling start, and countdownLength becomes 5.
        assertEquals(5, RaceOptionsFragment.countdownLength);
        select(COUNTDOWN, 6);
        assertEquals("not available in current mode", ShadowToast.getTextOfLatestToast());
        // The refused choice leaves countdownLength at 10 and brings the start lights spinner
        // back.
        assertEquals(10, RaceOptionsFragment.countdownLength);
        assertEquals(View.VISIBLE, spinner(LIGHTS).getVisibility());
    }

    @Test
    public void theRaceStartObeysTheStartLights() {
        startManual(1);
        // No countdown, with start lights at position 2, so the start follows the light panel.
        select(COUNTDOWN, 0);
        select(LIGHTS, 2);
        ChronoFragment chrono = Main3Activity.controllers.chronoFragment;
        chrono.chronoTime.performClick();
        idle();
        // 3.1 s after the tap, the race is still counting down with the light panel shown.
        wait(3100);
        View lights = activity.findViewById(R.id.gatelight_panel);
        assertEquals(Main3Activity.AppState.state_countdown, Main3Activity.appState);
        assertEquals(View.VISIBLE, lights.getVisibility());
        // Allowing one second per child of the panel is enough for the race to reach running.
        wait(((android.view.ViewGroup) lights).getChildCount() * 1000);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);

        chrono.chronoTime.performClick();
        idle();
        chrono.chronoTime.performClick();
        idle();
        select(LIGHTS, 0);
        chrono.chronoTime.performClick();
        idle();
        // With lights at position 0, the race is running after the same 3.1 s, without the extra
        // second per light.
        wait(3100);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
    }

    @Test
    public void announcerSpeedZeroTurnsTheAnnouncerOffAndGreysItsOptions() {
        start();
        engineReady();
        // Speed position 0 turns the announcer off and greys out the announcer and summary
        // spinners.
        select(SPEED, 0);
        assertFalse(RaceOptionsFragment.announcerEnabled);
        assertFalse(spinner(ANNOUNCER).isEnabled());
        assertFalse(spinner(SUMMARY).isEnabled());
        assertEquals("announcer off", ShadowToast.getTextOfLatestToast());

        // nothing is said, and speakThen's follow-up runs at once
        boolean[] ran = {false};
        Main3Activity.speakThen("ready", () -> ran[0] = true);
        assertTrue(ran[0]);
        Main3Activity.speak("hello");
        assertTrue(shadowOf(AppGlobals.tts).getSpokenTextList().isEmpty());

        // Speed position 4 turns the announcer back on at rate 150 percent.
        select(SPEED, 4);
        assertTrue(RaceOptionsFragment.announcerEnabled);
        assertTrue(spinner(ANNOUNCER).isEnabled());
        assertEquals(150, speechRatePercent());
    }

    @Test
    public void raceSoundsPlayAtTheSliderVolumeAreNotStoredAndAreRefusedInManualMode() {
        start();
        Slider volume = activity.findViewById(R.id.raceoptions_race_sounds_volume);
        // The volume slider stays disabled while race sounds are at position 0.
        assertFalse(volume.isEnabled());
        select(RACE_SOUNDS, 1);
        assertTrue(volume.isEnabled());
        // Position 1 plays race_crowd at the slider's starting volume of 0.5.
        assertEquals(0.5f, lastPlayback(R.raw.race_crowd).leftVolume, 0f);
        volume.setValue(0.8f);
        select(RACE_SOUNDS, 2);
        // After the slider moves to 0.8, position 2 plays race_engines at that volume.
        assertEquals(0.8f, lastPlayback(R.raw.race_engines).leftVolume, 0f);

        restart();
        // After a restart, the race sounds choice is back at position 0.
        assertEquals(0, spinner(RACE_SOUNDS).getSelectedItemPosition());
        assertFalse(RaceOptionsFragment.raceSoundsOn);

        // Manual mode refuses race sounds with a toast and leaves the spinner, the flag and the
        // slider off.
        chooseMode(R.id.button_mode_manual);
        volume = activity.findViewById(R.id.raceoptions_race_sounds_volume);
        select(RACE_SOUNDS, 1);
        assertEquals("not available in current mode", ShadowToast.getTextOfLatestToast());
        assertEquals(0, spinner(RACE_SOUNDS).getSelectedItemPosition());
        assertFalse(RaceOptionsFragment.raceSoundsOn);
        assertFalse(volume.isEnabled());
    }

    @Test
    public void raceSoundsLoopFromTheStartOfACameraRace() {
        startMotionRace();
        select(RACE_SOUNDS, 2);
        select(COUNTDOWN, 0);
        select(LIGHTS, 0);
        Main3Activity.controllers.chronoFragment.chronoTime.performClick();
        idle();
        // With countdown and lights at position 0, the race runs after 3.1 s. The engines playback
        // has loop -1, which SoundPool takes as looping until stopped.
        wait(3100);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
        assertEquals(-1, lastPlayback(R.raw.race_engines).loop);
    }

    // ------------------------------------------------------------------ preferences page

    @Test
    public void errorReportingSwitchTurnsCrashReportingOnAndOff() {
        start();
        // Clearing the log first means logged() only sees lines written from here on.
        ShadowLog.clear();
        // Row 0 is the error reporting switch; turning it on logs the collection change under the
        // Crashlytics tag.
        tapPreference(0);
        assertTrue(AppGlobals.crashReportingEnabled);
        assertTrue(logged("collection enabled: true"));
        select(START_END, 2);
        // While reporting is on, a chosen option is logged as its preference key joined to its
        // value.
        assertTrue(logged("raceoptions_racestartend_sounds_horn"));

        restart();
        assertTrue(AppGlobals.crashReportingEnabled);
        tapPreference(0);
        assertFalse(AppGlobals.crashReportingEnabled);
        assertTrue(logged("collection enabled: false"));
        // Switching off stores false, and option choices stop being logged.
        assertFalse(AppGlobals.prefs.getBoolean("prefs_enable_advance_error_reporting", true));
        select(START_END, 1);
        assertFalse(logged("raceoptions_racestartend_sounds_beep"));
        restart();
        assertFalse(AppGlobals.crashReportingEnabled);
    }

    @Test
    public void cameraLightSwitchIsStoredAndRestartsTheApp() {
        start();
        engineReady();
        // NoExit turns the app's System.exit into a SecurityException. The finally block puts the
        // previous manager back whether or not the exit happens.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        String exit = null;
        try {
            // Row 1 is the camera light switch. The click is not followed by idle(), so the state
            // before the pending work runs can be checked.
            preferenceRow(1).performClick();
            // the restart waits for the spoken notice
            assertEquals("applying change and restarting", shadowOf(AppGlobals.tts).getLastSpokenText());
            assertNull(shadowOf(activity.getApplication()).peekNextStartedActivity());
            // Running the looper lets the restart go on: it shows a toast, starts Main3Activity in
            // a new task, finishes this activity and exits with status 0, which NoExit throws out
            // of idle().
            idle();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals("restarting", ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("exit 0", exit);

        // The switch was stored before the exit, so the next start reads it.
        restart();
        assertTrue(Main3Activity.cameraLightEnabled);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void englishOverrideMakesTheNextStartEnglish() {
        start();
        // The de-rDE qualifier makes the first start use the German locale.
        assertEquals(Locale.GERMANY, AppGlobals.locale);
        // Row 2 is the English override, which takes effect at the next start.
        tapPreference(2);
        restart();
        engineReady();
        // After the restart, the app, the default locale and the speech engine all use English;
        // English with no country does not count as the US.
        assertEquals(Locale.ENGLISH, AppGlobals.locale);
        assertEquals(Locale.ENGLISH, Locale.getDefault());
        assertEquals(Locale.ENGLISH, shadowOf(AppGlobals.tts).getCurrentLanguage());
        assertFalse(AppGlobals.isUsCountry);
    }

    // ------------------------------------------------------------------ readable in both system modes

    @Test
    public void optionsPageAndRacerDialogAreReadableInLightMode() {
        assertPageAndRacerDialogReadable();
    }

    @Test
    @Config(qualifiers = "+night")
    public void optionsPageAndRacerDialogAreReadableInDarkMode() {
        assertPageAndRacerDialogReadable();
    }

    private void assertPageAndRacerDialogReadable() {
        startManual(1);
        // The label checked is the first child of the countdown spinner's parent.
        assertReadable((android.widget.TextView) ((android.view.ViewGroup) spinner(COUNTDOWN).getParent()).getChildAt(0));
        // Opens the new racer dialog with null and checks its title against its own background.
        Main3Activity.controllers.raceDialog.showNewRacerDialog(null);
        idle();
        assertReadable(dialog().findViewById(androidx.appcompat.R.id.alertTitle));
    }

    /** The text stands out from the nearest plain background behind it (its window's, at the last). */
    private static void assertReadable(android.widget.TextView text) {
        // back stays 0 if no plain background is found, and is then read as luminance 0.
        int back = 0;
        // Walks from the text up through its parents and stops at the first ColorDrawable or
        // GradientDrawable background; any other kind of drawable is passed over.
        for (View v = text; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            android.graphics.drawable.Drawable drawable = v.getBackground();
            if (drawable instanceof android.graphics.drawable.ColorDrawable) { back = ((android.graphics.drawable.ColorDrawable) drawable).getColor(); break; }
            if (drawable instanceof android.graphics.drawable.GradientDrawable) { back = ((android.graphics.drawable.GradientDrawable) drawable).getColor().getDefaultColor(); break; }
        }
        // Relative luminance runs from 0 to 1. White text (1.0) on mid grey 0xFF808080 (about
        // 0.22) differs by about 0.78 and passes; black text on the same grey differs by 0.22 and
        // fails.
        float contrast = Math.abs(android.graphics.Color.luminance(text.getCurrentTextColor()) - android.graphics.Color.luminance(back));
        assertTrue(text.getText() + ": " + contrast, contrast > 0.4f);
    }

    // ------------------------------------------------------------------ speech and sounds

    @Test
    public void aManualRaceIsAnnouncedAtTheChosenRateWithItsSounds() {
        startManual(1);
        engineReady();
        // Rate 1.25, no countdown, no start lights, and the horn for race start and end.
        select(SPEED, 3);
        select(COUNTDOWN, 0);
        select(LIGHTS, 0);
        select(START_END, 2);
        // After these choices, the last tone played is a beep.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, lastTone());
        ChronoFragment chrono = Main3Activity.controllers.chronoFragment;
        chrono.chronoTime.performClick();
        idle();
        // a lap tap during the countdown is an error and calls the start off
        activity.findViewById(R.id.manual_button_1).performClick();
        idle();
        // The error is marked by a NACK tone, and the app is back in idle.
        assertEquals(ToneGenerator.TONE_PROP_NACK, lastTone());
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);
        chrono.chronoTime.performClick();
        idle();
        wait(3100);
        // The race start horn plays at normal rate.
        assertEquals(1f, lastPlayback(R.raw.race_horn).rate, 0f);

        wait(2000);
        activity.findViewById(R.id.manual_button_1).performClick();
        idle();
        // The first racer in the race is the one whose lap is announced.
        String name = AppGlobals.currentRace.racers.values().iterator().next().name;
        // The lap announcement begins with the racer's name and a space.
        assertTrue(shadowOf(AppGlobals.tts).getLastSpokenText().startsWith(name + " "));
        assertEquals(125, speechRatePercent());

        chrono.chronoTime.performClick();
        idle();
        // Ending the race plays the horn again, at rate 0.8.
        assertEquals(0.8f, lastPlayback(R.raw.race_horn).rate, 0f);
    }

    // ------------------------------------------------------------------ helpers

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    /**
     * The spinner's selection listener runs from the looper, so idle() is needed before the choice
     * is applied.
     */
    private void select(int id, int position) {
        spinner(id).setSelection(position);
        idle();
    }

    /** Ends this Activity and starts the app as a new process would, with the stored preferences. */
    private void restart() {
        // The activity goes through pause, stop and destroy, as when the user leaves it.
        controller.pause().stop().destroy();
        idle();
        controller = null;
        freshProcess();
        // These statics outlive the activity, so they are cleared; any value the tests then see
        // must come from the stored preferences.
        RaceOptionsFragment.countdownLength = 0;
        RaceOptionsFragment.speechRate = 0;
        RaceOptionsFragment.announcerEnabled = false;
        RaceOptionsFragment.raceSoundsOn = false;
        start();
    }

    /** The speech engine reports it is ready, as the system's engine does once bound. */
    private static void engineReady() {
        // Calls the listener the app gave the engine, with SUCCESS.
        shadowOf(AppGlobals.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static int speechRatePercent() {
        // The rate the app set is read from the engine's private parameters bundle, as an int
        // percentage.
        Bundle params = ReflectionHelpers.getField(AppGlobals.tts, "mParams");
        return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
    }

    private void tapPreference(int position) {
        preferenceRow(position).performClick();
        idle();
    }

    /** The row of the preferences page's list at position. */
    private View preferenceRow(int position) {
        // Looks through the activity's fragments for the preferences page and takes the laid-out
        // row at that list position.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof PreferencesFragment) {
                return ((PreferencesFragment) page).getListView().findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("no preferences page");
    }

    private static ShadowSoundPool.Playback lastPlayback(int rawId) {
        // The pool is a private static of Main3Activity, so it is read by reflection.
        SoundPool pool = ReflectionHelpers.getStaticField(Main3Activity.class, "soundPool");
        // Playbacks are kept per raw resource, so the last one in the list is the latest time
        // rawId was played.
        List<ShadowSoundPool.Playback> plays = shadowOf(pool).getResourcePlaybacks(rawId);
        assertFalse(plays.isEmpty());
        return plays.get(plays.size() - 1);
    }

    private static int lastTone() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        return tones.get(tones.size() - 1).type();
    }

    private static boolean logged(String msg) {
        // Matches only whole messages logged under the Crashlytics tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            if (msg.equals(item.msg)) return true;
        }
        return false;
    }

    /** Turns the restart's process exit into an exception, so the test run goes on. */
    private static class NoExit extends SecurityManager {
        /**
         * Empty overrides let every other permission check pass, so only the exit is stopped and
         * the previous manager can be put back.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // The status goes into the message, so a call to exit(0) shows up as "exit 0".
            throw new SecurityException("exit " + status);
        }
    }
}
