package com.selletor.colortrax;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The launcher Activity. It holds the app-wide state and views in static fields, which every other
 * class reads, and runs the race flow, the camera setup steps, sounds and speech.
 */
public class Main3Activity extends AppCompatActivity {

    private static final String LOG_TAG = ":::Main3Activity";

    public enum AppState {
        state_startup, state_idle, state_running, state_countdown, state_pre_race, state_paused,
        state_adjust_motion, state_set_timer, state_set_fov, state_registerBackground,
        state_selectcolor, state_verifycolor, state_set_white_balance, state_set_exposure
    }

    public enum RunMode {
        mode_unselected, mode_manual, mode_colortrax, mode_motiondetect, mode_remotelink
    }

    public enum Sound {
        sound_startrace, sound_stoprace, sound_falseStart, sound_countdownTick, sound_remotelink
    }

    public static AppGlobals controllers;
    public static AppState appState = AppState.state_startup;
    public static RunMode runMode = RunMode.mode_unselected;
    /** Track type of the run mode, as the locations table stores it: "manual", "circuit" or "motion". */
    public static String raceMode;
    public static boolean modeChanged;
    public static Racer selectedRacer;
    public static Handler mainHandler;
    public static Context appContext;
    public static Main3Activity activity;
    public static Typeface typeface;

    public static ViewPager viewPager;
    public static TickerTextView ticker;
    public static CameraSurfaceView cameraView;
    public static View swatchView, splashView, mainPanel, aboutHelpPanel, acceptButton;
    public static ImageView motionImage;
    public static Snackbar snackbar;
    private static TextView topMessage;
    private static ViewGroup gatelightPanel;
    private static View[] gateLights;
    private static Toast lastToast;

    /** 0 shows every racer's lap time in the ticker, 1 the time behind the leader. */
    public static int tickerFormat;
    /** 0 tracks each racer's colour, 1 records laps from race-wide changes of the racers seen. */
    public static int detectionMode;
    /** 0 accepts single colour samples; 1 to 3 need ever larger blocks of the racer's colour. */
    public static int colorClusterLevel = 1;
    /** After a racer leaves the camera view, a new entry counts only once this time has passed. */
    public static long minLapMillis = 2000;
    /** Set by a rolling start: a false start restarts the pre-race once the spoken cue is done. */
    public static boolean preRaceAutoRestart;
    public static boolean cameraLightEnabled;
    /** The snapshot folder; its name holds the word the scrapbook lists files by. */
    public static String storagePath;
    /** Volume of the race sounds, 0 to 1, set by the race options slider. */
    public static float volume = 0.5f;
    public static int crowdStreamId;
    public static boolean ttsReady;

    private static final String KEY_RUNMODE = "appstate_runmode";
    private static final String KEY_LOCATION = "appstate_location";
    private static final String KEY_RACERS = "appstate_racers";
    private static final int PAGE_CHRONO = 1;
    private static final int PAGE_SCRAPBOOK = 3;
    private static final int PRE_RACE_TIMEOUT_MS = 60000;
    private static final long EXPOSURE_SETTLE_MS = 2000;
    private static final double FEET_TO_METRES = 0.3048;

    private static ToneGenerator tones, detectionTones;
    private static SoundPool soundPool;
    private static int crowdSoundId, enginesSoundId, hornSoundId, passbySoundId;
    private static boolean setupViewShown;
    private static final Map<String, Runnable> pendingSpeech = new ConcurrentHashMap<>();
    private static final AtomicInteger utteranceCount = new AtomicInteger();

    public static final Runnable tickerUpdater = new Runnable() {
        @Override
        public void run() {
            ticker.updateTicker(null);
        }
    };

    /**
     * Shows the colour under the camera's target point while a racer's colour is being picked,
     * and counts the colours of the 64x64 block around it into the racer.
     */
    public static final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            swatchView.setBackgroundColor(cameraView.currentColor);
            cameraView.quantizeRect(cameraView.targetX - 32, cameraView.targetY - 32);
        }
    };

    /**
     * Posted when the motion racer enters or leaves the camera view; a leave during a race is a
     * lap.
     */
    public static final Runnable motionLapRunnable = new Runnable() {
        @Override
        public void run() {
            Racer racer = AppGlobals.motionDetector.racer;
            if (racer == null) return;
            if (!racer.running.get() && appState == AppState.state_running) {
                postNewLap(racer);
                processRacerUI(racer);
            }
            controllers.chronoFragment.updateMarkers();
            ticker.updateTicker(null);
        }
    };

    /**
     * Posted when the set of racers seen changes (detection mode 1). A racer whose bit clears has
     * left the view, at its last pass time, once it has been gone for more than 100 ms; that is a
     * lap during a race. An entry within minLapMillis of the last exit is ignored.
     */
    public static final Runnable raceChangeRunnable = new Runnable() {
        @Override
        public void run() {
            int detected = cameraView.lastDetected.get();
            for (Racer racer : AppGlobals.currentRace.racers.values()) {
                boolean seen = (detected & racer.channelMask) != 0;
                if (seen == racer.running.get()) continue;
                if (seen) {
                    if (racer.lastPassTime.get() < racer.totalTime) continue;
                    racer.running.set(true);
                    racer.elapsed = racer.lastPassTime.get();
                    continue;
                }
                if (System.currentTimeMillis() <= racer.lastPassTime.get() + 100) {
                    // look again once the 100 ms have passed
                    mainHandler.postDelayed(this, 100);
                    continue;
                }
                racer.running.set(false);
                racer.timeStamp = racer.lastPassTime.get();
                racer.totalTime = racer.timeStamp + minLapMillis;
                if (appState == AppState.state_running) {
                    postNewLap(racer);
                    processRacerUI(racer);
                }
            }
            controllers.chronoFragment.updateMarkers();
            ticker.updateTicker(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are the fragments AppGlobals makes anew on every init, so no saved fragment
        // state is handed back to the fragment manager.
        super.onCreate(null);
        activity = this;
        appContext = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        controllers = AppGlobals.init(appContext, this);
        cameraLightEnabled = AppGlobals.prefs.getBoolean("prefs_enable_camera_light", false);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Italic.ttf");
        storagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LapTrax").getAbsolutePath();

        setContentView(R.layout.activity_main3);
        viewPager = findViewById(R.id.view_pager);
        ticker = findViewById(R.id.ticker);
        cameraView = findViewById(R.id.camera_view);
        swatchView = findViewById(R.id.swatch_view);
        splashView = findViewById(R.id.splash_view);
        mainPanel = findViewById(R.id.main_panel);
        aboutHelpPanel = findViewById(R.id.about_help_panel);
        motionImage = findViewById(R.id.motion_image);
        acceptButton = findViewById(R.id.accept_button);
        topMessage = findViewById(R.id.top_message);
        gatelightPanel = findViewById(R.id.gatelight_panel);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccept();
            }
        });

        tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        detectionTones = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        crowdSoundId = soundPool.load(this, R.raw.race_crowd, 1);
        enginesSoundId = soundPool.load(this, R.raw.race_engines, 1);
        hornSoundId = soundPool.load(this, R.raw.race_horn, 1);
        passbySoundId = soundPool.load(this, R.raw.race_passby, 1);

        ttsReady = false;
        AppGlobals.tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS || AppGlobals.tts == null) return;
                AppGlobals.tts.setLanguage(AppGlobals.locale);
                if (RaceOptionsFragment.speechRate > 0) {
                    AppGlobals.tts.setSpeechRate(RaceOptionsFragment.speechRate);
                }
                AppGlobals.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        runPendingSpeech(utteranceId);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        runPendingSpeech(utteranceId);
                    }
                });
                ttsReady = true;
            }
        });

        // Page order: race options, chrono (PAGE_CHRONO), chart, scrapbook, preferences. All pages
        // stay created, since the fragments' static views are used from every page.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return controllers.raceOptionsFragment;
                    case PAGE_CHRONO: return controllers.chronoFragment;
                    case 2: return controllers.chartFragment;
                    case PAGE_SCRAPBOOK: return controllers.scrapbookFragment;
                    default: return new PreferencesFragment();
                }
            }

            @Override
            public int getCount() {
                return 5;
            }
        });
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(PAGE_CHRONO);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == PAGE_SCRAPBOOK) ScrapbookFragment.refreshScrapbook();
            }
        });

        // Runs once the pager has laid out its pages, so the fragments' views exist.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                splashView.setVisibility(View.GONE);
                AppGlobals.initialized = true;
                restoreAppState();
                if (runMode == RunMode.mode_unselected) {
                    controllers.raceDialog.showModeSelectDialog();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (AppGlobals.camera != null) {
            AppGlobals.camera.stopPreview();
            AppGlobals.camera.setPreviewCallbackWithBuffer(null);
            AppGlobals.camera.release();
            AppGlobals.camera = null;
        }
        if (AppGlobals.tts != null) {
            AppGlobals.tts.shutdown();
            AppGlobals.tts = null;
        }
        ttsReady = false;
        soundPool.release();
        tones.release();
        detectionTones.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main3, menu);
        return true;
    }

    /** Choose mode leads through the mode, location and racers dialogs; a ticker tap hides the help. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_choose_mode:
                changeMode(RunMode.mode_unselected);
                return true;
            case R.id.menu_racers:
                controllers.raceDialog.showSelectRacersDialog();
                return true;
            case R.id.menu_help:
                aboutHelpPanel.setVisibility(View.VISIBLE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Request codes as RaceDialog asks them: 1 camera, 2 storage, 98 fine and 99 coarse location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            showError("permission not granted");
            return;
        }
        switch (requestCode) {
            case 1:
                startCameraIfNeeded();
                break;
            case 2:
                ScrapbookFragment.refreshScrapbook();
                break;
            case 98:
            case 99:
                if (runMode == RunMode.mode_remotelink) controllers.remoteLink.connect();
                break;
        }
    }

    // ---------------------------------------------------------------- state and mode

    /**
     * Enters a state and shows its prompts. The camera setup states show the live camera behind
     * the chrono page, with the Accept button.
     */
    public static void changeState(AppState newState) {
        logDebug("changeState: " + appState + " -> " + newState);
        appState = newState;
        boolean setup = newState == AppState.state_selectcolor || newState == AppState.state_verifycolor
                || newState == AppState.state_set_exposure || newState == AppState.state_set_white_balance
                || newState == AppState.state_adjust_motion;
        if (setup != setupViewShown) {
            setupViewShown = setup;
            controllers.chronoFragment.setOverlayVisible(setup);
        }
        acceptButton.setVisibility(setup ? View.VISIBLE : View.GONE);
        acceptButton.setAlpha(1.0f);
        swatchView.setVisibility(newState == AppState.state_selectcolor || newState == AppState.state_verifycolor ? View.VISIBLE : View.GONE);
        motionImage.setVisibility(newState == AppState.state_adjust_motion ? View.VISIBLE : View.GONE);
        if (!setup) setTopMessage(null);

        switch (newState) {
            case state_selectcolor:
                viewPager.setCurrentItem(PAGE_CHRONO);
                startCameraIfNeeded();
                setTopMessage(appContext.getString(R.string.main3_select_color));
                break;
            case state_verifycolor:
                // The racer must pass three times; Accept works once it has passed once.
                AppGlobals.colorDetector.testCount = 0;
                acceptButton.setAlpha(0.33f);
                setTopMessage(appContext.getString(R.string.text_test_detection) + "0/3");
                break;
            case state_adjust_motion:
                setTopMessage(appContext.getString(R.string.main3_adjust_motion));
                break;
            case state_set_fov:
                showSetFovDialog();
                break;
            default:
                break;
        }
        ticker.updateTicker(null);
    }

    /**
     * Starts a run mode from scratch and opens its first setup step.
     */
    public static void changeMode(RunMode mode) {
        stopAndResetRace();
        applyMode(mode);
        switch (mode) {
            case mode_unselected:
                controllers.raceDialog.showModeSelectDialog();
                break;
            case mode_remotelink:
                startRemoteClient();
                break;
            default:
                controllers.raceDialog.showSetLocationDialog();
                break;
        }
    }

    private static void applyMode(RunMode mode) {
        if (runMode == RunMode.mode_remotelink && mode != RunMode.mode_remotelink) {
            controllers.remoteLink.disconnect();
            controllers.remoteLink.mode = RemoteLinkManager.ConnectionMode.mode_server;
        }
        runMode = mode;
        modeChanged = true;
        preRaceAutoRestart = false;
        if (mode == RunMode.mode_manual) raceMode = "manual";
        else if (mode == RunMode.mode_motiondetect) raceMode = "motion";
        else raceMode = "circuit";

        AppGlobals.currentLocation = null;
        AppGlobals.currentRace = new Race();
        // the lap count is kept per run mode, as the chrono's lap counter saves it
        AppGlobals.currentRace.maxLaps = AppGlobals.prefs.getInt(mode.name() + "prefs_" + "numlaps", AppGlobals.currentRace.maxLaps);
        AppGlobals.motionDetector.racer = null;

        boolean cameraMode = mode == RunMode.mode_colortrax || mode == RunMode.mode_motiondetect;
        ChronoFragment chrono = controllers.chronoFragment;
        chrono.chronoTime.setAlpha(1.0f);
        chrono.lapText.setAlpha(1.0f);
        chrono.maxTimeButton.setAlpha(1.0f);
        chrono.guiToggleButton.setAlpha(cameraMode ? 1.0f : 0.33f);
        chrono.scrapbookButton.setAlpha(cameraMode ? 1.0f : 0.33f);
        // rolling starts and race sounds need the camera
        if (!cameraMode) RaceOptionsFragment.resetCountdown();
        if (RaceOptionsFragment.raceSoundsValue != null) RaceOptionsFragment.setRaceSoundsEnabled(cameraMode);

        chrono.updateLapLabel(null);
        chrono.updateRaceView();
        chrono.clearMarkers();
        ticker.updateTicker(null);
    }

    /**
     * Remote link mode shows a race run by another device: the race is the quick race, and the
     * link connects as a client once the location permission Nearby needs is granted.
     */
    private static void startRemoteClient() {
        AppGlobals.currentLocation = AppGlobals.quickRaceLocation;
        controllers.remoteLink.mode = RemoteLinkManager.ConnectionMode.mode_client;
        boolean permitted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? checkFineLocationPermission() : checkCoarseLocationPermission();
        if (permitted) controllers.remoteLink.connect();
    }

    /**
     * Remembers the run mode, location and racers of a confirmed race lineup.
     */
    public static void saveAppState() {
        StringBuilder labels = new StringBuilder();
        for (Racer racer : AppGlobals.currentRace.racers.values()) {
            if (racer.hidden) continue;
            if (labels.length() > 0) labels.append('\n');
            labels.append(racer.label.toString());
        }
        AppGlobals.prefs.edit()
                .putString(KEY_RUNMODE, runMode.name())
                .putString(KEY_LOCATION, AppGlobals.currentLocation == null ? "" : AppGlobals.currentLocation.name)
                .putString(KEY_RACERS, labels.toString())
                .apply();
    }

    /**
     * With no mode chosen yet (at start-up), restores the saved mode, location and racers; a
     * camera mode then goes on to its exposure step. Either way the race is reset to idle, and
     * a rolling start begins its pre-race again.
     */
    public static void restoreAppState() {
        RunMode savedMode = RunMode.valueOf(AppGlobals.prefs.getString(KEY_RUNMODE, RunMode.mode_unselected.name()));
        boolean restored = runMode == RunMode.mode_unselected && savedMode != RunMode.mode_unselected;
        if (restored) {
            applyMode(savedMode);
            if (savedMode == RunMode.mode_remotelink) {
                startRemoteClient();
            } else {
                Location location = RoomDB.findLocation(AppGlobals.prefs.getString(KEY_LOCATION, ""), raceMode);
                AppGlobals.currentLocation = location;
                if (location != null) {
                    for (String label : AppGlobals.prefs.getString(KEY_RACERS, "").split("\n")) {
                        Racer racer = location.racers.get(label);
                        if (racer == null) continue;
                        if (runMode == RunMode.mode_colortrax && !AppGlobals.colorDetector.reserveRacerArea(racer, 2)) continue;
                        AppGlobals.currentRace.addRacer(racer);
                        if (runMode == RunMode.mode_motiondetect && AppGlobals.motionDetector.racer == null) {
                            AppGlobals.motionDetector.racer = racer;
                        }
                    }
                }
            }
        }
        resetRace();
        if (restored && runMode != RunMode.mode_remotelink) {
            if (AppGlobals.currentLocation == null) {
                controllers.raceDialog.showSetLocationDialog();
            } else if (runMode != RunMode.mode_manual) {
                appState = AppState.state_set_exposure;
                startCameraIfNeeded();
            }
        }
        if (preRaceAutoRestart) startCountdownSequence();
    }

    /**
     * Shows an error and returns true while a race is under way; callers return on true.
     */
    public static boolean isLockedWhileRacing() {
        if (appState == AppState.state_running || appState == AppState.state_countdown || appState == AppState.state_pre_race) {
            playErrorSound();
            showError("not available during race");
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- race flow

    /** Manual mode start: the countdown set in the race options, then the start signal. */
    public static void startManualRace() {
        stopAndResetRace();
        startCountdown();
    }

    /**
     * Camera mode start. A rolling start (countdown -1) first waits in pre-race until every racer
     * has passed the camera, or until the pre-race times out; pace laps count before lap 0.
     */
    public static void startCountdownSequence() {
        stopAndResetRace();
        for (Racer racer : AppGlobals.currentRace.racers.values()) {
            racer.lapNumber = -RaceOptionsFragment.paceLaps;
        }
        if (RaceOptionsFragment.countdownLength < 0) {
            preRaceAutoRestart = true;
            changeState(AppState.state_pre_race);
            controllers.chronoFragment.startCountdown(PRE_RACE_TIMEOUT_MS);
            return;
        }
        startCountdown();
    }

    /**
     * Counts down the race options' seconds (none after a rolling start's pre-race) and tells the
     * remote link clients.
     */
    public static void startCountdown() {
        cameraView.triggered = false;
        changeState(AppState.state_countdown);
        controllers.remoteLink.sendCountdownPacket();
        controllers.chronoFragment.startCountdown(Math.max(0, RaceOptionsFragment.countdownLength) * 1000);
    }

    /** The start signal at the end of the countdown: the start lights, here and on the clients. */
    public static void playStartSignal() {
        controllers.remoteLink.sendCommandAll("GATELIGHTS-START", System.currentTimeMillis());
        startGatelights();
    }

    public static void findGatelightViews() {
        gateLights = new View[gatelightPanel.getChildCount()];
        for (int i = 0; i < gateLights.length; i++) {
            gateLights[i] = gatelightPanel.getChildAt(i);
            gateLights[i].setBackgroundColor(ContextCompat.getColor(appContext, R.color.main3_gatelight_off));
        }
    }

    /**
     * Lights the start lights one a second, upward or downward as the race options say; when they
     * go out the race starts. A cancelled countdown leaves them dark.
     */
    public static void startGatelights() {
        findGatelightViews();
        gatelightPanel.setVisibility(View.VISIBLE);
        boolean upward = "up".equals(controllers.raceOptionsFragment.gateLightsDirection);
        for (int i = 0; i < gateLights.length; i++) {
            final View light = gateLights[upward ? gateLights.length - 1 - i : i];
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (appState != AppState.state_countdown) return;
                    light.setBackgroundColor(Color.RED);
                    playSound(Sound.sound_countdownTick);
                }
            }, i * 1000L);
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gatelightPanel.setVisibility(View.GONE);
                // a remote-controlled client's race starts at the server's RACE-START
                if (appState == AppState.state_countdown && !controllers.remoteLink.isRemoteControlled()) {
                    controllers.chronoFragment.chronoStart();
                }
            }
        }, gateLights.length * 1000L);
    }

    /**
     * Stops the chrono, countdown, start lights and race sounds and clears the race's laps; the
     * racers stay. Leaves the app idle.
     */
    public static void stopAndResetRace() {
        ChronoFragment chrono = controllers.chronoFragment;
        chrono.chronoRunning = false;
        if (chrono.countdownTimer != null) {
            chrono.countdownTimer.cancel();
        }
        gatelightPanel.setVisibility(View.GONE);
        stopSound(crowdStreamId);
        AppGlobals.finishRace();
        cameraView.triggered = false;
        cameraView.lastDetected.set(0);
        changeState(AppState.state_idle);
        chrono.clearMarkers();
    }

    /** Back to an idle race with a fresh chrono, here and on the remote link clients. */
    public static void resetRace() {
        stopAndResetRace();
        ChronoFragment chrono = controllers.chronoFragment;
        chrono.resetChronoDisplay();
        chrono.updateLapLabel(null);
        chrono.updateRaceView();
        controllers.remoteLink.sendCommandAll("RACE-RESET", 0L);
    }

    /**
     * Replays the stored laps of the race's hidden (virtual) racers, each at its original time
     * from the start. Replays of an earlier race do nothing.
     */
    public static void handleFinishedRace() {
        final long start = AppGlobals.currentRace.startTime;
        for (final Racer racer : AppGlobals.currentRace.racers.values()) {
            if (!racer.hidden || racer.lapHistory == null) continue;
            List<Lap> laps = new ArrayList<>(racer.lapHistory);
            Collections.sort(laps, new Comparator<Lap>() {
                @Override
                public int compare(Lap lap1, Lap lap2) {
                    return lap1.position - lap2.position;
                }
            });
            long offset = 0;
            for (Lap lap : laps) {
                // lap 0 is the first pass after the start; each later pass adds its lap time
                offset = lap.position == 0 ? lap.endTime - lap.timestamp : offset + lap.laptime;
                final long passTime = start + offset;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (appState != AppState.state_running || AppGlobals.currentRace.startTime != start) return;
                        racer.timeStamp = passTime;
                        racer.lastPassTime.set(passTime);
                        postNewLap(racer);
                        processRacerUI(racer);
                    }
                }, Math.max(0, offset));
            }
        }
    }

    /**
     * A lap marked by hand (or by the server of the remote link) at the given time.
     */
    public static void doManualLap(long time, Racer racer) {
        if (racer == null || appState != AppState.state_running || !racer.lapReady.get()) {
            playErrorSound();
            return;
        }
        racer.timeStamp = time;
        racer.lastPassTime.set(time);
        postNewLap(racer);
        processRacerUI(racer);
        controllers.remoteLink.sendCommandAll("ADD-LAP::" + racer.label, time);
    }

    /**
     * Records the racer's pass as a lap (Race.addLap), updates the chrono and ticker, announces
     * it, and stops the race once every racer has finished.
     */
    public static void postNewLap(Racer racer) {
        Race race = AppGlobals.currentRace;
        if (racer.finishedFlag) return;
        Lap lap = race.addLap(racer);
        if (lap != null) {
            if (lap.position > race.lapCount) {
                race.lapCount = lap.position;
                race.leader = racer;
            }
            race.lastLapRacer = racer;
            announceLap(race, racer, lap);
        }
        ChronoFragment chrono = controllers.chronoFragment;
        chrono.updateLapLabel(null);
        chrono.updateMarkers();
        ticker.updateTicker(null);

        if (racer.finishedFlag) {
            for (Racer r : race.racers.values()) {
                if (!r.hidden && !r.finishedFlag) return;
            }
            chrono.stopChrono(racer.lastPassTime.get());
            announceSummary(race);
        }
    }

    private static void announceLap(Race race, Racer racer, Lap lap) {
        RaceOptionsFragment options = controllers.raceOptionsFragment;
        // a racer whose audio the remote-link dialog turned off is not announced on this phone
        if (racer.lapOpen) return;
        if (racer.finishedFlag) {
            speak(racer.name + " finished");
            return;
        }
        if (options.announcerActive && lap.laptime > 0) {
            String text = racer.name + String.format(AppGlobals.locale, " %.2f", lap.laptime / 1000.0);
            if (options.announcerExtended) {
                text = racer.name + " lap " + lap.position + String.format(AppGlobals.locale, " %.2f seconds", lap.laptime / 1000.0);
                if (lap.speed > 0) {
                    text += AppGlobals.isUsCountry
                            ? String.format(AppGlobals.locale, ", %.0f miles per hour", lap.speed * 0.621371)
                            : String.format(AppGlobals.locale, ", %.0f kilometres per hour", lap.speed);
                }
            }
            speak(text);
        }
        if (options.finalLapOn && race.maxLaps > 0 && lap.position == race.maxLaps - 1) {
            speak(racer.name + " final lap");
        }
    }

    private static void announceSummary(Race race) {
        String summary = controllers.raceOptionsFragment.raceSummary;
        if ("winner".equals(summary) && race.leader != null) {
            speak(race.leader.name + " wins");
        } else if ("full".equals(summary)) {
            // most laps first; on equal laps the earlier last pass
            Racer[] order = race.racers.values().toArray(new Racer[0]);
            Arrays.sort(order, new Comparator<Racer>() {
                @Override
                public int compare(Racer racer1, Racer racer2) {
                    if (racer1.lapNumber != racer2.lapNumber) return racer2.lapNumber - racer1.lapNumber;
                    return Long.compare(racer1.lastLapMark, racer2.lastLapMark);
                }
            });
            for (int i = 0; i < order.length; i++) {
                speak("place " + (i + 1) + ", " + order[i].name);
            }
        }
    }

    /**
     * A racer's lap flash: the lap counter shows the racer's colour for half a second.
     */
    public static void processRacerUI(Racer racer) {
        final TextView lapText = controllers.chronoFragment.lapText;
        lapText.setBackgroundColor(racer.color);
        lapText.setTextColor(racer.contrastColor);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lapText.setBackgroundColor(Color.TRANSPARENT);
                controllers.chronoFragment.updateLapLabel(null);
            }
        }, 500);
    }

    /**
     * Long press on the chrono, at the time the finger went down: stops a running race at that
     * time, or starts an idle race at once, without the countdown.
     */
    public static void doLongClickChrono(long time) {
        if (appState == AppState.state_running) {
            controllers.chronoFragment.stopChrono(time);
        } else if (appState == AppState.state_idle && AppGlobals.currentRace.racers.size() > 0) {
            stopAndResetRace();
            controllers.chronoFragment.chronoStart();
        } else {
            playErrorSound();
        }
    }

    /** Set-timer mode: taps on the chrono add time, the timer button confirms it. */
    public static void startSetMaxTime() {
        AppGlobals.maxTimeMillis = 0;
        changeState(AppState.state_set_timer);
        controllers.chronoFragment.chronoTime.setText(formatTime(0L));
        showInfo(appContext.getString(R.string.main3_set_timer));
    }

    public static void clearMaxTime() {
        AppGlobals.maxTimeMillis = 0;
        showInfo(null);
        ChronoFragment chrono = controllers.chronoFragment;
        chrono.maxTimeButton.setColorFilter(0);
        chrono.maxTimeButton.tintColor = 0;
        changeState(AppState.state_idle);
        chrono.resetChronoDisplay();
        showMessage("max time cleared");
    }

    /**
     * Adds a hidden racer that replays a racer's laps of an earlier race; false when it cannot
     * join the race.
     */
    public static boolean addVirtualRacer(Lap lap) {
        Racer racer = new Racer(lap.racerName, lap.racerCode, lap.racerColor, (byte) -1, (byte) -1, AppGlobals.currentLocation.id);
        racer.hidden = true;
        racer.lapHistory = AppGlobals.database.getLapDao().getLapsFromByName(lap.timestamp, lap.racerName);
        if (racer.lapHistory.isEmpty()) return false;
        return AppGlobals.currentRace.addRacer(racer);
    }

    /**
     * Speed across the camera view, in km/h: the distance (metres) covered between entering and
     * leaving it. The ticker shows it as mph where the country uses miles.
     */
    public static float calcSpeed(long enterMs, long exitMs, double distance) {
        if (exitMs <= enterMs) return 0;
        return (float) (distance / ((exitMs - enterMs) / 1000.0) * 3.6);
    }

    // ---------------------------------------------------------------- labels, colours, text

    /**
     * The racer's code on a badge of its colour, then its name; at least seven characters long.
     */
    public static Spanned buildSpannedLabel(String name, String code, int color) {
        SpannableStringBuilder label = new SpannableStringBuilder(String.format(" %2s ", code));
        int badgeEnd = label.length();
        label.setSpan(new BackgroundColorSpan(color), 0, badgeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setSpan(new ForegroundColorSpan(contrastColor(color)), 0, badgeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.append("  ").append(name);
        return label;
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int contrastColor(int color) {
        double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luma > 150 ? Color.BLACK : Color.WHITE;
    }

    public static int dimColor(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    /** The chrono's time text, e.g. "02:03.45". */
    public static String formatTime(long millis) {
        return controllers.chronoFragment.formatTime(millis);
    }

    public static void logDebug(String msg) {
        AppGlobals.logDebug(LOG_TAG, msg);
    }

    // ---------------------------------------------------------------- camera

    /**
     * Opens the camera once (asking for the permission first) and shows its preview; the camera
     * view starts the preview when its surface appears. A pending white balance or exposure step
     * then continues.
     */
    public static void startCameraIfNeeded() {
        if (AppGlobals.camera == null) {
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                controllers.raceDialog.showCameraPermissionDialog();
                return;
            }
            try {
                AppGlobals.camera = Camera.open();
            } catch (RuntimeException e) {
                AppGlobals.reportException(e);
            }
            if (AppGlobals.camera == null) {
                showError("ERROR: cannot connect to camera");
                controllers.raceDialog.close();
                return;
            }
            controllers.raceDialog.showCameraLightWarning();
        }
        if (runMode == RunMode.mode_motiondetect) {
            AppGlobals.motionDetector.start();
        }
        cameraView.setVisibility(View.VISIBLE);
        if (appState == AppState.state_set_white_balance) {
            showSetWhiteBalance();
        } else if (appState == AppState.state_set_exposure) {
            showSetExposureLock();
        }
    }

    /** Turns the camera's torch on or off; on only when the camera light setting allows it. */
    public static void setCameraLight(boolean on) {
        if (AppGlobals.camera == null) return;
        try {
            Camera.Parameters parameters = AppGlobals.camera.getParameters();
            String mode = on && cameraLightEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes == null || !modes.contains(mode)) return;
            parameters.setFlashMode(mode);
            AppGlobals.camera.setParameters(parameters);
        } catch (RuntimeException e) {
            AppGlobals.reportException(e);
        }
    }

    private static void setCameraLocks(boolean locked) {
        if (AppGlobals.camera == null) return;
        try {
            Camera.Parameters parameters = AppGlobals.camera.getParameters();
            if (parameters.isAutoExposureLockSupported()) parameters.setAutoExposureLock(locked);
            if (parameters.isAutoWhiteBalanceLockSupported()) parameters.setAutoWhiteBalanceLock(locked);
            AppGlobals.camera.setParameters(parameters);
        } catch (RuntimeException e) {
            AppGlobals.reportException(e);
        }
    }

    /**
     * Lets the exposure adapt again, then locks it and, in camera-colour mode, registers the
     * background anew.
     */
    public static void resetExposureAndBackground() {
        if (AppGlobals.camera == null) {
            showError("ERROR: cannot connect to camera");
            return;
        }
        setCameraLocks(false);
        showMessage("resetting exposure ...");
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setCameraLocks(true);
                if (runMode == RunMode.mode_colortrax && appState == AppState.state_idle) {
                    CameraSurfaceView.registerBackground();
                }
            }
        }, EXPOSURE_SETTLE_MS);
    }

    /**
     * A new location's white balance, chosen from the camera's modes; it is stored with the
     * location, and the exposure step follows.
     */
    public static void showSetWhiteBalance() {
        changeState(AppState.state_set_white_balance);
        List<String> modes = null;
        try {
            modes = AppGlobals.camera.getParameters().getSupportedWhiteBalance();
        } catch (RuntimeException e) {
            AppGlobals.reportException(e);
        }
        if (modes == null || modes.isEmpty()) {
            modes = Collections.singletonList(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
        final String[] items = modes.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        builder.setTitle(R.string.main3_white_balance);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                playBeep();
                Location location = AppGlobals.currentLocation;
                location.whiteBalance = items[which];
                if (location.id == 0) {
                    location.id = location.save();
                } else {
                    AppGlobals.database.getLocationDao().updateLocation(location);
                }
                showSetExposureLock();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The exposure step: the camera adapts to the empty track under the location's white
     * balance, until Accept locks it (see onAccept).
     */
    public static void showSetExposureLock() {
        changeState(AppState.state_set_exposure);
        setCameraLocks(false);
        String whiteBalance = AppGlobals.currentLocation == null ? null : AppGlobals.currentLocation.whiteBalance;
        if (AppGlobals.camera != null && whiteBalance != null) {
            try {
                Camera.Parameters parameters = AppGlobals.camera.getParameters();
                List<String> modes = parameters.getSupportedWhiteBalance();
                if (modes != null && modes.contains(whiteBalance)) {
                    parameters.setWhiteBalance(whiteBalance);
                    AppGlobals.camera.setParameters(parameters);
                }
            } catch (RuntimeException e) {
                AppGlobals.reportException(e);
            }
        }
        setTopMessage(appContext.getString(R.string.main3_set_exposure));
    }

    /**
     * The end of the colour pick: the racer takes the colour and chroma pair, and is registered
     * at the location (or updated when it already is).
     */
    public static void setSelectedColor(int color, byte pitIndex, byte groupIndex) {
        Racer racer = selectedRacer;
        racer.color = color;
        racer.pitIndex = pitIndex;
        racer.groupIndex = groupIndex;
        racer.label = buildSpannedLabel(racer.name, racer.code, racer.color);
        racer.dimColor = dimColor(racer.color, 0.8f);
        racer.contrastColor = contrastColor(racer.color);
        if (racer.number == 0) {
            AppGlobals.currentLocation.registerRacer(racer);
        } else {
            AppGlobals.database.getRacerDao().update(racer);
        }
        showMessage(racer.name + " colour registered");
        controllers.raceDialog.showSelectRacersDialog();
    }

    /** The Accept button of the camera setup steps. */
    private static void onAccept() {
        playBeep();
        switch (appState) {
            case state_selectcolor:
                // the chroma pair under the target point, in the order the frame holds it
                selectedRacer.groupIndex = cameraView.chromaUSample;
                selectedRacer.pitIndex = cameraView.chromaVSample;
                selectedRacer.totalTime = 0;
                selectedRacer.running.set(false);
                changeState(AppState.state_verifycolor);
                break;
            case state_verifycolor:
                if (acceptButton.getAlpha() < 1) {
                    playErrorSound();
                    break;
                }
                changeState(AppState.state_idle);
                setSelectedColor(cameraView.currentColorAlt, selectedRacer.pitIndex, selectedRacer.groupIndex);
                break;
            case state_set_exposure:
                setCameraLocks(true);
                changeState(AppState.state_idle);
                // Camera-colour mode also takes the empty track as the background; its next frame does it
                if (runMode == RunMode.mode_colortrax) {
                    CameraSurfaceView.registerBackground();
                }
                controllers.raceDialog.showSelectRacersDialog();
                break;
            default:
                changeState(AppState.state_idle);
                break;
        }
    }

    private static void showSetFovDialog() {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final double unit = AppGlobals.isUsCountry ? FEET_TO_METRES : 1.0;
        if (AppGlobals.currentLocation.distance > 0) {
            input.setText(String.format(Locale.US, "%.1f", AppGlobals.currentLocation.distance / unit));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        builder.setTitle(R.string.main3_set_fov);
        builder.setMessage(AppGlobals.isUsCountry ? R.string.main3_fov_feet : R.string.main3_fov_metres);
        builder.setView(input);
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    AppGlobals.currentLocation.distance = Double.parseDouble(input.getText().toString().trim().replace(',', '.')) * unit;
                    playBeep();
                    showMessage("field of view distance set");
                } catch (NumberFormatException e) {
                    playErrorSound();
                    showError("invalid distance");
                }
                changeState(AppState.state_idle);
            }
        });
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                playBeep();
                changeState(AppState.state_idle);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    // ---------------------------------------------------------------- sounds and speech

    public static void playBeep() {
        tones.startTone(ToneGenerator.TONE_PROP_BEEP, 60);
    }

    public static void playErrorSound() {
        tones.startTone(ToneGenerator.TONE_PROP_NACK, 300);
    }

    /** A short tick for each frame that detects a racer; it has its own tone generator. */
    public static void playDetectionBeep() {
        detectionTones.startTone(ToneGenerator.TONE_DTMF_1, 30);
    }

    /**
     * Race start and stop follow the race options' start/end sounds (none, beep or horn).
     */
    public static void playSound(Sound sound) {
        switch (sound) {
            case sound_startrace:
            case sound_stoprace:
                String style = controllers.raceOptionsFragment.startEndSounds;
                if ("horn".equals(style)) {
                    soundPool.play(hornSoundId, 1f, 1f, 2, 0, sound == Sound.sound_startrace ? 1f : 0.8f);
                } else if ("beep".equals(style)) {
                    tones.startTone(sound == Sound.sound_startrace ? ToneGenerator.TONE_DTMF_D : ToneGenerator.TONE_PROP_PROMPT, 600);
                }
                break;
            case sound_falseStart:
                tones.startTone(ToneGenerator.TONE_SUP_ERROR, 1000);
                break;
            case sound_countdownTick:
                tones.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                break;
            case sound_remotelink:
                tones.startTone(ToneGenerator.TONE_PROP_ACK, 300);
                break;
        }
    }

    public static void stopSound(int streamId) {
        soundPool.stop(streamId);
    }

    /**
     * Race sounds for race events, when the race options turn them on: the chosen background
     * loops from the start, a racer leaving the motion view passes by, and a stop or cancel ends
     * the background.
     */
    public static void playBackgroundAudio(String event, long time, Racer racer) {
        if (!RaceOptionsFragment.raceSoundsOn) return;
        logDebug("playBackgroundAudio: " + event + " " + time + (racer == null ? "" : " " + racer.name));
        switch (event) {
            case "startrace":
                stopSound(crowdStreamId);
                crowdStreamId = soundPool.play(backgroundSoundId(), volume, volume, 1, -1, 1f);
                break;
            case "exitframe":
                soundPool.play(passbySoundId, volume, volume, 2, 0, 1f);
                break;
            default:
                stopSound(crowdStreamId);
                break;
        }
    }

    /** Plays the chosen race sound once at the chosen volume, so the options can be heard. */
    public static void playBackgroundSounds() {
        stopSound(crowdStreamId);
        if (!RaceOptionsFragment.raceSoundsOn) return;
        crowdStreamId = soundPool.play(backgroundSoundId(), volume, volume, 1, 0, 1f);
    }

    private static int backgroundSoundId() {
        return "engines".equals(RaceOptionsFragment.raceSoundsValue) ? enginesSoundId : crowdSoundId;
    }

    /**
     * Speaks through the announcer at the race options' rate; null stops the speech.
     */
    public static void speak(String text) {
        if (AppGlobals.tts == null || !ttsReady) return;
        if (text == null) {
            AppGlobals.tts.stop();
            return;
        }
        if (!RaceOptionsFragment.announcerEnabled) return;
        AppGlobals.tts.speak(text, TextToSpeech.QUEUE_ADD, null, "say" + utteranceCount.incrementAndGet());
    }

    /**
     * Runs then on the main thread once the text (queued after any speech before it) is spoken,
     * or at once when there is no speech.
     */
    public static void speakThen(String text, Runnable then) {
        if (AppGlobals.tts == null || !ttsReady || !RaceOptionsFragment.announcerEnabled) {
            onMain(then);
            return;
        }
        String id = "then" + utteranceCount.incrementAndGet();
        pendingSpeech.put(id, then);
        if (AppGlobals.tts.speak(text, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) {
            pendingSpeech.remove(id);
            onMain(then);
        }
    }

    private static void runPendingSpeech(String utteranceId) {
        Runnable then = pendingSpeech.remove(utteranceId);
        if (then != null) mainHandler.post(then);
    }

    // ---------------------------------------------------------------- messages

    public static void showAndSay(String msg) {
        showMessage(msg);
        speak(msg);
    }

    /** A passing message; one starting with "!" stays longer. Safe from any thread. */
    public static void showMessage(String msg) {
        boolean important = msg.startsWith("!");
        toast(important ? msg.substring(1) : msg, important ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void showError(String msg) {
        toast(msg.startsWith("!") ? msg.substring(1) : msg, Toast.LENGTH_LONG);
    }

    public static void showToast(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    private static void toast(final String msg, final int duration) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (lastToast != null) lastToast.cancel();
                lastToast = Toast.makeText(appContext, msg, duration);
                lastToast.show();
            }
        });
    }

    /** A lasting hint in a snackbar; null takes it away. */
    public static void showInfo(final String msg) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (msg == null) {
                    if (snackbar != null) snackbar.dismiss();
                    return;
                }
                snackbar = Snackbar.make(mainPanel, msg, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
            }
        });
    }

    /**
     * A message with an OK button; with keepOpen it stays until OK is tapped.
     */
    public static void showSnackbarAndOk(final String msg, final boolean keepOpen) {
        onMain(new Runnable() {
            @Override
            public void run() {
                snackbar = Snackbar.make(mainPanel, msg, keepOpen ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.text_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playBeep();
                    }
                });
                snackbar.show();
            }
        });
    }

    /** The prompt line above the camera setup views; null hides it. */
    public static void setTopMessage(String msg) {
        topMessage.setText(msg);
        topMessage.setVisibility(msg == null ? View.GONE : View.VISIBLE);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }

    // ---------------------------------------------------------------- permissions and files

    /**
     * From Android 11 the app writes its own files in the shared Download folder without any
     * permission; before that it needs the storage permission.
     */
    public static boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return true;
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        controllers.raceDialog.showStoragePermissionDialog();
        return false;
    }

    public static boolean checkFineLocationPermission() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        controllers.raceDialog.showNearbyFinePermissionDialog();
        return false;
    }

    public static boolean checkCoarseLocationPermission() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        controllers.raceDialog.showNearbyCoarsePermissionDialog();
        return false;
    }

    /**
     * Writes data as fileName in folder (the snapshot folder when null) and has the media scanner
     * list it with its MIME type; false when it cannot be written.
     */
    public static boolean saveFile(Context context, String fileName, String folder, String mimeType, String title, byte[] data) {
        File dir = new File(folder == null ? storagePath : folder);
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            AppGlobals.reportException(e);
            return false;
        }
        logDebug("saved " + title + ": " + file.getAbsolutePath());
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
        return true;
    }
}
