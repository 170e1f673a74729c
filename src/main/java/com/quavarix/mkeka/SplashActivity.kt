package com.quavarix.mkeka

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    lateinit var tinyDB: TinyDB
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        tinyDB = TinyDB(this)

        // check if user logged in or not
        if (tinyDB.getBoolean("isLoggedIn")) {
            // user had already logged in, so start MainActivity
            startActivity(Intent(this, MainActivity::class.java))
        }
        else {
            // user is not logged in, so start LoginActivity
            startActivity(Intent(this, LoginActivity::class.java))
        }

        // finish removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }


}
