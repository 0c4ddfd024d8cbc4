/*
 * Inflates a shelf row, sets the title's line limit and text, measures it at an exact 300 px width
 * and reads the text back. A long title over two lines must come back with a middle " ... " and
 * both ends kept, while a one-line title is left as set. Native graphics mode gives real text
 * measurement.
 */
package com.melveto.widget

import android.view.LayoutInflater
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.melveto.bookplayer.databinding.BookListRowBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A shelf row's title that does not fit its lines is shortened in the middle, keeping both ends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MiddleEllipsisTextViewTest {

    private fun measuredTitle(title: String, lines: Int): String {
        val context = RuntimeEnvironment.getApplication()
        // The AppCompat theme is set so the row's layout can be inflated.
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val row = BookListRowBinding.inflate(LayoutInflater.from(context)).rowText
        row.maxLines = lines
        row.text = title
        // The width is exactly 300 px, and the unspecified height lets the line limit decide the
        // height.
        row.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        return row.text.toString()
    }

    @Test
    fun longTitleKeepsBeginningAndEnd() {
        // 14 syllables repeated six times plus the final one gives 85 characters, too many for two
        // lines at 300 px.
        val title = "가나다라마바사아자차카타파하".repeat(6) + "끝"
        val shown = measuredTitle(title, 2)
        assertTrue(shown, shown.contains(" ... "))
        assertTrue(shown.startsWith("가나다"))
        assertTrue(shown.endsWith("파하끝"))
        assertTrue(shown.length < title.length)
    }

    @Test
    fun singleLineTitleIsLeftAsSet() {
        val title = "가나다라마바사아자차카타파하".repeat(6)
        // With one line the text must be unchanged, so the shortening here applies only to
        // multi-line titles.
        assertEquals(title, measuredTitle(title, 1))
    }
}
