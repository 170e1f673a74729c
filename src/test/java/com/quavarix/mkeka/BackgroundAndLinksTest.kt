/*
 * Checks work that happens outside a direct screen flow: MainActivity's buttons and its two daily
 * reminder alarms, the club links and web view, push messages through FCMMessagingService, and the
 * boot and alarm broadcasts handled by NotificationsBroadCastReceiver. Notifications and alarms
 * are read from Robolectric's shadow managers, which record them instead of showing or firing
 * them.
 */
package com.quavarix.mkeka

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class BackgroundAndLinksTest : AppTest() {

    /**
     * A getter, so every read sees the notifications posted up to that moment.
     */
    private val notifications get() =
        shadowOf(AppClass.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private val alarms get() =
        shadowOf(AppClass.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    @Test
    fun main_screen_opens_every_part_and_arms_the_reminders() {
        loggedInAs(2)
        // Zeroing the width makes the later check prove that launching MainActivity wrote it
        // again.
        tinyDB.putInt("deviceWidth", 0)
        val main = launch(MainActivity::class.java)
        assertTrue(tinyDB.getInt("deviceWidth") > 0)
        // There are two alarms, one from each reminder that MainActivity arms while it is
        // constructed.
        assertEquals(2, alarms.size)
        // Both alarms are set for tomorrow at 9:00 or 18:00, so each lies more than a minute ahead
        // of now.
        assertTrue(alarms.all { it.triggerAtTime > System.currentTimeMillis() + 60_000 })

        val screens = mapOf(
            R.id.btnFixedOdds to OddsCategoriesActivity::class.java, R.id.btnMixedOdds to MixedCategoriesActivity::class.java,
            R.id.btnVvipTips to VViptipsActivity::class.java, R.id.btnVipPackages to VipPackageActivity::class.java,
            R.id.btnOddPackages to OddPackagesActivity::class.java, R.id.btnWonBets to WonBetsActivity::class.java,
            R.id.btnNewsAlerts to NewsAlertsActivity::class.java, R.id.btnNotifications to NotificationsActivity::class.java,
            R.id.btnSearch to SearchActivity::class.java, R.id.btnMyProfile to UserProfileActivity::class.java)
        // nextStartedActivity is consumed on each read, so every click is checked against the
        // intent it started.
        for ((button, screen) in screens) {
            main.findViewById<Button>(button).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // The profile button, clicked last, stored the logged-in user's id as the profile to view.
        assertEquals("2", tinyDB.getString("viewUserId"))
    }

    @Test
    fun club_links_open_in_the_web_view() {
        loggedInAs(1)
        val main = launch(MainActivity::class.java)
        main.findViewById<Button>(R.id.btnYangaLinks).performClick()
        val links = follow(main, ClubLinksActivity::class.java)
        assertEquals("Yanga", links.supportActionBar!!.title)
        val list = links.findViewById<RecyclerView>(R.id.links_listview)
        // rows returns the adapter's count, which must be four for Yanga.
        assertEquals(4, rows(list))
        assertEquals("Website", row(list, 0).findViewById<TextView>(R.id.tvLinkTitle).text.toString())
        row(list, 0).performClick()
        val web = follow(links, WebViewActivity::class.java)
        assertEquals("https://www.yangasc.co.tz", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // main is still alive, so its Simba button can be clicked after the Yanga screens.
        main.findViewById<Button>(R.id.btnSimbaLinks).performClick()
        val simba = follow(main, ClubLinksActivity::class.java)
        assertEquals("Simba", simba.supportActionBar!!.title)
        assertEquals("Facebook", row(simba.findViewById(R.id.links_listview), 0).findViewById<TextView>(R.id.tvLinkTitle).text.toString())
    }

    @Test
    fun a_push_is_saved_on_the_server_and_shown() {
        loggedInAs(1)
        val service = Robolectric.buildService(FCMMessagingService::class.java).create().get()
        service.onNewToken("token-of-juma")
        // The token reaches the backend over the network, so the test polls the stored user.
        waitUntil("token saved") { backend.users.single { it.userId == 1 }.userToken == "token-of-juma" }

        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("title" to "POST LIKE",
            "body" to "Asha Mwinyi likes your post", "postId" to "1", "commentId" to "0", "userId" to "2",
            "userName" to "Asha Mwinyi", "loginName" to "asha")).build())
        waitUntil("notification saved") { backend.notifications.any { it.toUserId == "1" && it.postId == "1" } }
        // single fails unless exactly one notification was posted.
        val shown = notifications.single()
        assertEquals("POST LIKE", shown.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(NotificationsActivity::class.java.name,
            shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun a_push_without_a_post_opens_main_and_is_not_saved() {
        loggedInAs(1)
        val service = Robolectric.buildService(FCMMessagingService::class.java).create().get()
        // With no postId, the notification opens MainActivity instead of NotificationsActivity.
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("title" to "NEWS", "body" to "New tips")).build())
        assertEquals(MainActivity::class.java.name, shadowOf(notifications.single().contentIntent).savedIntent.component!!.className)
        // A push with no title is still shown, and is found here by its body text.
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("body" to "A push without a title")).build())
        assertTrue(notifications.any { it.extras.getString(NotificationCompat.EXTRA_TEXT) == "A push without a title" })
        // An absence cannot be polled for, so the test waits 200 ms of real time to give any stray
        // request a chance to arrive before checking that the backend stored nothing.
        Thread.sleep(200)
        assertTrue(backend.notifications.isEmpty())
    }

    @Test
    fun the_daily_reminders_notify_and_re_arm() {
        val receiver = NotificationsBroadCastReceiver()
        // A boot broadcast arms both reminders, one per action.
        receiver.onReceive(AppClass.context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(setOf("com.mkeka.notification", "com.mkeka.salute"),
            alarms.map { shadowOf(it.operation).savedIntent.action }.toSet())
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.get(Calendar.DAY_OF_YEAR)
        assertTrue(alarms.all { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }.get(Calendar.DAY_OF_YEAR) == tomorrow })
        assertTrue(notifications.isEmpty())

        // Each reminder action posts its own notification; the two titles are compared as a set,
        // so their order does not matter.
        receiver.onReceive(AppClass.context, Intent("com.mkeka.notification"))
        receiver.onReceive(AppClass.context, Intent("com.mkeka.salute"))
        assertEquals(setOf("Hello!", "Hi!"), notifications.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) }.toSet())
        assertEquals(AppClass.context.getString(R.string.daily_notification),
            notifications.first().extras.getString(NotificationCompat.EXTRA_TEXT))

        val alarm = alarms.first { shadowOf(it.operation).savedIntent.action == "com.mkeka.salute" }
        val fired = shadowOf(alarm.operation).savedIntent
        // Firing the stored salute intent adds a third notification while the alarm count stays at
        // 2. Re-arming reuses the request code action.hashCode() with FLAG_UPDATE_CURRENT, so the
        // new alarm replaces the old one.
        receiver.onReceive(AppClass.context, fired)
        assertEquals(3, notifications.size)
        assertEquals(2, alarms.size)
    }
}
