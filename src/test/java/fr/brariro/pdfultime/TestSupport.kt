package fr.brariro.pdfultime

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** A PDF whose page n (from 1) holds the text "Page n". */
fun pdf(name: String, pages: Int): File {
    PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
    val file = File(RuntimeEnvironment.getApplication().filesDir, name)
    PDDocument().use { document ->
        for (n in 1..pages) {
            val page = PDPage()
            document.addPage(page)
            PDPageContentStream(document, page).use {
                it.beginText()
                it.setFont(PDType1Font.HELVETICA, 24f)
                it.newLineAtOffset(72f, 700f)
                it.showText("Page $n")
                it.endText()
            }
        }
        document.save(file)
    }
    return file
}

/** The text of each page of a PDF, trimmed. */
fun pageTexts(file: File): List<String> = PDDocument.load(file).use { document ->
    (1..document.numberOfPages).map { n ->
        PDFTextStripper().apply { startPage = n; endPage = n }.getText(document).trim()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, while the app's worker threads go on. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

/**
 * Answers the picker that the activity started last, as the system would: no URI cancels it, one
 * comes back as the data, several as the clip data.
 */
fun answerPicker(activity: Activity, vararg uris: Uri): Intent {
    val request = shadowOf(activity).nextStartedActivityForResult
    val result = when (uris.size) {
        0 -> null
        1 -> Intent().setData(uris[0])
        else -> Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
    }
    // The picker leaves the list of plain starts too, so that both lists stay in step.
    shadowOf(activity).nextStartedActivity
    shadowOf(activity).receiveResult(request.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    idle()
    return request.intent
}

/**
 * Waits for the save picker, recreates the screen under it, as the system may, and answers the
 * recreated screen with the destination.
 */
fun answerPickerAfterRecreation(screen: ActivityController<out Activity>, destination: Uri) {
    waitFor { shadowOf(screen.get()).peekNextStartedActivityForResult() != null }
    val request = shadowOf(screen.get()).nextStartedActivityForResult.intent
    screen.recreate()
    shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, Intent().setData(destination))
    idle()
}

/** Starts the activity that the given one asked for, with its intent. */
@Suppress("UNCHECKED_CAST")
fun startNext(activity: Activity): Activity {
    val intent = shadowOf(activity).nextStartedActivity
    // Robolectric lists a plain start among the starts for a result too; it leaves both lists.
    shadowOf(activity).nextStartedActivityForResult
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
}

fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

fun View.findText(text: String): TextView? =
    allViews().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

/** Clicks the view showing the text, or the nearest of its parents that takes clicks. */
fun Activity.click(text: String) {
    var view: View = window.decorView.findText(text) ?: error("No view shows \"$text\"")
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    idle()
}

/** The view whose content description is the given text. */
fun Activity.described(text: String): View =
    ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

/** Touches the view along the points, given as x, y pairs, from a press at the first to a lift at the last. */
fun View.touch(vararg points: Float) {
    for (i in points.indices step 2) {
        val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 2 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
        dispatchTouchEvent(MotionEvent.obtain(0, i.toLong(), action, points[i], points[i + 1], 0))
    }
    idle()
}
