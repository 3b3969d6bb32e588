/*
 * Keeps the parsed picture catalogue in one synchronized list. getPictureConfigs fills it lazily
 * from the stored JSON or the bundled default, and ConfigRepository replaces it when it hands in a
 * downloaded catalogue. Each parse puts a "new" category first, followed by the parsed categories
 * in their JSON order.
 */
package com.telnolor.puzzle.config

import com.crashlytics.android.Crashlytics
import com.elbissnip.libutilcode.readInputStream
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telnolor.puzzle.TelnolorApplication
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.model.DataPictureConfig
import java.util.Collections

object PictureConfigManager {
    private val pictureConfigs = Collections.synchronizedList(mutableListOf<DataPictureConfig>())

    private fun loadPictureConfigs(): List<DataPictureConfig> {
        var json = PolySharedPreference.picturesConfig
        if (json.isNullOrEmpty()) {
            // nothing stored yet: fall back to the bundled default pictures
            json = readInputStream(
                TelnolorApplication.appContext,
                R.raw.default_pictures
            )
            parsePictureConfigs(json)
        } else {
            parsePictureConfigs(json)
        }
        // Returns the shared list itself, so callers see later replacements made by
        // parsePictureConfigs.
        return pictureConfigs
    }

    @Synchronized
    fun parsePictureConfigs(json: String?): Boolean {
        pictureConfigs.clear()
        val gson = Gson()
        val configs: List<DataPictureConfig>?
        try {
            val pictureConfigList = object : TypeToken<List<DataPictureConfig?>?>() {}.type
            // A null or empty string yields null here, not an exception. The list then stays empty
            // and the method still returns true, so getPictureConfigs reloads on its next call.
            configs = gson.fromJson<List<DataPictureConfig>>(json, pictureConfigList)
        } catch (e: Exception) {
            val defaultJson = readInputStream(
                TelnolorApplication.appContext,
                R.raw.default_pictures
            )
            // On malformed JSON the list is refilled from the bundled default, but false tells the
            // caller its own JSON was rejected.
            parsePictureConfigs(defaultJson)
            Crashlytics.log(e.message)
            return false
        }
        if (configs != null) {
            // the "new" category: fixed pictures shortly after install, flagged new pictures afterwards
            val newCollection = DataPictureConfig("new", ArrayList())
            // True while no more than PolySharedPreference.getDayMillis() has passed since
            // install. Pictures picked for "new" also stay in their own category.
            val isNew =
                System.currentTimeMillis() - PolySharedPreference.installedTime <= PolySharedPreference.getDayMillis()
            for (config in configs) {
                for (pic in config.resource) {
                    if (isNew) {
                        if (pic.isFixedForNew == 1) {
                            newCollection.resource.add(pic)
                        }
                    } else {
                        if (pic.isNew == 1) {
                            newCollection.resource.add(pic)
                        }
                    }
                }
            }
            if (newCollection.resource.size > 1) {
                Collections.sort(
                    newCollection.resource
                ) { lhs, rhs -> compareValues(lhs?.indexForNew, rhs?.indexForNew) }
            }
            pictureConfigs.add(newCollection)
            pictureConfigs.addAll(configs)
        }
        return true
    }

    fun getPictureConfigs(): List<DataPictureConfig> {
        return if (pictureConfigs.isEmpty()) loadPictureConfigs() else pictureConfigs
    }

}
