/*
 * Adds a setter to StringPreference that reads the stored value without firing onReadValue, writes
 * only when the value changes, and then reports the old and new values to onWriteValue.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

/**
 * String preference delegate that notifies on changed writes
 */
class ObservableStringPreference(
    key: String,
    defaultValue: String? = null,
    onReadValue: StringPreferenceEvent = { _, _ -> },
    private val onWriteValue: StringWritePreferenceEvent = { _, _, _ -> }
) : StringPreference(key, defaultValue, onReadValue) {

    operator fun setValue(thisRef: Preferences, property: KProperty<*>, value: String) {
        val oldValue = internalGetValue(thisRef, property)

        // With "a" stored, writing "a" returns here with no write or callback; writing "b" stores
        // it and calls onWriteValue(thisRef, "a", "b").
        if (oldValue == value)
            return

        thisRef.putString(key, value)
        onWriteValue.invoke(thisRef, oldValue, value)
    }
}

typealias StringWritePreferenceEvent = (instance: Any, oldValue: String, newValue: String) -> Unit
