/*
 * Shows a list of paid packages fetched from the server and turns a tapped package into an order.
 * onCreate builds the RecyclerView and starts fetchPackages, whose Volley POST fills packagesList
 * and refreshes the inner PackageAdapter. A tapped card writes its fee and tokens into TinyDB,
 * then createOrder posts the order. On a SUCCESS reply, createOrder stores the returned payRef and
 * hands over to LipiaActivity, finishing this screen. progressDialog is created only by
 * showProgress, so hideProgress must never run before it.
 */
package com.quavarix.mkeka

import android.app.ProgressDialog
import android.content.DialogInterface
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
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONObject

class VipPackageActivity : AppCompatActivity() {
    /**
     * Key-value store shared with other screens; it supplies userId and payReference and receives
     * the fee, tokens and order reference that later screens read.
     */
    lateinit var tinyDB:TinyDB;
    /**
     * Backing data for PackageAdapter; only fetchPackages changes it, so the adapter just reads it
     * by position.
     */
    var  packagesList = ArrayList<AccountPackage>()
    /**
     * Assigned fresh on every showProgress call; reading it earlier throws because it is lateinit.
     */
    lateinit var progressDialog: ProgressDialog;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tinyDB = TinyDB(this);
        setContentView(R.layout.activity_vip_package)
        // The adapter must be attached before fetchPackages, because the success callback calls
        // notifyDataSetChanged on adapter!! and would throw on a null adapter.
        setLayoutManager();
        fetchPackages();
        val activity =this
        // A pull gesture only stops the spinner here; packages are loaded once, from onCreate.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            activity.setRefreshingSwipeTipFalse();
        }
    }
    /**
     * Reports only whether a default network exists, not whether it can actually reach the server.
     */
    fun isConnected(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo != null
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handles only the share action, then still defers to the superclass for the return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_share) {
            shareMe()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the share text straight to startActivity without a chooser, so the system resolves or
     * prompts for the target app.
     */
    private fun shareMe() {
        val intent = Intent()
        val msg = getString(R.string.share_message)
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        intent.type = "text/plain"
        startActivity(intent)
    }

    private fun showProgress(){
        progressDialog = ProgressDialog(this);
        // The same spinner text is used for every call, since createOrder is its only caller.
        progressDialog.setMessage("Creating Order, please wait..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }
    private fun hideProgress(){
        // hide() followed by dismiss() both close the dialog; dismiss also releases its window.
        progressDialog.hide();
        progressDialog.dismiss();
    }
    /**
     * days, amount and amountUsd arrive as Doubles and are sent via toString, so 12000 Tsh is
     * posted as "12000.0".
     */
    private fun createOrder(days:Double, amount:Double, amountUsd:Double){
        showProgress()
        val bUrl = Config.baseUrl
        val url = bUrl + "index.php/app/createVipOrder"
        val queue = AppClass.requestQueue
        val activity = this;
        val stringRequest =
            object : StringRequest(com.android.volley.Request.Method.POST, url, Response.Listener<String> {
                    // The spinner is dismissed as soon as any reply arrives, before parsing, so
                    // every later branch runs with it closed.
                    response -> activity.hideProgress()
                try {
                    // The reply must be a JSON array of objects, each with payRef, status and
                    // message. getString throws on a missing key, which sends control to the catch
                    // block.
                    val jsonArray = JSONArray(response)
                    val size: Int = jsonArray.length()
                    if(size>0){
                        for (i in 0 until size) {
                            val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                            val payToken = jsonObject.getString("payRef")
                            val status = jsonObject.getString("status")
                            val errMsg = jsonObject.getString("message")
                            // Only the exact string SUCCESS counts. The same payRef is saved under
                            // both payment-token keys, then this activity finishes so Back does
                            // not return to the package list.
                            if (status == "SUCCESS") {
                                activity.tinyDB.putString("payTokenPesapal",payToken);
                                activity.tinyDB.putString("payTokenUssd",payToken);
                                activity.startActivity(Intent(activity, LipiaActivity::class.java))
                                activity.finish()
                            } else {
                                // Any other status shows the server's own message in a blocking
                                // dialog.
                                activity.msgDialog(errMsg);
                            }
                        }
                    }else{
                        activity.hideProgress()
                        activity.msgDialog("Failed to create Order, Try again")
                    }
                } catch (e: Exception) {
                    activity.hideProgress()
                    activity.msgDialog("Failed to create Order, Try again")
                }
            }, Response.ErrorListener {
                    error -> activity.hideProgress()
                activity.msgDialog("Failed to register for now, Try again")
            }) {
                @Throws(AuthFailureError::class)
                override fun getParams(): Map<String, String>? {
                    val params = HashMap<String, String>()
                    params["days"] = days.toString()
                    params["amount"] = amount.toString()
                    // Always sent as "Yes"; userId comes from TinyDB as stored at login.
                    params["isSelcom"] = "Yes"
                    params["amountUsd"] = amountUsd.toString();
                    params["userId"] = activity.tinyDB.getString("userId");
                    return params
                }
            }

        // A single attempt with a 50000 ms timeout: the order is not resent, so a slow reply
        // creates no second order.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }


    /**
     * Not cancelable, so Back or an outside tap cannot close it; only the Ok button dismisses it.
     */
    private fun msgDialog(msg:String){
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        // set title and message of alert dialog
        dialogBuilder.setTitle("Alert!")
        dialogBuilder.setMessage(msg)
            // the dialog is not cancelable
            .setCancelable(false)
            .setIcon(R.drawable.logo)
            // negative button text and action
            .setNegativeButton("Ok", DialogInterface.OnClickListener {
                    dialog, id -> dialog.cancel()
            })
        // create dialog box
        val alert = dialogBuilder.create()
        // show alert dialog
        alert.show()
    }

    private fun setLayoutManager() {
        // Declares that item changes do not alter the RecyclerView's own size.
        findViewById<RecyclerView>(R.id.packages_listview).setHasFixedSize(true)
        // use a linear layout manager
        findViewById<RecyclerView>(R.id.packages_listview).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.packages_listview).adapter =
            PackageAdapter()
    }

    /**
     * An inner class, so it reads packagesList and calls the activity's private createOrder
     * directly.
     */
    inner class PackageAdapter : RecyclerView.Adapter<PackageAdapter.PackageViewHolder>() {
        inner class PackageViewHolder(val card: View) : RecyclerView.ViewHolder(card)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
            val mLayoutInflater=LayoutInflater.from(parent.context)
            return PackageViewHolder(mLayoutInflater.inflate(R.layout.package_item_layout, parent, false))
        }

        override fun getItemCount(): Int {
            return packagesList.size
        }

        override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
            val accountPackage = packagesList[position]
            val days = accountPackage.days
            val fee = accountPackage.fee
            val payToken = accountPackage.payToken
            val feeUsd = accountPackage.feeUsd;

            // toInt truncates, so 7.0 shows "7 Days" and 2.5 shows "2 Days". The exact values 1.0
            // and 0.5 are overridden to "24 Hours" and "12 Hours".
            var maelezo = days.toInt().toString() + " Days"
            if (days == 1.0){
                maelezo = "24 Hours"
            }else if (days == 0.5){
                maelezo = "12 Hours"
            }
            holder.card.findViewById<TextView>(R.id.tvPackageTitle).text = maelezo
            // Doubles print with a decimal part, so feeUsd 5.0 and fee 12000.0 display as "$5.0
            // (Tsh 12000.0)".
            holder.card.findViewById<TextView>(R.id.tvPrice).text =
                "$" +feeUsd+" (Tsh "+fee+")"
            val activity = this@VipPackageActivity
            // Each tap first writes this package's values into TinyDB: fee as jumla, feeUsd, and
            // the package payToken as gPayToken. It then copies the stored payReference into
            // payToken before posting the order, so later screens read the last tapped package.
            holder.card.setOnClickListener {
                activity.tinyDB.putDouble("jumla",fee);
                activity.tinyDB.putDouble("feeUsd",feeUsd);
                activity.tinyDB.putString("gPayToken",payToken);
                val accNumber = activity.tinyDB.getString("payReference");
                activity.tinyDB.putString("payToken",accNumber);
                activity.createOrder(days,fee,feeUsd);
            }
        }

    }


    /**
     * Shows the refresh spinner and empties packagesList. The adapter is not told about the clear;
     * only a non-empty successful reply triggers notifyDataSetChanged.
     */
    private fun fetchPackages() {
        setRefreshingSwipeTipTrue()
        if (packagesList.size > 0) {
            packagesList.clear()
        }
        val bUrl = Config.baseUrl
        val url = bUrl + "index.php/app/packagesList"
        val queue = AppClass.requestQueue
        val activity = this;
        val stringRequest =
            object : StringRequest(com.android.volley.Request.Method.POST, url, Response.Listener<String> { response ->
                activity.setRefreshingSwipeTipFalse()
                try {
                    val jsonArray = JSONArray(response)
                    val size: Int = jsonArray.length()
                    if (size > 0) {
                        for (i in 0 until size) {
                            val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                            // getInt and getDouble throw on a missing or non-numeric field. Rows
                            // already added stay in the list, but the failure toast replaces the
                            // refresh call.
                            val packageId = jsonObject.getInt("packageId");
                            val minutes = jsonObject.getInt("minutes");
                            val days = jsonObject.getDouble("days");
                            val fee = jsonObject.getDouble("fee");
                            val feeUsd = jsonObject.getDouble("feeUsd");
                            val payToken = jsonObject.getString("payToken");
                            activity.packagesList.add(AccountPackage(packageId,days,fee,feeUsd,minutes,payToken))
                        }
                        findViewById<RecyclerView>(R.id.packages_listview).adapter!!.notifyDataSetChanged()
                    } else {
                        // An empty array is not an error; it shows the no-packages toast and
                        // leaves the list empty.
                        activity.toastMsg(getString(R.string.no_packages))
                        activity.setRefreshingSwipeTipFalse()
                    }
                } catch (e: Exception) {
                    activity.toastMsg(getString(R.string.failed_to_load))
                    activity.setRefreshingSwipeTipFalse()
                }
            }, Response.ErrorListener { error ->
                activity.toastMsg(getString(R.string.failed_to_load))
                activity.setRefreshingSwipeTipFalse()
            }) {
                @Throws(AuthFailureError::class)
                override fun getParams(): Map<String, String>? {
                    val params = HashMap<String, String>()
                    params["userId"] = tinyDB.getString("userId");
                    // Always "Yes"; the request also carries userId read from TinyDB.
                    params["newPackages"] = "Yes";
                    return params
                }
            }

        // The same 50-second timeout as in createOrder, doubled for the one retry.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }

    private fun toastMsg(msg:String) {
        Toast.makeText(this,msg, Toast.LENGTH_SHORT).show()
    }
    /**
     * Checks the current state first, so calling it when no refresh is showing changes nothing.
     */
    private fun setRefreshingSwipeTipFalse() {
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }
    /**
     * Counterpart of setRefreshingSwipeTipFalse; it sets the spinner only when it is not already
     * showing.
     */
    private fun setRefreshingSwipeTipTrue() {
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        }
    }
}
