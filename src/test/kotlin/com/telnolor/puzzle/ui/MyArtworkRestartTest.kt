/*
 * Checks the Restart action on a single artwork: the progress file is replaced by the grey copy,
 * the saved progress key is cleared, colouring reopens from the colour file, and the artwork stays
 * listed. It uses the helpers in MyArtworkTestSupport.
 */
package com.telnolor.puzzle.ui

import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.R
import com.telnolor.puzzle.TestPictures
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** ProgressFileCache fixes its folder on first use in a JVM, so restart has a class of its own. */
@RunWith(RobolectricTestRunner::class)
class MyArtworkRestartTest {

    @Test
    fun restartClearsProgressRestoresGreyCopyAndReopensColourFile() {
        // install also writes the grey copy that restart copies back over the progress file.
        val color = TestPictures.install("fish.svg")
        // A saved progress entry, so the test can see restart clear it.
        PolySharedPreference.putString("progressfish.svg", "{\"a\":true}")
        val activity = openMyArtwork("fish.svg")
        val progress = File(TestPictures.dir("progress"), "fish.svg")

        chooseInArtworkDialog(activity, 0, R.id.tv_restart)

        assertEquals(File(TestPictures.dir("gray"), "fish.svg").readText(), progress.readText())
        assertEquals("", PolySharedPreference.getString("progressfish.svg", "-"))
        // The colouring screen receives the colour file's path, not the progress file's.
        assertEquals(color.path, shadowOf(activity).nextStartedActivity.getStringExtra("file_path"))
        assertEquals(listOf("fish.svg"), shownArtworks(activity))
    }
}
