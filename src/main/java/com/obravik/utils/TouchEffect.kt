package com.obravik.utils

import android.view.MotionEvent
import android.view.View

object TouchEffect {
    fun attach(view: View) {
        view.setOnTouchListener(ASetOnTouchListener(view))
    }

    fun attach(view: View, onClickListener: View.OnClickListener?) {
        view.setOnTouchListener(ASetOnTouchListener(view))
        view.setOnClickListener(onClickListener)
    }

    private class ASetOnTouchListener(v: View) : View.OnTouchListener {
        val ZERO_ALPHA: Float = 1.0f
        val HALF_ALPHA: Float = 0.3f
        val FIXED_DURATION: Int = 50
        var alphaOrginally: Float=1f;

        init {
            alphaOrginally =  v.alpha
        }


        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.animate().setDuration(FIXED_DURATION.toLong()).alpha(HALF_ALPHA)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().setDuration(FIXED_DURATION.toLong()).alpha(alphaOrginally)
            }
            return false
        }
    }
}
