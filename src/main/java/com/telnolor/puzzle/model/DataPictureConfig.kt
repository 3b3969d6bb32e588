/*
 * Pairs a category string with a mutable list of DataPicture entries.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class DataPictureConfig(
        var category: String = "",
        var resource: MutableList<DataPicture>
) : Serializable
