/*
 * Checks that a share event reaches four analytics services and that the AppsFlyer purchase event
 * and the Firebase billing-error event carry their values. Each service's output is read by tag
 * from Robolectric's captured log.
 */
package com.telnolor.puzzle

import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker
import com.fennozo.iaphelper.analytics.IapAnalytics
import com.telnolor.puzzle.analytics.EventAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * True when one message under the tag starts with the event text and contains every given
     * value.
     */
    private fun logged(tag: String, event: String, vararg values: String) =
        logs(tag).any { message -> message.startsWith(event) && values.all { it in message } }

    @Test
    fun eventsReachEveryAnalyticsService() {
        // TelnolorApplication has set the tracker up
        AnalyticsTracker.instance.logShare("share_page")
        assertTrue(logged("FacebookSdk", "pp_Share ", "where=share_page"))
        assertTrue(logged("FirebaseAnalytics", "pp_Share ", "where=share_page"))
        assertTrue(logged("Answers", "Share {", "where=share_page"))
        assertTrue(logged("AppsFlyer", "Share {", "where=share_page"))

        EventAnalytics.reportPurchase("subscription", "4.99", "vip_monthly")
        // The map's entries appear in the order EventAnalytics builds them.
        assertEquals("purchase {type=subscription, price=4.99, productId=vip_monthly}", logs("AppsFlyer").last())

        // without an activity the app context is used
        IapAnalytics.logBillingError(null, "vip_monthly", 1, RuntimeException("cancelled"))
        // IapAnalytics joins the code and the message into "1, cancelled".
        assertTrue(logged("FirebaseAnalytics", "iap_billing_error ", "productId=vip_monthly", "error=1, cancelled"))
    }
}
