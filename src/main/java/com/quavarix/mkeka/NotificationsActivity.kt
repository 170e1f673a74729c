/*
 * Shows the signed-in user's notifications in a list fetched from the server, and lets the user
 * open what each one points to or delete them all. onCreate sets up the list view and
 * swipe-to-refresh. The first load and every refresh go through loadNotifications, which clears
 * notificationsList, posts the stored user id, parses the JSON array reply into NotificationObject
 * entries and attaches a new NotificationAdapter. The adapter reads the same notificationsList the
 * activity fills, so that list should change only together with a notify call or a fresh adapter.
 * The delete menu item asks for confirmation, then deleteNotifications posts the request and
 * closes the screen on success.
 */
package com.quavarix.mkeka

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.squareup.picasso.Picasso
import org.json.JSONArray

class NotificationsActivity : AppCompatActivity() {
    /**
     * Key-value store read for the userId and userName sent with each request, and written with
     * the ids a tapped row hands to the next screen.
     */
    lateinit var tinyDB: TinyDB
    /**
     * Backing data for NotificationAdapter, filled by loadNotifications and emptied before each
     * reload and after a successful delete.
     */
    var notificationsList: MutableList<NotificationObject> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chats_list)
        supportActionBar!!.title = "Notifications"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.backarrow)
        supportActionBar!!.setHomeButtonEnabled(true)
        // tinyDB must be set before loadNotifications, because the request parameters are read
        // from it.
        tinyDB = TinyDB(this)
        setLayoutManager()
        loadNotifications()
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // A pull reruns the whole load; the spinner is switched off by the response or error
        // listener, not here.
        swipeRefresh.setOnRefreshListener {
            loadNotifications()
        }
    }

    /**
     * True whenever the system reports an active network, even one without internet access.
     */
    private val isConnected: Boolean
        get() {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = connectivityManager.activeNetworkInfo
            return net != null
        }

    /**
     * Gives the list a vertical linear layout with a divider between rows; the custom divider
     * drawable is applied only on API 21 and above, and older devices keep the default divider.
     */
    private fun setLayoutManager() {
        findViewById<RecyclerView>(R.id.users_listview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.users_listview)
                .setLayoutManager(LinearLayoutManager(this))
        val itemDecoration = DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            itemDecoration.setDrawable(getDrawable(R.drawable.list_divider)!!)
        }
        findViewById<RecyclerView>(R.id.users_listview).addItemDecoration(itemDecoration)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.notifications_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // The dialog cannot be dismissed by tapping outside it or pressing back, so only Yes
            // or No closes it.
            R.id.action_delete -> {
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("Alert!")
                dialog.setMessage("Are you sure you want to delete all notifications?")
                dialog.setCancelable(false)
                dialog.setIcon(R.drawable.logo)
                dialog.setPositiveButton(
                        "Yes"
                ) { _, _ -> deleteNotifications() }
                dialog.setNegativeButton("No") { d, _ -> d.cancel() }
                val alertDialog = dialog.create()
                alertDialog.show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks the server to remove all notifications addressed to the stored userId, sending userName
     * alongside. A reply containing SUCCESS anywhere empties the local list and closes the
     * activity. Any other reply, or a network error, only shows a toast and leaves the list as it
     * was.
     */
    private fun deleteNotifications() {
        val url = Config.baseUrl + "index.php/app/deleteMyNotifications"
        val queue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    if (response.contains("SUCCESS")) {
                        notificationsList.clear()
                        toastMsg("Deleted successfully")
                        this@NotificationsActivity.finish()
                    } else {
                        toastMsg("Try Again")
                    }
                }, Response.ErrorListener { error -> toastMsg("Try again") }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["name"] = tinyDB.getString("userName")
                params["toUserId"] = tinyDB.getString("userId")
                return params
            }
        }
        // A 50-second timeout with zero retries, so a delete that times out is not sent again.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }

    /**
     * Changes the spinner only when its state differs, so repeated calls from several listeners do
     * no harm.
     */
    private fun setRefreshingSwipeFalse() {
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
    }

    private fun setRefreshingSwipeTrue() {
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
    }

    /**
     * The rows are cleared and the adapter notified before the request is sent, so stale items
     * vanish while loading and the adapter never binds a position past the emptied list.
     */
    private fun loadNotifications() {
        setRefreshingSwipeTrue()
        if (notificationsList.size > 0) {
            notificationsList.clear()
            findViewById<RecyclerView>(R.id.users_listview).adapter?.notifyDataSetChanged()
        }
        val url = Config.baseUrl + "index.php/app/myNotificationsList"
        val queue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    setRefreshingSwipeFalse()
                    try {
                        // The reply must be a top-level JSON array; anything else throws and lands
                        // in the outer catch with a failure toast.
                        val mArray = JSONArray(response)
                        val notificationsCount = mArray.length()
                        // An empty array such as [] gives a count of 0 and only shows a toast; the
                        // list stays empty, and any earlier adapter, already notified, shows no
                        // rows.
                        if (notificationsCount > 0) {
                            try {
                                var i = 0
                                while (i < notificationsCount) {
                                    // Every key is required: getInt or getString throws on a
                                    // missing key, which skips the adapter swap and shows the
                                    // failure toast.
                                    val mObj = mArray.getJSONObject(i)
                                    val id = mObj.getInt("id")
                                    val title = mObj.getString("title")
                                    val body = mObj.getString("body")
                                    val postId = mObj.getString("postId")
                                    val commentId = mObj.getString("commentId")
                                    val profilePic = mObj.getString("profilePic")
                                    val userToken = mObj.getString("userToken")
                                    val userId = mObj.getString("userId")
                                    val userName = mObj.getString("userName")
                                    val loginName = mObj.getString("loginName")
                                    val notificationDate = mObj.getString("notificationDate")
                                    // The constructor order differs from the parse order: userId,
                                    // userName, loginName and notificationDate come before
                                    // profilePic and userToken.
                                    notificationsList.add(NotificationObject(id, title, body, postId, commentId, userId, userName, loginName, notificationDate, profilePic, userToken))
                                    i++
                                }
                                // A fresh adapter is attached once the whole array is parsed, so
                                // the list redraws once rather than once per item.
                                findViewById<RecyclerView>(R.id.users_listview).adapter = NotificationAdapter()
                            } catch (ex: Exception) {
                                setRefreshingSwipeFalse()
                                toastMsg("Failed loading chats, try again")
                            }
                        } else {
                            toastMsg("No notifications found")
                        }
                    } catch (ex: Exception) {
                        setRefreshingSwipeFalse()
                        toastMsg("Failed loading chats, try again")
                    }
                }, Response.ErrorListener { error ->
            setRefreshingSwipeFalse()
            toastMsg(this@NotificationsActivity.getString(R.string.error_slips))
        }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // The server selects which notifications to return by this id.
                params["userId"] = tinyDB.getString("userId")
                return params
            }
        }
        // The same 50-second timeout as the delete, but with Volley's default retry count, since
        // sending a load again only fetches the same list again.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Binds rows directly from the activity's notificationsList, so its count and positions follow
     * that list as loadNotifications changes it.
     */
    inner class NotificationAdapter() : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {
        override fun onBindViewHolder(holder: NotificationViewHolder, pos: Int) {
            val notification = notificationsList[pos]
            val userId = notification.userId
            val userName = notification.userName
            val userProfilePic = notification.profilePic
            val notificationDate = notification.notificationDate
            val title = notification.title
            val body = notification.body
            val postId = notification.postId
            holder.card.findViewById<TextView>(R.id.tvNotificationTitle).text = title
            holder.card.findViewById<TextView>(R.id.tvNotificationDate).text = notificationDate
            holder.card.findViewById<TextView>(R.id.tvNotificationBody).text = body
            // The literal NA marks a missing picture. Otherwise the file name is appended to the
            // user-images path, so pic.jpg becomes baseUrl + images/userimages/pic.jpg, and the
            // image is loaded as an 80x80 centred circle.
            if (userProfilePic != "NA") {
                val imageUrl = Config.baseUrl + "images/userimages/" + userProfilePic
                Picasso.get().load(imageUrl)
                        .resize(80, 80)
                        .centerCrop(Gravity.CENTER).transform(CircleTransform())
                        .into(holder.card.findViewById<ImageView>(R.id.userProfileImage))
            } else {
                // A recycled row drops the previous sender's picture and any load still pending.
                Picasso.get().cancelRequest(holder.card.findViewById<ImageView>(R.id.userProfileImage))
                holder.card.findViewById<ImageView>(R.id.userProfileImage).setImageDrawable(null)
            }
            // The first match wins: a postId other than the string 0 opens that post, then a NEW
            // FOLLOWER title opens the sender's profile, and anything else opens the main screen.
            // For example, postId 0 with title NEW FOLLOWER opens the profile. The ids are passed
            // through TinyDB keys rather than intent extras, so each put call comes before
            // startActivity.
            holder.card.setOnClickListener(View.OnClickListener {
                if (postId != "0") {
                    tinyDB.putString("viewPostId", postId)
                    val viewPostIntent = Intent(this@NotificationsActivity, ViewPostActivity::class.java)
                    startActivity(viewPostIntent)
                } else if (title == "NEW FOLLOWER") {
                    tinyDB.putString("viewUserId", userId)
                    tinyDB.putString("viewUserName", userName)
                    val viewCommenterIntent = Intent(this@NotificationsActivity, UserProfileActivity::class.java)
                    startActivity(viewCommenterIntent)
                } else {
                    val mainActivityIntent = Intent(this@NotificationsActivity, MainActivity::class.java)
                    startActivity(mainActivityIntent)
                }
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.notification_item_layout, parent, false)
            return NotificationViewHolder(view)
        }

        override fun getItemCount(): Int {
            return notificationsList.size
        }

        /**
         * The holder keeps only the row's root view, and each bind looks up the child views by id.
         */
        inner class NotificationViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }
}
