/*
 * What the screens share: the themed root with its back button and title header, the base name of
 * a picked document, and the saving of a temporary PDF where the user chose.
 */
package fr.brariro.pdfultime

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt

/**
 * Converts dp to pixels with rounding; at density 2.625, dp(8) is 21 px and dp(22) is 57.75,
 * rounded to 58 px.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

/**
 * A vertical root in the theme's background, padded by the system bar insets, whose first child is
 * the header: the back button, then the title.
 */
fun Activity.screen(title: String): LinearLayout {
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(ThemeManager.background(context))
    }
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Pads only the top and bottom by the system bar insets, keeping the header and the
        // buttons at the bottom out from under the bars.
        view.setPadding(0, systemBars.top, 0, systemBars.bottom)
        insets
    }

    root.addView(LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(8), dp(4), dp(12), dp(4))
        addView(Button(context).apply {
            text = "‹"
            textSize = 28f
            contentDescription = "Retour"
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(dp(56), dp(56)))
        addView(TextView(context).apply {
            text = title
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ThemeManager.text(context))
            setPadding(dp(8), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    })
    return root
}

/**
 * Takes the provider's display name, falling back to the URI's last path segment and then
 * "document". It then strips a case-insensitive ".pdf", turns characters reserved in file
 * names into underscores, trims, and keeps at most 80 characters. For example,
 * "Rapport:final.PDF" becomes "Rapport_final".
 */
fun Context.readBaseName(uri: Uri): String {
    val displayName = (try {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    } catch (_: Exception) { null }) ?: uri.lastPathSegment ?: "document"
    val nameWithoutExtension =
        if (displayName.endsWith(".pdf", ignoreCase = true)) displayName.dropLast(4) else displayName
    return nameWithoutExtension
        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .trim()
        .take(80)
        .ifEmpty { "document" }
}

/**
 * Copies the temporary file to the chosen destination; on every path that has a source, the
 * file is deleted.
 */
fun Context.savePdf(source: File?, destination: Uri?, successMessage: String) {
    // With no pending file there is nothing to save or delete.
    source ?: return
    // A null destination means the user cancelled or the picker failed; the temporary file is
    // discarded.
    if (destination == null) {
        source.delete()
        return
    }

    try {
        // openOutputStream can return null; error() then throws, and the catch below shows the
        // failure message instead of the success one.
        contentResolver.openOutputStream(destination)?.use { output ->
            FileInputStream(source).use { input -> input.copyTo(output) }
        } ?: error("Impossible d’enregistrer le PDF")
        Toast.makeText(this, successMessage, Toast.LENGTH_LONG).show()
    } catch (_: Exception) {
        Toast.makeText(this, "Impossible d’enregistrer le PDF", Toast.LENGTH_LONG).show()
    } finally {
        // Runs after success and failure alike, so no temporary file is left behind once a
        // save has been attempted.
        source.delete()
    }
}
