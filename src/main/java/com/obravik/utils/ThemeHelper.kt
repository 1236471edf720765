/*
 * Switches the app between light, dark and system-following night modes, and remembers the choice
 * in TinyDB under THEME_MODE. applyTheme writes the mode name as a string and sets AppCompat's
 * default night mode. getCurrentTheme reads that string back, so the names written here and the
 * strings matched there must stay identical.
 */
package com.obravik.utils

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.obravik.CoreApplication

object ThemeHelper {

    private const val THEME_MODE = "THEME_MODE"

    enum class THEME {
        LIGHT_MODE, DARK_MODE, DEFAULT_MODE
    }

    fun applyTheme(theme: THEME) {
        when (theme) {
            THEME.LIGHT_MODE -> {
                CoreApplication.getInstance().tinyDB.putString(THEME_MODE, "LIGHT_MODE")
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            THEME.DARK_MODE -> {
                CoreApplication.getInstance().tinyDB.putString(THEME_MODE, "DARK_MODE")
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            THEME.DEFAULT_MODE -> {
                CoreApplication.getInstance().tinyDB.putString(THEME_MODE, "DEFAULT_MODE")

                // Up to API 28 (P), the default mode uses battery-saver-driven night mode; later
                // versions follow the system setting.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
            }
            else -> {
                CoreApplication.getInstance().tinyDB.putString(THEME_MODE, "LIGHT_MODE")
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    fun getCurrentTheme(): THEME {
        // A missing key reads as "" from TinyDB, so a first launch or an unknown value yields
        // DEFAULT_MODE.
        return when (CoreApplication.getInstance().tinyDB.getString(THEME_MODE)) {
            "LIGHT_MODE" -> THEME.LIGHT_MODE
            "DARK_MODE" -> THEME.DARK_MODE
            "DEFAULT_MODE" -> THEME.DEFAULT_MODE
            else -> THEME.DEFAULT_MODE
        }
    }

}
