/*
 * Builds the AdMob request used for loading ads. When the app-wide NON_PERSONALIZED flag is set,
 * it attaches an AdMobAdapter extras bundle with npa set to "1", which asks AdMob for
 * non-personalized ads.
 */
package com.obravik.ads

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.obravik.CoreApplication

object AdmobRequest {
    fun createAdRequest(): AdRequest {
        val builder = AdRequest.Builder()
        if (CoreApplication.getInstance().NON_PERSONALIZED) {
            val extras = Bundle()
            extras.putString("npa", "1")
            // Without the flag no extras bundle is added at all, so getNetworkExtrasBundle for
            // AdMobAdapter returns null on the built request.
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder.build()
    }
}
