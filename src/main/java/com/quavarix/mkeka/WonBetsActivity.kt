/*
 * Shows a pull-to-refresh list of won bet-slip posts fetched from the app server, and lets the
 * user act on each post. loadPosts sends filter values read from TinyDB, parses the JSON array
 * into SlipPost rows in wonBetsList, and installs a PostAdapter that binds each row and wires its
 * buttons. Each row action (like, mark won, delete, follow, report) sends its own Volley POST;
 * like, mark won and delete then edit wonBetsList on success and notify the adapter at that
 * position, so list and adapter must change together. Like and delete hand ids through TinyDB: the
 * click handler stores postId and postUserId first, and getParams reads them back when the request
 * is built. A like on someone else's post also sends them a push message through FCM.
 */
package com.quavarix.mkeka

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.kodmap.app.library.PopopDialogBuilder
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_won_bets.*
import kotlinx.android.synthetic.main.post_item_layout.view.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WonBetsActivity : AppCompatActivity() {
    /**
     * Gates paging in onBindViewHolder: a further page is requested only while this is true.
     */
    private var hasMoreNewPosts = false
    /**
     * Set to the row count just before a page of more posts is appended.
     */
    var currentSize = 0
    /**
     * Last fully visible row, captured before a page is appended so the list can be scrolled back
     * there afterwards.
     */
    var scrollPosition = 0
    /**
     * Key-value store that holds the user's id, name, filters and device size, and carries ids
     * between methods and to other activities.
     */
    lateinit var tinyDB: TinyDB
    /**
     * Backing list for PostAdapter; loadPosts appends rows and the action callbacks edit or remove
     * them, each followed by a matching adapter notification.
     */
    var wonBetsList: MutableList<SlipPost> = ArrayList()
    
    /**
     * Suffix for each power of 1000 in format: index 0 is thousands, index 1 millions, and so on
     * up to index 5.
     */
    private val SUFFIXES = charArrayOf('k', 'm', 'g', 't', 'p', 'e')


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_won_bets)
        // Each !! call throws if the theme provides no action bar.
        supportActionBar!!.title = getString(R.string.won_bets)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.backarrow)
        supportActionBar!!.setHomeButtonEnabled(true)
        // Created before the first load because the request's getParams reads filters and the user
        // id from it.
        tinyDB = TinyDB(this)
        setLayoutManager()
        // postId 0, loadMore false, newCall true: a first page that replaces any rows and installs
        // a new adapter.
        loadPosts(0, false, true)
        val activity = this
        // Pull-to-refresh repeats the first-page load, which clears the rows already shown.
        swipeRefresh.setOnRefreshListener { activity.loadPosts(0, false, true) }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both handled items still fall through to the superclass result instead of returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.action_search -> {
                val i = Intent(this, SearchActivity::class.java)
                startActivity(i)
            }
        }


        return super.onOptionsItemSelected(item)
    }

    private fun setLayoutManager() {
        // Adapter updates do not change the RecyclerView's own size, so it can skip re-measuring
        // itself on each change.
        posts_listview.setHasFixedSize(true)
        posts_listview.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // Context.getDrawable(int) needs API 21, so older devices keep the decoration's default
        // divider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val drawable = getDrawable(R.drawable.list_divider)
            dividerItemDecoration.setDrawable(drawable!!)
        }
        posts_listview.addItemDecoration(dividerItemDecoration)

    }

    /**
     * True when any network is active; it does not test whether the server can be reached.
     */
    private fun isConnected(): Boolean {
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivity.activeNetworkInfo != null
    }

    /**
     * postId is the paging anchor sent to the server, 0 for the first page or the last row's id
     * for more. loadMore keeps the existing rows and restores the scroll spot; newCall clears the
     * rows first and installs a new adapter after parsing.
     */
    private fun loadPosts(postId: Int, loadMore: Boolean, newCall: Boolean) {
        setRefreshingSwipeTrue()
        // Rows are cleared only for a non-empty list on a non-paging call marked newCall; an empty
        // list has nothing to clear.
        if (wonBetsList.size > 0 && !loadMore) {
            if (newCall) {
                wonBetsList.clear()
                // No adapter is set yet when the first load failed part way through its rows.
                posts_listview.adapter?.notifyDataSetChanged()
            }
        }
        val url = Config.baseUrl + "index.php/app/wonBetsList"
        val queue = AppClass.requestQueue
        val activity = this
        // A form-encoded POST; Volley runs its listeners on the main thread, so they touch the
        // views and wonBetsList directly.
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                setRefreshingSwipeFalse()
                if (loadMore) {
                    // A fresh PostAdapter reads the same wonBetsList, so this is the row count
                    // before this page is appended.
                    currentSize = PostAdapter().itemCount
                    val layoutManager = posts_listview.layoutManager
                    scrollPosition = (layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                }
                try {
                    // A non-array body or any missing key throws, here or inside the loop, and
                    // lands in the catch below; rows parsed before the failure stay in
                    // wonBetsList.
                    val responseArray = JSONArray(response)
                    val count = responseArray.length()
                    if (count > 0) {
                        var i = 0
                        if (count > 0) {
                            // Walks indices 0 to count-1; count is already known to be positive,
                            // so the first getJSONObject is in range.
                            while (true) {
                                val currObject = responseArray.getJSONObject(i)
                                val postId = currObject.getInt("postId")
                                val postUserId = currObject.getInt("postUserId")
                                val postUserToken = currObject.getString("postUserToken")
                                val postUserName = currObject.getString("postUserName")
                                val postCountryName = currObject.getString("postCountryName")
                                val postCountryCode = currObject.getString("postCountryCode")
                                val postBody = currObject.getString("postBody")
                                val postDate = currObject.getString("postDate")
                                val postLikesCount = currObject.getString("postLikesCount")
                                val postCommentsCount = currObject.getString("postCommentsCount")
                                val postImage = currObject.getString("postImage")
                                val profileImage = currObject.getString("profileImage")
                                val slipWon = currObject.getString("slipWon")
                                // Arguments are positional and must follow SlipPost's parameter
                                // order; the two ids are ints and the counts stay strings until a
                                // row is bound.
                                wonBetsList.add(SlipPost(postId, postUserId, postUserToken, postUserName, postCountryName, postCountryCode, postBody, postDate, postLikesCount, postCommentsCount, postImage, profileImage, slipWon))
                                ++i
                                if (i >= count) {
                                    break
                                }
                            }
                        }
                        // A new adapter is installed only for a fresh load; it reads wonBetsList
                        // directly, so it needs no separate notify.
                        if (newCall) {
                            posts_listview.adapter = PostAdapter()
                        }
                        // A paged load refreshes the current adapter and jumps back to the row
                        // that was last fully visible.
                        if (loadMore) {
                            posts_listview.adapter!!.notifyDataSetChanged()
                            posts_listview.scrollToPosition(scrollPosition)
                        }
                    } else {
                        // An empty array means no slips: a first load leaves the list as cleared
                        // and only shows this toast.
                        val msg = getString(R.string.not_slips)
                        activity.toastMsg(msg)
                    }

                } catch (rt: Exception) {
                    setRefreshingSwipeFalse()
                    val msg = getString(R.string.error_slips)
                    activity.toastMsg(msg)
                }
            },
            Response.ErrorListener { error ->
                setRefreshingSwipeFalse()
                val msg = getString(R.string.error_slips)
                activity.toastMsg(msg)

            }) {
            // Volley calls this when it builds the request body, so the TinyDB values are read
            // then, not when loadPosts was called.
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["postId"] = postId.toString()
                params["countryCode"] = tinyDB.getString("countryCode")
                params["countryName"] = tinyDB.getString("countryName")
                params["cityName"] = tinyDB.getString("cityName")
                params["category"] = tinyDB.getString("category")
                params["regionName"] = tinyDB.getString("regionName")
                params["userId"] = tinyDB.getString("userId")

                return params
            }
        }
        // 50 s per attempt with Volley's default retry count and backoff, so a slow list fetch can
        // be sent again.
        val socketTimeout = 50000
        val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        postRequest.retryPolicy = policy
        queue.add(postRequest)
    }

    /**
     * Inner class so it can read wonBetsList, tinyDB and the activity's helpers; its row count is
     * always wonBetsList.size.
     */
    inner class PostAdapter : RecyclerView.Adapter<PostAdapter.PostViewHolder>() {

        /**
         * One post card per holder; the card's child views are reached through synthetic accessors
         * on holder.card.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.post_item_layout, parent, false)
            return PostViewHolder(v)
        }

        /**
         * Binds a row and installs every click listener again, so the listeners capture this row's
         * values as they were at bind time.
         */
        override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
            val currPost = wonBetsList[position]
            val postId = currPost.postId
            val postUserName = currPost.postUserName
            val postUserId = currPost.postUserId
            val postBody = currPost.postBody
            val postCommentsCount = currPost.postCommentsCount
            val postLikesCount = currPost.postLikesCount
            val postDate = currPost.postDate
            val postImage = currPost.postImage
            val profileImage = currPost.profileImage
            val postUserToken = currPost.postUserToken
            val slipWon = currPost.slipWon
            val activity = this@WonBetsActivity

            // Only the exact string "Yes" shows the medal; both branches set visibility because
            // cards are recycled between rows.
            if (slipWon == "Yes") {
                holder.card.medalImageView.visibility = View.VISIBLE
            } else {
                holder.card.medalImageView.visibility = View.GONE
            }

            holder.card.tvUserName.text = postUserName
            if (postBody != "NA") {
                holder.card.tvPostBody.text = postBody
            }
            // Counts arrive as strings, are converted with toLong and shortened by format, so
            // "1500" shows as 1.5k.
            holder.card.tvCommentsCount.text = activity.format(postCommentsCount.toLong())
            holder.card.tvPostDate.text = postDate
            holder.card.tvLikesCount.text = activity.format(postLikesCount.toLong())
            // "NA" marks a post without an image; a real image is resized to device width by a
            // third of device height, both read from TinyDB.
            if (postImage != "NA") {
                holder.card.postImageView.visibility = View.VISIBLE
                val imageUrl = Config.baseUrl + "images/posts/" + postImage
                // Integer division, so a stored height of 1920 gives 640.
                val height = tinyDB.getInt("deviceHeight") / 3
                val width = tinyDB.getInt("deviceWidth")

                Picasso.get().load(imageUrl)
                    .resize(width, height)
                    .centerCrop(Gravity.CENTER)
                    .into(holder.card.postImageView)
                holder.card.postImageView.setOnClickListener {
                    activity.zoomImage(imageUrl)
                }
            } else {
                holder.card.postImageView.visibility = View.GONE
            }
            // Profile pictures are fetched at 40 by 40 pixels and cropped to a circle by
            // CircleTransform.
            if (profileImage != "NA") {
                val profileImageUrl =
                    Config.baseUrl + "images/userimages/" + profileImage
                Picasso.get().load(profileImageUrl)
                    .resize(40, 40)
                    .centerCrop(Gravity.CENTER)
                    .transform(CircleTransform())
                    .into(holder.card.userProfileImageView)
            }
            // The profile screen is told which user to show through TinyDB, so both keys are
            // written before it starts.
            holder.card.userProfileImageView.setOnClickListener {
                activity.tinyDB.putString(
                    "viewUserId",
                    postUserId.toString()
                )
                activity.tinyDB.putString("viewUserName", postUserName)
                val i = Intent(activity, UserProfileActivity::class.java)
                activity.startActivity(i)
            }
            holder.card.tvUserName.setOnClickListener {
                activity.tinyDB.putString(
                    "viewUserId",
                    postUserId.toString()
                )
                activity.tinyDB.putString("viewUserName", postUserName)
                val i = Intent(activity, UserProfileActivity::class.java)
                activity.startActivity(i)
            }
            // likePost's request reads postId and postUserId back from TinyDB, so they are stored
            // here first; the like count passed is the one captured at bind time.
            holder.card.btnLike.setOnClickListener {
                activity.tinyDB.putInt("postId", postId)
                activity.tinyDB.putInt("postUserId", postUserId)
                activity.likePost(
                    holder.adapterPosition, postLikesCount.toInt(), postUserToken, postId.toString(), postUserId.toString()
                )
            }
            holder.card.btnShare.setOnClickListener {
                activity.sharePost(postId.toString())
            }
            holder.card.btnShare2.setOnClickListener {
                activity.sharePost(postId.toString())
            }
            holder.card.btnComment.setOnClickListener {
                activity.viewPost(postId)
            }
            holder.card.medalImageView.setOnClickListener {
                activity.viewPost(postId)
            }
            holder.card.tvPostBody.setOnClickListener {
                activity.viewPost(postId)
            }
            // Opens a dialog pinned to the bottom and as wide as the stored device width, whose
            // buttons depend on whether the signed-in user wrote the post.
            holder.card.postActionsBtn.setOnClickListener {
                val dialog = Dialog(activity)
                dialog.setContentView(R.layout.post_actions_dialog_layout)
                dialog.setTitle("")
                dialog.setCancelable(true)
                dialog.window!!.attributes.gravity = Gravity.BOTTOM
                dialog.window!!.attributes.width = activity.tinyDB.getInt("deviceWidth")
                dialog.show()
                val btnFollowUser = dialog.findViewById<Button>(R.id.btnFollowUser)
                val btnDeletePost = dialog.findViewById<Button>(R.id.btnDeletePost)
                val btSharePost = dialog.findViewById<Button>(R.id.btSharePost)
                val btnMarkSlipWon = dialog.findViewById<Button>(R.id.btnSlipWon)
                val btnReportUser = dialog.findViewById<Button>(R.id.btnReportPost)
                // Ownership compares the post's numeric user id, as text, with the stored userId
                // string; owners get delete and mark-won, everyone else report and follow.
                if (postUserId.toString() == activity.tinyDB.getString("userId")) {
                    btnDeletePost.visibility = View.VISIBLE
                    btnMarkSlipWon.visibility = View.VISIBLE
                    btnReportUser.visibility = View.GONE
                    btnFollowUser.visibility = View.GONE
                } else {
                    btnDeletePost.visibility = View.GONE
                    btnMarkSlipWon.visibility = View.GONE
                    btnReportUser.visibility = View.VISIBLE
                    btnFollowUser.visibility = View.VISIBLE
                }
                btnFollowUser.text = "Follow @$postUserName"
                // Only "No" offers marking as won; any other value offers unmarking, matching the
                // branch in markWon.
                if (slipWon == "No") {
                    btnMarkSlipWon.text = activity.getString(R.string.mark_bet_slip_won)
                } else {
                    btnMarkSlipWon.text = activity.getString(R.string.un_mark_bet_slip_won)
                }
                btnMarkSlipWon.setOnClickListener { view ->
                    dialog.dismiss()
                    // adapterPosition is read at click time, so it reflects any moves since the
                    // row was bound.
                    activity.markWon(holder.adapterPosition, postId.toString(), slipWon)
                }
                btnFollowUser.setOnClickListener { view ->
                    dialog.dismiss()
                    activity.followUser("Follow", postUserId.toString())
                }
                btSharePost.setOnClickListener { view ->
                    dialog.dismiss()
                    activity.sharePost(postId.toString())
                }
                btnDeletePost.setOnClickListener { view ->
                    dialog.dismiss()
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Alert!")
                    builder.setMessage("Are you sure you want to delete this post?")
                    builder.setCancelable(false)
                    builder.setIcon(R.drawable.logo)
                    // deletePost's request reads the ids from TinyDB, so they are stored before it
                    // is called.
                    builder.setPositiveButton("Yes") { arg0, arg1 ->
                        activity.tinyDB.putInt("postId", postId)
                        activity.tinyDB.putInt("postUserId", postUserId)
                        activity.deletePost(holder.adapterPosition)
                    }
                    // No only closes this confirmation; the actions dialog was already dismissed.
                    builder.setNegativeButton("No") { dialog, which -> dialog.cancel() }
                    val dialog2 = builder.create()
                    dialog2.show()
                }
                btnReportUser.setOnClickListener { view ->
                    dialog.dismiss()
                    // The report form uses a full-screen light theme with no title bar.
                    val builder = AlertDialog.Builder(
                        activity,
                        android.R.style.Theme_Light_NoTitleBar
                    )
                    val inflater = activity.layoutInflater
                    val dialogView = inflater.inflate(R.layout.report_user_layout, null)
                    builder.setView(dialogView)
                    builder.setCancelable(false)
                    val dialog1 = builder.create()
                    dialog1.setTitle("Report Post")
                    dialog1.setIcon(R.drawable.report)
                    dialog1.show()
                    // The form stays open on invalid input and closes only once a report has been
                    // sent.
                    dialogView.findViewById<View>(R.id.btnSendReport)
                        .setOnClickListener {
                            val reason = dialogView.findViewById<EditText>(R.id.editTextReason)
                            val reasonTxt = reason.text.toString()
                            // Blank text asks for a reason; 1 to 3 characters are refused; 4 or
                            // more, spaces included, are sent, so "spam" passes and "ad" does not.
                            if (reasonTxt.isNotBlank()) {
                                if (reasonTxt.length >= 4) {
                                    activity.sendReportedPost(
                                        reasonTxt,
                                        postId.toString(),
                                        postUserId.toString()
                                    )
                                    dialog1.dismiss()
                                } else {
                                    activity.toastMsg("Reason must be at least 4 characters")
                                }
                            } else {
                                activity.toastMsg("Enter Reason")
                            }
                        }
                    dialogView.findViewById<View>(R.id.btnCancelReport).setOnClickListener {
                        if (dialog1.isShowing) {
                            dialog1.dismiss()
                        }
                    }
                }
            }

            // When the last row is bound, the list holds at least 20 rows and more posts are
            // expected, the next page is fetched with this last post's id as the anchor.
            if (position >= itemCount - 1) {
                if (itemCount >= 20) {
                    if (hasMoreNewPosts) {
                        loadPosts(postId, true, false)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return wonBetsList.size
        }

        /**
         * Holds the inflated card; its children are looked up through it at bind time.
         */
        inner class PostViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }

    /**
     * slipWon is the state before the click. On SUCCESS a "No" post becomes "Yes" in place and its
     * row is rebound; otherwise the unmarked post is removed from this list.
     */
    private fun markWon(position: Int, postId: String, slipWon: String) {
        val url = Config.baseUrl + "index.php/app/markWon"

        val queue = AppClass.requestQueue
        val activity = this
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                if (response.contains("SUCCESS")) {
                    if (slipWon == "No") {
                        wonBetsList[position].slipWon = "Yes"
                        posts_listview.adapter!!.notifyItemChanged(position)
                    } else {
                        wonBetsList.removeAt(position)
                        posts_listview.adapter!!.notifyItemRemoved(position)
                    }
                } else {
                    activity.toastMsg("Try Again")
                }
            },
            Response.ErrorListener { error ->
                activity.toastMsg("Try again")
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["userId"] = tinyDB.getString("userId")
                params["postId"] = postId
                params["slipWon"] = slipWon
                return params
            }
        }
        val socketTimeout = 50000
        // No retries, so the POST is not sent a second time after a timeout.
        val policy = DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        postRequest.retryPolicy = policy
        queue.add(postRequest)
    }

    /**
     * Any response without SUCCESS, and any network error, shows the same failure string; only
     * SUCCESS gives a distinct message.
     */
    private fun sendReportedPost(reportReason: String, reportPostId: String, postUserId: String) {
        toastMsg("Reporting...")
        val url = Config.baseUrl + "index.php/app/reportPost"
        val queue = AppClass.requestQueue
        val activity = this
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                if (response.contains("SUCCESS")) {
                    val text = "Reported Successfully"
                    activity.toastMsg(text)
                } else if (response.contains("FAILED")) {
                    val msg = getString(R.string.failed_report)
                    activity.toastMsg(msg)
                } else {
                    val msg = getString(R.string.failed_report)
                    activity.toastMsg(msg)
                }
            },
            Response.ErrorListener { error ->
                val msg = getString(R.string.failed_report)
                activity.toastMsg(msg)
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["reason"] = reportReason
                params["postId"] = reportPostId
                params["postUserId"] = postUserId
                params["userId"] = tinyDB.getString("userId")
                return params
            }
        }
        val socketTimeout = 50000//50 seconds - change to what you want
        val policy = DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        postRequest.retryPolicy = policy
        queue.add(postRequest)
    }

    /**
     * ViewPostActivity learns which post to show from the viewPostId key in TinyDB.
     */
    private fun viewPost(postId: Int) {
        tinyDB.putString("viewPostId", postId.toString())
        val i = Intent(this, ViewPostActivity::class.java)
        startActivity(i)
    }

    /**
     * Only a SUCCESS response gives feedback, worded by action: "Follow" shows Followed and any
     * other value Unfollowed. name and userId are read from TinyDB when the request is built.
     */
    private fun followUser(action: String, viewUserId: String) {
        val url = Config.baseUrl + "index.php/app/followUser"
        val queue = AppClass.requestQueue
        val activity = this
        val postRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener { response ->
                if (response.contains("SUCCESS")) {
                    if (action == "Follow") {
                        val text = "Followed"
                        activity.toastMsg(text)
                    } else {
                        val text = "Unfollowed"
                        activity.toastMsg(text)
                    }
                } else if (response.contains("Try Again")) {
                }
            },
            Response.ErrorListener { error -> activity.toastMsg("Try again") }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["action"] = action
                params["name"] = tinyDB.getString("userName")
                params["userId"] = tinyDB.getString("userId")
                params["viewUserId"] = viewUserId
                return params
            }
        }
        val socketTimeout = 50000
        val policy = DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        postRequest.retryPolicy = policy
        queue.add(postRequest)
    }

    /**
     * Opens a zoomable full-screen viewer holding just this one image, with the thumbnail strip
     * hidden.
     */
    private fun zoomImage(imgPath: String) {
        val image = ArrayList<String>()
        image.add(imgPath)
        PopopDialogBuilder(this)
            .setList(image)
            .setHeaderBackgroundColor(R.color.colorPrimary)
            .setDialogBackgroundColor(R.color.color_dialog_bg)
            .setCloseDrawable(R.drawable.ic_close_white_24dp)
            .showThumbSlider(false)
            .setSliderImageScaleType(ImageView.ScaleType.CENTER_INSIDE)
            .setIsZoomable(true).build().show()
    }

    /**
     * Non-cancelable alert with a single Ok button; sendFCM uses it to show a JSON error.
     */
    private fun msgDialog(msg: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alert!")
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)
        builder.setNegativeButton("Ok") { dialog, which -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * position and totalLikesCount come from bind time. On SUCCESS the stored count becomes
     * totalLikesCount + 1, so "7" becomes "8", and the row is rebound; the author is notified
     * unless the liker is the author or the author's token is "NA". A DUBLICATE response only
     * shows Liked and leaves the count alone.
     */
    private fun likePost(
        position: Int,
        totalLikesCount: Int,
        userToken: String,
        postId: String,
        postUserId: String
    ) {
        val url = Config.baseUrl + "index.php/app/likePost"

        val queue = AppClass.requestQueue
        val activity = this
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                if (response.contains("SUCCESS")) {
                    wonBetsList[position].postLikesCount =
                        (totalLikesCount + 1).toString()
                    posts_listview.adapter!!.notifyItemChanged(position)
                    if (postUserId != tinyDB.getString("userId") && userToken != "NA") {
                        sendFCM(tinyDB.getString("userName") + " likes your post", userToken, "POST LIKE", postId)
                    }
                } else if (response.contains("DUBLICATE")) {
                    val msg = "Liked"
                    activity.toastMsg(msg)
                }
            },
            Response.ErrorListener { error ->
                activity.toastMsg("Try again")
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["name"] = tinyDB.getString("userName")
                params["userId"] = tinyDB.getString("userId")
                // These two ids come from TinyDB, written by the like button's handler, not from
                // this method's parameters.
                params["postId"] = tinyDB.getInt("postId").toString()
                params["postUserId"] = tinyDB.getInt("postUserId").toString()
                return params
            }
        }
        val socketTimeout = 50000
        val policy = DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        postRequest.retryPolicy = policy
        queue.add(postRequest)
    }

    /**
     * adapterPosition picks the row when the request is made; the ids sent are the ones the
     * confirm handler stored in TinyDB.
     */
    private fun deletePost(adapterPosition: Int) {
        // The list can change before the server answers, so the post is looked up again then.
        val post = wonBetsList[adapterPosition]
        val url = Config.baseUrl + "index.php/app/deletePost"

        val queue = AppClass.requestQueue
        val activity = this
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                val position = wonBetsList.indexOf(post)
                if (response.contains("SUCCESS")) {
                    // A negative index means the post has already left the list, so nothing is
                    // removed.
                    if (position >= 0) {
                        wonBetsList.removeAt(position)
                        posts_listview.adapter!!.notifyItemRemoved(position)
                    }
                } else {
                    activity.toastMsg("Try Again")
                }
            },
            Response.ErrorListener { error ->
                activity.toastMsg("Try again")
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["name"] = tinyDB.getString("userName")
                params["userId"] = tinyDB.getString("userId")
                params["postId"] = tinyDB.getInt("postId").toString()
                params["postUserId"] = tinyDB.getInt("postUserId").toString()
                return params
            }
        }
        val socketTimeout = 50000
        val policy = DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        postRequest.retryPolicy = policy
        queue.add(postRequest)
    }

    private fun toastMsg(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The check keeps the indicator from being set to the state it already has.
     */
    private fun setRefreshingSwipeFalse() {
        if (swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Same guard as above, for turning the indicator on at the start of a load.
     */
    private fun setRefreshingSwipeTrue() {
        if (!swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = true
        }
    }

    /**
     * Shares a web link to the post as plain text through an ACTION_SEND intent.
     */
    private fun sharePost(postId: String) {
        val mUrl = "http://tips.example/index.php/posts/viewPost?postId=$postId"
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, mUrl)
        sendIntent.type = "text/plain"
        startActivity(sendIntent)
    }

    /**
     * Shortens a count: values under 1000 are returned as is; larger ones keep their leading group
     * of one to three digits, add one truncated decimal only when that group is a single digit and
     * the next digit is not 0, then append the suffix for the power of 1000. So 1500 gives 1.5k,
     * 1000 gives 1k, 1999 gives 1.9k, 25300 gives 25k and 1200000 gives 1.2m.
     */
    private fun format(value: Long): String {
        if (value < 1000) return value.toString()

        val valueString = value.toString()
        // number of thousands groups after the leading digits, 1 for k, 2 for m ...
        val group = (valueString.length - 1) / 3
        // digits in front of the first thousands group
        var len = (valueString.length - 1) % 3 + 1
        // Four slots always suffice: up to three digits plus a suffix, or one digit, a point, one
        // digit and a suffix.
        val chars = CharArray(4)
        for (i in 0 until len) {
            chars[i] = valueString[i]
        }
        // a single leading digit gets one decimal place, e.g. 1.5k
        if (len == 1 && valueString[1] != '0') {
            chars[len++] = '.'
            chars[len++] = valueString[1]
        }
        // group is at least 1 for any value of 1000 or more, so the index is never negative; a
        // 19-digit Long gives group 6, the last suffix.
        chars[len++] = SUFFIXES[group - 1]
        return String(chars, 0, len).replace(".0", "")
    }

    /**
     * Builds a data-only message: the fields sit under "data" for the receiving app to read, the
     * recipient's token goes in "to", and priority is high. commentId is always "0" here. A
     * JSONException is shown in an alert and nothing is sent.
     */
    private fun sendFCM(notificationMsg: String, userToken: String, fcmType: String, postId: String) {
        val notification = JSONObject()
        val notificationBody = JSONObject()
        try {
            notificationBody.put("title", fcmType)
            notificationBody.put("body", notificationMsg)
            notificationBody.put("sound", "default")
            notificationBody.put("badge", "1")
            notificationBody.put("postId", postId)
            notificationBody.put("commentId", "0")
            notificationBody.put("userId", tinyDB.getString("userId"))
            notificationBody.put("userName", tinyDB.getString("userName"))
            notificationBody.put("loginName",tinyDB.getString("loginName"))
            notification.put("to", userToken)
            notification.put("data", notificationBody)
            notification.put("priority", "high")
            sendNotification(notification)
        } catch (e: JSONException) {
            msgDialog("onCreate: " + e.message)
        }
    }

    /**
     * Posts the JSON to the FCM legacy HTTP endpoint; the Authorization header is "key=" plus a
     * string resource, and the reply is only printed.
     */
    private fun sendNotification(notification: JSONObject) {

        val serverKey = "key=" + getString(R.string.fcmServerKey)
        val contentType = "application/json"
        val FCM_API = "https://fcm.googleapis.com/fcm/send"

        val requestQueue = AppClass.requestQueue
        val jsonObjectRequest = object : JsonObjectRequest(FCM_API, notification,
            Response.Listener<JSONObject> { response ->
                println("onResponse: $response")
            },
            Response.ErrorListener { error ->
                this@WonBetsActivity.toastMsg("Request error")
            }) {

            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = serverKey
                params["Content-Type"] = contentType
                return params
            }
        }
        // Shares the app-wide queue with the server requests, so it is sent alongside them.
        requestQueue.add(jsonObjectRequest)
    }
}
