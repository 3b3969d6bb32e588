/*
 * Tests the preference delegates in two ways. Through PolySharedPreference, it checks that
 * defaults read correctly and that writes reach the "telnolor" file under their keys. Through a
 * local Store, it checks that the read callback runs on every read and the write callback runs
 * only when a value changes.
 */
package com.calrevex.coloring.pixpaint.utils

import android.content.Context
import android.content.SharedPreferences
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.TelnolorApplication
import com.telnolor.puzzle.isVip2
import com.telnolor.puzzle.maxAdInterval
import com.telnolor.puzzle.minAdInterval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceDelegatesTest {

    @Test
    fun appPreferencesStartAtTheirDefaultsAndPersistWrites() {
        val p = PolySharedPreference
        // The empty appConfig reads as "" even though it has no default.
        assertEquals(listOf(true, true, false, 15, 200, "0", ""),
            listOf(p.showGuide, p.showHint, p.isVip(), p.minAdInterval, p.maxAdInterval, p.lastTime, p.appConfig))
        p.setVip(true)
        p.minAdInterval = 30
        p.appendToList("fish")
        // The second append of the same id must not add it again.
        p.appendToList("fish")
        // Reads the file directly, without the delegates, to see what was stored.
        val stored = TelnolorApplication.appContext.getSharedPreferences("telnolor", Context.MODE_PRIVATE)
        assertTrue(stored.getBoolean("isVip", false))
        assertEquals(30, stored.getInt("minAdInterval", 0))
        assertEquals("[\"fish\"]", stored.getString("unlockedPictures", ""))
        assertTrue(p.containsItem("fish"))
        assertFalse(p.containsItem("cat"))
    }

    private val events = mutableListOf<String>()

    /**
     * Its own file and single editor keep these writes apart from the app's preferences, and its
     * callbacks record into events.
     */
    private inner class Store : Preferences {
        private val preferences = TelnolorApplication.appContext.getSharedPreferences("store", Context.MODE_PRIVATE)
        private val editor = preferences.edit()
        override fun getSharedPreferences(): SharedPreferences = preferences
        override fun getEditor(): SharedPreferences.Editor = editor

        private fun read(value: Any) { events += "read $value" }
        private fun write(old: Any, new: Any) { events += "write $old>$new" }
        // The read callback receives the value that was read; the write callback receives the old
        // and new values.
        var text by ObservableStringPreference("text", null, { _, v -> read(v) }, { _, o, n -> write(o, n) })
        var number by ObservableIntPreference("number", 7, { _, v -> read(v) }, { _, o, n -> write(o, n) })
        var flag by ObservableBooleanPreference("flag", null, { _, v -> read(v) }, { _, o, n -> write(o, n) })
        var time by ObservableLongPreference("time", null, { _, v -> read(v) }, { _, o, n -> write(o, n) })
    }

    @Test
    fun readsReportEveryReadAndWritesReportOnlyRealChanges() {
        val store = Store()
        // With no default, a String reads "", a Boolean false and a Long 0; number reads its
        // default of 7.
        assertEquals(listOf<Any>("", 7, false, 0L), listOf(store.text, store.number, store.flag, store.time))
        assertEquals(listOf("read ", "read 7", "read false", "read 0"), events)

        events.clear()
        store.text = "a"; store.text = "a"
        // Writing 7 over the default 7 is no change, so only 7>8 is reported; the same holds for
        // the repeated "a", the repeated true and time's 0.
        store.number = 7; store.number = 8
        store.flag = true; store.flag = true
        store.time = 0L; store.time = 5L
        assertEquals(listOf("write >a", "write 7>8", "write false>true", "write 0>5"), events)
        assertEquals(listOf<Any>("a", 8, true, 5L), listOf(store.text, store.number, store.flag, store.time))
    }
}
