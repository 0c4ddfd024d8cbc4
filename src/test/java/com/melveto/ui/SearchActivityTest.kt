/*
 * Writes a two-chapter EPUB with TestEpub, runs a search in SearchActivity and waits for the
 * result list to fill. It then checks that the first hit's page number counts the pages of every
 * chapter before it, and that tapping the hit opens Epub30ViewerActivity with the query.
 */
package com.melveto.ui

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import com.melveto.booklive.R
import com.melveto.epubreader.SearchResult
import com.melveto.epubreader.TestEpub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Searching the open EPUB lists each hit at its page in the whole book and opens the viewer there. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun hitIsListedAtItsBookPageAndOpensTheViewer() {
        // Forty paragraphs make the first chapter span more than one page, so a page number
        // counted only inside the second chapter would fail the check below.
        val text = (1..40).joinToString("") { "<p>$it 번째 문단의 글입니다.</p>" }
        val doc = TestEpub.open(TestEpub.write(folder.newFile("book.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")),
            text, text + "<p>은하수 건너편 마을</p>"))
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val query = activity.findViewById<EditText>(R.id.queryEdt)!!
        query.setText("은하수")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = activity.findViewById<ListView>(R.id.searchList)!!
        // On each poll the main looper is idled, until the adapter exists and holds at least one
        // row.
        TestEpub.await {
            shadowOf(Looper.getMainLooper()).idle()
            list.adapter != null && list.adapter.count > 0
        }

        val hit = list.adapter.getItem(0) as SearchResult
        assertEquals("Text/ch2.xhtml", hit.fileName)
        assertTrue(hit.qutation!!.contains("은하수"))
        // The pages before ch2 plus the hit's page inside ch2 give a zero-based book page; pageNum
        // must be that number plus one.
        val page = doc.sumPageCountBefore("Text/ch2.xhtml") + doc.getPage("Text/ch2.xhtml", hit.objectCount)
        assertTrue(page > doc.getPageCount("Text/ch1.xhtml") - 1)
        assertEquals(page + 1, hit.pageNum)

        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Epub30ViewerActivity::class.java.name, next.component!!.className)
        assertEquals("은하수", next.getBundleExtra("search")!!.getString("query"))
    }
}
