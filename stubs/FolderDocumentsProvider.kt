/*
 * Stand-in for the system's storage provider that answers the folder picker
 * (ACTION_OPEN_DOCUMENT_TREE): a DocumentsProvider over one directory, whose document ids are file
 * names and whose root id is "root". Tests and the launcher only.
 */
package stubs

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

class FolderDocumentsProvider : DocumentsProvider() {
    lateinit var directory: File

    override fun onCreate() = true

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        check(File(directory, displayName).createNewFile()) { "$displayName exists" }
        return displayName
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val file = File(directory, documentId)
        if (documentId == ROOT || !file.exists()) throw FileNotFoundException(documentId)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun deleteDocument(documentId: String) {
        if (!File(directory, documentId).delete()) throw FileNotFoundException(documentId)
    }

    /** Every file of the directory lies in the root, which the folder picker hands on as a tree. */
    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        parentDocumentId == ROOT && File(directory, documentId).exists()

    override fun queryRoots(projection: Array<out String>?): Cursor = throw UnsupportedOperationException()

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = throw UnsupportedOperationException()

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "stubs.documents"
        const val ROOT = "root"

        /** Registers a provider over the directory and gives the tree URI that the picker answers with. */
        fun serve(directory: File) = Robolectric.buildContentProvider(FolderDocumentsProvider::class.java)
            .create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = "android.permission.MANAGE_DOCUMENTS"
                writePermission = "android.permission.MANAGE_DOCUMENTS"
            }).get().let {
                it.directory = directory
                DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
            }
    }
}
