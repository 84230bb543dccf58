package fr.brariro.pdfultime

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity

/** The app's icon, name and version, what it does, and where the files stay. */
class AboutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        val root = screen("À propos")
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.pdf_ultime_icon)
                contentDescription = getString(R.string.app_name)
            }, LinearLayout.LayoutParams(dp(96), dp(96)))
            listOf(
                getString(R.string.app_name),
                "Version ${packageManager.getPackageInfo(packageName, 0).versionName}",
                "Ouvrez, fusionnez, signez et annotez vos PDF, supprimez ou extrayez leurs pages.",
                "Les fichiers restent sur votre appareil."
            ).forEachIndexed { line, words ->
                addView(TextView(context).apply {
                    text = words
                    gravity = Gravity.CENTER
                    textSize = if (line == 0) 26f else 16f
                    if (line == 0) setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ThemeManager.text(context))
                    setPadding(0, dp(12), 0, 0)
                })
            }
        })
        setContentView(root)
    }
}
