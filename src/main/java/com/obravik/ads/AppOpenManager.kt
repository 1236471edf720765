/*
 * Tracks how many activities are started, and shows a preloaded app-open ad each time that count
 * goes from zero to one. The ad's unit id comes from Remote Config. Loading starts as soon as the
 * manager is built. After an ad is dismissed or fails to show, the next one is loaded, so at most
 * one ad is held at a time.
 */
package com.obravik.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.app.LogoActivity

// Shows an app-open ad when the app comes back to the foreground (never over the splash), then loads the next one
class AppOpenManager(private val application: CoreApplication) : Application.ActivityLifecycleCallbacks {
    /**
     * The preloaded ad; null until a load succeeds, and again after it is shown or a load fails.
     */
    private var appOpenAd: AppOpenAd? = null
    private var isShowingAd = false
    /**
     * Number of activities between onStart and onStop, used to detect a return to the foreground.
     */
    private var startedActivities = 0

    /**
     * Registering here means every later activity start in the process is counted; the first ad
     * load begins right away.
     */
    init {
        application.registerActivityLifecycleCallbacks(this)
        loadAd()
    }

    private fun loadAd() {
        // Nothing is loaded in god mode, so appOpenAd stays null and showAdIfAvailable returns
        // early.
        if (application.isGodMode()) return
        AppOpenAd.load(application, FirebaseRemoteConfig.getInstance().getString("APP_OPEN_ADMOB"),
            AdmobRequest.createAdRequest(), object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    appOpenAd = null
                }
            })
    }

    private fun showAdIfAvailable(activity: Activity) {
        val ad = appOpenAd
        // isShowingAd stops a second start during a visible ad from trying to show the same ad
        // again.
        if (ad == null || isShowingAd || application.isGodMode()) return
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                isShowingAd = true
            }

            override fun onAdDismissedFullScreenContent() {
                // The shown ad can't be reused, so it is dropped before the next one is requested.
                appOpenAd = null
                isShowingAd = false
                loadAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // A failed show takes the same path as a dismissal: clear the ad, reset the flag
                // and load again.
                onAdDismissedFullScreenContent()
            }
        }
        ad.show(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment compares the old count, so only a 0 to 1 change shows an ad. For example,
        // with Main started the count is 1; stop makes it 0, restart sees 0 and shows. The splash
        // screen is never covered, but it still counts.
        if (startedActivities++ == 0 && activity !is LogoActivity) showAdIfAvailable(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // Balances onActivityStarted so the count returns to zero when the last visible activity
        // stops.
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
