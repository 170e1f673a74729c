/*
 * Turns scheduled broadcasts into notifications that open MainActivity when tapped. onReceive
 * picks a path by intent action. The notification and salute actions both reach
 * notificationMessage with the daily_notification string and differ only in the title.
 * notificationMessage builds the PendingIntent and the notification, creates the channel first on
 * Android 8 and later, and then posts it.
 */
package com.quavarix.mkeka

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

class NotificationsBroadCastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Actions are matched as exact strings, and an action that matches none of the branches
        // does nothing.
        if (intent.action == "com.mkeka.notification") {
            val dailyMsg = context.getString(R.string.daily_notification)
            notificationMessage("Hello!", dailyMsg, Intent(context, MainActivity::class.java), context)
        } else if (intent.action == "com.mkeka.salute") {
            showSaluteNotification(context)
        } else if (intent.action == "android.intent.action.BOOT_COMPLETED") {
            MainActivity()
        }
    }

    private fun showSaluteNotification(context: Context) {
        val saluteMsg = context.getString(R.string.daily_notification)
        notificationMessage("Hi!", saluteMsg, Intent(context, MainActivity::class.java), context)
    }

    private fun notificationMessage(title: String, msg: String, newIntent: Intent, context: Context) {
        val image = BitmapFactory.decodeResource(context.resources, R.drawable.logo)
        // The same value serves as the PendingIntent request code and the notification id, so each
        // call gets its own id and does not replace an earlier notification. Truncating the
        // millisecond long keeps only its low 32 bits, so the id can be negative.
        val uniqueInt = System.currentTimeMillis().toInt()
        val intent = PendingIntent.getActivity(context, uniqueInt, newIntent, 0)
        val style = NotificationCompat.BigTextStyle().bigText(msg)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The two builders differ only in setChannelId. On Android 8 and later that id must name
        // an existing channel, which createChannel makes with the id Mkeka just before.
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(manager)
            NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(image)
                    .setContentTitle(title)
                    .setChannelId("Mkeka")
                    .setContentText(msg)
                    .setStyle(style)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
        } else {
            NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(image)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(style)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
        }
        manager.notify(uniqueInt, builder.build())
        val mainActivity = MainActivity()
        mainActivity.setNotificationAlarm()
        mainActivity.setDailyNotification()
    }

    /**
     * The channel id and visible name are both Mkeka, matching setChannelId. Recreating a channel
     * that already exists does not change its importance, lights or vibration on a device that
     * already has it.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createChannel(notificationManager: NotificationManager) {
        val channelName = "Mkeka"
        val description = "Mkeka"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(channelName, description, importance)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.RED
        mChannel.enableVibration(true)
        // The pattern waits 0 ms, then vibrates for 500 ms.
        mChannel.vibrationPattern = longArrayOf(0, 500)
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * True whenever the system reports an active network, even one without internet access.
     */
    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = connectivityManager.activeNetworkInfo
        return net != null
    }
}
