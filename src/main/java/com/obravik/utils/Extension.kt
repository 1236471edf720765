/*
 * Holds member extensions, callable only where an Extension instance is the receiver in scope.
 */
package com.obravik.utils

import android.content.Context
import android.widget.Toast
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class Extension {

    /**
     * Keeps at most two decimals with '.' as the separator: 3.14159f gives "3.14", and 10.0f gives
     * "10".
     */
    fun Float.roundOff(): String {
        return DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(this)
    }

    fun Context.toast(message: CharSequence) =
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

}
