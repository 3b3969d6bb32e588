package com.telnolor.puzzle

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.Utils
import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker

/**
 * Sets up what every screen needs: the app context, preferences with the install and launch
 * times, the utility library and analytics.
 */
class TelnolorApplication : Application() {

    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        PolySharedPreference.init(this)
        val now = System.currentTimeMillis()
        if (PolySharedPreference.installedTime == 0L) {
            PolySharedPreference.installedTime = now
        }
        PolySharedPreference.launchTime = now
        Utils.init(this)
        AnalyticsTracker.init(this)
    }
}
