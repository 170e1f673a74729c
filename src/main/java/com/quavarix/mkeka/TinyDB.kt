/*
 * Every TinyDB, made from any context, reads and writes the same default preferences file, so
 * values stored by one screen are seen by all the others and by tests that use the application
 * context.
 */
package com.quavarix.mkeka

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Small key/value store over the app's default SharedPreferences. Missing keys read as "",
 * 0, 0.0 or false. Doubles are kept as their text.
 */
class TinyDB(context: Context) {
    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun putString(key: String, value: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply()
    }

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Example: a stored "1500.0" reads as 1500.0, while text that does not parse, or a missing
     * key, reads as 0.0.
     */
    fun getDouble(key: String): Double = getString(key).toDoubleOrNull() ?: 0.0

    fun putDouble(key: String, value: Double) {
        putString(key, value.toString())
    }
}
