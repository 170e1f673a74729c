/*
 * Sets up process-wide state when the app starts: a static handle to the application, a shared
 * Volley queue built lazily, emoji and Audience Network setup, and a locale wrapper that defaults
 * to English. The locale delegate is wired into attachBaseContext, configuration changes and
 * getApplicationContext, so contexts handed out by the app carry the chosen language.
 */
package com.quavarix.mkeka

import android.content.Context
import android.content.res.Configuration
import androidx.multidex.MultiDexApplication
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.akexorcist.localizationactivity.core.LocalizationApplicationDelegate
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider
import java.util.Locale

class AppClass : MultiDexApplication() {

    companion object {
        /**
         * Assigned in the constructor, so context and requestQueue work as soon as the Application
         * object exists; reading them before that throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: AppClass
        val context: Context
            get() = instance

        /**
         * One Volley queue for the whole app, so screens and services start no dispatcher threads
         * of their own.
         */
        val requestQueue: RequestQueue
            get() = instance.queue
    }

    /**
     * Built on the first read of requestQueue rather than at startup.
     */
    private val queue by lazy { Volley.newRequestQueue(this) }

    init {
        instance = this
    }

    private val localizationDelegate = LocalizationApplicationDelegate()

    override fun onCreate() {
        super.onCreate();
        // Installed in Application.onCreate so the provider is in place before any activity
        // inflates emoji views.
        EmojiManager.install(GoogleEmojiProvider())
        AudienceNetworkAds.initialize(this);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
    }



    override fun attachBaseContext(base: Context) {
        // English is registered as the default before the base context is wrapped, so the wrapper
        // can apply it from the first launch.
        localizationDelegate.setDefaultLanguage(base, Locale.ENGLISH)
        super.attachBaseContext(localizationDelegate.attachBaseContext(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Passes the change on so the delegate can reapply the chosen locale after the system
        // alters the configuration.
        localizationDelegate.onConfigurationChanged(this)
    }

    override fun getApplicationContext(): Context {
        // Returns the locale-wrapped context, so code that asks for the application context sees
        // the same language as activities.
        return localizationDelegate.getApplicationContext(super.getApplicationContext());

    }
}
