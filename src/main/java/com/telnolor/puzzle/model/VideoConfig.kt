/*
 * Holds the app's ad settings as one Serializable value: per-placement video configs, ad network
 * ids, an ad interval range and optional placement id lists.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class VideoConfig(
    var versionCode: Int?,
    var ad_universe: PlaceVideoConfig,
    var ad_startPainting_switchTime: Long? = 120,
    var ad_startPainting: PlaceVideoConfig,
    var ad_afterPainting: PlaceVideoConfig,
    var ad_returnHome: PlaceVideoConfig,
    var ad_returnHome_InterstitialAd: PlaceVideoConfig?,
    var ad_quitPainting:PlaceVideoConfig,
    var ad_middlePainting:PlaceVideoConfig?,
    var min_ad_interval:Int,
    var max_ad_interval:Int,
    var unityId: String,
    var vungleId: String,
    var admobId: String,
    var admobLevel: String?,
    var videoPlacementIds:List<VideoPlacementId>?,
    var rewardedVideoPlacementIds:List<VideoPlacementId>?,
    var startPaintingPids: List<VideoPlacementId>?
) :
    Serializable
