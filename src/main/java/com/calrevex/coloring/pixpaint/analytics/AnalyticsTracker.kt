/*
 * Sends app events to Facebook App Events, Crashlytics Answers, Firebase Analytics and AppsFlyer
 * from one singleton. Each public log method builds an event name and, where needed, a small map
 * of string or long parameters. It hands them to one of three private senders: sendEvent for bare
 * events, sendEventWithParams for string maps and sendLongEvent for long maps. The senders read
 * the SDK handles that init() stores in the object's fields, so init() must run first for three of
 * the four SDKs to receive anything. The AppsFlyer call uses TelnolorApplication.appContext rather
 * than these fields.
 */
package com.calrevex.coloring.pixpaint.analytics

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.AppUtils
import com.common.log.Logger
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.telnolor.puzzle.TelnolorApplication

/**
 * Every event goes to Facebook, Answers, Firebase and AppsFlyer. Any SDK field still null because
 * init() hasn't run is skipped.
 */
object AnalyticsTracker {
    /**
     * Prepended to the name sent to Facebook in every sender, and to Firebase in the two parameter
     * senders, so "Share" is logged there as "pp_Share".
     */
    private val eventPrefix = "pp_"
    private var appContext: Context? = null
    private var facebookLogger: AppEventsLogger? = null
    private var answers: Answers? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null

    @JvmField
    val instance = this

    @JvmField
    val AdAnalytics = this

    /**
     * Must run before any log call. Until then the three SDK fields stay null and only the
     * AppsFlyer call is attempted.
     */
    fun init(context: Context) {
        appContext = context

        // The Facebook SDK has to be initialized before AppEventsLogger.newLogger below, and the
        // check keeps a repeated init() from initializing it twice.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context)
        }
        facebookLogger = AppEventsLogger.newLogger(context)
        answers = Answers.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun logFacebookImpression() {
        sendEvent("FacebookImpression")
    }
    
    fun logStartFacebookLoaded() {
        sendEvent("startFacebookLoaded")
    }
    
    fun logFacebookLoaded() {
        sendEvent("FacebookLoaded")
    }
    
    fun logFacebookLoadFailed(reason: String) {
        // Each call builds a fresh map because sendEventWithParams adds a "Version" entry to the
        // map it receives.
        val params = HashMap<String, String>()
        params.put("reason", reason)
        sendEventWithParams("facebookLoadFailed", params)
    }
    
    fun logStartWatchVideo(reason: String, type: String) {
        val params = HashMap<String, String>()
        params.put("reason", reason)
        params.put("type", type)
        sendEventWithParams("StartWatchVideo", params)
    }
    
    fun logFinishWatchVideo(reason: String, type: String) {
        val params = HashMap<String, String>()
        params.put("reason", reason)
        params.put("type", type)
        sendEventWithParams("FinishWatchVideo", params)
    }
    
    fun logWatchVideoError(reason: String) {
        val params = HashMap<String, String>()
        params.put("reason", reason)
        sendEventWithParams("watchVideoError", params)
    }
    
    fun logVideoNotPlay(where: String, reason: String) {
        val params = HashMap<String, String>()
        params.put("reason", reason)
        params.put("where", where)
        sendEventWithParams("VideoNotPlay", params)
    }
    
    fun logFinishOnePicture(pictureName: String) {
        val params = HashMap<String, String>()
        params.put("name", pictureName)
        sendEventWithParams("FinishOnePicture", params)
    }
    
    fun logClickOnePicture(type: String) {
        val params = HashMap<String, String>()
        params.put("type", type)
        sendEventWithParams("ClickOnePicture", params)
    }
    
    fun logFinishPictureTime(time: Long) {
        val params = HashMap<String, Long>()
        params.put("time", time)
        // Goes through sendLongEvent so the time stays a Long in the bundle and in Answers; that
        // path attaches no Version.
        sendLongEvent("FinishPictureTime_New", params)
    }
    
    fun logShare(where: String) {
        val params = HashMap<String, String>()
        params.put("where", where)
        sendEventWithParams("Share", params)
    }
    
    fun logFinishPictureCount(count: Int) {
        // The count is part of the event name, not a parameter. Count 3 gives
        // "FinishPictureCount3", or "pp_FinishPictureCount3" on Facebook, so each count is a
        // separate event.
        sendEvent("FinishPictureCount$count")
    }

    fun logOpenAppFromPushMessage() {
        sendEvent("OpenAppFromPushMessage")
    }
    
    fun logRatedUs() {
        sendEvent("RatedUs")
    }

    fun logPurchaseProductSuccess(productId: String, day: String) {
        val params = HashMap<String, String>()
        params.put("productId", productId)
        params.put("day", day)
        sendEventWithParams("PurchaseProductSuccess", params)
    }

    fun logAdError(reason: String) {
        val params = HashMap<String, String>()
        params.put("reason", reason)
        sendEventWithParams("AdError", params)
    }

    fun logToggleAutoZoomIn(event: String) {
        val params = HashMap<String, String>()
        params.put("event", event)
        sendEventWithParams("ToggleAutoZoomIn", params)
    }

    fun logToggleShowHintAfter2Seconds(event: String) {
        val params = HashMap<String, String>()
        params.put("event", event)
        sendEventWithParams("ToggleShowHintAfter2Seconds", params)
    }

    /**
     * Only Facebook gets the prefixed name ("pp_" + event); Answers, Firebase and AppsFlyer get the
     * bare name. Any exception is caught and passed to Logger.log, so logging never throws to the
     * caller.
     */
    private fun sendEvent(event: String) {
        try {
            val eventName = eventPrefix + event
            // One version string is read per event and attached to all four destinations.
            val version = AppUtils.getAppVersionName()
            val bundle = Bundle()
            bundle.putString("Version", version)
            // The SDK calls run in sequence inside one try, so if one throws, the calls after it
            // are skipped for this event.
            if (facebookLogger != null) {
                facebookLogger!!.logEvent(eventName, bundle)
            }
            if (answers != null) {
                answers!!.logCustom(
                    CustomEvent(event)
                        .putCustomAttribute("Version", version)
                )
            }
            if (firebaseAnalytics != null) {
                firebaseAnalytics?.logEvent(event, bundle)
            }

            val ejParams = LinkedHashMap<String, Any>()
            ejParams.put("Version", version)
            // Reached even before init(), since AppsFlyer goes through its own singleton and the
            // application context.
            AppsFlyerLib.getInstance().trackEvent(TelnolorApplication.appContext, event, ejParams)
        } catch (e: Exception) {
            Logger.log(e.localizedMessage)
        }
    }

    /**
     * Unlike sendEvent, Firebase and Facebook both get the prefixed name here. Null or empty
     * values are left out of the bundle and the Answers event but still reach AppsFlyer.
     */
    private fun sendEventWithParams(event: String, params: MutableMap<String, String>) {
        try {
            val eventName = eventPrefix + event
            val bundle = Bundle()
            val answer = CustomEvent(event)
            for (entry in params.entries) {
                if (!TextUtils.isEmpty(entry.value)) {
                    bundle.putString(entry.key, entry.value)

                    var value = entry.value
                    // Only the Answers copy is shortened, and only when a value is over 100
                    // characters. A 150-character value becomes its first 99 characters, a
                    // 100-character one passes whole, and the bundle keeps the full text.
                    if (value.length > 100) {
                        value = value.substring(0, 99)
                    }
                    answer.putCustomAttribute(entry.key, value)
                }
            }
            val version = AppUtils.getAppVersionName()
            // Added after the loop, so a caller key named "Version" is overwritten by the app
            // version in the bundle.
            bundle.putString("Version", version)

            if (firebaseAnalytics != null) {
                firebaseAnalytics?.logEvent(eventName, bundle)
            }
            if (facebookLogger != null) {
                facebookLogger!!.logEvent(eventName, bundle)
            }
            answer.putCustomAttribute("Version", version)
            if (answers != null) {
                answers!!.logCustom(answer)
            }

            // This writes into the caller's map, so the map passed in must be mutable and is
            // changed by the call.
            params.put("Version", version)
            AppsFlyerLib.getInstance().trackEvent(TelnolorApplication.appContext, event, params)

        } catch (e: Exception) {
            Logger.log(e.localizedMessage)
        }
    }

    /**
     * Same fan-out as sendEventWithParams for long-valued maps. Every entry is sent as a Long with
     * no empty-value filtering or truncation, and no Version is attached for any destination.
     */
    private fun sendLongEvent(event: String, params: Map<String, Long>) {
        try {
            val eventName = eventPrefix + event
            val bundle = Bundle()
            val answer = CustomEvent(event)
            for (entry in params.entries) {
                bundle.putLong(entry.key, entry.value)
                answer.putCustomAttribute(entry.key, entry.value);
            }

            if (firebaseAnalytics != null) {
                firebaseAnalytics?.logEvent(eventName, bundle)
            }
            if (facebookLogger != null) {
                facebookLogger!!.logEvent(eventName, bundle)
            }
            if (answers != null) {
                answers!!.logCustom(answer)
            }

            AppsFlyerLib.getInstance().trackEvent(TelnolorApplication.appContext, event, params)
        } catch (e: Exception) {
            Logger.log(e.localizedMessage)
        }
    }
}
