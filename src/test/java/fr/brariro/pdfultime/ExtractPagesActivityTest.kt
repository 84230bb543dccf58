package fr.brariro.pdfultime

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.FolderDocumentsProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExtractPagesActivityTest {
    private val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun open(source: File): Activity {
        home.click("Extraire des pages")
        answerPicker(home, Uri.fromFile(source))
        return startNext(home)
    }

    /** Taps the extract button, then the given choice of the dialog when there is one. */
    private fun extract(screen: Activity, button: String, choice: Int? = null) {
        screen.click(button)
        if (choice != null) (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice, 0)
        idle()
    }

    @Test
    fun selectedPagesAreSavedInOnePdfOrOnePdfPerPage() {
        val screen = open(pdf("rapport.pdf", 12))
        screen.click("Page 1")
        screen.click("Page 3")

        extract(screen, "Extraire 2 pages", 0)
        val single = File(RuntimeEnvironment.getApplication().filesDir, "extrait.pdf")
        answerPicker(screen, Uri.fromFile(single))
        waitFor { ShadowToast.getTextOfLatestToast() == "2 pages extraites dans un PDF" }
        assertEquals(listOf("Page 1", "Page 3"), pageTexts(single))

        extract(screen, "Extraire 2 pages", 1)
        val folder = File(RuntimeEnvironment.getApplication().filesDir, "dossier").apply { mkdirs() }
        answerPicker(screen, FolderDocumentsProvider.serve(folder))
        waitFor { ShadowToast.getTextOfLatestToast() == "2 PDF enregistrés dans le dossier choisi" }
        assertEquals(listOf("rapport_page_01.pdf", "rapport_page_03.pdf"), folder.list()!!.sorted())
        assertEquals(listOf("Page 3"), pageTexts(File(folder, "rapport_page_03.pdf")))
    }

    @Test
    fun theFileNameFollowsTheSelectionAndTheCleanedSourceName() {
        val screen = open(pdf(" Rapport:final.PDF", 5))
        val titles = mutableListOf<String?>()
        for ((page, button, choice) in listOf(
            Triple("Page 2", "Extraire la page 2", null),
            Triple("Page 3", "Extraire 2 pages", 0),
            Triple("Page 5", "Extraire 3 pages", 0)
        )) {
            screen.click(page)
            extract(screen, button, choice)
            titles += answerPicker(screen).getStringExtra(Intent.EXTRA_TITLE)
        }
        assertEquals(listOf("Rapport_final_page_2.pdf", "Rapport_final_pages_2-3.pdf", "Rapport_final_extrait.pdf"), titles)
    }
}
