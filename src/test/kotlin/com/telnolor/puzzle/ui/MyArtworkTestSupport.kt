package com.telnolor.puzzle.ui

import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.telnolor.puzzle.R
import com.telnolor.puzzle.TestPictures
import com.telnolor.puzzle.TestSupport
import com.telnolor.puzzle.ui.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Saves progress files (oldest first in [names]) and opens the My artwork tab. */
fun openMyArtwork(vararg names: String): MainActivity {
    names.forEachIndexed { age, name ->
        File(TestPictures.dir("progress"), name).apply { parentFile!!.mkdirs(); writeText(TestPictures.SVG) }
            .setLastModified(1_600_000_000_000L + age * 60_000L)
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<ViewGroup>(R.id.ct_bottom_category).getChildAt(1).performClick()
    TestSupport.runFor(200)
    return activity
}

fun artworkList(activity: MainActivity): RecyclerView = activity.findViewById(R.id.rv_artwork)

@Suppress("UNCHECKED_CAST")
fun shownArtworks(activity: MainActivity) =
    (artworkList(activity).adapter as BaseQuickAdapter<File, *>).data.map { it.name }

/** Taps the artwork at [position] and then [action] (e.g. R.id.tv_restart) in the dialog it opens. */
fun chooseInArtworkDialog(activity: MainActivity, position: Int, action: Int): Dialog {
    // An item opens the dialog once its picture has loaded.
    val list = artworkList(activity)
    TestPictures.runUntil(5000) {
        (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(R.id.item_rv_artwork_img)?.drawable != null }
    }
    list.layoutManager!!.findViewByPosition(position)!!.performClick()
    val dialog = ShadowDialog.getLatestDialog()
    dialog.findViewById<View>(action).performClick()
    TestSupport.runFor(300)
    return dialog
}
