/*
 * Shows app messages to the user, either as a short toast or as a bottom sheet built from a
 * layout. Each sheet builder inflates its own layout, fills in the button and message text, and
 * shows the dialog as non-cancelable. It then wires the buttons, so a sheet closes only through a
 * button, which dismisses it before running the optional callback. The two error helpers reuse the
 * single-button sheet with a message taken from resources.
 */
package com.obravik.utils

import android.app.Activity
import android.content.Context
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obravik.app.R

object Alert {

    /**
     * Needs an Activity rather than a plain Context, because the sheet is inflated through the
     * activity's layout inflater.
     */
    fun somethingWentWrong(context: Activity) {

        showBottomDialog(context, context.getString(R.string.something_went_wrong))
    }

    fun somethingWentWrongWithServer(context: Activity) {

        showBottomDialog(context, context.getString(R.string.msg_can_not_connect_to_server))
    }


    /**
     * Lets Java callers write Alert.toast(...) without going through the INSTANCE reference.
     */
    @JvmStatic
    fun toast(context: Context, message: String?) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showYesNoBottomDialog(
        activity: Activity,
        message: String? = null,
        onOk: Runnable? = null,
        onNo: Runnable? = null,
        textOK: String = "OK",
        textCancel: String = "Cancel"
    ) {

        val bottomView = activity.layoutInflater.inflate(R.layout.dialog_yes_no_message, null)
        val btnOK = bottomView.findViewById<AppCompatButton>(R.id.btnOK)
        val btnCancel = bottomView.findViewById<AppCompatButton>(R.id.btnCancel)
        val tvMsg = bottomView.findViewById<TextView>(R.id.tvMsg)

        btnOK.text = textOK
        btnCancel.text = textCancel
        tvMsg.text = message ?: ""

        val mBottomSheetDialog = BottomSheetDialog(activity, R.style.BottomMsgDialog)
        mBottomSheetDialog.setContentView(bottomView)
        // With cancelling turned off, back presses and outside taps do not close the sheet, so it
        // closes only through its buttons, and the matching callback, if given, runs after each
        // close.
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()

        btnOK.setOnClickListener {
            LogUtil.d()
            mBottomSheetDialog.dismiss()
            onOk?.run()
        }
        btnCancel.setOnClickListener {
            LogUtil.d()
            mBottomSheetDialog.dismiss()
            onNo?.run()
        }
    }

    fun showBottomDialog(
        activity: Activity,
        message: String? = null,
        onOk: Runnable? = null,
        textOK: String = "OK",
    ) {

        val bottomView = activity.layoutInflater.inflate(R.layout.dialog_message, null)
        val btnOK = bottomView.findViewById<AppCompatButton>(R.id.btnOK)
        val tvMsg = bottomView.findViewById<TextView>(R.id.tvMsg)

        btnOK.text = textOK
        tvMsg.text = message ?: ""

        val mBottomSheetDialog = BottomSheetDialog(activity, R.style.BottomMsgDialog)
        mBottomSheetDialog.setContentView(bottomView)
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()

        btnOK.setOnClickListener {
            LogUtil.d()
            mBottomSheetDialog.dismiss()
            onOk?.run()
        }
    }
}
