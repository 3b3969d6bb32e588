// Stand-in for the Facebook SDK's FacebookSdk: initialising only records that it happened, in the log.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
        Log.d("FacebookSdk", "sdkInitialize");
    }
}
