/*
 * Handles Firebase Cloud Messaging callbacks: a new token is posted to the server along with the
 * stored user id, and each incoming push is optionally reported to the server and then shown as a
 * system notification. onMessageReceived reads the fields of a data payload and posts them through
 * saveNotification only when every field is present. It then routes through sendTheNotification,
 * which picks the activity to open, to notificationMessage, which builds and posts the
 * notification. Both network calls use the shared request queue with one attempt and a 50 s
 * timeout. tinyDB is assigned at the start of each callback, before any queued request reads it.
 */
package com.quavarix.mkeka

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Calendar

class FCMMessagingService : FirebaseMessagingService() {
    /**
     * Reassigned on every callback and read later, inside getParams, when the queued requests are
     * run.
     */
    lateinit var tinyDB: TinyDB
    override fun onNewToken(token: String) {
        tinyDB = TinyDB(applicationContext)
        sendTokenToServer(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        tinyDB = TinyDB(applicationContext)
        // A data payload takes priority: if one is present, any notification payload in the same
        // message is ignored.
        if (message.data.isNotEmpty()) {
            val body = message.data["body"]
            val title = message.data["title"]
            val postId = message.data["postId"]
            val commentId = message.data["commentId"]
            val userId = message.data["userId"]
            val userName = message.data["userName"]
            val loginName = message.data["loginName"]
            // Any missing field makes its !! throw, which is caught here. The server report is
            // then skipped, but the notification below is still shown.
            try {
                saveNotification(title!!, body!!, postId!!, commentId!!, userId!!, userName!!,loginName!!)
            } catch (e: Exception) {
                println("Failed saving Notification")
            }
            // A data push carrying a postId opens NotificationsActivity; any other data push opens
            // MainActivity.
            if (postId != null) {
                sendTheNotification(title, body, true)
            } else {
                sendTheNotification(title, body, false)
            }
        } else if (message.notification != null) {
            // A push with only a notification payload is never reported to the server and always
            // opens MainActivity.
            sendTheNotification(message.notification!!.title, message.notification!!.body, false)
        }
        super.onMessageReceived(message)
    }

    private fun sendTokenToServer(token: String) {
        val url = Config.baseUrl + "index.php/app/updateToken"
        val queue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response -> response == "Success" }, Response.ErrorListener {}) {
            // Volley calls this when it builds the POST body, so the user id is read from tinyDB
            // at send time, not at enqueue time.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "token" to token,
                    "userId" to tinyDB.getString("userId")
                )
            }
        }
        // A single attempt with a 50 s timeout.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }

    private fun saveNotification(
        title: String,
        body: String,
        postId: String,
        commentId: String,
        userId: String,
        userName: String,
        loginName: String
    ) {
        val url = Config.baseUrl + "index.php/app/saveNotification"
        val queue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response -> }, Response.ErrorListener {}
        ) {
            // toUserId is the locally stored user receiving the push; the other fields echo the
            // payload unchanged.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "title" to title,
                    "body" to body,
                    "postId" to postId,
                    "commentId" to commentId,
                    "userId" to userId,
                    "userName" to userName,
                    "loginName" to loginName,
                    "toUserId" to tinyDB.getString("userId")
                )
            }
        }
        // Same single-attempt, 50 s policy as the token request.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }

    private fun currentTime(): String {
        val cal = Calendar.getInstance()
        val formatter = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        return formatter.format(cal.time)
    }

    /**
     * The only difference between the two branches is which activity the notification opens.
     */
    private fun sendTheNotification(title: String?, body: String?, isPostLinked: Boolean) {
        if (!isPostLinked) {
            val intent = Intent(this, MainActivity::class.java)
            // A push missing its title or body is still shown, with that part left empty.
            notificationMessage(title.orEmpty(), body.orEmpty(), intent)
        } else {
            val intent = Intent(this, NotificationsActivity::class.java)
            notificationMessage(title.orEmpty(), body.orEmpty(), intent)
        }
    }

    private fun notificationMessage(title: String, msg: String, myIntent: Intent) {
        val logo = BitmapFactory.decodeResource(applicationContext.resources, R.drawable.logo)
        // The current millis, truncated to Int, serves as both the PendingIntent request code and
        // the notification id. Two pushes 1 ms apart get ids that differ by 1, so neither replaces
        // the other.
        val id = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            id,
            myIntent,
            0
        )
        val bigStyle =
            NotificationCompat.BigTextStyle().bigText(msg)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 on, a notification needs a channel, so the channel is created before each
        // build and its id is set on the builder. Older versions take no channel.
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager)
            NotificationCompat.Builder(applicationContext)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(logo)
                .setContentTitle(title)
                .setChannelId(getString(R.string.default_notification_channel_id))
                .setContentText(msg)
                .setStyle(bigStyle)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
        } else {
            NotificationCompat.Builder(applicationContext)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(logo)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(bigStyle)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
        }
        notificationManager.notify(id, builder.build())
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createChannel(notificationManager: NotificationManager) {
        // The same string resource is used as the channel's id, its name and its description.
        val name: CharSequence = getString(R.string.default_notification_channel_id)
        val descriptionText: String = getString(R.string.default_notification_channel_id)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(name.toString(), descriptionText, importance)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.RED
        mChannel.enableVibration(true)
        // No delay, then a 500 ms vibration.
        mChannel.vibrationPattern = longArrayOf(
            0,
            500
        )
        notificationManager.createNotificationChannel(mChannel)
    }
}
