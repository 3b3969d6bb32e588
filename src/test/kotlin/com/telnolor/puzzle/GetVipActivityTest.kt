/*
 * Opens the VIP screen after loading the app config. It checks the prices, the timed scrolling of
 * the logo carousel, and how subscribe, restore and a granted subscription change the toasts, the
 * VIP flag and the screen.
 */
package com.telnolor.puzzle

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import com.telnolor.puzzle.config.AppConfigManager
import com.telnolor.puzzle.ui.activity.GetVipActivity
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GetVipActivityTest {
    private lateinit var vip: GetVipActivity

    @Before
    fun openVipScreen() {
        // The config is loaded before the screen is built, so the price labels can be filled from
        // it.
        AppConfigManager.getOrLoadConfig()
        vip = Robolectric.buildActivity(GetVipActivity::class.java).setup().get()
    }

    /**
     * Running the main looper for 100 ms after the click lets any work the click posted finish
     * before the checks.
     */
    private fun click(id: Int) {
        vip.findViewById<View>(id).performClick()
        idleFor(100)
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // the adapter position of the logo nearest the carousel's centre
    private fun centredLogo(logos: RecyclerView) = (0 until logos.childCount).map { logos.getChildAt(it) }
        .minByOrNull { Math.abs(it.left + it.right - logos.width) }!!.let { logos.getChildAdapterPosition(it) }

    @Test
    fun logosScrollEveryFourSecondsAndPricesComeFromTheConfig() {
        assertEquals("US$4.99", vip.findViewById<TextView>(R.id.one_month_price).text.toString())
        assertEquals("US$29.99", vip.findViewById<TextView>(R.id.one_year_price).text.toString())

        val logos = vip.findViewById<RecyclerView>(R.id.vip_logs)!!
        assertEquals(1, centredLogo(logos))
        idleFor(4000)
        // Each 4 s moves the centred logo on by one, and after position 2 it comes back to 0.
        assertEquals(2, centredLogo(logos))
        idleFor(4000)
        assertEquals(0, centredLogo(logos))
    }

    @Test
    fun unpaidSubscribeAndRestoreFailAndAPaidSubscriptionMakesTheUserVip() {
        click(R.id.free_trial)
        click(R.id.one_month)
        // each tap handles its own result only
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(vip.getString(R.string.subscribe_fail), ShadowToast.getTextOfLatestToast())
        assertFalse(PolySharedPreference.isVip())
        assertFalse(vip.isFinishing)
        click(R.id.restore)
        assertEquals(vip.getString(R.string.subscribe_restore_fail), ShadowToast.getTextOfLatestToast())

        // After this grant, the one-year tap succeeds.
        BillingProcessor.grantForTests("vip_yearly")
        click(R.id.one_year)
        assertEquals(vip.getString(R.string.subscribe_success), ShadowToast.getTextOfLatestToast())
        assertTrue(PolySharedPreference.isVip())
        assertTrue(vip.isFinishing)
        // The four toasts are the two subscribe failures, the restore failure and the success.
        assertEquals(4, ShadowToast.shownToastCount())
        // Exactly one purchase event is logged, priced from the config's yearly price.
        assertEquals(listOf("purchase {type=subscription, price=29.99, productId=vip_yearly}"),
            ShadowLog.getLogsForTag("AppsFlyer").map { it.msg }.filter { it.startsWith("purchase") })
    }
}
