/*
 * Stand-in for the localization library's application delegate, which no registry here serves:
 * keeps a default language (set once, then kept in preferences) and wraps contexts in it.
 */
package com.akexorcist.localizationactivity.core

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

class LocalizationApplicationDelegate {

    fun setDefaultLanguage(context: Context, locale: Locale) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (!preferences.contains(KEY_LANGUAGE)) {
            preferences.edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply()
        }
    }

    fun attachBaseContext(context: Context): Context = wrap(context)

    fun getApplicationContext(applicationContext: Context): Context = wrap(applicationContext)

    fun onConfigurationChanged(context: Context) {
        val locale = languageOf(context)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }

    private fun wrap(context: Context): Context {
        val locale = languageOf(context)
        if (context.resources.configuration.locales[0] == locale) return context
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    private fun languageOf(context: Context): Locale {
        val tag = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
        return if (tag == null) Locale.getDefault() else Locale.forLanguageTag(tag)
    }

    private companion object {
        const val PREFERENCES = "localization"
        const val KEY_LANGUAGE = "language"
    }
}
