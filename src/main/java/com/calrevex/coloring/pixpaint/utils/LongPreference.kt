/*
 * Delegates a Long property to a Preferences key, falling back to defaultValue or 0 when no
 * default is given; getValue fires onReadValue, while internalGetValue, which subclass setters
 * call, skips that callback unless told otherwise.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

/**
 * Preference delegate class save/get long value
 */
open class LongPreference(
        val key: String,
        private val defaultValue: Long? = null,
        private val onReadValue: LongPreferenceEvent = { _, _ -> }
) {

    operator fun getValue(thisRef: Preferences, property: KProperty<*>) = internalGetValue(thisRef, property, false)

    protected fun internalGetValue(thisRef: Preferences, property: KProperty<*>, ignoreCallback: Boolean = true): Long {
        val value = thisRef.getLong(key, defaultValue ?: 0)
        if (!ignoreCallback)
            onReadValue.invoke(thisRef, value)
        return value
    }

}

typealias LongPreferenceEvent = (instance: Any, value: Long) -> Unit
