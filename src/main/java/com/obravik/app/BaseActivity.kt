/*
 * Gives subclassing activities AdMob banner, interstitial and native ads whose unit ids come from
 * Firebase Remote Config, plus bottom-sheet dialogs for donations, theme choice and in-app review.
 * Interstitials are throttled by a counter checked against the remote "INTERSTITIAL" value, and
 * the OnAdCloseListener is told when navigation may continue. Native ads work in two steps:
 * loadNativeADMOB or loadNativeADMOBSmall only builds a loader, and a Timer restarted in each
 * onResume calls loadAd on it every "NATIVE_RATE" milliseconds. Purchase results arrive as local
 * broadcasts, registered in onResume and removed in onDestroy. onCreate must run before
 * showLoading or hideLoading, because it creates the lateinit loading dialog.
 */
package com.obravik.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.ads.AdmobRequest
import com.obravik.constance.KEY
import com.obravik.utils.Alert
import com.obravik.utils.LogUtil
import com.obravik.utils.ThemeHelper
import java.util.Timer
import java.util.TimerTask

/**
 * Both constructor values are Remote Config keys, not ad unit ids; the ad unit id is looked up
 * under the key at load time, and a null key turns loadBannerADMOB or loadInterstitial into a
 * no-op.
 */
abstract class BaseActivity(val BANNER_REMOTE_ID: String? = null, val INTERSTITIAL_REMOTE_ID: String? = null) : AppCompatActivity() {
    private val TAG = BaseActivity::class.java.simpleName

    /**
     * Receives gotoNextScreen from showInterstitial, either after an ad is dismissed or when the
     * ad is skipped.
     */
    private var mListener: OnAdCloseListener? = null
    private var adView: AdView? = null
    private var mAdLoaderNative: AdLoader? = null
    private var mInterstitialAdmob: InterstitialAd? = null
    /**
     * Starts at Int.MAX_VALUE so the first showInterstitial call always reaches the threshold and
     * tries to show an ad; it is reset to 1 once an ad is on screen.
     */
    private var mCurrentAds = Int.MAX_VALUE.toLong()

    /**
     * A Timer is created here and then replaced by runTimerNativeADS on each resume.
     */
    private var mTimer: Timer? = Timer()

    /**
     * Assigned in onCreate, so it is only usable after super.onCreate has run.
     */
    private lateinit var mLoadingDialog: LoadingDialog

    private val mIntentFilterBuyProduct = IntentFilter(INTENT_FILTER_BUY_PRODUCT)
    /**
     * Handles purchase results sent with INTENT_FILTER_BUY_PRODUCT; the extra holds a
     * BillingClient response code.
     */
    private val mBroadcastReceiverBuyProduct = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.hasExtra(PURCHASE_RESPONSE_CODE)) {
                val result = intent.getIntExtra(PURCHASE_RESPONSE_CODE, -1)
                result.let {
                    // On success the dialog's callback relaunches the app's launch activity with
                    // CLEAR_TOP and NEW_TASK, then finishes this activity.
                    if (it == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Purchase is premium upgrade. Congratulating user.")
                        Alert.showBottomDialog(this@BaseActivity, getString(R.string.purchase_success), {
                            val ctx = this@BaseActivity
                            val intent: Intent? = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            startActivity(intent!!)
                            finish()
                        })
                    } else {
                        // Every other code, including a user cancel or an error, gets the failure
                        // dialog.
                        Alert.showBottomDialog(this@BaseActivity, getString(R.string.purchase_unsuccess))
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLoadingDialog = LoadingDialog(this)
    }


    /**
     * Pass null to stop navigation callbacks; without a listener the counting branch of
     * showInterstitial does not advance.
     */
    protected fun setAdListener(listener: OnAdCloseListener?) {
        mListener = listener
    }

    /**
     * Decides whether to show an interstitial or just move on. Example with INTERSTITIAL = 3: an
     * ad shows and sets the counter to 1, the next two calls raise it to 2 and then 3 and navigate
     * straight away, and the call after that shows an ad again. If the key has no value, Remote
     * Config returns 0, so every call tries to show an ad.
     */
    protected fun showInterstitial() {
        val numberOfAds = (FirebaseRemoteConfig.getInstance().getLong("INTERSTITIAL"))
        if(mCurrentAds >= numberOfAds) {
            // If no ad has loaded yet, the user moves on at once and the counter stays unchanged,
            // so the next call tries again.
            if(mInterstitialAdmob != null) {
                mInterstitialAdmob?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        LogUtil.d()

                        // An interstitial can only be shown once, so the reference is cleared and
                        // a fresh one is requested after navigation.
                        mInterstitialAdmob = null
                        mListener?.gotoNextScreen()
                        loadInterstitial()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        LogUtil.d()

                        mInterstitialAdmob = null
                        loadInterstitial()
                    }

                    override fun onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent()
                        LogUtil.d()
                        // Restarts the count from 1, so the next ad needs (INTERSTITIAL - 1)
                        // skipped calls first.
                        mCurrentAds = 1
                    }
                }
                mInterstitialAdmob?.show(this)
            }else {
                mListener?.gotoNextScreen()
            }
        } else if(mCurrentAds < numberOfAds) {
            //count ads
            mListener?.let {
                mCurrentAds++
                it.gotoNextScreen()
            }
        }
    }

    /**
     * Loads asynchronously and stores the result in mInterstitialAdmob. It must have completed
     * before showInterstitial can show anything; on failure the field is null, and
     * showInterstitial treats that as having no ad.
     */
    protected fun loadInterstitial() {
        INTERSTITIAL_REMOTE_ID?.let {
            val adUnitId = FirebaseRemoteConfig.getInstance().getString(it)
            InterstitialAd.load(this, adUnitId,
                AdmobRequest.createAdRequest(), object : InterstitialAdLoadCallback(){
                    override fun onAdLoaded(ads: InterstitialAd) {
                        mInterstitialAdmob = ads
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAdmob = null
                    }
                })
        }
    }

    /**
     * Replaces the container's content with a new adaptive banner. The view is added before
     * loading, and a failed load destroys it and empties the container so no blank slot remains.
     */
    protected fun loadBannerADMOB(adViewContainer: RelativeLayout) {
        BANNER_REMOTE_ID?.let {
            adViewContainer.removeAllViews()
            adView = AdView(this)
            adView?.let {v -> v.adSize = getAdSize()}
            adView?.adUnitId = FirebaseRemoteConfig.getInstance().getString(it)
            adViewContainer.addView(adView)
            adView?.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    adView?.destroy()
                    adViewContainer.removeAllViews()
                }
            }
            adView?.loadAd(AdmobRequest.createAdRequest())
        }
    }

    /**
     * Turns the screen width into dp. Example: 1080 px at density 2.75 gives 392 dp, which is
     * passed to AdMob to pick the banner height.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()

        // Get the anchored adaptive banner size for the computed width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }


    /**
     * Only builds the loader and stores it in mAdLoaderNative; no request is made here.
     * UpdateNativeTask issues the requests on the timer. This method and loadNativeADMOB share the
     * field, so the most recent call decides which layout and container the timer refreshes.
     */
    protected fun loadNativeADMOBSmall(adNativeContainer: RelativeLayout, remoteId: String) {
        adNativeContainer.removeAllViews()
        val activity = this
        mAdLoaderNative = AdLoader.Builder(this, FirebaseRemoteConfig.getInstance().getString(remoteId))
            .forNativeAd { unifiedNativeAd: NativeAd ->
                val adView = activity.layoutInflater.inflate(
                    R.layout.ad_unified_small, null
                ) as NativeAdView
                // The small layout binds only media, headline, body and call-to-action, so the
                // icon, price, store, rating and advertiser branches in populateNativeAdView find
                // null views and do nothing.
                adView.mediaView = adView.findViewById(R.id.ad_media)
                adView.headlineView = adView.findViewById(R.id.ad_headline)
                adView.bodyView = adView.findViewById(R.id.ad_body)
                adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
                activity.populateNativeAdView(unifiedNativeAd, adView)
                // Each timer refresh delivers a new ad, and clearing first makes it replace the
                // previous one instead of stacking below it.
                adNativeContainer.removeAllViews()
                adNativeContainer.addView(adView)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    adNativeContainer.removeAllViews()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
    }

    /**
     * Same flow as loadNativeADMOBSmall, but with the full layout, which binds every optional
     * asset view.
     */
    protected fun loadNativeADMOB(adNativeContainer: RelativeLayout, remoteId: String) {
        adNativeContainer.removeAllViews()
        val activity = this
        mAdLoaderNative = AdLoader.Builder(this, FirebaseRemoteConfig.getInstance().getString(remoteId))
            .forNativeAd { unifiedNativeAd: NativeAd ->
                val adView = activity.layoutInflater.inflate(
                    R.layout.ad_unified, null
                ) as NativeAdView
                adView.mediaView = adView.findViewById(R.id.ad_media)
                adView.headlineView = adView.findViewById(R.id.ad_headline)
                adView.bodyView = adView.findViewById(R.id.ad_body)
                adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
                adView.iconView = adView.findViewById(R.id.ad_icon)
                adView.priceView = adView.findViewById(R.id.ad_price)
                adView.starRatingView = adView.findViewById(R.id.ad_stars)
                adView.storeView = adView.findViewById(R.id.ad_store)
                adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
                activity.populateNativeAdView(unifiedNativeAd, adView)
                adNativeContainer.removeAllViews()
                adNativeContainer.addView(adView)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    adNativeContainer.removeAllViews()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
    }

    /**
     * A cancelled Timer cannot be reused, so a new one is created each time. The first load runs
     * immediately, and later loads repeat every NATIVE_RATE milliseconds. That value must be
     * positive, because Timer rejects a period of zero or less.
     */
    private fun runTimerNativeADS() {
        mTimer?.cancel ()
        mTimer = Timer()
        mTimer?.scheduleAtFixedRate(
            UpdateNativeTask(),
            0,
            FirebaseRemoteConfig.getInstance().getLong("NATIVE_RATE")
        )
    }

    /**
     * Runs on the Timer's background thread, not the UI thread. Ticks that occur before a native
     * loader has been built do nothing.
     */
    private inner class UpdateNativeTask : TimerTask() {
        override fun run() {
            if(mAdLoaderNative != null) {
                mAdLoaderNative?.loadAd(AdmobRequest.createAdRequest())
            }
        }
    }

    /**
     * The headline, body and call-to-action views are cast without null checks, so every native
     * layout must bind them. Optional assets that are null are hidden with INVISIBLE, which keeps
     * their space in the layout.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction
        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.INVISIBLE
        } else {
            adView.iconView?.let {
                (it as ImageView).setImageDrawable(
                    nativeAd.icon!!.drawable
                )
                it.visibility = View.VISIBLE
            }
        }
        if (nativeAd.price == null) {
            adView.priceView?.visibility = View.INVISIBLE
        } else if (adView.priceView != null) {
            adView.priceView?.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }
        if (nativeAd.store == null) {
            adView.storeView?.visibility = View.INVISIBLE
        } else if (adView.storeView != null) {
            adView.storeView?.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }
        if (nativeAd.starRating == null) {
            adView.starRatingView?.visibility = View.INVISIBLE
        } else if (adView.starRatingView != null) {
            (adView.starRatingView as RatingBar).rating =
                nativeAd.starRating?.toFloat() ?: 0f
            adView.starRatingView?.visibility = View.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            adView.advertiserView?.visibility = View.INVISIBLE
        } else if (adView.advertiserView != null) {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView?.visibility = View.VISIBLE
        }
        // Registering the ad with the view comes last, after every asset view has been filled in.
        adView.setNativeAd(nativeAd)
    }

    /**
     * Only the banner is paused; the native refresh timer keeps running until onDestroy or the
     * next onResume replaces it.
     */
    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Drop any earlier registration so the receiver is only registered once
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiverBuyProduct)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mBroadcastReceiverBuyProduct, mIntentFilterBuyProduct)
        adView?.resume()
        // Restarts native refreshes on every resume, so returning to the screen triggers an
        // immediate native load if a loader exists.
        runTimerNativeADS()
    }

    override fun onDestroy() {
        adView?.destroy()
        // Stops further native loads, since the timer would otherwise keep running after the
        // activity is destroyed.
        mTimer?.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiverBuyProduct)
        super.onDestroy()
    }

    /**
     * Every startActivity call from this class or a subclass gets the slide animation, including
     * the relaunch after a purchase.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(R.anim.slide_in_activity, R.anim.slide_out_activity)

    }

    protected fun exit() {
        // Finishes this activity and all activities below it in the task that share its affinity.
        finishAffinity()
    }

    /**
     * Uses the Play in-app review API in two asynchronous steps, requesting ReviewInfo and then
     * launching the flow. Completion does not reveal whether the user actually left a review.
     */
    protected fun showRateDialog() {
        val manager = ReviewManagerFactory.create(this)

        val request = manager.requestReviewFlow()

        val activity = this
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result

                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener {
                    // The flow has finished.
                    LogUtil.d("Rate dialog complete")
                }
            } else {
                // There was some problem, continue regardless of the result.
                LogUtil.d("Rate dialog failed")
            }
        }
    }

    /**
     * Builds the donation sheet from the product list held by CoreApplication. The sheet cannot be
     * dismissed by back or an outside tap, only by Close or a donate button.
     */
    protected fun showDonateDialog() {
        val bottomSheetDialog = BottomSheetDialog(this, R.style.BottomMsgDialog)
        val view = layoutInflater.inflate(R.layout.layout_remove_ads, null)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.setCancelable(false)

        val donate1: AppCompatButton = view.findViewById(R.id.btnDonate1)
        val donate2: AppCompatButton = view.findViewById(R.id.btnDonate2)
        val donate3: AppCompatButton = view.findViewById(R.id.btnDonate3)
        val closeButton: AppCompatButton = view.findViewById(R.id.btnClose)
        val title: TextView = view.findViewById(R.id.tvTitle)

        // Buttons stay hidden unless a matching product is found, so missing products leave gaps
        // rather than dead buttons.
        donate1.visibility = View.GONE
        donate2.visibility = View.GONE
        donate3.visibility = View.GONE

        closeButton.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        // A null or empty list shows only the title text and the Close button.
        if(CoreApplication.getInstance().mProductDetailList.isNullOrEmpty()) {
            title.text = "No item"
        }else {
            CoreApplication.getInstance().mProductDetailList?.let { it ->
                for (product in it) {
                    // Matches only the first three ids in KEY.PRODUCTS; other products are
                    // ignored. If a product id appears twice, the later entry overwrites the
                    // button text and the click handler.
                    if (product.productId.contentEquals((KEY.PRODUCTS[0]))) {
                        donate1.text = "Donate ${product.oneTimePurchaseOfferDetails?.formattedPrice}"
                        donate1.visibility = View.VISIBLE
                        donate1.setOnClickListener {
                            bottomSheetDialog.dismiss()
                            // Inside this lambda, `this` is the activity, which is passed to
                            // buyProduct. The outcome comes back later through
                            // mBroadcastReceiverBuyProduct.
                            CoreApplication.getInstance().buyProduct(this, product)
                        }
                    } else if (product.productId.contentEquals((KEY.PRODUCTS[1]))) {
                        donate2.text = "Donate ${product.oneTimePurchaseOfferDetails?.formattedPrice}"
                        donate2.visibility = View.VISIBLE
                        donate2.setOnClickListener {
                            bottomSheetDialog.dismiss()
                            CoreApplication.getInstance().buyProduct(this, product)
                        }
                    } else if (product.productId.contentEquals((KEY.PRODUCTS[2]))) {
                        donate3.text = "Donate ${product.oneTimePurchaseOfferDetails?.formattedPrice}"
                        donate3.visibility = View.VISIBLE
                        donate3.setOnClickListener {
                            bottomSheetDialog.dismiss()
                            CoreApplication.getInstance().buyProduct(this, product)
                        }
                    }
                }
            }
        }

        bottomSheetDialog.show()
    }

    protected fun showThemeSettingDialog() {
        val bottomSheetDialog = BottomSheetDialog(this, R.style.BottomMsgDialog)
        val view = layoutInflater.inflate(R.layout.dialog_theme_setting, null)
        bottomSheetDialog.setContentView(view)
        val rbgTheme: RadioGroup = view.findViewById(R.id.rbgTheme)

        // Maps the chosen radio button to a ThemeHelper mode, applies it, then closes the sheet.
        rbgTheme.setOnCheckedChangeListener { _, checkedId ->
            when(checkedId) {
                R.id.rbDark -> {
                    ThemeHelper.applyTheme(ThemeHelper.THEME.DARK_MODE)
                }
                R.id.rbDefault -> {
                    ThemeHelper.applyTheme(ThemeHelper.THEME.DEFAULT_MODE)
                }
                R.id.rbLight -> {
                    ThemeHelper.applyTheme(ThemeHelper.THEME.LIGHT_MODE)
                }
            }
            bottomSheetDialog.dismiss()
        }

        // Pre-selects the current theme; any value other than light or dark selects the default
        // option.
        when(ThemeHelper.getCurrentTheme()) {
            ThemeHelper.THEME.LIGHT_MODE -> {
                rbgTheme.check(R.id.rbLight)
            }
            ThemeHelper.THEME.DARK_MODE -> {
                rbgTheme.check(R.id.rbDark)
            }
            else -> {
                rbgTheme.check(R.id.rbDefault)
            }
        }
        bottomSheetDialog.show()
    }

    /**
     * Depends on mLoadingDialog, so it must not be called before onCreate.
     */
    protected fun showLoading() {
        mLoadingDialog.show()
    }

    protected fun hideLoading() {
        mLoadingDialog.hide()
    }

    /**
     * Subclasses implement their own ad loading here; nothing in this class calls it.
     */
    abstract fun loadADS()

    /**
     * Implemented by the screen that uses showInterstitial, to carry on navigation once the ad
     * step is over.
     */
    interface OnAdCloseListener {
        fun gotoNextScreen()
    }

    companion object {
        /**
         * Senders must broadcast with this exact action through LocalBroadcastManager, because the
         * receiver is registered only there.
         */
        const val INTENT_FILTER_BUY_PRODUCT = "COM.OBRAVIK.INTENT_FILTER_BUY_PRODUCT"
        /**
         * Extra key whose int value is compared with BillingClient.BillingResponseCode.OK.
         */
        const val PURCHASE_RESPONSE_CODE = "PURCHASE_RESPONSE_CODE"
    }
}
