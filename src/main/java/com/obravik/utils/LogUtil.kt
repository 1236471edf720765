/*
 * Wraps android.util.Log under one tag and prefixes each message with the calling class and
 * method. Nothing shown sets LOG_ENABLED, so as written every call logs nothing.
 */
package com.obravik.utils

import android.util.Log

object LogUtil {

    private const val TAG = "APP_LOG"
    private var LOG_ENABLED: Boolean = false

    fun d() {
        if (LOG_ENABLED) {
            Log.d(TAG, getCallerClassName())
        }
    }

    fun d(message: String) {
        if (LOG_ENABLED) {
            Log.d(TAG, getCallerClassName() + message)
        }
    }

    fun i(message: String) {
        if (LOG_ENABLED) {
            Log.i(TAG, getCallerClassName() + message)
        }
    }

    fun e(message: String) {
        if (LOG_ENABLED) {
            Log.e(TAG, getCallerClassName() + message)
        }
    }

    private fun getCallerClassName(): String {
        // Index 4 skips the stack-walk frames, this method and the public log method, so it points
        // at the right caller only when called directly from d, i or e.
        val element = Thread.currentThread().stackTrace[4]
        var callerClassName: String = element.className

        if (callerClassName.lastIndexOf(".") > 0) {
            callerClassName =
                callerClassName.substring(callerClassName.lastIndexOf(".") + 1)
        }

        // Example: "com.obravik.ui.HomeActivity$onCreate$1" is first cut to
        // "HomeActivity$onCreate$1", then to "HomeActivity", giving "HomeActivity->" plus the
        // method name and ": ".
        if (callerClassName.indexOf("$") > 0) {
            callerClassName = callerClassName.substring(0, callerClassName.indexOf("$"))
        }

        return callerClassName + "->" + element.methodName + ": "
    }
}
