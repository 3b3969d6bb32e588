// Stand-in for the Crashlytics SDK's Crashlytics: writes each message to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.d("Crashlytics", String.valueOf(message));
    }
}
