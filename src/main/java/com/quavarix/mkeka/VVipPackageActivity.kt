/*
 * Shows a list of VVIP packages fetched from the server and turns a tapped package into a paid
 * order. On start, the activity sets up the RecyclerView with PackageAdapter, then fetchPackages
 * posts to the package endpoint and fills packagesList, which the adapter reads. Tapping a card
 * stores the package's amounts and tokens in TinyDB and calls createOrder, which posts the order.
 * On a SUCCESS reply it saves the pay reference and moves on to LipiaActivity. Both requests run
 * through Volley, whose callbacks arrive on the main thread, so list and view updates happen
 * there.
 */
package com.quavarix.mkeka

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest

import org.json.JSONArray

class VVipPackageActivity : AppCompatActivity() {
    //ArrayList
    var packagesList: ArrayList<AccountPackage> = ArrayList()

    //tiny DB
    lateinit var tinyDB: TinyDB

    //progress dialog
    lateinit var progressDialog: ProgressDialog

    //activity Override Method
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TinyDB must exist before fetchPackages runs, because the request's getParams reads
        // userId from it.
        tinyDB = TinyDB(this)
        setContentView(R.layout.activity_vvip_package)

        //set recycler View Layout Manager
        setLayoutManager()
        fetchPackages()

        //pull To refresh Page
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { // to stop the animation
            // The refresh gesture only stops the indicator; the list is requested once per
            // onCreate.
            setRefreshingSwipeTipFalse()
        }
    }

    //method to check for internet connection
    fun isConnected(): Boolean {
        val connectivityManager =
            this@VVipPackageActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This only checks that a default network is reported; it does not test whether that
        // network is actually connected.
        if (connectivityManager.activeNetworkInfo != null)
            return true
        else return false
    }

    //        toolbar menu functions
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After sharing, the superclass result is still returned, so the item is not reported
            // as consumed here.
            R.id.action_share -> shareMe()
        }
        return super.onOptionsItemSelected(item)
    }

    //    end of toolbar menu action

    private fun shareMe() {
        val intent = Intent()
        val message: String = getString(R.string.share_message)

        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, message)
        // With a plain-text type and no explicit target, the system resolves which installed app
        // receives the message.
        intent.type = "text/plain"
        startActivity(intent)
    }


    //    progressDialog
    private fun showProgress() {
        // A new dialog is built on every call, so hideProgress only dismisses the most recent one;
        // calling hideProgress before any showProgress throws, because the field is lateinit.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Creating Order, please wait..")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.show()
    }

    private fun hideProgress() {
        progressDialog.hide()
        progressDialog.dismiss()
    }

    //    create new order function
    private fun createOrder(
        days: Double,
        amountTsh: Double,
        amountUsd: Double
    ) {

        //show progress dialog of creating order
        showProgress()

        //building url to create order
        val url: String = Config.baseUrl + "index.php/app/createVVipOrder"
        val queue = AppClass.requestQueue
        val request = object : StringRequest(Method.POST, url,
            { response ->
                //hide progress dialog of creating order
                hideProgress()
                try {
                    val responseArray = JSONArray(response)
                    if (responseArray.length() > 0) {
                        responseArray.let { arrayResponse ->
                            for (i in 0 until arrayResponse.length()) {
                                val arrayObject = arrayResponse.getJSONObject(i)
                                // A missing payRef, status or message key throws JSONException,
                                // which lands in the catch below and shows the generic failure
                                // dialog.
                                val payReference: String = arrayObject.getString("payRef")
                                val orderStatus: String = arrayObject.getString("status")
                                val orderMessage: String = arrayObject.getString("message")
                                // Only the exact string SUCCESS counts; any other status shows the
                                // server's own message text.
                                if (orderStatus == "SUCCESS") {
                                    // The same pay reference is stored under two keys before the
                                    // next activity starts, so both keys are set by the time it
                                    // opens.
                                    tinyDB.putString("payTokenPesapal", payReference)

                                    tinyDB.putString("payTokenUssd", payReference)
                                    //move/launch to LipiaActivity
                                    startActivity(Intent(this, LipiaActivity::class.java))
                                    // Finishing removes this screen, so going back from
                                    // LipiaActivity does not return to the package list.
                                    finish()
                                } else {
                                    msgDialog(orderMessage)
                                }
                            }
                        }
                    } else {
                        //hide progress dialog of creating order
                        hideProgress()
                        // An empty array means the server created nothing, so this is treated the
                        // same as a parse failure.
                        msgDialog("Failed to create Order, Try again")
                    }

                } catch (e: Exception) {
                    //hide progress dialog of creating order
                    hideProgress()
                    msgDialog("Failed to create Order, Try again")

                }
            },
            {
                //hide progress dialog of creating order
                hideProgress()
                // This runs on a network or HTTP error, after the retries below are used up.
                msgDialog("Failed to register for now, Try again")
            }) {

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Doubles are sent in Kotlin's toString form, so 1.0 days goes out as 1.0, not 1.
                params["days"] = days.toString()
                params["amount"] = amountTsh.toString()
                params["isSelcom"] = "Yes"
                params["amountUsd"] = amountUsd.toString()
                params["userId"] = tinyDB.getString("userId")

                return params
            }
        }

        //increasing time for volley
        request.retryPolicy =
            DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

        queue.add(request)
    }

    //    msg dialog function
    private fun msgDialog(msg: String) {
        val builder = AlertDialog.Builder(this@VVipPackageActivity)
        // The dialog cannot be dismissed by tapping outside or pressing back; only the Ok button
        // closes it.
        builder.setTitle("Alert!")
            .setMessage(msg)
            .setCancelable(false)
            .setIcon(R.drawable.logo)
            .setNegativeButton(
                "Ok"
            ) { dialog, _ ->
                dialog.cancel()
            }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    //function for initial setting of recycler view
    private fun setLayoutManager() {
        // Each lookup repeats findViewById for the same view. setHasFixedSize tells the
        // RecyclerView that item changes do not alter its own size.
        findViewById<RecyclerView>(R.id.packages_listview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.packages_listview).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.packages_listview).adapter =
            PackageAdapter()
    }

    //recycler view adapter class
    inner class PackageAdapter :
        RecyclerView.Adapter<PackageAdapter.PackageViewHolder>() {
        //custom view function
        inner class PackageViewHolder(val card: View) : RecyclerView.ViewHolder(card)

        override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
            val data: AccountPackage = packagesList[position]
            val days = data.days
            val fee = data.fee
            val payToken = data.payToken
            val feeUsd = data.feeUsd

            /**
             * Maps the days value to a label. For example, 1.0 gives 24 Hours and 0.5 gives 12
             * Hours. 7.0 gives 7 Days, and 2.5 gives 2 Days because toInt truncates.
             */
            val title: String = when {
                days == 1.0 -> {
                    "24 Hours"
                }
                days == 0.5 -> {
                    "12 Hours"
                }
                else -> {
                    "${days.toInt()} Days"
                }
            }

            holder.card.findViewById<TextView>(R.id.tvPackageTitle).text = title
            /**
             * The amounts print as Kotlin doubles, so feeUsd 5.0 and fee 10000.0 display as $5.0
             * (Tsh 10000.0).
             */
            holder.card.findViewById<TextView>(R.id.tvPrice).text = "\$$feeUsd (Tsh $fee)"

            holder.card.setOnClickListener {
                // These TinyDB values are written before createOrder starts, so they are already
                // stored whatever the order request returns.
                tinyDB.putDouble("jumla", fee)
                tinyDB.putDouble("feeUsd", feeUsd)
                tinyDB.putString("gPayToken", payToken)
                // This copies whatever is already stored under payReference; the value is not
                // taken from this package.
                tinyDB.putString("payToken", tinyDB.getString("payReference"))
                createOrder(days, fee, feeUsd)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PackageViewHolder {
            val card = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.package_item_layout,
                    parent, false
                )
            return PackageViewHolder(card)
        }

        override fun getItemCount(): Int {
            return packagesList.size
        }
    }

    private fun fetchPackages() {
        //start swipe loading
        setRefreshingSwipeTipTrue()

        //clear the array list if there is any data int it so as to avoid duplication
        if (packagesList.size > 0)
            // The list is cleared before the request, so the rows stay empty of data until a
            // response re-fills them.
            packagesList.clear()

        val url: String = Config.baseUrl + "index.php/app/packagesVvipList"

        val queue = AppClass.requestQueue
        val request = object : StringRequest(Method.POST, url,
            { response ->

                //             stop swipe loading here
                setRefreshingSwipeTipFalse()
                try {
                    val responseArray = JSONArray(response)
                    if (responseArray.length() > 0) {
                        responseArray.let { arrayResponse ->
                            for (i in 0 until arrayResponse.length()) {
                                // All six keys are required per object. If one is missing, the
                                // exception stops the loop, and items parsed before it stay in
                                // packagesList.
                                val arrayObject = arrayResponse.getJSONObject(i)
                                val packageId = arrayObject.getInt("packageId")
                                val pubMinutes = arrayObject.getInt("minutes")
                                val days: Double = arrayObject.getDouble("days")
                                val fee: Double = arrayObject.getDouble("fee")
                                val feeUsd: Double = arrayObject.getDouble("feeUsd")
                                val payToken: String = arrayObject.getString("payToken")
                                packagesList.add(
                                    AccountPackage(
                                        packageId,
                                        days, fee, feeUsd, pubMinutes, payToken
                                    )
                                )
                            }
                        }
                        // The adapter is refreshed only after the whole array has been added, so
                        // the rows redraw in a single pass.
                        findViewById<RecyclerView>(R.id.packages_listview).adapter!!.notifyDataSetChanged()
                    } else {
                        toastMsg(getString(R.string.no_packages))
                        setRefreshingSwipeTipFalse()
                    }

                } catch (e: Exception) {
                    toastMsg(getString(R.string.failed_to_load))
                    setRefreshingSwipeTipFalse()
                }
            },
            {
                toastMsg(getString(R.string.failed_to_load))
                setRefreshingSwipeTipFalse()
            }) {

            override fun getParams(): Map<String, String?> {
                val params = HashMap<String, String?>()
                params["userId"] = tinyDB.getString("userId")
                params["newPackages"] = "Yes"
                return params
            }
        }

        //increasing time for volley
        request.retryPolicy =
            DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

        queue.add(request)
    }

    //toast Message Method
    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    //    Swipe Refresh Module
    private fun setRefreshingSwipeTipFalse() {
        // Both helpers check the current state first, so calling them repeatedly from several
        // response paths sets the property at most once.
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
    }

    private fun setRefreshingSwipeTipTrue() {
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
    }
}
