/*
 * Holds the app-wide state that the rest of the code reads through static fields: the Room
 * database, the current race and location, the detectors, the executor, preferences, locale and
 * the crash-reporting switch. init builds one instance, and the constructor fills every static in
 * a fixed order: preferences first, then crash reporting and locale, then detectors and fragments,
 * then the database and the quick-race location. Each call to init overwrites these statics with
 * fresh objects. The logging helpers send text to Crashlytics only while reporting is enabled, and
 * they absorb any failure so that logging never throws to the caller.
 */
package com.selletor.colortrax;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppGlobals {

    public final static HashMap<String, String> tagCache = new HashMap<String, String>();

    public static RoomDB database;

    public static Location currentLocation;
    public static Race currentRace;
    /**
     * 1 is the state that resetRace and finishRace both return to.
     */
    public static int raceState = 1;

    public static Location quickRaceLocation;
    public static boolean raceActive;

    public static int maxTimeMillis;
    ChronoFragment chronoFragment;
    RemoteLinkManager remoteLink;
    ChartFragment chartFragment;
    ScrapbookFragment scrapbookFragment;
    RaceOptionsFragment raceOptionsFragment;
    public RaceDialog raceDialog;

    public static Camera camera;
    public static ExecutorService executor;
    public static boolean initialized = false;
    public static boolean isUsCountry = false;
    public static Handler handler;
    public static HandlerThread handlerThread;

    public static Locale locale;
    // the chroma tolerances CameraSurfaceView.isInFrame takes: colour padding, then motion padding
    public static int colorPadding = 10;
    public static int motionPadding = 20;
    public static boolean isEmulator = false;
    public static TextToSpeech tts;
    private Context appContext;
    public static SharedPreferences prefs;

    public static boolean crashReportingEnabled = true;

    static com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;

    enum ScrapbookMode {
        scrapbook_disabled,
        scrapbook_enabled,
        scrapbook_burst
    }

    public static MotionDetector motionDetector;
    public static ColorDetector colorDetector;

    public static ScrapbookMode scrapbookMode;

    private static boolean overrideLocaleEnglish = false;

    /**
     * Sets isEmulator from Build fields and also returns it; any single marker, such as a model
     * containing "Emulator" or a fingerprint starting with "generic", is enough to set it true.
     */
    private boolean detectEmulator() {
        if (Build.MANUFACTURER.contains("Genymotion")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("x86_64")
                || Build.MODEL.toLowerCase().contains("droid4x")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || "goldfish".equals(Build.HARDWARE)
                || "vbox86".equals(Build.HARDWARE)
                || Build.HARDWARE.toLowerCase().contains("nox")
                || Build.FINGERPRINT.startsWith("generic")
                || "sdk".equals(Build.PRODUCT)
                || "google_sdk".equals(Build.PRODUCT)
                || "sdk_x86".equals(Build.PRODUCT)
                || "vbox86p".equals(Build.PRODUCT)
                || Build.PRODUCT.toLowerCase().contains("nox")
                || Build.BOARD.toLowerCase().contains("nox")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))) {
            isEmulator = true;
        } else {
            isEmulator = false;
        }
        return isEmulator;
    }

    public static void resetRace() {
        // The lap limit chosen for the old race is read first so that it carries over into the
        // fresh Race.
        int maxLaps = currentRace.maxLaps;
        currentRace = new Race();
        currentRace.maxLaps = maxLaps;
        raceState = 1;


    }

    /**
     * Unlike resetRace, this keeps the same Race object and clears it in place, and it does
     * nothing when no race exists.
     */
    public static void finishRace() {
        if (currentRace != null) {
            currentRace.reset();
            raceState = 1;
        }
    }

    private AppGlobals(Context appContext, Activity activity) {
        logDebug(":::Globals", "MyGlobals.create");

        // Only the application context is kept, so the fields hold no reference to the calling
        // Activity's context.
        this.appContext = appContext.getApplicationContext();

        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.appContext);

        this.raceDialog = new RaceDialog(appContext, activity);

        // A stored preference overrides the field's default of true; when the key is absent, crash
        // reporting ends up off.
        crashReportingEnabled = prefs.getBoolean("prefs_enable_advance_error_reporting", false);
        if( crashReportingEnabled ) {
            enableCrashlytics();
        }

        overrideLocaleEnglish = prefs.getBoolean("prefs_override_locale_english", false);

        if( overrideLocaleEnglish ) {
            AppGlobals.locale = Locale.ENGLISH;
        } else {
            AppGlobals.locale = Locale.getDefault();
        }

        // Making the chosen locale the JVM default means that later default-locale formatting,
        // such as Lap's date text, follows the English override.
        Locale.setDefault(AppGlobals.locale);

        detectEmulator();

        // A cached pool creates threads as needed and reuses idle ones, so submitted tasks are not
        // capped by a fixed thread count.
        executor = Executors.newCachedThreadPool();

        chartFragment = new ChartFragment();
        chronoFragment = new ChronoFragment(this.appContext);
        raceOptionsFragment = new RaceOptionsFragment();
        scrapbookFragment = new ScrapbookFragment();
        colorDetector = new ColorDetector();
        motionDetector = new MotionDetector();
        remoteLink = new RemoteLinkManager(this.appContext);

        isUsCountry = AppGlobals.locale.getCountry().equals("US");
        scrapbookMode = ScrapbookMode.scrapbook_disabled;

        androidx.room.RoomDatabase.Builder builder = androidx.room.Room.databaseBuilder(this.appContext, RoomDB.class, "LapTraxDB");
        // Room would otherwise reject queries on the main thread; the quick-race lookup below runs
        // synchronously in this constructor.
        builder.allowMainThreadQueries();
        database = (RoomDB) builder.build();

        // The database has to be built and initialised before the quick-race lookup, and that
        // lookup gives null if no "quick-race" circuit row exists.
        database.initDatabase();

        quickRaceLocation = database.getLocationDao().getLocationByName("quick-race", "circuit");

        currentRace = new Race();

        initialized = false;
        raceActive = false;
    }


    /**
     * Initialises Firebase and fetches the Crashlytics instance only on the first call; later
     * calls just turn collection back on. If the instance cannot be obtained, reporting is
     * switched off, so the log helpers then skip Crashlytics.
     */
    public void enableCrashlytics() {
        logDebug(":::Globals", "EnableCrashlytics()");
        if( crashlytics == null ) {
            com.google.firebase.FirebaseApp.initializeApp(appContext);
            crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
            if( crashlytics == null) {
                logDebug(":::Globals", "EnableCrashlytics() FAILED!!");
                crashReportingEnabled = false;
                return;
            }
        }

        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashReportingEnabled = true;

    }

    public static AppGlobals init(Context appContext, Activity activity) {
        logDebug(":::Globals", "Init()");
        // The lock covers only the construction, so two concurrent calls each still build an
        // instance and the last one's statics win.
        synchronized (AppGlobals.class) {
            return new AppGlobals(appContext, activity);
        }
    }

    public static void logDebug(String tag, String msg) {
        // intentionally does nothing
    }

    /**
     * The catch also absorbs the exception thrown when the flag is true but crashlytics has not
     * been created yet.
     */
    public static void logEvent(String msg) {
        try {
            if (crashReportingEnabled) {
                logDebug(":::Globals", "LogEvent: "+ msg);
                crashlytics.log(msg);
            }
        } catch(Exception ignored) {

        }
    }

    /**
     * Message and detail are joined with " :: " into one log line; for example, ("save", "lap 3")
     * logs "save :: lap 3".
     */
    public static void logEventDetail(String msg, String detail) {
        try {
            if ( crashReportingEnabled ) {
                crashlytics.log( msg + " :: " + detail);
            }
        } catch(Exception ignored) {

        }

    }

    public static void logMessage(String msg) {
        try {
            if( crashReportingEnabled ) {
                crashlytics.log(msg);
            }
        } catch(Exception ignored) {
        }

    }

    /**
     * Attaches race and location context as custom keys before recording, so each report carries
     * the lap, racer and distance state at the time of the error.
     */
    public static void reportException(Exception err) {
        if( !crashReportingEnabled ) {
            return;
        }
        try {
            crashlytics.setCustomKey("MyGlobals.currentRace == null", currentRace == null);

            if (currentRace != null) {
                crashlytics.setCustomKey("selectedLaps", currentRace.maxLaps);
                crashlytics.setCustomKey("highestLap", currentRace.lapCount);
                crashlytics.setCustomKey("racers", currentRace.racers.size());

                // This key is written only when a race exists, so reports with no race lack it.
                crashlytics.setCustomKey("MyGlobals.currentLocation == null", currentLocation == null);
            }
            if (currentLocation != null) {
                crashlytics.setCustomKey("distance_fov", currentLocation.distance);
                crashlytics.setCustomKey("registeredRacers.size", currentLocation.racers.size());
            }

        crashlytics.recordException(err);

        } catch(Exception ignored) {}
    }

}
