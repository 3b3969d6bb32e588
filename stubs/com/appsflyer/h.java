// Stand-in for the AppsFlyer SDK's tracker (h, with a() the single instance): writes each in-app
// event to android.util.Log.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class h {

    private static final h INSTANCE = new h();

    public static h a() {
        return INSTANCE;
    }

    /** Logs an in-app event with its values. */
    public void a(Context context, String eventName, Map<String, ?> values) {
        Log.d("AppsFlyer", eventName + " " + values);
    }
}
