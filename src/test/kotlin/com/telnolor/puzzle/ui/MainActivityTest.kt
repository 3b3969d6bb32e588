/*
 * Walks through MainActivity's main flows: the settings button, switching between the Home and My
 * Artwork tabs, opening a picture, and Home picking up new progress after colouring. Tiles are
 * told apart by the intrinsic width of their drawable: the installed grey copy is 40 px wide and
 * the saved progress is 10 px. The controller is paused and stopped before the progress file is
 * written and then resumed, and the tile is expected to change only after that.
 */
package com.telnolor.puzzle.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.telnolor.puzzle.R
import com.telnolor.puzzle.TestPictures
import com.telnolor.puzzle.TestSupport
import com.telnolor.puzzle.model.Polygon
import com.telnolor.puzzle.model.PolygonPicture
import com.telnolor.puzzle.model.PolygonSvgUtils
import com.telnolor.puzzle.ui.activity.MainActivity
import com.telnolor.puzzle.ui.activity.PolyColorActivity
import com.telnolor.puzzle.ui.activity.SettingActivity
import com.telnolor.puzzle.ui.fragment.HomeFragment
import com.telnolor.puzzle.ui.fragment.MyArtworkFragment
import android.graphics.PointF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun settingsButtonTabsAndTileRefreshedAfterColouring() {
        // Installs fish.svg and its grey copy before the activity starts, so the Home list can
        // show it.
        TestPictures.install("fish.svg")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        TestSupport.runFor(500)

        activity.findViewById<View>(R.id.ib_setting).performClick()
        // Robolectric records started intents instead of launching them; nextStartedActivity takes
        // the next recorded one.
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val tabs = activity.findViewById<ViewGroup>(R.id.ct_bottom_category)
        // Tab 1 is My Artwork and tab 0 is Home, as the fragment and title checks confirm.
        tabs.getChildAt(1).performClick()
        TestSupport.runFor(200)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MyArtworkFragment)
        assertEquals("My Artwork", activity.title)
        tabs.getChildAt(0).performClick()
        // Waits for the fish image to be drawn again before checking the Home fragment and the
        // title.
        TestPictures.runUntil(5000) { fishImage(activity)?.drawable != null }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        assertEquals("Pictures", activity.title)

        // The fish tile (Animals, first) shows the 40 px grey copy; opening it starts the colouring.
        assertEquals(40, fishImage(activity)!!.drawable.intrinsicWidth)
        fishTile(activity)!!.performClick()
        assertEquals(PolyColorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Colouring saves a progress SVG (here 10 px wide); back on Home the tile shows it.
        controller.pause().stop()
        // A 10 by 10 picture holding one filled red triangle.
        val piece = Polygon("a", "#FF0000", listOf(PointF(0f, 0f), PointF(10f, 0f), PointF(10f, 10f)),
            PointF(5f, 5f), PointF(0f, 0f), PointF(10f, 10f), 10f, 10f, true)
        // Writes it to progress/fish.svg, which the tile is expected to show instead of the grey
        // copy once Home resumes.
        PolygonSvgUtils.saveProgressSvg(PolygonPicture("fish.svg", 10f, 10f, arrayListOf(piece)), "fish.svg")
        controller.restart().start().resume()
        // A width of 10 means the tile now shows the progress file.
        TestPictures.runUntil(5000) { fishImage(activity)?.drawable?.intrinsicWidth == 10 }
        assertEquals(10, fishImage(activity)!!.drawable.intrinsicWidth)
    }

    /**
     * Category 1 is Animals and fish is its first item; the result is null until that row and item
     * are laid out.
     */
    private fun fishTile(activity: MainActivity): View? =
        activity.findViewById<ViewGroup>(R.id.category_list)?.getChildAt(1)
            ?.findViewById<RecyclerView>(R.id.items)?.layoutManager?.findViewByPosition(0)

    private fun fishImage(activity: MainActivity) = fishTile(activity)?.findViewById<ImageView>(R.id.fm_img)
}
