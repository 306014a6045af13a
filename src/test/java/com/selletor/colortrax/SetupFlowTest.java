/*
 * Runs the setup flow as a user would under Robolectric: choosing a run mode, finding or creating
 * a location, registering, editing and deleting racers, filling the line-up slots and adding a
 * virtual racer that replays stored laps. Tests work the dialogs through their buttons and views,
 * then read results back from static fields of Main3Activity, AppGlobals and RaceDialog and from
 * the database DAOs. A refusal shows as a toast or as the error tone, which errorSounded reads
 * from the ToneGenerator shadow and then clears. manualAt and cameraModeAt bring a test to the
 * racers dialog, where newRacer and slot act.
 */
package com.selletor.colortrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.reginald.editspinner.EditSpinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The setup flow as a user runs it: run mode, location, racers, line-up and virtual racer.
 */
public class SetupFlowTest extends AppTest {

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** True when the error sound played since the last call. */
    private static boolean errorSounded() {
        // TONE_PROP_NACK counts as the error sound; the reset at the end means each call reports
        // only tones played since the previous call or since an explicit reset.
        boolean played = false;
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
            played |= tone.type() == ToneGenerator.TONE_PROP_NACK;
        ShadowToneGenerator.reset();
        return played;
    }

    private static String title(Dialog dialog) {
        // Returns an empty string when the dialog has no standard title view, so a comparison then
        // fails instead of throwing.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    private static String text(int stringId) {
        return RuntimeEnvironment.getApplication().getString(stringId);
    }

    private static List<String> items(Adapter adapter) {
        List<String> list = new ArrayList<>();
        // Each item is turned into a String with toString, so spanned racer labels compare as
        // plain text.
        for (int i = 0; i < adapter.getCount(); i++) list.add(adapter.getItem(i).toString());
        return list;
    }

    private static Spinner slot(int index) {
        // The four line-up slots of the racers dialog; an index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.dialog_select_racer_racer1, R.id.dialog_select_racer_racer2, R.id.dialog_select_racer_racer3, R.id.dialog_select_racer_racer4};
        return RaceDialog.racersDialog.findViewById(ids[index]);
    }

    private static void longClick(View view) {
        view.performLongClick();
        idle();
    }

    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** In the racers dialog, taps New Racer, types name and number and taps Save. */
    private static void newRacer(String name, String number) {
        // The dialog opened by this button is the one dialog() returns next; its positive button
        // saves the racer.
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_NEGATIVE);
        Dialog racer = dialog();
        ((EditText) racer.findViewById(R.id.dialog_racerName)).setText(name);
        ((EditText) racer.findViewById(R.id.dialog_racerNumber)).setText(number);
        button(racer, AlertDialog.BUTTON_POSITIVE);
    }

    /** The location dialog again, once the racers dialog is closed. */
    private static void reopenLocation() {
        // Calls showSetLocationDialog directly, which is how tests get back to the location step
        // without the menu.
        Main3Activity.controllers.raceDialog.showSetLocationDialog();
        idle();
    }

    private void manualAt(String location) {
        start();
        chooseMode(R.id.button_mode_manual);
        setLocation(location);
    }

    // ------------------------------------------------------------------ 1. run mode

    @Test
    public void modeButtonsSetRunModeAndTrackType() {
        start();
        // Parallel arrays: the button at each index must produce the run mode and race type string
        // at the same index.
        int[] buttons = {R.id.button_mode_manual, R.id.button_mode_colortrax, R.id.button_mode_motiondetect};
        Main3Activity.RunMode[] modes = {Main3Activity.RunMode.mode_manual, Main3Activity.RunMode.mode_colortrax, Main3Activity.RunMode.mode_motiondetect};
        String[] types = {"manual", "circuit", "motion"};
        for (int i = 0; i < buttons.length; i++) {
            chooseMode(buttons[i]);
            assertEquals(modes[i], Main3Activity.runMode);
            assertEquals(types[i], Main3Activity.raceMode);
            assertEquals(text(R.string.text_set_location), title(dialog()));
            // cancelling the location dialog drops back to the mode dialog with no mode
            button(dialog(), AlertDialog.BUTTON_NEUTRAL);
            assertEquals(Main3Activity.RunMode.mode_unselected, Main3Activity.runMode);
            assertNotNull(dialog().findViewById(R.id.button_mode_manual));
        }
        // Remote link mode is checked on its own: it sets circuit type and the quick-race
        // location, with no location typed in.
        chooseMode(R.id.button_mode_remote);
        assertEquals(Main3Activity.RunMode.mode_remotelink, Main3Activity.runMode);
        assertEquals("circuit", Main3Activity.raceMode);
        assertSame(AppGlobals.quickRaceLocation, AppGlobals.currentLocation);
    }

    @Test
    public void cameraModeAsksForCameraPermission() {
        // This class grants no camera permission up front, so the enable-camera dialog appears
        // after the location is chosen.
        start();
        chooseMode(R.id.button_mode_colortrax);
        setLocation("quick-race");
        assertEquals(text(R.string.text_enable_camera), title(dialog()));
        // The positive button issues the CAMERA request; the test then grants it and calls
        // onRequestPermissionsResult itself with request code 1 and a granted result.
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantCamera();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Once the result is handled, the camera is open and the app waits at the exposure step.
        assertNotNull(AppGlobals.camera);
        assertEquals(Main3Activity.AppState.state_set_exposure, Main3Activity.appState);
        // accepting the exposure leads on to the racers
        Main3Activity.acceptButton.performClick();
        idle();
        assertTrue(RaceDialog.racersDialog.isShowing());
    }

    @Test
    public void chronoPagePromptsForMissingModeLocationAndRacers() {
        start();
        // Cancels the dialog shown at start; tapping the lap text with no mode then brings back
        // the mode dialog.
        dialog().cancel();
        idle();
        View lap = activity.findViewById(R.id.chronoTextLap);
        lap.performClick();
        idle();
        assertNotNull(dialog().findViewById(R.id.button_mode_manual));
        chooseMode(R.id.button_mode_manual);
        // Cancelling after choosing manual keeps the mode, so the next lap tap asks only for a
        // location.
        dialog().cancel();
        idle();
        assertEquals(Main3Activity.RunMode.mode_manual, Main3Activity.runMode);
        lap.performClick();
        idle();
        assertEquals(text(R.string.text_set_location), title(dialog()));
        setLocation("manual-race");
        // Closes the racers dialog with an empty line-up; tapping the chrono time then toasts and
        // reopens it.
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(RaceDialog.racersDialog.isShowing());
        activity.findViewById(R.id.chronoTime).performClick();
        idle();
        assertEquals("no racers selected", toast());
        assertTrue(RaceDialog.racersDialog.isShowing());
    }

    @Test
    public void menuReopensModeLocationAndRacersAndShowsHelp() {
        startManual(1);
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The options menu has three items: choose mode, racers and help.
        assertEquals(3, menu.size());

        // Choosing the mode again leads through location to the racers dialog, with the line-up
        // left empty.
        shadowOf(activity).clickMenuItem(R.id.menu_choose_mode);
        idle();
        chooseMode(R.id.button_mode_manual);
        assertEquals(text(R.string.text_set_location), title(dialog()));
        setLocation("manual-race");
        assertTrue(RaceDialog.racersDialog.isShowing());
        assertEquals(0, AppGlobals.currentRace.racers.size());

        button(RaceDialog.racersDialog, AlertDialog.BUTTON_NEUTRAL);
        shadowOf(activity).clickMenuItem(R.id.menu_racers);
        idle();
        assertTrue(RaceDialog.racersDialog.isShowing());

        // Help shows the about/help panel, and tapping the ticker hides it.
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        assertEquals(View.VISIBLE, Main3Activity.aboutHelpPanel.getVisibility());
        Main3Activity.ticker.performClick();
        assertEquals(View.GONE, Main3Activity.aboutHelpPanel.getVisibility());
    }

    // ------------------------------------------------------------------ 2. location

    @Test
    public void existingLocationIsFoundByFullOrShortNameAndBlankIsRefused() {
        start();
        chooseMode(R.id.button_mode_manual);
        Dialog location = dialog();
        // the manual mode's one stored location, by its full name
        List<String> names = items(((EditSpinner) location.findViewById(R.id.dialog_setlocation_locationSpinner)).getAdapter());
        // Manual mode has one stored location; the list is passed as the failure message so a
        // mismatch shows what was found.
        assertEquals(names.toString(), 1, names.size());
        assertTrue(names.get(0), names.get(0).startsWith("manual-race  ("));
        ShadowToneGenerator.reset();
        // A name of only spaces is refused with the error tone, the dialog stays open and no
        // location is set.
        setLocation("   ");
        assertTrue(errorSounded());
        assertTrue(location.isShowing());
        assertNull(AppGlobals.currentLocation);

        // Picking the full name (short name, two spaces, then a parenthesised suffix) loads the
        // location's four seeded racers.
        setLocation(names.get(0));
        assertEquals("manual-race", AppGlobals.currentLocation.name);
        assertEquals(4, AppGlobals.currentLocation.racers.size());
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_NEUTRAL);
        reopenLocation();
        // Typing only the short name finds the same location, shown by its full name matching the
        // one listed.
        setLocation("manual-race");
        assertEquals(names.get(0), AppGlobals.currentLocation.fullName);
        assertEquals(4, AppGlobals.currentLocation.racers.size());
        assertTrue(RaceDialog.racersDialog.isShowing());
    }

    @Test
    public void newLocationIsCreatedAndRemoveDeletesItButNotBuiltIn() {
        manualAt("Garage");
        assertEquals("new location created", toast());
        // The DAO looks a location up by name and race type, here "manual".
        assertNotNull(AppGlobals.database.getLocationDao().getLocationByName("Garage", "manual"));
        // A racer is registered so that deleting the location can be shown to remove its racers;
        // the id is kept for that check.
        newRacer("Ann", "07");
        long id = AppGlobals.currentLocation.id;
        button(RaceDialog.racersDialog, AlertDialog.BUTTON_NEUTRAL);
        reopenLocation();
        Dialog location = dialog();
        EditSpinner field = location.findViewById(R.id.dialog_setlocation_locationSpinner);
        assertTrue(items(field.getAdapter()).contains(AppGlobals.currentLocation.fullName));

        // The built-in location is refused with the error tone and stays in the database.
        field.setText("manual-race");
        ShadowToneGenerator.reset();
        longClick(location.findViewById(R.id.dialog_setlocation_remove));
        assertTrue(errorSounded());
        assertNotNull(AppGlobals.database.getLocationDao().getLocationByName("manual-race", "manual"));

        field.setText("Garage");
        // Long-clicking remove with the new name deletes the location and every racer registered
        // at it.
        longClick(location.findViewById(R.id.dialog_setlocation_remove));
        assertEquals("location deleted", toast());
        assertNull(AppGlobals.database.getLocationDao().getLocationByName("Garage", "manual"));
        assertTrue(AppGlobals.database.getRacerDao().findAllByLocation(id).isEmpty());
    }

    // ------------------------------------------------------------------ 3. racers

    @Test
    public void newRacerIsRegisteredAndBlankOrDuplicateRefused() {
        manualAt("Garage");
        newRacer("Ann", "07");
        assertEquals("new racer registered", toast());
        Racer ann = AppGlobals.database.getRacerDao().findRacer(AppGlobals.currentLocation.id, "Ann", "07");
        assertNotNull(ann);
        // The slot's list shows the new racer under the label buildSpannedLabel makes from name,
        // number and colour.
        assertTrue(items(slot(0).getAdapter()).contains(Main3Activity.buildSpannedLabel("Ann", "07", ann.color).toString()));

        button(RaceDialog.racersDialog, AlertDialog.BUTTON_NEGATIVE);
        Dialog racer = dialog();
        ((EditText) racer.findViewById(R.id.dialog_racerName)).setText(" ");
        ShadowToneGenerator.reset();
        button(racer, AlertDialog.BUTTON_POSITIVE);
        assertTrue(errorSounded());
        assertTrue(racer.isShowing());
        ((EditText) racer.findViewById(R.id.dialog_racerName)).setText("Ann");
        ((EditText) racer.findViewById(R.id.dialog_racerNumber)).setText("07");
        // The same name and number at the same location are refused by toast, leaving one racer
        // stored.
        button(racer, AlertDialog.BUTTON_POSITIVE);
        assertEquals("ERROR: racer already registered at current location", toast());
        assertTrue(racer.isShowing());
        assertEquals(1, AppGlobals.database.getRacerDao().findAllByLocation(AppGlobals.currentLocation.id).size());
    }

    @Test
    public void editSavesNameNumberAndColour() {
        manualAt("Garage");
        newRacer("Ann", "07");
        // The racer is picked into slot 0 first; the slot's edit button opens the edit dialog for
        // it.
        pickRacer(0, FIRST_RACER_POSITION);
        click(RaceDialog.racersDialog, R.id.dialog_select_racer_edit1);
        Dialog edit = dialog();
        assertEquals(text(R.string.text_edit_racer), title(edit));
        ((EditText) edit.findViewById(R.id.dialog_racerName)).setText("Bob");
        ((EditText) edit.findViewById(R.id.dialog_racerNumber)).setText("08");
        View slider = edit.findViewById(R.id.colorSlider);
        long now = SystemClock.uptimeMillis();
        // A touch down and up at the slider's horizontal middle, y = 1, picks a colour; the value
        // is read from selectedRacer before saving.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 1, 0));
        int colour = Main3Activity.selectedRacer.color;
        button(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("racer updated", toast());
        Racer bob = AppGlobals.database.getRacerDao().findRacer(AppGlobals.currentLocation.id, "Bob", "08");
        assertNotNull(bob);
        assertEquals(colour, bob.color);
        assertTrue(colour != 0xFF006600);

        // the renamed racer is picked again by its new label
        pickRacer(0, 0);
        // Slot 0 is emptied and then filled again, so the line-up entry is keyed by the saved
        // name, number and colour.
        pickRacer(0, FIRST_RACER_POSITION);
        assertTrue(AppGlobals.currentRace.racers.containsKey(Main3Activity.buildSpannedLabel("Bob", "08", colour).toString()));
    }

    @Test
    public void deleteRemovesUserRacerAndRefusesSeededOnes() {
        manualAt("manual-race");
        newRacer("Ann", "07");
        // the seeded racers' codes have three characters: no edit dialog, nothing deleted
        pickRacer(0, FIRST_RACER_POSITION);
        ShadowToneGenerator.reset();
        // Editing a seeded racer only sounds the error tone; no edit dialog opens over the racers
        // dialog.
        click(RaceDialog.racersDialog, R.id.dialog_select_racer_edit1);
        assertTrue(errorSounded());
        assertTrue(RaceDialog.racersDialog.isShowing());
        Racer seeded = AppGlobals.currentRace.racers.values().iterator().next();
        assertFalse(RoomDB.deleteRacer(seeded));

        // The four seeded racers come first, so Ann is at FIRST_RACER_POSITION + 4.
        pickRacer(0, FIRST_RACER_POSITION + 4);
        click(RaceDialog.racersDialog, R.id.dialog_select_racer_edit1);
        Dialog edit = dialog();
        // A long click on the edit dialog's neutral button deletes the racer, from the database,
        // the location and the line-up.
        longClick(((AlertDialog) edit).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals("Ann registration deleted", toast());
        assertNull(AppGlobals.database.getRacerDao().findRacer(AppGlobals.currentLocation.id, "Ann", "07"));
        assertEquals(4, AppGlobals.currentLocation.racers.size());
        assertEquals(0, AppGlobals.currentRace.racers.size());
        // Position 0 empties a slot and position 1 is the virtual racer entry (pickRacer(2, 1) and
        // pickRacer(1, 1) show these), so six items fit those two plus the four seeded racers.
        assertEquals(items(slot(0).getAdapter()).toString(), 6, slot(0).getAdapter().getCount());
    }

    @Test
    public void motionModeAtANewLocationOpensTheRacersDialog() {
        // Motion mode at a new location still opens the racers dialog after the exposure is
        // accepted, with slot 0 empty.
        grantCamera();
        start();
        chooseMode(R.id.button_mode_motiondetect);
        setLocation("Garage Strip");
        Main3Activity.acceptButton.performClick();
        idle();
        assertTrue(RaceDialog.racersDialog.isShowing());
        assertEquals(0, slot(0).getSelectedItemPosition());
    }

    // ------------------------------------------------------------------ 4. line-up

    @Test
    public void lineUpShowsOnTheChrono() {
        // startManual(3) sets up three manual racers, confirmed by a toast that begins with the
        // count.
        startManual(3);
        assertTrue(ShadowToast.showedToast("3" + text(R.string.text_racers_selected)));
        assertFalse(RaceDialog.racersDialog.isShowing());
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);
        // The line-up is saved to preferences one racer per line, so three racers give three
        // lines.
        String saved = AppGlobals.prefs.getString("appstate_racers", "");
        assertEquals(3, saved.split("\n").length);
        assertTrue(saved.contains("Manual#3"));
        assertTrue(((TextView) activity.findViewById(R.id.manual_text_2)).getText().toString().contains("Manual#2"));
        // A manual button is shown only for a slot in use: slot 3 is visible and slot 4 is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manual_button_3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.manual_button_4).getVisibility());
        assertEquals("MA3", ((TextView) activity.findViewById(R.id.chronoMarker3)).getText().toString());
        assertTrue(Main3Activity.ticker.getText().toString().contains("Manual#1"));
    }

    @Test
    public void lineUpRefusesDuplicateAndEmptyRemoves() {
        manualAt("manual-race");
        pickRacer(0, FIRST_RACER_POSITION);
        pickRacer(1, FIRST_RACER_POSITION + 1);
        // Picking a racer who is already in the line-up is refused by toast, and the slot resets
        // to position 0.
        pickRacer(1, FIRST_RACER_POSITION);
        assertEquals("ERROR: racer already in race", toast());
        assertEquals(0, slot(1).getSelectedItemPosition());
        assertEquals(1, AppGlobals.currentRace.racers.size());
        pickRacer(1, FIRST_RACER_POSITION + 1);
        assertEquals(2, AppGlobals.currentRace.racers.size());
        // Picking position 0 removes the racer from that slot.
        pickRacer(0, 0);
        assertEquals(text(R.string.text_racer_removed), toast());
        assertEquals(1, AppGlobals.currentRace.racers.size());
        assertTrue(AppGlobals.currentRace.racers.keySet().toString().contains("Manual#2"));
        // the virtual racer is not offered in manual mode
        pickRacer(2, 1);
        assertEquals("coming soon", toast());
        assertEquals(0, slot(2).getSelectedItemPosition());
        assertTrue(RaceDialog.racersDialog.isShowing());
    }

    @Test
    public void lineUpIsSentToRemoteLinkClients() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        manualAt("manual-race");
        ChronoFragment chrono = Main3Activity.controllers.chronoFragment;
        // A long click and then a click on the broadcast button come before the in-process client
        // connects.
        longClick(chrono.broadcastButton);
        chrono.broadcastButton.performClick();
        idle();
        // A second RemoteLinkManager in client mode runs in the same process as the host.
        RemoteLinkManager client = new RemoteLinkManager(activity);
        client.mode = RemoteLinkManager.ConnectionMode.mode_client;
        try {
            client.connect();
            idle();
            client.startDiscovery(activity);
            idle();
            // the client (in this process) took the empty race sent on connecting: pick the location again
            reopenLocation();
            setLocation("manual-race");
            // Before the line-up is confirmed, the two-racer toast has not been shown.
            assertFalse(ShadowToast.showedToast("2 racers selected for race"));
            pickRacer(0, FIRST_RACER_POSITION);
            pickRacer(1, FIRST_RACER_POSITION + 1);
            button(RaceDialog.racersDialog, AlertDialog.BUTTON_POSITIVE);
            assertTrue(ShadowToast.showedToast("2 racers selected for race"));
        } finally {
            // The finally block disconnects both the client and the host so neither link outlives
            // the test.
            client.disconnect();
            Main3Activity.controllers.remoteLink.disconnect();
            idle();
        }
    }

    /** Grants the camera, runs a camera mode's setup up to the racers dialog at the location. */
    private void cameraModeAt(int modeButton, String location) {
        grantCamera();
        start();
        chooseMode(modeButton);
        setLocation(location);
        // Checks the exposure step was reached before accepting it, which opens the racers dialog.
        assertEquals(Main3Activity.AppState.state_set_exposure, Main3Activity.appState);
        Main3Activity.acceptButton.performClick();
        idle();
    }

    @Test
    public void colourModeRefusesSimilarColours() {
        cameraModeAt(R.id.button_mode_colortrax, "quick-race");
        Location track = AppGlobals.currentLocation;
        // Red and Rose have chroma pairs (100, -80) and (101, -79), one apart on each axis; Blue
        // at (-100, 90) is far from both.
        track.registerRacer(new Racer("Red", "01", 0xFFFF0000, (byte) 100, (byte) -80, track.id));
        track.registerRacer(new Racer("Rose", "02", 0xFFFF2020, (byte) 101, (byte) -79, track.id));
        track.registerRacer(new Racer("Blue", "03", 0xFF0000FF, (byte) -100, (byte) 90, track.id));
        RaceDialog.racersDialog.dismiss();
        Main3Activity.controllers.raceDialog.showSelectRacersDialog();
        idle();
        pickRacer(0, FIRST_RACER_POSITION);
        // Rose is refused as too close to Red already in the race, and the line-up stays at one;
        // Blue is accepted after.
        pickRacer(1, FIRST_RACER_POSITION + 1);
        assertEquals("ERROR: similar color already in race or background", toast());
        assertEquals(1, AppGlobals.currentRace.racers.size());
        pickRacer(1, FIRST_RACER_POSITION + 2);
        assertEquals(2, AppGlobals.currentRace.racers.size());
    }

    // ------------------------------------------------------------------ 5. virtual racer

    @Test
    public void virtualRacerReplaysStoredLaps() {
        cameraModeAt(R.id.button_mode_motiondetect, "motion-race");
        assertEquals(1, AppGlobals.currentRace.racers.size());
        // In motion mode position 1 opens the virtual racer dialog, where manual mode only toasts
        // "coming soon".
        pickRacer(1, 1);
        Dialog virtual = dialog();
        assertEquals(text(R.string.text_add_virtual), title(virtual));
        ((Spinner) virtual.findViewById(R.id.virtual_spinner_day)).setSelection(1);
        idle();
        Spinner races = virtual.findViewById(R.id.virtual_spinner_race);
        assertTrue(races.getCount() > 1);
        races.setSelection(1);
        idle();
        Spinner racers = virtual.findViewById(R.id.virtual_spinner_racer);
        racers.setSelection(1);
        idle();
        button(virtual, AlertDialog.BUTTON_POSITIVE);
        assertEquals("virtual racer added", toast());
        assertEquals(2, AppGlobals.currentRace.racers.size());
        Racer ghost = null;
        // The virtual racer is the one marked hidden.
        for (Racer r : AppGlobals.currentRace.racers.values()) if (r.hidden) ghost = r;
        assertNotNull(ghost);
        // Laps stored before the race, compared at the end to show that replaying adds none.
        int stored = AppGlobals.database.getLapDao().getAllLaps().size();

        button(RaceDialog.racersDialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppGlobals.currentRace.finished);
        Main3Activity.controllers.chronoFragment.chronoTime.performClick();
        wait(20000);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
        // 120 s of looper time lets every stored lap replay.
        wait(120000);
        // each stored lap comes again at its time: lap 0 five seconds after the start, then its lap times
        assertEquals(ghost.lapHistory.size(), ghost.laps.size());
        assertEquals(5000, ghost.laps.get(0).endTime - AppGlobals.currentRace.startTime);
        for (Lap lap : ghost.lapHistory)
            assertEquals(lap.laptime, ghost.laps.get(lap.position).laptime);
        assertTrue(Main3Activity.ticker.getText().toString().contains(ghost.name));
        assertEquals(stored + 0, AppGlobals.database.getLapDao().getAllLaps().size());
    }
}
