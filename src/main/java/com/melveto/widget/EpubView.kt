/*
 * Paints one page view in layers: when a renderer is set, its output is drawn first, then the
 * whole-selection, start and end rectangles, then the start and end handle drawables on top. With
 * no renderer, drawing falls back to the superclass and no selection layer appears. Selection
 * state lives in five nullable fields that the setters replace one at a time and clearSelection
 * nulls together. None of the setters requests a redraw, so changes show on the next onDraw pass.
 */
package com.melveto.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet

/**
 * Epub view that draws the [SurfaceRenderer] output and, on top of it, the selection rectangles
 * ([selectionRect], [startRect], [endRect]) and the selection handles ([startBtn]/[endBtn]).
 */
class EpubView : CustomImageView {
    /**
     * Decides the drawing path: null means superclass drawing only, and stored selection state is
     * kept but not painted.
     */
    private var renderer: SurfaceRenderer? = null

    private var selectionRect: SelectionRect? = null
    private var startRect: SelectionRect? = null
    private var endRect: SelectionRect? = null
    private var startBtn: SelectionBtn? = null
    private var endBtn: SelectionBtn? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        if (renderer == null) {
            super.onDraw(canvas)
            return
        }

        drawInternal(canvas)
    }

    private fun drawInternal(canvas: Canvas) {
        // The non-null assertion relies on onDraw having checked renderer first; any other caller
        // must make the same check.
        renderer!!.draw(canvas)

        selectionRect?.apply {
            canvas.drawRect(rect, paint)
        }

        startRect?.apply {
            canvas.drawRect(rect, paint)
        }

        endRect?.apply {
            canvas.drawRect(rect, paint)
        }

        startBtn?.apply {
            // Bounds are set from the stored Rect on every draw, so edits to that same Rect object
            // show on the next frame.
            btn.bounds = rect
            btn.draw(canvas)
        }

        endBtn?.apply {
            btn.bounds = rect
            btn.draw(canvas)
        }
    }

    fun setSurfaceRenderer(renderer: SurfaceRenderer?) {
        this.renderer = renderer
    }

    fun setSelectionRect(rect: Rect, paint: Paint) {
        selectionRect = SelectionRect(rect, paint)
    }

    fun setSelectionRect(startOrEnd: Int, rect: Rect, paint: Paint) {
        if (startOrEnd == 0) {
            startRect = SelectionRect(rect, paint)
        } else {
            // any value other than 0 is treated as the end.
            endRect = SelectionRect(rect, paint)
        }
    }

    /**
     * Uses the same rule as the rectangle overload: 0 is the start handle and any other value is
     * the end handle. A later call replaces the earlier handle.
     */
    fun setSelectionBtn(startOrEnd: Int, btn: Drawable, rect: Rect) {
        if (startOrEnd == 0) {
            startBtn = SelectionBtn(btn, rect)
        } else {
            endBtn = SelectionBtn(btn, rect)
        }
    }

    /**
     * The renderer is left in place, so the page keeps drawing without any selection layer.
     */
    fun clearSelection() {
        selectionRect = null
        startRect = null
        endRect = null
        startBtn = null
        endBtn = null
    }

    /**
     * Holds the caller's Rect and Paint by reference rather than copying them.
     */
    inner class SelectionRect(var rect: Rect, var paint: Paint)

    inner class SelectionBtn(var btn: Drawable, var rect: Rect)
}
