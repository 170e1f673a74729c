/*
 * Shows one comment and its replies as loaded from the server, and lets the user like the comment,
 * post a reply, and like or delete replies. onCreate reads the post, comment and author ids from
 * TinyDB, which another screen must have saved first. loadComment then fills the header and calls
 * loadReplies, which refills repliesList and installs a new ReplyAdapter over it. A row's like or
 * delete button stores replyId and replyUserId in TinyDB before calling likeReply or deleteReply,
 * and those requests read the ids back when Volley builds their parameters; saveReply passes the
 * reply text to postReply the same way. Successful likes and replies can push a message to the
 * author through sendFCM and sendNotification.
 */
package com.quavarix.mkeka

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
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

import kotlinx.android.synthetic.main.activity_view_comment.*
import kotlinx.android.synthetic.main.reply_item_layout.view.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every request goes through the shared AppClass.requestQueue, and Volley runs its listeners on
 * the main thread, so the listeners below update views and repliesList directly.
 */
class ViewCommentActivity : AppCompatActivity() {

    lateinit var tinyDB: TinyDB
    /**
     * Read from TinyDB in onCreate. It is sent with likeComment and postReply, and likeComment
     * checks it against the current user id so a user who likes their own comment gets no
     * notification.
     */
    var commentUserId = "0"
    /**
     * Set from the server's commentLikesCount on each loadComment. likeComment shows this value
     * plus one on success and does not change the field.
     */
    var totalLikesCount = 0
    var viewPostId = "0"
    var viewCommentId = "0"
    /**
     * Starts as the name saved in TinyDB and is replaced by the author name from loadComment. It
     * is written back to TinyDB when the author's profile is opened.
     */
    var viewUserName = "0"
    /**
     * Backing list for ReplyAdapter. loadReplies clears and refills it, postReply appends to it
     * and deleteReply removes from it; each change is followed by an adapter notify or a new
     * adapter.
     */
    var repliesList: MutableList<CommentReply> = ArrayList()
    /**
     * Stays "0" until loadComment returns, so profile taps and postReply's self-check made before
     * then use "0".
     */
    var viewUserId = "0"
    /**
     * The author's push token from loadComment. "NA" means no token, and then likeComment and
     * postReply send no notification.
     */
    var theUserToken = "NA"
    /**
     * format uses SUFFIXES[i - 1], where i is the number of three-digit groups after the leading
     * digits: 'k' covers 1,000 to 999,999, 'm' covers the next group, and so on.
     */
    private val SUFFIXES = charArrayOf(
        'k', 'm', 'g','t', 'p', 'e'
    )

    /**
     * setLayoutManager must run before loadComment, because loadReplies casts the current adapter
     * to ReplyAdapter and the cast needs an adapter to be installed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_comment)
        val actionBar = supportActionBar
        // The !! throws if the activity's theme supplies no action bar.
        actionBar!!.hide()

        tinyDB = TinyDB(this)

        setLayoutManager()

        // These keys are read once here. A later change to them in TinyDB is not seen until the
        // activity is created again.
        viewPostId = tinyDB.getString("viewPostId")
        viewCommentId = tinyDB.getString("viewCommentId")
        commentUserId = tinyDB.getString("commentUserId")
        viewUserName = tinyDB.getString("viewUserName")

        loadComment()

        backBtn.setOnClickListener {
            finish()
        }

        // Passes the like count from the most recent loadComment, not a count the user has already
        // incremented.
        btnLikeComment.setOnClickListener {

            likeComment(totalLikesCount)
        }

        sendBtn.setOnClickListener {
            val replyBody = commentBox.text.toString()
            saveReply(replyBody, commentBox)
        }

        // Pulling to refresh reloads both the comment header and, through loadComment, the
        // replies.
        swipeRefreshComments.setOnRefreshListener {
            loadComment()
        }

        // The intent carries no extras, so the author's id and name are written to TinyDB before
        // the profile screen starts.
        userProfileImage.setOnClickListener {
            tinyDB.putString("viewUserId", viewUserId)
            tinyDB.putString("viewUserName", viewUserName)
            val intent = Intent(this, UserProfileActivity::class.java)
            startActivity(intent)
        }

        tvUserName.setOnClickListener {
            tinyDB.putString("viewUserId", viewUserId)
            tinyDB.putString("viewUserName", viewUserName)
            val intent = Intent(this, UserProfileActivity::class.java)
            startActivity(intent)
        }
    }

    private fun isConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null
    }

    /**
     * An empty ReplyAdapter is installed here so that a ReplyAdapter is always in place before the
     * first loadReplies call.
     */
    private fun setLayoutManager() {
        replies_listview.layoutManager = LinearLayoutManager(this)
        val itemDecor = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // Context.getDrawable(int) exists only from API 21, so older devices keep the default
        // divider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            itemDecor.setDrawable(getDrawable(R.drawable.list_divider)!!)
        }
        replies_listview.addItemDecoration(itemDecor)

        replies_listview.adapter= ReplyAdapter()
    }

    /**
     * Turns on the refresh spinner. The response handler turns it off, and loadReplies, called
     * from inside that handler, turns it on again.
     */
    private fun loadComment() {
        setRefreshingSwipeTrue()
        val url = Config.baseUrl+"index.php/app/viewComment"
        val requestQueue = AppClass.requestQueue

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                setRefreshingSwipeFalse()
                println("RESPONSE: $response")

                try {
                    val jsonArray = JSONArray(response)
                    val jsonSize = jsonArray.length()

                    // Each array object overwrites the header fields, so with several objects the
                    // last one is shown. Each object also starts its own replies request.
                    if (jsonSize > 0) {
                        for (i in 0 until jsonSize) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val commentId = jsonObject.getInt("commentId")
                            val commentUserId = jsonObject.getInt("commentUserId")
                            val commentUserName = jsonObject.getString("commentUserName")
                            val commentDate = jsonObject.getString("commentDate")
                            val commentBody = jsonObject.getString("commentBody")
                            val commentLikesCount = jsonObject.getString("commentLikesCount")
                            val userToken = jsonObject.getString("userToken")
                            val replyCount = jsonObject.getString("replyCount")

                            theUserToken = userToken
                            // toInt throws on a count that is not numeric; the catch below turns
                            // that into the error toast.
                            totalLikesCount = commentLikesCount.toInt()
                            viewUserId = commentUserId.toString()
                            viewUserName = commentUserName

                            tvUserName.text = commentUserName
                            tvPostBody.text = commentBody
                            tvPostDate.text = commentDate
                            // For example, a count of "1500" is shown as "1.5k Likes".
                            tvLikesCount.text = "${format(commentLikesCount.toLong())} Likes"

                            tinyDB.putString("postUserId", commentUserId.toString())
                            tinyDB.putString("commentsRepliesCount", replyCount)

                            val profileImage = jsonObject.getString("profileImage")

                            // "NA" means the author has no picture, so no image is loaded and the
                            // view keeps whatever it already shows.
                            if(profileImage != "NA"){
                                val imgUrl = Config.baseUrl+"images/userimages/$profileImage"

                                Picasso.get()
                                    .load(imgUrl)
                                    .resize(40,40)
                                    .centerCrop(Gravity.CENTER)
                                    .transform(CircleTransform())
                                    .into(userProfileImage)
                            }

                            // Replies are fetched by the comment id from the response, not by
                            // viewCommentId.
                            loadReplies(commentId)
                        }
                    }
                    else{
                        // An empty array means the server found no comment for viewCommentId.
                        toastMsg("Comment not found")
                    }
                }
                catch (e: Exception){
                    setRefreshingSwipeFalse()
                    toastMsg(getString(R.string.error_slips))
                }
            }, Response.ErrorListener {
                setRefreshingSwipeFalse()
                toastMsg(getString(R.string.error_slips))
            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = LinkedHashMap<String, String>()

                params["commentId"] = viewCommentId
                params["userId"] = tinyDB.getString("userId")

                return params
            }
        }
        // Timeout of 50000 ms with Volley's default retry count, so a slow load can be sent again.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(stringRequest)
    }

    private fun zoomImage(imageUrl: String) {
        val images = ArrayList<String>()
        images.add(imageUrl)
        PopopDialogBuilder(this)
            .setList(images)
            .setHeaderBackgroundColor(R.color.colorPrimary)
            .setDialogBackgroundColor(R.color.color_dialog_bg)
            .setCloseDrawable(R.drawable.ic_close_white_24dp)
            .showThumbSlider(false)
            .setSliderImageScaleType(ImageView.ScaleType.CENTER_INSIDE)
            .setIsZoomable(true)
            .build()
            .show()
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks the state first so the spinner is changed only when it differs.
     */
    private fun setRefreshingSwipeFalse(){
        if(swipeRefreshComments.isRefreshing)
            swipeRefreshComments.isRefreshing = false
    }
    private fun setRefreshingSwipeTrue(){
        if(!swipeRefreshComments.isRefreshing)
            swipeRefreshComments.isRefreshing = true
    }

    /**
     * Clears the old rows and notifies the adapter before fetching, so a reload never shows stale
     * replies next to new ones.
     */
    private fun loadReplies(commentId: Int) {
        setRefreshingSwipeTrue()
        if (repliesList.size > 0){
            repliesList.clear()
            (replies_listview.adapter as ReplyAdapter).notifyDataSetChanged()
        }
        val url = Config.baseUrl+"index.php/app/commentReplies"
        val requestQueue = AppClass.requestQueue

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                setRefreshingSwipeFalse()
                try {
                    val jsonArray = JSONArray(response)
                    val jsonSize = jsonArray.length()

                    // All rows are built from repliesList and a new ReplyAdapter is installed,
                    // instead of notifying the one already in place.
                    if (jsonSize > 0) {
                        for (i in 0 until jsonSize) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val replyId = jsonObject.getInt("replyId")
                            val replyUserId = jsonObject.getInt("replyUserId")
                            val replyDate = jsonObject.getString("replyDate")
                            val replyBody = jsonObject.getString("replyBody")
                            val replyUserName = jsonObject.getString("replyUserName")
                            val profileImage = jsonObject.getString("profileImage")
                            val userToken = jsonObject.getString("userToken")
                            val replyLikesCount = jsonObject.getInt("replyLikesCount")

                            repliesList.add(
                                CommentReply(
                                    replyId,
                                    replyBody,
                                    replyDate,
                                    replyUserId,
                                    replyUserName,
                                    replyLikesCount,
                                    profileImage,
                                    userToken
                                )
                            )
                        }
                        replies_listview.adapter = ReplyAdapter()
                    } else {
                        // No replies: only a toast is shown, and the list stays empty because it
                        // was cleared above.
                        toastMsg(getString(R.string.no_replies))
                    }
                }
                catch (e: Exception){
                    // If parsing fails partway through, the replies already added stay in
                    // repliesList, but the new adapter is not installed.
                    setRefreshingSwipeFalse()
                    toastMsg(getString(R.string.error_replies))
                }
            }, Response.ErrorListener {
                setRefreshingSwipeFalse()
                toastMsg(getString(R.string.error_replies))
            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = LinkedHashMap<String, String>()

                params["commentId"] = commentId.toString()
                params["userId"] = tinyDB.getString("userId")

                return params
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(stringRequest)
    }

    /**
     * position and totalLikesCount are used only to update the row on success. The request itself
     * sends the reply ids that the row's like button stored in TinyDB.
     */
    private fun likeReply(
        position: Int,
        totalLikesCount: Int,
        userToken: String,
        replyUserId: String
    ) {
        val url = Config.baseUrl + "index.php/app/likeReply"
        val requestQueue = AppClass.requestQueue

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->

                if (response.contains("SUCCESS")) {
                    // Sets the count to the bind-time count plus one, so a row bound with 4 likes
                    // shows 5, and then rebinds that row.
                    repliesList[position].replyLikesCount = (totalLikesCount + 1)
                    replies_listview.adapter!!.notifyItemChanged(position)

                    // Notifies the reply's author unless the author has no token ("NA") or is the
                    // current user.
                    if(userToken != "NA" && replyUserId != tinyDB.getString("userId"))
                        sendFCM(tinyDB.getString("userName")+" liked your reply", userToken, "REPLY LIKE")

                } else if (response.contains("DUBLICATE")) {
                    toastMsg("Liked")
                }
                else if(response.contains("Try Again")){

                }
            }, Response.ErrorListener {

            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = LinkedHashMap<String, String>()
                params["name"] = tinyDB.getString("userName")
                params["userId"] = tinyDB.getString("userId")
                // Read at the moment Volley builds the body, so TinyDB must still hold the ids
                // that the row's like button stored just before this call.
                params["replyId"] = tinyDB.getInt("replyId").toString()
                params["replyUserId"] = tinyDB.getInt("replyUserId").toString()

                return params
            }
        }
        // Zero retries: a request that times out is not sent a second time.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(stringRequest)
    }

    private fun deleteReply(adapterPosition: Int) {
        // The list can change before the server answers, so the reply is looked up again then.
        val reply = repliesList[adapterPosition]
        val url = Config.baseUrl + "index.php/app/deleteReply"
        val requestQueue = AppClass.requestQueue

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->

                val position = repliesList.indexOf(reply)
                // indexOf gives -1 when repliesList no longer holds that entry, for example after
                // a reload replaced the list contents, and then no row is removed.
                if (response.contains("SUCCESS") && position >= 0) {
                    repliesList.removeAt(position)
                    replies_listview.adapter!!.notifyItemRemoved(position)
                }
                else if(response.contains("Try Again")){

                }
            }, Response.ErrorListener {
                toastMsg("Try again")
            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = LinkedHashMap<String, String>()
                params["name"] = tinyDB.getString("userName")
                params["userId"] = tinyDB.getString("userId")
                // Uses the same TinyDB keys as likeReply; the row's delete button stores them just
                // before deleteReply runs.
                params["replyId"] = tinyDB.getInt("replyId").toString()
                params["replyUserId"] = tinyDB.getInt("replyUserId").toString()

                return params
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(stringRequest)
    }

    /**
     * Inner class so that it reads the activity's repliesList and tinyDB. getItemCount follows the
     * list size, so every change to the list needs a matching notify call.
     */
    inner class ReplyAdapter :
        RecyclerView.Adapter<ReplyAdapter.ReplyViewHolder>() {
        /**
         * Holds the inflated row; the synthetic view properties are looked up on card.
         */
        inner class ReplyViewHolder(val card: View) : RecyclerView.ViewHolder(card)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ReplyViewHolder {
            /**
             * attachToRoot is false because RecyclerView attaches the row itself.
             */
            return ReplyViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.reply_item_layout, parent, false)
            )
        }

        /**
         * The model's values are copied into locals here, so the click listeners use the values
         * from bind time, such as the like count that likeReply increments.
         */
        override fun onBindViewHolder(
            holder: ReplyViewHolder,
            position: Int
        ) {
            val model = repliesList[position]
            val replyId = model.replyId
            val replyBody = model.replyBody
            val replyLikesCount = model.replyLikesCount
            val replyDate = model.replyDate
            val replyUserId = model.replyUserId
            val replyUserName = model.replyUserName
            val profileImage = model.profileImage
            val userToken = model.userToken

            holder.card.tvReplyUserName.text = replyUserName
            holder.card.tvReplyBody.text = replyBody
            holder.card.tvReplyDate.text = replyDate
            // For example, 2000 is shown as "2k likes".
            holder.card.tvReplyLikesCount.text = "${format(replyLikesCount.toLong())} likes"

            // Only the reply's author sees the delete button; the ids are compared as strings.
            if(replyUserId.toString() == tinyDB.getString("userId"))
                holder.card.btnDeleteReply.visibility = View.VISIBLE
            else
                holder.card.btnDeleteReply.visibility = View.GONE

            // Loads the picture only when profileImage is not "NA"; the 30x30 image is cropped to
            // a circle.
            if(profileImage != "NA"){
                val imgUrl = Config.baseUrl+"images/userimages/$profileImage"
                Picasso.get()
                    .load(imgUrl)
                    .resize(30, 30)
                    .centerCrop(Gravity.CENTER)
                    .transform(CircleTransform())
                    .into(holder.card.userProfileImage)
            }

            holder.card.userProfileImage.setOnClickListener {
                tinyDB.putString("viewUserId", replyUserId.toString())
                tinyDB.putString("viewUserName", replyUserName)
                val intent = Intent(this@ViewCommentActivity, UserProfileActivity::class.java)
                startActivity(intent)
            }

            holder.card.tvReplyUserName.setOnClickListener {
                tinyDB.putString("viewUserId", replyUserId.toString())
                tinyDB.putString("viewUserName", replyUserName)
                val intent = Intent(this@ViewCommentActivity, UserProfileActivity::class.java)
                startActivity(intent)
            }

            // The ids must be stored before likeReply, because its request reads them from TinyDB
            // rather than from its arguments.
            holder.card.btnLikeReply.setOnClickListener {
                tinyDB.putInt("replyId", replyId)
                tinyDB.putInt("replyUserId", replyUserId)

                // adapterPosition gives the row's current position, which can differ from the
                // position it was bound at.
                likeReply(holder.adapterPosition,replyLikesCount,userToken,replyUserId.toString())
            }

            holder.card.btnDeleteReply.setOnClickListener {
                // Stored for deleteReply's request parameters, in the same way as the like button
                // above.
                tinyDB.putInt("replyId", replyId)
                tinyDB.putInt("replyUserId", replyUserId)

                deleteReply(holder.adapterPosition)
            }

        }

        override fun getItemCount(): Int {
            return repliesList.size
        }
    }

    /**
     * The dialog cannot be cancelled, so only the Ok button closes it.
     */
    private fun msgDialog(msg: String) {
        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.setTitle("Alert!")
        dialogBuilder.setMessage(msg)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setIcon(R.drawable.logo)
        dialogBuilder
            .setNegativeButton(
                "Ok"
            ) { dialog, _ ->
                // negative button logic
                dialog.cancel()
            }
        // create alert dialog
        val alertDialog = dialogBuilder.create()
        // show dialog
        alertDialog.show()
    }

    private fun saveReply(replyBody: String, commentBox: EditText) {
        // Blank or whitespace-only text is ignored without any message.
        if(replyBody.isBlank()){
        }
        else{
            // The limit counts characters after removing newlines and spaces, so a 300-character
            // reply with 30 spaces counts as 270 and passes.
            val strReplyBody = replyBody.replace("\n", "").replace(" ", "")

            if(strReplyBody.length > 280){
                msgDialog("Maximum number of characters allowed is 280")
            }
            else{
                //HIDE KEYBOARD
                val inputMethodManager =
                    getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(commentBox.windowToken, 0)

                // postReply takes the text from TinyDB, so it is saved before the box is cleared
                // and the request is queued.
                tinyDB.putString("replyBody", replyBody)
                commentBox.setText("")
                postReply()
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun postReply() {
        toastMsg("Processing..")

        val url = Config.baseUrl + "index.php/app/saveCommentReply"
        val requestQueue = AppClass.requestQueue

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                println("RESPONSE: $response")

                try {
                    // The server answers with an array of saved replies, each with its own status;
                    // only those with status "SUCCESS" are added.
                    val jsonArray = JSONArray(response)
                    val jsonSize = jsonArray.length()

                    if (jsonSize > 0) {
                        for (i in 0 until jsonSize) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val replyId = jsonObject.getInt("replyId")
                            val replyUserId = jsonObject.getInt("replyUserId")
                            val replyDate = jsonObject.getString("replyDate")
                            val replyBody = jsonObject.getString("replyBody")
                            val replyUserName = jsonObject.getString("replyUserName")
                            val profileImage = jsonObject.getString("profileImage")
                            val userToken = jsonObject.getString("userToken")
                            val replyLikesCount = jsonObject.getInt("replyLikesCount")
                            val status = jsonObject.getString("status")

                            if (status == "SUCCESS") {
                                val commentReply = CommentReply(
                                    replyId, replyBody, replyDate, replyUserId, replyUserName, replyLikesCount, profileImage, userToken
                                )
                                // The new reply goes at the end, so its position equals the list
                                // size before adding it.
                                val newPosition = repliesList.size

                                repliesList.add(newPosition, commentReply)

                                //VIEW
                                if (repliesList.size == 1) {
                                    replies_listview.adapter!!.notifyDataSetChanged()
                                } else {
                                    replies_listview.adapter!!.notifyItemInserted(newPosition)
                                }

                                // Uses viewUserId, which loadComment sets, to skip a notification
                                // when users reply to their own comment or when the author has no
                                // token.
                                if (viewUserId != tinyDB.getString("userId") && theUserToken != "NA") {
                                    sendFCM(
                                        tinyDB.getString("userName") + " replied on your comment",
                                        theUserToken, "COMMENT REPLY"
                                    )
                                }
                            } else {
                                toastMsg(getString(R.string.failed_save_reply))
                            }
                        }
                    } else {
                        toastMsg(getString(R.string.failed_save_reply))
                    }
                } catch (e: Exception) {
                    // Any parse error or missing key ends here with the same failure toast as a
                    // rejected save.
                    println("ERROR: ${e.message}")
                    toastMsg(getString(R.string.failed_save_reply))
                }
            }, Response.ErrorListener {
                toastMsg(getString(R.string.failed_save_reply))
            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = LinkedHashMap<String, String>()
                params["name"] = tinyDB.getString("userName")
                params["replyBody"] = tinyDB.getString("replyBody")
                params["userId"] = tinyDB.getString("userId")
                // The post, comment and comment-author ids all come from TinyDB as read in
                // onCreate.
                params["postId"] = viewPostId
                params["commentId"] = viewCommentId
                params["commentUserId"] = commentUserId

                return params
            }
        }
        // Zero retries, so a save that times out is not sent again and cannot be stored twice by a
        // retry.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(stringRequest)
    }

    /**
     * On success, shows the count from the last load plus one; for example, 999 becomes "1k
     * Likes". The screen is not reloaded.
     */
    private fun likeComment(totalLikesCount: Int) {
        val url = Config.baseUrl+"index.php/app/likeComment"
        val requestQueue = AppClass.requestQueue

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->

                if (response.contains("SUCCESS")) {
                    tvLikesCount.text = "${format((totalLikesCount + 1).toLong())} Likes"

                    // Compares commentUserId, taken from TinyDB in onCreate, with the current user
                    // to decide whether to notify.
                    if(theUserToken != "NA" && commentUserId != tinyDB.getString("userId"))
                        sendFCM(tinyDB.getString("userName")+" likes your comment", theUserToken, "COMMENT LIKE")

                } else if (response.contains("DUBLICATE")) {
                    toastMsg("Liked")
                }
                else if(response.contains("Try Again")){

                }
            }, Response.ErrorListener {

            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = LinkedHashMap<String, String>()
                params["name"] = tinyDB.getString("userName")
                params["userId"] = tinyDB.getString("userId")
                params["commentId"] = viewCommentId
                params["commentUserId"] = commentUserId

                return params
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(stringRequest)
    }

    /**
     * Shortens counts of 1000 and over to the leading digits, an optional one-digit decimal and a
     * suffix, truncating rather than rounding: 1500 gives "1.5k", 1999 gives "1.9k", 12345 gives
     * "12k", 1000000 gives "1m". Numbers below 1000, negatives included, are returned as they are.
     */
    private fun format(number: Long): String {
        if (number < 1000) return "" + number

        val s = "" + number
        // i counts the three-digit groups after the leading digits; for "12345", which has 5
        // digits, i = 4 / 3 = 1, which selects 'k'.
        val i = (s.length - 1) / 3
        // j is the number of leading digits, from 1 to 3; for "12345" it is 4 % 3 + 1 = 2, so "12"
        // is copied.
        var j = (s.length - 1) % 3 + 1

        val ca = CharArray(4)
        var k = 0
        do {
            ca[k] = s[k]
            ++k
        } while (k < j)
        // A decimal is added only when there is one leading digit and the next digit is not zero;
        // 1050 therefore gives "1k".
        if (j == 1 && s[1] != '0')
            // The index j++ is evaluated first (slot 1, j becomes 2). The also block then writes
            // s[1] into slot 2 and sets j to 3, and finally '.' goes into slot 1, giving "1.5" for
            // 1500.
            ca[j++] = '.'.also { ca[j++] = s[1] } // add single digit decimal part if required
        // The suffix fills the last used slot of the four-character buffer, for example slot 3 in
        // "1.5k".
        ca[j++] = SUFFIXES[i - 1]
        return String(ca, 0, j).replace(".0", "")
    }

    /**
     * Builds a data-only push message carrying the title, text, post and comment ids and the
     * sender's id, name and login name, addressed to one device token with high priority.
     */
    private fun sendFCM(
        msg: String,
        token: String,
        title: String
    ) {
        val notification = JSONObject()
        val notificationBody = JSONObject()

        try {
            notificationBody.put("title", title)
            notificationBody.put("body", msg)

            notificationBody.put("sound", "default")
            notificationBody.put("badge", "1")
            notificationBody.put("postId", viewPostId)
            notificationBody.put("commentId", viewCommentId)
            notificationBody.put("userId", tinyDB.getString("userId"))
            notificationBody.put("userName", tinyDB.getString("userName"))
            notificationBody.put("loginName", tinyDB.getString("loginName"))

            notification.put("to", token)
            notification.put("data", notificationBody)
            notification.put("priority", "high")

            sendNotification(notification)

        } catch (e: JSONException) {
            // A JSONException from put is shown in the alert dialog, and no notification is sent.
            msgDialog("onCreate: " + e.message)
        }
    }
    /**
     * Posts the message to the FCM send endpoint. JsonObjectRequest uses POST when it is given a
     * request body, and the Authorization header carries "key=" followed by the fcmServerKey
     * string resource.
     */
    private fun sendNotification(notification: JSONObject) {
        val fcmServerKey = "key=" + getString(R.string.fcmServerKey)
        val fcmUrl = "https://fcm.googleapis.com/fcm/send"

        val volleyRequest = AppClass.requestQueue

        val jsonObjectRequest =
            object : JsonObjectRequest(fcmUrl, notification,
                Response.Listener<JSONObject> { response ->
                    println("onResponse: $response")
                },
                Response.ErrorListener { toastMsg("Request error") }) {

                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params["Authorization"] = fcmServerKey
                    params["Content-Type"] = "application/json"
                    return params
                }
            }

        volleyRequest.add(jsonObjectRequest)
    }
}
