/*
 * Exercises the rewarded-video providers and the colouring-screen banner under Robolectric. Each
 * provider is driven by calling its load, show and callback methods directly, then advancing the
 * main looper's virtual clock so posted loads and retries can run. Results are read back three
 * ways: the shared AdEvents recorder, log lines captured by ShadowLog under the TelnoLor and
 * AppsFlyer tags, and the Boolean that show() returns. The tests idle the looper between show
 * calls so a reload posted by one show can finish before the next.
 */
package com.telnolor.puzzle

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.facebook.ads.AdError
import com.google.gson.Gson
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.model.DataAppConfig
import com.telnolor.puzzle.ui.activity.PolyColorActivity
import com.telnolor.puzzle.videoads.AdmobVideoAd
import com.telnolor.puzzle.videoads.AppLovinVideoAd
import com.telnolor.puzzle.videoads.FacebookRewardedVideoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoAdProvidersTest {
    /**
     * A plain started Activity is the host that every provider loads against; JUnit builds a new
     * test instance, and so a new activity, for each test.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Recorder handed to every provider; tests assert on its events list, with entries such as
     * "shown AppLovinVideo" or "closed".
     */
    private val ad = AdEvents()

    /**
     * Runs main-looper tasks due within the given virtual milliseconds; with the default of 0 it
     * only drains what is already due, such as a callback posted by load() or show().
     */
    private fun idleFor(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Messages logged under tag that begin with start, in logging order; used to count load
     * attempts and to read impression events.
     */
    private fun logs(tag: String, start: String) = ShadowLog.getLogsForTag(tag).map { it.msg }.filter { it.startsWith(start) }

    // the Facebook placements that played, from the impression events
    private fun playedPlacements() = logs("AppsFlyer", "video_imp").map { it.substringAfter("placementId=").substringBefore(',') }

    /**
     * Builds a Facebook provider with one placement per limit, named fb-1, fb-2 and so on, then
     * loads and drains the looper so the first placement is ready before show(). For example,
     * facebook(1, 1) gives fb-1 and fb-2, each with a limit of 1.
     */
    private fun facebook(vararg limits: Int) =
        FacebookRewardedVideoProvider(limits.indices.map { "fb-${it + 1}" }, limits.toList(), ad).apply { load(activity); idleFor() }

    @Test
    fun singleProviderShowsAsOftenAsItsLimitThenOnlyReloads() {
        val appLovin = AppLovinVideoAd("applovin-1", 2, ad)
        appLovin.load(activity)
        idleFor()
        assertTrue(appLovin.show())
        idleFor()
        assertTrue(appLovin.show())
        idleFor()
        // With a limit of 2 the third show returns false, and the event count confirms no third
        // "shown" was recorded.
        assertFalse(appLovin.show())
        assertEquals(2, ad.events.count { it == "shown AppLovinVideo" })
    }

    @Test
    fun singleProviderRetriesAFailedLoadThreeTimesUntilReset() {
        val appLovin = AppLovinVideoAd("applovin-1", 2, ad)
        appLovin.load(activity)
        // Five failures with a one-second idle after each; the test expects only four loadVideo
        // lines, the first load plus three retries, so the fourth and fifth failures start no new
        // load.
        repeat(5) {
            appLovin.failedToReceiveAd(204)
            idleFor(1000)
        }
        assertEquals(4, logs("TelnoLor", "AppLovinVideo loadVideo").size)
        // VideoAdManager's delayed reload resets the count
        appLovin.resetRetryCount()
        // After the reset a single failure again triggers one retry, raising the count to five.
        appLovin.failedToReceiveAd(204)
        idleFor(1000)
        assertEquals(5, logs("TelnoLor", "AppLovinVideo loadVideo").size)
    }

    @Test
    fun aWatchedAdmobVideoReportsOneReward() {
        // The provider reads its app id from the global config, so a config whose video_config
        // carries admobId is installed first.
        AppConfigManager.setConfig(Gson().fromJson("""{"video_config":{"admobId":"admob-app"}}""", DataAppConfig::class.java))
        val admob = AdmobVideoAd(listOf("admob-1"), listOf(1), ad)
        admob.load(activity)
        idleFor()
        assertTrue(admob.show())
        // One show yields exactly one reward, followed by the close event, in that order.
        assertEquals(listOf("shown AdmobVideo", "rewarded AdmobVideo", "closed"), ad.events)
    }

    @Test
    fun multiProviderMovesToTheNextPlacementWhenOneIsUsedUp() {
        val provider = facebook(1, 1)
        assertTrue(provider.show())
        idleFor(1000)
        // fb-1's limit of 1 is used up, so this show returns false; the idle after it lets fb-2
        // load, and the next show plays fb-2.
        assertFalse(provider.show())
        idleFor()
        assertTrue(provider.show())
        idleFor(1000)
        // the last placement is used up: nothing more
        assertFalse(provider.show())
        idleFor(1000)
        assertFalse(provider.show())
        // The impressions confirm each placement played exactly once, in order.
        assertEquals(listOf("fb-1", "fb-2"), playedPlacements())
    }

    @Test
    fun multiProviderRetriesAPlacementThenSwitches() {
        // Three fresh providers each fail differently and then show once; the collected
        // impressions record which placement each one ended on. A single no-fill error leads
        // straight to fb-2.
        val noFill = facebook(5, 5)
        noFill.onError(null, AdError(1001, "no fill"))
        idleFor(1000)
        noFill.show()

        val threeErrors = facebook(5, 5)
        // After three server errors this provider still plays fb-1, whereas five errors below move
        // it on to fb-2.
        repeat(3) {
            threeErrors.onError(null, AdError(2000, "server error"))
            idleFor(1000)
        }
        threeErrors.show()

        val manyErrors = facebook(5, 5)
        repeat(5) {
            manyErrors.onError(null, AdError(2000, "server error"))
            idleFor(1000)
        }
        manyErrors.show()
        assertEquals(listOf("fb-2", "fb-1", "fb-2"), playedPlacements())
    }

    @Test
    fun bannerOnTheColouringScreenShowsOnceLoaded() {
        // A one-square SVG in filesDir, passed as the file_path extra that PolyColorActivity
        // opens.
        val picture = File(RuntimeEnvironment.getApplication().filesDir, "square.svg")
        picture.writeText("""<svg viewBox="0 0 10 10"><polygon id="a" fill="#FF0000" points="0 0 10 0 10 10 0 10"/></svg>""")
        // Only create() runs, not start or resume; the banner is still expected to be VISIBLE
        // after a single looper drain.
        val colouring = Robolectric.buildActivity(PolyColorActivity::class.java,
            Intent().putExtra("file_path", picture.path)).create().get()
        val banner = colouring.findViewById<View>(R.id.adView)
        idleFor()
        assertEquals(View.VISIBLE, banner.visibility)
    }
}
