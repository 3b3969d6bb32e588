/*
 * Holds one picture entry as mutable Serializable fields, each with a default, so an entry can be
 * built with no arguments.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class DataPicture(
        var picId: String = "telnolor",
        var minVersion: String = "",
        var price: Int = 0,
        var isNew: Int = 0,
        var indexForNew: Int = 0,
        var isFixedForNew: Int = 0,
        var fileUrl: String = ""
) : Serializable
