/*
 * Runs PDF edits on worker threads with PDFBox: merging, deleting pages, stamping a signature
 * bitmap or a line of text, and extracting pages to one file or to a folder. Each public method
 * first copies the Uri's content into the app cache, because the document is loaded from a File.
 * It then edits and writes the result, and closes documents and deletes temporary copies in a
 * finally block. Results go back through done or failed, posted to the main looper by the shared
 * handler, so those callbacks may touch the UI. The private helpers serve the two extraction
 * methods.
 */
package fr.brariro.pdfultime

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.multipdf.Splitter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

object PdfOperations {
    /**
     * Bound to the main looper and shared by every operation, so callbacks run on the UI thread
     * whichever worker thread finishes.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Merges the PDFs in list order into a timestamped cache file and hands that File to done. Any
     * exception deletes the partial output and posts failed, and the per-source cache copies are
     * deleted in every case.
     */
    fun merge(context: Context, uris: List<Uri>, done: (File) -> Unit, failed: () -> Unit) {
        thread {
            val temporary = ArrayList<File>()
            var output: File? = null
            try {
                PDFBoxResourceLoader.init(context)
                output = File(context.cacheDir, "PDF_Ultime_fusion_${System.currentTimeMillis()}.pdf")
                val merger = PDFMergerUtility()
                uris.forEach {
                    val copy = File.createTempFile("pdf_", ".pdf", context.cacheDir)
                    // Registered before the copy is written, so a failed read still has its temp
                    // file removed in finally.
                    temporary.add(copy)
                    // A null stream from the resolver becomes an exception through error, which
                    // ends in failed.
                    context.contentResolver.openInputStream(it)?.use { input ->
                        copy.outputStream().use(input::copyTo)
                    } ?: error("Impossible de lire le PDF")
                    merger.addSource(copy)
                }
                merger.destinationFileName = output.absolutePath
                // Must come after every addSource and after the destination is set, since it reads
                // all sources and writes that path.
                merger.mergeDocuments(null)
                // output was assigned before any step that can reach here, so the non-null
                // assertion holds.
                mainHandler.post { done(output!!) }
            } catch (_: Exception) {
                // output is still null if init threw, so nothing is deleted then.
                output?.delete()
                mainHandler.post { failed() }
            } finally {
                temporary.forEach(File::delete)
            }
        }
    }

    /**
     * Indices are zero-based, as removePage(Int) expects. An index outside the document throws and
     * ends in failed. Example: removing {1, 3} from five pages removes index 3 first, then 1.
     */
    fun deletePages(context: Context, uri: Uri, pages: Set<Int>, done: (File) -> Unit, failed: () -> Unit) {
        thread {
            var source: File? = null
            var document: PDDocument? = null
            try {
                PDFBoxResourceLoader.init(context)
                source = File.createTempFile("pdf_source_", ".pdf", context.cacheDir)
                context.contentResolver.openInputStream(uri)?.use { input ->
                    source.outputStream().use(input::copyTo)
                } ?: error("Impossible de lire le PDF")

                document = PDDocument.load(source)
                // Highest indices first so the remaining indices stay valid
                pages.sortedDescending().forEach(document::removePage)
                val output = File(context.cacheDir, "PDF_Ultime_sans_pages_${System.currentTimeMillis()}.pdf")
                document.save(output)
                mainHandler.post { done(output) }
            } catch (_: Exception) {
                mainHandler.post { failed() }
            } finally {
                document?.close()
                // Deleted only after close, since the loaded document reads from this file.
                source?.delete()
            }
        }
    }

    /**
     * Draws the bitmap at 28% of the media box width, keeping its aspect ratio, centred on (pdfX,
     * pdfY) in PDF units and clamped inside the media box.
     */
    fun applySignature(context: Context, uri: Uri, pageIndex: Int, pdfX: Float, pdfY: Float, signature: Bitmap, done: (File) -> Unit, failed: () -> Unit) {
        thread {
            var source: File? = null
            var document: PDDocument? = null
            try {
                PDFBoxResourceLoader.init(context)
                source = File.createTempFile("pdf_signature_", ".pdf", context.cacheDir)
                context.contentResolver.openInputStream(uri)?.use { input -> source.outputStream().use(input::copyTo) }
                    ?: error("Impossible de lire le PDF")
                document = PDDocument.load(source)
                val page = document.getPage(pageIndex)
                val image = LosslessFactory.createFromImage(document, signature)
                val width = page.mediaBox.width * 0.28f
                // Example: a 595-wide page gives width 166.6, and a 400x100 bitmap then gives
                // height 41.65.
                val height = width * signature.height / signature.width
                // With pdfX 10, x = 10 - 83.3 = -73.3, clamped to 0. coerceIn throws if the image
                // is larger than the page, since the range is then empty, and that ends in failed.
                val x = (pdfX - width / 2f).coerceIn(0f, page.mediaBox.width - width)
                val y = (pdfY - height / 2f).coerceIn(0f, page.mediaBox.height - height)
                // Appends after the existing content, and the last flag resets the graphics state
                // first, so earlier page transforms do not shift the placement.
                PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true).use { content ->
                    content.drawImage(image, x, y, width, height)
                }
                val output = File(context.cacheDir, "PDF_Ultime_signe_${System.currentTimeMillis()}.pdf")
                document.save(output)
                mainHandler.post { done(output) }
            } catch (_: Exception) {
                mainHandler.post { failed() }
            } finally {
                document?.close()
                source?.delete()
            }
        }
    }

    /**
     * Writes one line in Helvetica 14 whose baseline starts at (pdfX, pdfY). Characters the
     * standard font cannot encode make showText throw, which ends in failed.
     */
    fun addText(context: Context, uri: Uri, pageIndex: Int, pdfX: Float, pdfY: Float, text: String, done: (File) -> Unit, failed: () -> Unit) {
        thread {
            var source: File? = null
            var document: PDDocument? = null
            try {
                PDFBoxResourceLoader.init(context)
                source = File.createTempFile("pdf_text_", ".pdf", context.cacheDir)
                context.contentResolver.openInputStream(uri)?.use { input -> source.outputStream().use(input::copyTo) }
                    ?: error("Impossible de lire le PDF")
                document = PDDocument.load(source)
                val page = document.getPage(pageIndex)
                PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true).use { content ->
                    content.beginText()
                    content.setFont(PDType1Font.HELVETICA, 14f)
                    content.newLineAtOffset(pdfX, pdfY)
                    content.showText(text)
                    content.endText()
                }
                val output = File(context.cacheDir, "PDF_Ultime_annote_${System.currentTimeMillis()}.pdf")
                document.save(output)
                mainHandler.post { done(output) }
            } catch (_: Exception) {
                mainHandler.post { failed() }
            } finally {
                document?.close()
                source?.delete()
            }
        }
    }

    /**
     * Writes the zero-based pages, in list order, into a single PDF at destination, and repeated
     * indices repeat pages. On any exception or OutOfMemoryError the destination document is
     * deleted and failed is posted.
     */
    fun extractPagesToFile(
        context: Context,
        uri: Uri,
        pages: List<Int>,
        destination: Uri,
        done: () -> Unit,
        failed: () -> Unit
    ) {
        // The application context is captured so the worker thread does not hold on to the
        // caller's context.
        val appContext = context.applicationContext
        thread {
            var source: File? = null
            var sourceDocument: PDDocument? = null
            val extractedPages = mutableListOf<PDDocument>()
            var output: PDDocument? = null
            var success = false
            try {
                // An empty selection throws, so the destination is deleted and failed runs.
                check(pages.isNotEmpty()) { "Aucune page sélectionnée" }
                PDFBoxResourceLoader.init(appContext)
                source = copyToCache(appContext, uri, "pdf_extraction_")
                sourceDocument = PDDocument.load(source)
                pages.forEach { pageIndex ->
                    extractedPages += extractSinglePage(sourceDocument, pageIndex)
                }
                // A single extracted page is written as is and closed with the other extracted pages
                val result = if (extractedPages.size == 1) {
                    extractedPages.single()
                } else {
                    // Kept in output so finally closes the merged document. In the single-page
                    // case the result is already closed with extractedPages.
                    PDDocument().also { document ->
                        output = document
                        val merger = PDFMergerUtility()
                        extractedPages.forEach { page -> merger.appendDocument(document, page) }
                    }
                }
                writeDocument(appContext, result, destination)
                success = true
            } catch (_: Exception) {
            } catch (_: OutOfMemoryError) {
            } finally {
                output?.close()
                extractedPages.forEach(PDDocument::close)
                sourceDocument?.close()
                source?.delete()
            }
            // Runs after finally, so all documents are closed before the destination is removed.
            if (!success) deleteQuietly(appContext, destination)
            mainHandler.post { if (success) done() else failed() }
        }
    }

    /**
     * Creates one PDF per selected page inside the folder tree. created counts the files fully
     * written and goes to both callbacks, and files written before a failure are kept.
     */
    fun extractPagesToFolder(
        context: Context,
        uri: Uri,
        pages: List<Int>,
        folder: Uri,
        baseName: String,
        done: (Int) -> Unit,
        failed: (Int) -> Unit
    ) {
        val appContext = context.applicationContext
        thread {
            var source: File? = null
            var sourceDocument: PDDocument? = null
            var created = 0
            var success = false
            try {
                check(pages.isNotEmpty()) { "Aucune page sélectionnée" }
                PDFBoxResourceLoader.init(appContext)
                source = copyToCache(appContext, uri, "pdf_decoupage_")
                sourceDocument = PDDocument.load(source)
                val resolver = appContext.contentResolver
                // createDocument needs a document Uri as parent, so the tree Uri is turned into
                // the Uri of its root document.
                val parent = DocumentsContract.buildDocumentUriUsingTree(
                    folder,
                    DocumentsContract.getTreeDocumentId(folder)
                )
                // The number of digits in the page count pads the names. Example: 120 pages give
                // width 3, so index 4 becomes "_page_005.pdf".
                val width = sourceDocument.numberOfPages.toString().length
                pages.forEach { pageIndex ->
                    extractSinglePage(sourceDocument, pageIndex).use { page ->
                        val fileName = "${baseName}_page_${(pageIndex + 1).toString().padStart(width, '0')}.pdf"
                        val document = DocumentsContract.createDocument(
                            resolver,
                            parent,
                            "application/pdf",
                            fileName
                        ) ?: error("Impossible de créer $fileName")
                        // A document that was created but not written is deleted before
                        // rethrowing, so created counts only complete files.
                        try {
                            writeDocument(appContext, page, document)
                        } catch (e: Exception) {
                            deleteQuietly(appContext, document)
                            throw e
                        }
                        created++
                    }
                }
                success = true
            } catch (_: Exception) {
            } catch (_: OutOfMemoryError) {
            } finally {
                sourceDocument?.close()
                source?.delete()
            }
            mainHandler.post { if (success) done(created) else failed(created) }
        }
    }

    /**
     * Splitter numbers pages from 1, so start and end index + 1 with a split every page should
     * give one document. Any other count closes all parts and throws.
     */
    private fun extractSinglePage(source: PDDocument, index: Int): PDDocument {
        val splitter = Splitter().apply {
            setStartPage(index + 1)
            setEndPage(index + 1)
            setSplitAtPage(1)
        }
        val pages = splitter.split(source)
        return if (pages.size == 1) pages.single() else {
            pages.forEach(PDDocument::close)
            error("Impossible d’extraire la page ${index + 1}")
        }
    }

    /**
     * Deletes the partial copy before rethrowing, so the caller's source stays null and no cache
     * file is left behind.
     */
    private fun copyToCache(context: Context, uri: Uri, prefix: String): File {
        val copy = File.createTempFile(prefix, ".pdf", context.cacheDir)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                copy.outputStream().use(input::copyTo)
            } ?: error("Impossible de lire le PDF")
        } catch (e: Exception) {
            copy.delete()
            throw e
        }
        return copy
    }

    /**
     * A null output stream from the resolver becomes an exception through error.
     */
    private fun writeDocument(context: Context, document: PDDocument, destination: Uri) {
        context.contentResolver.openOutputStream(destination)?.use(document::save)
            ?: error("Impossible d’écrire le PDF")
    }

    /**
     * Errors are ignored because this runs only while cleaning up after a failure.
     */
    private fun deleteQuietly(context: Context, document: Uri) {
        try {
            DocumentsContract.deleteDocument(context.contentResolver, document)
        } catch (_: Exception) {
        }
    }
}
