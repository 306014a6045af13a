package com.selletor.colortrax;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.QueuedWork;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.reginald.editspinner.EditSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts Main3Activity as Android would and drives its dialogs as a user does. The app keeps its
 * state in static fields, which outlive one test, so each test starts from a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<Main3Activity> controller;
    protected Main3Activity activity;

    @Before
    public void freshProcess() {
        Main3Activity.appState = Main3Activity.AppState.state_startup;
        Main3Activity.runMode = Main3Activity.RunMode.mode_unselected;
        Main3Activity.raceMode = null;
        Main3Activity.selectedRacer = null;
        AppGlobals.currentLocation = null;
        AppGlobals.camera = null;
        RaceDialog.racersDialog = null;
    }

    @After
    public void stopApp() {
        if (controller != null) controller.pause().stop().destroy();
        idle();
        // Android waits for the pending preference writes when an Activity stops, and Robolectric's
        // controller does not: a write still running while the next test resets them can kill
        // the writer's thread, and that test's first preference write then fails.
        QueuedWork.waitToFinish();
    }

    /** Launches the app and runs its start-up; the mode dialog is then showing. */
    protected Main3Activity start() {
        controller = Robolectric.buildActivity(Main3Activity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run, so posted and delayed work runs as it would in that time. */
    protected static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        idle();
    }

    protected static void button(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Taps a mode button (R.id.button_mode_...) in the mode dialog. */
    protected static void chooseMode(int modeButtonId) {
        click(dialog(), modeButtonId);
    }

    /** Types a location name in the location dialog and taps Next. */
    protected static void setLocation(String name) {
        Dialog location = dialog();
        ((EditSpinner) location.findViewById(R.id.dialog_setlocation_locationSpinner)).setText(name);
        button(location, AlertDialog.BUTTON_POSITIVE);
    }

    /** Picks the item at position of the racers dialog's slot (0 to 3). */
    protected static void pickRacer(int slot, int position) {
        int[] ids = {R.id.dialog_select_racer_racer1, R.id.dialog_select_racer_racer2, R.id.dialog_select_racer_racer3, R.id.dialog_select_racer_racer4};
        ((Spinner) RaceDialog.racersDialog.findViewById(ids[slot])).setSelection(position);
        idle();
    }

    /**
     * Starts the app in manual mode at the seeded manual-race location with its first count
     * racers in the line-up, and leaves the app idle on the chrono page.
     */
    protected Main3Activity startManual(int count) {
        start();
        chooseMode(R.id.button_mode_manual);
        setLocation("manual-race");
        for (int i = 0; i < count; i++) pickRacer(i, i + FIRST_RACER_POSITION);
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    /**
     * Starts the app in motion-detect mode at the seeded motion-race location, past the camera
     * permission and the exposure step, with its racer in slot 1.
     */
    protected Main3Activity startMotionRace() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        chooseMode(R.id.button_mode_motiondetect);
        setLocation("motion-race");
        Main3Activity.acceptButton.performClick();
        idle();
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    /** Gives the phone a system speech engine, which the app needs for speech (it drops speech without one). */
    protected static void installSpeechEngine() {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "test.speech.engine";
        engine.serviceInfo.name = "test.speech.engine.Service";
        engine.serviceInfo.applicationInfo = new ApplicationInfo();
        engine.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
    }

    /** The racers' spinners list the empty option and the virtual racer before the racers. */
    protected static final int FIRST_RACER_POSITION = 2;
}
