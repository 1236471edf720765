/*
 * Robolectric tests for the ongoing battery notification. Each test starts with Bluetooth on and
 * Headset saved as the selected device at 80%. The switch on Main starts and stops the
 * notification, and a kept SHOW_NOTIFY setting starts it again at launch. Advancing the main
 * looper by 60 s runs the next scheduled update.
 */
package com.obravik.app

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.widget.CompoundButton
import com.obravik.CoreApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val headset = device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, 80)

    private fun notifications(): List<Notification> {
        val manager = CoreApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads what the app has posted through Robolectric's notification manager shadow.
        return shadowOf(manager).allNotifications
    }

    private fun shown(): Pair<String?, String?> {
        // single() fails unless exactly one notification is posted, so a duplicate post also fails
        // the test.
        val extras = notifications().single().extras
        return extras.getString(Notification.EXTRA_TITLE) to extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    @Before
    fun savedDevice() {
        bluetooth(true, headset)
        CoreApplication.getInstance().tinyDB.putString("DEVICE_SELECTED", headset.address)
    }

    @Test
    fun switchPostsTheOngoingNotificationAndRemovesIt() {
        val switch = openMain().findViewById<CompoundButton>(R.id.swShowNotification)
        assertTrue(notifications().isEmpty())

        switch.performClick()
        assertEquals("Headset" to "Battery: 80%", shown())
        // The notification must be ongoing, so the user can't swipe it away while updates run.
        assertTrue(notifications().single().flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The switch state is saved under SHOW_NOTIFY, which the last test relies on at start.
        assertTrue(CoreApplication.getInstance().tinyDB.getBoolean("SHOW_NOTIFY"))

        switch.performClick()
        // Turning the switch off cancels the notification.
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun aNewLevelReachesTheNotificationWhileItRuns() {
        openMain().findViewById<CompoundButton>(R.id.swShowNotification).performClick()
        shadowOf(headset).setBatteryLevel(35)
        // 60 s matches the update interval, so exactly one more update runs and reads 35%.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals("Headset" to "Battery: 35%", shown())
    }

    @Test
    fun keptSettingBringsItBackAtStartAndNoDeviceStopsIt() {
        // Saving SHOW_NOTIFY before start makes Main start the notification without a click.
        CoreApplication.getInstance().tinyDB.putBoolean("SHOW_NOTIFY", true)
        openMain()
        assertEquals("Headset" to "Battery: 80%", shown())

        CoreApplication.getInstance().deviceSelected = null
        // With no selected device the next run stops the loop and cancels all notifications, so
        // none are left.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertTrue(notifications().isEmpty())
    }
}
