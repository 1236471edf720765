// Stand-in for the Google Mobile Ads SDK app-open ad (play-services-ads, not served here): loads a blank ad at once.
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BlankFullScreenAd
import com.google.android.gms.ads.serve

class AppOpenAd private constructor(adUnitId: String) : BlankFullScreenAd(adUnitId) {
    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            serve { callback.onAdLoaded(AppOpenAd(adUnitId)) }
        }
    }
}
