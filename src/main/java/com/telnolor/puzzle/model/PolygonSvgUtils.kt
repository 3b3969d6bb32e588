/*
 * Reads polygon-based SVG files into PolygonPicture and Polygon objects, and writes SVG copies in
 * which the colours of the polygons are turned into light greys. readPolygonPicture and
 * writeGrayscaleSvg each walk one input stream with a pull parser, while saveProgressSvg builds a
 * document from a PolygonPicture in memory. Each writer serializes into a StringWriter first and
 * only then writes a file under the app's files directory, in a "gray" or "progress" folder.
 * toGrayscaleHex is the shared colour mapping, and getColorFilePath only builds a path under the
 * "color" folder. All three readers and writers catch every exception and return null instead.
 */
package com.telnolor.puzzle.model

import android.graphics.Color
import android.graphics.PointF
import android.util.Xml
import com.blankj.utilcode.util.FileUtils
import com.telnolor.puzzle.TelnolorApplication
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.InputStream
import java.io.StringWriter
import org.xmlpull.v1.XmlPullParser

/**
 * 类说明:   解析SVG文件 提取并生成Polygon及PolygonPicture类对象
 */
object PolygonSvgUtils {
    /**
     * 读取SVG图片信息
     * @param inputStream 输入文件流
     * @param fileName 文件名，用作图片id
     * @return PolygonPicture
     */
    fun readPolygonPicture(inputStream: InputStream, fileName: String): PolygonPicture? {
        // Any parse failure ends here with null, not a partial picture: a missing "points"
        // attribute, a non-numeric coordinate, or an odd number of coordinates (points[i + 1] then
        // goes out of range).
        try {
            val parser = Xml.newPullParser()
            parser.setInput(inputStream, "utf-8")
            var event = parser.eventType
            // The file name becomes the picture id, so re-reading the same file gives the same id.
            val polygonPicture = PolygonPicture()
            polygonPicture.pictureId = fileName

            // 实际图像的最小/最大值，用于实际宽高
            var pictureActualMinX = Float.MAX_VALUE
            var pictureActualMinY = Float.MAX_VALUE
            var pictureActualMaxX = Float.MIN_VALUE
            var pictureActualMaxY = Float.MIN_VALUE
            // Only polygon start tags are used; every other element, including svg, g and their
            // attributes, is stepped over.
            while (event != XmlPullParser.END_DOCUMENT) {
                if (parser.name == "polygon" && event == XmlPullParser.START_TAG) {
                    val polygonId = parser.getAttributeValue(null, "id")
                    val polygonColor = parser.getAttributeValue(null, "fill")
                    val polygonPoints = parser.getAttributeValue(null, "points")

                    // Coordinates must be separated by single spaces as flat "x y x y" pairs;
                    // saveProgressSvg writes them in that form, so its output can be read back
                    // here.
                    val points = polygonPoints.split(" ")
                    val ps: MutableList<PointF> = ArrayList()
                    // polygon的最小/最大值及中心点
                    var polygonMinX = Float.MAX_VALUE
                    var polygonMinY = Float.MAX_VALUE
                    var polygonMaxX = Float.MIN_VALUE
                    var polygonMaxY = Float.MIN_VALUE
                    val center = PointF()
                    // Step 2 reads one point per pair. For "0 0 10 0 10 20" this gives three
                    // points, a minimum of (0,0) and a maximum of (10,20).
                    for (i in points.indices step 2) {
                        val p = PointF()
                        p.x = points[i].toFloat()
                        p.y = points[i + 1].toFloat()
                        ps.add(p)

                        // 修正polygon边缘极值
                        if (p.x < polygonMinX) polygonMinX = p.x
                        if (p.y < polygonMinY) polygonMinY = p.y
                        if (p.x > polygonMaxX) polygonMaxX = p.x
                        if (p.y > polygonMaxY) polygonMaxY = p.y

                    }
                    // 修正图片边缘极值
                    if (polygonMinX < pictureActualMinX) pictureActualMinX = polygonMinX
                    if (polygonMinY < pictureActualMinY) pictureActualMinY = polygonMinY
                    if (polygonMaxX > pictureActualMaxX) pictureActualMaxX = polygonMaxX
                    if (polygonMaxY > pictureActualMaxY) pictureActualMaxY = polygonMaxY

                    // 更新图片宽高
                    polygonPicture.width = pictureActualMaxX - pictureActualMinX
                    polygonPicture.height = pictureActualMaxY - pictureActualMinY

                    val polygonWidth = polygonMaxX - polygonMinX
                    // The centre is the middle of the bounding box, not the centroid of the
                    // points. For the example above it is (10/2 + 0, 20/2 + 0) = (5, 10).
                    center.x = polygonWidth / 2 + polygonMinX
                    val polygonHeight = polygonMaxY - polygonMinY
                    center.y = polygonHeight / 2 + polygonMinY

                    val polygon = Polygon(
                        polygonId,
                        polygonColor,
                        ps,
                        center,
                        PointF(polygonMinX, polygonMinY),
                        PointF(polygonMaxX, polygonMaxY),
                        polygonWidth,
                        polygonHeight
                    )
                    polygonPicture.polygons.add(polygon)
                }
                event = parser.next()
            }
            return polygonPicture
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * 写出svg灰度文件并返回文件绝对路径
     * @param inputStream 输入文件流
     * @param fileName 目标文件名
     * @return 目标文件路径
     */
    fun writeGrayscaleSvg(inputStream: InputStream, fileName: String): String? {
        // Copies a known set of SVG elements from the input and greys each polygon fill; elements
        // and attributes not handled below are dropped.
        try {

            val parser = Xml.newPullParser()
            parser.setInput(inputStream, "utf-8")
            val serializer = Xml.newSerializer()
            val writer = StringWriter()
            serializer.setOutput(writer)
            serializer.startDocument("utf-8", true)
            var event = parser.eventType
            // Tells the outer g, which carries the stroke and fill style attributes, apart from
            // the nested ones, which keep only their id.
            var first = true
            while (event != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                // The svg start tag is opened but closed only after the loop, so the elements that
                // follow nest inside it.
                if (name == "svg" && event == XmlPullParser.START_TAG) {
                    serializer.startTag(null, "svg")
                    val width = parser.getAttributeValue(null,"width")
                    val height = parser.getAttributeValue(null,"height")
                    val viewBox = parser.getAttributeValue(null,"viewBox")
                    val version = parser.getAttributeValue(null,"version")
                    // The namespace values are fixed here rather than copied from the input.
                    val xmlns = "http://www.w3.org/2000/svg"
                    val xmlnsxlink = "http://www.w3.org/1999/xlink"
                    serializer.attribute(null, "width", width)
                    serializer.attribute(null, "height", height)
                    serializer.attribute(null, "viewBox", viewBox)
                    serializer.attribute(null, "version", version)
                    serializer.attribute(null, "xmlns", xmlns)
                    serializer.attribute(null, "xmlns:xlink", xmlnsxlink)
                }
                if (name == "title" && event == XmlPullParser.START_TAG) {
                    serializer.startTag(null, "title")
                    // nextText moves the parser to the title end tag, so the following next() call
                    // continues after the title.
                    val title = parser.nextText()
                    serializer.text(title)
                    serializer.endTag(null, "title")
                }
                if (name == "dsc" && event == XmlPullParser.START_TAG) {
                    val dsc = parser.text
                    serializer.startTag(null, "dsc")
                    serializer.text(dsc)
                    serializer.endTag(null, "dsc")
                }
                // defs is written empty; its children are not copied.
                if (name == "defs" && event == XmlPullParser.START_TAG) {
                    serializer.startTag(null, "defs")
                    serializer.endTag(null, "defs")
                }
                if (name == "g" && event == XmlPullParser.START_TAG) {
                    if (first) {
                        first = false
                        val gId = parser.getAttributeValue(null, "id")
                        val gStroke = parser.getAttributeValue(null, "stroke")
                        val gStrokeWidth = parser.getAttributeValue(null, "stroke-width")
                        val gFill = parser.getAttributeValue(null, "fill")
                        val gFillRule = parser.getAttributeValue(null, "fill-rule")
                        serializer.startTag(null, "g")
                        serializer.attribute(null, "id", gId)
                        serializer.attribute(null, "stroke", gStroke)
                        serializer.attribute(null, "stroke-width", gStrokeWidth)
                        serializer.attribute(null, "fill", gFill)
                        serializer.attribute(null, "fill-rule", gFillRule)
                    } else {
                        serializer.startTag(null, "g")
                        serializer.attribute(null, "id", parser.getAttributeValue(null, "id"))
                    }

                }

                if (name == "polygon" && event == XmlPullParser.START_TAG) {
                    val polygonId = parser.getAttributeValue(null, "id")
                    val polygonColor = parser.getAttributeValue(null, "fill")
                    val polygonPoints = parser.getAttributeValue(null, "points")
                    serializer.startTag(null, "polygon")
                    serializer.attribute(null, "id", polygonId)
                    // Only the fill changes; id and points are copied unchanged, so the grey file
                    // lines up shape for shape with the coloured one.
                    serializer.attribute(null, "fill", toGrayscaleHex(polygonColor))
                    serializer.attribute(null, "points", polygonPoints)
                    serializer.endTag(null, "polygon")
                }

                event = parser.next()
            }
            // 结束内外两层g
            serializer.endTag(null, "g")
            serializer.endTag(null, "g")
            serializer.endTag(null, "svg")
            serializer.endDocument()

            val path =
                TelnolorApplication.appContext.filesDir.path +
                        File.separator +
                        "gray" + File.separator + fileName

            // The path is built from filesDir plus "gray"; the helper is asked to create the
            // folders and file if missing, and a false result ends with null before anything is
            // written.
            var isExist = FileUtils.createOrExistsFile(path)
            if (!isExist) return null

            val file = File(path)
            // The whole document is built in memory first, so a parse error above leaves no
            // half-written file.
            FileOutputStream(file).use { fileOutputStream ->
                fileOutputStream.write(writer.toString().toByteArray())
            }
            return file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }


    /**
     * 保存拼装中的SVG文件并返回文件绝对路径
     * @param polygonPicture 拼装平面图
     * @param fileName 目标文件名
     * @return 目标文件路径
     */
    fun saveProgressSvg(polygonPicture: PolygonPicture, fileName: String): String? {
        // Rebuilds a full SVG from the model with fixed header values, so the saved file depends
        // only on polygonPicture and not on the original source.
        try {
            val serializer = Xml.newSerializer()
            val writer = StringWriter()
            serializer.setOutput(writer)
            serializer.startDocument("utf-8", true)
            serializer.startTag(null, "svg")
            // Width and height come from the picture bounds computed in readPolygonPicture.
            serializer.attribute(null, "width", "${polygonPicture.width}px")
            serializer.attribute(null, "height", "${polygonPicture.height}px")
            serializer.attribute(null, "viewBox", "0 0 ${polygonPicture.width} ${polygonPicture.height}")
            serializer.attribute(null, "version", "1.1")
            serializer.attribute(null, "xmlns", "http://www.w3.org/2000/svg")
            serializer.attribute(null, "xmlns:xlink", "http://www.w3.org/1999/xlink")
            serializer.startTag(null, "title")
            serializer.text("Untitled")
            serializer.endTag(null, "title")
            serializer.startTag(null, "desc")
            serializer.text("Created with Sketch.")
            serializer.endTag(null, "desc")
            serializer.startTag(null, "defs")
            serializer.endTag(null, "defs")
            serializer.startTag(null, "g")
            serializer.attribute(null, "id", "Page-1")
            serializer.attribute(null, "stroke", "none")
            serializer.attribute(null, "stroke-width", "1")
            serializer.attribute(null, "fill", "none")
            serializer.attribute(null, "fill-rule", "evenodd")
            serializer.startTag(null, "g")
            serializer.attribute(null, "id", "Untitled")
            // Polygons are written in list order, which is also their drawing order in SVG.
            for (polygon in polygonPicture.polygons) {
                serializer.startTag(null, "polygon")
                serializer.attribute(null, "id", polygon.id)
                // Filled pieces keep their original colour and the others get the same grey as in
                // writeGrayscaleSvg, so the saved file shows the current progress.
                serializer.attribute(null, "fill",
                    if (polygon.isFilled) polygon.fillColor else toGrayscaleHex(polygon.fillColor))
                val points = StringBuilder()
                for (f in polygon.points) {
                    // Each point adds "x y " with a trailing space; trim below removes the final
                    // one, leaving the single-space format that readPolygonPicture splits on.
                    points.append("${f.x} ${f.y} ")
                }
                serializer.attribute(null, "points", points.toString().trim())
                serializer.endTag(null, "polygon")
            }
            serializer.endTag(null, "g")
            serializer.endTag(null, "g")
            serializer.endTag(null, "svg")
            serializer.endDocument()

            val path =
                TelnolorApplication.appContext.filesDir.path +
                        File.separator +
                        "progress" + File.separator + fileName

            // Same folder creation and null return as in writeGrayscaleSvg, under "progress"
            // instead of "gray".
            var isExist = FileUtils.createOrExistsFile(path)
            if (!isExist) return null

            val file = File(path)
            FileWriter(file).use { fileWriter -> fileWriter.write(writer.toString()) }
            return file.absolutePath
        } catch (e: Exception) {
            return null
        }
    }


    /**
     * 获取彩图路径
     * @param fileName 彩图名称
     * @return 彩图路径
     */
    fun getColorFilePath(fileName: String?) : String {
        return TelnolorApplication.appContext.filesDir.toString() +
                File.separator + "color" + File.separator + fileName
    }


    /**
     * hex转hex灰度
     */
    fun toGrayscaleHex(color: String): String {
        // parseColor throws on strings it cannot read; the callers in this object catch that and
        // return null.
        val intColor = Color.parseColor(color)
        // Grey level is the plain average of the three channels.
        val gray = ((Color.red(intColor) + Color.green(intColor) + Color.blue(intColor))/3f)
        val alpha = 0.3f
        // Mixes 30% toward white: pure red gives an average of 85, then 85 + 170 * 0.3 = 136
        // (0x88). Black gives 76, so no result is darker than 0x4C.
        val grayColor = (gray + (255f - gray) * alpha).toInt()
        val grayscaleColor = Color.argb(255, grayColor, grayColor, grayColor)
        // Masking drops the alpha byte. 136 becomes 0x888888 and is printed as "#888888"; since
        // every value is at least 0x4C4C4C, the output always has six hex digits even though the
        // minimum width is four.
        return String.format("#%04X", (0xFFFFFF and grayscaleColor))
    }

}
