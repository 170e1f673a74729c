/*
 * Lets a user ask for a new password by email. The first button checks the typed address and
 * stores it in TinyDB under "emailAddress". sendUserInfo then posts it through the shared Volley
 * queue, and getParams reads it back from TinyDB, so it must be stored before the request is
 * queued. A spinner shows while the request runs, and every outcome ends in a modal dialog. Only a
 * "SUCCESS" status, once its dialog is closed, moves on to LoginActivity.
 */
package com.quavarix.mkeka

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONArray

class RecoverPasswordActivity : AppCompatActivity() {

    /**
     * Carries the email from the click handler to getParams, which Volley calls later when it
     * builds the request body.
     */
    lateinit var tinyDB: TinyDB
    /**
     * Reassigned on each showProgress call, and hideProgress relies on it, so hideProgress must
     * not run before the first showProgress or lateinit access throws.
     */
    lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_password)
        tinyDB = TinyDB(this)

        //Action for Register button
        findViewById<Button>(R.id.buttonRegister).setOnClickListener {
            val emailAd = findViewById<EditText>(R.id.editTextLoginName).text.toString()
            // Input made only of spaces, such as "   ", gets the enter_valid text, while a
            // malformed address such as "abc@" passes this check, fails the pattern and gets
            // enter_email.
            if (emailAd.isNullOrBlank()) {
                val msgStr = getString(R.string.enter_valid)
                msgDialog(msgStr)
            }else{
                if (isEmailValid(emailAd)){
                    // Written before sendUserInfo because getParams reads this key when the
                    // request is sent.
                    tinyDB.putString("emailAddress", emailAd)
                    sendUserInfo()
                } else {
                    val msgStr = getString(R.string.enter_email)
                    msgDialog(msgStr)
                }
            }
        }

        //Action for back to SignIn page
        findViewById<Button>(R.id.buttonSignIn).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun showProgress() {
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Creating new password...")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.show()
    }

    private fun hideProgress() {
        progressDialog.hide()
        progressDialog.dismiss()
    }

    private fun sendUserInfo() {
        showProgress()
        val url = Config.baseUrl + "index.php/app/recoverPassword"
        val queue = AppClass.requestQueue
        // An anonymous subclass, so getParams can supply the form-encoded POST body.
        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                hideProgress()
                try {
                    // A response body that is not a JSON array, or lacks a key, is reported as a
                    // failure, as the error listener does.
                    val jsonArray = JSONArray(response)
                    val jsonArraySize = jsonArray.length()
                    // Each array element shows its own dialog, so a reply with two elements stacks
                    // two dialogs, and an empty "[]" gets the generic failure text.
                    if (jsonArraySize > 0) {
                        for (i in 0 until jsonArraySize) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val status = jsonObject.getString("status")
                            val message = jsonObject.getString("message")
                            // The comparison is exact and case-sensitive, so "success" is shown as
                            // a plain alert that stays on this screen.
                            if (status == "SUCCESS") {
                                msgDialogSuccess(message)
                            } else {
                                msgDialog(message)
                            }
                        }
                    } else {
                        hideProgress()
                        val msgStr = getString(R.string.failed_create_pwd)
                        msgDialog(msgStr)
                    }
                } catch (e: Exception) {
                    msgDialog(getString(R.string.failed_create_pwd))
                }

            },
            Response.ErrorListener {
                hideProgress()
                val msgStr = getString(R.string.failed_create_pwd)
                msgDialog(msgStr)
            }) {

            override fun getParams(): Map<String, String> {
                return mapOf("emailAddress" to tinyDB.getString("emailAddress"))
            }
        }
        // A single attempt that waits 50000 ms, with no retry, since each request sends a new
        // password.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Not cancelable, so the user must press Ok, which only closes the dialog and leaves the form
     * open for another try.
     */
    private fun msgDialog(msg: String) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Alert!")
        alertDialog.setMessage(msg)
        alertDialog.setCancelable(false)
        alertDialog.setIcon(R.drawable.logo)
        alertDialog.setNegativeButton("Ok") { dialog, which ->
            dialog.cancel()
        }
        val alert11: AlertDialog = alertDialog.create()
        alert11.show()
    }

    private fun msgDialogSuccess(msg: String) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Alert!")
        alertDialog.setMessage(msg)
        alertDialog.setCancelable(false)
        alertDialog.setIcon(R.drawable.logo)
        alertDialog.setNegativeButton("Ok") { dialog, which ->
            dialog.cancel()
            // Only this dialog's Ok leads to LoginActivity, and finishing here keeps Back from
            // returning to the recovery form.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        val alert11: AlertDialog = alertDialog.create()
        alert11.show()
    }

    /**
     * Adds the share_menu items to the app bar and returns the default result.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Takes a View so it can be bound as a click handler from the layout, and finishes this
     * activity after opening RegisterActivity.
     */
    fun registerUser(view: View) {
        startActivity(Intent(this, RegisterActivity::class.java))
        finish()
    }
}
