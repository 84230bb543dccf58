/*
 * Home screen of the app, built entirely in code, and the router that sends each chosen PDF to the
 * screen for the chosen tool. Each button launches the system document picker with its own request
 * code, and onActivityResult uses that code to open the reader, the page deletion screen, the
 * extraction screen, or the reader in signature or text mode. Merging runs in two picker steps.
 * The picked files go to PdfOperations.merge, the merged file is kept in pendingMergedPdf, and a
 * create-document picker asks where to save it. That pending file survives recreation through the
 * saved instance state, and is deleted in onDestroy only when the activity is finishing.
 */
package fr.brariro.pdfultime

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Request codes, one per picker. They are all distinct, so onActivityResult can tell which
     * flow a returning result belongs to; saveMergedPdf is used only for the second,
     * save-destination step of a merge.
     */
    private val openPdf = 41
    private val mergePdfs = 42
    private val deletePages = 43
    private val signaturePdf = 44
    private val annotatePdf = 45
    private val saveMergedPdf = 46
    private val extractPages = 47
    /**
     * Theme name read when the activity was created; onResume compares it with the current one to
     * detect a change made elsewhere, such as in SettingsActivity.
     */
    private var displayedTheme: String? = null
    /**
     * Temporary merged file waiting for the user to pick a save location; it is set by the merge
     * success callback and cleared by savePendingPdf.
     */
    private var pendingMergedPdf: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any view is built, so everything created
        // afterwards sees the applied theme.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        displayedTheme = ThemeManager.current(this)
        // Restores the merged file path saved in onSaveInstanceState; when the key is absent or
        // null, let is skipped and the field stays null.
        pendingMergedPdf = savedInstanceState?.getString("pending_merged_pdf")?.let(::File)
        buildHome()
        // Handles a PDF shared or opened from another app: the home screen is built first, then
        // the reader is opened on top only when the intent's type is exactly application/pdf, so
        // any other type just shows the home screen.
        intent?.data?.let { source ->
            if (intent?.type == "application/pdf") {
                openReader(source)
            }
        }
    }
    override fun onResume() {
        super.onResume()
        val current = ThemeManager.current(this)
        // Recreating rebuilds the whole screen through onCreate, which reapplies the theme and
        // resets displayedTheme, so this fires once per change; for example, returning from
        // settings after switching themes triggers one recreate.
        if (displayedTheme != null && displayedTheme != current) recreate()
    }

    private fun buildHome() {
        val page = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(28), dp(22), dp(20))
        setBackgroundColor(ThemeManager.background(context))
        }

        setContentView(
            ScrollView(this).apply {
                // Stretches the page to at least the screen height, which lets the weighted Space
                // below push the footer to the bottom on tall screens.
                isFillViewport = true
                addView(page)
                // The bottom system bar inset becomes the scroll view's bottom padding; the insets
                // are returned unconsumed so other listeners still receive them.
                ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    // Keep the footer clear of the system navigation bar.
                    view.setPadding(0, 0, 0, bars.bottom)
                    // Returning the same insets leaves them unconsumed for child views.
                    insets
                }
            }
        )

        page.addView(
            TextView(this).apply {
                text = "PDF Ultime"
                textSize = 30f
                setTextColor(ThemeManager.text(context))
                setTypeface(typeface, Typeface.BOLD)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )

        page.addView(
            TextView(this).apply {
                text = "Version 1.7.0"
                textSize = 14f
                setTextColor(ThemeManager.text(context))
                alpha = 0.65f
                setPadding(0, dp(2), 0, 0)
            }
        )


        page.addView(
            TextView(this).apply {
                text = "Vos documents. Votre téléphone. Votre liberté."
                textSize = 16f
                setTextColor(ThemeManager.text(context))
                alpha = 0.72f
                setPadding(0, dp(4), 0, dp(12))
            }
        )

        // The two main actions get large primary-coloured cards; the other tools sit below as
        // buttons inside one card.
        page.addView(action("Ouvrir un PDF", "Lire, parcourir et zoomer") { choosePdf() })
        page.addView(action("Fusionner des PDF", "Réunir plusieurs documents en un seul") { chooseMany() })

        page.addView(
            MaterialCardView(this).apply {
                radius = 28f
                setCardBackgroundColor(ThemeManager.surface(context))
                setContentPadding(20, 18, 20, 18)
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        text = "Outils PDF"
                        textSize = 20f
                        setTextColor(ThemeManager.text(context))
                        setTypeface(typeface, Typeface.BOLD)
                    })
                    addView(TextView(context).apply {
                        text = "Des outils simples pour agir sur vos fichiers."
                        setTextColor(ThemeManager.text(context))
                        alpha = 0.7f
                        setPadding(0, 4, 0, 14)
                    })
                    addView(toolButton("Supprimer des pages") { choosePdfForDeletion() })
                    addView(toolButton("Extraire des pages") { choosePdfForExtraction() })
                    addView(toolButton("Signer un document") { choosePdfForSignature() })
                    addView(toolButton("Remplir et annoter") { choosePdfForAnnotation() })
                    addView(toolButton("Paramètres") { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) })
                    addView(toolButton("À propos") { startActivity(Intent(this@MainActivity, AboutActivity::class.java)) })
                })
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
        )

        // Height 0 with weight 1 makes this Space take whatever vertical room is left over, so the
        // footer sits at the bottom when content is short and follows the card directly when it
        // scrolls.
        page.addView(Space(this), LinearLayout.LayoutParams(1, 0, 1f))

        // Centred footer with the studio logo and a privacy note.
        page.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(0, dp(8), 0, dp(6))
                addView(
                    ImageView(this@MainActivity).apply {
                        setImageResource(R.drawable.zen_projects_footer)
                        alpha = 0.90f
                        contentDescription = "Example Studio"
                    },
                    LinearLayout.LayoutParams(dp(46), dp(46))
                )
                addView(
                    TextView(this@MainActivity).apply {
                        text = "Les fichiers restent sur votre appareil."
                        gravity = Gravity.CENTER
                        setTextColor(ThemeManager.text(context))
                        alpha = 0.65f
                        setPadding(0, dp(4), 0, 0)
                    }
                )
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(120) }
        )
    }

    /**
     * Builds a clickable card with a bold title and a faded subtitle; it sets its own LinearLayout
     * params with a bottom margin, so callers can add it without passing params.
     */
    private fun action(title: String, subtitle: String, open: () -> Unit): View = MaterialCardView(this).apply {
        radius = dp(24).toFloat()
        setCardBackgroundColor(ThemeManager.primary(context))
        setContentPadding(dp(20), dp(16), dp(20), dp(16))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = title
                textSize = 20f
                setTextColor(ThemeManager.primaryText(context))
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(context).apply {
                text = subtitle
                textSize = 14f
                setTextColor(ThemeManager.primaryText(context))
                alpha = 0.88f
                setPadding(0, dp(3), 0, 0)
            })
        })
        setOnClickListener { open() }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) }
    }
    /**
     * Primary-coloured rounded button whose click runs the given action; isAllCaps is turned off
     * so labels keep the casing they are written with.
     */
    private fun toolButton(text: String, open: () -> Unit): MaterialButton = MaterialButton(this).apply {
        this.text = text
        setTextColor(ThemeManager.primaryText(context))
        backgroundTintList = ColorStateList.valueOf(ThemeManager.primary(context))
        cornerRadius = dp(24)
        setOnClickListener { open() }
        isAllCaps = false
    }
    /**
     * All single-file pickers build the same openable-PDF intent and differ only in the request
     * code that decides where the result goes.
     */
    private fun choosePdf() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        type = "application/pdf"
        addCategory(Intent.CATEGORY_OPENABLE)
    }, openPdf)
    /**
     * Allows several files, which the picker may return in clipData instead of data.data.
     */
    private fun chooseMany() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        addCategory(Intent.CATEGORY_OPENABLE)
    }, mergePdfs)
    private fun choosePdfForDeletion() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        type = "application/pdf"
        addCategory(Intent.CATEGORY_OPENABLE)
    }, deletePages)
    private fun choosePdfForExtraction() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        type = "application/pdf"
        addCategory(Intent.CATEGORY_OPENABLE)
    }, extractPages)
    private fun choosePdfForSignature() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        type = "application/pdf"
        addCategory(Intent.CATEGORY_OPENABLE)
    }, signaturePdf)
    private fun choosePdfForAnnotation() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        type = "application/pdf"
        addCategory(Intent.CATEGORY_OPENABLE)
    }, annotatePdf)
    private fun openReader(source: Uri) {
        startActivity(Intent(this, PdfReaderActivity::class.java).setData(source))
    }
    /**
     * The save step is handled before the RESULT_OK check. A cancelled or empty save then still
     * reaches savePendingPdf with a null destination, so the pending reference is cleared.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == saveMergedPdf) {
            savePendingPdf(
                pendingMergedPdf,
                if (resultCode == RESULT_OK) data?.data else null,
                "PDF fusionné enregistré"
            )
            return
        }
        // For every other request, a cancelled picker or a missing intent ends here silently.
        if (resultCode != RESULT_OK || data == null) return
        if (requestCode == openPdf) {
            data.data?.let { openReader(it) }
        }
        if (requestCode == deletePages) {
            data.data?.let {
                startActivity(Intent(this, DeletePagesActivity::class.java).setData(it))
            }
        }
        if (requestCode == extractPages) {
            data.data?.let {
                startActivity(Intent(this, ExtractPagesActivity::class.java).setData(it))
            }
        }
        if (requestCode == signaturePdf) {
            data.data?.let {
                // Same reader activity; the boolean extra selects its signature mode instead of
                // plain reading.
                startActivity(Intent(this, PdfReaderActivity::class.java).setData(it).putExtra("signature_mode", true))
            }
        }
        if (requestCode == annotatePdf) {
            data.data?.let {
                // Reader again, with the text_mode extra selecting filling and annotation.
                startActivity(Intent(this, PdfReaderActivity::class.java).setData(it).putExtra("text_mode", true))
            }
        }
        // Collects the picked URIs: data.data first, if present, then every clipData item in
        // order. For example, picking three files usually yields three clip items and a list of
        // size 3, while a single pick yields only data.data, size 1, which is rejected below.
        if (requestCode == mergePdfs) {
            val uris = mutableListOf<Uri>()
            data.data?.let(uris::add)
            data.clipData?.let { items ->
                for (i in 0 until items.itemCount) {
                    uris += items.getItemAt(i).uri
                }
            }
            if (uris.size < 2) {
                Toast.makeText(this, "Choisissez au moins deux PDF à fusionner", Toast.LENGTH_LONG).show()
                return
            }
            Toast.makeText(this, "Fusion des PDF en cours…", Toast.LENGTH_SHORT).show()
            // The first lambda runs with the merged File on success and the second on failure;
            // only success leads on to the save picker.
            PdfOperations.merge(
                this,
                uris,
                { merged ->
                    pendingMergedPdf = merged
                    // Asks the user for a destination with a suggested file name; its result comes
                    // back under saveMergedPdf and is handled at the top of onActivityResult.
                    startActivityForResult(
                        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            type = "application/pdf"
                            addCategory(Intent.CATEGORY_OPENABLE)
                            putExtra(Intent.EXTRA_TITLE, "PDF_Ultime_fusion.pdf")
                        },
                        saveMergedPdf
                    )
                },
                {
                    Toast.makeText(
                        this,
                        "La fusion a échoué. Vérifiez que les fichiers sont bien des PDF lisibles.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            )
        }
    }

    /**
     * Saves the temporary file where the user chose and deletes it; the pending reference is cleared
     * on every path.
     */
    private fun savePendingPdf(source: File?, destination: Uri?, successMessage: String) {
        // savePdf receives a null source when no merge is pending and a null destination when the
        // save was cancelled.
        savePdf(source, destination, successMessage)
        pendingMergedPdf = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the path, null included, lets a recreated activity take over the same temporary
        // file and still receive the save picker's result.
        outState.putString("pending_merged_pdf", pendingMergedPdf?.path)
    }

    override fun onDestroy() {
        // Removes a merged file still waiting for a save destination when the activity is finished;
        // a recreated activity takes it over from the saved state and gets the picker's result.
        if (isFinishing) pendingMergedPdf?.delete()
        super.onDestroy()
    }
}
