/*
 * Hands a text file named like a PDF to each of PdfOperations' four operations and checks that
 * each one reports failure through its failure callback and leaves no file behind. The folder
 * destinations go through FolderDocumentsProvider, which serves a directory as a document tree.
 * The operations report asynchronously, so waitFor runs the main looper until all four failures
 * have come in.
 */
package fr.brariro.pdfultime

import android.net.Uri
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FolderDocumentsProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfOperationsTest {
    @Test
    fun aSourceThatIsNotAPdfEndsInFailedAndLeavesNoFile() {
        val context = RuntimeEnvironment.getApplication()
        val notPdf = Uri.fromFile(File(context.filesDir, "faux.pdf").apply { writeText("pas un PDF") })
        val folder = File(context.filesDir, "dossier").apply { mkdirs() }
        val tree = FolderDocumentsProvider.serve(folder)
        // The destination document is created before the call, as an empty file in the folder, so
        // the later check for an empty folder requires the failed extraction to remove it.
        val destination = DocumentsContract.createDocument(
            context.contentResolver,
            DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)),
            "application/pdf",
            "faux_extrait.pdf"
        )!!
        val failures = mutableListOf<String>()
        PdfOperations.extractPagesToFile(context, notPdf, listOf(0), destination, {}, { failures += "file" })
        // The failure callback of folder extraction takes an argument; the test expects 0 for it.
        PdfOperations.extractPagesToFolder(context, notPdf, listOf(0), tree, "faux", {}, { failures += "folder $it" })
        PdfOperations.merge(context, listOf(notPdf, notPdf), {}, { failures += "merge" })
        PdfOperations.deletePages(context, notPdf, setOf(0), {}, { failures += "delete" })
        // The callbacks can arrive in any order, which is why the result is compared as a set.
        waitFor { failures.size == 4 }
        assertEquals(setOf("file", "folder 0", "merge", "delete"), failures.toSet())
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        // No intermediate file may stay in the cache directory after a failure.
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.toList())
    }
}
