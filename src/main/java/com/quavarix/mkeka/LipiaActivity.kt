package com.quavarix.mkeka

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Payment screen: shows the amount and the order's pay reference for paying by mobile money
 * outside the app. Nothing is paid or confirmed here.
 */
class LipiaActivity : AppCompatActivity() {
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lipia)
        tinyDB = TinyDB(this)

        val jumla = tinyDB.getDouble("jumla")
        val feeUsd = tinyDB.getDouble("feeUsd")
        findViewById<TextView>(R.id.tvAmount).text = "Amount: TZS $jumla (\$$feeUsd)"
        findViewById<TextView>(R.id.tvPayReference).text = "Pay reference: " + tinyDB.getString("payTokenPesapal")
        // the category screens reload on resume to show what the payment unlocked
        tinyDB.putBoolean("fromGPay", true)
    }
}
