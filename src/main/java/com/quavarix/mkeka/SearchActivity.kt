/*
 * Lets the user search for other users with a text of at least three characters, lists the matches
 * and opens a profile on tap. A search stores the text in TinyDB and calls loadSearchResult, which
 * posts it with the stored country code and user id through the shared Volley queue. The
 * swipe-to-refresh gesture calls the same method, so it repeats the last stored search. The JSON
 * reply fills usersList, which UserAdapter reads for its count and each row. The spinner is turned
 * off after every reply, parse failure or network error.
 */
package com.quavarix.mkeka

import android.content.Context
import android.content.Intent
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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.android.synthetic.main.usersearch_item_layout.view.*

import org.json.JSONArray

class SearchActivity : AppCompatActivity() {
    /**
     * Carries the search text from search to getParams, and supplies the country code and user id
     * sent with it.
     */
    lateinit var tinyDB: TinyDB
    /**
     * Shared with UserAdapter; it is emptied at the start of each load and refilled from the
     * reply, so only the latest search is shown.
     */
    var usersList = mutableListOf<UserObject>()
    /**
     * Indexed by level - 1 in format, one letter per further group of three digits; 'e' is enough
     * for the 19 digits a Long can hold.
     */
    private val SUFFIXES = charArrayOf('k', 'm', 'g', 't', 'p', 'e')

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // The !! makes onCreate throw if the theme provides no action bar.
        supportActionBar!!.hide()
        tinyDB = TinyDB(this)

        // Must run before any load, because loadSearchResult calls adapter!! and would throw if no
        // adapter were set yet.
        setLayoutManager()
        backBtn.setOnClickListener { finish() }
        btnSearch.setOnClickListener { search(searchBox.text.toString()) }

        // Returns true for every editor action, so the event is always consumed; only the search
        // action starts a search.
        searchBox.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(searchBox.text.toString())
            }
            true
        }

        // Refresh sends the text stored by the last search, not what is currently typed in the
        // box.
        swipeRefresh.setOnRefreshListener { loadSearchResult() }
    }

    /**
     * Shorter texts only get a toast, e.g. "ab" is refused while "abc" is stored and sent.
     */
    private fun search(searchText: String) {
        val textLength = searchText.length
        if (textLength >= 3) {
            this.searchBox.setText("")
            hideKeyboard()
            // Stored before loading because getParams reads the search text from TinyDB, not from
            // this argument.
            tinyDB.putString("searchText", searchText)
            loadSearchResult()
        } else {
            toastMsg("Enter at least 3 characters")
        }
    }

    private fun hideKeyboard() {
        this.searchBox.clearFocus()
        val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Needs the search box's window token; passing 0 means no extra hide flags.
        imm.hideSoftInputFromWindow(this.searchBox.windowToken, 0)
    }

    private fun isConnected(): Boolean {
        val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        return activeNetwork != null
    }

    private fun setLayoutManager() {
        users_listview.setHasFixedSize(true)
        users_listview.layoutManager = LinearLayoutManager(this)

        // add divider
        val itemDecorator = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // getDrawable(int) exists from API 21; older devices keep the decoration's default
        // divider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            itemDecorator.setDrawable(getDrawable(R.drawable.list_divider)!!)
        }
        users_listview.addItemDecoration(itemDecorator)

        val usersAdapter = UserAdapter()
        users_listview.adapter = usersAdapter
    }

    private fun loadSearchResult() {
        setRefreshingSwipeTrue()
        // Old rows are removed and the list is redrawn before the request, so stale results do not
        // show while waiting.
        if (usersList.size > 0) {
            usersList.clear()
            users_listview.adapter!!.notifyDataSetChanged()
        }
        var myUrl = Config.baseUrl + "index.php/app/searchUser"
        val requestQueue = AppClass.requestQueue

        // An anonymous subclass is used only to override getParams with the POST form fields.
        val volleyStringRequest = object : StringRequest(Method.POST, myUrl, Response.Listener { response ->
            //parse the response here
            try {
                // hide refreshing now
                setRefreshingSwipeFalse()

                // JSONArray throws on a reply that is not an array, and getInt or getString throws
                // on a missing key; both end in the catch below.
                val jsonArray = JSONArray(response)
                val jsonArrayLength = jsonArray.length()

                if (jsonArrayLength > 0) {
                    var i = 0
                    // Entered only when the array is non-empty, so index 0 exists; each pass reads
                    // one element and advances i until it reaches the length.
                    do {
                        val jsonObject = jsonArray.getJSONObject(i++)
                        val userId: Int = jsonObject.getInt("userId")
                        val userName: String = jsonObject.getString("userName")
                        val loginName: String = jsonObject.getString("loginName")
                        val profilePic: String = jsonObject.getString("profilePic")
                        val countryCode: String = jsonObject.getString("countryCode")
                        val countryName: String = jsonObject.getString("countryName")
                        val lastSeen: String = jsonObject.getString("lastSeen")
                        val userToken: String = jsonObject.getString("userToken")
                        val following: Int = jsonObject.getInt("following")
                        val followers: Int = jsonObject.getInt("followers")

                        usersList.add(UserObject(userId, userName, loginName, profilePic, countryCode, countryName, lastSeen, userToken, followers, following))
                    } while (i in 0 until jsonArrayLength)
                    // A fresh adapter is set instead of notifying, so the list rebinds every row
                    // from usersList.
                    users_listview.adapter = UserAdapter()

                } else {
                    toastMsg("No search result found")
                }

            } catch (e: Exception) {
                // hide refreshing now
                setRefreshingSwipeFalse()
                println("ERROR: ${e.message}")
                toastMsg("Failed loading search results, try again")
            }
        }, Response.ErrorListener {
            // hide refreshing now
            setRefreshingSwipeFalse()
            toastMsg("Failed loading search results, try again")
        }) {
            // Volley calls this when it builds the body, so the three values are read from TinyDB
            // at send time.
            override fun getParams(): Map<String, String> {
                return mapOf(
                        "searchText" to tinyDB.getString("searchText"),
                        "countryCode" to tinyDB.getString("countryCode"),
                        "userId" to tinyDB.getString("userId"))
            }
        }
        // 50 s timeout with one retry; the spinner stays on until the listener or error
        // listener finally runs.
        volleyStringRequest.retryPolicy = DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request runs asynchronously; Volley delivers both listeners on the main thread,
        // which lets them touch views.
        requestQueue.add(volleyStringRequest)
    }

    private fun setRefreshingSwipeFalse(){
        // Both helpers change the spinner only when its state differs.
        if (swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = false
        }
    }

    private fun setRefreshingSwipeTrue(){
        if (!swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = true
        }
    }

    private fun toastMsg(msg: String){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // formats numbers with a k, m, g, t, p or e suffix, e.g. 1000 to 1k, 5600 to 5.6k
    private fun format(number: Long): String {
        // Numbers below 1000 need no suffix.
        if (number < 1000) {
            return number.toString()
        }

        val longValue = number
        //String value of the given number.
        var string = longValue.toString()

        //Number of digits minus one.
        val length = string.length - 1

        //No. of 3 places we have to jump to put a dot. It will also tell the suffix we have to put at the end of the number.
        val level = length / 3

        //Number of digits before the first group of three, e.g. 1 for 3456 and 3 for 123456.
        var len = length % 3 + 1

        //Character array holding the leading digits, an optional dot and digit, and the suffix.
        val tmp = CharArray(4)
        //Get the starting part of the number.
        for (i in 0 until len) {
            // Copies the one to three digits that come before the first group of three.
            tmp[i] = string[i]
        }
        //A single leading digit followed by a non-zero digit gets one decimal place.
        if (len == 1 && string[1] != '0') {
            //Add a dot
            tmp[len++] = '.'
            //Add the next digit, e.g. 5600 becomes "5.6"
            tmp[len++] = string[1]
        }
        //Add suffix depending on level
        tmp[len++] = SUFFIXES[level - 1] //level 1 = k, level 2 = m, and so on
        // E.g. 1200000: length 6, level 2, len 1, second digit '2' gives "1.2", suffix 'm' gives
        // "1.2m"; 25000 gives len 2 and "25k".
        string = String(tmp, 0, len)
        return string.replace(".0", "")
    }

    /**
     * Inner class, so it reads the activity's usersList, format and tinyDB directly.
     */
    inner class UserAdapter : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {
        inner class UserViewHolder(val card: View) : RecyclerView.ViewHolder(card)

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val userObject = usersList[position]
            val userId = userObject.userId
            val userName = userObject.userName
            val loginName = userObject.loginName
            val profilePic = userObject.profilePic
            val countryCode = userObject.countryCode
            val followers = userObject.followers
            val following = userObject.following

            holder.card.tvUserName.text = userName
            holder.card.tvLoginName.text = "@$loginName"
            holder.card.tvCountryCode.text = countryCode

            //followers
            val userFollowers = followers
            /**
             * Counts under 1000 show raw; larger ones go through format, e.g. 15300 becomes "15k
             * Followers" because only a single leading digit keeps a decimal.
             */
            if (userFollowers.toLong() < 1000){
                holder.card.tvFollowers.text = followers.toString() + " Followers"
            }else{
                var followersWithSuffix = format(userFollowers.toLong())
                holder.card.tvFollowers.text = "$followersWithSuffix Followers"
            }
            //following
            val userFollowing = following
            if (userFollowing.toLong() < 1000){
                holder.card.tvFollowing.text = following.toString() + " Following"
            }else{
                val followingWithSuffix = format(userFollowing.toLong())
                holder.card.tvFollowing.text = "$followingWithSuffix Following"
            }

            /**
             * "NA" marks a user with no picture; such rows make no Picasso load and show none.
             */
            if (profilePic != "NA"){
                // profilePic is a file name appended to the server's user image folder.
                val userProfileImage = Config.baseUrl + "images/userimages/" + profilePic
                // Loaded at 40 by 40 pixels, center-cropped and drawn as a circle.
                Picasso.get()
                        .load(userProfileImage)
                        .resize(40, 40)
                        .centerCrop(Gravity.CENTER)
                        .transform(CircleTransform())
                        .into(holder.card.userProfileImage)
            } else {
                // A recycled row drops the previous user's picture and any load still pending.
                Picasso.get().cancelRequest(holder.card.userProfileImage)
                holder.card.userProfileImage.setImageDrawable(null)
            }

            holder.card.setOnClickListener {
                // Both keys are written before startActivity, so they already hold the tapped user
                // when the profile screen opens.
                tinyDB.putString("viewUserId", userId.toString())
                tinyDB.putString("viewUserName", userName)

                // start user profile activity
                startActivity(Intent(this@SearchActivity, UserProfileActivity::class.java))
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.usersearch_item_layout,parent,false)
            return UserViewHolder(view)
        }

        override fun getItemCount(): Int {
            // The count comes straight from usersList, so rows always follow the shared list.
            return usersList.size
        }


    }
}
