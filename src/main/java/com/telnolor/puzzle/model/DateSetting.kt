/*
 * Holds a day plus begin and ratio values; only day lacks a default.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class DateSetting(var day: Int,
                       var begin: Int = 0,
                       var ratio: Int = 100
) : Serializable
