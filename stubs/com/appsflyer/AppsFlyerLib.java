// Stand-in for the AppsFlyer SDK's AppsFlyerLib (getInstance() the single instance): writes each
// in-app event to android.util.Log.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Logs an in-app event with its values. */
    public void trackEvent(Context context, String eventName, Map<String, ?> values) {
        Log.d("AppsFlyer", eventName + " " + values);
    }
}
