/*
 * Drives the guide screen with synthetic touches. A drop near the target shows the wonderful text
 * and starts the main screen, while a drop 20 px away sends the chip back and keeps the hint.
 */
package com.telnolor.puzzle

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.telnolor.puzzle.ui.activity.GuideActivity
import com.telnolor.puzzle.ui.activity.MainActivity
import com.telnolor.puzzle.ui.widget.GuideView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity and fresh
     * views.
     */
    private val activity = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
    private val guideView = activity.findViewById<GuideView>(R.id.guideView)
    private val chip = activity.findViewById<View>(R.id.guide_chip)
    private val app = RuntimeEnvironment.getApplication()

    /** Drags the chip from its centre so that its top-left corner ends at (left, top), in px. */
    private fun dragChipTo(left: Int, top: Int) {
        // Runs whatever is due on the main looper before the chip's position is read.
        idle(0)
        val startX = chip.left + chip.width / 2f
        val startY = chip.top + chip.height / 2f
        val dx = left - chip.left
        val dy = top - chip.top
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) =
            guideView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, startX, startY)
        for (step in 1..5) {
            // dx * step / 5 uses integer division, so for dx = 33 the moves go 6, 13, 19, 26 and
            // 33.
            send(MotionEvent.ACTION_MOVE, startX + dx * step / 5, startY + dy * step / 5) // whole pixels
        }
        // The UP event lands exactly on the target offset, whatever the rounding of the earlier
        // moves.
        send(MotionEvent.ACTION_UP, startX + dx, startY + dy)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Robolectric doesn't draw; the chip's settle runs in computeScroll, so the test draws frames. */
    private fun drawFrames(millis: Long) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // 1000 ms gives 62 frames of 16 ms, each idling the looper and then drawing the whole
        // window.
        repeat((millis / 16).toInt()) { idle(16); root.draw(canvas) }
    }

    @Test
    fun droppingTheChipOnTheTargetSaysWonderfulAndOpensTheMainScreen() {
        // Opening the guide has already turned showGuide off.
        assertEquals(false, PolySharedPreference.showGuide)
        // The target corner is at (53 dp, 130 dp); a drop 5 px right and 5 px down is about 7 px
        // away and counts as a hit.
        dragChipTo(SizeUtils.dp2px(53f) + 5, SizeUtils.dp2px(130f) + 5)
        idle(600)

        assertEquals(activity.getString(R.string.wonderful), activity.findViewById<TextView>(R.id.guide_text).text.toString())
        // The main screen is started within a further 1.5 s.
        idle(1500)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDropTwentyPixelsFromTheTargetIsAMissAndTheChipGoesBack() {
        idle(0)
        val originLeft = chip.left
        val originTop = chip.top
        // 12 px right and 16 px down: exactly 20 px from the target corner, which doesn't count
        dragChipTo(SizeUtils.dp2px(53f) + 12, SizeUtils.dp2px(130f) + 16)
        drawFrames(1000)

        // The chip has settled back to its start during the drawn frames.
        assertEquals(originLeft, chip.left)
        assertEquals(originTop, chip.top)
        assertEquals(activity.getString(R.string.guide_hint), activity.findViewById<TextView>(R.id.guide_text).text.toString())
        // A miss starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
