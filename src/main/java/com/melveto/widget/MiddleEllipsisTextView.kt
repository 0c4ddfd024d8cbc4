/*
 * Shortens text in the middle when it overflows a multi-line view. After the normal measure pass,
 * it counts the characters shown in the laid-out lines, up to maxLines. If the full text is
 * longer, setText replaces it with the start and end joined by the ellipsis, which drops the
 * original text. Single-line views are left alone.
 */
package com.melveto.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kotlin.math.ceil

/** Replace text line-wrapping with middle `ellipsis` text */
class MiddleEllipsisTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private val ellipsis: String = " ... "

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (maxLines > 1) {
            val allTextLength = text.length
            val visibleLength = getVisibleLength()
            if (allTextLength > visibleLength) {
                val text = ellipsisMiddle(text.toString(), visibleLength - ellipsis.length)
                setText(text)
            }
        }
    }

    private fun ellipsisMiddle(text: String?, maxLength: Int): String? {
        return when {
            text == null -> null
            maxLength < 1 -> text
            text.length <= maxLength -> text
            maxLength == 1 -> text.substring(0, 1) + "..."
            else -> {
                // The integer division already rounds down, so ceil has no effect. For length 20
                // and maxLength 10, end = 10, start = 5, and the result is 5 + 5 + 5 = 15
                // characters.
                val end = ceil((text.length / 2).toDouble()).toInt()
                val start = end - ceil(((text.length - maxLength) / 2).toDouble()).toInt()
                text.substring(0, start) + ellipsis + text.substring((start + (text.length - maxLength)))
            }
        }
    }

    private fun getVisibleLength(): Int {
        val start: Int = layout.getLineStart(0)
        // The current layout must already exist; only lines it actually has are counted.
        val end = layout.getLineEnd(minOf(maxLines, layout.lineCount) - 1)
        val str = text.toString().substring(start, end)
        return str.length
    }
}
