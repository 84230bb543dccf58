/*
 * The base of the screens that work on the PDF named by the launching intent's data URI
 * (PdfReaderActivity, DeletePagesActivity): it opens the PDF with PdfPages, a file that can't be
 * opened closing the screen with a message, and saves what PdfOperations made where the user
 * chooses, the temporary file being deleted on every path. The source is never changed.
 */
package fr.brariro.pdfultime

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.File

abstract class PdfScreen : ComponentActivity() {
    private val saveRequest = 91
    protected lateinit var sourceUri: Uri
    protected lateinit var pages: PdfPages
    /** The result of PdfOperations waiting for the save picker. */
    private var pendingPdf: File? = null
    /** True from the start of an operation until its result is saved or it has failed. */
    protected var busy = false
        private set(value) {
            field = value
            onBusyChanged()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        pendingPdf = savedInstanceState?.getString("pending_pdf")?.let(::File)
        sourceUri = intent.data ?: run { finish(); return }
        pages = try { PdfPages(this, sourceUri) } catch (_: Exception) {
            toast("Impossible d’ouvrir ce PDF")
            finish(); return
        }
        buildScreen()
    }

    /** Builds the views, once the PDF is open. */
    protected abstract fun buildScreen()

    /** Shows that an operation has started or ended. */
    protected open fun onBusyChanged() {}

    /**
     * Starts an operation of PdfOperations with its done and failed callbacks; the save picker then
     * offers its result under the source's name with the suffix.
     */
    protected fun startOperation(suffix: String, failure: String, operation: (done: (File) -> Unit, failed: () -> Unit) -> Unit) {
        busy = true
        operation({ result ->
            pendingPdf = result
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                type = "application/pdf"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_TITLE, "${readBaseName(sourceUri)}_$suffix.pdf")
            }, saveRequest)
        }, {
            busy = false
            toast(failure)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != saveRequest) return
        // A cancelled picker comes with no destination, and the temporary file is deleted then too.
        savePdf(pendingPdf, if (resultCode == RESULT_OK) data?.data else null, "PDF enregistré")
        pendingPdf = null
        busy = false
    }

    protected fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pending_pdf", pendingPdf?.path)
    }

    override fun onDestroy() {
        // A recreated screen takes the pending file over from the saved state.
        if (isFinishing) pendingPdf?.delete()
        if (::pages.isInitialized) pages.close()
        super.onDestroy()
    }
}
