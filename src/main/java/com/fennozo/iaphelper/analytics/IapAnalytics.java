/*
 * Sends billing events to Firebase Analytics. Each public method picks its event name and passes
 * the product id, plus an optional error text, to log. log packs these values into a Bundle.
 */
package com.fennozo.iaphelper.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telnolor.puzzle.TelnolorApplication;

/**
 * Billing events sent to Firebase Analytics.
 */
public final class IapAnalytics {

    private IapAnalytics() {
    }

    public static void logPurchase(Context context, String productId) {
        log(context, "iap_purchase", productId, null);
    }

    public static void logConsume(Context context, String productId) {
        log(context, "iap_consume", productId, null);
    }

    public static void logSubscribe(Context context, String productId) {
        log(context, "iap_subscribe", productId, null);
    }

    public static void logBillingError(Context context, String productId, int errorCode, Throwable error) {
        // The error text is the code, followed by the throwable's message if there is one: code 1
        // with "cancelled" gives "1, cancelled", and code 7 with no throwable gives "7".
        log(context, "iap_billing_error", productId, errorCode + (error == null ? "" : ", " + error.getMessage()));
    }

    // context is null once IapHelper has let its activity go: the app context is used then
    private static void log(Context context, String event, String productId, String error) {
        Bundle bundle = new Bundle();
        bundle.putString("productId", productId);
        // Purchase, consume and subscribe pass null, so their events carry only productId.
        if (error != null) {
            bundle.putString("error", error);
        }
        FirebaseAnalytics.getInstance(context != null ? context : TelnolorApplication.appContext).logEvent(event, bundle);
    }
}
