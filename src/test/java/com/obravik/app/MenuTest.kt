/*
 * Robolectric tests for the main menu and back handling: About with version and rating, Guide, the
 * Pro link, theme choice, the rating prompt on back and exit on a second back press. Remote Config
 * defaults turn the Pro item and the rating prompt on or off. tinyDB's click_rate flag records
 * whether the rating question was answered.
 */
package com.obravik.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.utils.ThemeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val app get() = CoreApplication.getInstance()

    @Before
    fun bluetoothOn() = bluetooth(true)

    /**
     * Returns and removes the next activity start recorded for Main, or null if there is none.
     */
    private fun started(main: MainActivity) = shadowOf(main).nextStartedActivity

    @Test
    fun aboutShowsNameAndVersionAndRates() {
        val main = openMain()
        shadowOf(main).clickMenuItem(R.id.action_about)
        val about = open(started(main))
        assertTrue(about is AboutActivity)
        // The text is the app name, a space and the version name.
        assertEquals("Bluetooth Battery 1.0", about.findViewById<TextView>(R.id.tvVersion).text)

        about.findViewById<TextView>(R.id.btnRate).performClick()
        // The rate button logs its event without closing the About screen.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "RATE {Where=About}" })
        assertFalse(about.isFinishing)
    }

    @Test
    fun guideShowsHowTo() {
        val main = openMain()
        shadowOf(main).clickMenuItem(R.id.action_guide)
        val guide = open(started(main))
        assertTrue(guide is GuideActivity)
        assertTrue(guide.findViewById<TextView>(R.id.tvGuide).text.contains("Bluetooth settings"))
    }

    @Test
    fun proShowsOnlyWithALinkAndOpensItsPlayPage() {
        // Without a MENU_PRO value the Pro item is hidden.
        assertFalse(menuItemVisible(openMain(), R.id.action_pro))

        // The MENU_PRO value is the package id whose Play page the item opens.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("MENU_PRO" to "com.obravik.pro"))
        val main = openMain()
        assertTrue(menuItemVisible(main, R.id.action_pro))
        shadowOf(main).clickMenuItem(R.id.action_pro)
        assertEquals(Uri.parse("market://details?id=com.obravik.pro"), started(main).data)

        // Without a Play Store the web page opens
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obravik.pro"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // With activity checking on, a start that nothing resolves throws; the market intent has
        // no handler, so the web address registered above is used instead.
        shadowOf(app).checkActivities(true)
        shadowOf(main).clickMenuItem(R.id.action_pro)
        assertEquals(web.data, started(main).data)
    }

    @Test
    fun themeDialogChecksTheSavedThemeAndAppliesTheChoiceAgainAtStart() {
        val main = openMain()
        shadowOf(main).clickMenuItem(R.id.action_theme)
        val themes = dialogView().findViewById<RadioGroup>(R.id.rbgTheme)
        // The saved theme is checked when the dialog opens; the default theme here is rbDefault.
        assertEquals(R.id.rbDefault, themes.checkedRadioButtonId)

        // Checking an option applies it at once: the dialog closes, night mode becomes YES and the
        // dark theme is saved.
        themes.check(R.id.rbDark)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(ThemeHelper.THEME.DARK_MODE, ThemeHelper.getCurrentTheme())

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Running onCreate again restores the saved dark mode after it was changed to NO.
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    private fun back(main: MainActivity) = main.onBackPressedDispatcher.onBackPressed()

    private fun rateDialog(main: MainActivity): AlertDialog {
        back(main)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.do_you_like), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        return dialog
    }

    @Test
    fun backAsksForARatingOnceAndEitherAnswerExits() {
        val rated = openMain()
        // The negative button opens the app's own Play page, finishes Main and saves click_rate as
        // true.
        rateDialog(rated).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Uri.parse("market://details?id=com.obravik.app"), started(rated).data)
        assertTrue(rated.isFinishing)
        assertTrue(app.tinyDB.getBoolean("click_rate"))

        // Clearing click_rate lets the next Main ask again.
        app.tinyDB.putBoolean("click_rate", false)
        val exited = openMain()
        // The positive button finishes Main without starting anything, yet still saves click_rate
        // as true.
        rateDialog(exited).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(null, started(exited))
        assertTrue(exited.isFinishing)
        assertTrue(app.tinyDB.getBoolean("click_rate"))
    }

    /**
     * The first back press only shows a toast; the second finishes the activity.
     */
    private fun pressTwiceToExit(main: MainActivity) {
        back(main)
        assertEquals(main.getString(R.string.msg_press_one_again), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        back(main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun backWithoutARatingToAskExitsOnASecondPress() {
        // Once click_rate is true, back no longer asks for a rating.
        app.tinyDB.putBoolean("click_rate", true)
        pressTwiceToExit(openMain())

        app.tinyDB.putBoolean("click_rate", false)
        // A RATE default of false also skips the question even when click_rate is false.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("RATE" to false))
        pressTwiceToExit(openMain())
    }
}
