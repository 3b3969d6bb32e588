/*
 * Robolectric tests of the splash screen. The config server is started before each test, the
 * splash is opened, and the main looper runs in step with the clock so the config fetch, billing
 * and ad setup finish before the one-second hand-off. The tests check the stored config, the VIP
 * flag cleared by billing, the ad SDKs, whether the guide or the main screen opens next, and the
 * push-open event.
 */
package com.telnolor.puzzle

import android.content.Intent
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.ui.activity.GuideActivity
import com.telnolor.puzzle.ui.activity.MainActivity
import com.telnolor.puzzle.ui.activity.SplashActivity
import com.unity3d.ads.UnityAds
import com.vungle.warren.Vungle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun startServer() {
        // Touching the lazy server starts it and points the app at it before the splash fetches.
        TestSupport.server
    }

    private fun startSplash(intent: Intent = Intent()) =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    private fun nextScreen() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    @Test
    fun firstRunStoresTheServedConfigStartsBillingAndAdsAndOpensTheGuideAfterOneSecond() {
        // Set first so that billing clearing it can be seen.
        PolySharedPreference.setVip(true)
        val splash = startSplash()
        TestSupport.runFor(900)

        // At 900 ms nothing has been opened yet.
        assertNull(nextScreen())
        // the served config (min_ad_interval 20) replaces the bundled default (15) and is stored
        assertEquals(20, AppConfigManager.config!!.video_config!!.min_ad_interval)
        assertEquals(20, PolySharedPreference.minAdInterval)
        assertTrue(PolySharedPreference.appConfig.contains("\"min_ad_interval\":20"))
        // billing owns no subscription, so the VIP flag is cleared
        assertFalse(PolySharedPreference.isVip())
        assertTrue(Vungle.isInitialized() && UnityAds.isReady("unity-video-0001"))

        // 1100 ms in all, past the one-second delay.
        TestSupport.runFor(200)
        assertEquals(GuideActivity::class.java.name, nextScreen())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun laterRunOpensTheMainScreen() {
        // With the guide already seen, the splash goes to the main screen.
        PolySharedPreference.showGuide = false
        startSplash()
        TestSupport.runFor(1100)
        assertEquals(MainActivity::class.java.name, nextScreen())
    }

    @Test
    fun openingTheAppFromAPushLogsTheEvent() {
        // A collapse_key extra marks a launch from a push message.
        startSplash(Intent().putExtra("collapse_key", "daily"))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "OpenAppFromPushMessage Version=1.0" })
    }
}
