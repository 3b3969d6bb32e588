package com.telnolor.puzzle

import com.anjlab.android.iab.v3.BillingProcessor
import com.telnolor.puzzle.ui.activity.MainActivity
import com.telnolor.puzzle.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Its own class: ConfigRepository reads the server setting once per JVM. */
@RunWith(RobolectricTestRunner::class)
class SplashFetchFailureTest {

    @Test
    fun failedConfigFetchStillStartsBillingAndOpensTheMainScreen() {
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("telnolor.server", "http://127.0.0.1:$closedPort")
        PolySharedPreference.showGuide = false
        BillingProcessor.grantForTests("vip_monthly")

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        TestSupport.runFor(900)
        assertNull(app.nextStartedActivity)
        // nothing served: the intervals keep their defaults
        assertEquals(15, PolySharedPreference.minAdInterval)
        // billing started anyway, and an owned subscription makes the user VIP
        assertTrue(PolySharedPreference.isVip())

        TestSupport.runFor(2200)
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity?.component?.className)
    }
}
