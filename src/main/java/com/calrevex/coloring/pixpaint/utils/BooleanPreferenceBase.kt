/*
 * Reads a Boolean under a fixed key from a Preferences receiver as a property delegate, treating a
 * null default as false. getValue fires onReadValue, while subclass reads through
 * getValueInternal's default notify = true do not.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

open class BooleanPreferenceBase(val key: String, private val defaultValue: Boolean?,
                                 private val onReadValue: (Any, Boolean) -> Unit = { _, _ -> }) {

    operator fun getValue(thisRef: Preferences, property: KProperty<*>): Boolean {
        return getValueInternal(thisRef, property, false)
    }

    // onReadValue is invoked only when notify is false
    protected fun getValueInternal(thisRef: Preferences, property: KProperty<*>, notify: Boolean = true): Boolean {
        val value = thisRef.getBoolean(key, defaultValue ?: false)
        if (!notify) {
            onReadValue(thisRef, value)
        }
        return value
    }
}
