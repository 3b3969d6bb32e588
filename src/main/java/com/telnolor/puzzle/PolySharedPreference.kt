/*
 * Keeps the app's settings and state in the private "telnolor" SharedPreferences file, each value
 * a delegated property under a string key, some inside the object and some as extension properties
 * after it. The preferences and editor fields are lateinit, so init must run before any property
 * is read or written. The delegates reach the file through getSharedPreferences and getEditor.
 * Unlocked picture ids are stored together as one JSON array string, and each picture's colouring
 * time has its own key built from the picture name.
 */
package com.telnolor.puzzle

import android.content.Context
import android.content.SharedPreferences
import com.calrevex.coloring.pixpaint.utils.ObservableBooleanPreference
import com.calrevex.coloring.pixpaint.utils.ObservableIntPreference
import com.calrevex.coloring.pixpaint.utils.ObservableLongPreference
import com.calrevex.coloring.pixpaint.utils.ObservableStringPreference
import com.calrevex.coloring.pixpaint.utils.Preferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The app's stored settings and state. init() must run first (TelnolorApplication.onCreate).
 */
object PolySharedPreference : Preferences {
    /**
     * This is 86,400,000 ms; daysSinceInstall divides by it, so 36 hours after install gives 1.
     */
    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    private lateinit var preferences: SharedPreferences

    // one editor for every put, as Preferences' put methods call getEditor() twice
    private lateinit var editor: SharedPreferences.Editor

    fun init(context: Context) {
        preferences = context.getSharedPreferences("telnolor", Context.MODE_PRIVATE)
        editor = preferences.edit()
    }

    override fun getSharedPreferences(): SharedPreferences = preferences

    override fun getEditor(): SharedPreferences.Editor = editor

    fun getPreferences(): SharedPreferences = preferences

    /**
     * The VIP flag lives in the extension property isVip2, which is stored under the key "isVip".
     */
    fun isVip(): Boolean = isVip2

    fun setVip(vip: Boolean) {
        isVip2 = vip
    }

    fun getDayMillis(): Long = DAY_MILLIS

    // whole days since the first start
    val daysSinceInstall: Int
        get() = ((System.currentTimeMillis() - installedTime) / DAY_MILLIS).toInt()

    fun updateLastShowAdTime() {
        lastShowAdTime = System.currentTimeMillis()
    }

    // ids of the paid pictures unlocked by watching a video
    private fun unlockedIds(): MutableList<String> =
        Gson().fromJson<MutableList<String>>(unlockedPictures, object : TypeToken<MutableList<String>>() {}.type) ?: mutableListOf()

    /**
     * Each call parses the stored JSON again, so it sees an id that appendToList has just written.
     */
    fun containsItem(picId: String): Boolean = unlockedIds().contains(picId)

    /**
     * A duplicate id is ignored and nothing is written, so appending "fish" twice stores ["fish"].
     */
    fun appendToList(picId: String) {
        val ids = unlockedIds()
        if (!ids.contains(picId)) {
            ids.add(picId)
            unlockedPictures = Gson().toJson(ids)
        }
    }

    // milliseconds spent colouring a picture in earlier sessions
    fun getPictureDuration(name: String): Long = getLong("duration_$name", 0)

    /**
     * Each picture has its own key, "duration_" plus the name; getPictureDuration reads it back
     * and gives 0 when the key is absent.
     */
    fun setPictureDuration(name: String, duration: Long) = putLong("duration_$name", duration)

    /**
     * Each property reads and writes the key given as its first argument; the second argument,
     * where present, is the value read while the key is absent.
     */
    var appConfig by ObservableStringPreference("appConfig")
    var picturesConfig by ObservableStringPreference("picturesConfig")
    var showGuide by ObservableBooleanPreference("showGuide", true)
    var showHint by ObservableBooleanPreference("showHint", true)
    var autoZoomOutSwitch by ObservableBooleanPreference("autoZoomOutSwitch", true)
    /**
     * TelnolorApplication sets this only while it is still 0, so it keeps the time of the first
     * start.
     */
    var installedTime by ObservableLongPreference("installedTime")
    var finishPictureCount by ObservableIntPreference("finishPictureCount")
    var alreadyRateUs by ObservableBooleanPreference("alreadyRateUs")
    var lastTime by ObservableStringPreference("lastTime", "0")
    var showDialogCount by ObservableIntPreference("showDialogCount")
    var versionId by ObservableStringPreference("versionId")
    var shareTime by ObservableStringPreference("shareTime")
    var socialShareCountPerDay by ObservableIntPreference("socialShareCountPerDay")
    var unlockedPictures by ObservableStringPreference("unlockedPictures")
}

/**
 * These extension properties store their values in the same file through the same delegates;
 * minAdInterval reads 15 and maxAdInterval reads 200 until they are written.
 */
var PolySharedPreference.isVip2 by ObservableBooleanPreference("isVip")
var PolySharedPreference.launchTime by ObservableLongPreference("lanchTime2")
var PolySharedPreference.minAdInterval by ObservableIntPreference("minAdInterval", 15)
var PolySharedPreference.maxAdInterval by ObservableIntPreference("maxAdInterval", 200)
var PolySharedPreference.lastShowAdTime by ObservableLongPreference("lastShowAdTime")

/**
 * These top-level wrappers take the preferences object as an argument, while the extension
 * functions below are called on it.
 */
fun setVip(preferences: PolySharedPreference, vip: Boolean) = preferences.setVip(vip)
fun setAppConfig(preferences: PolySharedPreference, json: String) {
    preferences.appConfig = json
}
fun setPicturesConfig(preferences: PolySharedPreference, json: String) {
    preferences.picturesConfig = json
}
fun PolySharedPreference.setShowGuide(show: Boolean) {
    showGuide = show
}
fun setShowHint(preferences: PolySharedPreference, show: Boolean) {
    preferences.showHint = show
}
fun setAutoZoomOutSwitch(preferences: PolySharedPreference, on: Boolean) {
    preferences.autoZoomOutSwitch = on
}
/**
 * Without the JvmName, this function and the minAdInterval setter would both compile to
 * setMinAdInterval(PolySharedPreference, int) in the same class, so Java callers use
 * storeMinAdInterval.
 */
@JvmName("storeMinAdInterval")
fun setMinAdInterval(preferences: PolySharedPreference, seconds: Int) {
    preferences.minAdInterval = seconds
}
/**
 * Renamed to avoid the same clash with the maxAdInterval setter.
 */
@JvmName("storeMaxAdInterval")
fun setMaxAdInterval(preferences: PolySharedPreference, seconds: Int) {
    preferences.maxAdInterval = seconds
}
fun setFinishPictureCount(preferences: PolySharedPreference, count: Int) {
    preferences.finishPictureCount = count
}
fun PolySharedPreference.setAlreadyRateUs(rated: Boolean) {
    alreadyRateUs = rated
}
fun PolySharedPreference.setLastTime(time: String) {
    lastTime = time
}
fun PolySharedPreference.setShowDialogCount(count: Int) {
    showDialogCount = count
}
fun PolySharedPreference.setVersionId(version: String) {
    versionId = version
}
fun PolySharedPreference.setShareTime(time: String) {
    shareTime = time
}
fun PolySharedPreference.setSocialShareCountPerDay(count: Int) {
    socialShareCountPerDay = count
}
