package com.melveto.epubreader

import com.melveto.bookplayer.BookPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page count of a book is kept per layout in the library, and a later open of that layout uses it. */
@RunWith(RobolectricTestRunner::class)
class EpubPageCacheTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aCountedLayoutIsStoredAndUsedAgainUntilTheLayoutChanges() {
        val lib = BookPlayer.instance.myLibraryManager!!
        val text = (1..50).joinToString("") { "<p>$it 번째 문단의 글입니다.</p>" }
        val path = TestEpub.write(folder.newFile("book.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")), text, text, text)
        val doc = TestEpub.open(path)
        val ch1 = doc.getPageCount("Text/ch1.xhtml")
        val total = doc.totalPageCount

        // The first layout of the new library is its first record: one row per spine item.
        TestEpub.await { lib.selectCalcContentList(1)?.map { it.getPage() } == listOf(ch1, ch1, total - 2 * ch1) }
        val rows = lib.selectCalcContentList(1)!!
        doc.close()

        // Stored counts are trusted: the engine does not count the book again, beyond the chapter it
        // shows and the one it preloads beside it.
        lib.updateCalcContent(1, 2, 99, rows[2].getHeight())
        val again = TestEpub.open(path)
        TestEpub.await { again.isLoadFinished && again.sumPageCountBefore("") == 2 * ch1 + 99 }
        assertEquals(total, again.totalPageCount)

        // Another font is another layout, counted anew.
        again.changeFont("KoPubDotumMedium", "24pt", "1.5em", false, true)
        TestEpub.await { again.isCalcAllPage && again.totalPageCount > total }
        assertTrue(again.sumPageCountBefore("") < 2 * ch1 + 99)
        assertEquals(99, lib.selectCalcContentList(1)!![2].getPage())
    }
}
