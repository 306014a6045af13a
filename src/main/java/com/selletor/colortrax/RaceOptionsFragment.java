/*
 * Shows the race-option controls and turns each choice into stored preferences and public fields
 * that other code reads. onCreateView inflates the layout and stores the controls. onViewCreated
 * then calls loadSettings, which restores saved values through toggleOption and handleSelection
 * before attaching listeners, so later user changes go through the same two methods. The static
 * beepEnabled flag is cleared around programmatic changes so the feedback beep in handleSelection
 * stays quiet. Several views and values are static, so the static methods, and any code that reads
 * them, work only after onCreateView has run and point at the most recently inflated layout.
 */
package com.selletor.colortrax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;

public class RaceOptionsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Static so that setRaceSoundsEnabled and resetCountdown can reach the spinner without an
     * instance; it is reassigned on every onCreateView.
     */
    private static AppCompatSpinner countdownSpinner;
    private AppCompatSpinner gateLightsSpinner;
    private AppCompatSpinner paceLapsSpinner;
    public static AppCompatSpinner raceSoundsSpinner;
    private AppCompatSpinner startEndSoundsSpinner;
    private SwitchCompat falseStartSwitch;
    private SwitchCompat finalLapSwitch;
    private AppCompatSpinner announcerSpinner;
    private AppCompatSpinner announcerSpeedSpinner;
    private AppCompatSpinner raceSummarySpinner;
    /**
     * Countdown in seconds taken from the values array, or -1 for a rolling start.
     */
    public static int countdownLength;
    /**
     * Number of pace laps; it is forced back to 0 whenever a fixed countdown is chosen and while
     * settings are loading.
     */
    public static int paceLaps;
    /**
     * Parsed from the announcer speed array; 0.0 switches the announcer off.
     */
    public  static  float speechRate;
    public static  boolean raceSoundsOn;
    public static boolean announcerEnabled;
    private boolean verbose = false;
    /**
     * Gates the beep in handleSelection; each method that changes controls itself clears it first
     * and sets it again at the end.
     */
    private static boolean beepEnabled;
    public String gateLightsDirection;
    public String startEndSounds;
    public boolean falseStartOn;
    public boolean finalLapOn;
    /**
     * Derived from the announcer spinner position: 0 leaves both flags false, 1 sets only
     * announcerActive, and 2 sets both.
     */
    public boolean announcerActive;
    public boolean announcerExtended;
    public String raceSummary;
    private LinearLayout sayLapCell, raceSummaryCell;
    public static CircularProgressIndicator loadingIndicator;
    public static ImageView raceSoundsIcon;
    public static Slider volumeSlider;
    public static String raceSoundsValue;
    public static LinearLayout raceSoundsCell, raceSoundsVolumeCell;

    /**
     * Enabling restores full opacity and resets the volume to 0.5; disabling forces the spinner to
     * entry 0 and dims both rows to one third opacity.
     */
    public static void setRaceSoundsEnabled(boolean enable_option) {
        AppGlobals.logDebug(":::FragRaceOptions", "enable_race_sounds_selection: " + enable_option);
        beepEnabled = false;
        if(enable_option){
            raceSoundsSpinner.setEnabled(true);
            raceSoundsCell.setAlpha(1.0f);
            volumeSlider.setEnabled(true);
            volumeSlider.setValue(0.5f);
            raceSoundsVolumeCell.setAlpha(1.0f);
            // raceSoundsValue is set only by the race-sounds branch of handleSelection, so that
            // branch must have run before the sounds are enabled; a "none" choice keeps the volume
            // row dimmed even when the option is allowed.
            if (raceSoundsValue.equals("none")){
                volumeSlider.setEnabled(false);
                raceSoundsVolumeCell.setAlpha(.33f);
            }
        }
        else {
            // Position 0 is the "off" entry, the same one the race-sounds branch of
            // handleSelection treats as sounds off.
            raceSoundsSpinner.setSelection(0);
            raceSoundsSpinner.setEnabled(false);
            raceSoundsCell.setAlpha(.33f);
            volumeSlider.setEnabled(false);
            raceSoundsVolumeCell.setAlpha(.33f);
        }
        beepEnabled = true;
    }

    /**
     * Moves the countdown off a rolling start, for example after a mode change, and does nothing
     * when a fixed countdown is already set.
     */
    public static void resetCountdown() {
        if (RaceOptionsFragment.countdownLength == -1){
            beepEnabled = false;
            countdownSpinner.setSelection(1);  // this will trigger onItemSelected
            beepEnabled = true;
        }
    }

    // return the fragment's view for display
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppGlobals.logDebug(":::FragRaceOptions", "onCreateView()" );

        // Inflate (compile) the layout file into a view
        View fragView = inflater.inflate(R.layout.fragment_race_options, container, false); // false: don't attach to the container

        // init header
        TextView textView = fragView.findViewById(R.id.raceoptions_title);
        textView.setTypeface(Main3Activity.typeface);

        // find views
        countdownSpinner = fragView.findViewById(R.id.raceoptions_countdown_length);
        gateLightsSpinner = fragView.findViewById(R.id.raceoptions_gatelights_direction);
        paceLapsSpinner = fragView.findViewById(R.id.raceoptions_number_pacelaps);
        startEndSoundsSpinner = fragView.findViewById(R.id.raceoptions_racestartend_sounds);
        falseStartSwitch = fragView.findViewById(R.id.raceoptions_false_start);
        finalLapSwitch = fragView.findViewById(R.id.raceoptions_final_lap);
        announcerSpeedSpinner = fragView.findViewById(R.id.raceoptions_announcer_speed);
        raceSummarySpinner = fragView.findViewById(R.id.raceoptions_race_summary);
        raceSoundsSpinner = fragView.findViewById(R.id.raceoptions_race_sounds);
        volumeSlider = fragView.findViewById(R.id.raceoptions_race_sounds_volume);
        sayLapCell = fragView.findViewById(R.id.cell_saylap);
        LinearLayout voiceSpeedCell = fragView.findViewById(R.id.cell_voicespeed);
        raceSummaryCell = fragView.findViewById(R.id.cell_summary);
        raceSoundsCell = fragView.findViewById(R.id.cell_race_sounds);
        raceSoundsVolumeCell = fragView.findViewById(R.id.cell_race_sounds_volume);
        announcerSpinner = fragView.findViewById(R.id.raceoptions_announcer);
        loadingIndicator = fragView.findViewById(R.id.progress_loading);
        // Value passed through as given to the material Slider.
        volumeSlider.setLabelBehavior(2);
        raceSoundsIcon = fragView.findViewById(R.id.icon_race_sounds);


        return fragView;
    } // onCreateView()

    /**
     * Greys out, or restores, the announcer and race-summary spinners together with their row
     * cells; the announcer speed branch of handleSelection calls it.
     */
    public  void setAnnouncerEnabled(boolean enabled) {
        beepEnabled = false;
        if (!enabled) {
            // disable announcer options
            announcerSpinner.setEnabled(false);
            raceSummarySpinner.setEnabled(false);
            sayLapCell.setAlpha(.33f);
            raceSummaryCell.setAlpha(.33f);
        }
        else{
            announcerSpinner.setEnabled(true);
            raceSummarySpinner.setEnabled(true);
            sayLapCell.setAlpha(1.0f);
            raceSummaryCell.setAlpha(1.0f);
        }
        beepEnabled = true;
    }



    /**
     * load or apply settings
     */
    public void loadSettings() {
        // Keeps the beep quiet while stored values are pushed into the controls.
        beepEnabled = false;
        AppGlobals.logDebug(":::FragRaceOptions", "LoadSettings()" );

        // load toggles and bool options
        toggleOption("raceoptions_false_start", falseStartSwitch, AppGlobals.prefs.getBoolean("raceoptions_false_start", false));
        toggleOption("raceoptions_final_lap", finalLapSwitch, AppGlobals.prefs.getBoolean("raceoptions_final_lap", true));

        // load drop-downs
        paceLaps = 0;
        // Each call passes a stored position, for example 2 for the countdown. If the spinner sits
        // elsewhere, handleSelection only moves it, and the selection callback then applies the
        // value. The race sounds spinner has no stored position and is not restored here.
        handleSelection(countdownSpinner,  AppGlobals.prefs.getInt("raceoptions_countdown_length", 2));
        handleSelection(gateLightsSpinner,  AppGlobals.prefs.getInt("raceoptions_gatelights_direction", 2));
        handleSelection(startEndSoundsSpinner,  AppGlobals.prefs.getInt("raceoptions_racestartend_sounds", 1));
        handleSelection(announcerSpeedSpinner,  AppGlobals.prefs.getInt("raceoptions_announcer_speed", 2));
        handleSelection(raceSummarySpinner,  AppGlobals.prefs.getInt("raceoptions_race_summary", 1));
        handleSelection(paceLapsSpinner,  AppGlobals.prefs.getInt("raceoptions_number_pacelaps", 1));
        handleSelection(announcerSpinner, AppGlobals.prefs.getInt("raceoptions_announcer", 1));

        // attach click listeners
        falseStartSwitch.setOnClickListener(this);
        finalLapSwitch.setOnClickListener(this);

        // attach selection listeners to spinners
        countdownSpinner.setOnItemSelectedListener(this);
        gateLightsSpinner.setOnItemSelectedListener(this);
        startEndSoundsSpinner.setOnItemSelectedListener(this);
        announcerSpeedSpinner.setOnItemSelectedListener(this);
        raceSummarySpinner.setOnItemSelectedListener(this);
        paceLapsSpinner.setOnItemSelectedListener(this);
        raceSoundsSpinner.setOnItemSelectedListener(this);
        announcerSpinner.setOnItemSelectedListener(this);


        // slider changes are tracked here
        volumeSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                Main3Activity.volume = value;
                AppGlobals.logDebug(":::FragRaceOptions", "onProgressChanged: " + Main3Activity.volume);
            }
        });

        volumeSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                // Playback is triggered only when the finger lifts, not on each step of a drag.
                Main3Activity.playBackgroundSounds();
            }
        });

        // Programmatic changes are finished, so selections from here on may beep.
        beepEnabled = true;   // enable listeners to trigger now
    }
	 

    //  listener for buttons 
    @Override
    public void onClick(View view) {
        // The switch has already flipped its checked state by the time the click arrives, so its
        // isChecked value is the new setting to store.
        switch (view.getId()){
            case R.id.raceoptions_false_start:
                toggleOption("raceoptions_false_start", falseStartSwitch, falseStartSwitch.isChecked());
                break;

            case R.id.raceoptions_final_lap:
                toggleOption("raceoptions_final_lap", finalLapSwitch, finalLapSwitch.isChecked());
                break;
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // All spinners share this one callback; handleSelection tells them apart by comparing the
        // parent with each field.
        handleSelection(parent, pos);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    // triggered after view is created (onCreateView is last method before view for fragment gets loaded)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppGlobals.logDebug(":::FragRaceOptions", "onViewCreated()");
        // With verbose false, toggleOption stores the restored switch values without logging
        // events.
        verbose = false;
        loadSettings();
        // The change listener is already attached, so a change in value here also sets
        // Main3Activity.volume.
        volumeSlider.setValue(0.5f);
    }

    // called when a selection is made or when initialized
    private void handleSelection(AdapterView<?> parent, int position) {
        // The beep needs both app start-up to be complete and beepEnabled to be set.
        if (AppGlobals.initialized) {
            if(beepEnabled)
                Main3Activity.playBeep();
        }

        // if the position differs from the current selection (e.g. when loading settings), select it and return
        if (parent.getSelectedItemPosition() != position){
            parent.setSelection(position);
            return;
        }

        // Branches are matched by object identity against each stored spinner field.
        if (parent == countdownSpinner) {
            int[] array = getResources().getIntArray(R.array.raceoptions_countdown_length_values);
            countdownLength = array[position];

            // !!! rolling start not allow if in manual mode or link mode !!!
            if (Main3Activity.runMode == Main3Activity.RunMode.mode_manual || Main3Activity.runMode == Main3Activity.RunMode.mode_remotelink)
            {
                // Manual and remote-link modes refuse a rolling start. Position 2 is selected
                // instead, and its callback sets the countdown again, so the -1 written just above
                // holds only until then.
                if (RaceOptionsFragment.countdownLength == -1) {
                    // if selecting rolling start in the wrong mode
                    AppGlobals.logDebug(":::FragRaceOptions", "countdown reset");
                    if (AppGlobals.initialized) {
                        Main3Activity.showError("not available in current mode");
                    }
                    countdownSpinner.setSelection(2); // this will trigger onItemSelected
                    return; // bail out and leave items as previously was
                }
            }
            // set countdown length value from the array (# of sec or -1 for rolling start)
            countdownLength = array[position];
            AppGlobals.logDebug(":::FragRaceOptions", "raceoptions_countdown_length: " + countdownLength);
            // A rolling start swaps the gate lights spinner for the pace laps spinner and quietly
            // selects the first pace-lap entry.
            if (countdownLength == -1) {
                AppGlobals.logDebug(":::FragRaceOptions", "** rolling start selected");
                gateLightsSpinner.setVisibility(View.GONE);
                paceLapsSpinner.setVisibility(View.VISIBLE);
                beepEnabled = false;
                paceLapsSpinner.setSelection(0);   // set default pacelaps
                beepEnabled = true;
            } else {
                // Only a fixed countdown is written to preferences; a rolling start is not stored,
                // so loadSettings never restores one.
                AppGlobals.prefs.edit().putInt("raceoptions_countdown_length", position).apply();
                paceLaps = 0;
                gateLightsSpinner.setVisibility(View.VISIBLE);
                paceLapsSpinner.setVisibility(View.GONE);
            }
        }

        else if (parent == paceLapsSpinner) {
            // Pace laps are held only in the static field and are not stored in preferences.
            int[] array = getResources().getIntArray(R.array.raceoptions_number_pacelaps_values);
            paceLaps = array[position];
            AppGlobals.logDebug(":::FragRaceOptions", "raceoptions_number_pacelaps: " + paceLaps);
            AppGlobals.logEvent("raceoptions_number_pacelaps_" + paceLaps);
        }

        else if (parent == gateLightsSpinner) {
            AppGlobals.prefs.edit().putInt("raceoptions_gatelights_direction", position).apply();
            String[] array = getResources().getStringArray(R.array.raceoptions_gatelights_direction_vales);
            gateLightsDirection = array[position];
            AppGlobals.logDebug(":::FragRaceOptions", "raceoptions_gatelights_direction: "+gateLightsDirection);
        }

        else if (parent == startEndSoundsSpinner) {
            AppGlobals.prefs.edit().putInt("raceoptions_racestartend_sounds", position).apply();
            String[] array = getResources().getStringArray(R.array.raceoptions_racestartend_sounds_values);
            startEndSounds = array[position];
            AppGlobals.logDebug(":::FragRaceOptions", "raceoptions_racestartend_sounds: "+startEndSounds);
            AppGlobals.logEvent("raceoptions_racestartend_sounds_" + startEndSounds);
        }

        else if (parent == announcerSpeedSpinner) {
            AppGlobals.prefs.edit().putInt("raceoptions_announcer_speed", position).apply();
            String[] array = getResources().getStringArray(R.array.raceoptions_announcer_speed_values);
            // The array holds numbers as strings, so the entry is parsed; a parsed 0 takes the
            // disabled path.
            speechRate = Float.valueOf(array[position]);
            if (speechRate == 0.0) {
                announcerEnabled = false;
                setAnnouncerEnabled(false);
            }
            else{
                announcerEnabled = true;
                setAnnouncerEnabled(true);
                // The speech rate is handed to the text-to-speech engine only when one exists.
                if (AppGlobals.tts != null) {
                    AppGlobals.tts.setSpeechRate(speechRate);
                }
            }
            // During start-up, before initialization completes, the chosen speed label is not
            // shown.
            if (AppGlobals.initialized) {
                String msg = (String) parent.getSelectedItem();
                Main3Activity.showMessage(msg);
            }
            AppGlobals.logDebug(":::FragRaceOptions", "raceoptions_announcer_speed: " + speechRate);
        }

        else if (parent == raceSummarySpinner) {
            AppGlobals.prefs.edit().putInt("raceoptions_race_summary", position).apply();
            String[] array = getResources().getStringArray(R.array.raceoptions_race_summary_values);
            raceSummary = array[position];
            AppGlobals.logDebug(":::FragRaceOptions", "raceoptions_race_summary: "+raceSummary);
        }

        else if (parent == raceSoundsSpinner) {
            // prevent selection if in manual or link mode
            if (position != 0 && (Main3Activity.runMode == Main3Activity.RunMode.mode_manual || Main3Activity.runMode == Main3Activity.RunMode.mode_remotelink))
            {
                // Forcing entry 0 raises another selection callback, which runs the position-0
                // path below and stops the crowd sound.
                raceSoundsSpinner.setSelection(0, true);
                raceSoundsOn = false;

                Main3Activity.showError("not available in current mode");
                // Also dims the rows and resets the spinner to 0, so the option stays locked in
                // this mode.
                setRaceSoundsEnabled(false);
                return;
            }
            String[] raceSoundsOptions = getResources().getStringArray(R.array.raceoptions_race_sounds_values);
            // raceSoundsOn is set true first and then cleared again on the position-0 path, so
            // only entry 0 counts as off.
            raceSoundsValue = raceSoundsOptions[position];
            raceSoundsOn = true;  // if any of the selections besides 'none', set to 'on'
            if (position > 0) {
                AppGlobals.logEvent("background_audio_" + raceSoundsValue);
                raceSoundsVolumeCell.setAlpha(1.0f);
                volumeSlider.setEnabled(true);
            }
            else {
                raceSoundsOn = false;
                raceSoundsVolumeCell.setAlpha(.33f);
                volumeSlider.setEnabled(false);
                // Leaving sounds on entry 0 stops the crowd stream started earlier.
                Main3Activity.stopSound(Main3Activity.crowdStreamId);
            }
            AppGlobals.logEvent("raceoptions_race_sounds_" + raceSoundsValue);
            // Called for every choice, including off, after the stream has been stopped.
            Main3Activity.playBackgroundSounds();
        }

        else if (parent == announcerSpinner) {
            AppGlobals.prefs.edit().putInt("raceoptions_announcer", position).apply();
            AppGlobals.logDebug(":::FragRaceOptions", "raceoptions_announcer: "+position);
            // Positions other than 0, 1 and 2 leave both flags unchanged.
            if (position == 0) {
                announcerActive = false;
                announcerExtended = false;
            }
            if (position == 1) {
                announcerActive = true;
                announcerExtended = false;
            }
            if (position == 2) {
                announcerActive = true;
                announcerExtended = true;
            }
        }
    } // handle selection()

    /**
     * helper to handle switch items
     * arg1: preference key
     * arg2: switch
     * arg3: preference value on/off
     */
    private void toggleOption(String pref_item, SwitchCompat control, boolean value) {
        AppGlobals.logDebug(":::FragRaceOptions", "toggleOption: " + pref_item + " : " + value);
        // Saved first, so the stored preference and the on-screen switch always match.
        AppGlobals.prefs.edit().putBoolean(pref_item, value).apply();
        control.setChecked(value);

        // The control is compared with each switch field to pick which public flag mirrors the
        // value.
        if (control == falseStartSwitch)
            falseStartOn = value;
        else if (control == finalLapSwitch)
            finalLapOn = value;

        // Analytics events are logged only when verbose is set.
        if (verbose)
            AppGlobals.logEvent(pref_item + "_" + value);
    }



} // RaceOptionsFragment()
