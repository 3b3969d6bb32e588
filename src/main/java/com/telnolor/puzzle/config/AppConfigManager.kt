/*
 * Holds the app config in one volatile cache backed by a JSON string in PolySharedPreference.
 * getOrLoadConfig fills the cache on first use, from the stored string or else from the bundled
 * raw default. Every successful parse goes through setConfig, which writes the JSON back to
 * preferences before updating the cache. fetchConfig hands off to ConfigRepository, whose parsed
 * response also lands in setConfig.
 */
package com.telnolor.puzzle.config

import com.crashlytics.android.Crashlytics
import com.elbissnip.libutilcode.readInputStream
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telnolor.puzzle.TelnolorApplication
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.model.DataAppConfig
import com.telnolor.puzzle.setAppConfig
import io.reactivex.Observable

object AppConfigManager {
    @Volatile
    private var cachedConfig: DataAppConfig? = null

    @JvmField
    val instance = this

    fun getConfig(): DataAppConfig? = cachedConfig

    val config: DataAppConfig?
        @JvmName("config") get() = cachedConfig

    fun setConfig(value: DataAppConfig?) {
        try {
            val gson = Gson()
            val json = gson.toJson(value)
            setAppConfig(PolySharedPreference, json)
            cachedConfig = value
        } catch (e: Exception) {
            // the previous config is kept when saving fails
        }
    }

    private fun loadConfig(): DataAppConfig {
        var json = PolySharedPreference.appConfig
        if (!json.isNullOrEmpty()) {
            // Parsing goes through setConfig, so a stored string is saved again. A failed parse
            // leaves cachedConfig null and leads to the default below.
            parseConfig(json)
        }
        if (cachedConfig == null) {
            // nothing stored yet, or the stored config can't be parsed: fall back to the bundled
            // default config
            json = readInputStream(
                TelnolorApplication.appContext,
                R.raw.default_config
            )
            parseConfig(json)
        }
        // If the default also fails to parse, cachedConfig is still null here and this throws
        // NullPointerException.
        return cachedConfig!!
    }

    private fun parseConfig(value: String?) {
        val gson = Gson()
        try {
            val configType = object : TypeToken<DataAppConfig>() {}.type
            setConfig(gson.fromJson(value, configType))
        } catch (e: Exception) {
            Crashlytics.log(e.message)
        }
    }

    fun getOrLoadConfig(): DataAppConfig =
        if (cachedConfig == null) loadConfig() else cachedConfig!!

    fun fetchConfig(): Observable<Boolean> {
        return ConfigRepository.fetchAppConfig()
    }
}
