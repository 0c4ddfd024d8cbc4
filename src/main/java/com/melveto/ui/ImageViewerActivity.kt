/*
 * Displays one image from the open EPUB document, fitted to the screen and then panned with one
 * finger or zoomed with two, all through a single Matrix. onCreate loads the named image and calls
 * initImage for the first scale and offset; onTouchEvent feeds every event to the
 * ScaleGestureDetector and runs a small state machine over RELEASE, CLICK, DRAG and ZOOM. Drag and
 * pinch both post onto the same matrix, so each step builds on the previous one, and a tap without
 * movement closes the screen.
 */
package com.melveto.ui

import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.databinding.ActivityImageViewerBinding
import com.melveto.epubreader.EpubDocument
import com.melveto.widget.SafeAlertDialog

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.UnsupportedEncodingException

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ImageViewerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityImageViewerBinding
    private lateinit var postHandler: Handler

    private var epubDocument: EpubDocument? = null
    private var imageName: String? = null

    private lateinit var scaleDetector: ScaleGestureDetector

    /** 이미지 확대 축소 관리  */
    private lateinit var matrix: Matrix
    private var zoomScale = 1f
    private var firstScale = 1f

    private var touchState = RELEASE
    private var pointX = 0
    private var pointY = 0
    private var focusX = 0
    private var focusY = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        epubDocument = BookPlayer.getInstance().epubDocument
        // Without an open document there is nothing to show, so the screen closes before any view
        // setup.
        if (epubDocument == null) {
            finish()
            return
        }

        postHandler = Handler()

        val i = intent
        imageName = i.getStringExtra("imageName")

        binding.imageMenu.backBtn.setOnClickListener { finish() }

        binding.imageView1.setOnTouchListener { v, event -> onTouchEvent(v, event) }
        scaleDetector = ScaleGestureDetector(this, ScaleListener())
        matrix = Matrix()
        // 이미지 불러오는 로직
        try {
            val img = epubDocument!!.getImage(imageName!!)
            val bd = BitmapDrawable(resources, img)
            initImage(bd)
            binding.imageView1.setImageDrawable(bd)
        } catch (e: Exception) {
            // Any load failure, including a missing imageName extra that makes the !! throw, ends
            // up in errorStop.
            errorStop(e)
        }
    }

    private fun initImage(bd: BitmapDrawable) {
        val dw = windowManager.defaultDisplay.width
        val dh = windowManager.defaultDisplay.height
        // Measuring with the display size as exact specs gives the view its size before layout, so
        // the fit can be computed inside onCreate.
        binding.imageView1.measure(View.MeasureSpec.makeMeasureSpec(dw, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dh, View.MeasureSpec.EXACTLY))

        val sw = binding.imageView1.measuredWidth
        val sh = binding.imageView1.measuredHeight
        val iw = bd.intrinsicWidth    //이미지가 원래 있는 너비
        val ih = bd.intrinsicHeight   //이미지가 원래 있는 높이

        //이미지를 화면에 맞게 확대하되, 원래 크기보다 작게 하지는 않는다.
        firstScale = max(1f, min(sw.toFloat() / iw.toFloat(), sh.toFloat() / ih.toFloat()))
        zoomScale = firstScale

        val lp = LinearLayout.LayoutParams(sw, sh)
        binding.imageView1.layoutParams = lp

        // With a 1080x1920 view and a 540x800 image the scale is max(1, min(2.0, 2.4)) = 2.0, so
        // sx = 0 and sy = (1920 - 1600) / 2 = 160; an image wider than the view keeps scale 1, and
        // its negative offset is clamped to 0, pinning it to the left edge.
        var sx = ((sw - iw * firstScale).toInt()) / 2
        var sy = (sh - ih * firstScale).toInt() / 2
        if (sx < 0) sx = 0
        if (sy < 0) sy = 0

        matrix.setScale(firstScale, firstScale, 0f, 0f)
        matrix.postTranslate(sx.toFloat(), sy.toFloat())
        binding.imageView1.imageMatrix = matrix
    }

    private fun errorStop(t: Throwable) {
        BookPlayer.getInstance().closeOpenedBook()
        val os = ByteArrayOutputStream(200)
        t.printStackTrace(PrintStream(os))
        postHandler.post {
            val dlg = SafeAlertDialog(this)
            dlg.setTitle(getString(com.melveto.booklive.R.string.app_error_raise))
            try {
                dlg.setMessage(os.toString("utf-8"))
            } catch (e: UnsupportedEncodingException) {/*ignore*/
            }
            dlg.setCancelable(false)
            // The dialog cannot be cancelled, so this button is the only way out of it, and it
            // closes the screen.
            dlg.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> finish() }
            dlg.show()
        }
    }

    private fun onTouchEvent(v: View, event: MotionEvent): Boolean {
        // The detector sees every event first, so a pinch can switch touchState to ZOOM while the
        // state machine below keeps running on the same event.
        scaleDetector.onTouchEvent(event)
        val toX = event.x.toInt()
        val toY = event.y.toInt()
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                when (touchState) {
                    RELEASE -> {
                        touchState = CLICK
                        pointX = toX
                        pointY = toY
                    }
                    CLICK -> {
                        pointX = toX
                        pointY = toY
                    }
                }
                // Returning true only for ACTION_DOWN claims the gesture so the view keeps
                // receiving the move and up events that follow.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when (touchState) {
                    // A finger must move more than 20 pixels on either axis before a press counts
                    // as a drag; smaller moves still end as a tap that closes the screen.
                    CLICK -> if (abs(pointX - toX) > 20 || abs(pointY - toY) > 20) touchState = DRAG
                    DRAG -> drag(DRAG, toX, toY)
                }
            }
            MotionEvent.ACTION_UP -> {
                when (touchState) {
                    CLICK -> {
                        pointX = 0
                        pointY = 0
                        finish()
                    }
                    DRAG -> drag(RELEASE, toX, toY)
                }
                touchState = RELEASE
            }
        }
        return false
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // scaleFactor is the change since the previous scale event; it is clamped to 0.5 to 10
            // and posted onto the matrix, so the zoom accumulates across events.
            zoomScale = max(0.5f, min(detector.scaleFactor, 10.0f))
            zoom(focusX, focusY, zoomScale)
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            touchState = ZOOM
            firstScale = zoomScale
            // The focus is taken once at the start of the pinch, so later zoom steps scale about
            // that point even if the fingers move.
            focusX = detector.focusX.toInt()
            focusY = detector.focusY.toInt()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            touchState = RELEASE
        }
    }

    private fun zoom(sx: Int, sy: Int, scale: Float) {
        matrix.postScale(scale, scale, sx.toFloat(), sy.toFloat())
        binding.imageView1.imageMatrix = matrix
    }

    private fun drag(state: Int, sx: Int, sy: Int) {
        var dx = pointX - sx
        var dy = pointY - sy
        pointX = sx
        pointY = sy

        if (state != DRAG) return
        if (dx == 0 && dy == 0) return

        // Negating the difference moves the image with the finger: going from pointX 100 to a
        // touch at 130 gives dx -30, so the image shifts 30 pixels right. On the first call after
        // the state turns to DRAG, pointX is still the press point, so that step covers the whole
        // distance since the press.
        dx = -dx
        dy = -dy
        matrix.postTranslate(dx.toFloat(), dy.toFloat())
        binding.imageView1.imageMatrix = matrix
    }

    companion object {
        private const val RELEASE = 0
        private const val CLICK = 1
        private const val ZOOM = 2
        private const val DRAG = 3
    }
}
