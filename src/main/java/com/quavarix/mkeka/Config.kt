/*
 * Holds app-wide constants: the backend base URL, read from the mkeka.baseUrl system property when
 * set, and Audience Network placement ids.
 */
package com.quavarix.mkeka

class Config {
    companion object {
        val baseUrl = System.getProperty("mkeka.baseUrl") ?: "http://app-backend.example/"
        const val facebookBannerId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID"
        const val facebookNativeBannerAd = "YOUR_FACEBOOK_NATIVE_BANNER_PLACEMENT_ID"
        const val facebookInterstitialId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID"
        const val facebookNativeId = "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID"
    }
}
