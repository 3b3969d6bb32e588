/*
 * Sends revenue events to AppsFlyer with the application context, each as a named event with a map
 * of string values.
 */
package com.telnolor.puzzle.analytics

import com.appsflyer.AppsFlyerLib
import com.telnolor.puzzle.TelnolorApplication

/**
 * Revenue events (purchases and ad impressions) for attribution, sent through AppsFlyer.
 */
object EventAnalytics {

    fun reportPurchase(type: String, price: String, productId: String) {
        AppsFlyerLib.getInstance().trackEvent(TelnolorApplication.appContext, "purchase",
            mapOf("type" to type, "price" to price, "productId" to productId))
    }

    /**
     * The caller chooses the event name; the map's keys are fixed.
     */
    fun reportAdEvent(event: String, network: String, placementId: String, appId: String) {
        AppsFlyerLib.getInstance().trackEvent(TelnolorApplication.appContext, event,
            mapOf("network" to network, "placementId" to placementId, "appId" to appId))
    }
}
