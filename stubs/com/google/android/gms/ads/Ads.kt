// Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): no ad server,
// every request is served at once, on the main thread, with a blank ad.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout

object MobileAds {
    private var requestConfiguration = RequestConfiguration.Builder().build()

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    fun initialize(context: Context) {
        Log.i("MobileAds", "initialized, test devices ${requestConfiguration.testDeviceIds}")
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest private constructor(private val networkExtras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = networkExtras[adapterClass]

    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle) = apply { networkExtras[adapterClass] = extras }
        fun build() = AdRequest(networkExtras)
    }
}

class AdSize(width: Int, height: Int) {
    companion object {
        /**
         * Height is fixed at 50 in this stub, whereas the real SDK works out the adaptive banner
         * height for the device.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

open class AdError

class LoadAdError : AdError()

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

internal fun serve(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

// A blank full-screen ad: showing it reports shown, then dismissed
abstract class BlankFullScreenAd(private val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        Log.i("MobileAds", "${javaClass.simpleName} shown: $adUnitId")
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        // Reports loaded on a later main-looper pass without fetching anything, so
        // onAdFailedToLoad is never called, unlike the real SDK, where a load can fail.
        serve { adListener?.onAdLoaded() }
    }

    /**
     * Empty in this stub; the real AdView pauses, resumes and releases its ad.
     */
    fun pause() {}
    fun resume() {}
    fun destroy() {}
}

class AdLoader private constructor(
    private val onNativeAdLoaded: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    fun loadAd(request: AdRequest) {
        serve {
            onNativeAdLoaded?.onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd())
            adListener?.onAdLoaded()
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var onNativeAdLoaded: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener) =
            apply { onNativeAdLoaded = listener }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun withNativeAdOptions(options: com.google.android.gms.ads.nativead.NativeAdOptions) = this
        fun build() = AdLoader(onNativeAdLoaded, adListener)
    }
}
