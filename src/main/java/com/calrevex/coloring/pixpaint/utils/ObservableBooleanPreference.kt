/*
 * Adds a setter to the read-only Boolean delegate. It reads the stored value without firing
 * onReadValue and returns early when the value is unchanged; otherwise it stores the new value and
 * calls onWriteValue with the old and new values.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

class ObservableBooleanPreference(key: String, defaultValue: Boolean? = null,
                                  onReadValue: (Any, Boolean) -> Unit = { _, _ -> }, private val onWriteValue: (Any, Boolean, Boolean) -> Unit = { _, _, _ -> })
    : BooleanPreferenceBase(key, defaultValue, onReadValue) {

    operator fun setValue(thisRef: Preferences, property: KProperty<*>, value: Boolean) {
        val oldValue = getValueInternal(thisRef, property)
        if (oldValue == value) {
            return
        }
        thisRef.putBoolean(key, value)
        onWriteValue(thisRef, oldValue, value)
    }
}
