/*
 * Gives a view pressed feedback by fading it to 0.3 alpha over 50 ms on touch down, and back on
 * release or cancel.
 */
package com.obravik.utils

import android.view.MotionEvent
import android.view.View

object TouchEffect {
    fun attach(view: View) {
        view.setOnTouchListener(AlphaOnTouchListener(view))
    }

    fun attach(view: View, onClickListener: View.OnClickListener?) {
        view.setOnTouchListener(AlphaOnTouchListener(view))
        view.setOnClickListener(onClickListener)
    }

    private class AlphaOnTouchListener(v: View) : View.OnTouchListener {
        val FULL_ALPHA: Float = 1.0f
        val PRESSED_ALPHA: Float = 0.3f
        val FIXED_DURATION: Int = 50
        /**
         * Captured once, when attach runs, so any later change to the view's alpha is undone by
         * the next release.
         */
        var originalAlpha: Float=1f;

        init {
            originalAlpha =  v.alpha
        }


        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.animate().setDuration(FIXED_DURATION.toLong()).alpha(PRESSED_ALPHA)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().setDuration(FIXED_DURATION.toLong()).alpha(originalAlpha)
            }
            // Returning false leaves the event unconsumed, so the view's click handling still
            // runs.
            return false
        }
    }
}
