package com.obravik.app.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.obravik.app.R

/**
 * Hand-written view binding for the splash layout, which holds the root FrameLayout and its
 * loading spinner.
 */
class ActivityLogoBinding private constructor(val root: FrameLayout, val loadingView: ProgressBar) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityLogoBinding {
            // The cast throws ClassCastException if the root of activity_logo is not a
            // FrameLayout.
            val root = inflater.inflate(R.layout.activity_logo, null, false) as FrameLayout
            return ActivityLogoBinding(root, root.findViewById(R.id.loadingView))
        }
    }
}
