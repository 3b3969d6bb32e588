/*
 * Robolectric tests of VideoAdManager against the Unity and Vungle SDKs. The first test in a JVM
 * sets a config with one plain and two rewarded providers, initializes both SDKs and preloads;
 * every test then attaches a fresh activity. AdEvents records what the manager tells the caller,
 * and the not-played reasons are read back from analytics logs. The tests cover readiness, the VIP
 * path, the day timing, the minimum and maximum intervals, and fall-through from a failing
 * provider.
 */
package com.telnolor.puzzle

import android.app.Activity
import android.os.Looper
import com.google.gson.Gson
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.model.DataAppConfig
import com.telnolor.puzzle.model.DateSetting
import com.telnolor.puzzle.model.PlaceVideoConfig
import com.telnolor.puzzle.videoads.AdCallback
import com.telnolor.puzzle.videoads.AdProvider
import com.telnolor.puzzle.videoads.UnityVideoAdProvider
import com.telnolor.puzzle.videoads.VideoAdManager
import com.telnolor.puzzle.videoads.VungleVideoAdProvider
import com.unity3d.ads.UnityAds
import com.vungle.warren.Vungle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Records what an ad caller is told. */
class AdEvents : AdCallback {
    /**
     * Kept in call order, and cleared by show before each attempt.
     */
    val events = mutableListOf<String>()
    override fun onShown(adTag: String) { events += "shown $adTag" }
    override fun onRewarded(adTag: String) { events += "rewarded $adTag" }
    override fun onClosed() { events += "closed" }
    override fun onFailed() { events += "failed" }
}

@RunWith(RobolectricTestRunner::class)
class VideoAdManagerTest {
    /**
     * videoPlacementIds holds a single Unity placement, and rewardedVideoPlacementIds lists Vungle
     * before Unity; the providers are built in that order.
     */
    private val config = """{"video_config":{"unityId":"unity-game","vungleId":"vungle-app","admobId":"admob-app",
        "videoPlacementIds":[{"type":"unity","pid":"unity-1","limitTime":1000}],
        "rewardedVideoPlacementIds":[{"type":"vungle","pid":"vungle-1","limitTime":1000},
            {"type":"unity","pid":"unity-1","limitTime":1000}]}}"""
    /**
     * Milliseconds per second, for the time offsets below.
     */
    private val seconds = 1000L
    /**
     * Fixed once per test instance, so every offset below is measured from one moment.
     */
    private val now = System.currentTimeMillis()
    private val ad = AdEvents()

    @Before
    fun startAds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // once per JVM, as SplashActivity does: config, ad SDKs, providers
        if (AppConfigManager.config == null) {
            // The config stays set for the JVM's life, so later tests skip this block.
            AppConfigManager.setConfig(Gson().fromJson(config, DataAppConfig::class.java))
            UnityAds.initialize(activity, "unity-game", null)
            Vungle.init(listOf("vungle-1"), "vungle-app", activity, null)
            VideoAdManager.preloadVideos()
            idle()
        }
        // Each test's new activity is attached.
        VideoAdManager.attachActivity(activity)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the word after "reason=": "pp_VideoNotPlay reason=isVip where=returnHome" gives
     * "isVip".
     */
    private fun notPlayedReasons() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        .filter { it.startsWith("pp_VideoNotPlay") }.map { it.substringAfter("reason=").substringBefore(' ') }

    private fun show(place: PlaceVideoConfig) {
        ad.events.clear()
        // Shows a plain typeFirst ad under the "test" tag.
        VideoAdManager.showVideo(VideoAdManager.typeFirst, place, "test", ad)
        idle()
    }

    /**
     * Only the Unity provider serves typeFirst here, so this marks a play.
     */
    private fun played() = "shown UnityVideo" in ad.events

    /**
     * Reads one of the manager's private provider lists by reflection.
     */
    @Suppress("UNCHECKED_CAST")
    private fun ads(list: String) = VideoAdManager::class.java.getDeclaredField(list)
        .apply { isAccessible = true }.get(VideoAdManager) as List<AdProvider>

    @Test
    fun providersComeFromTheConfigListsAndTheFirstReadyOnePlays() {
        assertTrue(VideoAdManager.isAdReady(VideoAdManager.typeFirst))
        assertTrue(VideoAdManager.isAdReady(VideoAdManager.typeSecond))
        // typeThird is not ready with this config.
        assertFalse(VideoAdManager.isAdReady(VideoAdManager.typeThird))

        // A rewarded request plays the first ready provider, Vungle, through to close, and stamps
        // the last-show time.
        VideoAdManager.requestAd(VideoAdManager.typeSecond, ad)
        assertEquals(listOf("shown VungleVideo", "rewarded VungleVideo", "closed"), ad.events)
        assertTrue(PolySharedPreference.lastShowAdTime >= now)
    }

    @Test
    fun aLaterLaunchListsTheConfigsProvidersOnceInOrder() {
        // Rebuilding after destroyAll gives one provider per config entry, in config order.
        VideoAdManager.destroyAll()
        VideoAdManager.preloadVideos()
        assertEquals(listOf(UnityVideoAdProvider::class.java), ads("firstAds").map { it.javaClass })
        assertEquals(listOf(VungleVideoAdProvider::class.java, UnityVideoAdProvider::class.java),
            ads("rewardedAds").map { it.javaClass })
    }

    @Test
    fun vipUsersSeeNoAdsButAreRewarded() {
        PolySharedPreference.setVip(true)
        // VIP users get no plain ad, only the logged isVip reason.
        show(PlaceVideoConfig("video", 1, 0, listOf()))
        assertEquals(listOf<String>(), ad.events)
        assertEquals(listOf("isVip"), notPlayedReasons())

        VideoAdManager.requestAd(VideoAdManager.typeSecond, ad)
        // A rewarded request under VIP rewards at once, tagged Vip.
        assertEquals(listOf("rewarded Vip", "closed"), ad.events)
    }

    @Test
    fun todaysTimingHoldsAdsBackUntilItsBeginAfterLaunch() {
        // The day 0 setting's begin of 60 s after launch holds the first show back.
        val place = PlaceVideoConfig("video", 1, 0, listOf(DateSetting(0, 60, 100), DateSetting(1, 0, 100)))
        show(place)
        assertFalse(played())
        // A launch 61 s ago passes that begin, but enabled = 0 still blocks the ad.
        PolySharedPreference.launchTime = now - 61 * seconds
        show(place.copy(enabled = 0))
        assertFalse(played())
        show(place)
        assertTrue(played())

        // no timing for today (day 3): only the min interval (15 s) counts
        PolySharedPreference.installedTime = now - 3 * PolySharedPreference.getDayMillis()
        // 10 s since the last ad holds it back; 16 s lets it play.
        PolySharedPreference.lastShowAdTime = now - 10 * seconds
        show(place)
        assertFalse(played())
        PolySharedPreference.lastShowAdTime = now - 16 * seconds
        show(place)
        assertTrue(played())
        assertEquals(listOf<String>(), notPlayedReasons())
    }

    @Test
    fun minIntervalHoldsAdsBackAndMaxIntervalForcesThem() {
        // A third value of -1 never passes the ratio check.
        val neverByRatio = PlaceVideoConfig("video", 1, 0, listOf(DateSetting(0, 0, -1)))
        // 10 s is inside the minimum interval, logged as in_min_ad_interval; at 100 s the ratio
        // refuses, logged as over_radio.
        PolySharedPreference.lastShowAdTime = now - 10 * seconds
        show(neverByRatio)
        PolySharedPreference.lastShowAdTime = now - 100 * seconds
        show(neverByRatio)
        assertFalse(played())
        assertEquals(listOf("in_min_ad_interval", "over_radio"), notPlayedReasons())

        // At 201 s the max interval is passed, and the ad plays despite the ratio.
        PolySharedPreference.lastShowAdTime = now - 201 * seconds
        show(neverByRatio)
        assertTrue(played())
    }

    @Test
    fun aFailingAdFallsThroughToTheNextProvider() {
        val rewarded = ads("rewardedAds")
        // Plays Vungle once so its provider is the one playing, then clears the record.
        VideoAdManager.requestAd(VideoAdManager.typeSecond, ad)
        ad.events.clear()

        // the playing Vungle ad reports an error: the next provider, Unity, plays
        (rewarded[0] as VungleVideoAdProvider).onError("vungle-1", RuntimeException("play failed"))
        assertEquals(listOf("shown UnityVideo", "rewarded UnityVideo", "closed"), ad.events)
        // Unity is the last provider: its error reaches the caller
        (rewarded[1] as UnityVideoAdProvider).onUnityAdsError(UnityAds.UnityAdsError.NOT_INITIALIZED, "error")
        assertEquals("failed", ad.events.last())
    }
}
