/*
 * Every field has a default, so a no-argument construction gives a complete set of values, and
 * each one stays nullable and mutable; category packs several names into one comma-separated
 * string.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class DataAppConfigParams(var client_name: String? = "Android_AnPolyjigasw",
                               var client_version: String? = "1.4.8",
                               var timestamp: Long? = 100000L,
                               var category: String? = "native_ads_config,video_config,interstitial_ads_config,switchers_config"
) : Serializable
