package com.common.log;

import android.util.Log;

/**
 * The app's debug logger: formats the message with its arguments and writes it to the log.
 */
public final class Logger {
    private static final String TAG = "TelnoLor";

    private Logger() {
    }

    public static void log(String message, Object... args) {
        Log.d(TAG, args.length == 0 ? String.valueOf(message) : String.format(message, args));
    }
}
