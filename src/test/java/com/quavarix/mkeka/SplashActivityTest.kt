/*
 * Launches the splash screen twice under Robolectric: with no user signed in it must start the
 * login screen and finish itself, and after loggedInAs(1) it must start the main screen.
 */
package com.quavarix.mkeka

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashActivityTest : AppTest() {
    @Test
    fun logged_out_user_lands_on_login_and_logged_in_user_on_main() {
        val first = launch(SplashActivity::class.java)
        assertEquals(LoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)

        // Called between the two launches, so the first launch runs signed out.
        loggedInAs(1)
        val second = launch(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }
}
