/*
 * Shows fixed-odds slips in a list with four tabs (today, tomorrow, my odds, history), loads each
 * tab's rows from the server by POST, and lets the user open or buy a slip. Each tab button stores
 * its choice as string flags in TinyDB. loadOddsCategories reads those flags to pick an endpoint
 * and build the request parameters, parses the JSON array into categoriesList, and gives that list
 * to the inner adapter. The adapter draws each row from the shared list, decides which buttons to
 * show, and on non-today tabs asks for more rows when it reaches the end. Buying runs through
 * showOddUnlockDialog, createOrder and acceptPay, which pass values to payment or login screens
 * through TinyDB.
 */
package com.quavarix.mkeka

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.facebook.ads.AdView
import com.google.android.gms.ads.AdRequest
import com.google.firebase.messaging.FirebaseMessaging

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray

/**
 * categoriesList is the one list that loadOddsCategories fills and the inner adapter reads on
 * every bind, so both must change it only on the main thread, where Volley delivers its responses.
 */
class OddsCategoriesActivity : AppCompatActivity() {

    /**
     * Set by showProgress and dismissed by hideProgress. hideProgress must only run after
     * showProgress has run at least once, or reading this lateinit field throws.
     */
    lateinit var progressDialog   : ProgressDialog
    lateinit var tinyDB           : TinyDB
    /**
     * The last fully visible row, recorded just before a further page is appended, so the list can
     * scroll back to it after the refresh.
     */
    var scrollPositionTip         = 0
    /**
     * Set to the list size at the moment a further page arrives.
     */
    var currentSizeTip            = 0
    lateinit var calendar         : Calendar
    /**
     * The date part of the last row's matchDate that loadOddsCategories handled. It carries over
     * between pages so a header shows only where the date changes, and it is reset to "" on each
     * fresh load.
     */
    lateinit var currentDate      : String

    private var adViewFb: AdView? = null

    var categoriesList = mutableListOf<OddsCategory>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_odds_categories)
        supportActionBar!!.title = getString(R.string.fixed__odds)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.backarrow)
        supportActionBar!!.setHomeButtonEnabled(true)
        tinyDB = TinyDB(this)
        tinyDB.putBoolean("fromGPay",false) // a new screen loads below; only a return from payment reloads
        setLayoutManager()
        currentDate = ""
        calendar = Calendar.getInstance()
        // These four TinyDB strings are the tab state that loadOddsCategories and the adapter read
        // later. These values select the oddsCategories endpoint and hide date headers and paging.
        tinyDB.putString("matchDate","NA")
        tinyDB.putString("isMyOdds","No")
        tinyDB.putString("isHistory","No")
        tinyDB.putString("isToday","Yes")
        // Only the network check is made here. With no network the list stays empty until a swipe
        // or a tab press.
        if (isConnected()){
            loadOddsCategories(0,false)
        }else{
            toastMsg("No INTERNET CONNECTION")
        }

        val activity = this

        // A swipe reloads from the start, as a fresh load, for whichever tab flags are currently
        // stored.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            activity.loadOddsCategories(0,false)
        }

        findViewById<Button>(R.id.btnTodayOdds).setOnClickListener {
            // Context.getDrawable(int) exists only from API 21, so on older devices the tab
            // highlight is skipped but the load still runs. The pressed tab gets dividerColor and
            // the others get mkekaColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<Button>(R.id.btnTodayOdds).background = getDrawable(R.color.dividerColor)
                findViewById<Button>(R.id.btnViewTomorrow).background = getDrawable(R.color.mkekaColor)
                findViewById<Button>(R.id.btnMyOdds).background = getDrawable(R.color.mkekaColor)
                findViewById<Button>(R.id.btnHistory).background = getDrawable(R.color.mkekaColor)
            }
            tinyDB.putString("isMyOdds","No")
            tinyDB.putString("matchDate","NA")
            tinyDB.putString("isToday","Yes")
            loadOddsCategories(0,false)
        }

        findViewById<Button>(R.id.btnViewTomorrow).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<Button>(R.id.btnTodayOdds).background = getDrawable(R.color.mkekaColor)
                findViewById<Button>(R.id.btnViewTomorrow).background = getDrawable(R.color.dividerColor)
                findViewById<Button>(R.id.btnMyOdds).background = getDrawable(R.color.mkekaColor)
                findViewById<Button>(R.id.btnHistory).background = getDrawable(R.color.mkekaColor)
            }
            // "Tomorrow" in isMyOdds takes priority over every other flag when the endpoint is
            // chosen. isToday "No" also turns on date headers and paging in the adapter.
            tinyDB.putString("isMyOdds","Tomorrow")
            tinyDB.putString("isHistory","No")
            tinyDB.putString("isToday","No")
            loadOddsCategories(0,false)
        }

        findViewById<Button>(R.id.btnHistory).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<Button>(R.id.btnTodayOdds).background = getDrawable(R.color.mkekaColor)
                findViewById<Button>(R.id.btnViewTomorrow).background = getDrawable(R.color.mkekaColor)
                findViewById<Button>(R.id.btnHistory).background = getDrawable(R.color.dividerColor)
                findViewById<Button>(R.id.btnMyOdds).background = getDrawable(R.color.mkekaColor)
            }
            // With isMyOdds "No" and isToday "No", the load uses the oddsList endpoint, the same
            // one the my-odds tab uses. Only the isMyOdds parameter tells the two tabs apart.
            tinyDB.putString("isMyOdds","No")
            tinyDB.putString("isHistory","Yes")
            tinyDB.putString("isToday","No")
            loadOddsCategories(0,false)
        }

        findViewById<Button>(R.id.btnMyOdds).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<Button>(R.id.btnTodayOdds).background = getDrawable(R.color.mkekaColor)
                findViewById<Button>(R.id.btnViewTomorrow).background = getDrawable(R.color.mkekaColor)
                findViewById<Button>(R.id.btnMyOdds).background = getDrawable(R.color.dividerColor)
                findViewById<Button>(R.id.btnHistory).background = getDrawable(R.color.mkekaColor)
            }
            // isMyOdds "Yes" is sent as a request parameter to the oddsList endpoint. isToday "No"
            // keeps headers and paging on.
            tinyDB.putString("isMyOdds","Yes")
            tinyDB.putString("isHistory","No")
            tinyDB.putString("isToday","No")
            loadOddsCategories(0,false)
        }

        // Picking a date only stores it in matchDate and shows it in the box. Nothing reloads
        // until a tab, a swipe or a resume after payment starts a load, which then sends this
        // date.
        findViewById<EditText>(R.id.oddsDateBox).setOnClickListener {
                //Dialog to select match date
                val mPickDateDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    val forMonth = view.month.plus(1)
                    // The picker's month is zero-based, hence the +1. Months below 10 become a
                    // zero-padded String and others stay an Int, so the type is Any for the
                    // template. The day is not padded: day 5 with month index 2 gives "5-03-"
                    // followed by the year.
                    val displayMonth: Any = if (forMonth < 10){("0$forMonth")} else forMonth

                    val displayDate = "$dayOfMonth-$displayMonth-${view.year}"
                    findViewById<EditText>(R.id.oddsDateBox).setText(displayDate)
                    tinyDB.putString("matchDate",displayDate)

                }, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH))
                mPickDateDialog.show()
        }

        initAdMobAd()

    }

    /**
     * Loads one AdMob banner into googleBannerAdView with a default request.
     */
    private fun initAdMobAd(){
        val adRequest = AdRequest.Builder().build()
        findViewById<com.google.android.gms.ads.AdView>(R.id.googleBannerAdView).loadAd(adRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * A non-cancelable dialog at the bottom of the screen, with its width taken from the stored
     * deviceWidth. Recharge opens the VIP package screen for a logged-in user and the login screen
     * otherwise.
     */
    private fun showVipRechargeDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.history_dialog_layout)
        dialog.setTitle("")
        dialog.setCancelable(false)
        // The window attributes are changed in place before show(), so the gravity and width apply
        // when the dialog first appears.
        dialog.window!!.attributes.gravity = Gravity.BOTTOM
        dialog.window!!.attributes.width = tinyDB.getInt("deviceWidth")
        dialog.show()
        val btRecharge = dialog.findViewById<Button>(R.id.btnRecharge)
        val btClose = dialog.findViewById<Button>(R.id.btnClose)

        //Dialog buttons clicks
        btRecharge.setOnClickListener {

            dialog.dismiss()
            //redirect to recharge
            if (tinyDB.getBoolean("isLoggedIn")){
                startActivity(Intent(this, VipPackageActivity::class.java))
            }else{
                startActivity(Intent(this, LoginActivity::class.java))
            }

        }

        btClose.setOnClickListener {
            dialog.dismiss()
        }
    }

    override fun onResume() {
        // onCreate sets fromGPay to false, so the first resume after creation does not load a
        // second time. The flag is cleared after the reload so later resumes do not reload again.
        if (tinyDB.getBoolean("fromGPay")){
            if (isConnected()){
                loadOddsCategories(0,false)
            }else{
                toastMsg("No INTERNET CONNECTION")
            }
            tinyDB.putBoolean("fromGPay",false)
        }
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar back arrow closes the screen. The item still goes to the superclass, whose
        // result is returned.
        if (item.itemId == android.R.id.home) {
            this.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    //Check for active network connection
    private fun isConnected() : Boolean {
        // This counts as connected whenever any active network exists, even one without internet
        // access. Real failures show up later through the request error listeners.
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = connMgr.activeNetworkInfo != null
        return connected
    }

    //Set recyclerview manager
    private fun setLayoutManager() {
        // Rows are fixed-size list items laid out vertically. The adapter itself is set only after
        // the first successful load.
        findViewById<RecyclerView>(R.id.odds_listview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.odds_listview).layoutManager = LinearLayoutManager(this)
    }

    //Stop  refreshing swipe
    private fun setRefreshingSwipeFalse() {
        // The check avoids setting the state when it is already off. The response, error and
        // parse-failure paths all call this.
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    //Start refreshing swipe
    private fun setRefreshingSwipeTrue() {
        // Called at the start of every load, so the spinner shows even for loads not started by a
        // swipe.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        }
    }


    //Show buy tip dialog
    private fun showOddUnlockDialog(gameId: Int, amount: Double,priceUsd : Double) {
        // Asks the user to confirm buying a slip. Recharge closes the dialog and calls createOrder
        // with the row's game id, TZS price and USD price. Close only dismisses.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.odd_dialog_layout)
        dialog.setTitle("")
        dialog.setCancelable(false)
        dialog.window!!.attributes.gravity = Gravity.BOTTOM
        dialog.window!!.attributes.width = tinyDB.getInt("deviceWidth")
        dialog.show()
        val btRecharge = dialog.findViewById<Button>(R.id.btnRecharge)
        val btClose = dialog.findViewById<Button>(R.id.btnClose)
        val activity = this
        //Dialog buttons clicks
        btRecharge.setOnClickListener {
            dialog.dismiss()
            activity.createOrder(gameId,amount,priceUsd)
        }

        btClose.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * A two-step choice: first accept or cancel, then pick a deposit of 1, 2 or 3 times jumla. The
     * chosen amount is stored under "jumla" before LipiaActivity opens. For jumla 2000.0 the
     * buttons read "TZS2000.0", "TZS4000.0" and "TZS6000.0", because Double.toString keeps the
     * ".0".
     */
    private fun acceptPay(jumla: Double, usdPrice: Double){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.odds_title))
        builder.setMessage(getString(R.string.accept_pay))

        builder.setPositiveButton(getString(R.string.pay_odd)) { dialog, _ ->

            dialog.cancel()

            val jumla1 = 1 * jumla
            val jumla2 = 2 * jumla
            val jumla3 = 3 * jumla

            // Inside the lambda, this still refers to the activity, so the second dialog and the
            // intents use the activity context.
            val builder1 = AlertDialog.Builder(this)
            builder1.setTitle(getString(R.string.deposit_title))
            builder1.setMessage(getString(R.string.amount_to_deposit))

            builder1.setPositiveButton("TZS"+jumla1.toString()) { _, _ ->
                tinyDB.putDouble("jumla",jumla1)
                startActivity(Intent(this, LipiaActivity::class.java))
            }

            builder1.setNegativeButton("TZS"+jumla2.toString()) { _, _ ->
                tinyDB.putDouble("jumla",jumla2)
                startActivity(Intent(this, LipiaActivity::class.java))
            }

            builder1.setNeutralButton("TZS"+jumla3.toString()) { _, _ ->
                tinyDB.putDouble("jumla",jumla3)
                startActivity(Intent(this, LipiaActivity::class.java))
            }

            builder1.show()
        }

        builder.setNegativeButton(getString(R.string.cancel_pay)) { dialog, _ ->
            dialog.cancel()
        }

        val alert = builder.create()
        alert.show()

    }

    //Load  odd Categories
    private fun loadOddsCategories(idGame: Int,isLoadingMore : Boolean) {
        // idGame is 0 for a fresh load. For more rows it is the gameId of the last bound row, sent
        // as a cursor. A fresh load clears the list and notifies the current adapter before the
        // request, so old rows vanish at once.
        setRefreshingSwipeTrue()
        if (categoriesList.isNotEmpty() && !isLoadingMore){
            categoriesList.clear()
            findViewById<RecyclerView>(R.id.odds_listview).adapter?.notifyDataSetChanged()
        }
        // A fresh load starts its date headers anew.
        if (!isLoadingMore) currentDate = ""

        // The endpoint is chosen in this order. A "Tomorrow" isMyOdds wins. Otherwise isToday "No"
        // (history or my odds) gives oddsList, and only the today tab reaches oddsCategories.
        // Example: after the history tab, isMyOdds is "No" and isToday is "No", so the load goes
        // to oddsList.
        val request = if (tinyDB.getString("isMyOdds") == "Tomorrow"){
            Config.baseUrl + "index.php/app/tomorrowOddsList"
        }else if (tinyDB.getString("isToday") == "No"){
            Config.baseUrl + "index.php/app/oddsList"
        } else{
            Config.baseUrl + "index.php/app/oddsCategories"
        }

        val queue: RequestQueue = AppClass.requestQueue
        // A load still pending for another tab or page is dropped, so its rows are not appended.
        queue.cancelAll(this)
        // Runs on the main thread with the raw body. A body that is not a JSON array, or a row
        // missing any of the keys below, throws into the catch. Rows added before that point stay
        // in categoriesList.
        val sr = object : StringRequest(Method.POST, request, Response.Listener {
            setRefreshingSwipeFalse()
            if (isLoadingMore) {
                // The new adapter instance only reads categoriesList.size, so this is the row
                // count before the new page is appended.
                currentSizeTip = OddCategoryAdapter().itemCount
                val layManager = findViewById<RecyclerView>(R.id.odds_listview).layoutManager as LinearLayoutManager
                scrollPositionTip = layManager.findLastCompletelyVisibleItemPosition()
            }
            try {
                val oddCategoriesArray = JSONArray(it)
                val oddCategoriesSize = oddCategoriesArray.length()
                // An empty array adds nothing and shows a toast. On a fresh load the list was
                // already cleared, so the screen stays empty.
                if (oddCategoriesSize > 0) {
                    for (loop in 0 until oddCategoriesSize) {
                        val categoryObject = oddCategoriesArray.getJSONObject(loop)
                        val categoryId = categoryObject.getInt("id")
                        val categoryName = categoryObject.getString("name")
                        val isStarted = categoryObject.getString("isStarted")
                        val myOdd = categoryObject.getString("isMyOdd")
                        val payToken = categoryObject.getString("payToken")
                        val today = categoryObject.getString("isToday")
                        val wonBet = categoryObject.getString("wonBet")
                        val hasResult = categoryObject.getString("hasResult")
                        val matchDate = categoryObject.getString("matchDate")
                        val priceLabel = categoryObject.getString("priceLabel")
                        val odds = categoryObject.getDouble("odds")
                        val price = categoryObject.getDouble("price")
                        val priceUsd = categoryObject.getDouble("priceUsd")
                        val matchesCount = categoryObject.getInt("matchesCount")
                        val gameId = categoryObject.getInt("gameId")
                        // Only the part before the first comma is used as the date key for
                        // headers. The adapter later parses the whole string, with the comma
                        // removed, as yyyy-MM-dd HH:mm.
                        val split = matchDate.split(",")
                        val date = split[0]
                        // && binds tighter than ||. The first row of a fresh load, or any row
                        // whose date differs from the previous one, gets a header. After both
                        // checks currentDate always equals this row's date. Example: dates A, A, B
                        // give Yes, No, Yes. A next page starting with B gives No, because
                        // currentDate carries over.
                        var showDate = if (loop ==0 && currentDate == "" || currentDate != "" && currentDate != date) {
                            currentDate = date
                            "Yes"
                        }else{
                            "No"
                        }
                        if (date != currentDate){
                            currentDate = date
                            showDate = "Yes"
                        }

                        categoriesList.add(
                            OddsCategory(
                                categoryId,
                                categoryName,
                                odds,
                                price,
                                matchesCount,
                                matchDate,
                                priceLabel,
                                myOdd,
                                today,
                                wonBet,
                                hasResult,
                                payToken,
                                priceUsd,
                                gameId,isStarted,showDate
                            )
                        )
                    }
                    //Check if is load more procedure
                    if (!isLoadingMore){
                        // A fresh load installs a new adapter, which starts at the top. A further
                        // page only notifies the existing adapter and scrolls back to the row
                        // saved before the append.
                        findViewById<RecyclerView>(R.id.odds_listview).adapter = OddCategoryAdapter()
                    }else{
                        findViewById<RecyclerView>(R.id.odds_listview).adapter!!.notifyDataSetChanged()
                        findViewById<RecyclerView>(R.id.odds_listview).scrollToPosition(scrollPositionTip)
                    }
                }else{
                    toastMsg("No Odds found")
                }
            }catch (e : Exception){
                setRefreshingSwipeFalse()
                toastMsg("Failed to Load Odds")
            }
        }, Response.ErrorListener {
            setRefreshingSwipeFalse()
            toastMsg("Failed to Load Odds")
        }) {
            // Volley calls this when it builds the POST body, so the TinyDB values are read at
            // send time, not when the load was started.
            override fun getParams(): MutableMap<String, String> {
                val stringMap = mutableMapOf<String, String>()
                stringMap["gameId"] = idGame.toString()
                stringMap["userId"] = tinyDB.getString("userId")
                stringMap["matchDate"] = tinyDB.getString("matchDate")
                stringMap["isMyOdds"] = tinyDB.getString("isMyOdds")
                return stringMap
            }
        }
        val socketTimeout = 50000
        // A 50-second timeout with Volley's default retry count and backoff.
        val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        sr.retryPolicy = policy
        // The tag is what cancelAll(this) matches at the start of the next load.
        sr.tag = this
        queue.add(sr)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    //Show progress when submitting payment
    private fun showProgress() {
        // A new dialog replaces the field on each call, so only the most recent one is reachable
        // from hideProgress.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Creating Order, please wait..")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.show()
    }

    //Hide progress
    private fun hideProgress() {
        progressDialog.hide()
        progressDialog.dismiss()
    }

    //Create payment order
    private fun createOrder(gameId: Int, amount: Double,usdPrice: Double){
        showProgress()
        val request = Config.baseUrl + "index.php/app/createPurchaseOrderTwo"
        val queue: RequestQueue = AppClass.requestQueue
        val sr = object : StringRequest(Method.POST, request, Response.Listener {
            hideProgress()
            try {
                val oddCategoriesArray = JSONArray(it)
                val oddCategoriesSize = oddCategoriesArray.length()
                if (oddCategoriesSize > 0) {
                    for (loop in 0 until oddCategoriesSize) {
                        val categoryObject = oddCategoriesArray.getJSONObject(loop)
                        val payRef = categoryObject.getString("payRef")
                        val apiStatus = categoryObject.getString("status")
                        val message = categoryObject.getString("message")
                        val paymentStatus = categoryObject.getString("paymentStatus")

                        if (apiStatus == "SUCCESS"){
                            tinyDB.putString("payToken",payRef)
                            tinyDB.putString("payTokenPesapal",payRef)
                            if (paymentStatus == "Pending"){
                                acceptPay(amount,usdPrice)
                            }else if (paymentStatus == "Paid"){
                                FirebaseMessaging.getInstance().subscribeToTopic("mkGame$gameId")
                                msgDialog(getString(R.string.slip_selected))
                            }
                        }else{
                            msgDialog(message)
                        }
                    }
                } else {
                    hideProgress()
                    msgDialog("Failed to create Order, Try again")
                }
            }catch (e : Exception){
                hideProgress()
                msgDialog("Failed to create Order, Try again")
            }

        }, Response.ErrorListener {
            hideProgress()
            msgDialog("Failed to register for now, Try again")
        }) {

            override fun getParams(): MutableMap<String, String> {
                val stringMap = mutableMapOf<String, String>()
                stringMap["gameId"] = gameId.toString()
                stringMap["amount"] = amount.toString()
                stringMap["isSelcom"] = "Yes"
                stringMap["userId"] = tinyDB.getString("userId")
                return stringMap
            }
        }

        val socketTimeout = 50000
        // With zero retries, a timed-out order POST is not sent again. The request has no tag, so
        // cancelAll in loadOddsCategories does not cancel it.
        val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        sr.retryPolicy = policy
        queue.add(sr)
    }

    private fun msgDialog(msg: String) {
        // A non-cancelable alert closed only by Ok. Any exception while building or showing it is
        // caught and printed, not thrown.
        try {
            val ad1 = AlertDialog.Builder(this)
            ad1.setTitle("Alert!")
            ad1.setMessage(msg)
            ad1.setCancelable(false)
            ad1.setIcon(R.drawable.logo)
            ad1.setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }
            val alert11 = ad1.create()
            alert11.show()
        } catch (e: Exception) {
            println("FAILED DISPLAY MESSAGE")
        }
    }

    /**
     * Adapter for odds categories
     */

    inner class OddCategoryAdapter : RecyclerView.Adapter<OddCategoryAdapter.CategoryViewHolder>() {

        /**
         * Each row inflates category_item_layout. Its child views are looked up again on every
         * bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.category_item_layout, parent,false)
            return CategoryViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            // The count is read from the activity's list, so any adapter instance reports the
            // current number of rows.
            return categoriesList.size
        }

        /**
         * Draws one row from categoriesList[position]. It sets the date header, the status label,
         * and which of the buy and result buttons show, then attaches click handlers that capture
         * this row's values. On non-today tabs it may start loading the next page.
         */
        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            //Get category info
            val categoryId = categoriesList[position].id
            val gameId = categoriesList[position].gameId
            val hasResult = categoriesList[position].hasResult
            val wonBet = categoriesList[position].wonBet
            val myOdd = categoriesList[position].isMyOdd
            val payToken = categoriesList[position].payToken
            val priceUsd = categoriesList[position].priceUsd
            val categoryName = categoriesList[position].name
            val today = categoriesList[position].isToday
            val matchesCount = categoriesList[position].matchesCount
            val price = categoriesList[position].price
            val odds = categoriesList[position].odds
            val matchDate = categoriesList[position].matchDate
            val priceLabel = categoriesList[position].priceLabel
            val isStarted = categoriesList[position].isStarted
            val activity = this@OddsCategoriesActivity

            // A header shows only for rows flagged at load time, and never on the today tab. Both
            // branches set visibility, because recycled holders keep the previous row's state.
            if (categoriesList[position].showDate == "Yes" && activity.tinyDB.getString("isToday") == "No"){
                val categoryDate = categoriesList[position].matchDate.split(",")[0]
                holder.card.findViewById<TextView>(R.id.tvDateTitle).text = categoryDate
                holder.card.findViewById<TextView>(R.id.tvDateTitle).visibility = View.VISIBLE
                holder.card.findViewById<CardView>(R.id.titleCard).visibility = View.VISIBLE
            }else{
                holder.card.findViewById<TextView>(R.id.tvDateTitle).visibility = View.GONE
                holder.card.findViewById<CardView>(R.id.titleCard).visibility = View.GONE
            }

           // A started slip with no result yet is labelled "Waiting Result". Every other case
           // reads "View".
           if (isStarted == "Yes" && hasResult == "No"){
               holder.card.findViewById<Button>(R.id.btnResult).text = "Waiting Result"
           }else{
               holder.card.findViewById<Button>(R.id.btnResult).text = "View"
           }

            // With a result, wonBet picks Won in green or Lost in red. Without one, isStarted
            // picks Available in yellow or Started in green.
            if(hasResult == "Yes"){
               if (wonBet=="Yes"){
                   holder.card.findViewById<TextView>(R.id.tvWonLost).text = "Won"
                   holder.card.findViewById<TextView>(R.id.tvWonLost).setTextColor(Color.GREEN)
               }else{
                   holder.card.findViewById<TextView>(R.id.tvWonLost).text = "Lost"
                   holder.card.findViewById<TextView>(R.id.tvWonLost).setTextColor(Color.RED)
               }
            }else {
               if (isStarted == "No"){
                   holder.card.findViewById<TextView>(R.id.tvWonLost).setTextColor(Color.YELLOW)
                   holder.card.findViewById<TextView>(R.id.tvWonLost).text = "Available"
               }else{
                   holder.card.findViewById<TextView>(R.id.tvWonLost).setTextColor(Color.GREEN)
                   holder.card.findViewById<TextView>(R.id.tvWonLost).text = "Started"
               }
            }

            //Check category accessibilty
            if (today == "Yes"){

                // Uses the row's own isToday value. On today's rows, buy shows only for a slip the
                // user doesn't own and that hasn't started. Otherwise the result button shows.
                if (myOdd == "No" && isStarted == "No"){
                    holder.card.findViewById<Button>(R.id.btnBuy).visibility = View.VISIBLE
                    holder.card.findViewById<Button>(R.id.btnResult).visibility = View.GONE
                }else{
                    holder.card.findViewById<Button>(R.id.btnBuy).visibility = View.GONE
                    holder.card.findViewById<Button>(R.id.btnResult).visibility = View.VISIBLE
                }

            }else{

                // Rows from other days never offer buy. The result button shows only when a result
                // exists or the user owns the slip.
                holder.card.findViewById<Button>(R.id.btnBuy).visibility = View.GONE

                if (hasResult != "Yes" && myOdd != "Yes"){
                    holder.card.findViewById<Button>(R.id.btnResult).visibility = View.GONE
                }else{
                    holder.card.findViewById<Button>(R.id.btnResult).visibility = View.VISIBLE
                }
            }

            holder.card.findViewById<TextView>(R.id.tvName).text = categoryName

            //Format date of matches
            val newDate = matchDate.replace(",","").toDate("yyyy-MM-dd HH:mm")
            // matchDate is parsed in the Africa/Nairobi zone and shown in the device's zone. A row
            // at 20:00 on a device set to UTC shows 17:00.
            val cDate = newDate.formatTo("dd-MM-yyyy HH:mm")
            holder.card.findViewById<TextView>(R.id.tvDate).text = cDate

            // The first $ is literal and the second starts the template. A priceUsd of 1.5 shows
            // "$1.5 (Tsh" followed by the server's priceLabel and ")".
            holder.card.findViewById<TextView>(R.id.tvPrice).text = "$$priceUsd (Tsh$priceLabel)"

            holder.card.findViewById<TextView>(R.id.tvOdds).text = "Total Odds: $odds"

            // A logged-in user's price, payToken and USD fee are stored before the unlock dialog
            // opens, for the payment screens that follow. Anyone else goes to login.
            holder.card.findViewById<Button>(R.id.btnBuy).setOnClickListener {
                //Redirect to pay for odd
                if (activity.tinyDB.getBoolean("isLoggedIn")) {
                    activity.tinyDB.putDouble("jumla",price)
                    activity.tinyDB.putString("gPayToken",payToken)
                    activity.tinyDB.putDouble("feeUsd",priceUsd)
                    showOddUnlockDialog(gameId,price,priceUsd)

                } else {
                    //redirect to login
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                }
            }

            // Opens OddsMatchesActivity only for an owned slip or one with a result, passing the
            // row's values through TinyDB. For owned slips it first subscribes to the game's
            // messaging topic.
            holder.card.findViewById<Button>(R.id.btnResult).setOnClickListener {
             if ( myOdd == "Yes" || hasResult == "Yes") {

                  if (myOdd == "Yes" ){
                      FirebaseMessaging.getInstance().subscribeToTopic("mkGame$gameId")
                  }
                 activity.tinyDB.putString("isMyOdd",myOdd)
                 activity.tinyDB.putString("matchesCount",matchesCount.toString())
                 activity.tinyDB.putString("oddsDate",matchDate)
                 activity.tinyDB.putString("categoryName",categoryName)
                 activity.tinyDB.putString("categoryId",categoryId.toString())
                 activity.tinyDB.putString("gameId",gameId.toString())
                 activity.tinyDB.putString("totalOdds",odds.toString())
                 activity.tinyDB.putString("oddPrice",price.toString())
                 activity.startActivity(Intent(activity, OddsMatchesActivity::class.java))
              } else {
                 // Reached only when the slip isn't owned and hasResult isn't "Yes". "No" gives
                 // the not-posted message, and any other value asks the user to unlock.
                 if (hasResult == "No") {
                     activity.toastMsg("Match Results Has not been Posted, check back later")
                 } else {
                     activity.toastMsg("Unlock Odds To View")
                }
              }
            }

            // Tapping the card does the same as the result button. The only difference is that the
            // refusal message depends on isStarted: not started asks the user to unlock, and
            // started says results are pending.
            holder.card.setOnClickListener {
                if ( myOdd == "Yes" || hasResult == "Yes") {

                    if (myOdd == "Yes" ){
                        FirebaseMessaging.getInstance().subscribeToTopic("mkGame$gameId")
                    }

                    activity.tinyDB.putString("isMyOdd",myOdd)
                    activity.tinyDB.putString("matchesCount",matchesCount.toString())
                    activity.tinyDB.putString("oddsDate",matchDate)
                    activity.tinyDB.putString("categoryName",categoryName)
                    activity.tinyDB.putString("categoryId",categoryId.toString())
                    activity.tinyDB.putString("gameId",gameId.toString())
                    activity.tinyDB.putString("totalOdds",odds.toString())
                    activity.tinyDB.putString("oddPrice",price.toString())
                    activity.startActivity(Intent(activity, OddsMatchesActivity::class.java))
                } else {
                    if (isStarted == "No") {
                        activity.toastMsg("Unlock Odds To View")
                    }else{
                        activity.toastMsg("Match Results Has not been Posted, check back later")
                    }
                }

            }

            // Paging runs only on non-today tabs. It triggers when the last row is bound and the
            // list has at least 20 rows, and sends that row's gameId as the cursor. Example: with
            // 20 rows, binding position 19 loads more. Rebinding that row again starts a new load,
            // and cancelAll drops any that is still pending.
            if ( activity.tinyDB.getString("isToday") == "No" ){
                if (position >= (itemCount - 1) && itemCount >= 20 ){
                    activity.loadOddsCategories(gameId,true)
                }
            }
        }

        /**
         * Keeps only the root view. Child views are looked up with findViewById on each bind.
         */
        inner class CategoryViewHolder(root: View) : RecyclerView.ViewHolder(root) {
            val card = root
        }
    }

    /**
     * Parses the string with the given pattern and zone, and throws ParseException if the text
     * doesn't match the pattern.
     */
    fun String.toDate(dateFormat: String = "yyyy-MM-dd HH:mm", timeZone: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")): Date {
        val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
        parser.timeZone = timeZone
        return parser.parse(this)
    }
    /**
     * Formats the Date with the given pattern, using the device's default zone unless one is
     * passed in.
     */
    fun Date.formatTo(dateFormat: String, timeZone: TimeZone = TimeZone.getDefault()): String {
        val formatter = SimpleDateFormat(dateFormat, Locale.getDefault())
        formatter.timeZone = timeZone
        return formatter.format(this)
    }
}
