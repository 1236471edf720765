/*
 * Shows a paired Bluetooth device's name, address, type and battery level, and lets the user pick
 * which bonded device to watch and whether a background service runs for it. Bonded devices are
 * read from the default adapter into mPairedDevices. The saved address under DEVICE_SELECTED is
 * matched against them, and the match is stored as the application-wide deviceSelected, which
 * updateUI draws and uses to start or stop the service. The about and guide menu items show an
 * interstitial first, with mScreen remembering where to go. Back presses lead to a rate prompt or
 * a double-press exit.
 */
package com.obravik.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import com.araujo.jordan.excuseme.ExcuseMe
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.app.databinding.ActivityMainBinding
import com.obravik.service.ServiceController
import com.obravik.utils.Alert
import com.obravik.utils.AnalyticsUtils
import com.obravik.utils.GooglePlay
import com.obravik.utils.LogUtil
import java.lang.reflect.Method

class MainActivity : BaseActivity("BANNER_ADMOB", "INTERSTITIAL_ADMOB"), View.OnClickListener,
    BaseActivity.OnAdCloseListener {
    /**
     * Time in milliseconds of the last back press that showed the press-again toast; starting at 0
     * means the first press never exits.
     */
    private var mBackPressed: Long = 0
    private lateinit var binding: ActivityMainBinding
    /**
     * Bonded devices from the last adapter read; null until one succeeds. The picker and
     * findDevice both iterate this set.
     */
    private var mPairedDevices: Set<BluetoothDevice>? = null
    /**
     * Destination chosen by the about or guide menu item and read by gotoNextScreen; null until
     * one of those items is tapped.
     */
    private var mScreen: SCREEN? = null

    enum class SCREEN {
        ABOUT, GUIDE
    }

    /**
     * Opens the screen stored in mScreen; when it is null nothing is started.
     */
    override fun gotoNextScreen() {
        if (mScreen == SCREEN.ABOUT) {
            startActivity(Intent(this, AboutActivity::class.java))
        } else if (mScreen == SCREEN.GUIDE) {
            startActivity(Intent(this, GuideActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.title = getString(R.string.app_name)
        setAdListener(this)
        onBackPress()

        // In god mode no ads are loaded at all.
        if (CoreApplication.getInstance().isGodMode()) {
            LogUtil.d("Run in god mode")
        } else {
            loadADS()
        }
        // The permission depends on the platform: BLUETOOTH_CONNECT on Android 12 (S) and later,
        // BLUETOOTH before. Without it the tap does nothing and no request is made; with it the
        // bonded list is re-read so the picker shows current devices.
        binding.fab.setOnClickListener {
            if (ExcuseMe.doWeHavePermissionFor(this, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH)) {
                val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                    mPairedDevices = bluetoothAdapter.bondedDevices
                    showPickerDialog()
                } else {
                    Alert.toast(this, "Please turn on Bluetooth!")
                }
            }
        }

        // Re-reads the bonded devices, re-matches the saved device and redraws, then clears the
        // spinner itself.
        binding.swipeLayout.setOnRefreshListener {
            getBluetoothList()
            updateUI()
            binding.swipeLayout.isRefreshing = false
        }

        // getBluetoothList can set deviceSelected before loadSetting decides whether the
        // notification card is shown.
        getBluetoothList()
        loadSetting()
    }

    private fun loadSetting() {
        val show: Boolean = CoreApplication.getInstance().tinyDB.getBoolean("SHOW_NOTIFY")
        // The checked state is restored before the listener is attached, so restoring it neither
        // writes SHOW_NOTIFY back nor starts or stops the service.
        binding.swShowNotification.isChecked = show

        // Each toggle saves the choice and at once starts or stops the service; updateUI later
        // restarts it only while SHOW_NOTIFY is true and a device is selected.
        binding.swShowNotification.setOnCheckedChangeListener{compoundButton: CompoundButton?, b: Boolean ->
            CoreApplication.getInstance().tinyDB.putBoolean("SHOW_NOTIFY", b)
            if (b) {
                ServiceController.getInstance().start()
            } else {
                ServiceController.getInstance().stop()
            }
        }

        // The notification card stays hidden until some device has been selected.
        if (CoreApplication.getInstance().deviceSelected == null) {
            binding.cvNotification.visibility = View.GONE
        } else {
            binding.cvNotification.visibility = View.VISIBLE
        }

    }

    /**
     * Loads the interstitial, then the banner into its container; onCreate calls this only outside
     * god mode.
     */
    public override fun loadADS() {
        LogUtil.d()
        loadInterstitial()
        loadBannerADMOB(binding.bannerAdViewContainer)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuPurchase: MenuItem? = menu.findItem(R.id.action_purchase)
        val menuGuide: MenuItem? = menu.findItem(R.id.action_guide)
        val menuPro: MenuItem? = menu.findItem(R.id.action_pro)
        if (menuPurchase != null) {
            // Purchase is offered only outside god mode.
            menuPurchase.isVisible = !CoreApplication.getInstance().isGodMode()
        }
        if (menuGuide != null) {
            menuGuide.isVisible = true
        }

        // Both items must exist for the pro link to apply. A non-empty MENU_PRO value from remote
        // config shows the pro item and moves guide into the overflow; an empty value hides pro.
        if (menuPro != null && menuGuide != null) {
            val proLink: String = FirebaseRemoteConfig.getInstance().getString("MENU_PRO")
            if (!TextUtils.isEmpty(proLink)) {
                menuGuide.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                menuPro.isVisible = true
            } else {
                menuPro.isVisible = false
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId
        if (id == R.id.action_about) {
            // About and guide record the destination and show an interstitial instead of starting
            // the activity here.
            mScreen = SCREEN.ABOUT
            showInterstitial()
            return true
        } else if (id == R.id.action_purchase) {
            showDonateDialog()
            return true
        } else if (id == R.id.action_guide) {
            mScreen = SCREEN.GUIDE
            showInterstitial()
            return true
        }
        else if (id == R.id.action_pro) {
            // The same MENU_PRO value that made this item visible is read again and passed to
            // GooglePlay.open.
            val proLink: String = FirebaseRemoteConfig.getInstance().getString("MENU_PRO")
            GooglePlay.open(this, proLink)
            return true
        }
        else if (id == R.id.action_theme) {
            showThemeSettingDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onBackPress() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Once click_rate is stored, the rate prompt never appears again and only the
                // double-press rule applies.
                if (!CoreApplication.getInstance().tinyDB.getBoolean("click_rate")) {
                    // While the remote RATE flag is on, each back press shows the prompt instead
                    // of the double-press check. Both buttons store click_rate and exit.
                    // Dismissing the cancelable dialog stores nothing, so the prompt returns on
                    // the next press.
                    if (FirebaseRemoteConfig.getInstance().getBoolean("RATE")) {
                        val activity: MainActivity = this@MainActivity
                        AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.do_you_like))
                            .setCancelable(true)
                            .setNegativeButton(activity.getString(R.string.rate) + " 4* 5*",
                                DialogInterface.OnClickListener { dialogInterface: DialogInterface?, i: Int ->
                                    AnalyticsUtils.rateEvent(false)
                                    CoreApplication.getInstance().tinyDB.putBoolean("click_rate", true)
                                    val appPackageName: String = activity.applicationContext
                                        .packageName
                                    // Opens the store page for this app's own package name before
                                    // exiting.
                                    GooglePlay.open(activity, appPackageName)
                                    activity.exit()
                                })
                            .setPositiveButton(R.string.exit,
                                DialogInterface.OnClickListener { dialogInterface: DialogInterface?, i: Int ->
                                    CoreApplication.getInstance().tinyDB.putBoolean("click_rate", true)
                                    activity.exit()
                                }).create().show()
                    } else if (mBackPressed + 2000 > System.currentTimeMillis()) {
                        exit()
                    } else {
                        Toast.makeText(baseContext, R.string.msg_press_one_again, Toast.LENGTH_SHORT).show()
                        mBackPressed = System.currentTimeMillis()
                    }
                } else {
                    if (mBackPressed + 2000 > System.currentTimeMillis()) {
                        exit()
                    } else {
                        Toast.makeText(baseContext, R.string.msg_press_one_again, Toast.LENGTH_SHORT).show()
                        mBackPressed = System.currentTimeMillis()
                    }
                }
            }
        })
    }

    override fun onClick(v: View) {
    }

    public override fun onResume() {
        super.onResume()
        // Redraws on each return to the foreground, which re-reads the battery level.
        updateUI()
    }

    private fun getBluetoothList() {
        LogUtil.d()
        // The check needs both BLUETOOTH and BLUETOOTH_CONNECT; if it fails, only the one
        // permission suited to the platform version is requested below.
        if (ExcuseMe.doWeHavePermissionFor(this, Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_CONNECT)) {
            val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                mPairedDevices = bluetoothAdapter.bondedDevices
                findDevice()
            } else {
                Alert.toast(this, "Please turn on Bluetooth!")
            }
        } else {
            // On grant the callback repeats the read-and-match steps; on denial nothing happens.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                ExcuseMe.couldYouGive(this)
                    .permissionFor(arrayOf(Manifest.permission.BLUETOOTH), then = {
                        if (it.granted.contains(Manifest.permission.BLUETOOTH)) {
                            val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
                            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                                mPairedDevices = bluetoothAdapter.bondedDevices
                                findDevice()
                            } else {
                                Alert.toast(this, "Please turn on Bluetooth!")
                            }
                        }
                    })
            } else {
                ExcuseMe.couldYouGive(this)
                    .permissionFor(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), then = {
                        if (it.granted.contains(Manifest.permission.BLUETOOTH_CONNECT)) {
                            val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
                            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                                mPairedDevices = bluetoothAdapter.bondedDevices
                                findDevice()
                            } else {
                                Alert.toast(this, "Please turn on Bluetooth!")
                            }
                        }
                    })
            }
        }
    }

    /**
     * Looks up a public no-argument method named getBatteryLevel on the device's runtime class by
     * reflection and casts its result to Int. Returns -1 for a null device or any failure, such as
     * a missing method or a non-Int result.
     */
    private fun getBatteryLevel(pairedDevice: BluetoothDevice?): Int {
        var level = -1
        if (pairedDevice != null) {
            try {
                val m: Method = pairedDevice.javaClass.getMethod("getBatteryLevel")
                level = m.invoke(pairedDevice) as Int
            } catch (e: Exception) {
                //ignore
            }
        }

        return level
    }

    private fun showPickerDialog() {
        val deviceNames: ArrayList<String> = ArrayList()
        if (mPairedDevices != null) {
            // Names are collected in the set's iteration order, and a tap maps its position back
            // with elementAt on the same set. Both steps depend on mPairedDevices not changing
            // while the dialog is open.
            for (bt: BluetoothDevice in mPairedDevices!!) {
                deviceNames.add(bt.name)
            }
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Select Bluetooth device")
            .setItems(deviceNames.toTypedArray(),{dlg: DialogInterface?, position: Int ->
                try {
                    // Any exception during selection is swallowed, which leaves the previous
                    // selection in place.
                    if (mPairedDevices != null && mPairedDevices!!.isNotEmpty()) {
                        CoreApplication.getInstance().deviceSelected = mPairedDevices!!.elementAt(position)
                        // The address is saved so findDevice can match this choice again later.
                        CoreApplication.getInstance().tinyDB.putString(
                            "DEVICE_SELECTED",
                            CoreApplication.getInstance().deviceSelected!!.address
                        )
                        updateUI()
                    }
                } catch (e: Exception) {
                    //ignore
                }
                })
        builder.create().show()
    }
    /**
     * Restores the selection by matching the saved DEVICE_SELECTED address against the bonded
     * devices and stops at the first match. With no saved address, no bonded devices or no match,
     * deviceSelected is left as it was.
     */
    private fun findDevice() {
        val deviceSelected: String? = CoreApplication.getInstance().tinyDB.getString("DEVICE_SELECTED")
        if (!deviceSelected.isNullOrEmpty() && mPairedDevices != null && mPairedDevices!!.isNotEmpty()) {
            for (bt: BluetoothDevice in mPairedDevices!!) {
                if (bt.address == deviceSelected) {
                    CoreApplication.getInstance().deviceSelected = bt
                    updateUI()
                    break
                }
            }
        }
    }

    private fun updateUI() {
        LogUtil.d()
        if (CoreApplication.getInstance().deviceSelected != null) {
            // -100 and -1 each get a toast; any other negative value shows none. Every negative
            // value draws as 0 progress: 73 draws 73, but -1 draws 0.
            val batteryLevel: Int = getBatteryLevel(CoreApplication.getInstance().deviceSelected)
            LogUtil.d("Battery: $batteryLevel")
            if (batteryLevel == -100) {
                Alert.toast(this, CoreApplication.getInstance().deviceSelected!!.name + " disconnect")
            } else if (batteryLevel == -1) {
                Alert.toast(
                    this,
                    CoreApplication.getInstance().deviceSelected!!.name + " can't get battery"
                )
            }
            if (batteryLevel >= 0) {
                binding.batteryProgress.setProgress(batteryLevel.toFloat())
            } else {
                binding.batteryProgress.setProgress(0f)
            }
            binding.tvName.text = CoreApplication.getInstance().deviceSelected!!.name
            binding.tvMAC.text = CoreApplication.getInstance().deviceSelected!!.address
            // Maps the platform's device type constant to a label; any other value, including
            // unknown, shows "Unknown".
            binding.tvType.text = when(CoreApplication.getInstance().deviceSelected!!.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "Classic - BR/EDR"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "Low energy - BR/EDR"
                BluetoothDevice.DEVICE_TYPE_LE -> "BLE - Bluetooth low energy"
                else -> "Unknown"
            }

            // The service is started again on every redraw while SHOW_NOTIFY is on.
            if (CoreApplication.getInstance().tinyDB.getBoolean("SHOW_NOTIFY"))
                ServiceController.getInstance().start()

            binding.cvNotification.visibility = View.VISIBLE
        } else {
            // With no selected device the service is stopped and the card hidden, whatever
            // SHOW_NOTIFY holds.
            LogUtil.d("Can not get BLE device")
            ServiceController.getInstance().stop()
            binding.cvNotification.visibility = View.GONE
        }
    }
}
