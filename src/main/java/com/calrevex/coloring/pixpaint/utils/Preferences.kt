/*
 * Wraps a SharedPreferences and its editor behind typed get and put methods that the preference
 * delegates call. The int, long and boolean getters return the default whenever the read throws,
 * such as a ClassCastException when the key holds another type; getString has no such guard. Each
 * put calls getEditor() twice, so an implementation must return the same editor on both calls for
 * the value to be saved. putInt saves with commit, which blocks until written, while the other
 * puts use apply.
 */
package com.calrevex.coloring.pixpaint.utils

import android.content.SharedPreferences

interface Preferences {

    fun getSharedPreferences(): SharedPreferences
    fun getEditor(): SharedPreferences.Editor

    fun getInt(key: String, defValue: Int): Int {
        var value = defValue
        try {
            value = getSharedPreferences().getInt(key, value)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return value
    }

    fun getLong(key: String, defValue: Long): Long {
        var value = defValue
        try {
            value = getSharedPreferences().getLong(key, value)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return value
    }

    fun getString(key: String, defValue: String): String {
        return getSharedPreferences().getString(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        var value = defValue
        try {
            value = getSharedPreferences().getBoolean(key, value)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return value
    }

    fun putInt(key: String, value: Int) {
        getEditor().putInt(key, value)
        getEditor().commit()
    }

    fun putLong(key: String, value: Long) {
        getEditor().putLong(key, value)
        getEditor().apply()
    }

    fun putString(key: String, value: String) {
        getEditor().putString(key, value)
        getEditor().apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        getEditor().putBoolean(key, value)
        getEditor().apply()
    }
}
