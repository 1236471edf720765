package com.obravik.app

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * Blocking progress dialog: only a spinner, and the user can't dismiss it.
 */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
