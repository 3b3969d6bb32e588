/*
 * Describes one subscription offer: id, price text and months.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class SubScriptionConfig(
    var offer_id: String,
    var price: String,
    var month: Float
):Serializable
