/*
 * Shows a pull-to-refresh list of match tips that it fetches by POST, using request parameters
 * stored in TinyDB. onCreate sets up the RecyclerView with an adapter that reads the shared
 * tipsList, fills the title and total-odds label from TinyDB, and calls loadTips; each swipe calls
 * loadTips again. loadTips empties the list, queues the request, and on success parses the JSON
 * array into TipObject rows and notifies the adapter. Network errors and parse failures both stop
 * the spinner and show a toast. The inner adapter binds each row and reformats its date through
 * the String.toDate and Date.formatTo extensions.
 */
package com.quavarix.mkeka

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.ads.AdSize
import com.google.android.gms.ads.AdRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

class OddsMatchesActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before loadTips runs, because getParams reads from it whenever a
     * request is built.
     */
    lateinit var tinyDB: TinyDB
    /**
     * loadTips and the response listener write this list, and TipsAdapter reads it; every change
     * is followed by notifyDataSetChanged so the adapter's positions stay valid.
     */
    var tipsList: MutableList<TipObject> = ArrayList()

    private var adViewFb: com.facebook.ads.AdView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_odds_matches)

        // Must run before loadTips, because loadTips and the response listener call adapter!!, and
        // the adapter is null until it is set here.
        setLayoutManager()
        tinyDB = TinyDB(this)

        supportActionBar!!.title = tinyDB.getString("categoryName")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.backarrow)
        supportActionBar!!.setHomeButtonEnabled(true)

        // The stored value is appended directly after the resource string, so any spacing has to
        // come from the resource.
        findViewById<TextView>(R.id.tvTotalOdds).text = getString(R.string.total_odds) + tinyDB.getString("totalOdds")


        // Initial load, started without a swipe; the refresh listener below repeats the same call.
        loadTips()
        val swipe: SwipeRefreshLayout = findViewById(R.id.swipeRefreshTips)
        swipe.setOnRefreshListener {
            loadTips()
        }


        initAdMobAd()

        preventScreenShot()
    }

    private fun initAdMobAd() {
        val mAdView: com.google.android.gms.ads.AdView = findViewById(R.id.googleBannerAdView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
    }




    private fun initFbAds() {
        adViewFb = com.facebook.ads.AdView(this, "YOUR_FB_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50)
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)
        adContainer.addView(adViewFb)
        adViewFb!!.loadAd()
    }

    /**
     * The flag is passed as both value and mask, so the window's content is kept out of
     * screenshots and non-secure displays.
     */
    private fun preventScreenShot() {
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen; the item is still passed on to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each check keeps the spinner state from being reassigned when it already matches; the view
     * is looked up by id on every call.
     */
    private fun setRefreshingSwipeTipFalse(){
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshTips).isRefreshing){
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshTips).isRefreshing = false
        }
    }

    private fun setRefreshingSwipeTipTrue(){
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshTips).isRefreshing){
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshTips).isRefreshing = true
        }
    }

    private fun loadTips(){

        // Shown here so the first load from onCreate also shows the spinner. The success,
        // parse-failure and error paths each clear it.
        setRefreshingSwipeTipTrue()

        // The list is emptied and the adapter notified before the request, so the list stays empty
        // while the request runs and the response fills it instead of appending to old rows.
        if (tipsList.count() > 0){
            tipsList.clear()
            findViewById<RecyclerView>(R.id.tips_listview).adapter!!.notifyDataSetChanged()
        }

        val url = Config.baseUrl +"index.php/app/getOddsMatches"
        val queue = AppClass.requestQueue

        val stringRequest = object : StringRequest(Request.Method.POST, url,  Response.Listener<String> { response ->


            setRefreshingSwipeTipFalse()
            try {

                // The body must be a top-level JSON array; any other body throws and is handled by
                // the catch block below.
                val responseArray = JSONArray(response)

                val size = responseArray.length()
                // An empty array leaves the list empty, since it was cleared before the request,
                // and only shows a toast.
                if (size > 0) {

                    for (i in 0 until size) {

                        val tipObject = responseArray.getJSONObject(i)

                        // Each key is required; getInt and getString throw when a key is missing,
                        // and the catch block treats that as a failed load.
                        val tipId = tipObject.getInt("tipId")
                        val teamA = tipObject.getString("teamA")
                        val teamB = tipObject.getString("teamB")
                        val odds = tipObject.getString("odds")
                        val bet = tipObject.getString("bet")

                        val matchDate = tipObject.getString("matchDate")
                        val matchResult = tipObject.getString("matchResult")
                        val matchTime = tipObject.getString("matchTime")
                        val league = tipObject.getString("league")
                        val wonBet = tipObject.getString("wonBet")

                        val tip = TipObject(tipId, teamA, teamB, odds, bet, matchDate, matchResult, matchTime, league, wonBet)
                        tipsList.add(tip)
                    }

                    // One notification covers the whole batch, and the scroll puts a refreshed
                    // list back at its first row.
                    findViewById<RecyclerView>(R.id.tips_listview).adapter!!.notifyDataSetChanged()
                    findViewById<RecyclerView>(R.id.tips_listview).scrollToPosition(0)

                } else {
                    toastMsg("No Games found")
                }

            } catch (e: Exception) {
                println("ERROR: " + e.message)
                // The spinner was already cleared when the listener started, so this call is a
                // no-op because of the isRefreshing check.
                setRefreshingSwipeTipFalse()
                toastMsg("Failed to load Games, try again")
            }

        },

            Response.ErrorListener { error ->
                println("ERROR: " + error.message)
                // Timeouts and HTTP or connection failures reach this listener once the retry
                // policy runs out.
                setRefreshingSwipeTipFalse()
                toastMsg("Failed to load Games, try again")

            }) {

            // Volley calls this when it builds the POST body, so the values are read from TinyDB
            // when each request is sent, not when the activity is created.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "matchDate" to tinyDB.getString("oddsDate"),
                    "gameId" to tinyDB.getString("gameId"),
                    "matchesCount" to tinyDB.getString("matchesCount"),
                    "userId" to tinyDB.getString("userId")
                )
            }
        }

        // The first attempt has a 50000 ms timeout and one retry, and the timeout grows by the
        // backoff multiplier for the retry. A dead network can keep the spinner showing for
        // minutes before the error listener runs.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)

    }

    private fun toastMsg(msg: String){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * setHasFixedSize tells the RecyclerView that changes to its items do not change its own size.
     */
    private fun setLayoutManager() {
        findViewById<RecyclerView>(R.id.tips_listview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.tips_listview).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.tips_listview).adapter = TipsAdapter()
    }

    /**
     * Inner class, so it reads the activity's tipsList directly; its row count always equals the
     * list size.
     */
    inner class TipsAdapter : RecyclerView.Adapter<TipsAdapter.TipViewHolder>(){

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: TipViewHolder, position: Int) {

            val tip = tipsList[position]
            val teamA: String = tip.teamA
            val teamB: String = tip.teamB
            val matchResult: String = tip.matchResult
            val matchDate: String = tip.matchDate
            val wonBet = tip.wonBet
            val odds = tip.odds
            val bet = tip.bet
            val league = tip.league

            holder.card.findViewById<TextView>(R.id.tvBet).text = bet
            holder.card.findViewById<TextView>(R.id.tvLeague).text = league

            // Commas are removed, the text is read as yyyy-MM-dd HH:mm in Nairobi time, and it is
            // then written in the device's default zone. For example, 18:00 Nairobi time shows as
            // 17:00 on a device whose zone is one hour behind.
            val parsedDate = matchDate.replace(",", "").toDate().formatTo("yyyy-MM-dd HH:mm")
            holder.card.findViewById<TextView>(R.id.tvDate).text = parsedDate
            holder.card.findViewById<TextView>(R.id.tvTeams).text = "$teamA - $teamB"
            holder.card.findViewById<TextView>(R.id.tvOdds).text = odds

            // The exact, case-sensitive string "Pending" hides the result line; any other value is
            // shown after "Final result: ".
            if (matchResult == "Pending"){
                holder.card.findViewById<TextView>(R.id.tvResult).visibility = View.GONE
            } else {

                holder.card.findViewById<TextView>(R.id.tvBet).text = bet
                holder.card.findViewById<TextView>(R.id.tvResult).visibility = View.VISIBLE
                holder.card.findViewById<TextView>(R.id.tvResult).text = "Final result: $matchResult"
            }




            // When wonBet is "Pending", both marks are hidden, so a recycled holder drops whatever
            // tick or cross it showed for its previous row.
            if (wonBet != "Pending" ){
                // Any value other than "Yes" or "Pending" shows the cross.
                if (wonBet ==  "Yes" ){
                    holder.card.findViewById<ImageView>(R.id.tickMark).visibility = View.VISIBLE
                    holder.card.findViewById<ImageView>(R.id.closeMark).visibility = View.GONE
                } else {
                    holder.card.findViewById<ImageView>(R.id.tickMark).visibility = View.GONE
                    holder.card.findViewById<ImageView>(R.id.closeMark).visibility = View.VISIBLE
                }

            } else {
                holder.card.findViewById<ImageView>(R.id.tickMark).visibility = View.GONE
                holder.card.findViewById<ImageView>(R.id.closeMark).visibility = View.GONE
            }

        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipViewHolder {

            // Inflated with attachToRoot false, because the RecyclerView attaches item views
            // itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.category_match_item_layout, parent, false)
            return TipViewHolder(view)

        }

        override fun getItemCount(): Int {
            return tipsList.count()
        }

        /**
         * Holds only the root view, so each bind looks up its child views again with findViewById.
         */
        inner class TipViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }

    private fun isConnected(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetwork != null
    }

    /**
     * Declared inside the activity, so it can be used only within it. SimpleDateFormat.parse reads
     * from the start of the string and throws ParseException when the text does not match the
     * pattern.
     */
    fun String.toDate(
        dateFormat: String = "yyyy-MM-dd HH:mm",
        timeZone: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")
    ): Date {
        val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
        parser.timeZone = timeZone
        return parser.parse(this)
    }

    /**
     * Formats in the device's default time zone unless a zone is passed, which is why a parsed
     * Nairobi time can show a different hour.
     */
    fun Date.formatTo(dateFormat: String, timeZone: TimeZone = TimeZone.getDefault()): String {
        val formatter = SimpleDateFormat(dateFormat, Locale.getDefault())
        formatter.timeZone = timeZone
        return formatter.format(this)
    }


}
