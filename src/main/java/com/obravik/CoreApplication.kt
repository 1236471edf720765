/*
 * Application singleton that sets up analytics, remote config defaults, ads, the theme and a
 * first-run flag when the process starts, and offers Google Play in-app billing, notification,
 * clipboard and package-info helpers to the rest of the app. The billing path runs in order:
 * connectToGoogleBilling, then querySkuDetails fills mProductDetailList, then queryPurchase
 * matches owned purchases against that list to set isPurchased. New purchases arrive through
 * purchasesUpdatedListener, get acknowledged, and the result is broadcast locally to activities.
 * The companion instance and CHANNEL_ID are assigned only in onCreate, so reading them earlier
 * throws.
 */
package com.obravik

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.CountDownTimer
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.obravik.ads.AppOpenManager
import com.obravik.app.BaseActivity
import com.obravik.app.MainActivity
import com.obravik.app.R
import com.obravik.constance.KEY
import com.obravik.utils.AnalyticsUtils
import com.obravik.utils.LogUtil
import com.obravik.utils.ThemeHelper
import com.obravik.utils.TinyDB
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoreApplication() : MultiDexApplication() {
    /**
     * Fixed ID, so each call to showSimpleNotification replaces the notification it posted before
     * instead of stacking a new one.
     */
    private val NOTIFICATION_ID = 9999

    companion object {
        /**
         * Set to the package name in onCreate, so the app uses one notification channel.
         */
        private lateinit var CHANNEL_ID: String
        lateinit var instance: CoreApplication
        @JvmName("getApplication") fun getInstance() = instance
    }

    lateinit var tinyDB: TinyDB
    var deviceSelected: BluetoothDevice? = null
    /**
     * Only ever set to true in the code shown, by the queryPurchase callback; nothing here resets
     * it.
     */
    var isPurchased = false
    lateinit var billingClient: BillingClient
    lateinit var firebaseAnalytics: FirebaseAnalytics
    private var notificationManager: NotificationManager? = null
    /**
     * Filled by querySkuDetails; queryPurchase counts only purchases whose product ID appears
     * here, so an empty list means no purchase is recognised.
     */
    var mProductDetailList: ArrayList<ProductDetails> = ArrayList()
    /**
     * Stays null when isProVersion returns true, because ads are set up only in the other branch
     * of onCreate.
     */
    var appOpenManager: AppOpenManager? = null
    var NON_PERSONALIZED = false
    /**
     * Installs secondary dex files before any other application code runs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // The companion fields are written first so that later steps and other components can
        // reach them.
        CHANNEL_ID = packageName
        instance = this
        // The listener is a property initialised on construction, so it already exists when the
        // builder reads it here.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        tinyDB = TinyDB(this)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Remote values are refetched at most once per 3600 seconds, and a fetch is abandoned
        // after 5 seconds, with in-app defaults coming from the XML resource.
        val configSettings: FirebaseRemoteConfigSettings =
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600)
                // Corresponds to one hour.
                .setFetchTimeoutInSeconds(5) // Cancel fetch after 5 seconds.
                .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        if (!isProVersion()) {
            // The test device IDs must be applied before MobileAds.initialize so the first ad
            // requests already use them.
            val testDevices = applicationContext.resources.getStringArray(R.array.id).toList()
            val requestConfiguration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices).build()
            MobileAds.setRequestConfiguration(requestConfiguration)

            MobileAds.initialize(applicationContext)
            appOpenManager = AppOpenManager(this)
        }
        loadTheme()
        // tinyDB was created above, so the flag can be read and written here.
        firstLaunch()
    }

    /**
     * Applies the stored light or dark theme; any other stored value falls back to DEFAULT_MODE.
     */
    private fun loadTheme() {
        val currentTheme = ThemeHelper.getCurrentTheme()
        when {
            currentTheme.equals(ThemeHelper.THEME.LIGHT_MODE) -> {
                ThemeHelper.applyTheme(ThemeHelper.THEME.LIGHT_MODE)
            }
            currentTheme.equals(ThemeHelper.THEME.DARK_MODE) -> {
                ThemeHelper.applyTheme(ThemeHelper.THEME.DARK_MODE)
            }
            else -> {
                ThemeHelper.applyTheme(ThemeHelper.THEME.DEFAULT_MODE)
            }
        }
    }

    /**
     * Marks the STARTED flag true on the first launch; on later launches the flag is already set
     * and nothing is written.
     */
    private fun firstLaunch() {
        val key = "STARTED"
        if (!tinyDB.getBoolean(key)) {
            tinyDB.putBoolean(key, true)
        }
    }

    /**
     * Receives results of flows started by buyProduct; on OK only the first purchase in the list
     * is acknowledged, and a null or empty list does nothing.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    LogUtil.d()
                    purchases?.firstOrNull()?.let { acknowledgePurchase(purchase = it) }
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    LogUtil.d()
                }
            }
        }

    /**
     * Reports the setup result through onInitPurchase, or false if neither setup nor a disconnect
     * has been reported within 5000 ms.
     */
    fun connectToGoogleBilling(onInitPurchase: (Boolean) -> Unit) {
        var isConnected = false
        // Interval and total are both 5000 ms, so onTick has no work and only onFinish matters.
        val timer = object : CountDownTimer(5000, 5000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                if (!isConnected) {
                    onInitPurchase.invoke(false)
                }
            }
        }
        timer.start()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                isConnected = true
                timer.cancel()
                onInitPurchase.invoke(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            }

            // A disconnect after a successful setup is ignored; before setup it cancels the timer
            // and reports false.
            override fun onBillingServiceDisconnected() {
                if (!isConnected) {
                    timer.cancel()
                    onInitPurchase.invoke(false)
                }
            }
        })
    }

    /**
     * Needs a connected billingClient and runs the query on the IO dispatcher.
     */
    suspend fun querySkuDetails() {
        LogUtil.d()
        // Cleared first, so a failed query or a null product list leaves it empty rather than
        // stale; e.g. two IDs in KEY.PRODUCTS give two INAPP product requests.
        mProductDetailList.clear()
        val productList = ArrayList<QueryProductDetailsParams.Product>()
        for (productId in KEY.PRODUCTS) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        }
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        val offersResult = withContext(Dispatchers.IO) {
            billingClient.queryProductDetails(queryProductDetailsParams)
        }
        val postResult = offersResult.billingResult
        if (postResult.responseCode == BillingClient.BillingResponseCode.OK) {
            offersResult.productDetailsList?.let {
                mProductDetailList = ArrayList(it)
            }
        }
    }

    /**
     * Should run after querySkuDetails, since matching relies on mProductDetailList; the suspend
     * call returns before the callback fires, so isPurchased may change later.
     */
    suspend fun queryPurchase() {
        withContext(Dispatchers.IO) {
            val queryPurchasesParams =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                    .build()

            billingClient.queryPurchasesAsync(
                queryPurchasesParams
            ) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The break leaves only the inner loop; the check below then stops scanning
                    // the remaining purchases once one match is found.
                    for (item: Purchase in purchases) {
                        for (item2: ProductDetails in mProductDetailList) {
                            if (item.products.contains(item2.productId) && item.purchaseState == Purchase.PurchaseState.PURCHASED
                            ) {
                                isPurchased = true
                                LogUtil.d("is premium: $isPurchased")
                                break
                            }
                        }
                        if (isPurchased) return@queryPurchasesAsync
                    }
                }
            }

        }
    }

    /**
     * Acknowledges only a purchased, not yet acknowledged purchase, then broadcasts the response
     * code under BaseActivity.INTENT_FILTER_BUY_PRODUCT whatever that code is.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                LogUtil.d("acknowledgePurchase: ${billingResult.responseCode}")
                val intent = Intent(BaseActivity.INTENT_FILTER_BUY_PRODUCT)
                intent.putExtra(BaseActivity.PURCHASE_RESPONSE_CODE, billingResult.responseCode)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        }
    }

    /**
     * Logs the analytics event, then opens the Play purchase screen; the outcome comes back
     * through purchasesUpdatedListener, not a return value.
     */
    fun buyProduct(activity: Activity, item: ProductDetails) {
        AnalyticsUtils.purchaseNoADSEvent(item.productId)
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(item)
                .build()
        )
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    private fun isProVersion(): Boolean {
        // Build flavor name compared against the ads flavor
        return "Pro".equals("Ads", ignoreCase = true)
    }

    /**
     * True when a matching purchase was found or when isProVersion returns true.
     */
    fun isGodMode() = isPurchased || isProVersion()
    fun copyText(text: String?) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Registers the channel on every call, so the notification never targets a channel that does
     * not exist yet.
     */
    fun showSimpleNotification(title: String?, message: String?, isLock: Boolean, isAutoHide: Boolean) {
        createNotificationChannel()
        val mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setAutoCancel(isAutoHide)
            .setOngoing(isLock)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentText(message)

        // Creates an explicit intent for an Activity in your app
        val resultIntent = Intent(this, MainActivity::class.java)
        // Tapping opens MainActivity in a fresh task, clearing whatever task it had before.
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val requestCode = 0
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras,
        // and FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        mBuilder.setContentIntent(resultPendingIntent)
        val notificationManager = NotificationManagerCompat.from(this)

        notificationManager.notify(NOTIFICATION_ID, mBuilder.build())
    }

    /**
     * Channels exist only from Android O; on older versions nothing is registered and the
     * builder's channel ID is ignored.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.app_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = descriptionText

            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns null when the app's own package is not found.
     */
    fun getVersionName(): String? {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Uses the deprecated int versionCode and returns -1 when the package is not found.
     */
    fun getVersionCode(): Int {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * Returns null when there is no meta-data bundle, when the key is missing or not a string, or
     * when any exception is thrown.
     */
    fun getMetadata(name: String?): String? {
        return try {
            val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            if (ai.metaData != null) {
                ai.metaData.getString(name)
            } else null
        } catch (ignored: Exception) {
            null
        }
    }
}
