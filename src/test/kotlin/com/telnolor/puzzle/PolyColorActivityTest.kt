/*
 * Robolectric tests drive the polygon colouring screen on a generated picture. openPicture writes
 * an SVG of up to five red pieces under color/ and opens the activity on it. placeFirstTrayPiece
 * replays a finger drag of the first tray chip onto that piece's place through the view group's
 * touch dispatch. drawFrames advances the main looper in 16 ms steps while drawing the window,
 * because the dropped chip's settling only moves when something draws. The tests check the tray
 * refill, the progress saved on pause, closing on a missing picture, the settings switches, and
 * how finishing leads to the share screen with its logged events.
 */
package com.telnolor.puzzle

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.google.gson.Gson
import com.telnolor.puzzle.model.PolygonPicture
import com.telnolor.puzzle.ui.activity.PolyColorActivity
import com.telnolor.puzzle.ui.activity.ShareActivity
import com.telnolor.puzzle.ui.widget.ColoredPolygonViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt

/** A 200x200 picture of up to five pieces (xhdpi screen: 120 px edge bands stay clear of them). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PolyColorActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ids and point lists of the pieces: a, b and c are 100 x 100 squares, and d and e split the
     * bottom-right square into two 100 x 50 halves, so all five tile the 200 x 200 view box.
     */
    private val pieces = listOf(
        "a" to "0 0 100 0 100 100 0 100", "b" to "100 0 200 0 200 100 100 100",
        "c" to "0 100 100 100 100 200 0 200", "d" to "100 100 200 100 200 150 100 150",
        "e" to "100 150 200 150 200 200 100 200")

    /**
     * The file is written only when absent, so a second call in the same test reuses the first
     * picture whatever pieceCount it gets. setup() takes the activity through create, start and
     * resume before 100 ms of frames.
     */
    private fun openPicture(pieceCount: Int): ActivityController<PolyColorActivity> {
        val file = File(app.filesDir, "color/pic.svg")
        if (!file.exists()) {
            file.parentFile!!.mkdirs()
            // Every piece gets the same red fill; pieceCount 2, for example, writes only a and b.
            file.writeText("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 200 200\"><g>" +
                pieces.take(pieceCount).joinToString("") { (id, points) -> "<polygon id=\"$id\" fill=\"#FF0000\" points=\"$points\"/>" } +
                "</g></svg>")
        }
        // The activity reads the picture's path from the "file_path" extra.
        val intent = Intent(app, PolyColorActivity::class.java).putExtra("file_path", file.path)
        return Robolectric.buildActivity(PolyColorActivity::class.java, intent).setup().also { drawFrames(it.get(), 100) }
    }

    private fun group(activity: PolyColorActivity) = activity.findViewById<ColoredPolygonViewGroup>(R.id.colored_view_group)

    /**
     * The tray is the group's only RecyclerView child; single() throws if there is none or more
     * than one.
     */
    private fun tray(activity: PolyColorActivity) =
        group(activity).let { g -> (0 until g.childCount).map(g::getChildAt).filterIsInstance<RecyclerView>().single() }

    /** Drags the first tray piece onto its place as a finger would, and returns its id. */
    private fun placeFirstTrayPiece(activity: PolyColorActivity): String {
        val group = group(activity)
        // The piece behind adapter position 0 is the one whose chip is dragged and whose id is
        // returned.
        val piece = group.bottomAdapter.data[0]
        // A holder exists only for a laid-out position, so the tray must already have been drawn.
        val chip = tray(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.chip)
        // Events are sent to the group, so the chip's bounds are turned into group coordinates.
        val rect = Rect().also { chip.getDrawingRect(it); group.offsetDescendantRectToMyCoords(chip, it) }
        // One down time shared by every event keeps them a single gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Int, y: Int) =
            group.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0))
        send(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY())
        drawFrames(activity, 300) // the drag chip is laid out and grows above the tray
        val dragChip = group.dragView!!
        // Where the piece sits on screen; the drag aims the chip's centre at this point.
        val target = group.polygonView!!.getPieceScreenPosition(piece.id)
        // Offset from the chip's centre to the target: target x 300, chip x 100 and width 80 give
        // dx = 300 - 100 - 40 = 160.
        val dx = (target.x - dragChip.x - dragChip.width / 2f).roundToInt()
        val dy = (target.y - dragChip.y - dragChip.height / 2f).roundToInt()
        // the first move only makes the group intercept (the helper drags from the next one)
        for (step in 0..5) send(MotionEvent.ACTION_MOVE, rect.centerX() + dx * step / 5, rect.centerY() + dy * step / 5)
        // The finger lifts at the full offset, where the chip's centre lies over the target.
        send(MotionEvent.ACTION_UP, rect.centerX() + dx, rect.centerY() + dy)
        // 1000 ms is 62 frames, time for the dropped chip to settle and the piece to fill.
        drawFrames(activity, 1000)
        return piece.id
    }

    /** Robolectric doesn't draw; the settle of a dropped chip runs in computeScroll, so draw frames. */
    private fun drawFrames(activity: PolyColorActivity, millis: Long) {
        val root = activity.window.decorView
        // The bitmap needs a laid-out window, since createBitmap rejects a zero width or height.
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // Truncating division: 100 ms gives 6 frames, 300 gives 18 and 1000 gives 62.
        repeat((millis / 16).toInt()) {
            // Before each draw, the paused looper's clock moves 16 ms and runs whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            root.draw(canvas)
        }
    }

    @Test
    fun placingAPieceFillsItRefillsTheTrayAndPauseSavesTheProgress() {
        val controller = openPicture(5)
        val activity = controller.get()
        // Of the five pieces, the tray starts with four chips.
        assertEquals(4, tray(activity).childCount)

        val placed = placeFirstTrayPiece(activity)

        val trayIds = group(activity).bottomAdapter.data.map { it.id }
        // Placing one piece leaves the tray at four, refilled from the fifth, so its ids are
        // exactly the other four.
        assertEquals(4, tray(activity).childCount)
        assertEquals((pieces.map { it.first } - placed).toSet(), trayIds.toSet())
        // Four pieces are still unplaced.
        assertFalse(group(activity).isUnusedEmpty)

        // Pausing saves the progress twice: as Gson JSON under "progress" plus the file name, and
        // as an SVG under progress/.
        controller.pause()
        val progress = Gson().fromJson(PolySharedPreference.getString("progresspic.svg", ""), PolygonPicture::class.java)
        // Only the dragged piece is marked filled.
        assertEquals(listOf(placed), progress.polygons.filter { it.isFilled }.map { it.id })
        val progressSvg = File(app.filesDir, "progress/pic.svg").readText()
        assertTrue(progressSvg, progressSvg.contains("id=\"$placed\" fill=\"#FF0000\""))
        // The four unplaced pieces are written with the grey fill, while the placed one keeps its
        // red.
        assertEquals(4, Regex("fill=\"#888888\"").findAll(progressSvg).count())
    }

    @Test
    fun aMissingPictureWithoutProgressClosesTheScreen() {
        val intent = Intent(app, PolyColorActivity::class.java).putExtra("file_path", File(app.filesDir, "color/gone.svg").path)
        // create() alone is enough, because the activity finishes while creating when neither the
        // picture nor saved progress exists.
        assertTrue(Robolectric.buildActivity(PolyColorActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun settingsDialogSavesAutoZoomAndShowHint() {
        val controller = openPicture(5)
        val activity = controller.get()
        activity.findViewById<View>(R.id.iv_setting_or_complete).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Each click flips a switch from on to off, and the preference is written at once, before
        // the dialog closes.
        dialog.findViewById<SwitchCompat>(R.id.sc_auto_zoom_out).performClick()
        dialog.findViewById<SwitchCompat>(R.id.sc_show_hint).performClick()

        assertFalse(PolySharedPreference.autoZoomOutSwitch)
        assertFalse(PolySharedPreference.showHint)
        dialog.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(dialog.isShowing)
        activity.findViewById<View>(R.id.iv_setting_or_complete).performClick()
        // A reopened dialog shows the saved value rather than the default.
        assertFalse(ShadowDialog.getLatestDialog().findViewById<SwitchCompat>(R.id.sc_show_hint).isChecked)
        controller.pause() // ends the picture's drawing thread
    }

    @Test
    fun theLastPieceFinishesIntoShareCountingTheEarlierSession() {
        // Two pieces, so placing one per session finishes the picture in the second session.
        val first = openPicture(2)
        placeFirstTrayPiece(first.get())
        Thread.sleep(2000) // app code reads the real clock (System.currentTimeMillis)
        // Tearing the screen down stores the first session's time for the picture.
        first.pause().stop().destroy()
        val earlier = PolySharedPreference.getPictureDuration("pic.svg") // the unfinished session's time
        // The time must cover at least the 2000 ms slept.
        assertTrue("$earlier ms", earlier >= 2000)

        val secondStart = System.currentTimeMillis()
        // The file already exists, so it is not rewritten, and the saved progress brings back only
        // the unplaced piece.
        val activity = openPicture(2).get()
        assertEquals(1, group(activity).bottomAdapter.data.size)
        placeFirstTrayPiece(activity)
        // An upper bound for the second session, measured around its opening and drag.
        val secondSession = System.currentTimeMillis() - secondStart

        assertTrue(group(activity).isUnusedEmpty)
        // Finishing swaps the settings button's icon for the completed drawable.
        assertEquals(R.drawable.ic_complected, shadowOf(activity.findViewById<ImageView>(R.id.iv_setting_or_complete).drawable).createdFromResId)
        // Polls up to 50 times at 100 ms, about 5 s, and stops at the first started activity
        // found.
        val started = (0 until 50).firstNotNullOfOrNull { Thread.sleep(100); shadowOf(app).nextStartedActivity } // from the share animation's thread
        assertEquals(ShareActivity::class.java.name, started!!.component!!.className)
        // The share screen receives the colour file's path.
        assertEquals(File(app.filesDir, "color/pic.svg").path, started.getStringExtra(ShareActivity.getFilePathKey()))
        // Analytics events are read back from log entries under the FirebaseAnalytics tag.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(events.toString(), "pp_FinishOnePicture name=pic.svg Version=1.0" in events)
        assertTrue(events.toString(), "FinishPictureCount1 Version=1.0" in events)
        // whole seconds rounded up, the earlier session included
        val seconds = events.single { it.startsWith("pp_FinishPictureTime_New") }.substringAfter("time=").toLong()
        // The bounds are in whole seconds: an earlier 2150 ms and a second session of 1500 ms give
        // 2150 / 1000 + 1 = 3 up to 3650 / 1000 + 1 = 4.
        assertTrue("$seconds s", seconds >= earlier / 1000 + 1 && seconds <= (earlier + secondSession) / 1000 + 1)
    }
}
