/*
 * Shows a user's profile, fetched from the server with Volley, and lets the logged-in user follow
 * or unfollow that user, or edit and log out of their own profile. onCreate reads the viewed
 * user's id from TinyDB, sets which buttons are visible and starts loadProfile. The reply fills
 * the view* fields, the stored imageUrl and the follow buttons. followUser posts the follow
 * change, sends an FCM push through sendFCM and sendNotification, then calls loadProfile again.
 * Because the push uses viewUserToken, it only reaches a device once a profile reply has replaced
 * the "NA" default.
 */
package com.quavarix.mkeka

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.kodmap.app.library.PopopDialogBuilder
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_user_profile.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserProfileActivity : AppCompatActivity() {
    /**
     * Key-value store that holds the viewed user's id and the logged-in user's id and name, and
     * passes arguments to FollowersActivity.
     */
    lateinit var tinyDB: TinyDB
    lateinit var progressDialog: ProgressDialog
    var newPostsList: List<SlipPost> = ArrayList()
    var commentsList: List<PostComment> = ArrayList()
    var currentSize = 0
    private var hasMoreNewPosts = false
    var allPostsCount = 0
    private var filePath: Uri? = null
    var scrollPosition = 0
    val PICK_IMG_REQUEST = 222
    val STORAGE_REQUEST = 111

    /**
     * These defaults stay in place until a loadProfile reply overwrites them; "NA" marks a missing
     * image or token.
     */
    var viewUserId = "0"
    var viewUserName = ""
    var viewLoginName = ""
    var viewUserImage = "NA"
    var viewUserToken = "NA"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.backarrow)

        tinyDB = TinyDB(this)
        // The caller must store viewUserId and viewUserName before this screen starts; the name is
        // shown at once, before the server replies.
        viewUserId = tinyDB.getString("viewUserId")
        viewUserName = tinyDB.getString("viewUserName")
        tvUserPublicName.text = viewUserName
        // The request is asynchronous, so the visibility settings below are applied before any
        // profile data arrives.
        loadProfile()

        //MY PROFILE
        if (viewUserId == tinyDB.getString("userId")) {
            // Own profile: btnUnFollow is left alone here, and loadProfile only changes follow
            // buttons for other users.
            btnEditProfile.visibility = View.VISIBLE
            btnLogout.visibility = View.VISIBLE
            btnFollow.visibility = View.GONE
            btnChat.visibility = View.GONE
            editImageView.visibility = View.VISIBLE
        }else{ // OTHER USER'S PROFILE
            btnEditProfile.visibility = View.GONE
            btnLogout.visibility = View.GONE
            btnFollow.visibility = View.VISIBLE
            btnChat.visibility = View.VISIBLE
            editImageView.visibility = View.GONE //don't edit other user's profile photo
        }
        btnLogout.setOnClickListener{
            // Logging out only clears the isLoggedIn flag and closes this screen; the other stored
            // user values are kept.
            tinyDB.putBoolean("isLoggedIn", false)
            finish()
        }
        btnFollow.setOnClickListener {
            followUser("Follow")
        }
        btnUnFollow.setOnClickListener {
            followUser("Unfollow")
        }
        btnEditProfile.setOnClickListener{
            val intent = Intent(this, EditAccountActivity::class.java)
            startActivity(intent)
        }
        imgViewProfile.setOnClickListener{
            // imageUrl is written by loadProfile; "NA" means no photo, so a tap does nothing until
            // a reply with a real image arrives.
            val imgUrl = tinyDB.getString("imageUrl")
            if (imgUrl != "NA") {
                zoomImage(imgUrl)
            }
        }
        btnFollowers.setOnClickListener {
            seeFollowers()
        }
       tvFollowers.setOnClickListener {
           seeFollowers()
       }
        btnFollowing.setOnClickListener {
            seeFollowing()
        }
        tvFollowing.setOnClickListener {
            seeFollowing()
        }
    }

    private fun seeFollowing() {
        // Arguments reach FollowersActivity through TinyDB keys, not intent extras, so all three
        // must be written before startActivity.
        tinyDB.putString("userType","Following")
        tinyDB.putString("title","Following")
        tinyDB.putString("followUserId",viewUserId)
        val intent = Intent(this@UserProfileActivity, FollowersActivity::class.java)
        startActivity(intent)
    }

    private fun seeFollowers() {
        tinyDB.putString("userType","Followers")
        tinyDB.putString("title","Followers")
        tinyDB.putString("followUserId",viewUserId)
        val intent = Intent(this@UserProfileActivity, FollowersActivity::class.java)
        startActivity(intent)
    }

    private fun shareProfile() {
        val shareLink = "http://sportsapp.example/index.php/users/userProfile?user=$viewUserId"
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink)
        shareIntent.type = "text/plain"
        startActivity(shareIntent)
    }

    private fun followUser(action: String) {
         // Posts the action ("Follow" or "Unfollow") with both user ids; any response body
         // containing "SUCCESS" counts as success.
         val url = Config.baseUrl + "index.php/app/followUser"
        val requestQueue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                if (response.contains("SUCCESS")) {
                    toastMsg("Saved successfully")
                    if (action == "Follow") {
                        btnFollow.visibility = View.GONE
                        btnUnFollow.visibility = View.VISIBLE
                        //send notification
                        val username = tinyDB.getString("userName")
                        // The notification goes to viewUserToken, which is "NA" if no profile
                        // reply has arrived yet.
                        sendFCM("$username follows you", this.viewUserToken, "NEW FOLLOWER", "0")
                    } else {
                        btnFollow.visibility = View.VISIBLE
                        btnUnFollow.visibility = View.GONE
                    }
                    // Reloading brings the counts and follow buttons back in line with the server.
                    loadProfile() //update followers count
                } else {
                    toastMsg("Try Again")
                }
            },
            Response.ErrorListener { toastMsg("Try again") }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["action"] = action
                params["name"] = tinyDB.getString("userName")
                params["userId"] = tinyDB.getString("userId")
                params["viewUserId"] = viewUserId
                return params
            }
        }
        // 50-second timeout with zero retries, so a timed-out follow request is not sent a second
        // time.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow closes the screen.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    private fun loadProfile(){
        val url = Config.baseUrl + "index.php/app/userProfile"
        val requestQueue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                try {
                    // The reply must be a JSON array of user objects; a missing key or bad number
                    // throws and lands in the catch, which closes the screen.
                    val result = JSONArray(response)
                    val userListSize = result.length()
                    if (userListSize > 0) { //at least one reply
                        // Each element is applied in turn, so with several entries the last one's
                        // values are what remain on screen and in the fields.
                        for (i in 0 until userListSize) {
                            val reply = result.getJSONObject(i)
                            val userName = reply.getString("userName")
                            val loginName = reply.getString("loginName")
                            val followers = reply.getString("followers") // no need now
                            val following = reply.getString("following")
                            val postsCount = reply.getString("postsCount") //posts done
                            val isFollowing = reply.getString("isFollowing")
                            val userImage = reply.getString("profileImage")
                            val userToken = reply.getString("userToken")
                             val balanceFixed = reply.getInt("balanceFixed")
                            val balanceMixed = reply.getInt("balanceMixed")
                            val expireDate = reply.getString("vipExpireDate")

                            allPostsCount = postsCount.toInt()
                            viewUserImage = userImage
                            viewUserName = userName
                            viewLoginName = loginName
                            viewUserToken = userToken

                            supportActionBar!!.title = "@$loginName"
                            if (userImage != "NA"){
                                // The image file name is appended to the base URL, stored for
                                // zooming, and loaded by Picasso as an 80x80 circle-cropped
                                // picture.
                                val imgUrl = Config.baseUrl + "images/userimages/"+ userImage
                                tinyDB.putString("imageUrl", imgUrl)
                                Picasso.get().load(imgUrl).resize(80, 80).centerCrop(Gravity.CENTER).transform(CircleTransform()).into(imgViewProfile)
                            }else{
                                tinyDB.putString("imageUrl", "NA")
                            }

                            tvFollowers.text = expireDate
                            // format shortens counts, for example 1500 becomes "1.5k".
                            tvFollowing.text = format(following.toLong())
                            tvPosts.text =  format(postsCount.toLong())
                            tvUserPublicName.text = userName
                            tvLoginName.text = "@$loginName"
                           tvRemaining.text = "$balanceFixed"
                             tvWithheld.text = "$balanceMixed"

                            // Follow and unfollow buttons swap on the server's isFollowing value,
                            // and only for someone else's profile.
                            if (viewUserId != tinyDB.getString("userId")) {// other user's profile
                                if(isFollowing == "Yes"){
                                    btnFollow.visibility = View.GONE
                                    btnUnFollow.visibility = View.VISIBLE
                                } else {
                                    btnFollow.visibility = View.VISIBLE
                                    btnUnFollow.visibility = View.GONE
                                }
                            }
                        }
                    } else { //no result/reply- something wrong
                        // An empty array means no such user; the screen closes.
                        toastMsg("User not found")
                        finish()
                    }
                } catch (e: Exception) {
                    toastMsg("Failed loading profile, try again")
                    finish()
                }
            },
            Response.ErrorListener {
                val msg = getString(R.string.failed_loading)
                toastMsg(msg)
                finish()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["userId"] = viewUserId
                // Sending the viewer's id lets the server work out isFollowing for this pair.
                params["userIdViewer"] = tinyDB.getString("userId")//current logged in user
                return params
            }
        }
        // Loading only reads data, so Volley's default retries are allowed here, unlike the follow
        // request.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this@UserProfileActivity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun zoomImage(images : String) {
        // The popup takes a list; here it holds just the one image, zoomable, with thumbnails
        // turned off.
        val listSlider: ArrayList<String> = ArrayList()

        listSlider.add(images)

        PopopDialogBuilder(this)
            .setList(listSlider)
            .setHeaderBackgroundColor(R.color.colorPrimary)
            .setDialogBackgroundColor(R.color.color_dialog_bg)
            .setCloseDrawable(R.drawable.ic_close_white_24dp)
            .showThumbSlider(false)
            .setSliderImageScaleType(ImageView.ScaleType.CENTER_INSIDE)
            .setIsZoomable(true)
            .build()
            .show()
    }

    private fun msgDialog(msg: String){
        // Not cancelable, so only the Ok button closes it.
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle("Alert!")
        dialog.setMessage(msg)
        dialog.setCancelable(false)
        dialog.setIcon(R.drawable.logo)
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok") { dialog, which -> dialog.cancel() }
        dialog.show()
    }

    private fun isConnected(): Boolean {
        // Returns true whenever an active network info object exists, without checking its
        // connection state.
        val connectivityManager: ConnectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        return when (networkInfo) {
            null -> {
                false
            }
            else -> true
        }
    }
    /**
     * Indexed by magnitude minus one: k for thousands, m for millions, and so on; a Long has at
     * most 19 digits, so magnitude never exceeds 6.
     */
    private val SUFFIXES = charArrayOf('k', 'm', 'g', 't', 'p', 'e')
    private fun format(value: Long): String { //thousands
        // Negative values also take this path and come back unchanged.
        if (value < 1000) { //less than 1k, show value without decimal
            return value.toString()
        }
        val string: String = value.toString()
        // magnitude counts the full three-digit groups after the leading digits, and leadingDigits
        // is 1 to 3; for "1500" they are 1 and 1.
        val magnitude = (string.length - 1) / 3
        val leadingDigits = (string.length - 1) % 3 + 1
        // Four chars are enough, either up to three digits plus a suffix, or digit, point, digit
        // and suffix.
        val valueChars = CharArray(4)
        run {
            var j = 0
            while (j < leadingDigits) {
                valueChars[j] = string[j]
                j++
            }
        }
        var positionCounter = leadingDigits
        if (leadingDigits == 1 && string[1] != '0') { //a single leading digit gets a decimal point and the next digit, unless that digit is zero
            valueChars[positionCounter++] = '.'
            valueChars[positionCounter++] = string[1]
        }
        // Examples: 1500 gives "1.5k", 1000 gives "1k" because its second digit is 0, 25000 gives
        // two leading digits and "25k", and 123456 gives "123k".
        valueChars[positionCounter++] = SUFFIXES[magnitude - 1] //suffix the number's magnitude
        return String(valueChars, 0, positionCounter).replace(".0", "") //return the formated value
    }

    private fun sendFCM(msg:String, token:String,title:String,postId:String) {
        // Builds a data-only FCM message: "to" is the recipient's device token, and data carries
        // the sender's id, name and login name so the receiver can show who acted.
        val json = JSONObject() //top JSON Object
        val data = JSONObject() //child JSON Object
        try {
            data.put("title", title)
            data.put("body", msg) //message
            data.put("sound", "default")
            data.put("badge", "1")
            data.put("postId", postId)
            data.put("commentId", "0")
            data.put("userId", tinyDB.getString("userId")) // logged in user id
            data.put("userName", tinyDB.getString("userName"))
            data.put("loginName", tinyDB.getString("loginName"))
            json.put("to", token)
            json.put("data", data) //data object
            json.put("priority", "high")
            sendNotification(json)
        } catch (e: JSONException) {
            // A JSON build failure is shown in a blocking dialog, and nothing is sent.
            msgDialog("onCreate: " + e.message)
        }
    }

    // sends the push notification through FCM
    private fun sendNotification(notification: JSONObject) {
        // The Authorization header carries a string resource prefixed with "key=", the form the
        // FCM legacy HTTP endpoint expects.
        val SERVERKEY = "key=" + getString(R.string.fcmServerKey)
        val FCM_API = "https://fcm.googleapis.com/fcm/send"
        val requestQueue = AppClass.requestQueue
        // Because a JSON body is given, Volley sends this as a POST; a successful response is only
        // printed, and a failure shows a toast.
        val request = object : JsonObjectRequest(FCM_API, notification,
            Response.Listener<JSONObject> { response -> println("onResponse: $response") },
            Response.ErrorListener { toastMsg("Request error") }) {
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = SERVERKEY
                params["Content-Type"] = "application/json"
                return params
            }
        }
        requestQueue.add(request)
    }
}
