/*
 * Int counterpart of the Boolean setter: an unchanged value returns with no write or callback. A
 * change from 2 to 5 is stored and then reported as onWriteValue(thisRef, 2, 5).
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

class ObservableIntPreference(key: String, defaultValue: Int? = null,
                              onReadValue: (Any, Int) -> Unit = { _, _ -> }, private val onWriteValue: (Any, Int, Int) -> Unit = { _, _, _ -> })
    : IntPreferenceBase(key, defaultValue, onReadValue) {

    operator fun setValue(thisRef: Preferences, property: KProperty<*>, value: Int) {
        val oldValue = getValueInternal(thisRef, property)
        if (oldValue == value) {
            return
        }
        thisRef.putInt(key, value)
        onWriteValue(thisRef, oldValue, value)
    }
}
