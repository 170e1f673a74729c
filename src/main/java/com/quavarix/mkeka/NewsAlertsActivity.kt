/*
 * Shows a pull-to-refresh list of news alerts fetched from the server and loads a Google banner
 * ad. onCreate sets up the action bar, TinyDB and the RecyclerView before the first loadNews,
 * because the load reads the stored userId and notifies the adapter. loadNews empties the shared
 * newsList, posts the userId to the newsList endpoint, turns the JSON array reply into NewsObject
 * entries and refreshes the adapter, which reads newsList directly for its count and rows. The
 * refresh spinner is raised at the start of each load and lowered on success, on a parse failure
 * or on a network error.
 */
package com.quavarix.mkeka

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.ads.AdView
import com.google.android.gms.ads.AdRequest
import android.net.ConnectivityManager
import org.json.JSONArray

class NewsAlertsActivity : AppCompatActivity() {
    /**
     * Created in onCreate before the first load; getParams reads the userId from it when the
     * request is built for sending.
     */
    lateinit var tinyDB: TinyDB
    private var adViewFb: AdView? = null
    /**
     * Shared by loadNews, which clears and fills it, and NewsAdapter, which reads it for the item
     * count and for binding, so every change must be followed by a notify call.
     */
    var newsList: MutableList<NewsObject> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! calls assume the activity theme supplies an action bar; without one, onCreate
        // throws a NullPointerException here.
        supportActionBar!!.title = getString(R.string.alerts)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.backarrow)
        supportActionBar!!.setHomeButtonEnabled(true)
        setContentView(R.layout.activity_news_alerts)
        tinyDB = TinyDB(this)
        // Must run before loadNews, whose notify calls use adapter!! and would throw if no adapter
        // were set yet.
        setLayoutManager()
        loadNews()
        // A pull-to-refresh reruns the whole load, including the clear and a new request.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener   { loadNews() }
        initAdMobAd()
    }

    private fun initAdMobAd() {
        val adRequest = AdRequest.Builder().build()
        findViewById<com.google.android.gms.ads.AdView>(R.id.googleBannerAdView).loadAd(adRequest)
    }

    /**
     * True whenever the system reports any active network, whether or not that network can reach
     * the server.
     */
    private val isConnected: Boolean
        get() {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo != null
        }

    private fun setLayoutManager() {
        findViewById<RecyclerView>(R.id.news_listview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.news_listview).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.news_listview).adapter = NewsAdapter()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes this screen; the event is still passed to super and its result is
        // returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadNews() {
        setRefreshingSwipeTrue()
        // Clearing before the request means a refresh first shows an empty list and then the new
        // items; the size check skips a needless notify when nothing is shown.
        if (newsList.size > 0) {
            newsList.clear()
            findViewById<RecyclerView>(R.id.news_listview).adapter!!.notifyDataSetChanged()
        }
        val url: String = Config.baseUrl + "index.php/app/newsList"
        val queue = AppClass.requestQueue
        val newsResponse = Response.Listener { response: String? ->
            setRefreshingSwipeFalse()
            try {
                // The reply must be a JSON array of objects; a non-array body, a missing key or a
                // non-integer newsId throws and is handled by the catch below.
                val jData = JSONArray(response)
                val dataLen = jData.length()
                // For example, "[]" gives dataLen 0 and only the toast, while a two-object array
                // appends two rows in reply order and then notifies once.
                if (dataLen > 0) {
                    for (i in 0 until dataLen) {
                        val jRealData = jData.getJSONObject(i)
                        val newsId = jRealData.getInt("newsId")
                        val newsBody = jRealData.getString("newsBody")
                        val newsTitle = jRealData.getString("newsTitle")
                        val newsDate = jRealData.getString("newsDate")
                        newsList.add(NewsObject(newsId, newsTitle, newsBody, newsDate))
                    }
                    findViewById<RecyclerView>(R.id.news_listview).adapter!!.notifyDataSetChanged()

                } else {
                    toastMsg("No Alerts found")
                }
            } catch (e: Exception) {
                setRefreshingSwipeFalse()
                toastMsg("Failed loading Alerts, try again")
            }
        }
        // Runs after a timeout or a network or HTTP error, once the retry policy is used up.
        val errorListener = Response.ErrorListener {
            setRefreshingSwipeFalse()
            toastMsg(resources.getString(R.string.error_slips))
        }
        val stringRequest = object : StringRequest(Method.POST, url, newsResponse, errorListener) {
            // Volley sends these entries as form fields in the POST body.
            override fun getParams(): Map<String, String> {
                val param = HashMap<String, String>()
                param["userId"] = tinyDB.getString("userId")
                return param
            }
        }
        // The first attempt waits 50000 ms and, with a backoff multiplier of 1, the one retry
        // 100 s; a dead server can keep the spinner up for minutes.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun setRefreshingSwipeFalse() {
        // Checking first avoids setting the same state again; setRefreshingSwipeTrue does the same
        // check in the other direction.
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    private fun setRefreshingSwipeTrue() {
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        }
    }

    inner class NewsAdapter : RecyclerView.Adapter<NewsAdapter.NewsViewHolder>() {
        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
            // Indexes the shared list by position, so it depends on notify calls keeping the
            // adapter's count in step with newsList.
            val newsModel = newsList[position]
            val body = newsModel.newsBody
            val date = newsModel.newsDate
            val title = newsModel.newsTitle
            holder.card.findViewById<TextView>(R.id.tvNewsBody).text = body
            holder.card.findViewById<TextView>(R.id.tvNewsTitle).text = title
            holder.card.findViewById<TextView>(R.id.tvNewsDate).text = date
            holder.card.setOnClickListener {
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.news_item_layout, parent, false)
            return NewsViewHolder(v)
        }

        override fun getItemCount(): Int {
            return newsList.size
        }

        /**
         * Holds the inflated row, and binding looks up its three TextViews again on every bind.
         */
        inner class NewsViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }
}
