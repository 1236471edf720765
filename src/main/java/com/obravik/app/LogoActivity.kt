/*
 * Drives the launch screen. Once the billing connection callback fires, it fetches remote config,
 * then runs the consent check, then opens the intro or main screen. Each network step races a
 * CountDownTimer (3 s for remote config, 5 s for consent). A local isTimeout flag plus
 * timer.cancel() ensure that only one of the callback or the timeout moves the flow on. Every path
 * ends in openNextScreen, which finishes this activity.
 */
package com.obravik.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.app.databinding.ActivityLogoBinding
import com.obravik.utils.LogUtil
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class LogoActivity : AppCompatActivity() {

	private lateinit var binding: ActivityLogoBinding

	private lateinit var consentInformation: ConsentInformation

	private var consentForm: ConsentForm? = null

	override fun onStart() {
		super.onStart()

		LogUtil.d("Ads Version")
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The transparent bars and layout flags let the logo layout draw edge to edge with
		// navigation hidden.
		window.statusBarColor = Color.TRANSPARENT
		window.navigationBarColor = ContextCompat.getColor(this, R.color.transparent)
		window.decorView.systemUiVisibility =
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

		binding = ActivityLogoBinding.inflate(layoutInflater)

		setContentView(binding.root)

		// Remote config is loaded whether or not billing is ready; only the product and purchase
		// queries depend on isReady.
		CoreApplication.getInstance().connectToGoogleBilling { isReady ->
			LogUtil.d("[GoogleBilling] $isReady")

			MainScope().launch {
				if (isReady) CoreApplication.getInstance().run { querySkuDetails(); queryPurchase() }
				loadRemoteConfig()
			}
		}
	}

	// region [RemoteConfig]
	private fun loadRemoteConfig() {
		LogUtil.d()

		var isTimeout = false

		// If no fetch result arrives within 3000 ms, onFinish sets isTimeout and moves on to the
		// consent check without waiting.
		val timer = object : CountDownTimer(3000, 1000) {
			override fun onTick(millisUntilFinished: Long) {

			}

			override fun onFinish() {
				isTimeout = true
				LogUtil.e("[RemoteConfig] timeout")

				checkGDPR()
			}
		}
		timer.start()

		val remoteConfig = FirebaseRemoteConfig.getInstance()
		// The listener is scoped to this activity. A result that arrives after the timeout is
		// ignored. One that arrives earlier cancels the timer, so checkGDPR runs exactly once
		// whether the fetch succeeded or failed.
		remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
			if (isTimeout) return@addOnCompleteListener

			timer.cancel()

			if (task.isSuccessful) {
				LogUtil.e("[RemoteConfig] OK")
			} else {
				LogUtil.e("[RemoteConfig] failed")
			}

			checkGDPR()
		}
	}
	// endregion

	// region [GDPR]
	fun checkGDPR() {
		LogUtil.d()

		// When isGodMode() returns true, the consent request is skipped and the next screen opens
		// after 300 ms.
		if (CoreApplication.getInstance().isGodMode()) {
			LogUtil.d("Purchase mode")
			Handler(Looper.getMainLooper()).postDelayed({
				openNextScreen()
			}, 300)
		} else {
			var isTimeout = false

			val timer = object : CountDownTimer(5000, 1000) {
				override fun onTick(millisUntilFinished: Long) {

				}

				override fun onFinish() {
					isTimeout = true
					LogUtil.e("[GDPR] timeout")

					openNextScreen()
				}
			}
			timer.start()

			val params = ConsentRequestParameters.Builder().build()
			consentInformation = UserMessagingPlatform.getConsentInformation(this)
			// Both the success and failure listeners return early once the 5000 ms timeout has
			// fired, so openNextScreen is not reached twice. A failed update simply proceeds to
			// the next screen.
			consentInformation.requestConsentInfoUpdate(
				this,
				params,
				{
					if (isTimeout) return@requestConsentInfoUpdate

					timer.cancel()

					LogUtil.d("#OnConsentInfoUpdateSuccessListener " + consentInformation.isConsentFormAvailable)
					if (consentInformation.isConsentFormAvailable) {
						loadForm()
					} else {
						openNextScreen()
					}
				}
			) { err ->
				if (isTimeout) return@requestConsentInfoUpdate

				timer.cancel()

				LogUtil.d("#OnConsentInfoUpdateFailureListener")
				openNextScreen()
			}
		}
	}

	private fun loadForm() {
		LogUtil.d()

		UserMessagingPlatform.loadConsentForm(
			this,
			{ consentForm ->
				this.consentForm = consentForm
				LogUtil.d("#consentStatus " + consentInformation.consentStatus)

				// While the status is REQUIRED the form is shown, and dismissing it calls loadForm
				// again. The form therefore keeps reappearing until the status changes; any other
				// status or a load error proceeds.
				if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
					consentForm.show(this) {
						loadForm()
					}
				} else openNextScreen()
			},
			{ err ->
				LogUtil.d("#loadForm error")
				openNextScreen()
			}
		)
	}
	// endregion

	fun openNextScreen() {
		LogUtil.d()
		// The "INTRO" flag picks MainActivity when true and IntroActivity otherwise. finish()
		// keeps this screen off the back stack.
		if (CoreApplication.getInstance().tinyDB.getBoolean("INTRO"))
		{
			startActivity(Intent(this, MainActivity::class.java))
			finish()
		}
		else
		{
			startActivity(Intent(this, IntroActivity::class.java))
			finish()
		}

	}
}
