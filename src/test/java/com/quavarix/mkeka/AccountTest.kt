/*
 * Drives the account screens against the local backend: it types into fields, clicks buttons, then
 * waits for Volley replies to land before checking TinyDB, the backend's stored users and which
 * screen starts next. Broken replies are planted in backend.brokenReplies for a given endpoint to
 * reach each screen's failure path.
 */
package com.quavarix.mkeka

import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    /**
     * Sets each field by view id. Fields that are not named keep their earlier text, which later
     * steps of a test rely on when they add only one field.
     */
    private fun type(activity: android.app.Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    @Test
    fun login_opens_main_and_stores_the_account() {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.editTextLoginName to "juma", R.id.editTextPassword to "juma123")
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        // The login reply comes back asynchronously, so the test polls until the screen finishes,
        // which LoginActivity does only on a SUCCESS element.
        waitUntil("login") { login.isFinishing }

        val main = follow(login, MainActivity::class.java)
        // These values come from the seeded user with id 1, copied by LoginActivity from the
        // reply.
        assertEquals("1", tinyDB.getString("userId"))
        assertEquals("Juma Hamisi", tinyDB.getString("userName"))
        assertEquals("Yes", tinyDB.getString("vvipExpired"))
        assertTrue(tinyDB.getBoolean("isLoggedIn"))
        // A positive width proves that MainActivity's onCreate ran and stored the screen size.
        assertTrue(tinyDB.getInt("deviceWidth") > 0)
        assertFalse(main.isFinishing)
    }

    @Test
    fun login_refuses_blank_fields_and_a_wrong_password() {
        val login = launch(LoginActivity::class.java)
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        // The blank check runs without a request, so the alert is already showing and no wait is
        // needed.
        assertEquals("Enter all details", latestDialogMessage())

        type(login, R.id.editTextLoginName to "juma", R.id.editTextPassword to "wrong")
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        // This text is the server's message for a non-SUCCESS element, shown as it arrives.
        waitForDialog("Wrong login name or password")
        assertFalse(tinyDB.getBoolean("isLoggedIn"))
    }

    @Test
    fun register_creates_the_account_and_logs_in() {
        val register = launch(RegisterActivity::class.java)
        // Idling the main looper lets queued start-up work finish before the Firebase user is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(register.isFinishing)
        type(register, R.id.editTextUserName to "Neema Ally", R.id.editTextLoginName to "neema",
            R.id.editTextPassword to "neema123", R.id.editTextPhone to "0713000000")
        register.findViewById<Button>(R.id.buttonRegister).performClick()
        waitUntil("registration") { register.isFinishing }

        follow(register, MainActivity::class.java)
        // single fails if the backend holds no user, or more than one, with this login name.
        val user = backend.users.single { it.loginName == "neema" }
        assertEquals(user.userId.toString(), tinyDB.getString("userId"))
        assertEquals("NA", user.emailAddress)
        assertEquals(user.payReference, tinyDB.getString("payReference"))
    }

    @Test
    fun register_refuses_blank_fields_and_a_taken_login_name() {
        val register = launch(RegisterActivity::class.java)
        // The phone is left empty, so the first click is refused locally.
        type(register, R.id.editTextUserName to "Other Juma", R.id.editTextLoginName to "juma", R.id.editTextPassword to "x1")
        register.findViewById<Button>(R.id.buttonRegister).performClick()
        assertEquals("Enter all details", latestDialogMessage())

        // Only the phone is added; the other three fields keep their text, and the login name juma
        // is already seeded.
        type(register, R.id.editTextPhone to "0713000001")
        register.findViewById<Button>(R.id.buttonRegister).performClick()
        waitForDialog("Login name juma is already taken")
        assertEquals(1, backend.users.count { it.loginName == "juma" })

        // A 200 status with an HTML body makes the reply unreadable rather than a network error.
        backend.brokenReplies["registerUser"] = 200 to "<html>Service unavailable</html>"
        type(register, R.id.editTextLoginName to "otherjuma")
        register.findViewById<Button>(R.id.buttonRegister).performClick()
        waitForDialog(register.getString(R.string.failed_to_register))
        assertFalse(register.isFinishing)
    }

    @Test
    fun recover_password_checks_the_address_then_returns_to_login() {
        val recover = launch(RecoverPasswordActivity::class.java)
        // On this screen the send button carries the id buttonRegister, and the address goes in
        // editTextLoginName.
        val button = recover.findViewById<Button>(R.id.buttonRegister)
        button.performClick()
        assertEquals(recover.getString(R.string.enter_valid), latestDialogMessage())
        type(recover, R.id.editTextLoginName to "asha-at-mail")
        button.performClick()
        assertEquals(recover.getString(R.string.enter_email), latestDialogMessage())

        type(recover, R.id.editTextLoginName to "asha@mail.test")
        backend.brokenReplies["recoverPassword"] = 200 to "<html>Service unavailable</html>"
        button.performClick()
        waitForDialog(recover.getString(R.string.failed_create_pwd))
        // Clearing the planted reply lets the same click reach the real endpoint.
        backend.brokenReplies.clear()
        button.performClick()
        waitForDialog("A new password has been sent to asha@mail.test")
        assertNotEquals("asha123", backend.users.single { it.userId == 2 }.password)
        // Pressing the negative button of the success dialog is what opens the login screen again.
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE)
        follow(recover, LoginActivity::class.java)
    }

    @Test
    fun edit_account_validates_then_saves_on_the_server() {
        loggedInAs(2)
        tinyDB.putString("emailAddress", "asha@mail.test")
        val edit = launch(EditAccountActivity::class.java)
        waitForToast("Loading Countries")
        val save = edit.findViewById<Button>(R.id.buttonRegister)

        type(edit, R.id.editTextEmail to "not an email")
        save.performClick()
        assertEquals("Enter valid email address", latestDialogMessage())
        type(edit, R.id.editTextEmail to "asha.m@mail.test", R.id.editTextPassword to "new1", R.id.editTextPassword2 to "new2")
        save.performClick()
        assertEquals("Passwords mismatch", latestDialogMessage())

        type(edit, R.id.editTextUserName to "Asha M", R.id.editTextPassword2 to "new1")
        // A FAILED status is valid JSON, so this step checks how the screen handles a refused
        // save, not a parse error.
        backend.brokenReplies["editUser"] = 200 to "[{\"status\": \"FAILED\"}]"
        save.performClick()
        waitForDialog("Failed to save changes for now, Try again")
        assertFalse(edit.isFinishing)
        backend.brokenReplies.clear()
        save.performClick()
        waitUntil("save") { edit.isFinishing }
        val user = backend.users.single { it.userId == 2 }
        assertEquals("Asha M", user.userName)
        assertEquals("asha.m@mail.test", user.emailAddress)
        assertEquals("new1", user.password)
    }

    @Test
    fun logout_from_own_profile() {
        loggedInAs(1)
        val main = launch(MainActivity::class.java)
        main.findViewById<Button>(R.id.btnMyProfile).performClick()
        val profile = follow(main, UserProfileActivity::class.java)
        profile.findViewById<android.view.View>(R.id.btnLogout).performClick()
        assertFalse(tinyDB.getBoolean("isLoggedIn"))
        assertTrue(profile.isFinishing)
        // Logging out only finishes the profile screen; nothing new is started.
        assertEquals(null, shadowOf(profile).nextStartedActivity)
    }
}
