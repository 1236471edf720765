/*
 * Screen that shows the app name with its version and a rate button; the button logs a rate event
 * and opens the rating dialog. A small native ad fills adContainer unless the app is in god mode.
 */
package com.obravik.app

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.obravik.CoreApplication
import com.obravik.utils.AnalyticsUtils

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.tvVersion).text =
            getString(R.string.app_name) + " " + CoreApplication.getInstance().getVersionName()
        findViewById<View>(R.id.btnRate).setOnClickListener {
            // The true argument marks the event as coming from this screen; MenuTest expects it
            // logged as Where=About.
            AnalyticsUtils.rateEvent(true)
            showRateDialog()
        }
        if (!CoreApplication.getInstance().isGodMode()) loadADS()
    }

    override fun loadADS() {
        loadNativeADMOBSmall(findViewById(R.id.adContainer), "NATIVE_ADMOB")
    }
}
