/*
 * Loads the odds packages offered to the current user from the server and shows them in a spinner,
 * with a share action in the action bar. `onCreate` sets up `tinyDB` and then calls
 * `fetchPackages`, which posts the stored `userId` through Volley. The JSON array it gets back is
 * parsed into `AccountPackage` objects in `packagesList`, and `populateSpinnerPackages` turns that
 * list into spinner labels. An empty reply, a parse failure or a network error shows a toast and
 * leaves the screen through `onBackPressed`.
 */
package com.quavarix.mkeka

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray

class OddPackagesActivity : AppCompatActivity() {

    lateinit var progressDialog: ProgressDialog
    /**
     * Must be initialized before any request is queued, because `getParams` reads `userId` from it
     * when Volley builds the request body.
     */
    lateinit var tinyDB: TinyDB
    /**
     * Holds packages in the order the server sent them, so spinner position i maps to
     * `packagesList[i]`.
     */
    var packagesList: ArrayList<AccountPackage> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before `fetchPackages` runs, since the request reads from it.
        tinyDB = TinyDB(this)
        setContentView(R.layout.activity_odd_package)

        fetchPackages()
    }

    /**
     * Returns true whenever the system reports any active network; it does not test whether the
     * server can actually be reached.
     */
    fun isConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A tap on `action_share` triggers sharing, and the item is still handed to the superclass,
     * whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // action with ID action_share was selected
        when (item.itemId) {
            R.id.action_share -> shareMe()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the `share_message` string as plain text through an `ACTION_SEND` intent, letting the
     * user pick a receiving app.
     */
    private fun shareMe(){
        //sharing implementation here
        val shareBody: String = getString(R.string.share_message)
        val intent2 = Intent()
        intent2.action = Intent.ACTION_SEND
        intent2.putExtra(Intent.EXTRA_TEXT, shareBody)
        intent2.type = "text/plain"
        startActivity(intent2)
    }

    private fun showProgress() {
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Creating Order, please wait..")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.show()
    }

    private fun hideProgress() {
        progressDialog.hide()
        progressDialog.dismiss()
    }

    private fun createOrder(days: Int, amount: Double, amountUsd: Double) {
        showProgress()
        val path = "${Config.baseUrl}index.php/app/createOddOrder"
        val mRequestQueue = AppClass.requestQueue
        val mStringRequest = object : StringRequest(
            Request.Method.POST, path,
            Response.Listener<String> { response ->
                println("RESPONSE_ORDER: $response")
                hideProgress()
                try {
                    val jsonAr = JSONArray(response)
                    val len = jsonAr.length()
                    if (len>0) {
                        for (i in 0 until len){
                            val jsonOb = jsonAr.getJSONObject(i)
                            val payToken = jsonOb.getString("payRef")
                            val status = jsonOb.getString("status")
                            val message = jsonOb.getString("message")
                            if (status == "SUCCESS"){
                                tinyDB.putString("payTokenPesapal", payToken)
                                tinyDB.putString("payToken", payToken)
                                startActivity(Intent(this, LipiaActivity::class.java))
                                finish()
                            } else msgDialog(message)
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
            Response.ErrorListener {
                // error
                hideProgress()
                msgDialog("Failed to register for now, Try again")
            }){

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["days"] = days.toString()
                params["amount"] = amount.toString()
                params["amountUsd"] = amountUsd.toString()
                params["userId"] = tinyDB.getString("userId")
                return params
            }
        }
        mStringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        mRequestQueue.add(mStringRequest)
    }

    private fun msgDialog(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alert!")
            .setMessage(msg)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)
        builder.setNegativeButton("Ok") { dialog, which ->
            dialog.cancel()
        }

        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun fetchPackages() {
        // Clearing first means a repeated fetch replaces the list rather than appending duplicate
        // packages.
        if (packagesList.size > 0) packagesList.clear()
        val path = "${Config.baseUrl}index.php/app/packagesOddsList"
        val mRequestQueue = AppClass.requestQueue
        val mStringRequest = object : StringRequest(
            Request.Method.POST, path,
            Response.Listener<String> { response ->
                try {
                    val jsonAr = JSONArray(response)
                    val len = jsonAr.length()
                    if (len>0) {
                        // The JSON fields are read in a different order from the `AccountPackage`
                        // constructor arguments, which take (packageId, days, fee, feeUsd,
                        // minutes, payToken). `days` is read as a Double, so 7 days appears as
                        // 7.0.
                        for (i in 0 until len){
                            val jsonOb = jsonAr.getJSONObject(i)
                            val packageId = jsonOb.getInt("packageId")
                            val minutes = jsonOb.getInt("minutes")
                            val days = jsonOb.getDouble("days")
                            val fee = jsonOb.getDouble("fee")
                            val feeUsd = jsonOb.getDouble("feeUsd")
                            val payToken = jsonOb.getString("payToken")
                            packagesList.add(AccountPackage(packageId, days, fee, feeUsd, minutes, payToken))
                        }
                        // The spinner is filled only after every entry has parsed. If any entry
                        // lacks a field, the catch block runs and the spinner is never filled.
                        populateSpinnerPackages()
                    } else {
                        toastMsg("No packages found")
                        // An empty array counts as "no packages", and the activity is closed
                        // instead of showing an empty spinner.
                        onBackPressed()
                    }
                } catch (e: Exception) {
                    toastMsg("Error loading packages, try gain")
                    onBackPressed()
                }
            },
            Response.ErrorListener {
                // error
                toastMsg("Reload again")
                onBackPressed()
            }){

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Only the `userId` stored in `TinyDB` is posted; the server chooses which
                // packages to return for that user.
                params["userId"] = tinyDB.getString("userId")
                return params
            }
        }
        // Volley's `DefaultRetryPolicy` takes an initial timeout in ms, a maximum retry count and
        // a backoff multiplier. With a multiplier of 1.0 the timeout doubles on the one retry: 50 s,
        // then 100 s.
        mStringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        mRequestQueue.add(mStringRequest)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun getCountry(myLocation: String): String {
        val country: String
        if (myLocation.isBlank()) {
            country = "Tanzania"
        } else {
            // last word, ignoring trailing empty parts
            val items: Array<String> = myLocation.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            country = items[items.size - 1]
        }
        return country
    }

    private fun populateSpinnerPackages() {
        val packageLabels = ArrayList<String>()
        // Each label is built from the Double fields as written. For days=7.0, feeUsd=5.0 and
        // fee=10000.0 the label is "7.0 Days - $5.0(Tsh10000.0)".
        for (i in 0..packagesList.size-1){
            packageLabels.add("${packagesList[i].days} Days - $"+"${packagesList[i].feeUsd}(Tsh${packagesList[i].fee})")
        }
        // The adapter keeps the same order as `packagesList`, so a selected spinner index can be
        // used directly as an index into the list.
        val spAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, packageLabels)
        //list of package

        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spPackage = findViewById<Spinner>(R.id.spinnerPackage)
        spPackage.adapter = spAdapter
    }

}
