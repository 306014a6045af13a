/*
 * Builds and runs the app's setup dialogs: choosing a run mode, asking for permissions, choosing a
 * location, filling four racer slots for the current race, registering and editing racers, adding
 * a virtual racer from stored laps, and muting racers on the remote-link panel. The usual path is
 * showModeSelectDialog, then Main3Activity.changeMode, then showSetLocationDialog, then
 * handleSetLocation, which leads either to a camera step or to showSelectRacersDialog. The save
 * and delete paths of the racer dialogs go back to showSelectRacersDialog. Some state is static on
 * this class (builder, inflater, editDialog, racersDialog), so a later instance or dialog replaces
 * what an earlier one set. Other state is static on AppGlobals and Main3Activity, such as
 * currentLocation, currentRace and selectedRacer, and the dialogs change those objects in place.
 */
package com.selletor.colortrax;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.google.android.gms.nearby.Nearby;
import com.reginald.editspinner.EditSpinner;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Instances are passed as the click listener for the location remove button and for the four
 * remote-link audio buttons. Clicks on those views arrive in onClick below.
 */
public class RaceDialog implements View.OnClickListener {
    /**
     * Refers to the same object as this. It is the value handed to setOnClickListener when this
     * instance should receive the clicks.
     */
    final private RaceDialog self;
    final private Context context;
    final private Activity activity;
    /**
     * Static, so every constructor call overwrites it with that activity's inflater.
     * showEditRacerDialog and showNewRacerDialog inflate through it. showAddVirtualRacerDialog
     * uses a local variable of the same name instead.
     */
    private static LayoutInflater inflater;
    /**
     * Shared by the edit-racer and new-racer dialogs. Whichever of them was built last is the one
     * close() can dismiss.
     */
    private static AlertDialog editDialog;
    /**
     * Replaced at the start of most dialog methods before any setter is called. The permission
     * dialogs and the remote-link dialog use a local builder instead.
     */
    private static AlertDialog.Builder builder;
    private AlertDialog remoteLinkDialog, locationDialog;
    /**
     * These view fields point at the views of the dialog inflated most recently. The colour, save
     * and detect handlers read the fields when they run, not captured locals.
     */
    private EditText racerNumberField, racerNameField;
    private LinearLayout badgeBackground;
    private ColorSeekBar colorSlider;
    private ImageButton audioButton1, audioButton2, audioButton3, audioButton4;
    private TextView racerLabel1, racerLabel2, racerLabel3, racerLabel4;
    /**
     * The lap picked in the virtual-racer dialog. It is null while the racer spinner shows its
     * "select ..." placeholder, and the OK button refuses to act while it is null.
     */
    private Lap selectedLap;
    /**
     * handleRacerSelection compares these with ==, not equals. The spinner lists must therefore
     * hold these exact objects, and showSelectRacersDialog assigns them before building those
     * lists.
     */
    private String selectLabel, emptyOption;
    /**
     * Matched by identity in handleRacerSelection, the same way as selectLabel and emptyOption.
     */
    private CharSequence virtualRacerLabel;
    /**
     * The laps of the race picked in the virtual-racer dialog. The racer spinner's position p maps
     * to previousLaps.get(p - 1), because position 0 is the placeholder.
     */
    private List<Lap> previousLaps;
    /**
     * Slot i belongs to racer spinner i of the selection dialog. A null entry is an empty slot.
     * handleRacerSelection and removeRacer keep these slots matched with the entries of
     * currentRace.racers.
     */
    private Racer[] selectedRacers = new Racer[4];
    private int selectedColor;
    /**
     * Set to null while showSelectRacersDialog builds a new dialog, and assigned again once
     * builder.create() returns.
     */
    public static AlertDialog racersDialog;
    /**
     * pitIndex and groupIndex are copied from the edited racer when the Detect button is pressed,
     * just before the app switches to state_selectcolor.
     */
    public byte pitIndex;
    public byte groupIndex;

    public RaceDialog(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        // The activity's inflater goes into a static field, so it is shared by every RaceDialog.
        inflater = this.activity.getLayoutInflater();
        self = this;
    }

    /**
     * Shows the reminder only once per mode change, because the flag is cleared right after the
     * message.
     */
    private void showRaceOptionsReminder() {
        if (Main3Activity.modeChanged) {
            Main3Activity.showMessage(context.getResources().getString(R.string.reminder_raceoptions));
            Main3Activity.modeChanged = false;
        }
    }

    @Override
    public void onClick(View view) {
        // The beep plays for every click routed here, including ids that match no case.
        Main3Activity.playBeep();
        switch (view.getId()) {
            case R.id.dialog_setlocation_remove:
                // A plain click only explains what to do. The location is actually deleted by the
                // long-click listener set in showSetLocationDialog.
                Main3Activity.showError("long-click to permanently delete location");
                break;

            case R.id.dialog_select_racer_edit1:
            case R.id.dialog_select_racer_edit2:
            case R.id.dialog_select_racer_edit3:
            case R.id.dialog_select_racer_edit4:
                Main3Activity.showError("long-click to permanently delete racer from this location");
                break;

            case R.id.dialog_remotelink_audio1:
                // Each audio case checks the race size first, so toggleRemoteAudio only gets an
                // index that exists. With two racers, audio buttons 3 and 4 do nothing.
                if (AppGlobals.currentRace.racers.size() > 0)
                    toggleRemoteAudio(0, view);
                break;

            case R.id.dialog_remotelink_audio2:
                if (AppGlobals.currentRace.racers.size() > 1)
                    toggleRemoteAudio(1, view);
                break;

            case R.id.dialog_remotelink_audio3:
                if (AppGlobals.currentRace.racers.size() > 2)
                    toggleRemoteAudio(2, view);
                break;

            case R.id.dialog_remotelink_audio4:
                if (AppGlobals.currentRace.racers.size() > 3)
                    toggleRemoteAudio(3, view);
                break;

            default:
                break;
        }
    }

    /**
     * Frees the racer's colour reservation when the mode is colortrax, then removes the racer from
     * the current race. The location's racer list and the database are left unchanged.
     */
    private void removeRacer(Racer racer) {
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax) {
            AppGlobals.colorDetector.removeRacerFromMap(racer, 2);
        }
        // Removes by value through the values view, so the map key does not need to match the
        // racer's current label.
        AppGlobals.currentRace.racers.values().remove(racer);
    }

    /** Keys each racer anew by its label text, keeping their order. */
    private static void keyByLabel(Map<String, Racer> racers) {
        // The values are copied first because clearing the map also empties its live values view.
        List<Racer> inOrder = new ArrayList<>(racers.values());
        racers.clear();
        for (Racer racer : inOrder) racers.put(racer.label.toString(), racer);
    }

    /**
     * Three cascading spinners: picking a day fills the race spinner, and picking a race fills the
     * racer spinner. Each list starts with a placeholder at position 0, which the listeners
     * ignore. OK is accepted only after a racer lap is chosen.
     */
    private void showAddVirtualRacerDialog() {

        // A one-element array because the anonymous listener below has to assign the day, and it
        // can only capture effectively final locals.
        final String[] selectedDay = new String[1];
        builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        LayoutInflater inflater = activity.getLayoutInflater();
        Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_addracer);
        drawable.setColorFilter(activity.getResources().getColor(R.color.colortrax_green), PorterDuff.Mode.SRC_IN);
        builder.setIcon(drawable);
        builder.setTitle(R.string.text_add_virtual);
        // Passed a null listener here and replaced after show(). An AlertDialog button set through
        // the builder closes the dialog on every click, so replacing it lets a click with no lap
        // chosen keep the dialog open.
        builder.setPositiveButton(R.string.text_ok, null);
        builder.setNeutralButton(R.string.text_cancel, null);

        builder.setMessage("select a previous race to create a 'virtual racer':");
        final View dialogView = inflater.inflate(R.layout.dialog_load_virtual_racer, null);
        builder.setView(dialogView);

        Spinner racerSpinner = dialogView.findViewById(R.id.virtual_spinner_racer);
        List<CharSequence> strings1 = new ArrayList<>();
        final ArrayAdapter<CharSequence> racerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, android.R.id.text1, strings1);
        racerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        racerSpinner.setAdapter(racerAdapter);
        racerSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                Main3Activity.playBeep();
                // Position 0 is the placeholder. Clearing selectedLap makes OK refuse instead of
                // reusing an earlier pick.
                if (position == 0) {
                    selectedLap = null;
                    return;
                }
                // Positions are one ahead of the list. For example, position 3 gives
                // previousLaps.get(2).
                selectedLap = previousLaps.get(position - 1);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        Spinner raceSpinner = dialogView.findViewById(R.id.virtual_spinner_race);
        List<Race> strings2 = new ArrayList<>();
        final ArrayAdapter<Race> raceAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, android.R.id.text1, strings2);
        raceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        raceSpinner.setAdapter(raceAdapter);
        raceSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // The placeholder at position 0 is ignored, so the racer list already loaded stays
                // as it is.
                if (position == 0)
                    return;

                Main3Activity.playBeep();
                // The race's startTime is the key used to fetch its laps.
                long raceId = ((Race) arg0.getItemAtPosition(position)).startTime;
                // The placeholder goes in first so that racer positions stay one ahead of
                // previousLaps.
                racerAdapter.clear();
                racerAdapter.add("select ...");
                racerSpinner.setSelection(0);
                List<CharSequence> strings = new ArrayList<>();
                // Replaces previousLaps with the laps of this race, in the order the DAO returns
                // them, which is also the order of the labels below.
                previousLaps = AppGlobals.database.getLapDao().getLapsFrom(raceId);
                for (Lap lap : previousLaps)
                    strings.add(Main3Activity.buildSpannedLabel(lap.racerName, lap.racerCode, lap.racerColor));
                racerAdapter.addAll(strings);
                racerAdapter.notifyDataSetChanged();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        Spinner daySpinner = dialogView.findViewById(R.id.virtual_spinner_day);
        // Copies the DAO's day list into a new list so the placeholder can be inserted at index 0.
        List<CharSequence> strings = new ArrayList<>(AppGlobals.database.getLapDao().getRaceDays());
        strings.add(0, "select ...");
        final ArrayAdapter<CharSequence> daysAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, android.R.id.text1, strings);
        daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(daysAdapter);
        daySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                if (position == 0)
                    return;

                Main3Activity.playBeep();
                selectedDay[0] = arg0.getItemAtPosition(position).toString();
                raceAdapter.clear();
                // A placeholder Race takes position 0, and the race listener ignores that
                // position.
                raceAdapter.add(new Race(0L, "select ...", -1L));
                raceAdapter.addAll(AppGlobals.database.getRaceDao().findByDate(selectedDay[0]));
                raceAdapter.notifyDataSetChanged();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // getButton only returns the button after show(), which is why the OK handler is attached
        // after this call.
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main3Activity.playBeep();
                // With a lap chosen, the dialog closes. The selection dialog then reopens and the
                // race view refreshes, whether or not addVirtualRacer succeeded. With no lap
                // chosen, only the error sound plays and the dialog stays open.
                if (selectedLap != null) {
                    dialog.dismiss();
                    if (Main3Activity.addVirtualRacer(selectedLap))
                        Main3Activity.showMessage("virtual racer added");
                    else
                        Main3Activity.showError("virtual racer NOT added");
                    showSelectRacersDialog();
                    Main3Activity.controllers.chronoFragment.updateRaceView();
                } else
                    Main3Activity.playErrorSound();
            }
        });
    }

    /**
     * With no current location, goes to the location dialog instead of the racer dialog.
     */
    private void checkLocationThenShow() {
        if (AppGlobals.currentLocation != null)
            showSelectRacersDialog();
        else
            showSetLocationDialog();
    }

    /**
     * Every row is first dimmed and cleared. Then the first four racers of the race, in map order,
     * fill rows 1 to 4 at full opacity. This is the same order toggleRemoteAudio indexes, and a
     * racer with lapOpen set gets a dimmed audio button. The label and button fields must already
     * be set by showRemoteLinkDialog.
     */
    private void refreshRemoteLinkLabels() {
        ((LinearLayout) racerLabel1.getParent()).setAlpha(0.33f);
        racerLabel1.setText("");
        ((LinearLayout) racerLabel2.getParent()).setAlpha(0.33f);
        racerLabel2.setText("");
        ((LinearLayout) racerLabel3.getParent()).setAlpha(0.33f);
        racerLabel3.setText("");
        ((LinearLayout) racerLabel4.getParent()).setAlpha(0.33f);
        racerLabel4.setText("");
        Iterator<Racer> iterator = AppGlobals.currentRace.racers.values().iterator();
        if (iterator.hasNext()) {
            Racer r = iterator.next();
            racerLabel1.setText(r.label);
            ((LinearLayout) racerLabel1.getParent()).setAlpha(1.0f);
            if (r.lapOpen) audioButton1.setAlpha(0.33f);
        }
        if (iterator.hasNext()) {
            Racer r = iterator.next();
            racerLabel2.setText(r.label);
            ((LinearLayout) racerLabel2.getParent()).setAlpha(1.0f);
            if (r.lapOpen) audioButton2.setAlpha(0.33f);
        }
        if (iterator.hasNext()) {
            Racer r = iterator.next();
            racerLabel3.setText(r.label);
            ((LinearLayout) racerLabel3.getParent()).setAlpha(1.0f);
            if (r.lapOpen) audioButton3.setAlpha(0.33f);
        }
        if (iterator.hasNext()) {
            Racer r = iterator.next();
            racerLabel4.setText(r.label);
            ((LinearLayout) racerLabel4.getParent()).setAlpha(1.0f);
            if (r.lapOpen) audioButton4.setAlpha(0.33f);
        }
    }

    /**
     * A location dialog already showing is dismissed first. deleteLocation calls this method again
     * while one is open, so this keeps them from stacking.
     */
    public void showSetLocationDialog() {
        if (locationDialog != null)
            if (locationDialog.isShowing())
                locationDialog.dismiss();

        // The splash is hidden and the main panel shown, so the dialog appears over the working
        // screen.
        if (Main3Activity.splashView != null) {
            AppGlobals.logDebug(":::mydialogs", "hide splash");
            Main3Activity.splashView.setVisibility(View.GONE);
        }
        if (Main3Activity.mainPanel != null)
            Main3Activity.mainPanel.setVisibility(View.VISIBLE);

        builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);

        builder.setTitle(R.string.text_set_location);
        builder.setMessage(context.getString(R.string.text_set_location_desc));
        Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_folder_shared_white_48dp);
        drawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        builder.setIcon(drawable);
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_set_location, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.text_next, null);
        // Cancelling with no location chosen yet sends the user back to mode selection, with the
        // run mode reset to unselected.
        builder.setNeutralButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playErrorSound();
                locationDialog.dismiss();
                if (AppGlobals.currentLocation == null) {
                    Main3Activity.runMode = Main3Activity.RunMode.mode_unselected;
                    showModeSelectDialog();
                }
            }
        });
        locationDialog = builder.create();

        final Button[] okButtons = {locationDialog.getButton(AlertDialog.BUTTON_POSITIVE)};
        final EditSpinner locationSpinner = dialogView.findViewById(R.id.dialog_setlocation_locationSpinner);
        // Only locations whose type matches the current raceMode are offered.
        List<CharSequence> strings = new ArrayList<>(AppGlobals.database.getLocationDao().getFullNamesByType(Main3Activity.raceMode));
        ArrayAdapter<CharSequence> stringArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, android.R.id.text1, strings);
        stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(stringArrayAdapter);
        locationSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Main3Activity.playBeep();
                locationSpinner.setSelection(0);
            }
        });

        locationDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button is fetched here because it only exists once the dialog is shown.
                // Replacing its listener keeps the dialog open when the name is empty.
                okButtons[0] = locationDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButtons[0].setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is taken from the spinner's text and trimmed. A name that was
                        // typed in and a name picked from the list are both accepted.
                        String name = locationSpinner.getText().toString().trim();
                        if (name.length() == 0) {
                            Main3Activity.playErrorSound();
                            return;
                        }
                        Main3Activity.playBeep();
                        // The dialog is dismissed before handleSetLocation runs, because that
                        // method may go on to camera steps or open the racer dialog.
                        locationDialog.dismiss();
                        handleSetLocation(name);
                    }
                });
            }
        });

        dialogView.findViewById(R.id.dialog_setlocation_remove).setOnClickListener(self);
        ((ImageButton) dialogView.findViewById(R.id.dialog_setlocation_remove)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Main3Activity.playBeep();
                // The long-click deletes the location whose name is in the text field, which is
                // not necessarily the selected list item.
                String locName = locationSpinner.getText().toString().trim();
                deleteLocation(locName);
                return true;
            }
        });

        locationDialog.show();
    }

    /**
     * The cancel button resets the run mode and returns to mode selection. Continue asks for
     * CAMERA with request code 1, which the activity's permission-result callback receives.
     */
    public void showCameraPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_video);
        drawable.setColorFilter(activity.getResources().getColor(R.color.colortrax_green), PorterDuff.Mode.SRC_IN);
        builder.setIcon(drawable);
        builder.setTitle(R.string.text_enable_camera);
        builder.setMessage("In order to enable Motion Detect or ColorTrax mode, which tracks laps using the camera, the camera permission must be enabled.");
        builder.setPositiveButton(R.string.text_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playBeep();
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                        1);
            }
        });
        builder.setNeutralButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playErrorSound();
                Main3Activity.runMode = Main3Activity.RunMode.mode_unselected;
                showModeSelectDialog();
            }
        });
        builder.show();
    }

    /**
     * Asks for fine location with request code 98. Unlike the coarse version below, cancelling
     * here only plays a sound and leaves the run mode unchanged.
     */
    public void showNearbyFinePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_nearby_white);
        drawable.setColorFilter(activity.getResources().getColor(R.color.colortrax_green), PorterDuff.Mode.SRC_IN);
        builder.setIcon(drawable);
        builder.setTitle(R.string.text_active_remote);
        builder.setMessage("Remote Link functions use Google's NEARBY feature, which requires FINE Location access. No internet or mobile data is required, and no location or information is stored or transmitted.");
        builder.setPositiveButton(R.string.text_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playBeep();
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        98);

            }
        });
        builder.setNeutralButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playErrorSound();
            }
        });
        builder.show();
    }

    /**
     * Asks for coarse location with request code 99. Cancelling resets the run mode and reopens
     * mode selection.
     */
    public void showNearbyCoarsePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_nearby_white);
        drawable.setColorFilter(activity.getResources().getColor(R.color.colortrax_green), PorterDuff.Mode.SRC_IN);
        builder.setIcon(drawable);
        builder.setTitle(R.string.text_active_remote);
        builder.setMessage("Remote Link functions use Google's NEARBY feature, which requires location access. No internet or mobile data is required, and no location or information is stored or transmitted.");
        builder.setPositiveButton(R.string.text_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playBeep();
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        99);
            }
        });
        builder.setNeutralButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playErrorSound();
                Main3Activity.runMode = Main3Activity.RunMode.mode_unselected;
                showModeSelectDialog();
            }
        });
        builder.show();
    }

    /**
     * Asks for storage read and write in a single request with code 2. Cancelling only closes this
     * prompt.
     */
    public void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_location);
        drawable.setColorFilter(activity.getResources().getColor(R.color.colortrax_green), PorterDuff.Mode.SRC_IN);
        builder.setIcon(drawable);
        builder.setTitle(R.string.text_enable_local_storage);
        builder.setMessage("In order to save and view Charts, allow storage access on the next screen (all files stored in 'Downloadx') ...");
        builder.setPositiveButton(R.string.text_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playBeep();
                ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        });
        builder.setNeutralButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playErrorSound();
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void showSelectRacersDialog() {
        // Without a location, checkLocationThenShow sends the user to the location dialog instead.
        if (AppGlobals.currentLocation == null) {
            checkLocationThenShow();
            return;
        }
        // The slots are recreated empty here. The loop further down refills them from currentRace.
        racersDialog = null;
        selectedRacers = new Racer[4];
        Main3Activity.mainHandler.post(Main3Activity.tickerUpdater);
        builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_select_racers, null);
        builder.setView(dialogView);

        // start of the current local day, in UTC millis
        long today = new Date().getTime();
        long tzOffset = TimeZone.getDefault().getOffset(today);
        // For example, with now = 100,000,000 ms and an offset of +7,200,000: 107,200,000 /
        // 86,400,000 = 1, so the result is 86,400,000 − 7,200,000 = 79,200,000, which is local
        // midnight. The offset used is the one in force at this moment.
        today = (today + tzOffset) / 86400000L * 86400000L - tzOffset;

        // The race number is the count of races stored since local midnight plus one. With two
        // earlier races today, the title reads "Race #3".
        final int raceCount = AppGlobals.database.getRaceDao().findSince(today).size() + 1;
        TextView label = dialogView.findViewById(R.id.selectracers_title);
        label.setText(" Race #" + raceCount + " -- " + AppGlobals.currentLocation.fullName);
        virtualRacerLabel = Main3Activity.buildSpannedLabel("Virtual Racer ...", " V0 ", Color.BLACK);
        selectLabel = "select ...";
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect)
            emptyOption = "empty or virtual ...";
        else
            emptyOption = "empty or select ...";

        // In motion-detect mode, slot 1 lists "select ..." and the visible racers, while slots 2
        // to 4 list the empty option, the virtual entry and the hidden racers. In other modes, all
        // four slots use one shared list: the empty option, the virtual entry, then every racer of
        // the location.
        List<CharSequence> strings = new ArrayList<>(4);
        List<CharSequence> strings2 = new ArrayList<>(4);
        List<CharSequence> strings3 = new ArrayList<>(2);
        strings3.add(emptyOption);
        strings3.add(virtualRacerLabel);
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect) {
            strings2.add(selectLabel);
            for (Racer racer : AppGlobals.currentLocation.racers.values()) {
                if (racer.hidden)
                    strings3.add(racer.label);
                else
                    strings2.add(racer.label);
            }
        } else {
            strings.add(emptyOption);
            strings.add(virtualRacerLabel);
            for (Racer racer : AppGlobals.currentLocation.racers.values())
                strings.add(racer.label);
        }

        final Spinner[] spinners = new Spinner[4];
        // Each edit button opens the editor for its slot's current racer. An empty slot passes
        // null, and showEditRacerDialog answers that with the error sound.
        dialogView.findViewById(R.id.dialog_select_racer_edit1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditRacerDialog(selectedRacers[0]);
            }
        });
        dialogView.findViewById(R.id.dialog_select_racer_edit2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditRacerDialog(selectedRacers[1]);
            }
        });
        dialogView.findViewById(R.id.dialog_select_racer_edit3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditRacerDialog(selectedRacers[2]);
            }
        });
        dialogView.findViewById(R.id.dialog_select_racer_edit4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditRacerDialog(selectedRacers[3]);
            }
        });


        final Spinner spinnerRacer1 = dialogView.findViewById(R.id.dialog_select_racer_racer1);
        ArrayAdapter<CharSequence> stringArrayAdapter;
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect)
            stringArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, strings2);
        else
            stringArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, strings);
        stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRacer1.setAdapter(stringArrayAdapter);
        spinners[0] = spinnerRacer1;

        final Spinner spinnerRacer2 = dialogView.findViewById(R.id.dialog_select_racer_racer2);
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect)
            stringArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, strings3);
        else
            stringArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, strings);
        stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRacer2.setAdapter(stringArrayAdapter);
        spinners[1] = spinnerRacer2;

        final Spinner spinnerRacer3 = dialogView.findViewById(R.id.dialog_select_racer_racer3);
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect)
            stringArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, strings3);
        else
            stringArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, strings);
        stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRacer3.setAdapter(stringArrayAdapter);
        spinners[2] = spinnerRacer3;

        final Spinner spinnerRacer4 = dialogView.findViewById(R.id.dialog_select_racer_racer4);
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect)
            stringArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, strings3);
        else
            stringArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, strings);
        stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRacer4.setAdapter(stringArrayAdapter);
        spinners[3] = spinnerRacer4;

        // Close only dismisses the dialog. Racers already placed in slots stay in the race.
        builder.setNeutralButton(R.string.text_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playBeep();
                racersDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.text_new_racer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playBeep();
                racersDialog.dismiss();
                // In colortrax mode a default racer is numbered from the location's racer count:
                // with three racers it becomes "Racer4" with code "04". The app then goes to
                // colour selection. Other modes open the new-racer form, which builds the same
                // kind of default.
                if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax) {
                    int racerCount = AppGlobals.currentLocation.racers.size() + 1;
                    Main3Activity.selectedRacer = new Racer("Racer" + racerCount, String.format("%02d", racerCount), 0xFF006600, (byte) -1, (byte) -1,
                            AppGlobals.currentLocation.id);
                    Main3Activity.changeState(Main3Activity.AppState.state_selectcolor);
                } else {
                    showNewRacerDialog(null);
                }
            }
        });
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playBeep();
                // App state is saved before the motion-detect check, so it is saved even when that
                // check ends the handler early.
                Main3Activity.saveAppState();
                if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect) {
                    // Motion detect needs a racer in slot 1, and that racer becomes the detector's
                    // racer.
                    if (selectedRacers[0] == null) {
                        Main3Activity.playErrorSound();
                        return;
                    }
                    AppGlobals.motionDetector.racer = selectedRacers[0];
                }
                RaceDialog.racersDialog.dismiss();
                // Internal ids are assigned only after the final set of racers is known.
                if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax)
                    AppGlobals.colorDetector.assignInternalIds();

                Main3Activity.showAndSay(AppGlobals.currentRace.racers.size() + context.getString(R.string.text_racers_selected));
                RemoteLinkManager remoteLinkManager = Main3Activity.controllers.remoteLink;
                // The new race setup is sent to every remote-link peer.
                remoteLinkManager.sendPacketAll(remoteLinkManager.buildRacePacket());
                showRaceOptionsReminder();
                // The race ends up marked finished exactly when at least one of its racers is
                // hidden.
                AppGlobals.currentRace.finished = false;
                for (Racer r : AppGlobals.currentRace.racers.values()) {
                    if (r.hidden) {
                        AppGlobals.currentRace.finished = true;
                        break;
                    }
                }
                Main3Activity.changeState(Main3Activity.AppState.state_idle);
                Main3Activity.controllers.chronoFragment.updateRaceView();
                Main3Activity.controllers.chronoFragment.clearMarkers();
                Main3Activity.ticker.updateTicker("pre-race");
            }
        });

        int i = 0;
        int idx;
        // Slot i takes the race's i-th racer in map order, so this expects at most four racers.
        // findSpinnerPosition returns 0 for a label it cannot find, which shows the first entry
        // while the slot still holds the racer.
        for (Racer r : AppGlobals.currentRace.racers.values()) {
            idx = findSpinnerPosition(spinners[i], r.label.toString());
            spinners[i].setSelection(idx, false);
            selectedRacers[i] = r;
            i++;
        }

        racersDialog = builder.create();
        // Selection handlers are attached only once the dialog shows, after the slots above were
        // preselected. A later selection that repeats a slot's current racer returns early in
        // handleRacerSelection.
        racersDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                spinnerRacer4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        handleRacerSelection(3, adapterView, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                spinnerRacer3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        handleRacerSelection(2, adapterView, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                spinnerRacer2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        handleRacerSelection(1, adapterView, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                spinnerRacer1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        handleRacerSelection(0, adapterView, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                // In motion detect with an empty race, the first visible racer is chosen
                // automatically. Position 1 is used because position 0 is "select ...".
                if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect)
                    if (AppGlobals.currentRace.racers.size() == 0 && spinnerRacer1.getCount() > 1)
                        spinnerRacer1.setSelection(1, false);
            }
        });

        racersDialog.show();
    }

    public void showModeSelectDialog() {
        final AlertDialog dialog;
        // The splash is hidden and the pager is moved to page 1 before the mode choice appears.
        Main3Activity.splashView.setVisibility(View.GONE);
        Main3Activity.viewPager.setCurrentItem(1);
        builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);

        Main3Activity.stopSound(Main3Activity.crowdStreamId);
        // TTS is dropped when TextToSpeech reports no default engine, so later code sees it as
        // unavailable.
        if (AppGlobals.tts != null)
            if (AppGlobals.tts.getDefaultEngine() == null)
                AppGlobals.tts = null;
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_mode_select, null);
        builder.setView(dialogView);

        // The casts need these views to be PercentRelativeLayout in the layout, which is a
        // RelativeLayout subclass.
        RelativeLayout button1 = (PercentRelativeLayout) dialogView.findViewById(R.id.button_mode_manual);
        RelativeLayout button2 = (PercentRelativeLayout) dialogView.findViewById(R.id.button_mode_colortrax);
        RelativeLayout button3 = (PercentRelativeLayout) dialogView.findViewById(R.id.button_mode_remote);
        RelativeLayout button4 = (PercentRelativeLayout) dialogView.findViewById(R.id.button_mode_motiondetect);

        dialog = builder.create();

        // Each mode button closes the dialog and passes its mode to Main3Activity.changeMode,
        // which performs the switch.
        button4.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main3Activity.playBeep();
                dialog.dismiss();
                Main3Activity.changeMode(Main3Activity.RunMode.mode_motiondetect);
            }
        });
        button2.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main3Activity.playBeep();
                dialog.dismiss();
                Main3Activity.changeMode(Main3Activity.RunMode.mode_colortrax);
            }
        });
        button1.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main3Activity.playBeep();
                dialog.dismiss();
                Main3Activity.changeMode(Main3Activity.RunMode.mode_manual);
            }
        });
        button3.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main3Activity.playBeep();
                dialog.dismiss();
                Main3Activity.changeMode(Main3Activity.RunMode.mode_remotelink);
            }
        });

        // A touch outside does not close the dialog, but the back key can still cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        Main3Activity.aboutHelpPanel.setVisibility(View.GONE);
        // Showing is skipped on a finishing activity, because its window can no longer host a
        // dialog.
        if (!activity.isFinishing())
            dialog.show();
    }

    /**
     * The location is looked up by name within the current raceMode, and an unknown name creates a
     * new location. A new colortrax location goes to the white-balance step and stops there.
     * Otherwise colortrax and motion detect go to the exposure-lock step, and the remaining modes
     * open racer selection directly.
     */
    public void handleSetLocation(String locationName) {
        AppGlobals.logDebug(":::mydialogs", "handleSetLocation(): " + locationName);
        Main3Activity.controllers.chronoFragment.updateRaceView();
        Main3Activity.controllers.chronoFragment.clearMarkers();
        AppGlobals.currentLocation = RoomDB.findLocation(locationName, Main3Activity.raceMode);
        if (AppGlobals.currentLocation == null) {
            AppGlobals.currentLocation = new Location(locationName, "auto", Main3Activity.raceMode, true);
            Main3Activity.showMessage("new location created");
            if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax) {
                // appState is set before the camera call, so the camera path knows which setup
                // step to show.
                Main3Activity.appState = Main3Activity.AppState.state_set_white_balance;
                if (AppGlobals.camera != null)
                    Main3Activity.showSetWhiteBalance();
                else
                    Main3Activity.startCameraIfNeeded();
                return;
            }
            // The colortrax white balance step saves its location; other modes save it here.
            AppGlobals.currentLocation.id = AppGlobals.currentLocation.save();
        }
        // An existing colortrax location skips white balance and goes straight to exposure lock.
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax || Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect) {
            Main3Activity.appState = Main3Activity.AppState.state_set_exposure;
            if (AppGlobals.camera == null)
                Main3Activity.startCameraIfNeeded();
            else
                Main3Activity.showSetExposureLock();
            return;
        }

        showSelectRacersDialog();
    }

    /**
     * Edits the racer object in place through Main3Activity.selectedRacer. Save writes the changes
     * to the database and rebuilds the map keys. Delete removes the racer. Detect, in colortrax
     * only, hands off to colour selection without saving.
     */
    public void showEditRacerDialog(Racer racer) {
        AppGlobals.logDebug(":::mydialogs", "ShowEditRacer()");
        if (racer == null) {
            Main3Activity.playErrorSound();
            return;
        }

        // Racers whose code is three or more characters are refused.
        if (racer.code.length() > 2) {
            Main3Activity.playErrorSound();
            return;
        }

        builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        Main3Activity.selectedRacer = racer;
        builder.setTitle(R.string.text_edit_racer);
        // Null listeners here. The real handlers are attached after show() so that a click does
        // not close the dialog on its own.
        builder.setPositiveButton(R.string.text_save, null);
        builder.setNeutralButton(R.string.text_delete, null);
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax) {
            builder.setNegativeButton(R.string.text_detect, null);
        }
        Main3Activity.playBeep();
        // The racers dialog is closed while editing. The save and delete handlers open a new one.
        AppCompatDialog old = racersDialog;
        if (old != null) {
            old.dismiss();
        }
        final View dialogView = inflater.inflate(R.layout.dialog_new_racer, null);
        builder.setView(dialogView);

        Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_addracer);
        drawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        builder.setIcon(drawable);

        builder.setMessage("Location: " + AppGlobals.currentLocation.fullName);
        racerNumberField = dialogView.findViewById(R.id.dialog_racerNumber);
        racerNameField = dialogView.findViewById(R.id.dialog_racerName);
        badgeBackground = dialogView.findViewById(R.id.view_badge_background);
        colorSlider = dialogView.findViewById(R.id.colorSlider);

        selectedColor = Main3Activity.selectedRacer.color;
        racerNumberField.setText(Main3Activity.selectedRacer.code);
        racerNameField.setText(Main3Activity.selectedRacer.name);
        badgeBackground.setBackgroundColor(selectedColor);
        racerNumberField.setTextColor(Main3Activity.contrastColor(selectedColor));
        editDialog = builder.create();
        editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // A slider position of 0 is ignored. Any other position sets the racer's colour at
                // once, before Save is pressed.
                colorSlider.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
                    @Override
                    public void onColorChangeListener(int position, int color1, int color2) {
                        if (position == 0) return;
                        badgeBackground.setBackgroundColor(color2);
                        racerNumberField.setTextColor(Main3Activity.contrastColor(color2));
                        selectedColor = color2;
                        Main3Activity.selectedRacer.color = selectedColor;
                    }
                });
            }
        });

        editDialog.show();
        // getWindow and getButton are used only after show(), once the dialog's views exist.
        editDialog.getWindow().setBackgroundDrawableResource(R.drawable.btn_keyboard_key_trans_normal);
        editDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main3Activity.playErrorSound();
                Main3Activity.showMessage("long-click to delete");
            }
        });
        // The long-click deletes the racer. Only when the database delete succeeds is the racer
        // also taken out of the race and the location map. In both outcomes the editor closes and
        // racer selection reopens.
        editDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (RoomDB.deleteRacer(Main3Activity.selectedRacer)) {
                    Main3Activity.playBeep();
                    removeRacer(Main3Activity.selectedRacer);
                    // The location map is keyed by label text, so the racer's current label string
                    // is used as the key.
                    AppGlobals.currentLocation.racers.remove(Main3Activity.selectedRacer.label.toString());
                    Main3Activity.showMessage(Main3Activity.selectedRacer.name + " registration deleted");
                } else {
                    Main3Activity.playErrorSound();
                    Main3Activity.showError("ERROR: racer not deleted");
                }
                editDialog.dismiss();
                showSelectRacersDialog();
                return true;
            }
        });
        editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main3Activity.playBeep();
                String r = racerNameField.getText().toString().trim();
                String no = racerNumberField.getText().toString().trim();
                // A blank name or number keeps the dialog open and shows an error.
                if (r.length() == 0 || no.length() == 0) {
                    Main3Activity.showError("invalid name or number");
                    return;
                }
                // Changing the name or code changes the label, which is also the racer's key in
                // both maps, so the label and the colours derived from it are rebuilt before
                // saving.
                Main3Activity.selectedRacer.name = r;
                Main3Activity.selectedRacer.code = no;
                Main3Activity.selectedRacer.label = Main3Activity.buildSpannedLabel(Main3Activity.selectedRacer.name,
                        Main3Activity.selectedRacer.code, Main3Activity.selectedRacer.color);
                // dimColor is derived with a factor of 0.8, and contrastColor picks the text
                // colour that goes on the badge.
                Main3Activity.selectedRacer.dimColor = Main3Activity.dimColor(Main3Activity.selectedRacer.color, 0.8f);
                Main3Activity.selectedRacer.contrastColor = Main3Activity.contrastColor(Main3Activity.selectedRacer.color);
                AppGlobals.database.getRacerDao().update(Main3Activity.selectedRacer);
                // the location's and the race's racers are keyed by label text
                keyByLabel(AppGlobals.currentLocation.racers);
                keyByLabel(AppGlobals.currentRace.racers);

                Main3Activity.showMessage("racer updated");
                editDialog.dismiss();
                showSelectRacersDialog();
            }
        });

        // Detect applies the same name, code and label update but writes nothing to the database
        // and leaves the map keys unchanged. It then records the racer's pit and group indexes
        // before switching to colour selection.
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax) {
            editDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Main3Activity.playBeep();
                    String r = racerNameField.getText().toString().trim();
                    String no = racerNumberField.getText().toString().trim();
                    if (r.length() == 0 || no.length() == 0) {
                        Main3Activity.showError("invalid name or number");
                        return;
                    }
                    Main3Activity.selectedRacer.name = r;
                    Main3Activity.selectedRacer.code = no;
                    Main3Activity.selectedRacer.label = Main3Activity.buildSpannedLabel(Main3Activity.selectedRacer.name,
                            Main3Activity.selectedRacer.code, Main3Activity.selectedRacer.color);
                    Main3Activity.selectedRacer.dimColor = Main3Activity.dimColor(Main3Activity.selectedRacer.color, 0.8f);
                    Main3Activity.selectedRacer.contrastColor = Main3Activity.contrastColor(Main3Activity.selectedRacer.color);
                    editDialog.dismiss();
                    groupIndex = Main3Activity.selectedRacer.groupIndex;
                    pitIndex = Main3Activity.selectedRacer.pitIndex;
                    Main3Activity.changeState(Main3Activity.AppState.state_selectcolor);
                }
            });
        }
    }

    /**
     * Null or empty names are ignored. A name that matches no active location gets the error
     * sound. If the location is the current one, the race is reset first. The location's racers
     * are deleted before the location itself, and then the location dialog is shown again.
     */
    private void deleteLocation(String name) {
        if (name == null)
            return;
        if (name.length() == 0)
            return;
        Location location = RoomDB.findLocation(name, Main3Activity.raceMode);
        if (location == null || !location.active) {
            Main3Activity.playErrorSound();
            return;
        }
        if (AppGlobals.currentLocation != null) {
            if (AppGlobals.currentLocation.id == location.id)
                AppGlobals.resetRace();
        }
        RoomDB.deleteRacersByLocation(location.id);
        RoomDB.deleteLocation(location.id);
        Main3Activity.showMessage("location deleted");
        showSetLocationDialog();
    }

    /**
     * A null racer creates a default racer numbered from the location's racer count. Otherwise the
     * given racer is edited. Cancel clears selectedRacer and returns to racer selection.
     */
    public void showNewRacerDialog(Racer racer) {
        builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        final View dialogView = inflater.inflate(R.layout.dialog_new_racer, null);
        builder.setView(dialogView);

        Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_addracer);
        drawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        builder.setIcon(drawable);

        builder.setTitle(R.string.text_register_new_racer);
        builder.setMessage("Location: " + AppGlobals.currentLocation.fullName);
        racerNumberField = dialogView.findViewById(R.id.dialog_racerNumber);
        racerNameField = dialogView.findViewById(R.id.dialog_racerName);
        badgeBackground = dialogView.findViewById(R.id.view_badge_background);
        colorSlider = dialogView.findViewById(R.id.colorSlider);
        // The slider writes the colour straight into selectedRacer. A position of 0 is ignored, as
        // in the editor.
        colorSlider.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int position, int color1, int color2) {
                if (position == 0) return;
                badgeBackground.setBackgroundColor(color2);
                racerNumberField.setTextColor(Main3Activity.contrastColor(color2));
                Main3Activity.selectedRacer.color = color2;
            }
        });
        builder.setPositiveButton(R.string.text_save, null);
        builder.setNeutralButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.selectedRacer = null;
                Main3Activity.playBeep();
                showSelectRacersDialog();
            }
        });

        if (racer == null) {
            int racerCount = AppGlobals.currentLocation.racers.size() + 1;
            // For example, a location with five racers gives "Racer6" with code "06".
            Main3Activity.selectedRacer = new Racer("Racer" + racerCount, String.format("%02d", racerCount), 0xFF006600, (byte) -1, (byte) -1, AppGlobals.currentLocation.id);
        } else
            Main3Activity.selectedRacer = racer;
        // The dialog is created after selectedRacer is set, so the fields below can show its
        // values.
        editDialog = builder.create();
        racerNumberField.setText(Main3Activity.selectedRacer.code);
        racerNameField.setText(Main3Activity.selectedRacer.name);
        badgeBackground.setBackgroundColor(Main3Activity.selectedRacer.color);
        selectedColor = Main3Activity.selectedRacer.color;
        editDialog.show();
        editDialog.getWindow().setBackgroundDrawableResource(R.drawable.btn_keyboard_key_trans_normal);

        // Focus is moved to Save instead of one of the text fields.
        Button okButton = editDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setFocusable(true);
        okButton.setFocusableInTouchMode(true);
        okButton.requestFocus();
        editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NOTE: add new racer
                String r = racerNameField.getText().toString().trim();
                String no = racerNumberField.getText().toString().trim();
                if (r.length() == 0 || no.length() == 0) {
                    Main3Activity.playErrorSound();
                    return;
                }
                // A racer with the same name and number already at this location is refused, and
                // the dialog stays open.
                if (AppGlobals.database.getRacerDao().findRacer(AppGlobals.currentLocation.id, r, no) != null) {
                    Main3Activity.showError("ERROR: racer already registered at current location");
                    return;
                }
                Main3Activity.playBeep();
                editDialog.dismiss();
                Main3Activity.selectedRacer.name = r;
                Main3Activity.selectedRacer.code = no;
                // raceState is incremented and the racer is registered with the current location
                // before racer selection reopens.
                AppGlobals.raceState++;
                AppGlobals.currentLocation.registerRacer(Main3Activity.selectedRacer);
                Main3Activity.showMessage("new racer registered");
                showSelectRacersDialog();
            }
        });
    }

    /**
     * Linear scan comparing each item's text with the given label, ignoring case. Returns 0 when
     * no item matches, which is the first entry of the list.
     */
    private int findSpinnerPosition(Spinner spinner, String str) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(str))
                return i;
        }
        return 0;
    }

    /**
     * Checks the chosen item by identity against the special entries first. The empty entry and
     * "select ..." clear the slot, and the virtual entry opens the virtual-racer flow. Any other
     * item is a racer label, which is looked up in the location's map and placed in the slot
     * unless that racer is already in the race.
     */
    private void handleRacerSelection(int index, AdapterView<?> adapterView, int position) {
        AppGlobals.logDebug(":::mydialogs", "handleRacerSelection: " + position);
        Main3Activity.playBeep();
        // The empty entry removes the slot's racer from the race, if there is one, and leaves the
        // slot empty.
        if (adapterView.getSelectedItem() == emptyOption) {
            if (selectedRacers[index] == null)
                return;
            removeRacer(selectedRacers[index]);
            selectedRacers[index] = null;
            Main3Activity.showMessage(context.getString(R.string.text_racer_removed));
            AppGlobals.logDebug(":::mydialogs", "currentRace.racers.size(): " + AppGlobals.currentRace.racers.size());
            return;
        }
        // "select ..." appears only in motion-detect slot 1, so it also clears the detector's
        // racer.
        if (adapterView.getSelectedItem() == selectLabel) {
            if (selectedRacers[index] == null)
                return;
            removeRacer(selectedRacers[index]);
            AppGlobals.motionDetector.racer = null;
            selectedRacers[index] = null;
            Main3Activity.showMessage(context.getString(R.string.text_racer_removed));
            AppGlobals.logDebug(":::mydialogs", "currentRace.racers.size(): " + AppGlobals.currentRace.racers.size());
            return;
        }
        if (adapterView.getSelectedItem() == virtualRacerLabel) {
            // In manual mode the virtual entry is not offered: the slot goes back to position 0.
            if (Main3Activity.runMode == Main3Activity.RunMode.mode_manual) {
                Main3Activity.showMessage("coming soon");
                adapterView.setSelection(0);
            } else {
                racersDialog.dismiss();
                showAddVirtualRacerDialog();
            }
            return;
        }
        // Hidden and visible racers are both looked up by label text in the location's map. A
        // label with no entry does nothing.
        Racer racer = AppGlobals.currentLocation.racers.get(adapterView.getSelectedItem().toString());
        if (racer == null)
            return;
        // Reselecting the racer already in the slot does nothing, so repeated selection events
        // leave the race unchanged.
        if (selectedRacers[index] != null && selectedRacers[index] == racer) {
            return;
        }
        // The racer previously in the slot is released from the race, along with its colour
        // reservation in colortrax mode, before the new racer is placed.
        if (selectedRacers[index] != null) {
            if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax) {
                AppGlobals.colorDetector.removeRacerFromMap(selectedRacers[index], 2);
            }
            AppGlobals.currentRace.racers.remove(selectedRacers[index].label.toString());
            selectedRacers[index] = null;
        }
        if (!AppGlobals.currentRace.racers.containsKey(racer.label.toString())) {
            if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax) {
                // In colortrax, a colour too close to one already reserved is refused and the slot
                // goes back to position 0. That selection comes back here as the empty entry and
                // returns early, because the slot was already cleared above.
                if (!AppGlobals.colorDetector.reserveRacerArea(racer, 2)) {
                    Main3Activity.showError("ERROR: similar color already in race or background");
                    adapterView.setSelection(0);
                    return;
                }
            }
            AppGlobals.currentRace.addRacer(racer);
            selectedRacers[index] = racer;
            // In motion detect, only slot 1 drives the detector's racer.
            if (index == 0)
                if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect)
                    AppGlobals.motionDetector.racer = selectedRacers[0];
        } else {
            // A racer already placed in another slot is refused, and this slot goes back to its
            // first entry.
            Main3Activity.showError("ERROR: racer already in race");
            adapterView.setSelection(0);
        }
    }

    /**
     * Wires the four audio buttons to this instance and keeps the row views in fields, so that
     * onClick and refreshRemoteLinkLabels can reach them. The labels are filled after show().
     */
    public void showRemoteLinkDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);

        builder.setIcon(activity.getResources().getDrawable(R.drawable.icon_nearby_green));
        builder.setTitle(R.string.text_remote_link_connected);
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_remote_link, null);
        builder.setView(dialogView);
        audioButton1 = dialogView.findViewById(R.id.dialog_remotelink_audio1);
        audioButton2 = dialogView.findViewById(R.id.dialog_remotelink_audio2);
        audioButton3 = dialogView.findViewById(R.id.dialog_remotelink_audio3);
        audioButton4 = dialogView.findViewById(R.id.dialog_remotelink_audio4);
        audioButton1.setOnClickListener(self);
        audioButton2.setOnClickListener(self);
        audioButton3.setOnClickListener(self);
        audioButton4.setOnClickListener(self);
        racerLabel1 = dialogView.findViewById(R.id.dialog_remotelink_racer1);
        racerLabel2 = dialogView.findViewById(R.id.dialog_remotelink_racer2);
        racerLabel3 = dialogView.findViewById(R.id.dialog_remotelink_racer3);
        racerLabel4 = dialogView.findViewById(R.id.dialog_remotelink_racer4);

        builder.setPositiveButton(R.string.text_ok, null);
        remoteLinkDialog = builder.create();
        remoteLinkDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button okButton = remoteLinkDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Main3Activity.playBeep();
                        remoteLinkDialog.dismiss();
                    }
                });
            }
        });

        remoteLinkDialog.show();
        // The rows are filled from currentRace only after the dialog is shown.
        refreshRemoteLinkLabels();
    }

    private void toggleRemoteAudio(int index, View view) {
        // Index i is the race's i-th racer in map order, the same order refreshRemoteLinkLabels
        // uses for rows 1 to 4.
        Racer racer = (Racer) AppGlobals.currentRace.racers.values().toArray()[index];
        // Membership in mutedRacerLabels, keyed by label text, and lapOpen are flipped together. A
        // dimmed button marks a racer that is in the set.
        if (!Main3Activity.controllers.remoteLink.mutedRacerLabels.contains(racer.label.toString())) {
            racer.lapOpen = true;
            view.setAlpha(0.33f);
            Main3Activity.controllers.remoteLink.mutedRacerLabels.add(racer.label.toString());
        } else {
            racer.lapOpen = false;
            view.setAlpha(1.0f);
            Main3Activity.controllers.remoteLink.mutedRacerLabels.remove(racer.label.toString());
        }
        AppGlobals.logDebug(":::mydialogs", "remoteAudioToggle: " + racer.name + " : " + racer.lapOpen);
    }

    /**
     * Drops a connected client's link to its server while the Nearby client stays connected, so
     * discovery can start again. The server is told of the disconnect.
     */
    public void resetRemoteClient(Context context) {
        RemoteLinkManager remoteLinkManager = Main3Activity.controllers.remoteLink;
        AppGlobals.logDebug(":::mydialogs", "resetRemoteClient(): " + RemoteLinkManager.remoteEndpointId);
        // All Nearby endpoints are stopped before the stored endpoint id is cleared and the state
        // set to idle.
        Nearby.Connections.stopAllEndpoints(remoteLinkManager.apiClient);
        RemoteLinkManager.remoteEndpointId = null;
        remoteLinkManager.setState(RemoteLinkManager.ConnectionState.state_idle);
    }

    public void showCameraLightWarning() {
        // Does nothing unless the camera light is enabled. "Do Not Use" turns it off, and "Use
        // Light" keeps the setting.
        if (!Main3Activity.cameraLightEnabled) return;
        builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        builder.setTitle(R.string.app_name);
        builder.setMessage("WARNING - Camera light enabled in settings, please confirm:");
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton("Use Light", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.playBeep();
            }
        });
        builder.setNeutralButton("Do Not Use", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Main3Activity.cameraLightEnabled = false;
                Main3Activity.playErrorSound();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dismisses whichever of this class's dialogs are showing, as when the camera cannot be used.
     */
    public void close() {
        // Null checks are needed because each of these fields stays null until its dialog is first
        // built.
        AppCompatDialog[] dialogs = {editDialog, racersDialog, locationDialog, remoteLinkDialog};
        for (AppCompatDialog dialog : dialogs) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }
}
