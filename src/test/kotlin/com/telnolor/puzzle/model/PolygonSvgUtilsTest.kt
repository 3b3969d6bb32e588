/*
 * Tests the SVG polygon reader and writer in PolygonSvgUtils using the shared TestPictures SVG.
 * readPolygonPicture parses polygons with their points and derived bounds. toGrayscaleHex maps a
 * fill to its grey, and saveProgressSvg writes a picture back out, keeping filled polygons in
 * colour. Each written file is read back with the same parser so shapes and fills can be compared.
 */
package com.telnolor.puzzle.model

import com.telnolor.puzzle.TestPictures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PolygonSvgUtilsTest {
    /**
     * Parses a file; the !! fails the test if the parser returns null.
     */
    private fun read(file: File) = file.inputStream().use { PolygonSvgUtils.readPolygonPicture(it, file.name)!! }

    private fun fills(picture: PolygonPicture) = picture.polygons.map { it.fillColor }

    @Test
    fun readsPointsAndBoundsOfEachPolygon() {
        // Swaps polygon b's points for the rectangle from 10,20 to 30,50.
        val svg = TestPictures.SVG.replace("0 0 40 40 0 40", "10 20 30 20 30 50 10 50")
        val picture = PolygonSvgUtils.readPolygonPicture(svg.byteInputStream(), "p.svg")!!
        assertEquals(listOf("a", "b"), picture.polygons.map { it.id })
        val b = picture.polygons[1]
        assertEquals("#0000FF", b.fillColor)
        assertEquals(listOf(10f, 20f, 30f, 20f, 30f, 50f, 10f, 50f), b.points.flatMap { listOf(it.x, it.y) })
        // Bounds come from the points' minima and maxima: left top 10,20, right bottom 30,50,
        // width 20, height 30, and the centre at their midpoint, 20,35.
        assertEquals(listOf(10f, 20f, 30f, 50f, 20f, 30f, 20f, 35f),
            listOf(b.leftTopPoint.x, b.leftTopPoint.y, b.rightBottomPoint.x, b.rightBottomPoint.y, b.width, b.height,
                b.centerPosition.x, b.centerPosition.y))
        // Only the points changed, yet the height is now 50, so the picture size follows the
        // polygons' extent.
        assertEquals(40f to 50f, picture.width to picture.height)

        // Dropping one coordinate leaves an odd count, and the reader returns null for the whole
        // picture.
        assertNull(PolygonSvgUtils.readPolygonPicture(svg.replace("30 50 10 50", "30 50 10").byteInputStream(), "p.svg"))
    }

    @Test
    fun greyCopyKeepsShapesWithLightenedGreyFills() {
        // Worked greys: red becomes #888888, black #4C4C4C, white stays white, and mid grey
        // #808080 lightens to #A6A6A6.
        assertEquals(listOf("#888888", "#4C4C4C", "#FFFFFF", "#A6A6A6"),
            listOf("#FF0000", "#000000", "#FFFFFF", "#808080").map { PolygonSvgUtils.toGrayscaleHex(it) })

        // install writes the colour file and, as the next read shows, a grey copy in the gray
        // folder.
        val color = TestPictures.install("t.svg")
        val grey = read(File(TestPictures.dir("gray"), "t.svg"))
        assertEquals(listOf("#888888", "#888888"), fills(grey))
        assertEquals(read(color).polygons.map { it.points }, grey.polygons.map { it.points })
    }

    @Test
    fun progressSvgKeepsFilledColoursAndGreysTheRest() {
        val picture = read(TestPictures.install("t.svg"))
        // Marks polygon a as coloured, so the saved progress keeps its red while b is greyed.
        picture.polygons[0].isFilled = true
        val path = PolygonSvgUtils.saveProgressSvg(picture, "t.svg")
        assertEquals(File(TestPictures.dir("progress"), "t.svg").absolutePath, path)

        val saved = read(File(path!!))
        assertEquals(listOf("#FF0000", "#888888"), fills(saved))
        assertEquals(picture.polygons.map { it.points }, saved.polygons.map { it.points })
        assertEquals(40f to 40f, saved.width to saved.height)
    }
}
