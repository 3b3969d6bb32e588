/*
 * Holds a public key string and a list of SubScriptionConfig entries, both required.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class IapConfig(var publicKey: String,
                     var subscription_sku_iaps: List<SubScriptionConfig>
) : Serializable
