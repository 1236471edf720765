/*
 * Sends named events to Firebase Analytics through the instance held by CoreApplication, building
 * a fresh Bundle of string parameters for each call. Every method sits in the companion object, so
 * callers use the class name without creating an instance.
 */
package com.obravik.utils

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import com.obravik.CoreApplication

class AnalyticsUtils {
    companion object {

        fun purchaseNoADSEvent(sku: String) {
            val item = Bundle()
            item.putString("item_id", sku)
            item.putString("item_name", "No ADS")
            item.putString("content_type", "Premium")
            CoreApplication.getInstance().firebaseAnalytics.logEvent("PURCHASE", item)
        }


        fun rateEvent(isAbout: Boolean) {
            val item = Bundle()
            item.putString("Where", if (isAbout) "About" else "Exit")
            CoreApplication.getInstance().firebaseAnalytics.logEvent("RATE", item)
        }

        /**
         * Sends an event with an empty bundle, so only the event name is recorded; gotoPlayStore
         * below does the same.
         */
        fun feedbackEvent() {
            val item = Bundle()
            CoreApplication.getInstance().firebaseAnalytics.logEvent("FEEDBACK", item)
        }

        fun gotoPlayStore() {
            val item = Bundle()
            CoreApplication.getInstance().firebaseAnalytics.logEvent("GO_TO_PLAY_STORE", item)
        }


        fun playStoreEvent(id: String?) {
            val item = Bundle()
            item.putString("APP", id)
            CoreApplication.getInstance().firebaseAnalytics.logEvent("PLAY_STORE", item)
        }

        fun trackScreen(activity: Activity?, screenName: String?) {
            // TextUtils.isEmpty treats null and "" alike, so a null or empty screen name, or a
            // null activity, logs nothing.
            if (activity != null && !TextUtils.isEmpty(screenName)) {
                val bundle = Bundle()
                bundle.putString("screen_name", screenName)
                CoreApplication.getInstance().firebaseAnalytics.logEvent("screen_view", bundle)
            }
        }

    }
}
