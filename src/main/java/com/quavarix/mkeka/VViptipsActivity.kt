/*
 * Shows a list of VVIP betting tips fetched over HTTP, with a history tab and a today tab whose
 * access depends on subscription flags kept in TinyDB. onCreate marks the screen as history and
 * loads it. Each tab button writes the "isHistory" flag, recolors the tabs and calls loadTips.
 * loadTips posts the request through the shared Volley queue, parses the JSON array into tipsList
 * and attaches or refreshes TipsAdapter. The adapter reads tipsList and the same TinyDB flags at
 * bind time to show or lock each row, draw date headers and result marks, and ask for the next
 * page when the last row is bound.
 */
package com.quavarix.mkeka

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_vviptips.*
import org.json.JSONArray
import org.json.JSONObject

class VViptipsActivity : AppCompatActivity() {
    /**
     * Must be created in onCreate before any load, since loadTips, its request parameters and the
     * adapter all read flags from it.
     */
    lateinit var tinyDB:TinyDB
    /**
     * Backing list of TipsAdapter, so its size is the adapter's item count; a new call clears it
     * and each page appends to it.
     */
    var tipsList:MutableList<TipObject> = arrayListOf()
    var currentSizeTip = 0
    /**
     * Last fully visible row, saved when a further page arrives; the list scrolls back to it after
     * the refresh so the view does not jump.
     */
    var scrollPositionTip = 0
    /**
     * Product of the odds of every tip in one response, reset to 1.0 on each loadTips call; for
     * example odds 1.5 and 2.0 give 3.0.
     */
    var totalOdds =1.0
    /**
     * True after a non-empty page and false after an empty one; onBindViewHolder checks it before
     * asking for more.
     */
    private var hasMoreNewPostsTip:Boolean = false
    /**
     * Date part of the last tip added; an empty string means no header has been placed yet in the
     * current list.
     */
    lateinit var currentDate:String
    lateinit var calendar: Calendar

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //enable back button on the toolbar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.backarrow)
        supportActionBar!!.setHomeButtonEnabled(true)
        setContentView(R.layout.activity_vviptips)

        // Every handler below reads TinyDB, so it is created before the first load.
        tinyDB = TinyDB(this)
        //log history
        tinyDB.putString("isHistory", "Yes")
        //set current date
        currentDate = ""
        //get calender instance
        calendar = Calendar.getInstance()
        //compute yesterday's date
        getYesterdayDateString()
        //set RecyclerView layout manager
        setLayoutManager()
        //by default load VVIP history
        loadHistory()
        btnHistory.setOnClickListener{
            loadHistory()
        }
        // A "vvipExpired" value of "Yes" or empty keeps the user on history and offers a recharge;
        // any other value opens today's tips.
        btnToday.setOnClickListener{
            //check if expired VVIP or never bought VVIP
            //never bought VVIP is shown by value ''
            if (tinyDB.getString("vvipExpired") == "Yes" || tinyDB.getString("vvipExpired") == ""){
                loadHistory()
                //recharge for VVIP dialog
                showVipRechargeDialog()
            }else {
                //we can now load tips
                btnReadHere.visibility = View.GONE
                tvTotalTipsOdds.visibility = View.GONE
                // The getDrawable(Int) call on a Context needs API 21, so older devices keep their
                // default tab backgrounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The selected tab takes dividerColor, the reverse of loadHistory.
                    btnToday.background = getDrawable(R.color.dividerColor)
                    btnHistory.background = getDrawable(R.color.mkekaColor)
                }
                //to load tips
                tinyDB.putString("isHistory", "No")
                // The flag is written first because loadTips reads it from TinyDB both to pick the
                // URL and to fill the "isHistory" parameter.
                loadTips(0,false, true)
            }
        }
    }

    //set dialog to show recharge for VVIP dialog
    private fun showVipRechargeDialog(){
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.vvip_dialog_layout)
        dialog.setTitle("")
        // Not cancelable, so back and outside taps do not close it; only its two buttons dismiss
        // it.
        dialog.setCancelable(false)
        dialog.window!!.attributes.gravity= Gravity.BOTTOM
        // The dialog sits at the bottom, with its width taken from the int stored under
        // "deviceWidth".
        dialog.window!!.attributes.width= tinyDB.getInt("deviceWidth")
        dialog.show()

        val btnRecharge = dialog.findViewById<Button>(R.id.btnRecharge)
        val btnClose = dialog.findViewById<Button>(R.id.btnClose)

        btnRecharge.setOnClickListener {
            //on clicking Recharge button
            dialog.dismiss()
            //check logged in to recharge for VIP access
            if (tinyDB.getBoolean("isLoggedIn")) {
                // Logged-in users go to the package screen and others to login; the dialog is
                // dismissed before either starts.
                startActivity(Intent(this, VVipPackageActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
        btnClose.setOnClickListener {
            //on clicking Close button
            dialog.dismiss()
        }
    }

    //set layout manager of the recyclerview
    private fun setLayoutManager(){
        //set RecyclerView layout manager
        tips_listview.setHasFixedSize(true)
        tips_listview.layoutManager = LinearLayoutManager(this)
    }

    private fun getYesterdayDateString(): String {
        // Pattern "H" is the hour of day 0 to 23 without padding, so a time at 9 PM prints its
        // hour as "21".
        val dateFormat = SimpleDateFormat("dd-MM-yyyy H")
        return dateFormat.format(yesterday())
    }
    private fun yesterday(): Date {
        val cal = Calendar.getInstance()
        // Adding -1 to DATE rolls the month and year back when needed and keeps the current time
        // of day in the default zone.
        cal.add(Calendar.DATE, -1)
        return cal.time
    }

    //load VVIP history
    private fun loadHistory(){
        btnReadHere.visibility=View.GONE
        tvTotalTipsOdds.visibility = View.GONE
        //change THME colors
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP ) {
            btnToday.background = getDrawable(R.color.mkekaColor)
            btnHistory.background = getDrawable(R.color.dividerColor)
        }
        //to load history
        tinyDB.putString("isHistory", "Yes")
        // Page 0 as a new call replaces any list already shown, after the flag is switched to
        // history.
        loadTips(0,false, true)
    }

    private fun isConnected(): Boolean {
        val cm: ConnectivityManager? =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Treats the presence of an active network as connected; a null result from either call
        // counts as offline.
        return cm?.activeNetworkInfo != null
    }
    /**
     * Two call forms are used: (0, false, true) starts a fresh list and installs a new adapter,
     * while (last tipId, true, false) appends the next page and restores the scroll position.
     */
    private fun loadTips(
        tipId: Int , isLoadingMore:Boolean, isNewCall:Boolean
    ){
        //reset total odds for VIP to 1.0
        totalOdds =1.0
        // The total is rebuilt per response, so after paging it covers only the latest page.
        tvTotalTipsOdds.text = ""
        //check internet connection
        if (isConnected()) {
            // The spinner turns on here and is turned off on every response, parse-failure and
            // error path.
            setRefreshingSwipeTipTrue()
            //if it is not old-post request, we remove the posts
            if(tipsList.isNotEmpty() && !isLoadingMore && isNewCall) {
                tipsList.clear()
                // No adapter is set yet when the first load failed part way through its rows.
                tips_listview.adapter?.notifyDataSetChanged()
            }
            //a fresh list starts its date headers anew
            if (!isLoadingMore) currentDate = ""

            //check history or upcoming tips is being requested
            var urlBase:String?= Config.baseUrl+"index.php/app/getVVIPListDate"
            // The endpoint is chosen from the stored flag, not from the arguments.
            if (tinyDB.getString("isHistory") == "Yes"){
                urlBase = Config.baseUrl+"index.php/app/getVVIPListHistory"
            }

            val queue = AppClass.requestQueue
            //drop a load still pending for the other tab or the same page, so no tips are appended twice
            queue.cancelAll(this)
            val sreq = object : StringRequest(Request.Method.POST, urlBase,
                Response.Listener<String> { response ->
                    //hide refresh icon
                    setRefreshingSwipeTipFalse()
                    if (isLoadingMore) {
                        //we are loading more posts
                        currentSizeTip = TipsAdapter().itemCount
                        val llm: LinearLayoutManager = tips_listview.layoutManager as LinearLayoutManager
                        scrollPositionTip = llm.findLastCompletelyVisibleItemPosition()
                    }
                    try {
                        // A reply that is not a JSON array, a missing key or a non-numeric odds
                        // value throws and lands in the catch below; rows parsed before the
                        // failure stay in tipsList.
                        val responseArray = JSONArray(response)
                        val responseLength = responseArray.length()
                        if (responseLength > 0) {
                            for (i in 0 until responseLength) {
                                val json: JSONObject = responseArray.getJSONObject(i)
                                val tipId = json.getInt("tipId")
                                val teamA = json.getString("teamA")
                                val isVip = json.getString("isVip")
                                val teamB = json.getString("teamB")
                                val odds = json.getString("odds")
                                val bet = json.getString("bet")
                                val matchDate = json.getString("matchDate")
                                val matchResult = json.getString("matchResult")
                                val matchTime = json.getString("matchTime")
                                val league = json.getString("league")
                                val wonBet = json.getString("wonBet")
                                // Keeps the text before the first comma, so "A,B" gives "A"; a
                                // value with no comma is used whole.
                                val date = matchDate.split(",")[0]
                                var showDate = "No"
                                // Odds are multiplied only when the stored "isVip" flag is "Yes".
                                if (tinyDB.getString("isVip") == "Yes") {
                                    totalOdds *= odds.toDouble()
                                }
                                //when date has changed for new tip
                                if (i ==0 && currentDate =="" || (currentDate != "" && currentDate != date)){
                                    currentDate = date
                                    showDate = "Yes"
                                }
                                //when date differs from current date
                                if (date != currentDate){
                                    showDate = "Yes"
                                    currentDate = date
                                }
                                tipsList.add(
                                    TipObject(
                                        tipId,
                                        teamA,
                                        teamB,
                                        odds,
                                        bet,
                                        matchDate,
                                        matchResult,
                                        matchTime,
                                        league,
                                        wonBet,
                                        showDate,
                                        isVip
                                    )
                                )
                            }
                            if (tinyDB.getString("isVip") == "Yes"){
                                // The local value shadows the field. Two decimals are kept by
                                // cutting the string form, so 3.14159 shows "3.14" and 3.0 shows
                                // "3.0".
                                val totalOdds = totalOdds.toString().split(".")
                                val totalOdd = totalOdds[0]+"."+totalOdds[1].take(2)
                                tvTotalTipsOdds.text = "Total Odds: $totalOdd"
                            }

                            if (isNewCall){
                                // A fresh adapter binds from row 0, so no scroll restore is needed
                                // here.
                                val tipsAdapter = TipsAdapter()
                                tips_listview.adapter = tipsAdapter
                            }

                            if (isLoadingMore) {
                                // Appends reuse the adapter set by an earlier new call and then
                                // scroll back to the saved row.
                                tips_listview.adapter!!.notifyDataSetChanged()
                                tips_listview.scrollToPosition(scrollPositionTip)
                            }
                            hasMoreNewPostsTip = true
                        } else {
                            // An empty page stops paging and leaves the rows already shown in
                            // place.
                            hasMoreNewPostsTip = false
                            toastMsg(getString(R.string.check_back_later))
                        }
                    } catch (ex: Exception) {
                        setRefreshingSwipeTipFalse()
                        toastMsg(getString(R.string.failed_tips))
                    }
                }, Response.ErrorListener { _ ->
                    //hide refresh icon
                    setRefreshingSwipeTipFalse()
                    // Reached on network errors and on a timeout once the retry is used up.
                    toastMsg(getString(R.string.failed_tips))
                }) {
                override fun getParams(): Map<String, String> {
                    // Volley calls this when it builds the request body, so the TinyDB values are
                    // read at send time and not when the request object is made.
                    return mapOf(
                        "tipId" to tipId.toString(),
                        "fromDate" to tinyDB.getString("fromDate"),
                        "toDate" to tinyDB.getString("toDate"),
                        "isHistory" to tinyDB.getString("isHistory"),
                        "userId" to tinyDB.getString("userId"),
                    )
                }
            }
            //50 second timeout, one retry
            sreq.retryPolicy = DefaultRetryPolicy(50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // Tagging with the activity lets the next loadTips call's cancelAll(this) find and
            // drop this request.
            sreq.tag = this
            queue.add(sreq)
        } else {
            //no internet connection
            toastMsg("No INTERNET CONNECTION")
        }
    }
    //calls toast with msg passed
    private fun toastMsg(msg:String){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
//String Date Helper
fun String.toDate(
    dateFormat: String = "yyyy-MM-dd HH:mm",
    timeZone: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")
): Date {
    // The text is read as wall time in the Africa/Nairobi zone by default; text that does not
    // match the pattern makes parse throw.
    val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
    parser.timeZone = timeZone
    return parser.parse(this)
}

//Date Formatter

fun Date.formatTo(dateFormat: String, timeZone: TimeZone = TimeZone.getDefault()): String {
    // Formats in the device's default zone, so a time parsed as Nairobi time is shifted to the
    // device's zone for display.
    val formatter = SimpleDateFormat(dateFormat, Locale.getDefault())
    formatter.timeZone = timeZone
    return formatter.format(this)
}

    //handle top app bar(toolbar) selected items
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //to click menu items
        when (item.itemId) {
            // The toolbar back arrow closes the screen; the call still falls through to the
            // superclass.
            android.R.id.home -> {
                // app icon in action bar clicked; close this activity.
                this.finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setRefreshingSwipeTipFalse(){
        // Changing the state only when it differs avoids setting the same value again.
        if(swipeRefreshTips.isRefreshing){
            swipeRefreshTips.isRefreshing  = false
        }
    }
    private fun setRefreshingSwipeTipTrue(){
        if(!swipeRefreshTips.isRefreshing){
            swipeRefreshTips.isRefreshing = true
        }
    }

    /**
     * An inner class, so it reads tipsList, tinyDB and hasMoreNewPostsTip straight from the
     * activity.
     */
    inner class TipsAdapter:RecyclerView.Adapter<TipsAdapter.TipViewHolder>(){
        inner class TipViewHolder(val card: View): RecyclerView.ViewHolder(card)
        /**
         * Rows are recycled, so every branch below sets visibility both ways instead of relying on
         * the layout's defaults.
         */
        override fun onBindViewHolder(holder: TipViewHolder, position: Int) {
            val tipId = tipsList[position].tipId
            val teamA = tipsList[position].teamA
            val teamB = tipsList[position].teamB
            var matchResult = tipsList[position].matchResult
            val matchDate = tipsList[position].matchDate
            var showDate = tipsList[position].showDate
            var wonBet = tipsList[position].wonBet
            val odds = tipsList[position].odds
            val bet = tipsList[position].bet
            val league = tipsList[position].league
            val vip = tipsList[position].isVip

            holder.card.findViewById<TextView>(R.id.tvLeague).text = league
            /**
             * Commas are removed before parsing with the default "yyyy-MM-dd HH:mm" pattern, then
             * the same pattern is printed in the device zone.
             */
            holder.card.findViewById<TextView>(R.id.tvDate).text = matchDate.replace(",","").toDate().formatTo("yyyy-MM-dd HH:mm")
            holder.card.findViewById<TextView>(R.id.tvTeams).text = "$teamA - $teamB"
            holder.card.findViewById<TextView>(R.id.tvBet).text = bet
            holder.card.findViewById<TextView>(R.id.tvOdds).text = "Odd: $odds"
            /**
             * The row is shown when "vvipExpired" holds anything but "Yes" or empty, or when
             * "isVip" is not "Yes". With "isVip" "Yes" and "vvipExpired" "Yes", league and teams
             * are hidden and the bet reads as locked.
             */
            if ((tinyDB.getString("vvipExpired") != "Yes" && tinyDB.getString("vvipExpired") != "") || tinyDB.getString("isVip") != "Yes"){
                //show the tip
                holder.card.findViewById<TextView>(R.id.tvBet).text = bet
                holder.card.findViewById<TextView>(R.id.tvLeague).visibility = View.VISIBLE
                holder.card.findViewById<TextView>(R.id.tvTeams).visibility = View.VISIBLE

            }else {
                //lock the tip
                holder.card.findViewById<TextView>(R.id.tvLeague).visibility = View.GONE
                holder.card.findViewById<TextView>(R.id.tvTeams).visibility = View.GONE
                holder.card.findViewById<TextView>(R.id.tvBet).text = "VVIP TIPS LOCKED"
            }

            /**
             * The header card appears only for rows flagged in loadTips, and only while the stored
             * "isVip" value is "History".
             */
            if (showDate == "Yes" && tinyDB.getString("isVip") == "History"){
                val date = matchDate.split(",")[0]
                holder.card.findViewById<TextView>(R.id.tvDateTitle).text = date
                holder.card.findViewById<TextView>(R.id.tvDateTitle).visibility = View.VISIBLE
                holder.card.findViewById<CardView>(R.id.titleCard).visibility = View.VISIBLE
            }else{
                holder.card.findViewById<TextView>(R.id.tvDateTitle).visibility = View.GONE
                holder.card.findViewById<CardView>(R.id.titleCard).visibility = View.GONE
            }
            //load final result if available for history
            if (matchResult == "Pending" ){
                holder.card.findViewById<TextView>(R.id.tvResult).visibility = View.GONE
            }else{
                holder.card.findViewById<TextView>(R.id.tvResult).visibility = View.VISIBLE
                holder.card.findViewById<TextView>(R.id.tvResult).text = "Final result: $matchResult"
            }
            /**
             * The VIP or FREE label uses the row's own isVip value, but appears only while the
             * stored flag is "History".
             */
            if (tinyDB.getString("isVip") == "History"){
                holder.card.findViewById<TextView>(R.id.tvOdType).visibility = View.VISIBLE
                if (vip == "Yes"){
                    holder.card.findViewById<TextView>(R.id.tvOdType).text = "VIP"
                }else{
                    holder.card.findViewById<TextView>(R.id.tvOdType).text = "FREE"
                }
            }else{
                holder.card.findViewById<TextView>(R.id.tvOdType).visibility = View.GONE
            }
            //load tick or close based on bet result
            if (wonBet =="Pending"){
                //no result yet, so a recycled row shows neither mark
                holder.card.findViewById<ImageView>(R.id.tickMark).visibility = View.GONE
                holder.card.findViewById<ImageView>(R.id.closeMark).visibility = View.GONE

            }else if(wonBet =="Yes"){
                holder.card.findViewById<ImageView>(R.id.tickMark).visibility = View.VISIBLE
                holder.card.findViewById<ImageView>(R.id.closeMark).visibility = View.GONE

            }else{
                holder.card.findViewById<ImageView>(R.id.tickMark).visibility = View.GONE
                holder.card.findViewById<ImageView>(R.id.closeMark).visibility = View.VISIBLE

            }
            //check to load more posts
            if (position >= itemCount -1 && itemCount >= 20){
                if (hasMoreNewPostsTip) {
                    loadTips(  tipId,true, false)
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            // Inflated against the parent for its layout params without attaching, since
            // RecyclerView attaches the view itself.
            val viewOnlyTip = layoutInflater.inflate(R.layout.tip_item_layout,parent,false)
            return TipViewHolder(viewOnlyTip)
        }

        override fun getItemCount(): Int {
            // Reads the shared list directly, so it reflects appends as soon as
            // notifyDataSetChanged runs.
            return tipsList.size
        }

    }
}
