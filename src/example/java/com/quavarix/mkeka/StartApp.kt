package com.quavarix.mkeka

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import com.quavarix.mkeka.backend.BackendStandIn
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: plays the host's part and no more. It starts the backend stand-in on a loopback
 * port and points the app at it, creates the manifest's content providers (Robolectric does
 * not), launches SplashActivity as Android's launcher would, and prints the screen it lands on
 * with its visible texts. Run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = BackendStandIn(File("stubs/backend/seed.json"), File("stubs/backend/images")).start()
        System.setProperty("mkeka.baseUrl", backend.baseUrl)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, next).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        println("Mkeka started: SplashActivity opened ${screen.simpleName} (backend stand-in at ${backend.baseUrl})")
        printTexts(activity.window.decorView)
        backend.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifEmpty { view.hint ?: "" }
            if (text.isNotBlank()) println("  [${view.javaClass.simpleName}] $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
