package com.obravik.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.obravik.CoreApplication

/**
 * First-run screen: its start button saves the INTRO flag as true, opens MainActivity and finishes
 * itself, so back does not return here.
 */
class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        findViewById<View>(R.id.btnStart).setOnClickListener {
            CoreApplication.getInstance().tinyDB.putBoolean("INTRO", true)
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing after starting Main keeps the intro out of the back stack.
            finish()
        }
    }
}
