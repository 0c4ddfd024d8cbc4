package com.melveto.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view that can draw its text justified.
 */
open class JustifyTextView : AppCompatTextView {
    private var wrapEnabled = false
    private val paint = Paint()
    private val rect = Rect()
    private var textAlign = Paint.Align.LEFT

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Set text with custom property.
     * @param st text.
     * @param wrap if set to true then text will justified otherwise use built in implementation.
     */
    fun setText(st: String?, wrap: Boolean) {
        wrapEnabled = wrap
        super.setText(st)
    }

    fun setTextAlign(align: Paint.Align) {
        textAlign = align
    }

    /**
     * With wrap off, the default TextView drawing is used. With wrap on, lines are laid out by
     * hand, and wrapped lines are capped at maxLines.
     */
    override fun onDraw(canvas: Canvas) {
        if (!wrapEnabled) {
            super.onDraw(canvas)
            return
        }
        paint.color = currentTextColor
        paint.typeface = typeface
        paint.textSize = textSize
        paint.textAlign = textAlign
        paint.flags = Paint.ANTI_ALIAS_FLAG

        // The lookbehind and lookahead split around each "\n" while keeping it as its own element,
        // e.g. "a\nb" becomes ["a", "\n", "b"].
        val regex = "((?<=\n)|(?=\n))"
        val multilines = text.toString().split(regex.toRegex()).toTypedArray() // Split the original text into it's constituent lines.

        // "\n" elements are skipped here because trimming would turn them into empty strings, and
        // that would lose the line break.
        for (k in multilines.indices) {
            // Trim any leading and trailing whitespace from each of the lines.
            if (multilines[k] == "\n") continue
            multilines[k] = multilines[k].trim()
        }
        // The first baseline is the bounds height of the first trimmed line, so that line's glyphs
        // start near the top edge.
        paint.getTextBounds(multilines[0], 0, multilines[0].length, rect)
        val maxWidth = (width - paddingLeft - paddingRight).toFloat()
        var y = rect.height().toFloat()
        val lineHeight = lineHeight.toFloat()
        val spaceWidth = paint.measureText(" ")
        var line = 1
        var i = 0
        // Only drawn wrapped lines count toward maxLines. "\n" elements move y down but do not
        // increment line.
        while (i < multilines.size && line <= maxLines) {
            if (multilines[i].isEmpty()) {
                i++
                continue
            }
            if (multilines[i] == "\n") {
                // A line break: adjust the y position and continue to the next line.
                y += lineHeight
                i++
                continue
            }

            //Wrap the original line into a variable length array.
            val wrappedLine = createWrappedLine(multilines[i].trim(), paint, spaceWidth, maxWidth)

            // The array holds the wrapped line string and the width left over on that line.
            val wrappedStr = wrappedLine[0] as String
            // Float.MIN_VALUE marks a block that fit whole. Such a line gets no extra spacing, so
            // it is not stretched.
            val wrappedWidth = wrappedLine[1] as Float
            val words = wrappedStr.split(" ").toTypedArray() //Split each word into an array.

            //Customise some white space length to account for diff between lines less than and
            //greater than the maximum width.
            val customSpaceLength = if (wrappedWidth == Float.MIN_VALUE) {
                0f
            } else {
                // The leftover width is spread over the gaps between words, e.g. 30px left over
                // across 4 words gives 10px extra per gap.
                wrappedWidth / (words.size - 1)
            }
            var startX = 0f
            for ((j, word) in words.withIndex()) {
                if (j == 0) {
                    // If it's the first word, draw at the very start of the specified width/layout.
                    // Draw respective to the align property
                    if (textAlign == Paint.Align.RIGHT) {
                        canvas.drawText(word, (width - paddingRight).toFloat(), y, paint)
                        // For RIGHT, the paint aligns each word's right edge at x, and startX then
                        // moves leftward.
                        startX += (width - paddingRight)
                    } else {
                        canvas.drawText(word, paddingLeft.toFloat(), y, paint)
                        startX += paddingLeft
                    }
                } else {
                    //Otherwise, draw at the calculated x offset.
                    canvas.drawText(word, startX, y, paint)
                }
                if (textAlign == Paint.Align.RIGHT) startX -= paint.measureText(word) + spaceWidth + customSpaceLength else startX += paint.measureText(word) + spaceWidth + customSpaceLength
            }
            line += 1
            // The drawn part is cut from the source line. The i-- cancels the i++ below, so the
            // remainder is wrapped on the next pass. y only advances when a remainder is left.
            if (multilines[i].isNotEmpty()) {
                multilines[i] = multilines[i].substring(wrappedStr.length)
                if (multilines[i].isNotEmpty()) { //if length greater than 0 add height to y
                    y += lineHeight
                }
                i--
            }
            i++
        }
    }

    companion object {
        /**
         * Wraps [block] to fit in [_maxWidth].
         *
         * @param _maxWidth Float. The value that holds either the view width or the default maximum width.
         * @return line Array. Holds the wrapped String and the width left over on the line,
         * or [Float.MIN_VALUE] when the whole block fits.
         */
        protected fun createWrappedLine(block: String, paint: Paint, spaceOffset: Float, _maxWidth: Float): Array<Any?> {
            var customMaxWidth = _maxWidth
            // Splits on every single whitespace character, so consecutive spaces yield empty
            // words.
            val words = block.split("\\s".toRegex()).toTypedArray() //Split the current line of text into its constituent words.
            var wrappedLine = ""
            for (word in words) {
                // holds how many pixels wide the word is.
                var currentWordWidth = paint.measureText(word)
                customMaxWidth -= currentWordWidth //Subtract the pixel width from the width of the view.
                if (customMaxWidth <= 0) {
                    // The word is rolled back and added character by character until the width
                    // runs out.
                    customMaxWidth += currentWordWidth //If there isn't enough room to fit the entire word, add it character by character.
                    // split("") also yields empty strings at both ends. These measure 0 wide and
                    // append nothing.
                    val subWords = word.split("").toTypedArray()
                    for (subWord in subWords) {
                        currentWordWidth = paint.measureText(subWord)
                        customMaxWidth -= currentWordWidth
                        if (customMaxWidth <= 0 && wrappedLine.isNotEmpty()) {
                            val lastChar = wrappedLine.substring(wrappedLine.length - 1)
                            // if the end of the line is a white space then add the space width back.
                            if (lastChar == " ") {
                                val returnLValue = arrayOfNulls<Any>(2)
                                returnLValue[0] = wrappedLine
                                // When the line ends in a space, that space's width is counted as
                                // leftover too.
                                returnLValue[1] = customMaxWidth + currentWordWidth + spaceOffset
                                return returnLValue
                            }
                            val returnLValue = arrayOfNulls<Any>(2)
                            returnLValue[0] = wrappedLine
                            returnLValue[1] = customMaxWidth + currentWordWidth
                            return returnLValue
                        } else {
                            wrappedLine += subWord
                        }
                    }
                    val returnLValue = arrayOfNulls<Any>(2)
                    returnLValue[0] = wrappedLine
                    returnLValue[1] = customMaxWidth + currentWordWidth + spaceOffset
                    return returnLValue
                }
                // Each accepted word keeps a trailing space, and its width is charged to the
                // budget on the next line.
                wrappedLine += "$word " // If the current word fits, we should be still good to add it to the wrapped line.
                customMaxWidth -= spaceOffset
            }

            //If the entire line has been looped through and still all words fit then just return the original block of text.
            if (paint.measureText(block) <= _maxWidth) {
                val returnLValue = arrayOfNulls<Any>(2)
                returnLValue[0] = block
                returnLValue[1] = Float.MIN_VALUE
                return returnLValue
            }
            val returnLValue = arrayOfNulls<Any>(2)
            returnLValue[0] = wrappedLine
            returnLValue[1] = customMaxWidth //only really useful for > single lines
            return returnLValue
        }
    }
}
