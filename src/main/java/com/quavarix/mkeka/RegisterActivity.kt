/*
 * Runs the sign-up screen. onCreate starts an anonymous Firebase session, and the Register button
 * checks the form, stores the entries in tinyDB and posts them to the server's registerUser
 * endpoint. A SUCCESS reply stores the returned user data, marks the user logged in and opens
 * MainActivity; any other outcome shows an alert. tinyDB carries state between steps: getParams
 * reads back what the click handler wrote, and the chat and push helpers read the userId and
 * myToken from the reply. A separate chain writes a welcome chat message to both sides of a
 * conversation, then calls sendChatRequest, which may call sendFCM.
 */
package com.quavarix.mkeka

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {

    /**
     * Root reference of the Realtime Database, assigned in onCreate; sendMessageToFirebaseDb
     * builds both chat paths from it, so that method needs onCreate to have run first.
     */
    private lateinit var database: DatabaseReference
    /**
     * Set only inside sendMessageToFirebaseDb just before its first use there, which is why the
     * push on it uses !!.
     */
    private var myReference: DatabaseReference? = null
    private lateinit var toReference: DatabaseReference
    private lateinit var auth: FirebaseAuth
    /**
     * Assigned only in showProgress; hideProgress touches it inside try, so an unassigned lateinit
     * throws there and is swallowed.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Created first in onCreate; every handler reads or writes profile values through it, so it
     * must exist before any of them runs.
     */
    lateinit var tinyDB: TinyDB


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        tinyDB = TinyDB(this)

        //first sign in
        firebaseSignIn()
        //initialize firebase db
        database = FirebaseDatabase.getInstance().reference
        //listen for sign up button clicked
        findViewById<Button>(R.id.buttonRegister).setOnClickListener {
            //get user details
            val name = findViewById<EditText>(R.id.editTextUserName).text.toString()
            val loginName = findViewById<EditText>(R.id.editTextLoginName).text.toString()
            val password = findViewById<EditText>(R.id.editTextPassword).text.toString()
            val phone = findViewById<EditText>(R.id.editTextPhone).text.toString()
            val email = findViewById<EditText>(R.id.editTextEmail).text.toString()
            // Name, login name, password and phone are required, while email is optional;
            // isNotBlank also rejects whitespace-only input, so "  " counts as missing.
            if (name.isNotBlank() && loginName.isNotBlank() && password.isNotBlank() && phone.isNotBlank()) {
                // A blank email is stored as the literal "NA", e.g. "" or " " becomes "NA", so
                // emailAddress is never sent empty.
                val email2 = if (email.isBlank()) {
                    "NA"
                } else email
                //save shared preferences for further use
                tinyDB.putString("emailAddress", email2)
                tinyDB.putString("userName", name)
                tinyDB.putString("password", password)
                tinyDB.putString("phone", phone)
                tinyDB.putString("loginName", loginName)
                //send user info to server for registration
                sendUserInfo()
            } else {
                // Shown when any required field is blank; nothing is stored or sent.
                msgDialog("Enter all details")
            }
        }
    }

    //anonymous signin to the firebase
    private fun firebaseSignIn() {
        // auth is assigned here, so firebaseSignIn must run before any other use of auth.
        auth = FirebaseAuth.getInstance()
        // Sign-in is attempted only when there is no current user; an existing session is reused
        // unchanged.
        if (auth.currentUser == null) {
            // The listener is bound to this activity, so it is dropped once the activity stops.
            auth.signInAnonymously()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        auth.currentUser
                    } else {
                        //sign in fails
                        toastMsg("Failed to connect to server, Try again")
                        // Without a Firebase session the screen closes instead of letting the user
                        // register.
                        finish()
                    }

                }
        }
    }

    //send a welcome message from the admin to the user's chat
    private fun sendMessageToFirebaseDb(
        messageBody: String,
        messageType: String,
        messageImage: String
    ) {
        // Chat node names are "User" plus the stored userId, e.g. userId "57" gives "User57"; that
        // userId is stored only after a successful registration reply.
        val myRef = "User" + tinyDB.getString("userId")
        // The two references mirror one conversation: with "User57", toReference is
        // ChatMessages/User57/User4 and myReference is ChatMessages/User4/User57.
        toReference = database.child("ChatMessages").child(myRef).child("User4")
        myReference = database.child("ChatMessages").child("User4").child(myRef)
        //save message to sender
        toastMsg("Finalizing registration")
        // A blank body writes nothing and ends the chain here, though the toast above has already
        // been shown.
        if (messageBody.isNotBlank()) {

            // Both copies share this one timestamp.
            val myTime = System.currentTimeMillis()
            val myOutMsg = MessageObject("",
                messageImage,
                messageType,
                "Unread",
                myTime,
                4,
                "4",
                messageBody
            )
            // The second write starts inside the first write's completion callback, so it runs
            // only after the first finishes; reference.key is the push key generated for the first
            // copy.
            myReference!!.push().setValue(myOutMsg) { _: DatabaseError?, reference: DatabaseReference ->
                val result = reference.key
                //save message to receiver
                val myMessage = MessageObject("",
                    messageImage, messageType,
                    "Unread", myTime, 4, result,
                    messageBody
                )
                // Success continues to sendChatRequest, which opens MainActivity itself; failure
                // opens MainActivity directly, so either way this screen ends.
                toReference.push().setValue(myMessage)
                    .addOnCompleteListener { task: Task<Void?> ->
                        if (task.isSuccessful) {
                            //send notification
                            sendChatRequest()
                        } else {
                            startActivity(
                                Intent(
                                    this@RegisterActivity,
                                    MainActivity::class.java
                                )
                            )
                            finish()
                        }
                    }
            }
        }
    }

    private fun showProgress() {
        try {
            // A new dialog is built on every call, replacing the one held in progressDialog.
            progressDialog = ProgressDialog(this)
            progressDialog.setMessage(getString(R.string.creating_acc))
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            // Any exception while building or showing is caught and ignored, so registration goes
            // on without a spinner.
            progressDialog.show()
        } catch (e: Exception) {
        }
    }

    private fun hideProgress() {
        try {
            // Both calls sit in the try, so calling this before showProgress has succeeded, or
            // calling it twice, does not throw out of the method.
            progressDialog.hide()
            progressDialog.dismiss()
        } catch (e: Exception) {
        }
    }

    //validate email
    private fun isEmailValid(email: String): Boolean {
        // Matches the whole string against Android's built-in email pattern; an empty string does
        // not match.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    //general msg dialog to display messages in alert dialog
    private fun msgDialog(msg: String) {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Alert!")
            builder.setMessage(msg)
            // Not cancelable by back press or an outside touch, so only the Ok button closes it.
            builder.setCancelable(false)
            builder.setIcon(R.drawable.logo)
            builder.setNegativeButton("Ok") { dialog: DialogInterface, _: Int -> dialog.cancel() }
            val alertDialog = builder.create()
            alertDialog.show()
        } catch (e: Exception) {
            // A failure to show the dialog is only printed.
            println("FAILED DISPLAY MESSAGE")
        }
    }

    private fun sendUserInfo() {
        //show progress here
        showProgress()
        // Sent as a form-encoded POST whose fields come from getParams below.
        val url = Config.baseUrl + "index.php/app/registerUser"
        val requestQueue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response: String? ->
                //stop showing progress here
                hideProgress()
                try {
                    // The reply must be a JSON array of objects; a non-array body or a missing key
                    // makes a get call throw, and the catch below shows the generic failure alert.
                    val jsonArray = JSONArray(response)
                    val length = jsonArray.length()
                    if (length > 0) {
                        for (i in 0 until length) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            // All of these keys are read before status is checked, so even a
                            // failure reply must contain every one of them, or the generic alert
                            // replaces the server's message.
                            val userId = jsonObject.getInt("userId")
                            val status = jsonObject.getString("status")
                            val message = jsonObject.getString("message")
                            val countryISOCode = jsonObject.getString("countryCode")
                            val cityName = jsonObject.getString("cityName")
                            val regionName = jsonObject.getString("regionName")
                            val countryName = jsonObject.getString("countryName")
                            val payReference = jsonObject.getString("payReference")
                            val vipExpired = jsonObject.getString("vipExpired")
                            val myToken = jsonObject.getString("myToken")
                            // For example, [{"status":"SUCCESS","userId":57,...}] stores userId
                            // "57" and the other values, sets isLoggedIn and opens MainActivity;
                            // each array element is handled in turn.
                            if (status == "SUCCESS") {
                                //everything is ok, login user
                                    tinyDB.putString("userId", userId.toString())
                                    tinyDB.putString("countryCode", countryISOCode)
                                    tinyDB.putString("cityName", cityName)
                                    tinyDB.putString("regionName", regionName)
                                    tinyDB.putString("countryName", countryName)
                                    tinyDB.putString("payReference", payReference)
                                    tinyDB.putString("vipExpired", vipExpired)
                                    tinyDB.putString("myToken", myToken)
                                    tinyDB.putBoolean("isLoggedIn", true)
                                    // finish after startActivity keeps the form off the back
                                    // stack.
                                    startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                                    finish()
                            } else {
                                // Any status other than SUCCESS shows the server's own message
                                // text.
                                msgDialog(message)
                            }
                        }
                    } else {
                        //something is wrong with the server, tell the user to finish
                        hideProgress()
                        // An empty array "[]" ends up here.
                        msgDialog(getString(R.string.failed_to_register))
                    }
                } catch (e: Exception) {
                    msgDialog(getString(R.string.failed_to_register))
                }
            },
            Response.ErrorListener {
                //stop showing progress here
                hideProgress()
                // Network errors and the 50 s timeout both arrive here.
                msgDialog(getString(R.string.failed_to_register))
            }) {
            // Volley calls this while it builds the body, after the click handler has stored the
            // values; countryCode, countryName, token and userId are not written by this screen,
            // so they carry whatever tinyDB already holds.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["countryCode"] = tinyDB.getString("countryCode")
                params["countryName"] = tinyDB.getString("countryName")
                params["emailAddress"] = tinyDB.getString("emailAddress")
                params["userName"] = tinyDB.getString("userName")
                params["loginName"] = tinyDB.getString("loginName")
                params["phone"] = tinyDB.getString("phone")
                params["password"] = tinyDB.getString("password")
                params["token"] = tinyDB.getString("token")
                params["userId"] = tinyDB.getString("userId")
                return params
            }
        }
        //50 second timeout, no retry
        val socketTimeout = 50000
        // DefaultRetryPolicy(50000, 0, ...) gives one attempt with a 50000 ms timeout and no
        // retries, so at most one registration POST is sent per click.
        val policy: RetryPolicy =
            DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        stringRequest.retryPolicy = policy
        requestQueue.add(stringRequest)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this@RegisterActivity, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // Adds the share_menu items to the action bar; super's result is returned so the menu is
        // displayed.
        inflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun goLogin() {
        // finish removes this screen, so back from the login screen does not return here.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Public and taking a single View, the shape that an XML android:onClick handler needs.
     */
    fun loginUser(view: View) {
        //go to login activity
        goLogin()
    }

    /**
     * Back opens the login screen instead of only closing this one.
     */
    override fun onBackPressed() {
        goLogin()
    }

    private fun sendFCM() {
        //send chat request to the user
        val notificationBodyRequest = JSONObject()
        val notificationData = JSONObject()
        // A JSONException while building the payload is swallowed, and nothing is sent.
        try {
            notificationData.put("title", "NEW CHAT")
            notificationData.put("body", "You have message from MkekaAdamin")
            notificationData.put("sound", "default")
            notificationData.put("badge", "1")
            notificationData.put("postId", "0")
            notificationData.put("commentId", "0")
            notificationData.put("userId", "4")
            notificationData.put("userName", "Mkeka Admin")
            notificationData.put("loginName", "MkekaAdmin")
            // The target is the device token stored as myToken from the registration reply, so
            // this needs that reply first.
            notificationBodyRequest.put("to", tinyDB.getString("myToken"))
            notificationBodyRequest.put("data", notificationData)
            notificationBodyRequest.put("priority", "high")
            sendNotification(notificationBodyRequest)
        } catch (e: JSONException) {
        }
    }

    private fun sendNotification(notification: JSONObject) {
        // The server key comes from string resources and is sent as "key=" plus that value in the
        // Authorization header.
        val key = "key=" + getString(R.string.fcmServerKey)
        val mRequestQueue = AppClass.requestQueue
        // With a non-null body, this JsonObjectRequest constructor sends a POST to the FCM send
        // endpoint.
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
            "https://fcm.googleapis.com/fcm/send",
            notification,
            Response.Listener { response: JSONObject -> println("onResponse: $response") },
            Response.ErrorListener { error: VolleyError? -> toastMsg("Request error") }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["Authorization"] = key
                params["Content-Type"] = "application/json"
                return params
            }
        }
        mRequestQueue.add(jsonObjectRequest)
    }

    private fun sendChatRequest() {
        //tell user about request
        toastMsg("Finalizing registration")
        // Asks the server to record a chat to the new user from user id "4".
        val url = Config.baseUrl + "index.php/app/userSentChat"
        val requestQueue = AppClass.requestQueue
        //This part sends post data to php file for processing
        //on finish it will return the response
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response: String ->
                if (response.contains("DONE")) {
                    //inform the user
                    sendFCM()
                    startActivity(
                        Intent(
                            this@RegisterActivity,
                            MainActivity::class.java
                        )
                    )
                    finish()
                } else {
                    startActivity(
                        Intent(
                            this@RegisterActivity,
                            MainActivity::class.java
                        )
                    )
                    finish()
                }
            }, Response.ErrorListener { }) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["name"] = "MkekaAdmin"
                params["profileImage"] = "NA"
                params["userId"] = "4"
                // toUserId is the userId stored from the registration reply.
                params["toUserId"] = tinyDB.getString("userId")
                return params
            }
        }
        //50 second timeout, no retry
        val socketTimeout = 50000
        // Same single-attempt, 50 s policy as the registration request.
        val policy: RetryPolicy =
            DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        stringRequest.retryPolicy = policy
        requestQueue.add(stringRequest)
    }
}
