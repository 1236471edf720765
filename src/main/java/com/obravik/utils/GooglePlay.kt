/*
 * Opens an app's Play Store page, first through the market scheme and then through the web address
 * if nothing can handle that scheme. Either way, it logs a Play Store analytics event.
 */
package com.obravik.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object GooglePlay {
    fun open(activity: Activity, id: String) {
        AnalyticsUtils.playStoreEvent(id)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            // The web fallback is not guarded, so if no browser resolves it the
            // ActivityNotFoundException reaches the caller.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }
}
