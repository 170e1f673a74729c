package com.quavarix.mkeka

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar

/**
 * The screen after login: a button for each part of the app.
 */
class MainActivity : AppCompatActivity() {
    lateinit var tinyDB: TinyDB

    // constructing MainActivity arms the reminders: the receiver does so after a boot
    init {
        setNotificationAlarm()
        setDailyNotification()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tinyDB = TinyDB(this)

        // lists size their images and bottom dialogs from the screen size
        val metrics = resources.displayMetrics
        tinyDB.putInt("deviceWidth", metrics.widthPixels)
        tinyDB.putInt("deviceHeight", metrics.heightPixels)

        openOnClick(R.id.btnFixedOdds, OddsCategoriesActivity::class.java)
        openOnClick(R.id.btnMixedOdds, MixedCategoriesActivity::class.java)
        openOnClick(R.id.btnVvipTips, VViptipsActivity::class.java)
        openOnClick(R.id.btnVipPackages, VipPackageActivity::class.java)
        openOnClick(R.id.btnOddPackages, OddPackagesActivity::class.java)
        openOnClick(R.id.btnWonBets, WonBetsActivity::class.java)
        openOnClick(R.id.btnNewsAlerts, NewsAlertsActivity::class.java)
        openOnClick(R.id.btnNotifications, NotificationsActivity::class.java)
        openOnClick(R.id.btnSearch, SearchActivity::class.java)
        findViewById<Button>(R.id.btnSimbaLinks).setOnClickListener {
            tinyDB.putString("clubName", "Simba")
            startActivity(Intent(this, ClubLinksActivity::class.java))
        }
        findViewById<Button>(R.id.btnYangaLinks).setOnClickListener {
            tinyDB.putString("clubName", "Yanga")
            startActivity(Intent(this, ClubLinksActivity::class.java))
        }
        findViewById<Button>(R.id.btnMyProfile).setOnClickListener {
            tinyDB.putString("viewUserId", tinyDB.getString("userId"))
            tinyDB.putString("viewUserName", tinyDB.getString("userName"))
            startActivity(Intent(this, UserProfileActivity::class.java))
        }
    }

    private fun openOnClick(buttonId: Int, screen: Class<*>) {
        findViewById<Button>(buttonId).setOnClickListener {
            startActivity(Intent(this, screen))
        }
    }

    /**
     * The receiver calls these on a MainActivity it creates itself, which has no context of its
     * own, so they work through the application context.
     */
    fun setNotificationAlarm() {
        setReminder("com.mkeka.notification", 9)
    }

    fun setDailyNotification() {
        setReminder("com.mkeka.salute", 18)
    }

    // one alarm a day at the given hour, from tomorrow on; setting it again replaces it
    private fun setReminder(action: String, hour: Int) {
        val context = AppClass.context
        val intent = Intent(action).setClass(context, NotificationsBroadCastReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
    }
}
