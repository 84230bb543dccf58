/*
 * Shows the PDF, page under page, and zooms the pages in and out. In signature mode a pad takes a
 * signature drawn with a finger, in text mode a field takes a text; a tap on a page then hands that
 * page's PDF coordinates to PdfOperations, and PdfScreen saves the result where the user chooses.
 */
package fr.brariro.pdfultime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.roundToInt

class PdfReaderActivity : PdfScreen() {
    private val pageViews = mutableListOf<ImageView>()
    /** Displayed page width as a share of the screen width, kept between 0.5 and 4. */
    private var zoom = 1f
    private var signaturePad: SignaturePad? = null
    private var textField: EditText? = null

    override fun buildScreen() {
        val signing = intent.getBooleanExtra("signature_mode", false)
        val annotating = intent.getBooleanExtra("text_mode", false)

        val root = screen(when {
            signing -> "Signer un document"
            annotating -> "Remplir et annoter"
            else -> readBaseName(sourceUri)
        })
        (root.getChildAt(0) as LinearLayout).apply {
            addView(zoomButton("−", 1 / 1.25f), LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(zoomButton("+", 1.25f), LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        val count = pages.sizes.size
        root.addView(TextView(this).apply {
            text = "Document de $count page${if (count > 1) "s" else ""}." + when {
                signing -> " Signez dans le cadre, puis touchez la page à l’endroit de la signature."
                annotating -> " Saisissez un texte, puis touchez la page à l’endroit où l’écrire."
                else -> ""
            }
            setTextColor(ThemeManager.text(context))
            alpha = 0.80f
            setPadding(dp(20), 0, dp(20), dp(8))
        })

        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, dp(12), dp(12))
        }
        repeat(count) { index ->
            list.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                setBackgroundColor(Color.WHITE)
                contentDescription = "Page ${index + 1}"
                // A move turns into a scroll of the parents, which cancels the touch; only a tap
                // ends in ACTION_UP here.
                setOnTouchListener { view, event ->
                    if (event.action == MotionEvent.ACTION_UP) tap(index, view, event.x, event.y)
                    true
                }
            }.also(pageViews::add))
        }
        root.addView(ScrollView(this).apply { addView(HorizontalScrollView(context).apply { addView(list) }) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        if (signing) {
            signaturePad = SignaturePad(this)
            root.addView(signaturePad, LinearLayout.LayoutParams(MATCH_PARENT, dp(140)).apply { setMargins(dp(16), dp(8), dp(16), 0) })
            root.addView(Button(this).apply {
                text = "Effacer la signature"
                isAllCaps = false
                setOnClickListener { signaturePad?.clear() }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(16), 0, dp(16), dp(8)) })
        }
        if (annotating) {
            textField = EditText(this).apply {
                hint = "Votre texte"
                setTextColor(ThemeManager.text(context))
                setHintTextColor(ThemeManager.text(context) and 0x99FFFFFF.toInt())
            }
            root.addView(textField, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) })
        }
        setContentView(root)
        applyZoom()
        pages.render(this, resources.displayMetrics.widthPixels) { index, bitmap -> pageViews[index].setImageBitmap(bitmap) }
    }

    private fun zoomButton(label: String, factor: Float) = Button(this).apply {
        text = label
        textSize = 22f
        contentDescription = if (factor > 1) "Zoom avant" else "Zoom arrière"
        setOnClickListener {
            zoom = (zoom * factor).coerceIn(0.5f, 4f)
            applyZoom()
        }
    }

    /** Sizes every page to the zoomed width, keeping its proportions. */
    private fun applyZoom() {
        val width = ((resources.displayMetrics.widthPixels - dp(24)) * zoom).roundToInt()
        pageViews.forEachIndexed { index, view ->
            val (pageWidth, pageHeight) = pages.sizes[index]
            view.layoutParams = LinearLayout.LayoutParams(width, width * pageHeight / pageWidth.coerceAtLeast(1))
                .apply { bottomMargin = dp(8) }
        }
    }

    /**
     * Turns the tapped point into PDF coordinates, in points with the origin at the bottom left,
     * and signs or writes there.
     */
    private fun tap(index: Int, view: View, x: Float, y: Float) {
        if (busy || view.width == 0 || view.height == 0) return
        val (pageWidth, pageHeight) = pages.sizes[index]
        val pdfX = x / view.width * pageWidth
        val pdfY = pageHeight - y / view.height * pageHeight
        signaturePad?.let { pad ->
            val signature = pad.signature() ?: return toast("Dessinez d’abord votre signature")
            startOperation("signe", "La signature a échoué") { done, failed ->
                PdfOperations.applySignature(this, sourceUri, index, pdfX, pdfY, signature, done, failed)
            }
        }
        textField?.let { field ->
            val text = field.text.toString()
            if (text.isBlank()) return toast("Saisissez d’abord un texte")
            startOperation("annote", "L’annotation a échoué") { done, failed ->
                PdfOperations.addText(this, sourceUri, index, pdfX, pdfY, text, done, failed)
            }
        }
    }

    /** A pad on which the user draws a signature with a finger. */
    private class SignaturePad(context: Context) : View(context) {
        private val path = Path()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 3 * context.resources.displayMetrics.density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        init { setBackgroundColor(Color.WHITE) }

        override fun onDraw(canvas: Canvas) = canvas.drawPath(path, paint)

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> path.lineTo(event.x, event.y)
                else -> return true
            }
            invalidate()
            return true
        }

        fun clear() {
            path.reset()
            invalidate()
        }

        /** The strokes on a transparent pad-sized bitmap, or null while nothing is drawn. */
        fun signature(): Bitmap? {
            if (path.isEmpty || width == 0 || height == 0) return null
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { Canvas(it).drawPath(path, paint) }
        }
    }
}
