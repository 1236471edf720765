package com.obravik.app

import android.os.Bundle
import com.obravik.CoreApplication

/**
 * Guide screen; it loads a full-size native ad into adContainer only when the app is not in god
 * mode.
 */
class GuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        if (!CoreApplication.getInstance().isGodMode()) loadADS()
    }

    override fun loadADS() {
        loadNativeADMOB(findViewById(R.id.adContainer), "NATIVE_ADMOB")
    }
}
