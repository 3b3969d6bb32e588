/*
 * Adds a setter to LongPreference that reads the stored value without firing onReadValue, writes
 * only when the value changes, and then reports the old and new values to onWriteValue.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

/**
 * Long preference delegate that notifies on changed writes
 */
class ObservableLongPreference(
        key: String,
        defaultValue: Long? = null,
        onReadValue: LongPreferenceEvent = { _, _ -> },
        private val onWriteValue: LongWritePreferenceEvent = { _, _, _ -> }
) : LongPreference(key, defaultValue, onReadValue) {

    operator fun setValue(thisRef: Preferences, property: KProperty<*>, value: Long) {
        val oldValue = internalGetValue(thisRef, property)

        // With 5 stored, writing 5 returns here with no write or callback; writing 7 stores 7 and
        // calls onWriteValue(thisRef, 5, 7).
        if (oldValue == value)
            return

        thisRef.putLong(key, value)
        onWriteValue.invoke(thisRef, oldValue, value)
    }
}

typealias LongWritePreferenceEvent = (instance: Any, oldValue: Long, newValue: Long) -> Unit
