// A plain stand-in for Firebase's FirebaseApp, not the real library: it keeps the one app made by
// initializeApp and writes that call to android.util.Log.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Makes the app on the first call; a later call returns the same app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
            Log.i("FirebaseApp", "initializeApp: " + instance.context.getPackageName());
        }
        return instance;
    }
}
