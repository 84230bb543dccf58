package fr.brariro.pdfultime

import android.app.Activity
import android.content.Context
import android.graphics.Color

/**
 * Keeps the theme chosen in SettingsActivity in the app's preferences, sets it on each screen
 * before super.onCreate, and gives the screens that build their views in code its palette.
 */
object ThemeManager {
    const val DEFAULT = "default"
    const val CYANOGEN = "cyanogen"
    const val DARK = "dark"
    private const val PREFERENCES = "pdf_ultime"
    private const val THEME = "theme"

    fun current(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(THEME, DEFAULT) ?: DEFAULT

    fun select(context: Context, theme: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(THEME, theme).apply()
    }

    fun apply(activity: Activity) = activity.setTheme(
        when (current(activity)) {
            CYANOGEN -> R.style.Theme_PDFUltime_Cyanogen
            DARK -> R.style.Theme_PDFUltime_Dark
            else -> R.style.Theme_PDFUltime
        }
    )

    fun isDark(context: Context) = current(context) == DARK

    // Each palette keeps the text readable on its background and surface, and white on primary.
    fun background(context: Context) = when (current(context)) {
        CYANOGEN -> 0xFFE0F7FA.toInt()
        DARK -> 0xFF121212.toInt()
        else -> context.getColor(R.color.blue_100)
    }

    fun text(context: Context) = when (current(context)) {
        CYANOGEN -> 0xFF00363A.toInt()
        DARK -> 0xFFECECF1.toInt()
        else -> context.getColor(R.color.ink)
    }

    fun surface(context: Context) = when (current(context)) {
        DARK -> 0xFF24262C.toInt()
        else -> context.getColor(R.color.surface)
    }

    fun primary(context: Context) = when (current(context)) {
        CYANOGEN -> 0xFF00838F.toInt()
        DARK -> context.getColor(R.color.purple_700)
        else -> context.getColor(R.color.purple_500)
    }

    @Suppress("UNUSED_PARAMETER")
    fun primaryText(context: Context) = Color.WHITE
}
