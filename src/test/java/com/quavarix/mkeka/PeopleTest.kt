/*
 * Tests the profile, followers, search and notifications screens under Robolectric, using the
 * shared `backend` and `tinyDB` from AppTest. The profile to show is chosen through tinyDB keys
 * that are written before launch. Each test checks the shown text and visibility, the screen
 * opened next, and the users, follows and notifications lists in `backend`, including that
 * refreshes do not leave extra network threads behind.
 */
package com.quavarix.mkeka

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavarix.mkeka.backend.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

class PeopleTest : AppTest() {

    /**
     * Both keys are written before launch because the profile screen is told whom to show only
     * through tinyDB.
     */
    private fun openProfileOf(userId: Int, name: String): UserProfileActivity {
        tinyDB.putString("viewUserId", userId.toString())
        tinyDB.putString("viewUserName", name)
        return launch(UserProfileActivity::class.java)
    }

    /**
     * This overload reads a view straight from an activity, unlike the row-based `text` used by
     * other tests.
     */
    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun profile_shows_the_users_counts() {
        // User 2 opens user 1's profile: the counts fill in, Unfollow shows because user 2 already
        // follows user 1, and Edit Profile stays hidden because this is not the viewer's own
        // profile.
        loggedInAs(2)
        val profile = openProfileOf(1, "Juma Hamisi")
        waitUntil("profile") { text(profile, R.id.tvLoginName).isNotEmpty() }
        assertEquals("@juma", profile.supportActionBar!!.title)
        assertEquals("1", text(profile, R.id.tvPosts))
        assertEquals("1", text(profile, R.id.tvFollowing))
        assertEquals("VIP expired", text(profile, R.id.tvFollowers))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.btnUnFollow).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.btnEditProfile).visibility)
    }

    @Test
    fun unknown_profile_closes_with_a_message() {
        loggedInAs(2)
        // An id the backend does not know raises "User not found" and closes the screen.
        val profile = openProfileOf(99, "Nobody")
        waitForToast("User not found")
        assertTrue(profile.isFinishing)
    }

    @Test
    fun follow_and_unfollow_from_a_profile() {
        loggedInAs(1)
        val profile = openProfileOf(2, "Asha Mwinyi")
        waitUntil("profile") { text(profile, R.id.tvLoginName).isNotEmpty() }
        // Following stores a follower 1 to followed 2 record and swaps in the Unfollow button;
        // unfollowing removes the record and brings Follow back.
        profile.findViewById<View>(R.id.btnFollow).performClick()
        waitForToast("Saved successfully")
        assertTrue(backend.follows.any { it.followerId == 1 && it.followedId == 2 })
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.btnUnFollow).visibility)

        profile.findViewById<View>(R.id.btnUnFollow).performClick()
        waitUntil("unfollow") { backend.follows.none { it.followerId == 1 && it.followedId == 2 } }
        waitUntil("follow button") { profile.findViewById<View>(R.id.btnFollow).visibility == View.VISIBLE }
    }

    @Test
    fun followers_of_a_profile_are_listed() {
        loggedInAs(2)
        val profile = openProfileOf(1, "Juma Hamisi")
        // The followers screen reuses the user list with its search area hidden; the two followers
        // come in no fixed order, so the names are compared as a set.
        profile.findViewById<View>(R.id.btnFollowers).performClick()
        val followers = follow(profile, FollowersActivity::class.java)
        assertEquals("Followers", followers.supportActionBar!!.title)
        assertEquals(View.GONE, followers.findViewById<View>(R.id.searchLayout).visibility)
        val list = followers.findViewById<RecyclerView>(R.id.users_listview)
        waitForRows(list, 2)
        val names = (0 until 2).map { row(list, it).findViewById<TextView>(R.id.tvUserName).text.toString() }.toSet()
        assertEquals(setOf("Asha Mwinyi", "Baraka Otieno"), names)
        assertEquals(setOf("1 Following"), (0 until 2).map { row(list, it).findViewById<TextView>(R.id.tvFollowing).text.toString() }.toSet())

        // Tapping a follower opens that user's profile.
        row(list, 0).performClick()
        follow(followers, UserProfileActivity::class.java)
    }

    @Test
    fun search_needs_three_characters_and_lists_matching_users() {
        loggedInAs(1)
        val search = launch(SearchActivity::class.java)
        val box = search.findViewById<EditText>(R.id.searchBox)
        // Two characters are rejected with a toast and the box keeps its text; three characters
        // run the search and the box is cleared afterwards.
        box.setText("as")
        search.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals("Enter at least 3 characters", ShadowToast.getTextOfLatestToast())
        assertEquals("as", box.text.toString())

        box.setText("ash")
        search.findViewById<View>(R.id.btnSearch).performClick()
        val list = search.findViewById<RecyclerView>(R.id.users_listview)
        waitForRows(list)
        assertEquals(1, rows(list))
        assertEquals("@asha", row(list, 0).findViewById<TextView>(R.id.tvLoginName).text.toString())
        assertEquals("", box.text.toString())
        assertEquals("0 Followers", row(list, 0).findViewById<TextView>(R.id.tvFollowers).text.toString())
        assertEquals("1 Following", row(list, 0).findViewById<TextView>(R.id.tvFollowing).text.toString())
        // Thread count is sampled here and compared after the pull-to-refresh at the end, so the
        // searches in between must not leave threads running.
        val threads = networkThreads()

        box.setText("zzz")
        search.findViewById<View>(R.id.btnSearch).performClick()
        waitForToast("No search result found")

        // Giving user 2 a picture and renaming user 3 makes "mwinyi" match two users, only one of
        // whom has an image.
        backend.users.single { it.userId == 2 }.profileImage = "juma.png"
        backend.users.single { it.userId == 3 }.userName = "Baraka Mwinyi"
        box.setText("mwinyi")
        search.findViewById<View>(R.id.btnSearch).performClick()
        waitForRows(list, 2)
        val picture = row(list, 0).findViewById<ImageView>(R.id.userProfileImage)
        waitUntil("Asha's picture") { picture.drawable != null }
        // The view rebound for the user without a picture must hold no drawable, so a reused row
        // never keeps another user's image.
        assertNull(rebind(list, 0, 1).findViewById<ImageView>(R.id.userProfileImage).drawable)
        pullToRefresh(search.findViewById(R.id.swipeRefresh))
        waitForRows(list, 2)
        assertEquals(threads, networkThreads())
    }

    @Test
    fun notifications_are_listed_open_their_post_or_sender_and_can_be_cleared() {
        loggedInAs(1)
        // Three notifications go to user "1" and one to user "3"; only user 1's three may be
        // listed.
        backend.notifications.add(Notification(1, "1", "POST LIKE", "Asha Mwinyi likes your post", "1", "0", "2", "Asha Mwinyi", "asha", "2026-12-18, 09:00"))
        backend.notifications.add(Notification(2, "3", "POST LIKE", "not for Juma", "1", "0", "2", "Asha Mwinyi", "asha", "2026-12-18, 09:00"))
        backend.notifications.add(Notification(3, "1", "NEW FOLLOWER", "Asha Mwinyi follows you", "0", "0", "2", "Asha Mwinyi", "asha", "2026-12-18, 10:00"))
        backend.notifications.add(Notification(4, "1", "NEWS", "New tips", "0", "0", "0", "Mkeka", "mkeka", "2026-12-18, 11:00"))
        backend.users.single { it.userId == 2 }.profileImage = "juma.png"
        val screen = launch(NotificationsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.users_listview)
        // Rows run newest first: the 11:00 NEWS item is row 0, the 10:00 follower item is row 1,
        // and the 09:00 post like is row 2.
        waitForRows(list, 3)
        assertEquals(3, rows(list))
        val picture = row(list, 1).findViewById<ImageView>(R.id.userProfileImage)
        waitUntil("Asha's picture") { picture.drawable != null }
        assertNull(rebind(list, 1, 0).findViewById<ImageView>(R.id.userProfileImage).drawable)
        rebind(list, 1, 1)
        assertEquals("Asha Mwinyi likes your post", row(list, 2).findViewById<TextView>(R.id.tvNotificationBody).text.toString())
        // A post like opens the post with viewPostId set, a new follower opens the sender's
        // profile with the sender's id and name, and NEWS opens the main screen.
        row(list, 2).performClick()
        follow(screen, ViewPostActivity::class.java)
        assertEquals("1", tinyDB.getString("viewPostId"))
        row(list, 1).performClick()
        follow(screen, UserProfileActivity::class.java)
        assertEquals("2", tinyDB.getString("viewUserId"))
        assertEquals("Asha Mwinyi", tinyDB.getString("viewUserName"))
        row(list, 0).performClick()
        follow(screen, MainActivity::class.java)

        // Confirming delete-all removes user 1's notifications and closes the screen; user 3's
        // item stays, leaving one.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_delete))
        assertEquals("Are you sure you want to delete all notifications?", latestDialogMessage())
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        waitForToast("Deleted successfully")
        assertTrue(screen.isFinishing)
        assertFalse(backend.notifications.any { it.toUserId == "1" })
        assertEquals(1, backend.notifications.size)
    }

    @Test
    fun no_notifications_says_so() {
        // User 3 has no notifications in this test, so the screen only shows the empty-list toast.
        loggedInAs(3)
        launch(NotificationsActivity::class.java)
        waitForToast("No notifications found")
    }
}
