package fr.brariro.pdfultime

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeletePagesActivityTest {
    @Test
    fun markedPagesAreLeftOutOfTheSavedCopy() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val source = pdf("cinq.pdf", 5)
        val original = source.readBytes()
        home.click("Supprimer des pages")
        answerPicker(home, Uri.fromFile(source))
        val screen = startNext(home)
        screen.click("Page 2")
        screen.click("Page 4")
        screen.click("Supprimer 2 pages")
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val saved = File(RuntimeEnvironment.getApplication().filesDir, "sans_pages.pdf")
        answerPicker(screen, Uri.fromFile(saved))
        assertEquals(listOf("Page 1", "Page 3", "Page 5"), pageTexts(saved))
        assertTrue(original.contentEquals(source.readBytes()))
    }

    @Test
    fun theCopyIsSavedAfterTheScreenIsRecreatedUnderTheSavePicker() {
        val controller = Robolectric.buildActivity(
            DeletePagesActivity::class.java, Intent().setData(Uri.fromFile(pdf("trois.pdf", 3)))
        ).setup()
        idle()
        controller.get().click("Page 1")
        controller.get().click("Supprimer la page 1")
        val saved = File(RuntimeEnvironment.getApplication().filesDir, "sans_page.pdf")
        answerPickerAfterRecreation(controller, Uri.fromFile(saved))
        assertEquals(listOf("Page 2", "Page 3"), pageTexts(saved))
    }
}
