/*
 * Pairs a placement id with its type string and limitTime, and is Serializable so VideoConfig's
 * lists can be serialized with it.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class VideoPlacementId (
    var type:String,
    var pid : String,
    var limitTime: Int
):Serializable
