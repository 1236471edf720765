/*
 * Runs a repeating task on the main looper that reads the selected device's battery level. Each
 * time, it posts or refreshes a notification titled with the device name. start runs it once at
 * once and then every minute. stop, or a missing selected device, ends the loop and cancels all of
 * the app's notifications.
 */
package com.obravik.service

import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import com.obravik.CoreApplication

// Keeps the ongoing notification with the selected device's battery level current while it runs
class ServiceController private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    private val update = object : Runnable {
        override fun run() {
            val device = CoreApplication.getInstance().deviceSelected
            if (device == null) {
                stop()
                return
            }
            val level = try {
                // The level is read by method name through reflection, and any failure (no such
                // method, an exception inside it or a null result) turns into -1, shown as
                // unknown. For example, 80 gives "Battery: 80%".
                device.javaClass.getMethod("getBatteryLevel").invoke(device) as Int
            } catch (e: Exception) {
                -1
            }
            val message = if (level >= 0) "Battery: $level%" else "Battery: unknown"
            CoreApplication.getInstance().showSimpleNotification(device.name, message, true, false)
            // Each run schedules the next one, so the loop keeps going until stop removes it.
            handler.postDelayed(this, UPDATE_INTERVAL)
        }
    }

    fun start() {
        // Clearing pending runs first keeps repeated start calls from building two parallel update
        // chains.
        handler.removeCallbacks(update)
        // The first update runs at once on the caller's thread; later ones come from the
        // main-looper handler.
        update.run()
    }

    fun stop() {
        handler.removeCallbacks(update)
        // Cancels every notification the app has posted, not only the battery one.
        NotificationManagerCompat.from(CoreApplication.getInstance()).cancelAll()
    }

    companion object {
        private const val UPDATE_INTERVAL = 60_000L
        private val instance = ServiceController()
        fun getInstance() = instance
    }
}
