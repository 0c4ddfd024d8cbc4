/*
 * Declares a renderer that reports a Long native handle and draws onto a Canvas.
 */
package com.melveto.widget

import android.graphics.Canvas

interface SurfaceRenderer {
    fun nativeHandle(): Long

    fun draw(canvas: Canvas)
}
