/*
 * Shows a magnified, rounded and bordered view of part of a bitmap. onDraw takes the captured
 * bitmap, or else the view's own drawable bitmap, and makes a mutable ARGB_8888 copy.
 * getScaleBitmap crops half the frame size around (x, y) and scales that crop by 2.
 * getRoundBorderBitmap then masks the result to a rounded rectangle and strokes the border.
 * setCaptureBitmap must be called first to set the point and frame that the crop uses, and the
 * border setters only affect later draws.
 */
package com.melveto.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/** Draws a 2x zoomed, rounded and bordered crop of a bitmap around a point. */
class MagnifierView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var x = 0
    private var y = 0
    private var frameWidth = 0
    private var frameHeight = 0
    private var bitmap: Bitmap? = null
    private var borderColor = 0
    private var borderWidth = 0
    private var borderCorner = 0
    override fun onDraw(canvas: Canvas) {
        getBitmapResource()?.let {
            // The copy keeps the caller's bitmap unchanged while further bitmaps are derived from
            // it.
            val copy = it.copy(Bitmap.Config.ARGB_8888, true)!!
            getRoundBorderBitmap(getScaleBitmap(copy)).apply {
                canvas.drawBitmap(this, 0f, 0f, null)
                // The final bitmap is created anew on every draw, so it is freed once it has been
                // painted.
                if (!isRecycled) {
                    recycle()
                }
            }
        }
    }

    private fun getBitmapResource(): Bitmap? {
        if (bitmap == null) {
            // simply return in case of unable to retrieve the bitmap.
            // because when getting bitmap reference from drawable and it's zero (width/height)
            if (drawable == null || width == 0 || height == 0) {
                return null
            }
            // The drawable must be a BitmapDrawable or this cast throws.
            return (drawable as BitmapDrawable).bitmap
        }
        return bitmap
    }

    private fun getScaleBitmap(bitmap: Bitmap): Bitmap {
        // Worked example: frameWidth 200 gives w = 100, which becomes 200 px wide after the 2x
        // scale. A frame size of 0 or less falls back to the bitmap's own size.
        val w = (0.5f * (if (frameWidth > 0) frameWidth else bitmap.width)).toInt()
        val h = (0.5f * (if (frameHeight > 0) frameHeight else bitmap.height)).toInt()
        var left = x - w / 2
        var top = y - h / 2
        // Clamps the crop to the bitmap's edges. With width 500 and w 100, x = 30 gives -20,
        // clamped to 0, and x = 480 gives 430, clamped to 400.
        left = if (left < 0) 0 else if (left > bitmap.width - w) bitmap.width - w else left
        top = if (top < 0) 0 else if (top > bitmap.height - h) bitmap.height - h else top


        // crop the area around (x, y)
        var tempBitmap = Bitmap.createBitmap(bitmap, left, top, w, h)
        // create matrix for scale
        val mat = Matrix()
        mat.postScale(2f, 2f)
        // The matrix is applied to the full w by h crop, so the returned bitmap measures 2w by 2h.
        tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, w, h, mat, true)
        return tempBitmap
    }

    private fun getRoundBorderBitmap(scaleBitmap: Bitmap): Bitmap {
        val bitmap = Bitmap.createBitmap(scaleBitmap.width, scaleBitmap.height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val rect = Rect(0, 0, scaleBitmap.width, scaleBitmap.height)
        val rectF = RectF(rect)
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        // The first rounded rectangle uses the default opaque paint and acts only as a mask.
        canvas.drawRoundRect(rectF, borderCorner.toFloat(), borderCorner.toFloat(), paint)

        // mask the scaled bitmap with the rounded rect, then recycle it.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // SRC_IN keeps the scaled pixels only where the mask was drawn, which cuts off the
        // corners.
        canvas.drawBitmap(scaleBitmap, rect, rect, paint)
        if (!scaleBitmap.isRecycled) {
            scaleBitmap.recycle()
        }

        // draw border
        paint.color = borderColor
        // The stroke is centred on the edge of the bitmap, so about half of borderWidth falls
        // outside it and is clipped.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = borderWidth.toFloat()
        canvas.drawRoundRect(rectF, borderCorner.toFloat(), borderCorner.toFloat(), paint)

        return bitmap
    }

    /**
     * x and y are in the bitmap's pixel coordinates. This call only stores values and does not
     * trigger a redraw.
     */
    fun setCaptureBitmap(x: Int, y: Int, frameWidth: Int, frameHeight: Int, bitmap: Bitmap) {
        this.x = x
        this.y = y
        this.frameWidth = frameWidth
        this.frameHeight = frameHeight
        this.bitmap = bitmap
    }

    /**
     * The value is assigned straight to Paint.color, so it must be a color int rather than a
     * resource id.
     */
    fun setBorderColor(colorResource: Int) {
        borderColor = colorResource
    }

    fun setBorderWidth(width: Int) {
        borderWidth = width
    }

    fun setBorderCorner(borderCorner: Int) {
        this.borderCorner = borderCorner
    }
}
