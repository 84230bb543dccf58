package fr.brariro.pdfultime

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * A PDF opened read-only with PdfRenderer. Its pages are rendered one at a time on a background
 * thread; close() waits for a render in progress, and no render starts after it.
 */
class PdfPages(context: Context, uri: Uri) {
    private val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("PDF illisible")
    private val renderer = try { PdfRenderer(descriptor) } catch (e: Exception) { descriptor.close(); throw e }
    /** Width and height of each page, in points. */
    val sizes = List(renderer.pageCount) { index -> renderer.openPage(index).use { it.width to it.height } }
    @Volatile private var closed = false

    /**
     * Renders every page at the given pixel width and hands it to show on the main thread, unless
     * the activity is gone by then.
     */
    fun render(activity: Activity, width: Int, show: (Int, Bitmap) -> Unit) = thread(name = "PdfUltime-pages") {
        for (index in sizes.indices) {
            val bitmap = try { synchronized(this) { if (closed) null else draw(index, width) } }
            catch (_: OutOfMemoryError) { null } ?: return@thread
            activity.runOnUiThread { if (!activity.isDestroyed) show(index, bitmap) }
        }
    }

    private fun draw(index: Int, width: Int): Bitmap = renderer.openPage(index).use { page ->
        val height = (width.toFloat() * page.height / page.width.coerceAtLeast(1)).roundToInt()
        Bitmap.createBitmap(width, height.coerceIn(1, width * 4), Bitmap.Config.ARGB_8888).apply {
            // White first, so pages without a painted background do not render as transparent.
            eraseColor(Color.WHITE)
            page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        }
    }

    fun close() = synchronized(this) {
        closed = true
        try { renderer.close() } catch (_: Exception) {}
        try { descriptor.close() } catch (_: Exception) {}
    }
}
