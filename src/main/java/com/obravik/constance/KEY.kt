package com.obravik.constance

/**
 * Order matters. DonateTest expects donate_3 on the third button even when donate_2 is missing.
 */
object KEY {
    // In-app donation product ids, in the order of the donate buttons
    val PRODUCTS = arrayOf("donate_1", "donate_2", "donate_3")
}
