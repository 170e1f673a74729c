/*
 * Sends the typed login name and password to the loginUser endpoint through the shared Volley
 * queue. On a SUCCESS reply it copies the account fields into TinyDB, sets isLoggedIn and replaces
 * itself with MainActivity. A spinner dialog covers the request, and every failure, from blank
 * fields to an unreadable reply, ends in a non-cancelable alert. The other two buttons swap this
 * screen for registration or password recovery.
 */
package com.quavarix.mkeka

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONException

class LoginActivity : AppCompatActivity() {
    lateinit var progressDialog: ProgressDialog
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        tinyDB = TinyDB(this)

        findViewById<Button>(R.id.buttonLogin).setOnClickListener {
            val loginName = findViewById<EditText>(R.id.editTextLoginName).text.toString()
            val password = findViewById<EditText>(R.id.editTextPassword).text.toString()
            // A field of only spaces counts as blank, so no request is sent and the alert shows at
            // once.
            if (loginName.isNotBlank() && password.isNotBlank()) {
                loginUser(loginName, password)
            } else {
                msgDialog("Enter all details")
            }
        }
        findViewById<Button>(R.id.buttonCreateAccount).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            // finish removes the login screen, so Back from the next screen does not return here.
            finish()
        }
        findViewById<Button>(R.id.buttonForgotPassword).setOnClickListener {
            startActivity(Intent(this, RecoverPasswordActivity::class.java))
            finish()
        }
    }

    private fun loginUser(loginName: String, password: String) {
        showProgress()
        val url = Config.baseUrl + "index.php/app/loginUser"
        val requestQueue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response: String? ->
                hideProgress()
                try {
                    // A reply that is not a JSON array, such as an HTML error page, throws
                    // JSONException and falls to the catch below.
                    val jsonArray = JSONArray(response)
                    // An empty array shows the alert, and the loop below then runs zero times.
                    if (jsonArray.length() == 0) {
                        msgDialog("Failed to login for now, Try again")
                    }
                    // Each element is handled on its own: a SUCCESS element logs in and any other
                    // shows the server's message, so an array of several elements can do both.
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        if (jsonObject.getString("status") == "SUCCESS") {
                            // userId arrives as a number and is stored as text; any field missing
                            // from the element throws JSONException, which the catch below turns
                            // into the retry alert.
                            tinyDB.putString("userId", jsonObject.getInt("userId").toString())
                            tinyDB.putString("userName", jsonObject.getString("userName"))
                            tinyDB.putString("loginName", jsonObject.getString("loginName"))
                            tinyDB.putString("emailAddress", jsonObject.getString("emailAddress"))
                            tinyDB.putString("phone", jsonObject.getString("phone"))
                            tinyDB.putString("countryCode", jsonObject.getString("countryCode"))
                            tinyDB.putString("cityName", jsonObject.getString("cityName"))
                            tinyDB.putString("regionName", jsonObject.getString("regionName"))
                            tinyDB.putString("countryName", jsonObject.getString("countryName"))
                            tinyDB.putString("payReference", jsonObject.getString("payReference"))
                            tinyDB.putString("vipExpired", jsonObject.getString("vipExpired"))
                            tinyDB.putString("vvipExpired", jsonObject.getString("vvipExpired"))
                            tinyDB.putString("myToken", jsonObject.getString("myToken"))
                            tinyDB.putBoolean("isLoggedIn", true)
                            // All fields are stored before MainActivity starts, because its
                            // profile button copies userId and userName from TinyDB.
                            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                            finish()
                        } else {
                            msgDialog(jsonObject.getString("message"))
                        }
                    }
                } catch (e: JSONException) {
                    msgDialog("Failed to login for now, Try again")
                }
            },
            Response.ErrorListener {
                // Network errors, timeouts after the retry and HTTP error statuses all end here,
                // with the same alert as an unreadable reply.
                hideProgress()
                msgDialog("Failed to login for now, Try again")
            }) {
            // Volley sends these as a form-encoded POST body.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["loginName"] = loginName
                params["password"] = password
                return params
            }
        }
        //50 second timeout with one retry
        val policy: RetryPolicy = DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Volley's policy grows the timeout by the backoff multiplier on each retry, so with the
        // default multiplier of 1 the retry waits 100 000 ms.
        stringRequest.retryPolicy = policy
        requestQueue.add(stringRequest)
    }

    private fun showProgress() {
        // A new dialog is made for each request, and hideProgress dismisses the one made here, so
        // hideProgress must not run before showProgress has set the lateinit field.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Logging in...")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.show()
    }

    private fun hideProgress() {
        progressDialog.dismiss()
    }

    //general msg dialog to display messages in alert dialog
    private fun msgDialog(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alert!")
        builder.setMessage(msg)
        // Not cancelable, so the dialog closes only through its Ok button.
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)
        builder.setNegativeButton("Ok") { dialog: DialogInterface, _: Int -> dialog.cancel() }
        builder.create().show()
    }
}
