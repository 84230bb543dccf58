/*
 * The start, doing the host's part under Robolectric: launches MainActivity as the device would and
 * pictures its screen in target/screens/home.png. Given -Dpdf=PATH, it launches MainActivity the
 * way another app opens a PDF (ACTION_VIEW, type application/pdf, the file's URI), starts the
 * activity that MainActivity asks for, and pictures it in target/screens/next.png.
 * Run: mvn test -Dtest=Launcher [-Dpdf=PATH]
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import fr.brariro.pdfultime.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h960dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        val launch = System.getProperty("pdf").orEmpty().let { path ->
            if (path.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(path).absoluteFile), "application/pdf")
        }
        val home = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        picture(home, "home")
        val next = shadowOf(home).nextStartedActivity ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<Activity>
        picture(Robolectric.buildActivity(type, next).setup().get(), "next")
    }

    /** Draws the activity's window once the app's worker threads are done, and saves it as a PNG. */
    private fun picture(activity: Activity, name: String) {
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        } while (Thread.getAllStackTraces().keys.any { it.name.startsWith("PdfUltime") })
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile.apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName}: $file")
    }
}
