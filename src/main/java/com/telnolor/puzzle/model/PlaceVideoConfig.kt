/*
 * Holds a type, an Int enabled value defaulting to 1, a nullable waitingTime defaulting to 60, and
 * a list of DateSetting entries.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class PlaceVideoConfig(var type: String,
                            var enabled: Int = 1,
                            var waitingTime: Int? = 60,
                            var timing: List<DateSetting>
) : Serializable
