package fr.brariro.pdfultime

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.google.android.material.button.MaterialButton

/**
 * Lets the user choose the theme. The choice is kept by ThemeManager and this screen is rebuilt in
 * it at once; the home screen rebuilds itself in onResume.
 */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        val root = screen("Paramètres")
        root.addView(TextView(this).apply {
            text = "Thème de l’application"
            textSize = 16f
            setTextColor(ThemeManager.text(context))
            setPadding(dp(20), dp(8), dp(20), dp(8))
        })
        val current = ThemeManager.current(this)
        listOf(
            ThemeManager.DEFAULT to "Classique",
            ThemeManager.CYANOGEN to "Cyanogen",
            ThemeManager.DARK to "Sombre"
        ).forEach { (theme, label) ->
            val active = theme == current
            root.addView(MaterialButton(this).apply {
                text = if (active) "✓ $label" else label
                isAllCaps = false
                // The active theme is filled with the primary colour, the others with the surface.
                setTextColor(if (active) ThemeManager.primaryText(context) else ThemeManager.text(context))
                backgroundTintList = ColorStateList.valueOf(
                    if (active) ThemeManager.primary(context) else ThemeManager.surface(context)
                )
                setOnClickListener {
                    ThemeManager.select(this@SettingsActivity, theme)
                    recreate()
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(16), dp(4), dp(16), dp(4)) })
        }
        setContentView(root)
    }
}
