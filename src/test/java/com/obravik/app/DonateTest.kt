/*
 * Robolectric tests for the donate dialog and purchase results, plus two shared helpers: one gets
 * the latest dialog's view, the other reads menu item visibility. ProductDetails objects are built
 * from JSON through their non-public constructor. A purchase result is sent as a local broadcast,
 * just as the billing code would send it.
 */
package com.obravik.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.obravik.CoreApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The !! throws if the latest dialog has no window.
 */
fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

fun menuItemVisible(main: MainActivity, id: Int): Boolean {
    val menu = RoboMenu(main)
    // Calling both create and prepare includes visibility that is only set in
    // onPrepareOptionsMenu.
    main.onCreateOptionsMenu(menu)
    main.onPrepareOptionsMenu(menu)
    return menu.findItem(id).isVisible
}

@RunWith(RobolectricTestRunner::class)
class DonateTest {

    private fun product(id: String, price: String): ProductDetails {
        // Only productId and formattedPrice change between products; the dialog text is checked
        // against formattedPrice.
        val json = """{"productId":"$id","type":"inapp","title":"Donate","name":"Donate","description":"",
            "oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"USD","formattedPrice":"$price"}}"""
        // ProductDetails has no public constructor, so the String constructor is opened by
        // reflection and given this JSON.
        return ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)
    }

    private fun button(id: Int) = dialogView().findViewById<TextView>(id)

    @Test
    fun donateDialogWithoutProductsSaysNoItem() {
        val main = openMain()
        assertTrue(menuItemVisible(main, R.id.action_purchase))
        shadowOf(main).clickMenuItem(R.id.action_purchase)
        // With no product details loaded, the title reads "No item" and the donate buttons are
        // hidden.
        assertEquals("No item", button(R.id.tvTitle).text)
        assertEquals(View.GONE, button(R.id.btnDonate1).visibility)
    }

    @Test
    fun donateDialogHasAButtonPerProductThatStartsThePurchase() {
        // Products donate_1 and donate_3 fill buttons 1 and 3 and leave button 2 hidden, so
        // buttons follow product ids, not list positions.
        CoreApplication.getInstance().mProductDetailList = arrayListOf(product("donate_1", "$0.99"), product("donate_3", "$4.99"))
        val main = openMain()
        shadowOf(main).clickMenuItem(R.id.action_purchase)
        assertEquals("Donate $0.99", button(R.id.btnDonate1).text)
        assertEquals(View.GONE, button(R.id.btnDonate2).visibility)
        assertEquals("Donate $4.99", button(R.id.btnDonate3).text)

        button(R.id.btnDonate3).performClick()
        // Clicking a donate button closes the dialog and logs a PURCHASE analytics event that
        // names the product.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("PURCHASE") && "donate_3" in it.msg })
    }

    private fun purchaseResult(main: MainActivity, code: Int): String {
        // The broadcast carries only the billing response code; draining the looper lets the
        // receiver show its result dialog before the message is read.
        LocalBroadcastManager.getInstance(main).sendBroadcast(
            Intent(BaseActivity.INTENT_FILTER_BUY_PRODUCT).putExtra(BaseActivity.PURCHASE_RESPONSE_CODE, code)
        )
        ShadowLooper.idleMainLooper()
        return dialogView().findViewById<TextView>(R.id.tvMsg).text.toString()
    }

    @Test
    fun purchaseResultSaysThanksAndRelaunchesOrSaysItFailed() {
        val main = openMain()
        // Any code other than OK, here ERROR, gives the unsuccessful message.
        assertEquals(main.getString(R.string.purchase_unsuccess), purchaseResult(main, BillingClient.BillingResponseCode.ERROR))

        assertEquals(main.getString(R.string.purchase_success), purchaseResult(main, BillingClient.BillingResponseCode.OK))
        dialogView().findViewById<View>(R.id.btnOK).performClick()
        // After a successful purchase the OK button starts LogoActivity again and finishes Main,
        // so the app restarts with the purchase applied.
        assertEquals(LogoActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
