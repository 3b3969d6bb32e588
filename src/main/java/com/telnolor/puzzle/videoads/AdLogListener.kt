/*
 * Logs to analytics when a video starts and when its reward is granted, tagged with the fixed log
 * reason and the ad type. Failure and close are ignored.
 */
package com.telnolor.puzzle.videoads

import com.calrevex.coloring.pixpaint.analytics.AnalyticsTracker

class AdLogListener constructor(private val logReason: String): AdCallback {
    override fun onRewarded(type: String) {
        AnalyticsTracker.instance.logFinishWatchVideo(logReason, type)
    }

    override fun onShown(type: String) {
        AnalyticsTracker.instance.logStartWatchVideo(logReason, type)
    }

    override fun onFailed() {
    }

    override fun onClosed() {
    }
}
