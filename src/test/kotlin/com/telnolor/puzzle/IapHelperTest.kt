/*
 * Runs purchase, subscription and billing-error cases of IapHelper.One against a billing processor
 * whose paid products are granted by the test, running the main looper so that results arrive.
 */
package com.telnolor.puzzle

import android.app.Activity
import android.os.Looper
import com.anjlab.android.iab.v3.BillingProcessor
import com.fennozo.iaphelper.IapHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IapHelperTest {
    private val iap = IapHelper.One

    @Before
    fun initBilling() {
        iap.initWithActivity(Robolectric.buildActivity(Activity::class.java).setup().get(), "")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Subscribes to ownedSubscripTion and runs the looper; single() fails unless exactly one list
     * was emitted.
     */
    private fun owned() = iap.ownedSubscripTion.test().apply { idle() }.values().single()

    @Test
    fun purchaseConsumesTheProductAndSubscribeKeepsIt() {
        BillingProcessor.grantForTests("coins")
        // take(1) completes the observer after the first result.
        val bought = iap.purchase("coins").take(1).test()
        idle()
        assertEquals(true to "coins", bought.values().single().let { it.success to it.details.e.a.c })
        assertFalse("coins" in owned())
        // consumed, so not owned: its lookup gives nothing, not an error
        iap.getTransactionDetails("coins", true).test().apply { idle() }.assertNoErrors().assertNoValues()

        BillingProcessor.grantForTests("vip_monthly")
        val subscribed = iap.subscribe("vip_monthly").take(1).test()
        idle()
        assertEquals(true, subscribed.values().single().success)
        // The subscription is kept, so the owned list is exactly vip_monthly.
        assertEquals(listOf("vip_monthly"), owned())
        val details = iap.getTransactionDetails("vip_monthly", false).test()
        val subscriptions = iap.getSubscriptionDetails(listOf("vip_monthly", "vip_yearly")).test()
        idle()
        assertEquals("vip_monthly", details.values().single().e.a.c)
        // Of the two requested subscriptions, only the owned one comes back.
        assertEquals(listOf("vip_monthly"), subscriptions.values().single().map { it.e.a.c })
        // This is checked without running the looper, so the lookup emits at once.
        assertEquals(1, iap.getSubscribeptionDefails("vip_monthly").test().values().size)
    }

    @Test
    fun alreadyOwnedErrorSevenConsumesTheOwnedProduct() {
        // Every result for gems, from either onBillingError call, reaches this observer.
        val results = iap.purchase("gems").test()
        idle()
        // not paid: the billing error reaches the caller
        iap.onBillingError("gems", 7, null)
        BillingProcessor.grantForTests("gems")
        // Now that gems is granted, this second error 7 leads to its consumption, which owned()
        // confirms below.
        iap.onBillingError("gems", 7, null)

        assertEquals(listOf(false to 1, false to 7, true to 0), results.values().map { it.success to it.errorCode })
        assertFalse("gems" in owned())
    }

    @Test
    fun billingUnavailableErrorReachesNoCaller() {
        val results = iap.purchase("stars").test()
        // Code 113 with no product id produces no result and leaves the stream open.
        iap.onBillingError(null, 113, null)
        results.assertEmpty()
        results.assertNotComplete()
    }
}
