/*
 * Drives MainActivity's Home screen against TestSupport.server. The screen first shows the bundled
 * categories; a picture config fetch then downloads pictures, and their tiles fill in. Each tile's
 * new and vip tags are checked before and after setVip, which also hides the app bar.
 * categoryNames and tile read the category list, and each category's RecyclerView, by position;
 * tile gives null while that position is not laid out.
 */
package com.telnolor.puzzle.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.TestPictures
import com.telnolor.puzzle.TestSupport
import com.telnolor.puzzle.config.ConfigRepository
import com.telnolor.puzzle.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Before
    fun pointAppAtStandInServer() {
        // Reading the property makes sure the server is running before the activity starts any
        // request.
        TestSupport.server
    }

    @Test
    fun homeShowsBundledCategoriesThenFetchedPicturesWithTags() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val categories = activity.findViewById<ViewGroup>(R.id.category_list)
        assertEquals(listOf("New", "Animals", "Nature", "Places"), categoryNames(categories))

        // The fetched config points at the stand-in server; butterfly (Animals, second) is downloaded.
        ConfigRepository.fetchPictureConfig().subscribe()
        // Polls until butterfly's image has a drawable; the null-safe calls keep the condition
        // false while the tile is not laid out yet.
        TestPictures.runUntil(10_000) { tile(categories, 1, 1)?.findViewById<ImageView>(R.id.fm_img)?.drawable != null }

        // The stored config now holds URLs on the test server.
        assertTrue(PolySharedPreference.picturesConfig.contains(TestSupport.server.url()))
        assertTrue(File(activity.filesDir, "color/butterfly.svg").length() > 0)
        assertTrue(File(activity.filesDir, "gray/butterfly.svg").length() > 0)
        val butterfly = tile(categories, 1, 1)!!
        assertNotNull(butterfly.findViewById<ImageView>(R.id.fm_img).drawable)
        // Butterfly shows both tags; fish's new tag is INVISIBLE, so it keeps its space, while its
        // vip tag is GONE.
        assertEquals(View.VISIBLE, butterfly.findViewById<View>(R.id.new_tag).visibility)
        assertEquals(View.VISIBLE, butterfly.findViewById<View>(R.id.vip_tag).visibility)
        val fish = tile(categories, 1, 0)!!
        assertEquals(View.INVISIBLE, fish.findViewById<View>(R.id.new_tag).visibility)
        assertEquals(View.GONE, fish.findViewById<View>(R.id.vip_tag).visibility)

        // After setVip(true), the app bar and butterfly's vip tag both become GONE within 300 ms
        // of looper time.
        PolySharedPreference.setVip(true)
        TestSupport.runFor(300)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.appbarLayout).visibility)
        assertEquals(View.GONE, tile(categories, 1, 1)!!.findViewById<View>(R.id.vip_tag).visibility)
    }

    private fun categoryNames(list: ViewGroup) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.category_name).text.toString() }

    private fun tile(list: ViewGroup, category: Int, position: Int): View? =
        list.getChildAt(category).findViewById<RecyclerView>(R.id.items).layoutManager!!.findViewByPosition(position)
}
