/*
 * Shows one post fetched from the server with its comments, and lets the user like the post, like
 * or delete comments, add a comment and share a link to the post. onCreate reads the post id from
 * TinyDB and calls loadPost. loadPost fills the header views and stores the author's id, name and
 * token in fields, then calls loadComments, which refills commentsList for the inner adapter.
 * Volley reads getParams when it builds the body, and several requests get their values from
 * TinyDB keys such as commentId, commentUserId and commentBody, so those keys must be written
 * before the request is queued. After a successful like or comment, sendFCM notifies the author
 * through the FCM send endpoint, but only when the author has a token and is not the current user.
 */
package com.quavarix.mkeka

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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.facebook.ads.InterstitialAd
import com.kodmap.app.library.PopopDialogBuilder
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the state of the post and its comments in plain fields that the network callbacks and the
 * adapter share, so every callback runs against the same activity instance.
 */
class ViewPostActivity : AppCompatActivity() {

    /**
     * Unlike adView, nothing in this class assigns this field.
     */
    private var mAdView: com.facebook.ads.AdView? = null
    private var adView: com.facebook.ads.AdView? = null
    /**
     * Created in onCreate and shown only in onDestroy, through showFbAd.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * The adapter's only data source; loadComments, postComment, likeComment and deleteComment all
     * change it in place and then notify the adapter.
     */
    var commentsList = mutableListOf<PostComment>()
    lateinit var tinyDB: TinyDB
    /**
     * Replaced in onCreate by the TinyDB value. It is sent as postId by the like and comment
     * requests and put into notifications and the share link.
     */
    var viewPostId = "0"
    /**
     * Post author id as a string, set by loadPost; compared with the stored userId so that no
     * notification is sent to yourself.
     */
    var viewUserId = "0"
    var viewUserName = "0"
    /**
     * Raw like count from the last loadPost; likePost shows this plus one on success.
     */
    var totalPostLikes = 0
    /**
     * Starts from the server count and grows by one for each comment saved in this session.
     */
    var thePostCommentsCount = 0
    /**
     * "NA" means no token, and every notification path checks for it. loadPost replaces it with
     * the author's token, so a comment sent before the post loads gets no notification.
     */
    var thePostUserToken = "NA"
    /**
     * Indexed by magnitude - 1 in format: 'k' for thousands and so on up to 'e' for 10^18, which
     * is enough for any positive Long.
     */
    private val SUFFIXES = charArrayOf('k', 'm', 'g', 't', 'p', 'e')

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_post)
        // The !! throws if the theme provides no support action bar.
        supportActionBar!!.hide()

        // The placement id is passed as a literal; the ad is only constructed here.
        interstitialAd = InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID")
        tinyDB = TinyDB(this)
        // Runs before loadPost so that the RecyclerView already has a layout manager and adapter
        // when the comments arrive.
        setLayoutManager()
        viewPostId = tinyDB.getString("viewPostId")
        // viewPostId is the key that another screen wrote; if it is missing, TinyDB returns
        // whatever its getString gives for an absent key.
        loadPost(viewPostId)
        findViewById<Button>(R.id.backBtn).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.btnShare).setOnClickListener {
            sharePost(viewPostId)
        }
        // Nothing disables this button, so each tap sends another like request; the server's
        // DUBLICATE reply is what prevents a double count.
        findViewById<LinearLayout>(R.id.btnLike).setOnClickListener {
            likePost()
        }

        findViewById<Button>(R.id.sendBtn).setOnClickListener {
            // thePostUserToken is read when the button is tapped, so it is the token from the
            // latest loadPost.
            saveComment(findViewById<EditText>(R.id.commentBox).text.toString(), findViewById<EditText>(R.id.commentBox), thePostUserToken)
        }
        // Pull to refresh reloads the whole post, and that reload also reloads the comments.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshComments).setOnRefreshListener {
            loadPost(viewPostId)
        }

        findViewById<ImageView>(R.id.userProfileImage).setOnClickListener {
            // The Intent carries no extras; the user to show is passed only through these TinyDB
            // keys, written before the activity starts.
            tinyDB.putString("viewUserId", viewUserId)
            tinyDB.putString("viewUserName", viewUserName)
            startActivity(Intent(this, UserProfileActivity::class.java))
        }

        findViewById<TextView>(R.id.tvUserName).setOnClickListener {
            tinyDB.putString("viewUserId", viewUserId)
            tinyDB.putString("viewUserName", viewUserName)
            startActivity(Intent(this, UserProfileActivity::class.java))
        }
        initFbAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The interstitial is shown while the activity is being destroyed, that is, on the way out
        // of the post.
        showFbAd()
    }


    private fun showFbAd() {
        // The ad is shown only while the stored adShownFb counter is below 3. The method only
        // reads that counter.
        if (tinyDB.getInt("adShownFb") < 3) {
            try {
                // isAdLoaded is false unless a load has finished. Any exception from the ad SDK is
                // caught and dropped, so leaving the screen never crashes here.
                if (interstitialAd!!.isAdLoaded) {
                    interstitialAd!!.show()
                }
            } catch (
                ignored: Exception) {
            }
        }
    }


    private fun isConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null
    }

    private fun initFbAds() {
        // Builds a 50-dp-high banner and adds it to banner_container; the container must exist in
        // activity_view_post.
        adView = com.facebook.ads.AdView(
            this,
            "YOUR_BANNER_PLACEMENT_ID",
            com.facebook.ads.AdSize.BANNER_HEIGHT_50
        )
        // Find the Ad Container
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)

        // Add the ad view to your activity layout
        adContainer.addView(adView)

        // Request an ad
        adView!!.loadAd()
    }

    /**
     * Likes the post on the server. The reply is matched by substring, and a like is counted only
     * on SUCCESS.
     */
    private fun likePost() {
        val requestURL = Config.baseUrl + "index.php/app/likePost"
        val queue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Method.POST,
            requestURL, Response.Listener<String> {
                // The checks run in order, so a reply that contains both SUCCESS and DUBLICATE is
                // treated as a success.
                if (it.contains("SUCCESS")) {
                    // Shows the raw count without format, so 1500 likes become "1501 Likes" and
                    // not "1.5k". Repeated taps always show totalPostLikes + 1, because the field
                    // itself is never increased.
                    findViewById<TextView>(R.id.tvLikesCount).text = "${totalPostLikes + 1} Likes"
                    // The author is not notified when liking your own post, or when the post owner
                    // has no token.
                    if (viewUserId != tinyDB.getString("userId")) {
                        if (thePostUserToken != "NA") {
                            sendFCM(
                                tinyDB.getString("userName") + " likes your post",
                                thePostUserToken, "POST LIKE"
                            )
                        }
                    }
                } else if (it.contains("DUBLICATE")) {
                    // The server says this user already liked the post; the count is left as it
                    // is.
                    toastMsg("Liked")
                } else if (it.contains("Try Again")) {
                }
            }, Response.ErrorListener {

            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                // Volley sends these as form fields; the name and userId come from the logged-in
                // user's TinyDB entries.
                val params = HashMap<String, String>()

                params.put("name", tinyDB.getString("userName"))
                params.put("userId", tinyDB.getString("userId"))
                params.put("postId", viewPostId)
                params.put("postUserId", viewUserId)
                return params
            }
        }
        // 50-second timeout and zero retries, so a like is sent at most once and cannot be counted
        // twice by an automatic retry.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Sets up the list with a vertical divider and an empty adapter, so the list has an adapter
     * before any data arrives.
     */
    private fun setLayoutManager() {
        findViewById<RecyclerView>(R.id.comments_listview).layoutManager =
            LinearLayoutManager(this)

        var dividerItemDecoration =
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // Context.getDrawable(int) exists only from API 21, so older devices keep the default
        // divider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dividerItemDecoration.setDrawable(getDrawable(R.drawable.list_divider)!!)
        }
        findViewById<RecyclerView>(R.id.comments_listview).addItemDecoration(dividerItemDecoration)
        findViewById<RecyclerView>(R.id.comments_listview).adapter =
            CommentAdapter()
    }

    /**
     * Fetches the post as a JSON array and fills the header views from each element. Any parse
     * error, missing key or non-numeric count ends in the catch block and shows error_slips.
     */
    private fun loadPost(postId: String) {
        // The spinner is turned on here and off in every response path, so it also shows during a
        // programmatic reload.
        setRefreshingSwipeTrue()
        val requestURL = Config.baseUrl + "index.php/app/viewPost"

        val queue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Method.POST,
            requestURL, Response.Listener<String> {
                setRefreshingSwipeFalse()
                println("RESPONSE: " + it)
                try {
                    // The reply must be a JSON array; an object or plain text throws and goes to
                    // the catch block.
                    val result = JSONArray(it)
                    var dataSize = result.length()

                    if (dataSize > 0) {
                        // Each element overwrites the same views and fields and starts its own
                        // loadComments, so only the last element's values remain.
                        for (i in 0 until dataSize) {
                            val finalObject = result.getJSONObject(i)
                            // This Int shadows the String parameter postId; the Int form is what
                            // goes to loadComments.
                            val postId = finalObject.getInt("postId")
                            val postUserId = finalObject.getInt("postUserId")
                            val postUserToken = finalObject.getString("postUserToken")
                            val postUserName = finalObject.getString("postUserName")
                            val postCountryName = finalObject.getString("postCountryName")
                            val postCountryCode = finalObject.getString("postCountryCode")
                            val postBody = finalObject.getString("postBody")
                            val postDate = finalObject.getString("postDate")
                            val postLikesCount = finalObject.getString("postLikesCount")
                            val postCommentsCount = finalObject.getString("postCommentsCount")
                            val postImage = finalObject.getString("postImage")
                            val slipWon = finalObject.getString("slipWon")

                            // The count arrives as a string, and toInt throws if it is not a whole
                            // number.
                            totalPostLikes = postLikesCount.toInt()
                            if (slipWon == "Yes") {
                                findViewById<LinearLayout>(R.id.medalImageView).visibility =
                                    View.VISIBLE
                            } else {
                                findViewById<LinearLayout>(R.id.medalImageView).visibility =
                                    View.GONE
                            }
                            viewUserId = postUserId.toString()
                            viewUserName = postUserName
                            thePostCommentsCount = postCommentsCount.toInt()
                            thePostUserToken = postUserToken
                            findViewById<TextView>(R.id.tvUserName).text = postUserName
                            findViewById<TextView>(R.id.tvPostDate).text = postDate
                            // A body of "NA" leaves the TextView with its previous text (from the
                            // layout or an earlier load).
                            if (postBody != "NA") {
                                findViewById<TextView>(R.id.tvPostBody).text = postBody
                            }
                            findViewById<TextView>(R.id.tvCommentsCount).text =
                                "${format(postCommentsCount.toLong())} Comments"
                            findViewById<TextView>(R.id.tvLikesCount).text =
                                "${format(postLikesCount.toLong())} Likes"
                            // postComment sends these TinyDB values as postUserId, so they must be
                            // stored before the user comments.
                            tinyDB.putString("postUserId", postUserId.toString())
                            tinyDB.putString("postCommentsCount", postCommentsCount)
                            val userImage = finalObject.getString("profileImage")
                            // "NA" means the user has no profile image, and the view keeps its
                            // current image.
                            if (userImage != "NA") {
                                val imageUrl =
                                    Config.baseUrl + "images/userimages/" + userImage
                                Picasso.get().load(imageUrl).resize(40, 40).centerCrop(Gravity.CENTER)
                                    .transform(CircleTransform())
                                    .into(findViewById<ImageView>(R.id.userProfileImage))
                            }
                            if (postImage != "NA") {
                                findViewById<ImageView>(R.id.postImageView).visibility = View.VISIBLE
                                val imageUrl = Config.baseUrl + "images/posts/" + postImage
                                // A third of the stored screen height by the full width. For
                                // example, 1920 and 1080 give a 1080 x 640 center crop.
                                val maxHeight = tinyDB.getInt("deviceHeight") / 3
                                val maxWidth = tinyDB.getInt("deviceWidth")
                                Picasso.get().load(imageUrl).resize(maxWidth, maxHeight)
                                    .centerCrop(
                                        Gravity.CENTER
                                    )
                                    .into(findViewById<ImageView>(R.id.postImageView))
                                // The listener captures this image URL, so the zoom dialog opens
                                // the image from the latest load.
                                findViewById<ImageView>(R.id.postImageView).setOnClickListener {
                                    zoomImage(imageUrl)
                                }
                            } else {
                                findViewById<ImageView>(R.id.postImageView).visibility = View.GONE
                            }

                            loadComments(postId)
                        }
                    } else {
                        // An empty array means the post was not found, and the header keeps
                        // whatever it showed before.
                        toastMsg(getString(R.string.not_slips))
                    }
                } catch (e: Exception) {
                    // The spinner is reset here too, because an exception can stop the code before
                    // the normal reset has any effect.
                    setRefreshingSwipeFalse()
                    toastMsg(getString(R.string.error_slips))
                }
            }, Response.ErrorListener {
                setRefreshingSwipeFalse()
                toastMsg(getString(R.string.error_slips))
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["postId"] = postId
                params["userId"] = tinyDB.getString("userId")
                return params
            }
        }
        // Unlike the write requests, a read uses the library's default retry count, since fetching
        // again does no harm.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Opens a full-screen zoomable viewer with just this one image, with the thumbnail strip
     * turned off.
     */
    private fun zoomImage(thumbImage: String) {
        val strings: ArrayList<String> = ArrayList()
        strings.add(thumbImage)

        val popUpDialog = PopopDialogBuilder(this)
            .setList(strings)
            .setHeaderBackgroundColor(R.color.colorPrimary)
            .setDialogBackgroundColor(R.color.color_dialog_bg)
            .setCloseDrawable(R.drawable.ic_close_white_24dp)
            .showThumbSlider(false)
            .setSliderImageScaleType(ImageView.ScaleType.CENTER_INSIDE)
            .setIsZoomable(true)
            .build()

        popUpDialog.show()
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    }

    private fun setRefreshingSwipeFalse() {
        // Changed only when needed, so calling this on an idle layout does nothing.
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshComments).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshComments).isRefreshing =
                false
        }
    }

    private fun setRefreshingSwipeTrue() {
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshComments).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshComments).isRefreshing =
                true
        }
    }

    /**
     * Hands the post link to the system share chooser as plain text; the link is built from postId
     * alone.
     */
    private fun sharePost(postId: String) {
        val intent = Intent()
        val msg = "http://posts.example/index.php/posts/viewPost?postId=$postId"
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        intent.type = "text/plain"
        startActivity(intent)
    }

    //CALL POST COMMENTS FROM SERVER
    private fun loadComments(postId: Int) {
        // Clears the old comments and notifies the adapter before the request, so stale rows are
        // never shown next to the new ones.
        setRefreshingSwipeTrue()
        if (commentsList.isNotEmpty()) {
            commentsList.clear()
            findViewById<RecyclerView>(R.id.comments_listview).adapter?.notifyDataSetChanged()
        }
        val requestURL = Config.baseUrl + "index.php/app/postComments"
        val queue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Method.POST,
            requestURL, Response.Listener<String> {
                setRefreshingSwipeFalse()

                try {
                    // Each element must have every key read below; a missing key throws and the
                    // user sees error_comments.
                    val result = JSONArray(it)
                    var dataSize = result.length()

                    if (dataSize <= 0) {
                        // An empty array is shown as "no comments", and the list stays empty
                        // because it was cleared above.
                        toastMsg(getString(R.string.no_comments))
                    } else {
                        for (i in 0 until dataSize) {
                            val finalObject = result.getJSONObject(i)
                            val commentId = finalObject.getInt("commentId")
                            val commentUserId = finalObject.getInt("commentUserId")
                            val commentDate = finalObject.getString("commentDate")
                            val commentBody = finalObject.getString("commentBody")
                            val commentUserName = finalObject.getString("commentUserName")
                            val profileImage = finalObject.getString("profileImage")
                            val userToken = finalObject.getString("userToken")
                            val commentLikesCount = finalObject.getInt("commentLikesCount")
                            val replyCount = finalObject.getInt("replyCount")
                            commentsList.add(
                                PostComment(
                                    commentId,
                                    commentBody,
                                    commentDate,
                                    commentUserId,
                                    commentUserName,
                                    commentLikesCount,
                                    replyCount,
                                    profileImage,
                                    userToken
                                )
                            )
                        }
                        // A new adapter is attached, but it reads the same commentsList field, so
                        // this acts as a full refresh.
                        findViewById<RecyclerView>(R.id.comments_listview).adapter =
                            CommentAdapter()
                    }

                } catch (e: Exception) {
                    setRefreshingSwipeFalse()
                    toastMsg(getString(R.string.error_comments))
                }
            }, Response.ErrorListener {
                setRefreshingSwipeFalse()
                // A network failure reuses the post error text error_slips, not error_comments.
                toastMsg(getString(R.string.error_slips))
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["postId"] = postId.toString()
                params["userId"] = tinyDB.getString("userId")
                return params
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)

    }

    /**
     * Sends a like for one comment and, on SUCCESS, bumps that row's count locally. The comment
     * and its author are identified by the commentId and commentUserId that the click handler
     * stored in TinyDB just before this call.
     */
    private fun likeComment(
        adapterPosition: Int,
        commentLikesCount: Int,
        commentUserToken: String,
        userId: String

    ) {
        val requestURL = Config.baseUrl + "index.php/app/likeComment"
        val queue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Method.POST,
            requestURL, Response.Listener<String> {
                if (it.contains("SUCCESS")) {
                    // Uses the count captured when the row was bound, so a row bound with 4 likes
                    // becomes 5 and notifyItemChanged rebinds it to show "5".
                    commentsList[adapterPosition].commentLikesCount = commentLikesCount + 1
                    val adapter = findViewById<RecyclerView>(R.id.comments_listview).adapter
                    adapter!!.notifyItemChanged(adapterPosition)

                    // Same rule as for a post like: no notification when the comment author has no
                    // token or is the current user.
                    if (commentUserToken != "NA" && userId != tinyDB.getString("userId")) {
                        sendFCM(
                            tinyDB.getString("userName") + " likes your comment",
                            commentUserToken, "COMMENT LIKE"
                        )
                    }

                } else if (it.contains("DUBLICATE")) {
                    toastMsg("Liked")
                } else if (it.contains("Try Again")) {

                }

            }, Response.ErrorListener {
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()

                params.put("name", tinyDB.getString("userName"))
                params.put("userId", tinyDB.getString("userId"))
                // Read from TinyDB when the request body is built, not when it is queued, so these
                // keys must still hold this comment's ids at that time.
                params.put("commentId", tinyDB.getInt("commentId").toString())
                params.put("commentUserId", tinyDB.getInt("commentUserId").toString())
                return params
            }
        }
        // Zero retries, so each tap sends the like to the server only once.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    //VIEW AND ADAPTER
    inner class CommentAdapter : RecyclerView.Adapter<CommentAdapter.CommentViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
            val card = LayoutInflater.from(parent.context)
                .inflate(R.layout.comment_item_layout, parent, false)
            return CommentViewHolder(card)
        }

        override fun getItemCount(): Int {
            return commentsList.size
        }

        /**
         * Copies the row's fields into locals so that the click lambdas below keep this comment's
         * values even if the list changes later.
         */
        override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {

            val id = commentsList[position].commentId
            val body = commentsList[position].commentBody
            val replyCount = commentsList[position].replyCount
            val commentLikesCount = commentsList[position].commentLikesCount
            val date = commentsList[position].commentDate
            val userId = commentsList[position].commentUserId
            val userName = commentsList[position].commentUserName
            val profileImage = commentsList[position].profileImage
            val userToken = commentsList[position].userToken
            val itemCard = holder.card

            itemCard.findViewById<TextView>(R.id.tvCommentUserName).text = userName

            itemCard.findViewById<TextView>(R.id.tvCommentBody).text = body
            itemCard.findViewById<TextView>(R.id.tvCommentDate).text = date
            itemCard.findViewById<TextView>(R.id.tvReplyCount).text =
                "${format(replyCount.toLong())} replies"
            itemCard.findViewById<TextView>(R.id.tvCommentLikesCount).text =
                "${format(commentLikesCount.toLong())}"
            // The delete button is shown only on the current user's own comments; the id is
            // compared as a string with the stored userId.
            if (userId.toString() == tinyDB.getString("userId")) {
                itemCard.findViewById<ImageView>(R.id.btnDeleteComment).visibility =
                    View.VISIBLE
            } else {
                itemCard.findViewById<ImageView>(R.id.btnDeleteComment).visibility =
                    View.GONE
            }

            // Loaded only when the comment has an image; "NA" rows are not given a new image here.
            if (profileImage != "NA") {
                val imageUrl =
                    Config.baseUrl + "images/userimages/" + profileImage
                Picasso.get().load(imageUrl).resize(30, 30).centerCrop(Gravity.CENTER)
                    .transform(CircleTransform())
                    .into(itemCard.findViewById<ImageView>(R.id.userProfileImage))
            }

            itemCard.findViewById<ImageView>(R.id.userProfileImage).setOnClickListener {
                tinyDB.putString("viewUserId", userId.toString())
                tinyDB.putString("viewUserName", userName)
                startActivity(Intent(this@ViewPostActivity, UserProfileActivity::class.java))
            }
            itemCard.findViewById<TextView>(R.id.tvCommentUserName).setOnClickListener {
                tinyDB.putString("viewUserId", userId.toString())
                tinyDB.putString("viewUserName", userName)
                startActivity(Intent(this@ViewPostActivity, UserProfileActivity::class.java))
            }
            // Tapping the reply count or the comment body opens ViewCommentActivity, which gets
            // the comment through TinyDB keys written just before; the Intent carries no extras.
            itemCard.findViewById<TextView>(R.id.tvReplyCount).setOnClickListener {
                tinyDB.putString("viewPostId", viewPostId)
                tinyDB.putString("viewCommentId", id.toString())
                tinyDB.putString("commentUserId", userId.toString())
                tinyDB.putString("viewUserName", userName)
                startActivity(Intent(this@ViewPostActivity, ViewCommentActivity::class.java))
            }
            itemCard.findViewById<TextView>(R.id.tvCommentBody).setOnClickListener {
                tinyDB.putString("viewPostId", viewPostId)
                tinyDB.putString("viewCommentId", id.toString())
                tinyDB.putString("commentUserId", userId.toString())
                tinyDB.putString("viewUserName", userName)
                startActivity(Intent(this@ViewPostActivity, ViewCommentActivity::class.java))
            }
            // The ids are stored before the call, because likeComment's getParams reads them from
            // TinyDB.
            itemCard.findViewById<ImageView>(R.id.btnLikeComment).setOnClickListener {
                tinyDB.putInt("commentId", id)
                tinyDB.putInt("commentUserId", userId)
                likeComment(holder.adapterPosition, commentLikesCount, userToken, userId.toString())
            }
            // Same order as for a like: the ids must be in TinyDB before deleteComment queues its
            // request.
            itemCard.findViewById<ImageView>(R.id.btnDeleteComment).setOnClickListener {
                tinyDB.putInt("commentId", id)
                tinyDB.putInt("commentUserId", userId)
                deleteComment(holder.adapterPosition)
            }
        }

        fun refreshData() {
            this.notifyItemInserted(0)
        }

        inner class CommentViewHolder(val card: View) :
            RecyclerView.ViewHolder(card)

    }

    /**
     * Asks the server to delete the comment stored under the commentId key and, on SUCCESS,
     * removes it from the list.
     */
    private fun deleteComment(adapterPosition: Int) {
        // The list can change before the server answers, so the comment is looked up again then.
        val comment = commentsList[adapterPosition]
        val requestURL = Config.baseUrl + "index.php/app/deleteComment"
        val queue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Method.POST,
            requestURL, Response.Listener<String> {
                // The position is found again here; -1 means the comment is no longer in the list,
                // and then nothing is removed.
                val position = commentsList.indexOf(comment)
                if (it.contains("SUCCESS") && position >= 0) {
                    commentsList.removeAt(position)
                    val adapter = findViewById<RecyclerView>(R.id.comments_listview).adapter
                    adapter!!.notifyItemRemoved(position)
                } else if (it.contains("Try Again")) {

                }
            }, Response.ErrorListener {
                toastMsg("Try again")
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()

                params.put("name", tinyDB.getString("userName"))
                params.put("userId", tinyDB.getString("userId"))
                params.put("commentId", tinyDB.getInt("commentId").toString())
                params.put("commentUserId", tinyDB.getInt("commentUserId").toString())
                return params
            }
        }
        // Zero retries, so the delete request is sent only once.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)

    }

    /**
     * A modal alert with a single "Ok" button; setCancelable(false) means back or an outside tap
     * cannot close it.
     */
    private fun msgDialog(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alert!")
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)
        builder.setNegativeButton("Ok") { dialog, id ->
            dialog.cancel()
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Checks the text and moves it into TinyDB before postComment runs, because the request body
     * and the error listener read it from there.
     */
    private fun saveComment(theComment: String, commentBox: EditText, token: String) {
        // isNullOrBlank already covers the empty string, so blank or whitespace-only input is
        // dropped without any message.
        if (theComment.isNullOrBlank() || theComment.isNullOrEmpty()) {
            return
        }

        // Only newlines and spaces are removed before the limit check. So a 300-character comment
        // with 30 spaces counts as 270 and is accepted.
        var cleanComment = theComment.replace("\n", "")
            .replace(" ", "")
        if (cleanComment.length > 280) {
            msgDialog("Maximum number of characters allowed is 280")
            return
        }
        val inputManager: InputMethodManager =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden before the box is cleared and the request starts.
        inputManager.hideSoftInputFromWindow(commentBox.windowToken, 0)
        // Written before the box is cleared, so the text survives for getParams and for restoring
        // it on error.
        tinyDB.putString("commentBody", theComment)
        commentBox.setText("")
        postComment(token)

    }

    /**
     * Sends the comment from TinyDB. The server answers with an array of saved comments, and each
     * one whose status is SUCCESS is put at the top of the list.
     */
    private fun postComment(token: String) {
        toastMsg("Processing..")
        val requestURL = Config.baseUrl + "index.php/app/savePostComment"
        val queue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Method.POST,
            requestURL, Response.Listener<String> {
                println("RESPONSE: " + it)
                try {
                    val result = JSONArray(it)
                    var dataSize = result.length()
                    if (dataSize > 0) {
                        for (i in 0 until dataSize) {
                            val finalObject = result.getJSONObject(i)
                            val commentId = finalObject.getInt("commentId")
                            val commentUserId = finalObject.getInt("commentUserId")
                            val commentDate = finalObject.getString("commentDate")
                            val commentBody = finalObject.getString("commentBody")
                            val commentUserName = finalObject.getString("commentUserName")
                            val commentUserToken = finalObject.getString("userToken")
                            val profileImage = finalObject.getString("profileImage")
                            val commentLikesCount = finalObject.getInt("commentLikesCount")
                            val replyCount = finalObject.getInt("replyCount")
                            val status = finalObject.getString("status")

                            // A status other than SUCCESS shows the failure dialog, and the text
                            // is not put back into the box.
                            if (status == "SUCCESS"
                            ) {
                                val comment = PostComment(
                                    commentId,
                                    commentBody,
                                    commentDate,
                                    commentUserId,
                                    commentUserName,
                                    commentLikesCount,
                                    replyCount,
                                    profileImage,
                                    commentUserToken
                                )
                                // Index 0 puts the newest comment first, which matches
                                // notifyItemInserted(0) below.
                                commentsList.add(0, comment)
                                // When the list was empty before this insert, a full refresh is
                                // used instead of an insert notification.
                                if (commentsList.size == 1) {
                                    val adapter =
                                        findViewById<RecyclerView>(R.id.comments_listview).adapter
                                    adapter!!.notifyDataSetChanged()
                                } else {
                                    val adapter =
                                        findViewById<RecyclerView>(R.id.comments_listview).adapter
                                    adapter!!.notifyItemInserted(0)
                                }


                                // The local counter grows by one per saved comment and is shown
                                // raw, without format.
                                thePostCommentsCount += 1
                                findViewById<TextView>(R.id.tvCommentsCount).text =
                                    "$thePostCommentsCount Comments"
                                // token is the post author's token from the moment the comment was
                                // sent; the author is not notified of their own comment.
                                if (token != "NA" && viewUserId != tinyDB.getString("userId")) {
                                    sendFCM(
                                        tinyDB.getString("userName") + " Commented on your post",
                                        token, "NEW COMMENT"
                                    )
                                }
                            } else {
                                msgDialog(getString(R.string.failed_comment))
                            }
                        }
                    } else {
                        msgDialog(getString(R.string.failed_comment))
                    }
                } catch (e: Exception) {
                    setRefreshingSwipeFalse()
                    msgDialog(getString(R.string.failed_comment))
                }
            }, Response.ErrorListener {
                // The box was cleared when the comment was sent, so the text is put back.
                findViewById<EditText>(R.id.commentBox).setText(tinyDB.getString("commentBody"))
                msgDialog(getString(R.string.failed_comment))
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()

                params.put("name", tinyDB.getString("userName"))
                params.put("commentBody", tinyDB.getString("commentBody"))
                params.put("userId", tinyDB.getString("userId"))
                params.put("postId", viewPostId)
                // Comes from the postUserId key that loadPost stored, so a comment sent before the
                // post loaded uses whatever that key held before.
                params.put("postUserId", tinyDB.getString("postUserId"))
                return params
            }
        }
        // Zero retries, so an automatic retry cannot post a comment twice.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Abbreviates counts: 999 stays "999", 1234 gives digits 1, magnitude 1 and "1.2k", 15000
     * gives digits 2 and "15k", and 1000000 gives "1m" because the second digit is 0. Values below
     * 1000, including negative ones, are returned unchanged.
     */
    private fun format(value: Long): String {
        if(value < 1000) return "" + value // deal with easy case
        val string = value.toString()
        // Number of complete thousand groups above the leading digits. For example, a 7-digit
        // number gives (7 - 1) / 3 = 2, which selects 'm'.
        val magnitude = (string.length - 1) / 3
        // How many digits come before the first thousands separator, from 1 to 3; 15000 gives (5 -
        // 1) % 3 + 1 = 2.
        var digits = (string.length - 1) % 3 + 1
        // Four characters is the most ever written: three digits plus a suffix, or one digit, a
        // dot, a digit and a suffix.
        val buffer = CharArray(4)
        run {
            var index = 0
            while (index < digits) {
                buffer[index] = string[index]
                index++
            }
        }
        // Only a single leading digit gets one decimal, and only when that decimal is not 0, so
        // 1050 becomes "1k" and not "1.0k".
        if(digits == 1 && string[1] != '0') {
            buffer[digits++] = '.'
            buffer[digits++] = string[1]
        }
        buffer[digits++] = SUFFIXES[magnitude - 1]
        return String(buffer, 0, digits).replace(".0", "")
    }


    /**
     * Builds the FCM message: the data object carries the title, body, post id and the sender's id
     * and names, and it is sent at high priority to the given device token.
     */
    private fun sendFCM(msg: String, userToken: String, msgType: String) {
        val notification = JSONObject()
        val notificationBody = JSONObject()
        try {
            notificationBody.put("title", msgType)
            notificationBody.put("body", msg)
            notificationBody.put("sound", "default")
            notificationBody.put("badge", "1")
            notificationBody.put("postId", viewPostId)
            // commentId is always "0" here, even for comment likes.
            notificationBody.put("commentId", "0")
            notificationBody.put(
                "userId",
                tinyDB.getString("userId")
            )
            notificationBody.put(
                "userName",
                tinyDB.getString("userName")
            )
            notificationBody.put(
                "loginName",
                tinyDB.getString("loginName")
            )

            notification.put("to", userToken)
            notification.put("data", notificationBody)
            notification.put("priority", "high")

            sendNotification(notification)
        } catch (e: JSONException) {
            msgDialog("onCreate: " + e.message)
        }

    }

    private fun sendNotification(notification: JSONObject) {
        // The Authorization header is "key=" followed by the fcmServerKey string resource.
        val fcmServerToken = "key="+getString(R.string.fcmServerKey)
        val requestQueue = AppClass.requestQueue
        // JsonObjectRequest sends the notification object as the JSON body; the reply is only
        // printed.
        val jsonObjectRequest = object : JsonObjectRequest("https://fcm.googleapis.com/fcm/send", notification,
            Response.Listener<JSONObject> { response ->
                println("onResponse: $response")
            },
            Response.ErrorListener {
                // Any failure to reach FCM shows a long "Request error" toast. The like or comment
                // that caused it has already succeeded on the server.
                Toast.makeText(this, "Request error", Toast.LENGTH_LONG).show()
            }) {
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = fcmServerToken
                params["Content-Type"] = "application/json"
                return params
            }
        }

        requestQueue.add(jsonObjectRequest)

    }
}
