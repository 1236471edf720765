/*
 * Shared Robolectric helpers and tests for choosing a Bluetooth device. The helpers fake bonded
 * devices, grant permissions and start MainActivity. The tests cover the bonded-device picker,
 * reloading the saved device by MAC address, pull-to-refresh, levels the device can't give,
 * Bluetooth switched off and the BLUETOOTH_CONNECT permission request.
 */
package com.obravik.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.obravik.CoreApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Builds a shadow device with a fixed MAC, name, type and battery level; tests change the level
 * later through shadowOf.
 */
fun device(mac: String, name: String, type: Int, level: Int): BluetoothDevice {
    val device = ShadowBluetoothDevice.newInstance(mac)
    shadowOf(device).setName(name)
    shadowOf(device).setType(type)
    shadowOf(device).setBatteryLevel(level)
    return device
}

// Bluetooth as the user has it: permission granted, the adapter on or off, these devices paired
fun bluetooth(enabled: Boolean, vararg devices: BluetoothDevice, granted: Boolean = true) {
    if (granted) shadowOf(CoreApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(enabled)
    // A linked set keeps the argument order, which the picker test relies on (Headset before
    // Watch).
    shadowOf(adapter).setBondedDevices(linkedSetOf(*devices))
}

fun openMain() = open(Intent(CoreApplication.getInstance(), MainActivity::class.java)) as MainActivity

fun pullToRefresh(main: MainActivity) {
    val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
    swipe.isRefreshing = true
    // Setting isRefreshing from code does not call the refresh listener, so the private listener
    // field is read by reflection and called directly, as a swipe would.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    // The refresh handler is expected to clear the spinner before returning.
    assertFalse(swipe.isRefreshing)
}

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    /**
     * Headset is a classic device at 80% and Watch a low-energy device at 45%; both share a MAC
     * prefix and differ only in the last byte.
     */
    private val headset = device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, 80)
    private val watch = device("00:11:22:33:44:02", "Watch", BluetoothDevice.DEVICE_TYPE_LE, 45)

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun progress(main: MainActivity) = main.findViewById<CircularProgressBar>(R.id.batteryProgress).progress
    private fun card(main: MainActivity) = main.findViewById<View>(R.id.cvNotification).visibility

    @Test
    fun pickingABondedDeviceShowsItsBatteryAndKeepsIt() {
        bluetooth(true, headset, watch)
        val main = openMain()
        // With no device saved the notification card stays hidden.
        assertEquals(View.GONE, card(main))

        main.findViewById<View>(R.id.fab).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The picker lists bonded device names in the order given to bluetooth().
        assertEquals(listOf("Headset", "Watch"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Position 1 is Watch; the click is handled through the dialog's list, then the main
        // looper is drained.
        list.performItemClick(null, 1, 1)
        ShadowLooper.idleMainLooper()

        assertEquals("Watch", text(main, R.id.tvName))
        assertEquals("00:11:22:33:44:02", text(main, R.id.tvMAC))
        // DEVICE_TYPE_LE shows as this label, and DEVICE_TYPE_CLASSIC as "Classic - BR/EDR" in the
        // next test.
        assertEquals("BLE - Bluetooth low energy", text(main, R.id.tvType))
        assertEquals(45f, progress(main))
        assertEquals(View.VISIBLE, card(main))
        assertEquals(watch, CoreApplication.getInstance().deviceSelected)
        // The choice is kept by MAC address under DEVICE_SELECTED, which the next test uses to
        // find the device again.
        assertEquals("00:11:22:33:44:02", CoreApplication.getInstance().tinyDB.getString("DEVICE_SELECTED"))
    }

    @Test
    fun savedDeviceIsFoundAgainAtStartAndPullToRefreshReadsItAgain() {
        bluetooth(true, headset, watch)
        // Saving only the address before start makes Main look the device up among the bonded
        // ones.
        CoreApplication.getInstance().tinyDB.putString("DEVICE_SELECTED", headset.address)
        val main = openMain()
        assertEquals("Headset", text(main, R.id.tvName))
        assertEquals("Classic - BR/EDR", text(main, R.id.tvType))
        assertEquals(80f, progress(main))

        // The new level is only seen after a refresh, which reads the device again.
        shadowOf(headset).setBatteryLevel(60)
        pullToRefresh(main)
        assertEquals(60f, progress(main))
    }

    @Test
    fun deviceThatGivesNoLevelSaysWhyAndShowsZero() {
        // A level of -1 gives the "can't get battery" toast and a progress of 0.
        shadowOf(headset).setBatteryLevel(-1)
        bluetooth(true, headset)
        CoreApplication.getInstance().tinyDB.putString("DEVICE_SELECTED", headset.address)
        val main = openMain()
        assertEquals("Headset can't get battery", ShadowToast.getTextOfLatestToast())
        assertEquals(0f, progress(main))

        // A level of -100 gives the "disconnect" toast instead.
        shadowOf(headset).setBatteryLevel(-100)
        pullToRefresh(main)
        assertEquals("Headset disconnect", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        bluetooth(false, headset)
        val main = openMain()
        // The message appears at start and again on the fab, and the fab then opens no picker
        // dialog.
        assertEquals("Please turn on Bluetooth!", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()

        main.findViewById<View>(R.id.fab).performClick()
        assertEquals("Please turn on Bluetooth!", ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun missingPermissionIsAskedForAndOnlyAGrantGoesOn() {
        // granted = false skips the permission grants so this test can choose which one the app
        // holds.
        bluetooth(true, headset, granted = false)
        // BLUETOOTH is granted at install; on Android 12 and later a device's name needs BLUETOOTH_CONNECT
        shadowOf(CoreApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH)
        // Reading the device's name or other details now throws SecurityException, as it does
        // without BLUETOOTH_CONNECT.
        shadowOf(headset).setShouldThrowSecurityExceptions(true)
        CoreApplication.getInstance().tinyDB.putString("DEVICE_SELECTED", headset.address)

        val denied = openMain()
        val request = shadowOf(denied).lastRequestedPermission
        // Only BLUETOOTH_CONNECT is requested, since BLUETOOTH is already held.
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions)
        // Feeds back a denial with the same request code the activity used.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        // After a denial the saved device is not shown: card hidden, name empty, and the fab opens
        // no dialog.
        assertEquals(View.GONE, card(denied))
        assertEquals("", text(denied, R.id.tvName))
        denied.findViewById<View>(R.id.fab).performClick()
        assertEquals(null, ShadowDialog.getLatestDialog())

        // A second Main asks again; the grant is applied to the app before the result arrives, so
        // the device can then be read.
        val granted = openMain()
        val again = shadowOf(granted).lastRequestedPermission
        shadowOf(CoreApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        granted.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ShadowLooper.idleMainLooper()
        assertEquals("Headset", text(granted, R.id.tvName))
    }
}
