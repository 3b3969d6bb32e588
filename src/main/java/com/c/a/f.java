package com.c.a;

import android.util.Log;

/**
 * The app's debug logger: formats the message with its arguments and writes it to the log.
 */
public final class f {
    private static final String TAG = "TelnoLor";

    private f() {
    }

    public static void a(String message, Object... args) {
        Log.d(TAG, args.length == 0 ? String.valueOf(message) : String.format(message, args));
    }
}
