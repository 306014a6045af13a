/*
 * Runs the race chronometer screen: a segment-font clock, a lap counter, up to four racer markers,
 * up to four manual lap buttons and a row of mode buttons, with this one object registered as the
 * click, long-click and touch listener for all of them. onClick and onLongClick dispatch by view
 * id after checking app state, and onChronoClick and onManualButton step the race through its
 * states. Timing runs in a fixed order: startCountdown drives a CountDownTimer whose ticks speak
 * and beep, countdownDone calls chronoStart, and startChrono posts updateChronoTask, which
 * refreshes the clock every 66 ms until stopTimer clears chronoRunning. Most of the state it reads
 * and changes lives in static fields of Main3Activity and AppGlobals, such as appState, runMode,
 * currentRace and maxTimeMillis. onCreateView must run before any timer or touch handler, because
 * it creates the handler and the time buffer, and onViewCreated must run before any click, because
 * it looks up every view.
 */
package com.selletor.colortrax;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.Arrays;
import java.util.Comparator;

public class ChronoFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    public MyImageButton guiToggleButton;
    public MyImageButton maxTimeButton;
    public ProgressBar motionProgress;
    public MyImageButton scrapbookButton;
    public View manualPanel;
    public boolean chronoRunning;
    public MyImageButton broadcastButton;
    public ScrollView scrollView;
    public TextView lapText;
    public PercentRelativeLayout markersPanel;
    /**
     * Holds this instance so listener registrations can use one name.
     */
    private final ChronoFragment self;
    private final Context context;
    /**
     * Marker labels in display order; updateMarkers fills one slot per racer, and clearMarkers
     * greys all four.
     */
    private final TextView[] markerTexts = new TextView[4];
    private MyImageButton fovButton;
    private MyImageButton motionAdjustButton;
    private RelativeLayout chronoPanel;
    private  LinearLayout innerLayout;
    public AppCompatTextView chronoTime;
    /**
     * Wall-clock start the running chrono counts from; updateChronoDisplay computes elapsed time
     * as now minus this value.
     */
    private long chronoBase;
    /**
     * Wall-clock time of the latest click or refresh, passed as the event time of manual laps so a
     * lap is stamped at the tap rather than when it is processed.
     */
    private long clockMillis;
    private ImageButton resetExposureButton;
    /**
     * Doubles as the state of the three-step background cycle; applyBackgroundState switches on
     * the exact string, so it must hold one of its three literals.
     */
    private String backgroundColorHex = "#FF000000";
    public CountDownTimer countdownTimer;
    /**
     * System long-press delay, subtracted from the long-click time so a chrono long press is
     * stamped at the moment the finger went down.
     */
    private int longPressTimeout;
    /**
     * Signed step for the lap limit: plus or minus 1 on a click, plus or minus 6 on a long press,
     * then reused by lapRepeatTask while the press is held.
     */
    private int selectedLapDelta;
    private Typeface typeface;
    /**
     * The four manual arrays are parallel by slot; setupManualButtons and updateManualTimes both
     * walk currentRace.racers.values() in the same order, so slot i in each array refers to the
     * same racer.
     */
    private final AppCompatTextView[] manualTimes = new AppCompatTextView[4];
    private final View[] manualButtons = new View[4];
    public final Racer[] manualRacers = new Racer[4];
    private final AppCompatTextView[] manualTexts = new AppCompatTextView[4];
    /**
     * Beep threshold in updateChronoDisplay, raised by 1000 after each beep.
     */
    private int nextBeepMs;
    private Handler handler;
    /**
     * Remaining-time threshold for the next countdown tick sound; it starts at 6000 and drops by
     * 1000 after each tick, so the last six seconds beep once each.
     */
    private int countdownDuration;
    /**
     * Reused buffer for the formatted clock text, cleared and rebuilt on every refresh and then
     * copied into chronoTime.
     */
    private StringBuffer timeText;
    /**
     * Remaining-time threshold for the next spoken countdown announcement, lowered by 10000 after
     * each one.
     */
    private int preRaceRemaining;
    /**
     * X position of the last ACTION_DOWN on the lap text; the lap handlers compare it with half
     * the view width.
     */
    private float touchX;
    private View raceControlsPanel;
    private View rootView;

    public ChronoFragment(Context context) {
        this.self = this;
        this.context = context;
    }



    /**
     * Reposts itself before refreshing, so the clock updates about fifteen times a second; once
     * chronoRunning is false the next run neither reposts nor redraws, and that ends the loop.
     */
    private final Runnable updateChronoTask = new Runnable() {
        @Override
        public void run() {
            if (chronoRunning) {
                Main3Activity.mainHandler.postDelayed(this, 66L);
                updateChronoDisplay();
                chronoTime.setText(timeText);
            }
        }
    };

    public final Runnable clearMarkersTask = new Runnable() {
        @Override
        public void run() {
            clearMarkers();
        }
    };

    /**
     * Applies the step twice per run, every 500 ms. Holding the right half from 0 laps gives 6
     * after the long press, then 18 and 30, until the clamp in updateLapCounter stops it at 99.
     * onTouch removes this task on finger-up or cancel.
     */
    private final Runnable lapRepeatTask = new Runnable() {
        @Override
        public void run() {
            updateLapCounter(selectedLapDelta);
            updateLapCounter(selectedLapDelta);
            handler.postDelayed(this, 500L);
        }
    };

    public final Runnable falseStartTask = new Runnable() {
        @Override
        public void run() {
            falseStart();
        }
    };


    /**
     * Returns true when the action must be refused because a race is running; callers return as
     * soon as it is true.
     */
    private boolean checkNotRacing() {
        if (Main3Activity.appState == Main3Activity.AppState.state_running) {
            Main3Activity.showError("not available during race");
            return true;
        }
        return false;
    }

    /**
     * Ends the refresh loop and any countdown and dims the clock, but leaves appState alone;
     * callers change the state themselves.
     */
    private void stopTimer() {
        chronoRunning = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        chronoTime.setTextColor(context.getResources().getColorStateList(R.color.inactive_selector));
        AppGlobals.logDebug("Colortrax:::FragChrono", "stopTimer");
    }

    /**
     * On long press, an existing max time (maxTimeMillis above 0) is cleared; otherwise set-timer
     * mode starts, where chrono taps add time.
     */
    private void openMaxTimeSetting() {
        // Long presses during a race do nothing.
        if (Main3Activity.isLockedWhileRacing()) return;

        if (AppGlobals.maxTimeMillis > 0) {
            Main3Activity.clearMaxTime();
        } else {
            Main3Activity.startSetMaxTime();
        }
    }

    private void toggleRemoteLink() {
        // Exceptions from the permission checks or the link are reported and not rethrown, so a
        // failed toggle leaves the button working.
        try {
            AppGlobals.logEvent("toggleRemoteLink");
            Main3Activity.playBeep();
            // Android 10 and later need the fine location permission for this; older versions
            // check coarse location. A failed check returns without toggling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Main3Activity.checkFineLocationPermission()) {return;}
            } else {
                if (!Main3Activity.checkCoarseLocationPermission()) {return;}
            }

            // Connection state decides the direction, so the same long press alternately
            // disconnects and connects.
            if (Main3Activity.controllers.remoteLink.apiClient.isConnected()) {
                AppGlobals.logEvent("toggleRemoteLink_false");
                Main3Activity.controllers.remoteLink.disconnect();
            } else {
                AppGlobals.logEvent("toggleRemoteLink_true");
                Main3Activity.controllers.remoteLink.connect();
            }

        } catch (Exception e) {
            AppGlobals.reportException(e);
        }
    }

    private void toggleScrapbook() {
        if (Main3Activity.isLockedWhileRacing()) {
            return;
        }
        if (!Main3Activity.checkStoragePermission()) {
            return;
        }
        Main3Activity.playBeep();
        // Any enabled mode, burst included, goes to disabled, and only disabled goes back to
        // enabled; tintColor is kept in step with the color filter.
        if (AppGlobals.scrapbookMode != AppGlobals.ScrapbookMode.scrapbook_disabled) {
            AppGlobals.scrapbookMode = AppGlobals.ScrapbookMode.scrapbook_disabled;
            Main3Activity.showMessage("scrapbook disabled");
            scrapbookButton.setColorFilter(0);
            scrapbookButton.tintColor = 0;
        } else {
            AppGlobals.scrapbookMode = AppGlobals.ScrapbookMode.scrapbook_enabled;
            Main3Activity.showMessage("scrapbook enabled");
            scrapbookButton.setColorFilter(Color.GREEN);
            scrapbookButton.tintColor = Color.GREEN;
            AppGlobals.logEvent("scrapbook_enabled");
        }
    }

    private void toggleScrapbookBurst() {
        // Switches only between burst and plain enabled; onClick calls this only while scrapbook
        // is not disabled.
        if (AppGlobals.scrapbookMode != AppGlobals.ScrapbookMode.scrapbook_burst) {
            AppGlobals.scrapbookMode = AppGlobals.ScrapbookMode.scrapbook_burst;
            Main3Activity.showMessage("scrapbook burst-mode enabled");
        } else {
            AppGlobals.scrapbookMode = AppGlobals.ScrapbookMode.scrapbook_enabled;
            Main3Activity.showMessage("scrapbook burst-mode disabled");
        }
    }

    private void setupManualButtons() {
        AppGlobals.logDebug("Colortrax:::FragChrono", "wireUpManualButtons()");
        // Hides all four slots first, so slots with no racer stay hidden after the loop.
        for (int i = 0; i < 4; i++) {
            manualButtons[i].setVisibility(View.GONE);
        }
        resetLayout(true);
        int i = 0;
        for (Racer racer : AppGlobals.currentRace.racers.values()) {
            racer.lapReady.set(false);
            manualRacers[i] = racer;
            manualButtons[i].setVisibility(View.VISIBLE);
            manualButtons[i].setOnClickListener(self);
            // With fewer than four racers the full label is shown, for example "label  0/5" with
            // maxLaps 5. With four racers it uses the first seven characters of the label plus
            // "LAP", so labels must be at least seven characters long.
            if (AppGlobals.currentRace.racers.size() < 4) {
                manualTexts[i].setText(TextUtils.concat(racer.label, "  0/" + AppGlobals.currentRace.maxLaps));
            } else {
                manualTexts[i].setText(TextUtils.concat(racer.label.subSequence(0, 7), "  LAP  0/" + AppGlobals.currentRace.maxLaps));
            }
            manualTimes[i].setTypeface(typeface);
            manualTimes[i].setText("00:00.00");
            i++;
        }
        manualPanel.invalidate();
    }

    private void setRaceControlsVisible(boolean visible) {
        // Has no effect outside manual mode or with fewer than two racers, because the race
        // controls panel is only used for multi-racer manual races.
        if ((Main3Activity.runMode == Main3Activity.RunMode.mode_manual) && (AppGlobals.currentRace.racers.size() >= 2)) {
            if (visible) {
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setVerticalScrollBarEnabled(true);
                raceControlsPanel.setVisibility(View.VISIBLE);
            } else {
                scrollView.setScrollbarFadingEnabled(true);
                scrollView.setVerticalScrollBarEnabled(false);
                raceControlsPanel.setVisibility(View.GONE);
            }
        }
    }

    private void countdownDone() {
        AppGlobals.logDebug("Colortrax:::FragChrono", "countdownDone()");
        formatTime(0L);
        // A countdown that ends while still in pre-race means nobody started in time, so the race
        // is reset to idle.
        if (Main3Activity.appState == Main3Activity.AppState.state_pre_race) {
            Main3Activity.showError("pre-race timeout");
            Main3Activity.stopAndResetRace();
            Main3Activity.changeState(Main3Activity.AppState.state_idle);
        } else if (Main3Activity.controllers.raceOptionsFragment.gateLightsDirection.equals("off")) {
            chronoStart();
        } else {
            Main3Activity.playStartSignal();
        }
    }

    private void showLongClickHint() {
        try {
            Main3Activity.showError("long-click to enable or disable");
        } catch (Exception e) {
        }
    }


    private void handleLapClick() {
        AppGlobals.logDebug("Colortrax:::FragChrono", "handleLapClick()");

        // When idle, a tap on the left half lowers the lap limit and a tap on the right half
        // raises it. With a width of 400 and x at 150, the step is -1.
        if (Main3Activity.appState == Main3Activity.AppState.state_idle) {
            int width = lapText.getWidth();
            selectedLapDelta = ((int) touchX) <= (width / 2) ? -1 : 1;
            updateLapCounter(selectedLapDelta);
        }

        else if (Main3Activity.appState == Main3Activity.AppState.state_countdown) {
            cancelCountdown();
        }

        else if ((Main3Activity.appState == Main3Activity.AppState.state_running) && (Main3Activity.runMode == Main3Activity.RunMode.mode_manual) && (AppGlobals.currentRace.racers.size() == 1)) {
            onManualButton(AppGlobals.currentRace.racers.values().iterator().next(), clockMillis);
        }

        else if (Main3Activity.appState == Main3Activity.AppState.state_paused) {
            Main3Activity.resetRace();
        }

        else if  (Main3Activity.appState != Main3Activity.AppState.state_idle) {
            Main3Activity.playErrorSound();
        }
    }

    private void handleLapLongClick() {
        AppGlobals.logDebug("Colortrax:::FragChrono", "handleLapLongClick()");
        if (Main3Activity.appState == Main3Activity.AppState.state_idle) {
            int width = lapText.getWidth();
            // Strictly right of center gives +6, so a press exactly at the middle gives -6 here
            // but -1 on a click (for example x at 200 with a width of 400). The repeat starts 500
            // ms later.
            selectedLapDelta = ((int) touchX) > (width / 2) ? 6 : -6;
            updateLapCounter(selectedLapDelta);
            handler.postDelayed(lapRepeatTask, 500L);
        }
    }

    private void stopChronoNow() {
        stopChrono(System.currentTimeMillis());
    }

    public void setOverlayVisible(boolean visible) {
        // Writes the state the cycle steps from, not the result: applyBackgroundState advances
        // "#88000000" to the transparent camera layout and "#00000000" to the opaque idle layout.
        if (visible) {
            backgroundColorHex = "#88000000";
        } else {
            backgroundColorHex = "#00000000";
        }
        applyBackgroundState(null);
    }

    public void cancelCountdown() {
        AppGlobals.logDebug("Colortrax:::FragChrono", "cancelCountdown()");
        // The timer is stopped first so no further tick can call back into the countdown while the
        // race is being reset.
        stopTimer();
        Main3Activity.stopAndResetRace();
        Main3Activity.showError("countdown cancelled");
        Main3Activity.playBackgroundAudio("countdown_stop", 0L, null);
        RemoteLinkManager link = Main3Activity.controllers.remoteLink;
        if (link != null) {
            link.sendEventAll(RemoteLinkManager.RaceEventType.countdown_cancelled, null, 0L);
        }
    }


    @SuppressLint({"RestrictedApi", "InlinedApi"})
    public void chronoStart() {
        AppGlobals.logDebug("Colortrax:::FragChrono", "chronoStart()");
        // One timestamp is shared by the race record and the clock base, so race times and the
        // displayed time agree.
        long startTime = System.currentTimeMillis();

        try {
            // Does nothing if the race is already running, so countdownDone and onManualButton can
            // both call this without restarting the clock.
            if (Main3Activity.appState != Main3Activity.AppState.state_running) {
                Main3Activity.changeState(Main3Activity.AppState.state_running);
                updateLapLabel(null);
                AppGlobals.currentRace.startRace(startTime);
                startChrono(startTime);
                Main3Activity.playSound(Main3Activity.Sound.sound_startrace);
                Main3Activity.playBackgroundAudio("startrace", 0L, null);
                Main3Activity.speak(null);
                if (Main3Activity.controllers.remoteLink != null) {
                    Main3Activity.controllers.remoteLink.sendCommandAll("RACE-START", AppGlobals.currentRace.startTime);
                }

                if (Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax) {
                    // In colortrax mode this clears the camera's last detection so no detection
                    // from before the start is counted.
                    Main3Activity.cameraView.lastDetected.set(-1);
                }

                setRaceControlsVisible(false);

                // A race already marked finished right after starting is handed to the finish
                // handling at once.
                if (AppGlobals.currentRace.finished) {
                    Main3Activity.handleFinishedRace();
                }

                Main3Activity.ticker.updateTicker("START");
            }
        } catch (Exception e) {
            Main3Activity.playErrorSound();
            AppGlobals.reportException(e);
            e.printStackTrace();
        }
    }

    public void falseStart() {
        AppGlobals.logDebug("Colortrax:::FragChrono", "** false-start");
        long now = System.currentTimeMillis();
        // stopChrono already sets paused and stops the clock; the race is then reset, and paused
        // is written directly without changeState, so the clock and lap text stay red until the
        // state moves on.
        stopChrono(now);
        Main3Activity.stopAndResetRace();
        Main3Activity.showError("!false start - countdown cancelled");
        Main3Activity.appState = Main3Activity.AppState.state_paused;
        chronoTime.setTextColor(Color.RED);
        lapText.setTextColor(Color.RED);
        Main3Activity.playSound(Main3Activity.Sound.sound_falseStart);
        // With auto restart on, the previous app state is restored after the speech call
        // completes.
        if (Main3Activity.preRaceAutoRestart) {
            Main3Activity.speakThen("", new Runnable() {
                @Override
                public void run() {
                    Main3Activity.restoreAppState();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        AppGlobals.logDebug("Colortrax:::FragChrono", "onClick()");
        // Clicks during startup or before AppGlobals is initialized are ignored.
        if (Main3Activity.appState == Main3Activity.AppState.state_startup) {
            return;
        }
        if (!AppGlobals.initialized) return;
        Main3Activity.speak(null);
        Main3Activity.playBeep();
        // Captured before any other work so manual laps use the moment of the tap.
        clockMillis = System.currentTimeMillis();
        // The GUI toggle is exempt, so camera views can be used before a mode or location is
        // chosen.
        if ((v.getId() != R.id.button_toggle_gui) && (!isModeReady())) {return;}

        // check for disabled button
        if (v.getAlpha() < 1) {
            Main3Activity.showError("not available in current mode");
            return;
        }

        switch (v.getId()) {

            case R.id.button_toggle_gui:
                Main3Activity.startCameraIfNeeded();
                applyBackgroundState(v);
                break;

            case R.id.button_broadcast:
                if (checkNotRacing()) {return;}
                // The link is created on first use in server mode.
                if (Main3Activity.controllers.remoteLink == null) {
                    Main3Activity.controllers.remoteLink = new RemoteLinkManager(context);
                    Main3Activity.controllers.remoteLink.mode = RemoteLinkManager.ConnectionMode.mode_server;
                }

                // A short press only restarts discovery or advertising on an existing connection;
                // connecting itself takes a long press.
                if (!Main3Activity.controllers.remoteLink.apiClient.isConnected()) {
                    showLongClickHint();
                    break;
                }

                // A client that is already connected is reset first, then searches for peers
                // again; a server advertises again.
                if (Main3Activity.controllers.remoteLink.mode == RemoteLinkManager.ConnectionMode.mode_client) {
                    if (Main3Activity.controllers.remoteLink.state == RemoteLinkManager.ConnectionState.state_connected) {
                        Main3Activity.controllers.raceDialog.resetRemoteClient(context);
                    }
                    Main3Activity.controllers.remoteLink.startDiscovery(context);
                }
                else if (Main3Activity.controllers.remoteLink.mode == RemoteLinkManager.ConnectionMode.mode_server) {
                    Main3Activity.controllers.remoteLink.startAdvertising(context);
                }
                break;

            case R.id.button_maxtime:
                if (checkNotRacing()) {return;}
                // In set-timer mode a tap on this button confirms the time built up by chrono
                // taps.
                if (Main3Activity.appState == Main3Activity.AppState.state_set_timer) {setMaxTime();}
                else {showLongClickHint();}
                break;

            case R.id.button_toggle_scrapbook:
                if (AppGlobals.scrapbookMode != AppGlobals.ScrapbookMode.scrapbook_disabled) {
                    toggleScrapbookBurst();
                } else {
                    showLongClickHint();
                }
                break;

            case R.id.button_reset_exposure:
                if (checkNotRacing()) {return;}
                Main3Activity.resetExposureAndBackground();
                break;

            case R.id.button_cancel:
                applyBackgroundState(v);
                break;

            case R.id.manual_button_1: onManualButton(manualRacers[0], clockMillis); break;
            case R.id.manual_button_2: onManualButton(manualRacers[1], clockMillis); break;
            case R.id.manual_button_3: onManualButton(manualRacers[2], clockMillis); break;
            case R.id.manual_button_4: onManualButton(manualRacers[3], clockMillis); break;

            case R.id.chronoTextLap:
                handleLapClick();
                break;

            case R.id.chronoTime:
                if (Main3Activity.controllers.remoteLink.isRemoteControlled()) {return;}
                onChronoClick(v);
                break;

            case R.id.button_motion_adjust:
                if (checkNotRacing()) {return;}
                if (!isModeReady()) {return;}
                // The sensitivity preference is reset to 0 before adjust mode starts, so
                // adjustment begins from zero.
                AppGlobals.prefs.edit().putInt("motiondetect_sens", 0).apply();
                Main3Activity.changeState(Main3Activity.AppState.state_adjust_motion);
                break;

            case R.id.button_set_fov:
                if (checkNotRacing()) {return;}
                Main3Activity.changeState(Main3Activity.AppState.state_set_fov);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_unselected) {return true;}
        // disabled button clicked
        if (v.getAlpha() < 1) {
            Main3Activity.playErrorSound();
            return true;
        }

        Main3Activity.playBeep();
        switch (v.getId()) {

            case R.id.chronoTime:
                // Subtracting the long-press delay dates the event to the moment the press began.
                Main3Activity.doLongClickChrono(System.currentTimeMillis() - longPressTimeout);
                break;

            case R.id.button_maxtime:
                openMaxTimeSetting();
                break;

            case R.id.chronoTextLap:
                handleLapLongClick();
                break;

            case R.id.button_broadcast:
                if (checkNotRacing()) {return true;}
                Main3Activity.playBeep();
                toggleRemoteLink();
                break;

            case R.id.button_toggle_scrapbook:
                toggleScrapbook();
                break;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppGlobals.logDebug("Colortrax:::FragChrono", "ontouch()");

        // The unmasked action works here because only single-finger down, up and cancel are
        // handled.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing the finger stops the held long-press lap repeat.
                handler.removeCallbacks(lapRepeatTask);
                break;
        }

        return false;
    }

    public void resetChronoDisplay() {
        // With a max time set, the reset clock shows that cap instead of zeros.
        if (AppGlobals.maxTimeMillis > 0) {
            chronoTime.setText(Main3Activity.formatTime(AppGlobals.maxTimeMillis));
        } else {
            chronoTime.setText("00:00.00");
        }
        chronoTime.setTextColor(context.getResources().getColorStateList(R.color.inactive_selector));
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_manual) {
            updateManualTimes(0L);
        }
    }

    /**
     * Greys all four slots and shows "00", then updateMarkers repaints the slots of current
     * racers, so unused slots stay grey.
     */
    public void clearMarkers() {
        try {
            markerTexts[0].setBackgroundColor(getResources().getColor(R.color.grey_disabled));
            markerTexts[0].setText("00");
            markerTexts[0].setTextColor(Color.BLACK);
            markerTexts[1].setBackgroundColor(getResources().getColor(R.color.grey_disabled));
            markerTexts[1].setText("00");
            markerTexts[1].setTextColor(Color.BLACK);
            markerTexts[2].setBackgroundColor(getResources().getColor(R.color.grey_disabled));
            markerTexts[2].setText("00");
            markerTexts[2].setTextColor(Color.BLACK);
            markerTexts[3].setBackgroundColor(getResources().getColor(R.color.grey_disabled));
            markerTexts[3].setText("00");
            markerTexts[3].setTextColor(Color.BLACK);
            updateMarkers();
        } catch (Exception e) {
            AppGlobals.reportException(e);
        }
    }

    private boolean isModeReady() {
       // Without a chosen mode, or outside remote-link mode without a location, this plays an
       // error, switches to page 1 and opens the matching dialog, and the caller gets false.
       if (Main3Activity.runMode == Main3Activity.RunMode.mode_unselected) {
            Main3Activity.playErrorSound();
            Main3Activity.viewPager.setCurrentItem(1);
            Main3Activity.controllers.raceDialog.showModeSelectDialog();
            return false;
        }

        // Remote-link mode needs no location, so it passes here.
        if (Main3Activity.runMode == Main3Activity.RunMode.mode_remotelink) {return true;}

        if (AppGlobals.currentLocation == null) {
            Main3Activity.playErrorSound();
            Main3Activity.viewPager.setCurrentItem(1);
            Main3Activity.controllers.raceDialog.showSetLocationDialog();
            return false;
        }

        return true;
    }

    public void setMaxTime() {
        Main3Activity.playBeep();
        Main3Activity.showInfo(null);
        // Confirming with no time added (maxTimeMillis 0) clears the max time instead of setting
        // it.
        if (AppGlobals.maxTimeMillis == 0) {
            Main3Activity.clearMaxTime();
            return;
        }
        Main3Activity.showMessage("max time set");
        Main3Activity.changeState(Main3Activity.AppState.state_idle);
        AppGlobals.logEvent("setMaxTime");
        chronoTime.clearAnimation();
        maxTimeButton.setVisibility(View.VISIBLE);
        maxTimeButton.setColorFilter(Color.GREEN);
        maxTimeButton.tintColor = Color.GREEN;
    }



    public void updateRaceView() {
        // Outside manual mode the manual panel is always hidden.
        if (Main3Activity.runMode != Main3Activity.RunMode.mode_manual) {
            manualPanel.setVisibility(View.GONE);
        } else {
            resetLayout(true);
            if (AppGlobals.currentRace.racers.size() < 2) {
                manualPanel.setVisibility(View.GONE);
            } else if ((AppGlobals.currentRace.racers.size() > 1) && (manualPanel.getVisibility() == View.GONE)) {
                manualPanel.setVisibility(View.VISIBLE);
                Main3Activity.showMessage("scroll down for race controls");
            }

            // Runs for one-racer manual races too, so the lap text and the single slot are kept
            // current.
            setupManualButtons();
            updateMarkers();
        }
    }


    public void updateMarkers() {
          AppGlobals.logDebug("Colortrax:::FragChrono", "updateMarkers()");
        try {
            // In motion-detect mode the progress bar is the only marker: full and green while the
            // detector's racer runs, empty otherwise.
            if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect) {
                if ((AppGlobals.motionDetector.racer != null) && (AppGlobals.motionDetector.racer.running.get())) {
                    ProgressBar progressBar = motionProgress;
                    progressBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
                    progressBar.setProgress(progressBar.getMax());
                } else {
                    motionProgress.getProgressDrawable().clearColorFilter();
                    motionProgress.setProgress(0);
                }
                return;
            }

            Racer[] racersArray = AppGlobals.currentRace.racers.values().toArray(new Racer[AppGlobals.currentRace.racers.size()]);

            // sort racers by lap, then by last lap mark
            if ((Main3Activity.appState == Main3Activity.AppState.state_running) && (racersArray.length > 1)) {
                AppGlobals.logDebug("Colortrax:::FragChrono", "unsorted racers: " + racersArray.length);
                // Orders by lap number descending, with ties going to the earlier last lap mark.
                // Racers A (lap 3, mark 1000), B (lap 3, mark 900) and C (lap 4) sort as C, B, A.
                Arrays.sort(racersArray, new Comparator<Racer>() {
                    @Override
                    public int compare(Racer racer1, Racer racer2) {
                        if (racer1.lapNumber == racer2.lapNumber) {
                            return Long.compare(racer1.lastLapMark, racer2.lastLapMark);
                        } else {
                            return (racer2.lapNumber - racer1.lapNumber);
                        }
                    }
                });
                AppGlobals.logDebug("Colortrax:::FragChrono", "sorted racers: " + Arrays.toString(racersArray));
            }

            int markerIndex = 0;
            for (Racer r : racersArray) {
                markerTexts[markerIndex].setText(r.code);
                // Running racers get white text on their color; the others get black text on their
                // dim color.
                if (r.running.get()) {
                    markerTexts[markerIndex].setTextColor(Color.WHITE);
                    markerTexts[markerIndex].setBackgroundColor(r.color);
                } else {
                    markerTexts[markerIndex].setTextColor(Color.BLACK);
                    markerTexts[markerIndex].setBackgroundColor(r.dimColor);
                }
                markerIndex++;
            }
        } catch (Exception e) {
            AppGlobals.reportException(e);
        }
    }

    private void updateLapCounter(int delta) {
        AppGlobals.logDebug("Colortrax:::FragChrono", "updateLapCounter : " + delta);
        try {
            // Changing the limit also resets the current lap count to 0.
            AppGlobals.currentRace.maxLaps += delta;
            AppGlobals.currentRace.lapCount = 0;
            Main3Activity.playBeep();
            // The limit is clamped to the range 0 to 99 with an error sound: 97 plus 6 gives 99.
            if (AppGlobals.currentRace.maxLaps > 99) {
                Main3Activity.playErrorSound();
                AppGlobals.currentRace.maxLaps = 99;
            }
            if (AppGlobals.currentRace.maxLaps < 0) {
                Main3Activity.playErrorSound();
                AppGlobals.currentRace.maxLaps = 0;
            }
            updateLapLabel(null);
            // The key starts with the run mode name, so each mode keeps its own stored lap limit.
            AppGlobals.prefs.edit().putInt(Main3Activity.runMode.name() + "prefs_" + "numlaps", AppGlobals.currentRace.maxLaps).apply();
            AppGlobals.logDebug("Colortrax:::FragChrono", "selectedLaps: " + AppGlobals.currentRace.maxLaps);

            if ((Main3Activity.runMode == Main3Activity.RunMode.mode_manual) && (AppGlobals.currentRace.racers.size() > 1)) {
                updateManualTimes(0L);
            }
            // Connected peers get the new limit in a RACE-NUMLAPS command.
            Main3Activity.controllers.remoteLink.sendCommandAll("RACE-NUMLAPS::" + AppGlobals.currentRace.maxLaps, 0L);
        } catch (Exception e) {
            AppGlobals.reportException(e);
            Main3Activity.showError("ERROR: setting laps");
            e.printStackTrace();
        }
    }

    public void updateLapLabel(String msg) {
        if (Main3Activity.appState == Main3Activity.AppState.state_running) {
            lapText.setTextColor(context.getResources().getColorStateList(R.color.active_selector));
        } else {
            lapText.setTextColor(context.getResources().getColorStateList(R.color.inactive_selector));
        }
        if (msg != null) {
            lapText.setText(msg);
        } else if (AppGlobals.currentRace.maxLaps == 0) {
            lapText.setText(String.format("LAP %04d", AppGlobals.currentRace.lapCount));
        } else if (AppGlobals.currentRace.lapCount > 9) {
            lapText.setText(String.format("LAP %d/%d", AppGlobals.currentRace.lapCount, AppGlobals.currentRace.maxLaps));
        } else {
            lapText.setText(String.format("LAP  %d/%d", AppGlobals.currentRace.lapCount, AppGlobals.currentRace.maxLaps));
        }
    }

    public void updateManualTimes(long millis) {
        int i = 0;

        for (Racer r : AppGlobals.currentRace.racers.values()) {
            // Shows completed laps, one less than the racer's lap number, never below 0.
            int ln = r.lapNumber - 1;
            if (ln < 0) {ln = 0;}
            // Green marks a racer whose lap is timing during a running race; every other case
            // shows yellow.
            if (r.lapReady.get() && (Main3Activity.appState == Main3Activity.AppState.state_running)) {
                manualTimes[i].setTextColor(Color.GREEN);
            } else {
                manualTimes[i].setTextColor(Color.YELLOW);
            }
            if (AppGlobals.currentRace.racers.size() < 4) {
                manualTexts[i].setText(TextUtils.concat(r.label, "  " + ln + "/" + AppGlobals.currentRace.maxLaps));
            }  else {
                manualTexts[i].setText(TextUtils.concat(r.label.subSequence(0, 7), "  LAP  " + ln + "/" + AppGlobals.currentRace.maxLaps));
            }

            // Shows time since the racer's last lap mark: a mark 65000 ms before millis shows 65
            // s. Callers pass 0 to force a refresh while idle or resetting.
            if ((r.lapReady.get()) || (millis == 0)) {
                manualTimes[i].setText(Main3Activity.formatTime(millis - r.lastLapMark));
            }

            // A finished racer keeps showing its last lap time and stops timing.
            if (r.finishedFlag) {
                manualTimes[i].setText(Main3Activity.formatTime(r.lastLapTime));
                r.lapReady.set(false);
                manualTimes[i].setTextColor(Color.YELLOW);
            }

            i++;
        }
    }

    public void startCountdown(int duration) {
        Main3Activity.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // Tick sounds are due below 6000 ms, 5000 ms and so on down to 1000 ms, six ticks in all.
        countdownDuration = 6000;
        // A plain 30000 ms countdown announces "30 seconds" on its first tick, then 20 and 10. In
        // pre-race the first announcement waits until 10 s have passed.
        if (Main3Activity.appState == Main3Activity.AppState.state_pre_race) {
            preRaceRemaining = duration - 10000;
        } else {
            preRaceRemaining = duration;
        }
        // Any previous timer is cancelled so only one countdown ticks at a time.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // Ticks every 66 ms, the same rate as the running clock, so the display moves smoothly.
        countdownTimer = new CountDownTimer(duration, 66L) {
            @Override
            public void onFinish() {
                countdownDone();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // If another path moved the state out of countdown and pre-race, the countdown is
                // cancelled here. cancelCountdown cancels this timer through stopTimer, so no
                // further ticks arrive.
                if ((Main3Activity.appState != Main3Activity.AppState.state_countdown)
                        && (Main3Activity.appState != Main3Activity.AppState.state_pre_race)) {
                    cancelCountdown();
                    return;
                }
                countdownTick(millisUntilFinished);
            }
        };
        countdownTimer.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppGlobals.logDebug("Colortrax:::FragChrono", "onCreateView()");
        // Children left in the container from an earlier inflation are removed so layouts do not
        // stack.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
            AppGlobals.logDebug("Colortrax:::FragChrono", "removeAllViews()");
        }
        rootView = inflater.inflate(R.layout.fragment_chrono, container, false);
        // The handler is bound to the thread creating the view, so lapRepeatTask runs on the UI
        // thread.
        handler = new Handler();
        timeText = new StringBuffer(1024);
        scrollView = rootView.findViewById(R.id.chrono_scrollview);
        manualPanel = rootView.findViewById(R.id.panel_manual_controls);
        raceControlsPanel = rootView.findViewById(R.id.panel_race_controls);
        // size the panels relative to the scroll view once it has been measured
        raceControlsPanel.post(new Runnable() {
            @Override
            public void run() {
                int measuredHeight = scrollView.getMeasuredHeight();
                AppGlobals.logDebug("Colortrax:::FragChrono", "resizing ... " + measuredHeight);
                ViewGroup.LayoutParams layoutParams = chronoTime.getLayoutParams();
                double height = measuredHeight;
                layoutParams.height = (int) (0.62 * height);
                manualPanel.getLayoutParams().height = (int) (0.4 * height);
                raceControlsPanel.getLayoutParams().height = (int) (height * 0.38);
            }
        });
        return rootView;
    }

    public void onChronoClick(View v) {
        AppGlobals.logDebug("Colortrax:::FragChrono", "onclick_Chrono()");
        try {
            clockMillis = System.currentTimeMillis();
            // Remote-controlled devices ignore local chrono taps.
            if (Main3Activity.controllers.remoteLink.isRemoteControlled()) {
                return;
            }
            Main3Activity.playBeep();
            // In set-timer mode each tap adds 15 s to the cap; four taps give 60000 ms.
            if (Main3Activity.appState == Main3Activity.AppState.state_set_timer) {
                AppGlobals.maxTimeMillis += 15000;
                chronoTime.setText(Main3Activity.formatTime(AppGlobals.maxTimeMillis));
                return;
            }
            if (AppGlobals.currentRace.racers.size() == 0) {
                Main3Activity.showError("no racers selected");
                Main3Activity.controllers.raceDialog.showSelectRacersDialog();
                return;
            }
            // Manual races start without a countdown.
            if ((Main3Activity.runMode == Main3Activity.RunMode.mode_manual) && (Main3Activity.appState == Main3Activity.AppState.state_idle)) {
                Main3Activity.startManualRace();
                return;
            }
            if (Main3Activity.appState == Main3Activity.AppState.state_paused) {
                Main3Activity.resetRace();
            } else if (Main3Activity.appState == Main3Activity.AppState.state_idle) {
                // Non-manual modes start the camera if needed and run the countdown sequence.
                if (Main3Activity.runMode != Main3Activity.RunMode.mode_manual) {
                    Main3Activity.startCameraIfNeeded();
                    Main3Activity.changeState(Main3Activity.AppState.state_idle);
                    Main3Activity.startCountdownSequence();
                } else if ((Main3Activity.runMode == Main3Activity.RunMode.mode_colortrax) && (AppGlobals.currentRace.racers.size() < 1)) {
                    Main3Activity.showError("ERROR: no racers added to race");
                } else {
                    Main3Activity.startManualRace();
                }
            } else if (Main3Activity.appState == Main3Activity.AppState.state_pre_race) {
                if (Main3Activity.preRaceAutoRestart) {
                    Main3Activity.speak("auto start canceled");
                }
                Main3Activity.preRaceAutoRestart = false;
                stopChrono(System.currentTimeMillis());
                Main3Activity.resetRace();
            } else if (Main3Activity.appState == Main3Activity.AppState.state_countdown) {
                Main3Activity.preRaceAutoRestart = false;
                cancelCountdown();
            } else {
                Main3Activity.preRaceAutoRestart = false;
                stopChrono(clockMillis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void startChrono(long baseTime) {
        // The countdown timer is cancelled so a late tick or finish cannot act on a running race.
        if (countdownTimer != null) {countdownTimer.cancel();}
        chronoBase = baseTime;
        chronoRunning = true;
        chronoTime.setTextColor(context.getResources().getColorStateList(R.color.active_selector));
        chronoTime.post(updateChronoTask);
    }

    public void startManualRacer(Racer racer, long startTime) {
        AppGlobals.logDebug("Colortrax:::FragChrono", "startManualRacer(): " + racer.name);
        // All three stamps equal the start, so the first lap is measured from it; lapReady makes
        // the racer's time live and green in updateManualTimes.
        racer.startRef = startTime;
        racer.timeStamp = startTime;
        racer.lastLapMark = startTime;
        racer.lapReady.set(true);
        Main3Activity.postNewLap(racer);
        Main3Activity.controllers.remoteLink.sendEventAll(RemoteLinkManager.RaceEventType.start_racer, racer.label.toString(), startTime);
    }


    public void stopChrono(long stopTime) {
        AppGlobals.logDebug("Colortrax:::FragChrono", "chronoStop()");
        // The state becomes paused before the clock stops, so code reacting to the change already
        // sees the race as stopped.
        Main3Activity.changeState(Main3Activity.AppState.state_paused);
        stopTimer();
        chronoTime.clearAnimation();
        // Elapsed time comes from the race's own start time. Stopping 83456 ms after the start
        // shows "01:23.45".
        chronoTime.setText(formatTime(stopTime - AppGlobals.currentRace.startTime));
        Main3Activity.playSound(Main3Activity.Sound.sound_stoprace);

        resetLayout(true);
        setRaceControlsVisible(true);

        Main3Activity.ticker.updateTicker("RACE-STOP");
        lapText.setTextColor(context.getResources().getColorStateList(R.color.inactive_selector));
        // Passing the stop time freezes each racer's manual time at that moment.
        updateManualTimes(stopTime);
        ChartFragment.loadLaps(AppGlobals.currentRace.laps, false);
        ChartFragment.showRaceTimes();
        // Peers get the same text the local clock shows.
        Main3Activity.controllers.remoteLink.sendCommandAll("RACE-STOP::" + chronoTime.getText().toString(), stopTime);
        Main3Activity.playBackgroundAudio("chronostop", stopTime, null);
    }

    public void onManualButton(Racer r, long eventTime) {

        // A slot with no racer assigned is rejected with an error sound.
        if (r == null) {
            Main3Activity.playErrorSound();
            return;
        }

        if (Main3Activity.appState == Main3Activity.AppState.state_paused) {
            Main3Activity.playBeep();
            Main3Activity.resetRace();
            return;
        }

        if (Main3Activity.appState == Main3Activity.AppState.state_countdown) {
            Main3Activity.playErrorSound();
            Main3Activity.resetRace();
            return;
        }

        // In any other state that is not running, such as idle, the first press starts the race
        // instead of recording a lap.
        if (Main3Activity.appState != Main3Activity.AppState.state_running) {
            chronoStart();
            return;
        }

        resetLayout(true);
        // Records a lap for this racer at the tap time, not the processing time.
        Main3Activity.doManualLap(eventTime, r);
        resetLayout(false);
    }

    public void checkMode(Main3Activity.RunMode mode) {
        if (Main3Activity.runMode != mode) {
            Main3Activity.showError("Not available in current mode");
        }
    }

    @SuppressLint({"InlinedApi", "RestrictedApi"})
    private void resetLayout(boolean reset) {

    }

    public void releaseResources() {

    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppGlobals.logDebug("Colortrax:::FragChrono", "onViewCreated()");
        rootView = view;
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/segmentFont.ttf");
        chronoPanel = rootView.findViewById(R.id.panel_chrono);
        chronoTime = rootView.findViewById(R.id.chronoTime);
        chronoTime.setTypeface(typeface);
        chronoTime.setOnClickListener(this);
        chronoTime.setAnimation(null);
        // Alpha 0.33 marks these views as disabled to the alpha checks in onClick and onLongClick.
        chronoTime.setAlpha(0.33f);
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        try {
            // Falls back to a software layer if a hardware layer cannot be set.
            chronoTime.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } catch (Exception e) {
            AppGlobals.reportException(e);
            chronoTime.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            AppGlobals.logDebug("Colortrax:::FragChrono", "exception: reset to sw");
        }
        chronoTime.setOnLongClickListener(this);
        markersPanel = rootView.findViewById(R.id.panel_markers);
        lapText = rootView.findViewById(R.id.chronoTextLap);
        lapText.setTypeface(typeface);
        // The touch listener only records the touch position and stops the repeat; clicks and long
        // clicks still come through the other two listeners.
        lapText.setOnTouchListener(self);
        lapText.setOnClickListener(self);
        lapText.setOnLongClickListener(self);
        lapText.setAlpha(0.33f);

        guiToggleButton = rootView.findViewById(R.id.button_toggle_gui);
        guiToggleButton.setOnClickListener(this);
        guiToggleButton.setAlpha(0.33f);

        maxTimeButton = rootView.findViewById(R.id.button_maxtime);
        maxTimeButton.setOnClickListener(self);
        maxTimeButton.setOnLongClickListener(self);
        maxTimeButton.setAlpha(0.33f);

        scrapbookButton = rootView.findViewById(R.id.button_toggle_scrapbook);
        scrapbookButton.setOnClickListener(self);
        scrapbookButton.setOnLongClickListener(self);
        scrapbookButton.setAlpha(0.33f);

        resetExposureButton  = rootView.findViewById(R.id.button_reset_exposure);
        resetExposureButton.setOnClickListener(self);

        broadcastButton = rootView.findViewById(R.id.button_broadcast);
        broadcastButton.setOnClickListener(self);
        broadcastButton.setOnLongClickListener(self);

        motionAdjustButton = rootView.findViewById(R.id.button_motion_adjust);
        motionAdjustButton.setOnClickListener(self);

        markerTexts[0] = rootView.findViewById(R.id.chronoMarker1);
        markerTexts[1] = rootView.findViewById(R.id.chronoMarker2);
        markerTexts[2] = rootView.findViewById(R.id.chronoMarker3);
        markerTexts[3] = rootView.findViewById(R.id.chronoMarker4);

        motionProgress = rootView.findViewById(R.id.motion_progress_bar);
        markersPanel = rootView.findViewById(R.id.panel_markers);

        manualTimes[0] = rootView.findViewById(R.id.manual_time_1);
        manualTimes[1] = rootView.findViewById(R.id.manual_time_2);
        manualTimes[2] = rootView.findViewById(R.id.manual_time_3);
        manualTimes[3] = rootView.findViewById(R.id.manual_time_4);
        manualTimes[0].setTypeface(typeface);
        manualTimes[1].setTypeface(typeface);
        manualTimes[2].setTypeface(typeface);
        manualTimes[3].setTypeface(typeface);

        manualTexts[0] = rootView.findViewById(R.id.manual_text_1);
        manualTexts[1] = rootView.findViewById(R.id.manual_text_2);
        manualTexts[2] = rootView.findViewById(R.id.manual_text_3);
        manualTexts[3] = rootView.findViewById(R.id.manual_text_4);

        manualButtons[0] = rootView.findViewById(R.id.manual_button_1);
        manualButtons[1] = rootView.findViewById(R.id.manual_button_2);
        manualButtons[2] = rootView.findViewById(R.id.manual_button_3);
        manualButtons[3] = rootView.findViewById(R.id.manual_button_4);
        // Two manual slots start visible; setupManualButtons later shows exactly one slot per
        // racer.
        manualButtons[0].setVisibility(View.VISIBLE);
        manualButtons[1].setVisibility(View.VISIBLE);
        manualButtons[2].setVisibility(View.GONE);
        manualButtons[3].setVisibility(View.GONE);

        innerLayout = rootView.findViewById(R.id.chrono_scrollview_inner);

        fovButton = rootView.findViewById(R.id.button_set_fov);
        fovButton.setOnClickListener(self);
    }

    private void countdownTick(long millisUntilFinished) {
        // Crossing the threshold triggers one announcement, then the threshold drops by 10 s.
        if (millisUntilFinished < preRaceRemaining) {
            if (Main3Activity.appState == Main3Activity.AppState.state_pre_race) {
                Main3Activity.speak("registeredRacers take your mark");
            } else {
                Main3Activity.speak((preRaceRemaining / 1000) + " seconds");
            }
            preRaceRemaining -= 10000;
        }

        if ((Main3Activity.appState == Main3Activity.AppState.state_countdown) && (millisUntilFinished < countdownDuration) && (Main3Activity.appState != Main3Activity.AppState.state_pre_race)) {
            // The tick sound plays only with gate lights off.
            if (Main3Activity.controllers.raceOptionsFragment.gateLightsDirection.equals("off")) {Main3Activity.playSound(Main3Activity.Sound.sound_countdownTick);}
            countdownDuration -= 1000;
        }
        // Remaining time is passed as a negative number, so formatTime shows it as "--:SS.FF";
        // 4530 ms left shows "--:04.53".
        chronoTime.setText(formatTime((-millisUntilFinished)));
    }

    public String formatTime(long millis) {
        // Whole hours are dropped by taking the remainder, so 3725000 ms shows "02:05.00".
        long timeRemainder = millis % 3600000L;
        int minutes = (int) (timeRemainder / 60000L);
        int seconds = (int) ((timeRemainder % 60000L) / 1000L);
        // Hundredths are truncated, not rounded.
        int fraction = (int) ((millis % 1000L) / 10L);
        // Negative values keep only seconds and hundredths, with signs removed through Math.abs.
        if (millis < 0) {
            return String.format("--:%02d.%02d", Math.abs(seconds), Math.abs(fraction));
        }
        return String.format("%02d:%02d.%02d", minutes, seconds, fraction);
    }

    /**
     * maxTimeMillis is the max time in ms, and 0 means none. Once elapsed time passes it, the
     * chrono stops and shows the cap itself rather than the slightly later refresh time. With
     * 60,000 the display freezes at the 60 s value.
     */
    private void updateChronoDisplay() {
        // Refreshed on every tick so manual times and taps share the same clock.
        clockMillis = System.currentTimeMillis();
        long elapsedMillis = clockMillis - chronoBase;
        timeText.setLength(0);

        if ((AppGlobals.maxTimeMillis > 0) && (elapsedMillis > AppGlobals.maxTimeMillis)) {
            // Stopping here clears chronoRunning, so the pending refresh does not repost and the
            // cap text written below is the last display.
            stopChronoNow();
            timeText.append(Main3Activity.formatTime(AppGlobals.maxTimeMillis));
            return;
        }

        // Multi-racer manual races refresh every racer's live time on each tick.
        if ((Main3Activity.runMode == Main3Activity.RunMode.mode_manual) && (AppGlobals.currentRace.racers.size() > 1)) {
            updateManualTimes(clockMillis);
        }

        // Beeps only while elapsed is negative, that is, while the clock base lies in the future.
        if ((elapsedMillis < 0) && (elapsedMillis > nextBeepMs)) {
            Main3Activity.playSound(Main3Activity.Sound.sound_countdownTick);
            nextBeepMs += 1000;
        }

        timeText.append(Main3Activity.formatTime(elapsedMillis));
    }

    private void applyBackgroundState(View v) {
        String state = backgroundColorHex;
        int background;
        // Maps the current state string to a step; an unknown string matches no step and is
        // applied unchanged.
        switch (state) {
            case "#FF000000":
                background = 0;
                break;
            case "#88000000":
                background = 1;
                break;
            case "#00000000":
                background = 2;
                break;
            default:
                background = -1;
                break;
        }

        switch (background) {
            // Opaque to semi-transparent: turns the camera and its light on while keeping the
            // clock, lap text and main buttons, and drops layout animations.
            case 0:
                Main3Activity.setCameraLight(true);
                innerLayout.setLayoutTransition(null);
                backgroundColorHex = "#88000000";

                chronoTime.setVisibility(View.VISIBLE);
                lapText.setVisibility(View.VISIBLE);
                resetExposureButton.setVisibility(View.GONE);
                motionAdjustButton.setVisibility(View.GONE);
                fovButton.setVisibility(View.GONE);
                Main3Activity.cameraView.enabled = true;
                scrapbookButton.setVisibility(View.VISIBLE);
                maxTimeButton.setVisibility(View.VISIBLE);
                broadcastButton.setVisibility(View.VISIBLE);

                break;

            // Semi-transparent to transparent: hides the clock and main buttons and shows the
            // camera controls; motion adjust appears only in motion-detect mode.
            case 1:
                backgroundColorHex = "#00000000";

                Main3Activity.setCameraLight(true);
                chronoTime.setVisibility(View.INVISIBLE);
                lapText.setVisibility(View.GONE);
                resetExposureButton.setVisibility(View.VISIBLE);
                if (Main3Activity.runMode == Main3Activity.RunMode.mode_motiondetect) {
                    motionAdjustButton.setVisibility(View.VISIBLE);
                }
                fovButton.setVisibility(View.VISIBLE);
                Main3Activity.cameraView.enabled = true;
                guiToggleButton.setBackgroundColor(Color.parseColor("#aa000000"));
                scrapbookButton.setVisibility(View.GONE);
                maxTimeButton.setVisibility(View.GONE);
                broadcastButton.setVisibility(View.GONE);
                break;

            case 2: // return to idle state
                // Turns off the camera light only when idle, so a race in progress keeps it lit.
                if (Main3Activity.appState == Main3Activity.AppState.state_idle) {
                    Main3Activity.setCameraLight(false);
                }

                backgroundColorHex = "#FF000000";
                chronoTime.setVisibility(View.VISIBLE);
                lapText.setVisibility(View.VISIBLE);
                resetExposureButton.setVisibility(View.GONE);
                motionAdjustButton.setVisibility(View.GONE);
                fovButton.setVisibility(View.GONE);
                guiToggleButton.setBackgroundColor(0);
                Main3Activity.cameraView.enabled = false;
                scrapbookButton.setVisibility(View.VISIBLE);
                maxTimeButton.setVisibility(View.VISIBLE);
                broadcastButton.setVisibility(View.VISIBLE);
                // Layout animations come back only in the opaque layout.
                innerLayout.setLayoutTransition(new LayoutTransition());
                break;
        }
        // Paints the panel with the new state's color, which is also the state the next call steps
        // from.
        chronoPanel.setBackgroundColor(Color.parseColor(backgroundColorHex));
    }



}
