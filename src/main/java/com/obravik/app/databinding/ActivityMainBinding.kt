/*
 * Hand-written view binding for the main screen. inflate builds activity_main once with no parent
 * and looks up each child by id. It hands all of them to a private constructor, so the rest of the
 * code gets typed, non-null view references.
 */
package com.obravik.app.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.obravik.app.R

class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val fab: FloatingActionButton,
    val swipeLayout: SwipeRefreshLayout,
    val swShowNotification: SwitchCompat,
    val cvNotification: CardView,
    val bannerAdViewContainer: RelativeLayout,
    val batteryProgress: CircularProgressBar,
    val tvName: TextView,
    val tvMAC: TextView,
    val tvType: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With a null parent the root is not attached and its layout params from XML are not
            // applied to any parent; the caller must set the returned root as content itself.
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            // Every parameter is non-null, so an id missing from the layout makes this call throw
            // NullPointerException instead of giving a null field; a root of another type fails
            // the cast above.
            return ActivityMainBinding(
                root, root.findViewById(R.id.fab), root.findViewById(R.id.swipeLayout),
                root.findViewById(R.id.swShowNotification), root.findViewById(R.id.cvNotification),
                root.findViewById(R.id.bannerAdViewContainer), root.findViewById(R.id.batteryProgress),
                root.findViewById(R.id.tvName), root.findViewById(R.id.tvMAC), root.findViewById(R.id.tvType)
            )
        }
    }
}
