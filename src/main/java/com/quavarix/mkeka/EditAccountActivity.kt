/*
 * Lets a user edit the profile values kept in TinyDB and post them to the server's editUser
 * endpoint. onCreate fills the form from TinyDB, wires the save button and starts loadCountries,
 * whose reply fills countriesList and the country spinner; picking a spinner item sets countryCode
 * and countryName. On save, the checked form values are written to TinyDB first, and sendUserInfo
 * then reads them back from TinyDB to build its POST, with newPassword as the only form value
 * passed through a field instead. A SUCCESS reply stores the server's user and location values and
 * closes the screen, while other outcomes show an alert dialog.
 */
package com.quavarix.mkeka

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray

class EditAccountActivity : AppCompatActivity() {
    lateinit var tinyDB: TinyDB
    lateinit var progressDialog: ProgressDialog
    /**
     * Its order matches the spinner adapter, because populateSpinnerCountries builds the names in
     * list order, so a spinner position indexes straight into this list.
     */
    var countriesList: ArrayList<Country> = ArrayList()
    /**
     * These defaults are what gets saved until the spinner's onItemSelected listener overwrites
     * them.
     */
    var countryCode: String = "TZ"
    var countryName: String = "Tanzania"
    /**
     * Stays empty when the password fields are left blank, and is sent to the server as it stands.
     */
    private var newPassword: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_account)
        tinyDB = TinyDB(this)
        val phone = tinyDB.getString("phone")
        // A stored "NA" counts as no phone, so the field is left empty rather than showing that
        // text.
        if (phone.isNotBlank() && phone != "NA") {
            findViewById<EditText>(R.id.editPhone).setText(phone)
        }
        findViewById<EditText>(R.id.editTextUserName).setText(tinyDB.getString("userName"))
        findViewById<EditText>(R.id.editTextEmail).setText(tinyDB.getString("emailAddress"))
        findViewById<EditText>(R.id.editTextLoginName).setText(tinyDB.getString("loginName"))

        val buttonRegister = findViewById<Button>(R.id.buttonRegister)
        buttonRegister.setOnClickListener {
            val userName = findViewById<EditText>(R.id.editTextUserName).text.toString()
            val loginName = findViewById<EditText>(R.id.editTextLoginName).text.toString()
            val password = findViewById<EditText>(R.id.editTextPassword).text.toString()
            val phoneNumber1 = findViewById<EditText>(R.id.editPhone).text.toString()
            val password2 = findViewById<EditText>(R.id.editTextPassword2).text.toString()
            val emailAddress = findViewById<EditText>(R.id.editTextEmail).text.toString()
            // Only name, login name and email are required, and the password and phone fields may
            // be empty.
            if (userName.isNotBlank() && loginName.isNotBlank() && emailAddress.isNotBlank()) {
                if (isEmailValid(emailAddress)) {
                    // An empty first password skips the match check, so typing only in the second
                    // field still saves without a password change.
                    if (password == "" || password == password2) {
                        // TinyDB is updated before the request is sent, so it holds the edited
                        // values even if the server later rejects them or the request fails.
                        tinyDB.putString("emailAddress", emailAddress)
                        tinyDB.putString("userName", userName)
                        newPassword = password
                        tinyDB.putString("loginName", loginName)
                        tinyDB.putString("phone", phoneNumber1)
                        tinyDB.putString("countryCode", countryCode)
                        tinyDB.putString("countryName", countryName)
                        // Must run after the writes above, because its getParams reads every form
                        // value back from TinyDB.
                        sendUserInfo()
                    } else {
                        msgDialog("Passwords mismatch")
                    }
                } else {
                    msgDialog("Enter valid email address")
                }
            } else {
                msgDialog("Enter all details")
            }
        }
        // The request is asynchronous, so the listener set below is in place before the response
        // fills the spinner.
        loadCountries()
        val spinnerCountry = findViewById<Spinner>(R.id.spinnerCountry)
        spinnerCountry.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, l: Long) {
                // The position is valid for countriesList, since the adapter was built from that
                // list in the same order.
                countryCode = countriesList[position].countryCode
                countryName = countriesList[position].countryName
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }
    }

    private fun loadCountries() {
        // Clearing first keeps a repeated load from appending duplicate countries.
        if (countriesList.isNotEmpty()) {
            countriesList.clear()
        }
        toastMsg("Loading Countries")
        val url = Config.baseUrl+"index.php/app/countriesListEdit"
        val queue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            { response ->
                try {
                    val res = JSONArray(response)
                    val count = res.length()
                    if (count > 0) {
                        for (i in 0 until count) {
                            val details = res.getJSONObject(i)
                            // A missing key makes getInt or getString throw, which lands in the
                            // catch below and closes the screen.
                            val id = details.getInt("countryId")
                            val name = details.getString("countryName")
                            val code = details.getString("countryCode")
                            countriesList.add(Country(id, code, name))
                        }
                        populateSpinnerCountries()

                    } else {

                        toastMsg("No countries found, try again")
                        // An empty list, a parse failure and a network error all close the
                        // activity, since the form has no usable country choice without this data.
                        finish()
                    }
                } catch (e: Exception) {
                    toastMsg("Failed loading countries, try gain")
                    finish()
                }
            },
            {
                toastMsg("Failed loading countries, try gain")
                finish()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["userId"] = tinyDB.getString("userId")
                // This is the country stored before any edit on this screen, not the spinner
                // selection.
                params["countryCode"] = tinyDB.getString("countryCode")
                return params
            }
        }

        // Timeout of 50000 ms with one retry, so a dead server can keep this request pending for
        // a few minutes before the error listener runs.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }


    private fun populateSpinnerCountries() {
        val spinnerArray = ArrayList<String>()
        // The range runs from 0 to size-1 inclusive, and an empty list gives no iterations.
        for (i in 0..countriesList.size-1) {
            spinnerArray.add(countriesList[i].countryName)
        }
        val spinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerArray)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<Spinner>(R.id.spinnerCountry)
        spinner.adapter = spinnerArrayAdapter

    }

    /**
     * Any exception while building or showing the dialog is swallowed, so saving carries on
     * without a progress indicator.
     */
    private fun showProgress(){
        try {
            progressDialog = ProgressDialog(this)
            progressDialog.setMessage("Saving changes...")
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog.show()
        }catch (e:Exception){

        }
    }
    /**
     * Exceptions are swallowed here as well, which covers the lateinit dialog never having been
     * assigned and a second call on an already dismissed dialog.
     */
    private fun hideProgress(){
        try {
            progressDialog.hide()
            progressDialog.dismiss()
        }catch (e:Exception){

        }
    }

    /**
     * matches() requires the whole string to fit the platform email pattern, not just a substring.
     */
    private fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * The dialog is not cancelable, so it closes only through its Ok button.
     */
    private fun msgDialog(msg:String){
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle("Alert!")
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)
        builder.setNegativeButton("Ok"){ dialog, which ->
            dialog.cancel()
        }
        val alertDialog: androidx.appcompat.app.AlertDialog = builder.create()
        alertDialog.show()
    }

    private fun sendUserInfo(){
        showProgress()
        val url = Config.baseUrl+"index.php/app/editUser"
        val queue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            { response ->
                hideProgress()
                // As in loadCountries, a body that is not a JSON array, or lacks one of the keys
                // below, is reported as a failed save.
                try {
                    val res = JSONArray(response)
                    val count = res.length()
                    if (count > 0) {
                        // Each element is handled on its own: a SUCCESS element stores its values
                        // and calls finish, while any other status shows its message, and the loop
                        // keeps going after finish.
                        for (i in 0 until count) {
                            val details = res.getJSONObject(i)
                            val id = details.getInt("userId")
                            val status = details.getString("status")
                            val message = details.getString("message")
                            // These locals shadow the activity's countryCode and countryName
                            // fields, so only TinyDB receives the server's values.
                            val countryCode = details.getString("countryCode")
                            val cityName = details.getString("cityName")
                            val regionName = details.getString("regionName")
                            val countryName = details.getString("countryName")
                            if(status == "SUCCESS"){
                                tinyDB.putString("userId",id.toString())
                                tinyDB.putString("countryCode",countryCode)
                                tinyDB.putString("cityName",cityName)
                                tinyDB.putString("regionName",regionName)
                                tinyDB.putString("countryName",countryName)
                                // Marks the user as logged in after a successful save.
                                tinyDB.putBoolean("isLoggedIn",true)
                                finish()
                            }else {
                                msgDialog(message)
                            }
                        }

                    } else {
                        // The progress dialog was already hidden at the top of this listener, and
                        // the repeated call is absorbed by hideProgress's catch.
                        hideProgress()
                        msgDialog("Failed to save changes for now, Try again")
                    }
                } catch (e: Exception) {
                    // No hideProgress call is needed here, because it already ran before parsing
                    // began.
                    msgDialog("Failed to save changes for now, Try again")
                }
            },
            {
                hideProgress()
                msgDialog("Failed to save changes for now, Try again")
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // The values are read from TinyDB when the request builds its body, so they are
                // the ones the save button just stored.
                params["countryCode"] = tinyDB.getString("countryCode")
                params["countryName"] = tinyDB.getString("countryName")
                params["emailAddress"] = tinyDB.getString("emailAddress")
                params["userName"] = tinyDB.getString("userName")
                params["loginName"] = tinyDB.getString("loginName")
                params["phone"] = tinyDB.getString("phone")
                params["password"] = newPassword
                // Token and userId do not come from the form; they are whatever TinyDB already
                // holds.
                params["token"] = tinyDB.getString("token")
                params["userId"] = tinyDB.getString("userId")
                return params
            }
        }

        // With 50000 ms and zero retries, the edit POST is sent once and fails after a single
        // timeout instead of being repeated.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    private fun toastMsg(msg: String) {
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }
    /**
     * Inflates share_menu and then returns the superclass result, so whether the menu shows
     * depends on the AppCompatActivity default.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = getMenuInflater()
        inflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun goLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * It is public and takes a View, the signature a layout onClick attribute needs, and it
     * ignores the view.
     */
    fun loginUser(view: View) {
        goLogin()
    }

    /**
     * Calls finish directly without calling super.
     */
    override fun onBackPressed() {
        finish()
    }
}
