/*
 * Reads the saved link from TinyDB when the screen is created and hands it straight to the
 * layout's WebView.
 */
package com.quavarix.mkeka

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the club link that ClubLinksActivity saved under "linkUrl".
 */
class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        findViewById<WebView>(R.id.webView).loadUrl(TinyDB(this).getString("linkUrl"))
    }
}
