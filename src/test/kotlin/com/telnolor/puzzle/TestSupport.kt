package com.telnolor.puzzle

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubserver.ConfigServer
import java.time.Duration

/**
 * Each test class runs in its own JVM (pom.xml), and the app's objects keep their state for the
 * JVM's life: ConfigRepository reads the server setting once, ProgressFileCache its folder once.
 */
object TestSupport {
    /** The stand-in server, started once per JVM; the app is pointed at it before it first asks. */
    val server: ConfigServer by lazy {
        ConfigServer.start(0).also { System.setProperty("telnolor.server", it.url()) }
    }

    /** Runs the main looper in step with the clock, so background work (HTTP, Rx io) keeps pace. */
    fun runFor(millis: Long) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
