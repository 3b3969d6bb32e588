/*
 * Covers the My Artwork tab in a single test whose steps build on one another. openMyArtwork
 * writes progress files with rising modified times and opens the tab. chooseInArtworkDialog taps
 * an item and then a button in the dialog that item opens. After each step the list, the stored
 * progress key and any started intent are checked, so reordering the steps changes what later ones
 * see.
 */
package com.telnolor.puzzle.ui

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import android.widget.TextView
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.TestPictures
import com.telnolor.puzzle.TestSupport
import com.telnolor.puzzle.ui.fragment.HomeFragment
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** ProgressFileCache fixes its folder on first use in a JVM, so this class has one test. */
@RunWith(RobolectricTestRunner::class)
class MyArtworkFragmentTest {

    @Test
    fun artworksNewestFirstContinueCancelDeleteAndEmptyLinkToHome() {
        // c is oldest and b newest, so newest first gives b, a, c.
        val activity = openMyArtwork("c.svg", "a.svg", "b.svg")
        assertEquals(listOf("b.svg", "a.svg", "c.svg"), shownArtworks(activity))

        // Continue on b starts colouring with b's progress file.
        chooseInArtworkDialog(activity, 0, R.id.tv_continue)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(File(TestPictures.dir("progress"), "b.svg").path, started.getStringExtra("file_path"))

        // Cancel closes the dialog and starts nothing.
        val cancelled = chooseInArtworkDialog(activity, 1, R.id.tv_cancel)
        assertFalse(cancelled.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        // A saved progress key for a, so deletion can be seen clearing it to an empty string.
        PolySharedPreference.putString("progressa.svg", "{\"a\":true}")
        chooseInArtworkDialog(activity, 1, R.id.tv_delete)
        assertFalse(File(TestPictures.dir("progress"), "a.svg").exists())
        assertEquals("", PolySharedPreference.getString("progressa.svg", "-"))
        assertEquals(listOf("b.svg", "c.svg"), shownArtworks(activity))

        // Two deletes at position 0 remove b and then c, leaving the list empty.
        chooseInArtworkDialog(activity, 0, R.id.tv_delete)
        chooseInArtworkDialog(activity, 0, R.id.tv_delete)
        assertEquals(emptyList<String>(), shownArtworks(activity))

        // The empty view's hint links "Home" (characters 10..13) to the Home tab.
        val hint = artworkList(activity).rootView.findViewById<TextView>(R.id.artwork_spannable_text)
        // The hint must be Spanned and hold exactly one ClickableSpan, or single() fails.
        val text = hint.text as Spanned
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("Home", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        // Clicking the link swaps the container to HomeFragment.
        link.onClick(hint)
        TestSupport.runFor(300)
        assertEquals(HomeFragment::class.java, activity.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)

        // a progress file that can't be parsed is listed without a picture, and no error goes unhandled
        val unhandled = mutableListOf<Throwable>()
        // Collects errors that RxJava would send to its global handler; the list must stay empty.
        RxJavaPlugins.setErrorHandler { unhandled += it }
        File(TestPictures.dir("progress"), "broken.svg").writeText("<svg")
        // Selecting the tab again is expected to list broken.svg, the only file left, despite its
        // unparsable content.
        activity.findViewById<ViewGroup>(R.id.ct_bottom_category).getChildAt(1).performClick()
        TestSupport.runFor(500)
        assertEquals(listOf("broken.svg"), shownArtworks(activity))
        assertEquals(emptyList<Throwable>(), unhandled)
    }
}
