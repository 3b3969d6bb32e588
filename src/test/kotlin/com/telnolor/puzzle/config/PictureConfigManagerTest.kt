/*
 * Tests how PictureConfigManager turns picture JSON into categories, including a "new" category
 * placed in front of the parsed ones. Install time is set relative to now so the app falls just
 * inside or just past its first day, which decides the pictures the new category takes.
 * parsePictureConfigs fills the state that getPictureConfigs reads, so every read follows a parse.
 */
package com.telnolor.puzzle.config

import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.model.DataPictureConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PictureConfigManagerTest {
    /**
     * One picture entry; isNew, isFixedForNew and indexForNew decide whether and where the picture
     * appears in the new category.
     */
    private fun pic(id: String, isNew: Int, fixed: Int, index: Int) =
        """{"picId":"$id","isNew":$isNew,"isFixedForNew":$fixed,"indexForNew":$index,"fileUrl":"http://x/$id.svg"}"""

    private val json = """[{"category":"animals","resource":[${pic("fish", 0, 1, 3)},${pic("cat", 1, 0, 2)}]},
        {"category":"places","resource":[${pic("house", 1, 1, 1)},${pic("tree", 1, 0, 5)},${pic("sea", 0, 0, 0)}]}]"""

    /**
     * Renders each category as name:picId,picId so whole lists compare in one assertion.
     */
    private fun shown(configs: List<DataPictureConfig>) = configs.map { c -> c.category + ":" + c.resource.joinToString(",") { it.picId } }

    @Test
    fun newCategoryHoldsFixedPicturesOnTheFirstDayAndNewOnesLaterInIndexOrder() {
        // Installed one minute short of a day ago, so still the first day: new holds the fixed
        // pictures in index order, house (1) before fish (3).
        PolySharedPreference.installedTime = System.currentTimeMillis() - PolySharedPreference.getDayMillis() + 60_000
        assertTrue(PictureConfigManager.parsePictureConfigs(json))
        assertEquals(listOf("new:house,fish", "animals:fish,cat", "places:house,tree,sea"),
            shown(PictureConfigManager.getPictureConfigs()))

        // One minute past a day: new holds the isNew pictures in index order, house 1, cat 2 and
        // tree 5, and fish, which is only fixed, drops out.
        PolySharedPreference.installedTime = System.currentTimeMillis() - PolySharedPreference.getDayMillis() - 60_000
        PictureConfigManager.parsePictureConfigs(json)
        assertEquals("new:house,cat,tree", shown(PictureConfigManager.getPictureConfigs()).first())
    }

    @Test
    fun storedConfigIsReadElseBadJsonFallsBackToTheBundledPictures() {
        PolySharedPreference.picturesConfig = json
        // A null argument makes the parser read the stored picturesConfig.
        PictureConfigManager.parsePictureConfigs(null)
        assertEquals(listOf("new", "animals", "places"), PictureConfigManager.getPictureConfigs().map { it.category })

        // Truncated JSON returns false, and the bundled picture set is loaded in its place.
        assertFalse(PictureConfigManager.parsePictureConfigs("[{\"category\":"))
        assertEquals(listOf("new:fish,house", "animals:fish,butterfly", "nature:pine_tree,mountains", "places:house"),
            shown(PictureConfigManager.getPictureConfigs()))
    }
}
