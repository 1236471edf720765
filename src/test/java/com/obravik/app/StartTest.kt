/*
 * Runs the app's start flow under Robolectric. launch() starts the launcher activity, advances the
 * main looper ten seconds so the splash's timers fire, then starts whatever activity the splash
 * asked for. The test expects IntroActivity on the first launch. After Start is pressed it expects
 * the INTRO flag set in tinyDB and MainActivity opened. A second launch should then go directly to
 * MainActivity.
 */
package com.obravik.app

import android.app.Activity
import android.content.Intent
import android.view.View
import com.obravik.CoreApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Opens the screen an intent names, as Android would, and prints it
fun open(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(type, intent).setup().get()
    println("Screen: ${type.simpleName}")
    return activity
}

// The launch from the launcher: the splash runs its timers, then the screen it opens
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val logo = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    // This is Robolectric virtual time. If the splash has started nothing by then,
    // nextStartedActivity is null and the call to open fails.
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
    return open(shadowOf(logo).nextStartedActivity)
}

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstLaunchShowsIntroThenMainAndNextLaunchGoesStraightToMain() {
        val intro = launch()
        assertTrue(intro is IntroActivity)

        intro.findViewById<View>(R.id.btnStart).performClick()
        assertTrue(CoreApplication.getInstance().tinyDB.getBoolean("INTRO"))
        assertTrue(open(shadowOf(intro).nextStartedActivity) is MainActivity)

        assertEquals(MainActivity::class.java, launch().javaClass)
    }
}
