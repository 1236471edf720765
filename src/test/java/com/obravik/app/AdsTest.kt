/*
 * Robolectric tests for ads: banner placement, how often interstitials show, native ads on the
 * Guide and About screens, when app-open ads show, and the non-personalized request flag. They
 * also check that god mode removes all of these. Shown ads are counted from MobileAds log lines,
 * and Bluetooth is switched on before each test.
 */
package com.obravik.app

import android.content.Intent
import android.widget.RelativeLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.obravik.CoreApplication
import com.obravik.ads.AdmobRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * A getter, so each use reads the current application instance rather than one captured when
     * the test object was built.
     */
    private val app get() = CoreApplication.getInstance()

    @Before
    fun bluetoothOn() = bluetooth(true)

    /**
     * Counts log lines under the MobileAds tag that begin with the ad kind and "shown"; that is
     * how the tests see an ad appear.
     */
    private fun shown(kind: String) = ShadowLog.getLogsForTag("MobileAds").count { it.msg.startsWith("$kind shown") }

    // The native ad timer runs on its own thread and hands the ad to the main thread
    private fun nativeAdIn(container: RelativeLayout): Boolean {
        // Polls up to 100 times with a 20 ms sleep, about two seconds. It drains the main looper
        // each time so an ad handed over from another thread can be attached. Only the first child
        // is checked.
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (container.childCount > 0) return container.getChildAt(0) is NativeAdView
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun bannerStaysInItsContainer() {
        val banner = openMain().findViewById<RelativeLayout>(R.id.bannerAdViewContainer)
        // Exactly one child means the banner was added once and nothing else was placed in its
        // container.
        assertEquals(1, banner.childCount)
        assertEquals("ca-app-pub-3940256099942544/9214589741", (banner.getChildAt(0) as AdView).adUnitId)
    }

    @Test
    fun interstitialShowsOnceEveryInterstitialOpensAndTheScreenStillOpens() {
        val main = openMain()
        // Records the running interstitial count after each of four Guide opens; each click must
        // still start GuideActivity whether or not an ad showed.
        val shownAt = (1..4).map {
            shadowOf(main).clickMenuItem(R.id.action_guide)
            ShadowLooper.idleMainLooper()
            assertEquals(GuideActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
            shown("InterstitialAd")
        }
        // The counts 1, 1, 1, 2 mean ads appear on the first and fourth opens only.
        assertEquals(listOf(1, 1, 1, 2), shownAt)
    }

    @Test
    fun nativeAdsFillGuideAndAbout() {
        val guide = open(Intent(app, GuideActivity::class.java))
        assertTrue(nativeAdIn(guide.findViewById(R.id.adContainer)))
        val about = open(Intent(app, AboutActivity::class.java))
        assertTrue(nativeAdIn(about.findViewById(R.id.adContainer)))
    }

    @Test
    fun appOpenAdShowsWhenTheAppComesBackNotOverTheSplash() {
        val logo = Robolectric.buildActivity(LogoActivity::class.java).setup()
        // Stopping and restarting the splash takes the started count from 1 to 0 and back, but the
        // activity is LogoActivity, so nothing shows.
        logo.pause().stop()
        logo.restart().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(0, shown("AppOpenAd"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Main started while the splash was still started (count 2); stopping the splash brings
        // the count back to 1, so Main alone decides foreground changes.
        logo.pause().stop().destroy()
        // Each loop takes the count from 1 to 0 and then 0 to 1, which should show one app-open
        // ad, hence 2 after two loops.
        repeat(2) {
            main.pause().stop()
            main.restart().resume()
            ShadowLooper.idleMainLooper()
        }
        assertEquals(2, shown("AppOpenAd"))
    }

    @Test
    fun adRequestIsNonPersonalizedOnlyWhenAsked() {
        // Relies on NON_PERSONALIZED starting out false in a fresh test application.
        assertEquals(null, AdmobRequest.createAdRequest().getNetworkExtrasBundle(AdMobAdapter::class.java))
        app.NON_PERSONALIZED = true
        assertEquals("1", AdmobRequest.createAdRequest().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
    }

    @Test
    fun godModeHidesDonateAndShowsNoAds() {
        // With isPurchased set, the app is expected to be in god mode: no donate menu item, no
        // banner child, no native ad, no interstitial or app-open ad.
        app.isPurchased = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(menuItemVisible(main.get(), R.id.action_purchase))
        assertEquals(0, main.get().findViewById<RelativeLayout>(R.id.bannerAdViewContainer).childCount)

        shadowOf(main.get()).clickMenuItem(R.id.action_about)
        // Only the recorded intent is checked here; the About screen is then built on its own to
        // look at its ad container.
        assertEquals(AboutActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        val about = open(Intent(app, AboutActivity::class.java))
        assertFalse(nativeAdIn(about.findViewById(R.id.adContainer)))

        main.pause().stop()
        main.restart().resume()
        assertEquals(0, shown("InterstitialAd") + shown("AppOpenAd"))
    }
}
