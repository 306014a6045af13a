// A plain stand-in for Firebase Crashlytics, not the real library: it writes what it is given
// (messages, custom keys, exceptions) to android.util.Log while collection is enabled, and keeps
// the collection flag.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;
    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void log(String msg) {
        if (collectionEnabled) {
            Log.i(TAG, msg);
        }
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, double value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, String value) {
        if (collectionEnabled) {
            Log.i(TAG, "key " + key + " = " + value);
        }
    }

    public void recordException(Throwable err) {
        if (collectionEnabled) {
            Log.e(TAG, "recorded exception", err);
        }
    }
}
