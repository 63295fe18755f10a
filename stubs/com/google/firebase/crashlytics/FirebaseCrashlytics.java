// A stand-in for Firebase Crashlytics: log lines are written to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    public static FirebaseCrashlytics getInstance() {
        return new FirebaseCrashlytics();
    }

    // The callers pass exception messages, which may be null.
    public void log(String message) {
        Log.w("FirebaseCrashlytics", String.valueOf(message));
    }
}
