/*
 * Reads an Int under a fixed key from a Preferences receiver as a property delegate, treating a
 * null default as 0. getValue fires onReadValue, while subclass reads through getValueInternal's
 * default notify = true do not.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

open class IntPreferenceBase(val key: String, private val defaultValue: Int?,
                             private val onReadValue: (Any, Int) -> Unit = { _, _ -> }) {

    operator fun getValue(thisRef: Preferences, property: KProperty<*>): Int {
        return getValueInternal(thisRef, property, false)
    }

    // onReadValue is invoked only when notify is false
    protected fun getValueInternal(thisRef: Preferences, property: KProperty<*>, notify: Boolean = true): Int {
        val value = thisRef.getInt(key, defaultValue ?: 0)
        if (!notify) {
            onReadValue(thisRef, value)
        }
        return value
    }
}
