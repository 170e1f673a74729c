/*
 * Shows a paged list of users fetched by POST from the server's followersFollowing endpoint, with
 * pull-to-refresh and a text filter kept in TinyDB. onCreate resets the stored filter and requests
 * the first page. search() and refresh store a new filter and restart from an empty list.
 * loadSearchResult parses each JSON page into usersList, which the inner UserAdapter reads
 * directly. Binding the last row asks for the next page, using that row's followId as the cursor,
 * and hasMoreUsers, set by each response, decides whether that request is made.
 */
package com.quavarix.mkeka

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_search.*

import org.json.JSONArray
import org.json.JSONObject

class FollowersActivity : AppCompatActivity() {
    /**
     * Shared by the loader, which fills it, and every UserAdapter instance, which reads its size
     * and rows, so any adapter created here shows the same data.
     */
    var usersList: MutableList<FollowerObject> = ArrayList()
    /**
     * Read from TinyDB in onCreate and sent as the "userId" parameter of every page request.
     */
    var followUserId: String = "0"
    /**
     * Last fully visible row, captured before a page is appended, so the list can be scrolled back
     * there after the refresh.
     */
    var scrollPosition: Int = 0
    /**
     * Row count recorded just before a further page is appended.
     */
    var currentSize: Int = 0
    /**
     * Starts false, so binding the last row does nothing until a non-empty page has arrived.
     */
    var hasMoreUsers: Boolean = false
    lateinit var tinyDB: TinyDB
    /**
     * Indexed by the number of thousands groups minus one: index 0 gives 'k' for 1,000 to 999,999
     * and index 5 gives 'e'.
     */
    private val SUFFIXES = charArrayOf('k', 'm', 'g', 't', 'p', 'e')

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        tinyDB = TinyDB(this)
        val actionBar: ActionBar? = supportActionBar
        // tinyDB must be created first, because the title and every later key come from it.
        actionBar!!.title = tinyDB.getString("title")
        searchLayout.visibility = View.GONE
        setLayoutManager()
        // Resetting the filter before the first load keeps getParams from sending a search left in
        // TinyDB by an earlier visit.
        tinyDB.putString("searchText", "NA")
        // Must be set before the first load, since getParams sends it.
        followUserId = tinyDB.getString("followUserId")
        loadSearchResult(0, false)
        backBtn.setOnClickListener {
            finish()
        }
        btnSearch.setOnClickListener {
            search(searchBox.text.toString())
        }
        // Returns true for every editor action, so all of them are consumed, though only
        // IME_ACTION_SEARCH starts a search.
        searchBox.setOnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(searchBox.text.toString())
            }
            true
        }
        swipeRefresh.setOnRefreshListener {
            tinyDB.putString("searchText", "NA")
            loadSearchResult(0, false)
        }
    }

    private fun search(searchText: String) {
        when {
            // Example: "ab" only shows the toast, while "abc" is stored and reloads from page 0.
            searchText.length >= 3 -> {
                searchBox.setText("")
                hideKeyboard()
                // Stored rather than passed along, because getParams reads the filter from TinyDB
                // when the request is built.
                tinyDB.putString("searchText", searchText)
                loadSearchResult(0, false)
            }
            else -> {
                toastMsg("Enter at least 3 characters")
            }
        }
    }

    private fun hideKeyboard() {
        searchBox.clearFocus()
        val inputManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(searchBox.windowToken, 0)
    }

    private fun isConnected(): Boolean {
        val connectivityManager: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // Treats any active network as connected, without checking whether it can reach the
        // server.
        return activeNetwork != null
    }

    private fun setLayoutManager() {
        users_listview.setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(this)
        users_listview.layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, mLayoutManager.orientation)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val drawable: Drawable? = getDrawable(R.drawable.list_divider)
            dividerItemDecoration.drawable = drawable!!
        }
        // Starts with an empty adapter over usersList, so the list has a valid adapter before the
        // first response.
        users_listview.adapter = UserAdapter()
    }


    /**
     * followId is the paging cursor: 0 for a fresh load, otherwise the followId of the last bound
     * row. loadMore chooses between replacing and appending.
     */
    private fun loadSearchResult(followId: Int, loadMore: Boolean) {
        setRefreshingSwipeTrue()
        // Loading more pages appends to the current list
        if (!loadMore && usersList.size > 0) {
            usersList.clear()
            users_listview.adapter!!.notifyDataSetChanged()
        }
        val mQueue: RequestQueue = AppClass.requestQueue
        // A fresh load drops a page still pending, so its rows are not appended to the new list.
        if (!loadMore) mQueue.cancelAll(this)
        val url = Config.baseUrl + "index.php/app/followersFollowing"

        // Request a string response from the provided URL.
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                setRefreshingSwipeFalse()
                println("RESPONSE: $response")
                if (loadMore) {
                    // A new UserAdapter counts the shared usersList, so this equals the rows
                    // already shown.
                    currentSize = UserAdapter().itemCount
                    val layoutManager: LinearLayoutManager = users_listview.layoutManager as LinearLayoutManager
                    scrollPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                }
                try {
                    val myObject = JSONArray(response)
                    val itemCount = myObject.length()
                    if (itemCount > 0) {
                        for (i in 0 until itemCount) {
                            val userObject: JSONObject = myObject.getJSONObject(i)
                            val userId = userObject.getInt("userId")
                            val userName = userObject.getString("userName")
                            val loginName = userObject.getString("loginName")
                            val profilePic = userObject.getString("profilePic")
                            val countryCode = userObject.getString("countryCode")
                            val countryName = userObject.getString("countryName")
                            val lastSeen = userObject.getString("lastSeen")
                            val userToken = userObject.getString("userToken")
                            val following = userObject.getInt("following")
                            val followers = userObject.getInt("followers")
                            val followerId = userObject.getInt("followId")
                            usersList.add(FollowerObject(userId, userName, loginName, profilePic,
                                    countryCode, countryName, lastSeen, userToken, followers, following, followerId))
                        }
                        // A fresh load installs a new adapter, which rebinds from the top; an
                        // append only notifies and scrolls back to the saved row.
                        if (!loadMore) {
                            users_listview.adapter = UserAdapter()
                        } else {
                            users_listview.adapter!!.notifyDataSetChanged()
                            users_listview.scrollToPosition(scrollPosition)
                        }
                        hasMoreUsers = true
                    } else {
                        // An empty page ends paging, so the last-row check in onBindViewHolder no
                        // longer requests more; only an empty first page means nothing was found.
                        hasMoreUsers = false
                        if (!loadMore) toastMsg("No search result found")
                    }
                } catch (e: Exception) {
                    // Any parse failure, such as a body that is not a JSON array or a missing key,
                    // ends here. Rows parsed before the failure stay in usersList.
                    setRefreshingSwipeFalse()
                    println("ERROR: " + e.message)
                    toastMsg("Failed loading search results, try again")
                }
            },
            Response.ErrorListener { // error
                    setRefreshingSwipeFalse()
                    toastMsg("Failed loading search results, try again")
            }
        ) {
            // Sent as the POST form body. searchText is "NA" whenever no search is active.
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                        "searchText" to tinyDB.getString("searchText"),
                        "userType" to tinyDB.getString("userType"),
                        "countryCode" to tinyDB.getString("countryCode"),
                        "followId" to followId.toString(),
                        "userId" to followUserId
                )
            }
        }
        // Add the request to the RequestQueue.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The timeout set above is 50000 ms, with Volley's default retry count and backoff.
        // Tagging the request with this activity lets a fresh load's cancelAll find it.
        stringRequest.tag = this
        mQueue.add(stringRequest)
    }

    private fun setRefreshingSwipeFalse() {
        // Changes the spinner state only when it differs, so the start and end of a load may each
        // be called more than once.
        if (swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = false
        }
    }

    private fun setRefreshingSwipeTrue() {
        if (!swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = true
        }
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shortens a count to at most four characters, truncating rather than rounding. Examples: 1234
     * has length 4, size 1 and len 1, then adds ".2" to give "1.2k"; 15000 gives "15k"; 1050 gives
     * "1k" because its second digit is '0'; 999 is returned unchanged.
     */
    private fun format(number: Long): String {
        if (number < 1000) {
            return number.toString()
        }
        val string = number.toString()
        val size = (string.length - 1) / 3
        val sub = string.length % 3
        var len = if (sub == 0) 3 else sub
        // Four chars cover both shapes: three digits plus a suffix, or a digit, '.', a digit and a
        // suffix.
        val out = CharArray(4)
        run {
            var i = 0
            var j = 0
            while (true) {
                out[j++] = string[i]
                if (++i == len) {
                    break
                }
            }
        }
        if (len == 1 && string[1] != '0') {
            out[len++] = '.'
            out[len++] = string[1]
        }
        out[len] = SUFFIXES[size - 1]
        return String(out, 0, len + 1).replace(".0", "")
    }

    inner class UserAdapter: RecyclerView.Adapter<UserAdapter.UserViewHolder>() {
        override fun getItemCount(): Int {
            return usersList.size
        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val user: FollowerObject = usersList[position]
            val userId: Int = user.userId
            val userName: String = user.userName
            val loginName: String = user.loginName
            val profilePic: String = user.profilePic
            val country: String = user.countryCode
            val followers = user.followers
            val following = user.following
            val followId = user.followId
            holder.card.findViewById<TextView>(R.id.tvUserName).text = userName
            holder.card.findViewById<TextView>(R.id.tvLoginName).text = "@$loginName"
            holder.card.findViewById<TextView>(R.id.tvCountryCode).text = country
            holder.card.findViewById<TextView>(R.id.tvFollowers).text = "${format(followers.toLong())} Followers"
            holder.card.findViewById<TextView>(R.id.tvFollowing).text = "${format(following.toLong())} Following"

            // "NA" means the user has no uploaded picture, so the row shows none, even when
            // recycled from a row that showed one.
            val profileImage: ImageView = holder.card.findViewById(R.id.userProfileImage)
            if (profilePic != "NA") {
                val imageUrl: String = Config.baseUrl + "images/userimages/" + profilePic
                Picasso.get().load(imageUrl).resize(40, 40).centerCrop(Gravity.CENTER).transform(CircleTransform()).into(profileImage)
            } else {
                Picasso.get().cancelRequest(profileImage)
                profileImage.setImageDrawable(null)
            }
            holder.card.setOnClickListener { view ->
                tinyDB.putString("viewUserId", userId.toString())
                tinyDB.putString("viewUserName", userName)
                startActivity(Intent(this@FollowersActivity, UserProfileActivity::class.java))
            }
            // On binding the last row, another page is requested only when at least 20 rows are
            // shown and the last page was non-empty. Example: a first page of 20 rows triggers a
            // request with row 19's followId, while a first page of 12 never pages.
            if (position >= itemCount - 1) {
                if (itemCount >= 20 && hasMoreUsers) {
                    loadSearchResult(followId, true)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
            return UserViewHolder(layoutInflater.inflate(R.layout.usersearch_item_layout, parent, false))
        }

        inner class UserViewHolder(val card: View): RecyclerView.ViewHolder(card) {

        }
    }

}
