package com.selletor.colortrax;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

/**
 * The preference screen is inflated from R.xml.preferences.
 */
public class PreferencesFragment extends androidx.preference.g {
    private String logTag = ":::FragPrefs";
    private SwitchPreferenceCompat cameraLightPref;
    public PreferenceScreen preferenceScreen;
    private SwitchPreferenceCompat errorReportingPref;

    public PreferencesFragment() {
    }

    @Override
    public void a(Bundle bundle, String str) {
        d(R.xml.preferences);
    }

    @Override
    public void a(View view, Bundle bundle) {


        preferenceScreen = o0();

        super.a(view, bundle);

        errorReportingPref = (SwitchPreferenceCompat) preferenceScreen.c("prefs_enable_advance_error_reporting");

        // Turning this on calls enableCrashReporting; turning it off only clears the global flag.
        // Returning true lets the switch keep its new value.
        errorReportingPref.a(new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                boolean usesCrash = (Boolean) newValue;
                if (usesCrash) {
                    Main3Activity.controllers.enableCrashReporting();
                    Globals.logEvent("EnableCrashlytics_true");
                } else {
                    Globals.logEvent("EnableCrashlytics_false");
                    Globals.crashReportingEnabled = false;
                }
                return true;
            }
        });

        cameraLightPref = (SwitchPreferenceCompat) a("prefs_enable_camera_light");
        cameraLightPref.a(new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                Globals.logDebug(logTag, "prefs_enable_camera_light: " + newValue);
                // Written explicitly before the restart so the value is in preferences when the
                // app starts again. apply commits asynchronously.
                Globals.prefs.edit().putBoolean("prefs_enable_camera_light", (Boolean) newValue).apply();

                Main3Activity.showToast("restarting");
                // After the spoken notice, the app relaunches in a new task, finishes the current
                // activity and ends the whole process, so startup reads the new camera-light
                // setting.
                Main3Activity.speakThen("applying change and restarting", new Runnable() {
                    @Override
                    public void run() {
                        Intent mStartActivity = new Intent(Main3Activity.appContext, Main3Activity.class);
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Main3Activity.appContext.startActivity(mStartActivity);

                        Main3Activity.activity.finish();
                        Runtime.getRuntime().exit(0);
                    }
                });

                return true;

            }
        });
    }
}
