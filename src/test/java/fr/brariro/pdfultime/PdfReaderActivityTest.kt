/*
 * Opens the reader through the home screen's buttons and checks page display, zoom, the closing on
 * a file that is not a PDF, and the stamping of a signature or typed text where a page is tapped.
 * open() picks the source file and starts the activity that home asks for; tapMiddleAndSave() taps
 * a page and answers the save picker with the file saved, which the tests then read back with
 * PDFBox. A tap before anything is drawn or typed must only show a toast.
 */
package fr.brariro.pdfultime

import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfReaderActivityTest {
    /**
     * Each test gets a fresh home screen, since JUnit makes a new instance per test.
     */
    private val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val saved = File(RuntimeEnvironment.getApplication().filesDir, "saved.pdf")

    /**
     * Clicks the button, answers the file picker with the source, then starts the reader that home
     * requested.
     */
    private fun open(button: String, source: File): Activity {
        home.click(button)
        answerPicker(home, Uri.fromFile(source))
        return startNext(home)
    }

    /** Taps the middle of the page and saves the result once the save picker opens. */
    private fun tapMiddleAndSave(reader: Activity, page: Int) {
        val view = reader.described("Page $page")
        // The same point is given twice so that touch() sends a press and then a lift; a single
        // pair would send only the press.
        view.touch(view.width / 2f, view.height / 2f, view.width / 2f, view.height / 2f)
        // The stamped document is written off the main thread before the save picker is requested.
        waitFor { shadowOf(reader).peekNextStartedActivityForResult() != null }
        answerPicker(reader, Uri.fromFile(saved))
    }

    @Test
    fun showsEveryPageAndZooms() {
        val reader = open("Ouvrir un PDF", pdf("trois.pdf", 3))
        val pages = (1..3).map { reader.described("Page $it") as ImageView }
        // Pages are rendered asynchronously, so the test waits until each one has a drawable.
        waitFor { pages.all { it.drawable != null } }
        val width = pages[0].layoutParams.width
        reader.click("+")
        assertTrue(pages.all { it.layoutParams.width > width })
        // Tapping "−" twice makes the width end below the starting one rather than back at it.
        reader.click("−")
        reader.click("−")
        assertTrue(pages.all { it.layoutParams.width < width })
    }

    @Test
    fun aFileThatIsNotAPdfClosesTheReader() {
        val text = File(RuntimeEnvironment.getApplication().filesDir, "note.pdf").apply { writeText("pas un PDF") }
        val reader = open("Ouvrir un PDF", text)
        // The reader must finish itself and show the error toast.
        assertTrue(reader.isFinishing)
        assertEquals("Impossible d’ouvrir ce PDF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signatureIsStampedOnTheTappedPageOnly() {
        val source = pdf("contrat.pdf", 3)
        // The source bytes are kept to prove the signing writes only to the saved copy.
        val original = source.readBytes()
        val reader = open("Signer un document", source)
        val clear = reader.window.decorView.findText("Effacer la signature")!!
        // The signature pad is taken as the view placed just before the "Effacer la signature"
        // button in its parent.
        val pad = (clear.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(clear) - 1) }
        // A stroke pressed at (20, 20), moved through (60, 50) and lifted at (120, 30).
        pad.touch(20f, 20f, 60f, 50f, 120f, 30f)
        tapMiddleAndSave(reader, 2)
        PDDocument.load(saved).use { document ->
            val images = document.pages.map { page -> page.resources.xObjectNames.count { page.resources.isImageXObject(it) } }
            // Counts the image XObjects of each page; only page 2, the one tapped, may hold one.
            assertEquals(listOf(0, 1, 0), images)
        }
        assertTrue(original.contentEquals(source.readBytes()))
    }

    @Test
    fun textIsWrittenWhereThePageIsTapped() {
        val reader = open("Remplir et annoter", pdf("formulaire.pdf", 2))
        // The reader must show exactly one text field, or single() throws.
        reader.window.decorView.allViews().filterIsInstance<EditText>().single().setText("Bonjour")
        tapMiddleAndSave(reader, 1)
        val written = mutableListOf<TextPosition>()
        PDDocument.load(saved).use { document ->
            object : PDFTextStripper() {
                override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
                    // Only the first glyph of "Bonjour" is kept, giving where the text begins.
                    if (text == "Bonjour") written += textPositions[0]
                }
            }.apply { startPage = 1; endPage = 1 }.getText(document)
        }
        // The middle of a 612 x 792 pt page, the baseline measured from the top.
        assertEquals(306f, written.single().xDirAdj, 1f)
        // Both coordinates allow 1 pt of difference.
        assertEquals(396f, written.single().yDirAdj, 1f)
    }

    @Test
    fun aTapBeforeSigningOrTypingAsksForIt() {
        val signing = open("Signer un document", pdf("a.pdf", 1))
        signing.described("Page 1").touch(10f, 10f, 10f, 10f)
        assertEquals("Dessinez d’abord votre signature", ShadowToast.getTextOfLatestToast())
        // The second reader is opened from the same home screen.
        val annotating = open("Remplir et annoter", pdf("b.pdf", 1))
        annotating.described("Page 1").touch(10f, 10f, 10f, 10f)
        assertEquals("Saisissez d’abord un texte", ShadowToast.getTextOfLatestToast())
        // Gives any worker time to request a save picker before checking that neither reader did.
        Thread.sleep(200)
        idle()
        assertNull(shadowOf(signing).peekNextStartedActivityForResult())
        assertNull(shadowOf(annotating).peekNextStartedActivityForResult())
    }
}
