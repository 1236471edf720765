/*
 * Robolectric tests for shared helpers: the yes/no bottom dialog, tinyDB list and double storage,
 * clipboard copying, and the TouchEffect press fade. The UI tests host their views in the activity
 * from openMain() and find each dialog through dialogView().
 */
package com.obravik.utils

import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.obravik.CoreApplication
import com.obravik.app.R
import com.obravik.app.dialogView
import com.obravik.app.openMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * This is a getter, so the instance is looked up on each use rather than once when the test
     * class is built.
     */
    private val app get() = CoreApplication.getInstance()

    @Test
    fun yesNoDialogRunsTheCallbackOfTheButtonPressed() {
        val main = openMain()
        val answers = ArrayList<String>()
        Alert.showYesNoBottomDialog(main, "Sure?", { answers.add("yes") }, { answers.add("no") })
        dialogView().findViewById<View>(R.id.btnOK).performClick()
        // A second dialog is opened so that each button is pressed once. The expected list shows
        // that OK ran only the yes callback and Cancel only the no callback.
        Alert.showYesNoBottomDialog(main, "Sure?", { answers.add("yes") }, { answers.add("no") })
        dialogView().findViewById<View>(R.id.btnCancel).performClick()
        assertEquals(listOf("yes", "no"), answers)
    }

    @Test
    fun tinyDbListsRoundTripAndABadDoubleReadsZero() {
        val db = app.tinyDB
        db.putList("names", arrayListOf("a", "b c", ""))
        db.putListInt("ints", arrayListOf(3, -1, 20), app)
        db.putListBoolean("flags", arrayListOf(true, false, true))
        assertEquals(listOf("a", "b c", ""), db.getList("names"))
        assertEquals(listOf(3, -1, 20), db.getListInt("ints", app))
        assertEquals(listOf(true, false, true), db.getListBoolean("flags"))

        db.putDouble("price", 2.5)
        assertEquals(2.5, db.getDouble("price"), 0.0)
        // The same key now holds text that is not a number, and getDouble is expected to fall back
        // to 0.0 rather than throw.
        db.putString("price", "not a number")
        assertEquals(0.0, db.getDouble("price"), 0.0)
    }

    @Test
    fun copyTextReachesTheClipboard() {
        app.copyText("00:11:22:33:44:01")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("00:11:22:33:44:01", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun touchEffectFadesOnPressAndRestoresOnRelease() {
        val view = openMain().findViewById<View>(R.id.fab)
        view.alpha = 0.8f
        TouchEffect.attach(view)
        fun touch(action: Int): Float {
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0f, 0f, 0))
            // Lets 200 ms of looper time pass so any alpha animation has finished before the value
            // is read.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            return view.alpha
        }
        // Starting from 0.8, a press should read 0.3 and a release should bring back the 0.8 that
        // was set before attach.
        assertEquals(0.3f, touch(MotionEvent.ACTION_DOWN))
        assertEquals(0.8f, touch(MotionEvent.ACTION_UP))
    }
}
