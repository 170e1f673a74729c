/*
 * Shows the mixed-odds categories as a list loaded by POST from the server, with three tabs
 * (today, history, own odds). Each tab's mode is kept in TinyDB keys that both the request
 * parameters and the row binding read. onCreate and the tab buttons set those keys and call
 * loadOddsCategories, which parses the JSON array into categoriesList and hands it to the inner
 * adapter; outside today mode the adapter asks for the next page when it binds the last row.
 * Buying a row runs showOddUnlockDialog, then createOrder, then acceptPay, which starts
 * LipiaActivity, and onResume reloads when the fromGPay flag is set. Opening a row stores its
 * details in TinyDB before starting MixedMatchesActivity.
 */
package com.quavarix.mkeka

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.ads.AdView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_mixed_categories.*

import org.json.JSONArray

/**
 * Holds the list state in fields shared by the Volley callbacks and the inner adapter; Volley
 * delivers those callbacks on the main thread, so they and the binding code never run at the same
 * time.
 */
class MixedCategoriesActivity : AppCompatActivity() {

    /**
     * Key-value store through which the tab mode, the user id and the chosen row's details pass
     * between this screen, its requests and the screens it starts.
     */
    lateinit var tinyDB: TinyDB
    /**
     * Created anew by each showProgress call; hideProgress must only run after a showProgress,
     * since this lateinit field is unset until then.
     */
    lateinit var progressDialog: ProgressDialog
    lateinit var calendar: Calendar
    /**
     * Day part (the text before the first comma of matchDate) of the last row that got a date
     * header; it is reset to empty on every non-paging load.
     */
    lateinit var currentDate: String
    private var adViewFb: AdView? = null
    /**
     * List position restored after a page is appended, taken from the last fully visible row just
     * before the new rows are added.
     */
    var scrollPositionTip = 0
    /**
     * Row count taken just before a page is appended.
     */
    var currentSizeTip = 0
    /**
     * Backing list for OddCategoryAdapter, which reads it directly, so every change here must be
     * followed by an adapter notify or a new adapter.
     */
    var categoriesList: MutableList<OddsCategoryMixed> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mixed_categories)

        // The !! calls assume the theme supplies an action bar; the up button they enable is
        // handled in onOptionsItemSelected.
        supportActionBar!!.title = getString(R.string.mixed_odds_)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.backarrow)
        supportActionBar!!.setHomeButtonEnabled(true)
        tinyDB = TinyDB(this)
        tinyDB.putBoolean("fromGPay", false) // a new screen loads below; only a return from payment reloads
        // The layout manager is set once here; later loads only swap the adapter or notify it.
        setLayoutManager()
        currentDate = ""
        calendar = Calendar.getInstance()
        // The starting mode is the today tab. These keys feed getParams, the URL choice and the
        // row binding, so they must be written before the first load.
        tinyDB.putString("matchDate", "NA")
        tinyDB.putString("isMyOdds", "No")
        tinyDB.putString("isHistory", "No")
        tinyDB.putString("isToday", "Yes")
        // With no active network only a toast is shown, and the list stays empty until a pull to
        // refresh or a tab tap.
        if (isConnected()) {
            loadOddsCategories(0, false)
        } else {
            toastMsg("No INTERNET CONNECTION")
        }
        // Pull to refresh repeats a fresh load in whatever mode the TinyDB keys hold at that
        // moment.
        swipeRefresh.setOnRefreshListener {
            loadOddsCategories(0, false)
        }

        // Each tab highlights its own button, rewrites the mode keys and reloads from the first
        // page. The background change is skipped below API 21, where Context.getDrawable(int) does
        // not exist.
        btnTodayOdds.setOnClickListener {
            //Today Odds
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnTodayOdds.background = this.getDrawable(R.color.dividerColor)
                btnMyOdds.background = this.getDrawable(R.color.mkekaColor)
                btnHistory.background = this.getDrawable(R.color.mkekaColor)
            }
            tinyDB.putString("isMyOdds", "No")
            tinyDB.putString("matchDate", "NA")
            tinyDB.putString("isToday", "Yes")
            loadOddsCategories(0, false)
        }

        //History Odds
        btnHistory.setOnClickListener {
            // History and my-odds both set isToday to No, so both use the paged list endpoint and
            // show date headers; among the posted parameters they differ only in isMyOdds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnTodayOdds.background = this.getDrawable(R.color.mkekaColor)
                btnHistory.background = this.getDrawable(R.color.dividerColor)
                btnMyOdds.background = this.getDrawable(R.color.mkekaColor)
            }
            tinyDB.putString("isMyOdds", "No")
            tinyDB.putString("isHistory", "Yes")
            tinyDB.putString("isToday", "No")
            loadOddsCategories(0, false)
        }

        //MyOdds
        btnMyOdds.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnTodayOdds.background = this.getDrawable(R.color.mkekaColor)
                btnMyOdds.background = this.getDrawable(R.color.dividerColor)
                btnHistory.background = this.getDrawable(R.color.mkekaColor)
            }
            tinyDB.putString("isMyOdds", "Yes")
            tinyDB.putString("isHistory", "No")
            tinyDB.putString("isToday", "No")
            loadOddsCategories(0, false)
        }

    }

    /**
     * Bottom-anchored recharge dialog that cannot be cancelled by back or an outside tap.
     * Logged-in users go to VipPackageActivity and others to LoginActivity. Its window width is
     * the stored deviceWidth value.
     */
    private fun showVipRechargeDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.history_dialog_layout)
        dialog.setTitle("")
        dialog.setCancelable(false)
        dialog.window!!.attributes.gravity = Gravity.BOTTOM
        dialog.window!!.attributes.width = tinyDB.getInt("deviceWidth")
        dialog.show()

        val btnRecharge = dialog.findViewById<Button>(R.id.btnRecharge)
        val btnClose = dialog.findViewById<Button>(R.id.btnClose)

        btnRecharge.setOnClickListener {
            // Dismissed before the next screen starts, so the dialog does not stay attached to
            // this activity.
            dialog.dismiss()


            if (tinyDB.getBoolean("isLoggedIn")) {
                val intent = Intent(this, VipPackageActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }
    }

    override fun onResume() {
        // Reloads only when fromGPay is set, then clears the flag, so later resumes keep the
        // current list and scroll position.
        if (tinyDB.getBoolean("fromGPay")) {
            if (isConnected()) {
                loadOddsCategories(0, false)
            } else {
                toastMsg("No INTERNET CONNECTION")
            }
            tinyDB.putBoolean("fromGPay", false)
        }
        super.onResume()
    }

    /**
     * The home (up) button closes this screen; the base class result is still returned for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true whenever the system reports any active network; it does not contact the server.
     */
    private fun isConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null
    }

    private fun setLayoutManager() {
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's rows change.
        odds_listview.setHasFixedSize(true)
        odds_listview.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Both guards only change the spinner when its state differs, so callers need not check it
     * first.
     */
    private fun setRefreshingSwipeFalse() {
        if (swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = false
        }
    }

    private fun setRefreshingSwipeTrue() {
        if (!swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = true
        }
    }

    /**
     * Posts a category request and fills categoriesList from the reply. idGame is 0 for a fresh
     * load and a row's gameId when the adapter asks for the next page; isLoadingMore chooses
     * between replacing the rows and appending to them.
     */
    private fun loadOddsCategories(idGame: Int, isLoadingMore: Boolean) {
        setRefreshingSwipeTrue()
        // A paging load (isLoadingMore = true) keeps the existing rows and appends. Any other load
        // clears them first. The list can hold rows with no adapter set yet, when the first load
        // failed part way through its rows.
        if (categoriesList.isNotEmpty() && !isLoadingMore) {
            categoriesList.clear()
            odds_listview.adapter?.notifyDataSetChanged()
        }
        // A fresh load starts its date headers anew.
        if (!isLoadingMore) currentDate = ""
        // Today mode uses the categories endpoint. History and my-odds (isToday No) use the list
        // endpoint, which is also the only mode that pages.
        val urlCategories = if (tinyDB.getString("isToday") == "No") {
            Config.baseUrl + "index.php/app/oddsListMixed"
        } else {
            Config.baseUrl + "index.php/app/oddsCategoriesMixed"
        }

        val requestQueue: RequestQueue = AppClass.requestQueue
        // A load still pending for another tab or page is dropped, so its rows are not appended.
        requestQueue.cancelAll(this)
        val mRequest: StringRequest = object : StringRequest(Request.Method.POST, urlCategories,
                Response.Listener { response ->
                    setRefreshingSwipeFalse()
                    // Position and size are captured before any rows are added, so the scroll can
                    // return to where the user was.
                    if (isLoadingMore) {

                        // A new adapter instance reads the same categoriesList, so this is simply
                        // the current list size.
                        currentSizeTip = OddCategoryAdapter().itemCount
                        scrollPositionTip = (odds_listview.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                    }

                    try {
                        // The body must be a JSON array of objects. Any missing key or wrong type
                        // throws into the catch, after the earlier rows of the same reply have
                        // already been added.
                        val responseArray = JSONArray(response)
                        val responseLength = responseArray.length()
                        if (responseLength > 0) {

                            for (i in 0 until responseArray.length()) {
                                val categoryObject = responseArray.getJSONObject(i)
                                val id = categoryObject.getInt("id")

                                val name = categoryObject.getString("name")
                                val endDate = categoryObject.getString("endDate")
                                val startDate = categoryObject.getString("startDate")
                                val isStarted = categoryObject.getString("isStarted")
                                val isMyOdd = categoryObject.getString("isMyOdd")
                                val payToken = categoryObject.getString("payToken")
                                val isToday = categoryObject.getString("isToday")
                                val wonBet = categoryObject.getString("wonBet")
                                val hasResult = categoryObject.getString("hasResult")
                                val matchDate = categoryObject.getString("matchDate")
                                val priceLabel = categoryObject.getString("priceLabel")
                                val odds = categoryObject.getDouble("odds")
                                val price = categoryObject.getDouble("price")
                                val priceUsd = categoryObject.getDouble("priceUsd")
                                val matchesCount = categoryObject.getInt("matchesCount")
                                val gameId = categoryObject.getInt("gameId")

                                //Adding Date Title
                                var showDate = "No"
                                // The day key is the text before the first comma: a matchDate of
                                // "Sat,18:00" gives "Sat", and a value with no comma gives the
                                // whole string.
                                val currentDateH = matchDate.split(",")[0]
                                // Trace for a fresh load with days A, A, B: row 0 sees an empty
                                // currentDate and gets a header (currentDate becomes A), row 1
                                // matches A and gets none, and row 2 differs, gets a header and
                                // sets currentDate to B.
                                if ((i == 0 && currentDate == "") || (currentDate != "" && currentDate != currentDateH)) {
                                    currentDate = currentDateH
                                    showDate = "Yes"
                                }
                                // currentDate carries over between pages. After the first check,
                                // a row whose day differs from the last seen day still gets a
                                // header.
                                if (currentDateH != currentDate) {
                                    currentDate = currentDateH
                                    showDate = "Yes"
                                }
                                categoriesList.add(OddsCategoryMixed(id, name, odds, price, matchesCount, matchDate, priceLabel, isMyOdd, isToday, wonBet, hasResult, payToken, priceUsd, gameId, isStarted, showDate, startDate, endDate))
                            }
                            // A fresh load installs a new adapter, which also puts the list back
                            // at the top. A page only notifies the existing adapter; the !! relies
                            // on a fresh load having set one earlier.
                            if (!isLoadingMore) {
                                odds_listview.adapter = OddCategoryAdapter()
                            } else {
                                odds_listview.adapter!!.notifyDataSetChanged()
                                //Scroll listview to current scroll position
                                odds_listview.scrollToPosition(scrollPositionTip)
                            }
                        } else {
                            // An empty array only shows a toast. On a fresh load the list was
                            // already cleared, so the screen shows no rows.
                            val toastMsg = getString(R.string.no__odds)
                            toastMsg(toastMsg)
                        }
                    } catch (e: Exception) {

                        setRefreshingSwipeFalse()
                        val toastMsg = getString(R.string.failed_oddss)
                        toastMsg(toastMsg)
                    }
                },
                Response.ErrorListener { error -> //Showing toast message of the response

                    setRefreshingSwipeFalse()
                    val toastMsg = getString(R.string.failed_oddss)
                    toastMsg(toastMsg)
                }) {

            // Volley calls this when it builds the request body, not when the request object is
            // created, so the TinyDB values at send time are what get posted.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["gameId"] = idGame.toString()
                params["userId"] = tinyDB.getString("userId")
                // After onCreate or the today tab this is NA.
                params["matchDate"] = tinyDB.getString("matchDate")
                params["isMyOdds"] = tinyDB.getString("isMyOdds")

                return params
            }
        }
        // The timeout is 50000 ms, doubled for the one retry. A slow server can therefore keep
        // the spinner up for minutes.
        mRequest.retryPolicy = DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Tagging with this activity lets the cancelAll at the top of the next load drop this
        // request.
        mRequest.tag = this
        requestQueue.add(mRequest)
    }

    /**
     * Inner adapter that renders categoriesList straight from the activity and holds no rows of
     * its own. Each bind also sets click handlers that capture that row's fields.
     */
    inner class OddCategoryAdapter : RecyclerView.Adapter<OddCategoryAdapter.CategoryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OddCategoryAdapter.CategoryViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.categorymixed_item_layout, parent, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(listview: OddCategoryAdapter.CategoryViewHolder, listPosition: Int) {

            // with exposes the row's fields by name, so name, price, gameId and the like below are
            // properties of this OddsCategoryMixed.
            with(categoriesList[listPosition]) {

                // Date headers appear only outside today mode, although showDate is computed for
                // every row.
                if (showDate == "Yes" && tinyDB.getString("isToday") == "No") {
                    val matchDateTitle = matchDate.split(",")[0]
                    listview.card.findViewById<TextView>(R.id.tvDateTitle).text = matchDateTitle
                    listview.card.findViewById<TextView>(R.id.tvDateTitle).visibility = View.VISIBLE
                    listview.card.findViewById<CardView>(R.id.titleCard).visibility = View.VISIBLE
                } else {
                    listview.card.findViewById<TextView>(R.id.tvDateTitle).visibility = View.GONE
                    listview.card.findViewById<CardView>(R.id.titleCard).visibility = View.GONE
                }

                // Button label: a started row with no result reads Waiting Result; every other row
                // reads View.
                if (isStarted == "Yes" && hasResult == "No") {
                    listview.card.findViewById<Button>(R.id.btnResult).text = "Waiting Result"
                } else {
                    listview.card.findViewById<Button>(R.id.btnResult).text = "View"
                }

                // Status label: with a result it is Won (green) or Lost (red), decided by wonBet.
                // Without one it is Available (yellow) before the start and Started (green) after.
                if (hasResult == "Yes") {
                    if (wonBet == "Yes") {
                        listview.card.findViewById<TextView>(R.id.tvWonLost).text = "Won"
                        listview.card.findViewById<TextView>(R.id.tvWonLost).setTextColor(Color.GREEN)
                    } else {
                        listview.card.findViewById<TextView>(R.id.tvWonLost).text = "Lost"
                        listview.card.findViewById<TextView>(R.id.tvWonLost).setTextColor(Color.RED)
                    }
                } else {
                    if (isStarted == "No") {
                        listview.card.findViewById<TextView>(R.id.tvWonLost).setTextColor(Color.YELLOW)
                        listview.card.findViewById<TextView>(R.id.tvWonLost).text = "Available"
                    } else {
                        listview.card.findViewById<TextView>(R.id.tvWonLost).setTextColor(Color.GREEN)
                        listview.card.findViewById<TextView>(R.id.tvWonLost).text = "Started"
                    }
                }

                // Button choice: a today row shows Buy only when it is neither bought nor started,
                // and the result button otherwise. In other rows Buy is hidden, and the result
                // button shows only for bought rows or rows with a result.
                if (isToday == "Yes") {
                    if (isMyOdd == "No" && isStarted == "No") {
                        listview.card.findViewById<Button>(R.id.btnBuy).visibility = View.VISIBLE
                        listview.card.findViewById<Button>(R.id.btnResult).visibility = View.GONE
                    } else {
                        listview.card.findViewById<Button>(R.id.btnBuy).visibility = View.GONE
                        listview.card.findViewById<Button>(R.id.btnResult).visibility = View.VISIBLE
                    }
                } else {
                    listview.card.findViewById<Button>(R.id.btnBuy).visibility = View.GONE
                    if (hasResult == "Yes" || isMyOdd == "Yes") {
                        listview.card.findViewById<Button>(R.id.btnResult).visibility = View.VISIBLE
                    } else {
                        listview.card.findViewById<Button>(R.id.btnResult).visibility = View.GONE
                    }
                }

                listview.card.findViewById<TextView>(R.id.tvName).text = name

                // Start and end arrive with a comma between date and time. Removing it gives the
                // yyyy-MM-dd HH:mm form that toDate parses in the Africa/Nairobi zone, and
                // formatTo prints it as dd-MM-yyyy HH:mm in the device zone. Text in any other
                // form makes parse throw ParseException during the bind.
                listview.card.findViewById<TextView>(R.id.tvDate).text = "Start: ${startDate.replace(",","").toDate().formatTo("dd-MM-yyyy HH:mm")}\nEnd: ${endDate.replace(",","").toDate().formatTo("dd-MM-yyyy HH:mm")}"

                // The USD price is shown first, with the priceLabel text in brackets.
                listview.card.findViewById<TextView>(R.id.tvPrice).text = "$${priceUsd} (Tsh${priceLabel})"
                listview.card.findViewById<TextView>(R.id.tvOdds).text = "Total Odds: " + odds.toString()

                // A logged-in Buy stores the price, the pay token and the USD fee in TinyDB before
                // the unlock dialog opens; logged-out users are sent to LoginActivity instead.
                listview.card.findViewById<Button>(R.id.btnBuy).setOnClickListener {
                    if (tinyDB.getBoolean("isLoggedIn")) {
                        tinyDB.putDouble("jumla", price)
                        tinyDB.putString("gPayToken", payToken)
                        tinyDB.putDouble("feeUsd", priceUsd)

                        showOddUnlockDialog(gameId, price, priceUsd)
                    } else {
                        val intent = Intent(this@MixedCategoriesActivity, LoginActivity::class.java)
                        startActivity(intent)
                    }
                }

                // The result button and the card click open MixedMatchesActivity under the same
                // condition and store the same keys first. They differ only in which toast a
                // locked row shows: this one is chosen by hasResult, the card's by isStarted.
                listview.card.findViewById<Button>(R.id.btnResult).setOnClickListener {
                    if (isMyOdd == "Yes" || hasResult == "Yes") {
                        // TinyDB gets everything as strings here, so numbers such as odds, price
                        // and ids are converted with toString.
                        tinyDB.putString("isMyOdd", isMyOdd)
                        tinyDB.putString("matchesCount", matchesCount.toString())
                        tinyDB.putString("oddsDate", matchDate)
                        tinyDB.putString("categoryName", name)
                        tinyDB.putString("categoryId", id.toString())
                        tinyDB.putString("gameId", gameId.toString())
                        tinyDB.putString("totalOdds", odds.toString())
                        tinyDB.putString("oddPrice", price.toString())
                        val intent = Intent(this@MixedCategoriesActivity, MixedMatchesActivity::class.java)
                        startActivity(intent)
                    } else {
                        if (hasResult == "No") {
                            val toastMsg = getString(R.string.match_results_no)
                            toastMsg(toastMsg)
                        } else {
                            val toastMsg = getString(R.string.unlock_odds)
                            toastMsg(toastMsg)
                        }
                    }
                }

                //Clicking main card
                listview.card.setOnClickListener {
                    if (isMyOdd == "Yes" || hasResult == "Yes") {
                        tinyDB.putString("isMyOdd", isMyOdd)
                        tinyDB.putString("matchesCount", matchesCount.toString())
                        tinyDB.putString("oddsDate", matchDate)
                        tinyDB.putString("categoryName", name)
                        tinyDB.putString("categoryId", id.toString())
                        tinyDB.putString("gameId", gameId.toString())
                        tinyDB.putString("totalOdds", odds.toString())
                        tinyDB.putString("oddPrice", price.toString())
                        val intent = Intent(this@MixedCategoriesActivity, MixedMatchesActivity::class.java)
                        startActivity(intent)

                    } else {
                        // A locked row that has not started asks to be unlocked; a locked started
                        // row only reports that no result exists yet.
                        if (isStarted == "No") {
                            val toastMsg = getString(R.string.unlock_odds)
                            toastMsg(toastMsg)
                        } else {
                            val toastMsg = getString(R.string.match_results_no)
                            toastMsg(toastMsg)
                        }
                    }
                }

                // Paging trigger: outside today mode, binding the last row of a list of at least
                // 20 rows asks for more with that row's gameId. With 20 rows, binding position 19
                // calls loadOddsCategories(gameId, true).
                if (tinyDB.getString("isToday") == "No") {
                    if (listPosition >= itemCount - 1 && itemCount >= 20) {
                        loadOddsCategories(gameId, true)
                    }
                }

            }
        }

        /**
         * The count comes straight from the shared list, so it changes as soon as rows are added
         * or cleared.
         */
        override fun getItemCount() = categoriesList.size

        inner class CategoryViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }

    private fun toastMsg(message: String) {
        val toast = Toast.makeText(this, message,
                Toast.LENGTH_LONG)
        toast.show()
    }

    /**
     * Spinner shown while an order is created; each call replaces progressDialog with a new
     * instance.
     */
    private fun showProgress() {
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Creating Order, please wait..")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.show()

    }

    /**
     * Dismisses whichever dialog the most recent showProgress created.
     */
    private fun hideProgress() {
        progressDialog.hide()
        progressDialog.dismiss()
    }

    /**
     * Posts a purchase order for the game and amount. The reply is a JSON array; each SUCCESS
     * entry stores its payRef under both payToken and payTokenPesapal. A Pending payment then goes
     * on to acceptPay and a Paid one shows the slip message. A non-SUCCESS entry shows the
     * server's message.
     */
    private fun createOrder(gameId: Int, jumlaFinal: Double, priceUsd: Double) {
        showProgress()
        val orderUrl = Config.baseUrl + "index.php/app/createPurchaseOrderTwo"

        val mRequestQueue: RequestQueue = AppClass.requestQueue
        val mStringRequest: StringRequest = object : StringRequest(Request.Method.POST, orderUrl,
                Response.Listener { response ->
                    hideProgress()

                    try {
                        val responseArray = JSONArray(response)
                        val responseLength = responseArray.length()
                        if (responseLength > 0) {
                            for (i in 0 until responseLength) {
                                val orderObject = responseArray.getJSONObject(i)
                                val payToken = orderObject.getString("payRef")
                                val status = orderObject.getString("status")
                                val message = orderObject.getString("message")
                                val paymentStatus = orderObject.getString("paymentStatus")
                                if (status == "SUCCESS") {

                                    tinyDB.putString("payToken", payToken)
                                    tinyDB.putString("payTokenPesapal", payToken)

                                    if (paymentStatus == "Pending") {
                                        acceptPay(jumlaFinal, priceUsd)
                                    } else if (paymentStatus == "Paid") {

                                        val toastMsg = getString(R.string.slip_selected)
                                        msgDialog(toastMsg)
                                    }
                                } else {
                                    msgDialog(message)
                                }
                            }
                        } else {
                            hideProgress()
                            msgDialog("Failed to create Order, Try again")
                        }
                    } catch (e: Exception) {
                        hideProgress()
                        msgDialog("Failed to create Order, Try again")
                    }

                },
                Response.ErrorListener { error ->
                    hideProgress()
                    msgDialog("Failed to register for now, Try again")
                }) {
            override fun getParams(): Map<String, String?> {
                val params = HashMap<String, String?>()
                params["gameId"] = gameId.toString()
                params["amount"] = jumlaFinal.toString()
                params["userId"] = tinyDB.getString("userId")
                return params
            }
        }
        // Zero retries: a POST that times out is not sent again, so a single tap cannot place a
        // second order through a retry.
        mStringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        mRequestQueue.add(mStringRequest)
    }

    /**
     * Two-step dialog: the first asks the user to confirm paying, the second asks for a deposit
     * amount of at least jumlaFinal. A valid amount replaces the stored jumla and starts
     * LipiaActivity.
     */
    private fun acceptPay(jumlaFinal: Double, priceUsd: Double) {
        val builder = AlertDialog.Builder(this)
        val dialogValue = getString(R.string.odds_title)
        builder.setTitle(dialogValue)
        val dialogMsg = getString(R.string.accept_pay)
        builder.setMessage(dialogMsg)


        // Add the buttons
        builder.setPositiveButton(getString(R.string.pay_odd)) { dialog, id ->
            // User clicked OK button
            dialog.cancel()

            // Ask for the deposit amount
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.deposit_title))
            builder.setMessage(getString(R.string.deposit_desc) + " " + jumlaFinal)
            // Set up the input
            val input = EditText(this)
            input.hint = getString(R.string.deposit_hint)
            // Plain text input with sentence capitalization
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            builder.setView(input)

            // Set up the buttons
            builder.setPositiveButton(getString(R.string.deposit_continue), DialogInterface.OnClickListener { dialog, which ->

                val tutasave = input.text.toString()
                // Empty input only shows a toast. Otherwise the text must parse as a number no
                // smaller than jumlaFinal: with jumlaFinal 5000.0, "4500" or "abc" shows the
                // invalid toast, while "6000" stores 6000.0 and opens LipiaActivity.
                if (tutasave.isNotEmpty()) {
                    dialog.cancel()

                    val amount = tutasave.toDoubleOrNull()
                    if (amount != null && amount >= jumlaFinal) {
                        // Overwrites the price stored at Buy with the amount the user chose to
                        // deposit.
                        tinyDB.putDouble("jumla", amount)
                        val intent = Intent(this, LipiaActivity::class.java)
                        startActivity(intent)
                    } else {
                        val toastMsg = getString(R.string.deposit_invalid)
                        toastMsg(toastMsg)
                    }
                } else {
                    val toastMsg = getString(R.string.deposit_empty)
                    toastMsg(toastMsg)
                }

            })
            builder.show()


        }
        builder.setNegativeButton(getString(R.string.cancel_pay)) { dialog, id ->
            // User cancelled the dialog
            dialog.cancel()
        }

        // Create the AlertDialog
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Same bottom dialog pattern as the recharge dialog. Confirming dismisses it and starts
     * createOrder with the row's gameId, price and USD price.
     */
    private fun showOddUnlockDialog(gameId: Int, price: Double, priceUsd: Double) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.odd_dialog_layout)
        dialog.setTitle("")
        dialog.setCancelable(false)
        dialog.window!!.attributes.gravity = Gravity.BOTTOM
        dialog.window!!.attributes.width = tinyDB.getInt("deviceWidth")
        dialog.show()

        val btnRecharge = dialog.findViewById<Button>(R.id.btnRecharge)
        val btnClose = dialog.findViewById<Button>(R.id.btnClose)

        btnRecharge.setOnClickListener {
            dialog.dismiss()
            createOrder(gameId, price, priceUsd)
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }
    }


    /**
     * Alert with a single Ok button that cannot be cancelled by back or an outside tap. Any
     * exception while building or showing it is caught and printed, so the response handlers that
     * call it do not crash.
     */
    private fun msgDialog(msg: String) {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Alert!")
            builder.setMessage(msg)
            builder.setCancelable(false)
            builder.setIcon(R.drawable.logo)
            builder.setNegativeButton("Ok") { dialog, id ->
                // User cancelled the dialog
                dialog.cancel()
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        } catch (x: Exception) {
            println("FAILED DISPLAY MESSAGE")
        }
    }

    /**
     * Parses the receiver with the given pattern, by default yyyy-MM-dd HH:mm in the
     * Africa/Nairobi zone; SimpleDateFormat.parse throws ParseException when the text does not
     * match.
     */
    fun String.toDate(dateFormat: String = "yyyy-MM-dd HH:mm", timeZone: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")): Date {
        val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
        parser.timeZone = timeZone
        return parser.parse(this)
    }

    /**
     * Formats the date with the given pattern, by default in the device's zone, so a time parsed
     * by toDate is shown in local time.
     */
    fun Date.formatTo(dateFormat: String, timeZone: TimeZone = TimeZone.getDefault()): String {
        val formatter = SimpleDateFormat(dateFormat, Locale.getDefault())
        formatter.timeZone = timeZone
        return formatter.format(this)
    }
}
