package com.telnolor.puzzle

import com.telnolor.puzzle.model.PolygonSvgUtils
import java.io.File

/** A small picture in the app's SVG form, and the files the app keeps for it. */
object TestPictures {
    /** Two triangles filling a 40 x 40 square: "a" red, "b" blue. */
    const val SVG = """<?xml version="1.0" encoding="UTF-8"?>
<svg width="40px" height="40px" viewBox="0 0 40 40" version="1.1" xmlns="http://www.w3.org/2000/svg">
<title>t</title><defs/>
<g id="Page-1" stroke="none" stroke-width="1" fill="none" fill-rule="evenodd"><g id="t">
<polygon id="a" fill="#FF0000" points="0 0 40 0 40 40"/>
<polygon id="b" fill="#0000FF" points="0 0 40 40 0 40"/>
</g></g></svg>"""

    fun dir(name: String) = File(TelnolorApplication.appContext.filesDir, name)

    /** Writes the colour file of [name] and, as a finished download does, its grey copy. */
    fun install(name: String): File {
        val color = File(dir("color"), name).apply { parentFile!!.mkdirs(); writeText(SVG) }
        color.inputStream().use { PolygonSvgUtils.writeGrayscaleSvg(it, name) }
        return color
    }

    /** Runs the main looper until [done] holds or [timeoutMillis] pass. */
    fun runUntil(timeoutMillis: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) TestSupport.runFor(100)
    }
}
