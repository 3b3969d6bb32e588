/*
 * Groups the polygons of one picture with its id and size.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class PolygonPicture(
    var pictureId: String = "",
    var width: Float = 1.0f,
    var height: Float = 1.0f,
    var polygons: ArrayList<Polygon> = ArrayList()
):Serializable
