package com.telnolor.puzzle.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.ConfigServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start (README): runs the app from its launcher under Robolectric, its host here, with the
 * stand-in server of stubs/stubserver answering on this machine. It launches the app twice, as a
 * first and as a later run, lets each reach the screen SplashActivity opens, prints that screen's
 * name and writes a screenshot of it into the folder given as the first argument.
 * This is the host's part only, not a test.
 */
fun main(args: Array<String>) {
    val server = ConfigServer.start(0)
    System.setProperty("telnolor.server", server.url())
    System.setProperty("telnolor.start.output", args.getOrElse(0) { "target/start" })
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    server.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {

    @Test
    fun launch() {
        val output = File(System.getProperty("telnolor.start.output")).apply { mkdirs() }
        for ((index, run) in listOf("first run", "later run").withIndex()) {
            val screen = launchFromLauncher()
            val file = File(output, "${index + 1}-${screen.javaClass.simpleName}.png")
            screenshot(screen.window.decorView, file)
            println("$run: ${screen.javaClass.simpleName} (screenshot $file)")
        }
    }

    // The launcher's intent starts SplashActivity; the host then starts what it asks for.
    private fun launchFromLauncher(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(activityClass(launch), launch).setup()
        var next: Intent? = null
        for (step in 0 until 100) {
            next = runFor(100) ?: continue
            break
        }
        val screen = Robolectric.buildActivity(activityClass(next!!), next).setup().get()
        runFor(4000)
        return screen
    }

    // Runs the main looper in step with the clock, so background work (HTTP) keeps pace.
    private fun runFor(millis: Long): Intent? {
        for (step in 0 until millis / 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    private fun screenshot(view: View, file: File) {
        val metrics = view.resources.displayMetrics
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
