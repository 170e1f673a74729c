/*
 * Shows a list of tips fetched by POST, with the screen title, the total-odds line and the request
 * parameters all read from TinyDB. onCreate attaches the inner TipsAdapter to the RecyclerView
 * before the first loadTips, because loadTips and its response handler dereference that adapter
 * with !!. loadTips posts to the mixed-matches endpoint, parses the JSON array into TipObject
 * entries in tipsList and tells the adapter to redraw, and swipe-to-refresh repeats the same call.
 * The adapter reads tipsList directly and parses each match time in the Africa/Nairobi zone before
 * showing it in the device zone. The window is marked secure and carries a banner ad.
 */
package com.quavarix.mkeka

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_odds_matches.*
import org.json.JSONArray

class MixedMatchesActivity : AppCompatActivity() {

    /**
     * Stays null until initFbAds creates the banner.
     */
    private var adViewFb : AdView? = null
    /**
     * Assigned in onCreate before loadTips runs, and read again by getParams when Volley builds
     * the request body.
     */
    lateinit var tinyDB: TinyDB

    /**
     * Only loadTips writes this list and only TipsAdapter reads it, so every change must be
     * followed by notifyDataSetChanged to keep the two in step.
     */
    var tipsList: MutableList<TipObject> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_odds_matches)

        // Must come before loadTips, which calls tips_listview.adapter!! and would throw if no
        // adapter were set.
        setLayoutManager()
        tinyDB = TinyDB(this)

        // supportActionBar!! throws if the theme gives this activity no action bar.
        supportActionBar!!.title = tinyDB.getString("categoryName")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.backarrow)
        supportActionBar!!.setHomeButtonEnabled(true)

        // The stored totalOdds string is appended straight after the total_odds resource text,
        // with no separator added.
        tvTotalOdds.text = getString(R.string.total_odds) + tinyDB.getString("totalOdds")

        loadTips()

        // A pull-down runs the whole load again, which clears the list before the new request.
        swipeRefreshTips.setOnRefreshListener {
            loadTips()
        }

        initFbAds()

        preventScreenShot()
    }

    private fun initFbAds() {
        // The banner is 50dp high, and it is added to banner_container before loadAd so the ad has
        // a view to fill.
        adViewFb = AdView(this,"YOUR_PLACEMENT_ID",AdSize.BANNER_HEIGHT_50)
        banner_container.addView(adViewFb)
        adViewFb!!.loadAd()

    }

    /**
     * Passing FLAG_SECURE as both value and mask sets only that bit. This blocks screenshots and
     * leaves the other window flags as they were.
     */
    private fun preventScreenShot() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // The toolbar's up arrow closes this screen. The call then still falls through to
            // super, and its result is returned.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Changes isRefreshing only when it differs, so both the success and the error paths can call
     * this safely.
     */
    private fun setRefreshingSwipeTipFalse(){
        if(swipeRefreshTips.isRefreshing){
            swipeRefreshTips.isRefreshing = false
        }
    }

    private fun setRefreshingSwipeTipTrue() {
        if(!swipeRefreshTips.isRefreshing){
            swipeRefreshTips.isRefreshing = true
        }
    }

    /**
     * Each call refills tipsList from scratch.
     */
    private fun loadTips() {
        // The spinner is shown here and is cleared on every path of the listeners below.
        setRefreshingSwipeTipTrue()


        // Notifying right after the clear empties the visible rows while the request is still in
        // flight.
        if(tipsList.size > 0){
            tipsList.clear()
            tips_listview.adapter!!.notifyDataSetChanged()
        }

        val url = Config.baseUrl + "index.php/app/getOddsMatchesMixed"

        // Uses the app-wide Volley queue from AppClass rather than creating one per call.
        val queue = AppClass.requestQueue

        // Volley delivers both listeners on the main thread, so they can touch views and toast
        // directly.
        val request = object : StringRequest(Method.POST,url,Response.Listener { response ->
            setRefreshingSwipeTipFalse()

            println("RESPONSE_TIPS: $response")

            try {
                // The body must be a JSON array. Anything else throws here and is handled by the
                // catch below.
                val jsonArray = JSONArray(response)
                val arrayLength = jsonArray.length()
                if(arrayLength > 0){
                    for(i in 0 until arrayLength){
                        val jsonObject = jsonArray.getJSONObject(i)
                        // getInt and getString throw if a key is missing or cannot be converted,
                        // which also jumps to the catch.
                        val tipId = jsonObject.getInt("tipId")
                        val teamA = jsonObject.getString("teamA")
                        val teamB = jsonObject.getString("teamB")
                        val odds = jsonObject.getString("odds")
                        val bet = jsonObject.getString("bet")
                        val matchDate = jsonObject.getString("matchDate")
                        val matchResult = jsonObject.getString("matchResult")
                        val matchTime = jsonObject.getString("matchTime")
                        val league = jsonObject.getString("league")
                        val wonBet = jsonObject.getString("wonBet")

                        // The arguments are positional, so their order must match TipObject's
                        // constructor parameters.
                        tipsList.add(TipObject(tipId,teamA,teamB,odds,bet,matchDate,matchResult,matchTime,league,wonBet))
                    }

                    // One notify after the loop redraws all rows, and the view then scrolls back
                    // to the first tip.
                    tips_listview.adapter!!.notifyDataSetChanged()
                    tips_listview.scrollToPosition(0)

                }else{
                    // An empty array leaves the list empty from the earlier clear and shows a
                    // notice instead.
                    toastMsg(getString(R.string.no_games_))
                }


            }catch (e: Exception){
                // A parse failure gets the same toast as a network failure, so the user cannot
                // tell the two apart.
                println("ERROR: " + e.message)
                setRefreshingSwipeTipFalse()
                toastMsg(getString(R.string.failed_games))
            }

        },Response.ErrorListener { volleyError ->
            println("ERROR: " + volleyError.message)
            // Runs for network errors, server error codes and timeouts once the retries are used
            // up.
            setRefreshingSwipeTipFalse()
            toastMsg(getString(R.string.failed_games))
        }){
            // Volley form-encodes this map into the POST body. The values are read from TinyDB
            // when the body is built, not when loadTips starts.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "matchDate" to tinyDB.getString("oddsDate"),
                    "gameId" to tinyDB.getString("gameId"),
                    "matchesCount" to tinyDB.getString("matchesCount"),
                    "userId" to tinyDB.getString("userId")
                )
            }
        }


        // Waits 50 seconds, then 100 seconds on the one retry, so a failure may take minutes to
        // surface.
        request.retryPolicy = DefaultRetryPolicy(
            50000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Sending is asynchronous, so loadTips returns at once and the list fills later in the
        // listener.
        queue.add(request)
    }

    private fun toastMsg(msg: String){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    private fun setLayoutManager() {
        // Allowed because adding or removing tips does not change the RecyclerView's own size.
        tips_listview.setHasFixedSize(true)
        tips_listview.layoutManager = LinearLayoutManager(this)
        tips_listview.adapter = TipsAdapter()
    }

    private fun isConnected(): Boolean {
        val connectivityManager =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetwork != null
    }

    /**
     * An inner class, so it binds straight from the activity's tipsList without keeping a copy.
     */
    inner class TipsAdapter : RecyclerView.Adapter<TipsAdapter.TipViewHolder>() {

        override fun onBindViewHolder(holder: TipViewHolder, position: Int) {
            val model = tipsList[position]
            val teamA = model.teamA
            val teamB = model.teamB
            val matchResult = model.matchResult
            val matchDate = model.matchDate
            val wonBet = model.wonBet
            val odds = model.odds
            val bet = model.bet
            val league = model.league

            holder.card.findViewById<TextView>(R.id.tvBet).text = bet
            holder.card.findViewById<TextView>(R.id.tvLeague).text = league
            // Commas are stripped, then the text is parsed as yyyy-MM-dd HH:mm in Nairobi time
            // (UTC+3) and shown in the device zone, so a 15:00 match appears as 12:00 on a UTC
            // device. Text that does not fit the pattern makes parse throw, and nothing here
            // catches it.
            holder.card.findViewById<TextView>(R.id.tvDate).text = matchDate.replace(",","").toDate().formatTo("yyyy-MM-dd HH:mm")
            holder.card.findViewById<TextView>(R.id.tvTeams).text = "$teamA - $teamB"
            holder.card.findViewById<TextView>(R.id.tvOdds).text = odds

            // Both branches set the visibility, so a recycled card never keeps the result line of
            // an earlier tip.
            if(matchResult == "Pending"){
                holder.card.findViewById<TextView>(R.id.tvResult).visibility = View.GONE
            }else{
                holder.card.findViewById<TextView>(R.id.tvBet).text = bet
                holder.card.findViewById<TextView>(R.id.tvResult).visibility = View.VISIBLE
                holder.card.findViewById<TextView>(R.id.tvResult).text = "Final result: $matchResult"
            }

            // When wonBet is "Pending", both marks are hidden, so a recycled card drops the
            // marks of its earlier tip.
            if(wonBet != "Pending"){
                // Any value other than "Yes" or "Pending" shows the cross mark.
                if(wonBet == "Yes"){
                    holder.card.findViewById<ImageView>(R.id.tickMark).visibility = (View.VISIBLE)
                    holder.card.findViewById<ImageView>(R.id.closeMark).visibility = (View.GONE)
                }else{
                    holder.card.findViewById<ImageView>(R.id.tickMark).visibility = (View.GONE)
                    holder.card.findViewById<ImageView>(R.id.closeMark).visibility = (View.VISIBLE)
                }
            }else{
                holder.card.findViewById<ImageView>(R.id.tickMark).visibility = (View.GONE)
                holder.card.findViewById<ImageView>(R.id.closeMark).visibility = (View.GONE)
            }
        }

        /**
         * attachToRoot is false because the RecyclerView attaches each card itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipViewHolder {
            return TipViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.category_match_item_layout,
                        parent,
                        false
                ))
        }

        override fun getItemCount() = tipsList.size

        inner class TipViewHolder(val card: View) : RecyclerView.ViewHolder(card)

    }

    /**
     * A new parser is built on each call, and the zone defaults to Nairobi whatever the device
     * setting is.
     */
    fun String.toDate(dateFormat: String = "yyyy-MM-dd HH:mm", timeZone: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")): Date {
        val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
        parser.timeZone = timeZone
        return parser.parse(this)
    }

    /**
     * Formats in the device's default zone, which is what turns the Nairobi-parsed time into local
     * time.
     */
    fun Date.formatTo(dateFormat: String, timeZone: TimeZone = TimeZone.getDefault()): String {
        val formatter = SimpleDateFormat(dateFormat, Locale.getDefault())
        formatter.timeZone = timeZone
        return formatter.format(this)
    }
}
