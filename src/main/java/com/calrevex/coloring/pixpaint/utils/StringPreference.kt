/*
 * Delegates a String property to a Preferences key, falling back to defaultValue or an empty
 * string when no default is given; getValue fires onReadValue, while internalGetValue, which
 * subclass setters call, skips that callback unless told otherwise.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

/**
 * Preference delegate class save/get string value
 */
open class StringPreference(
    val key: String,
    private val defaultValue: String? = null,
    private val onReadValue: StringPreferenceEvent = { _, _ -> }
) {

    operator fun getValue(thisRef: Preferences, property: KProperty<*>) =
        internalGetValue(thisRef, property, false)

    protected fun internalGetValue(
        thisRef: Preferences,
        property: KProperty<*>,
        ignoreCallback: Boolean = true
    ): String {
        val value = thisRef.getString(key, defaultValue ?: "")
        if (!ignoreCallback)
            onReadValue.invoke(thisRef, value)
        return value
    }

}

typealias StringPreferenceEvent = (instance: Any, value: String) -> Unit
