/*
 * Drives MainActivity under Robolectric through its home screen, a PDF handed in by another app,
 * merging, and the settings and about screens. Each test checks the visible texts, the activity
 * started next, the latest toast or the saved file. File pickers are answered with answerPicker.
 * Merging runs off the main thread, so a test waits until the save picker is requested before
 * answering it with a destination; answering earlier would answer no request.
 */
package fr.brariro.pdfultime

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own home screen, already
     * set up. It is kept as the controller, not the activity, so tests can pause, resume or
     * recreate it.
     */
    private val home = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun homeShowsTitleActionsAndTools() {
        for (text in listOf(
            "PDF Ultime", "Version 1.7.0", "Ouvrir un PDF", "Fusionner des PDF", "Outils PDF",
            "Supprimer des pages", "Extraire des pages", "Signer un document", "Remplir et annoter",
            "Paramètres", "À propos", "Les fichiers restent sur votre appareil."
        )) assertNotNull(text, home.get().window.decorView.findText(text))
        // A plain launch carries no PDF, so the home screen must start nothing by itself.
        assertNull(shadowOf(home.get()).nextStartedActivity)
    }

    @Test
    fun pdfFromAnotherAppOpensTheReader() {
        // pdf() writes two pages, so the reader must report "Document de 2 pages.".
        val source = Uri.fromFile(pdf("autre.pdf", 2))
        val viewer = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(source, "application/pdf")
        ).setup().get()
        // startNext takes the intent that MainActivity started and builds the activity it names,
        // with that intent.
        val reader = startNext(viewer)
        assertEquals(PdfReaderActivity::class.java, reader.javaClass)
        assertNotNull(reader.window.decorView.findText("Document de 2 pages."))
    }

    @Test
    fun mergeSavesAllPagesInOrder() {
        home.get().click("Fusionner des PDF")
        answerPicker(home.get(), Uri.fromFile(pdf("a.pdf", 2)), Uri.fromFile(pdf("b.pdf", 3)))
        // The save picker is only requested once the merged document is ready.
        waitFor { shadowOf(home.get()).peekNextStartedActivityForResult() != null }
        val merged = File(RuntimeEnvironment.getApplication().filesDir, "fusion.pdf")
        answerPicker(home.get(), Uri.fromFile(merged))
        // Pages of a.pdf (1–2) come first, then those of b.pdf (1–3), in the order picked.
        assertEquals(listOf("Page 1", "Page 2", "Page 1", "Page 2", "Page 3"), pageTexts(merged))
        assertEquals("PDF fusionné enregistré", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mergeIsSavedAfterTheScreenIsRecreatedUnderTheSavePicker() {
        home.get().click("Fusionner des PDF")
        answerPicker(home.get(), Uri.fromFile(pdf("a.pdf", 1)), Uri.fromFile(pdf("b.pdf", 2)))
        val merged = File(RuntimeEnvironment.getApplication().filesDir, "fusion.pdf")
        // The destination is answered to a recreated screen, so the sources picked before
        // recreation must still be at hand there.
        answerPickerAfterRecreation(home, Uri.fromFile(merged))
        // a.pdf has one page and b.pdf has two, giving Page 1, Page 1, Page 2.
        assertEquals(listOf("Page 1", "Page 1", "Page 2"), pageTexts(merged))
    }

    @Test
    fun mergeNeedsTwoPdfsAndACancelledSaveLeavesNoTemporaryFile() {
        home.get().click("Fusionner des PDF")
        // A single URI comes back as the data, and one PDF must be refused.
        answerPicker(home.get(), Uri.fromFile(pdf("a.pdf", 1)))
        assertEquals("Choisissez au moins deux PDF à fusionner", ShadowToast.getTextOfLatestToast())
        // After the refusal no save picker may have been started.
        assertNull(shadowOf(home.get()).nextStartedActivity)

        home.get().click("Fusionner des PDF")
        answerPicker(home.get(), Uri.fromFile(pdf("a.pdf", 1)), Uri.fromFile(pdf("b.pdf", 1)))
        waitFor { shadowOf(home.get()).peekNextStartedActivityForResult() != null }
        // No URI cancels the save picker.
        answerPicker(home.get())
        // After the cancel, no .pdf may remain in the cache directory.
        assertEquals(emptyList<String>(), RuntimeEnvironment.getApplication().cacheDir.list()!!.filter { it.endsWith(".pdf") })
    }

    @Test
    fun darkThemeChosenInSettingsRebuildsTheHomeScreen() {
        home.get().click("Paramètres")
        val settings = startNext(home.get())
        settings.click("Sombre")
        assertEquals(ThemeManager.DARK, ThemeManager.current(settings))
        // Pausing and resuming stands for coming back from settings; the home screen must apply
        // the theme on resume.
        home.pause().resume()
        idle()
        // The view holding the title is taken as the page, and its background must be a
        // ColorDrawable, or the cast fails.
        val page = home.get().window.decorView.findText("PDF Ultime")!!.parent as View
        assertEquals(0xFF121212.toInt(), (page.background as ColorDrawable).color)
    }

    @Test
    fun aboutShowsNameAndVersion() {
        home.get().click("À propos")
        val about = startNext(home.get())
        assertNotNull(about.window.decorView.findText("PDF Ultime"))
        assertNotNull(about.window.decorView.findText("Version 1.7.0"))
    }
}
