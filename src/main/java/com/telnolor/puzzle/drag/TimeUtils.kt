package com.telnolor.puzzle.drag

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object TimeUtils {
    private const val PATTERN = "yyyy-MM-dd HH:mm:ss"

    // now, in the form isToday reads back
    fun getTime(): String = SimpleDateFormat(PATTERN).format(Date())

    // false for a time on another day and for anything not in PATTERN's form, such as ""
    fun isToday(time: String): Boolean {
        val date = try {
            SimpleDateFormat(PATTERN).parse(time)
        } catch (e: ParseException) {
            return false
        }
        val then = Calendar.getInstance().apply { this.time = date }
        val now = Calendar.getInstance()
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    }
}
