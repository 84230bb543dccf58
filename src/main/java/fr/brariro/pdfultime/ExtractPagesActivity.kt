/*
 * Opens the PDF named by the launching intent's data URI with a PdfRenderer, builds a scrollable
 * grid of page cards in code, and lets the user toggle pages into a sorted selection before
 * extracting them. A background thread renders one thumbnail per page through the shared renderer,
 * and onDestroy closes that renderer. Both sides take rendererLock and check rendererClosed so
 * neither uses a closed renderer. Extraction opens a storage picker, then passes the selected
 * zero-based indices to PdfOperations, either as one file or as a folder of files. The busy flag
 * locks selection and buttons from the picker result until the matching callback fires.
 */
package fr.brariro.pdfultime

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.io.IOException
import java.util.TreeSet
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class ExtractPagesActivity : ComponentActivity() {

    private lateinit var sourceUri: Uri
    private lateinit var descriptor: ParcelFileDescriptor
    private lateinit var renderer: PdfRenderer
    /**
     * Volatile because the thumbnail loop reads it without holding the lock, while onDestroy sets
     * it on the main thread.
     */
    @Volatile private var rendererClosed = false
    /**
     * The two request codes tell onActivityResult which picker answered: a single output document
     * or a destination folder.
     */
    private val saveSingleFileRequest = 81
    private val chooseFolderRequest = 82
    // Guards the renderer, which is shared with the thumbnail thread and closed in onDestroy
    private val rendererLock = Any()

    private var pageCount = 0
    /**
     * Holds zero-based page indices, sorted ascending, so first() and last() give the lowest and
     * highest page and toList() follows document order.
     */
    private val selectedPages = TreeSet<Int>()
    /**
     * True while an extraction runs; togglePage, toggleSelectAll and chooseExtractionMode do
     * nothing while it is set.
     */
    private var busy = false
    private var baseName = "document"
    /**
     * Pixel width of the thumbnail bitmaps, computed in buildScreen; it must be set before
     * renderThumbnailsInBackground reads it.
     */
    private var thumbnailWidth = 0

    /**
     * These three lists are appended by pageCell in page order, so list index equals the
     * zero-based page number used by refreshPage and the thumbnail thread.
     */
    private val pageCards = mutableListOf<MaterialCardView>()
    private val pageLabels = mutableListOf<TextView>()
    private val thumbnails = mutableListOf<ImageView>()
    private lateinit var selectAllButton: MaterialButton
    private lateinit var extractButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        val uri = intent.data
        if (uri == null) { finish(); return }
        sourceUri = uri

        try {
            // The descriptor is opened read-only. A null result becomes an IOException, so every
            // failure reaches the same catch, which shows a toast and closes the screen.
            val pfd = contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("PDF illisible")
            descriptor = pfd
            renderer = PdfRenderer(pfd)
        } catch (e: Exception) {
            Toast.makeText(this, "Impossible d’ouvrir ce PDF", Toast.LENGTH_LONG).show()
            finish(); return
        }
        pageCount = renderer.pageCount
        baseName = readBaseName(sourceUri)
        // Restored indices are filtered to the current page range, so an index outside 0 until
        // pageCount is dropped.
        if (savedInstanceState != null) {
            savedInstanceState.getIntArray(STATE_SELECTED_PAGES)?.forEach { page ->
                if (page in 0 until pageCount) selectedPages.add(page)
            }
        }

        buildScreen()
        renderThumbnailsInBackground()
    }

    private fun buildScreen() {
        val root = screen("Extraire des pages")

        root.addView(TextView(this).apply {
            // Adds the plural "s" only when there is more than one page.
            text = "Document de $pageCount page${if (pageCount > 1) "s" else ""}. " +
                "Touchez les pages à extraire. L’original ne sera pas modifié."
            setTextColor(ThemeManager.text(context))
            alpha = 0.80f
            setPadding(dp(20), 0, dp(20), dp(8))
        })

        selectAllButton = MaterialButton(
            this,
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            isAllCaps = false
            setOnClickListener { toggleSelectAll() }
        }
        root.addView(selectAllButton, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            setMargins(dp(16), 0, dp(16), dp(8))
        })

        // Column count is at least 3. For example, a 411dp screen gives (411-32)/130 = 2, which is
        // raised to 3, and an 800dp screen gives 768/130 = 5.
        val columns = maxOf(3, (resources.configuration.screenWidthDp - 32) / 130)
        val measuredCellWidth = (resources.displayMetrics.widthPixels - dp(32)) / columns
        // Subtracts 8dp for the two 4dp side margins from cellLayoutParams and keeps each cell at
        // least 60dp wide.
        val cellWidth = (measuredCellWidth - dp(8)).coerceAtLeast(dp(60))
        val thumbnailHeight = (cellWidth * 1.35f).roundToInt()
        // Large documents decode thumbnails at 160px instead of 300px to limit bitmap memory. A
        // 280px cell gives a width of 280 for 100 pages and 160 for 200 pages.
        val decodeWidth = if (pageCount > 150) 160 else 300
        thumbnailWidth = minOf(cellWidth, decodeWidth).coerceAtLeast(60)

        var row: LinearLayout? = null
        val pages = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, dp(12), dp(12))
        }
        for (page in 0 until pageCount) {
            // Starts a new row every `columns` pages, so page 0 always creates the first row
            // before row!! is used.
            if (page % columns == 0) {
                row = LinearLayout(this).also { pages.addView(it,
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
                }
            }
            row!!.addView(pageCell(page, thumbnailHeight), cellLayoutParams())
        }
        // Pad the last row with empty cells so its pages keep the same width
        val remainder = pageCount % columns
        // With 7 pages and 3 columns the remainder is 1, so two Space cells are added. When
        // pageCount is 0 the remainder is 0, so row!! is never reached.
        if (remainder != 0) repeat(columns - remainder) { row!!.addView(Space(this), cellLayoutParams()) }
        // Height 0 with weight 1 lets the scroll area take all the space between the header and
        // the extract button.
        root.addView(ScrollView(this).apply { addView(pages) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        extractButton = MaterialButton(this).apply {
            isAllCaps = false
            setOnClickListener { chooseExtractionMode() }
        }
        root.addView(extractButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            setMargins(dp(16), dp(8), dp(16), dp(8))
        })

        setContentView(root)
        // Runs after the cards exist, so a restored selection is drawn before any tap.
        repeat(pageCount) { refreshPage(it) }
        refreshButtons()
    }

    private fun cellLayoutParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { setMargins(dp(4), 0, dp(4), 0) }

    private fun pageCell(page: Int, thumbnailHeight: Int): MaterialCardView {
        val card = MaterialCardView(this).apply {
            radius = dp(14).toFloat()
            setContentPadding(dp(6), dp(6), dp(6), dp(6))
            // Each card captures its own page index, which togglePage uses directly.
            setOnClickListener { togglePage(page) }
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // This background stays visible as a placeholder until the thumbnail thread delivers
            // the bitmap.
            setBackgroundColor(if (ThemeManager.isDark(context)) 0xFF2C2F35.toInt() else 0xFFE4E4EA.toInt())
            contentDescription = "Aperçu de la page ${page + 1}"
        }
        content.addView(image, LinearLayout.LayoutParams(MATCH_PARENT, thumbnailHeight))
        val label = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 14f
            setPadding(0, dp(6), 0, dp(2))
        }
        content.addView(label, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        card.addView(content)
        pageCards.add(card); thumbnails.add(image); pageLabels.add(label)
        return card
    }

    private fun togglePage(page: Int) {
        if (busy) return
        // add returns false when the page is already selected, and the page is then removed, so
        // each tap flips its state.
        if (!selectedPages.add(page)) selectedPages.remove(page)
        refreshPage(page)
        refreshButtons()
    }

    private fun toggleSelectAll() {
        if (busy) return
        // Clears the selection only when every page is selected; any partial selection is
        // completed instead.
        if (selectedPages.size == pageCount) selectedPages.clear()
        else repeat(pageCount) { selectedPages.add(it) }
        repeat(pageCount) { refreshPage(it) }
        refreshButtons()
    }

    private fun refreshPage(page: Int) {
        val isSelected = page in selectedPages
        pageCards[page].setCardBackgroundColor(
            if (isSelected) ThemeManager.primary(this) else ThemeManager.surface(this)
        )
        pageLabels[page].text = if (isSelected) "✓ Page ${page + 1}" else "Page ${page + 1}"
        pageLabels[page].setTextColor(
            if (isSelected) ThemeManager.primaryText(this) else ThemeManager.text(this)
        )
    }

    private fun refreshButtons() {
        val count = selectedPages.size
        // The pageCount > 0 test keeps an empty document from showing "deselect all", since 0 == 0
        // would otherwise match.
        selectAllButton.text = if (pageCount > 0 && count == pageCount) "Tout désélectionner" else "Tout sélectionner"
        selectAllButton.isEnabled = !busy && pageCount > 0
        extractButton.text = when {
            busy -> "Extraction en cours…"
            count == 0 -> "Sélectionnez au moins une page"
            // Shows the page as a one-based number, matching the labels on the cards.
            count == 1 -> "Extraire la page ${selectedPages.first() + 1}"
            else -> "Extraire $count pages"
        }
        extractButton.isEnabled = !busy && count > 0
    }

    private fun setBusy(value: Boolean) {
        busy = value
        // refreshButtons uses the buttons that buildScreen creates, so it is skipped if they do
        // not exist yet.
        if (::extractButton.isInitialized) refreshButtons()
    }

    private fun chooseExtractionMode() {
        val count = selectedPages.size
        if (busy || count == 0) return
        // A single selected page skips the dialog and goes straight to the single-file picker.
        if (count == 1) { askSingleFileDestination(); return }
        AlertDialog.Builder(this)
            .setTitle("Extraire $count pages")
            .setItems(arrayOf(
                "Dans un seul PDF ($count pages)",
                "Un PDF par page ($count fichiers)"
            )) { _, which -> if (which == 0) askSingleFileDestination() else askFolderDestination() }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun askSingleFileDestination() {
        launchPicker(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            type = "application/pdf"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_TITLE, singleFileName())
        }, saveSingleFileRequest)
    }

    private fun askFolderDestination() {
        toast("Choisissez ou créez le dossier qui recevra les ${selectedPages.size} fichiers")
        launchPicker(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), chooseFolderRequest)
    }

    private fun launchPicker(intent: Intent, requestCode: Int) {
        // Without an app that handles the picker intent, a toast is shown and nothing else
        // changes.
        try { startActivityForResult(intent, requestCode) }
        catch (_: ActivityNotFoundException) {
            toast("Aucune application ne permet de choisir un emplacement sur cet appareil")
        }
    }

    /**
     * Requires a non-empty selection because first() throws on an empty set; both callers run only
     * with at least one page. Zero-based {2,3,4} gives 3 to 5 with 5-3+1 = 3 pages, so the name is
     * base_pages_3-5.pdf. {0,4} gives 5-1+1 = 5, which is not 2, so the name is base_extrait.pdf.
     */
    private fun singleFileName(): String {
        val first = selectedPages.first() + 1
        val last = selectedPages.last() + 1
        return when {
            selectedPages.size == 1 -> "${baseName}_page_$first.pdf"
            last - first + 1 == selectedPages.size -> "${baseName}_pages_$first-$last.pdf"
            else -> "${baseName}_extrait.pdf"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores results for other request codes, as well as cancelled pickers.
        if ((requestCode != saveSingleFileRequest && requestCode != chooseFolderRequest) ||
            resultCode != Activity.RESULT_OK) return
        val destination = data?.data ?: return
        // The callbacks capture this snapshot, so their messages and counts refer to the pages
        // actually sent.
        val pages = selectedPages.toList()
        if (pages.isEmpty()) return

        // Set before the call starts, so selection stays locked until done or failed clears it.
        setBusy(true)
        toast("Extraction en cours…")
        if (requestCode == saveSingleFileRequest) {
            PdfOperations.extractPagesToFile(
                context = this,
                uri = sourceUri,
                pages = pages,
                destination = destination,
                done = {
                    setBusy(false)
                    toast(
                        if (pages.size == 1) "Page ${pages[0] + 1} extraite et enregistrée"
                        else "${pages.size} pages extraites dans un PDF"
                    )
                },
                failed = {
                    setBusy(false)
                    toast("L’extraction a échoué")
                }
            )
        } else {
            PdfOperations.extractPagesToFolder(
                context = this,
                uri = sourceUri,
                pages = pages,
                folder = destination,
                baseName = baseName,
                done = { count ->
                    setBusy(false)
                    toast("$count PDF enregistrés dans le dossier choisi")
                },
                failed = { count ->
                    setBusy(false)
                    toast(
                        if (count == 0) "L’extraction a échoué"
                        else "Extraction interrompue : $count fichier(s) enregistré(s) sur ${pages.size}"
                    )
                }
            )
        }
    }

    /**
     * Uses the application context so a toast raised from a late callback does not depend on this
     * activity.
     */
    private fun toast(message: String) { Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show() }

    private fun renderThumbnailsInBackground() {
        // Copied into a local before the thread starts, so the thread reads a fixed value.
        val width = thumbnailWidth
        thread(name = "PdfUltime-miniatures") {
            var page = 0
            // Checks the flag before each page, so the loop stops soon after onDestroy.
            while (page < pageCount && !rendererClosed) {
                try {
                    val bitmap = renderThumbnail(page, width)
                    if (bitmap != null) {
                        // The loop variable keeps changing, so the posted lambda captures an
                        // immutable copy.
                        val currentPage = page
                        runOnUiThread {
                            // The posted update may run after destruction; the check avoids
                            // touching views of a destroyed activity.
                            if (!isDestroyed) thumbnails[currentPage].setImageBitmap(bitmap)
                        }
                    }
                } catch (_: OutOfMemoryError) { return@thread }
                page++
            }
        }
    }

    /**
     * Holding rendererLock means onDestroy cannot close the renderer mid-render, and only one page
     * is open at a time, as PdfRenderer requires. The flag is checked again inside the lock
     * because it may have been set while waiting.
     */
    private fun renderThumbnail(pageIndex: Int, targetWidth: Int): Bitmap? = synchronized(rendererLock) {
        if (rendererClosed) return@synchronized null
        var pdfPage: PdfRenderer.Page? = null
        try {
            pdfPage = renderer.openPage(pageIndex)
            val bitmap = Bitmap.createBitmap(
                targetWidth,
                (targetWidth.toFloat() * pdfPage.height / pdfPage.width.coerceAtLeast(1)).roundToInt()
                    .coerceIn(1, targetWidth * 4),
                Bitmap.Config.ARGB_8888
            )
            // Filled white first, so pages without a painted background do not render as
            // transparent.
            bitmap.eraseColor(Color.WHITE)
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        } catch (_: Exception) { null }
        finally { pdfPage?.close() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores zero-based indices; onCreate filters them against the page count when restoring.
        outState.putIntArray(STATE_SELECTED_PAGES, selectedPages.toIntArray())
    }

    override fun onDestroy() {
        // Waits for any render in progress. Setting the flag inside the lock means no later render
        // starts.
        synchronized(rendererLock) {
            rendererClosed = true
            // Either field may be uninitialized if onCreate finished early, so each close is
            // guarded and its exceptions are ignored.
            try { if (::renderer.isInitialized) renderer.close() } catch (_: Exception) {}
            try { if (::descriptor.isInitialized) descriptor.close() } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    private companion object {
        const val STATE_SELECTED_PAGES = "selected_pages"
    }
}
