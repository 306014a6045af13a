/*
 * Shows the settings screen from an XML resource and reacts to changes in two switches. The
 * error-reporting switch turns crash collection on through the main activity's controllers, or off
 * by clearing the global flag and stopping Crashlytics collection. The camera-light switch saves
 * its new value, then after a spoken notice restarts the app: it starts the main activity in a new
 * task, finishes the current one and exits the process.
 */
package com.selletor.colortrax;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

public class PreferencesFragment extends androidx.preference.PreferenceFragmentCompat {
    private String logTag = ":::FragPrefs";
    private SwitchPreferenceCompat cameraLightPref;
    public PreferenceScreen preferenceScreen;
    private SwitchPreferenceCompat errorReportingPref;

    public PreferencesFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        // Builds the preference hierarchy from R.xml.preferences; the lookups in onViewCreated
        // depend on its keys.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {


        preferenceScreen = getPreferenceScreen();

        super.onViewCreated(view, bundle);

        // findPreference returns null when no preference has this key.
        errorReportingPref = preferenceScreen.findPreference("prefs_enable_advance_error_reporting");

        // Turning this on calls enableCrashlytics; turning it off clears the global flag and stops
        // the collection.
        // Returning true lets the switch keep its new value.
        errorReportingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A switch preference delivers its new state as a Boolean.
                boolean usesCrash = (Boolean) newValue;
                if (usesCrash) {
                    Main3Activity.controllers.enableCrashlytics();
                    AppGlobals.logEvent("EnableCrashlytics_true");
                } else {
                    AppGlobals.logEvent("EnableCrashlytics_false");
                    AppGlobals.crashReportingEnabled = false;
                    // Skipped when no Crashlytics instance is held.
                    if (AppGlobals.crashlytics != null) AppGlobals.crashlytics.setCrashlyticsCollectionEnabled(false);
                }
                return true;
            }
        });

        cameraLightPref = findPreference("prefs_enable_camera_light");
        cameraLightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppGlobals.logDebug(logTag, "prefs_enable_camera_light: " + newValue);
                // The new value is written with apply before the restart sequence starts.
                AppGlobals.prefs.edit().putBoolean("prefs_enable_camera_light", (Boolean) newValue).apply();

                Main3Activity.showToast("restarting");
                Main3Activity.speakThen("applying change and restarting", new Runnable() {
                    @Override
                    public void run() {
                        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from
                        // the application context rather than from an Activity.
                        Intent mStartActivity = new Intent(Main3Activity.appContext, Main3Activity.class);
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Main3Activity.appContext.startActivity(mStartActivity);

                        Main3Activity.activity.finish();
                        // Ending the process makes the new launch start with fresh static state,
                        // and it reads the saved setting.
                        Runtime.getRuntime().exit(0);
                    }
                });

                // Returning true lets the switch keep and persist the new value.
                return true;

            }
        });
    }
}
