/*
 * Tests EpubDocument under Robolectric on EPUBs written by TestEpub. The tests cover the table of
 * contents from the nav map and how each entry is placed in the book's page count, after the first
 * layout and after a font change. They cover page counts in scroll view and the refusal of
 * protected formats by both the EPUB and PDF engines. Each book is a fresh file in a temporary
 * folder.
 */
package com.melveto.epubreader

import com.melveto.pdfreader.PdfPlayer
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opening an EPUB builds its table of contents from the nav map and places each entry in the book. */
@RunWith(RobolectricTestRunner::class)
class EpubDocumentTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Sixty paragraphs make each chapter run over more than one page.
     */
    private val text = (1..60).joinToString("") { "<p>$it 번째 문단의 글입니다. 봄날은 간다.</p>" }
    /**
     * Each entry is depth, label and target; the third targets an anchor inside chapter 2.
     */
    private val nav = listOf(
        Triple(0, "1장", "Text/ch1.xhtml"),
        Triple(0, "2장", "Text/ch2.xhtml"),
        Triple(1, "둘째 절", "Text/ch2.xhtml#s2"))

    /**
     * Chapter 2 places the s2 heading after a full copy of the text, so the anchor lands past its
     * first page.
     */
    private fun book(name: String = "book.epub") =
        TestEpub.write(folder.newFile(name), nav, text, text + "<h2 id=\"s2\">둘째 절</h2>" + text)

    @Test
    fun tocComesFromTheNavMapAndPointsAtBookPages() {
        val doc = TestEpub.open(book())
        assertEquals("봄날", doc.title)
        assertEquals(listOf("1장", "2장", "둘째 절"), doc.toc.map { it.navLabel })
        assertEquals(listOf(0, 0, 1), doc.toc.map { it.depth })
        assertEquals("Text/ch2.xhtml#s2", doc.toc[2].content)

        val ch1 = doc.getPageCount("Text/ch1.xhtml")
        val anchor = doc.getPage("Text/ch2.xhtml", "s2")
        assertTrue(ch1 > 1 && anchor > 0)
        // total is the entry's first page in the whole book: with a 5-page chapter 1 and the
        // anchor on page 4 of chapter 2, the totals would be 0, 5 and 9.
        assertEquals(listOf(0, ch1, ch1 + anchor), doc.toc.map { it.total })

        // A relayout counts the pages again; the entries are placed anew, not moved twice.
        val before = doc.totalPageCount
        // The relayout runs in the background; the wait ends once counting is done and the bigger
        // font has raised the total.
        doc.changeFont("KoPubDotumMedium", "24pt", "1.5em", false, true)
        TestEpub.await { doc.isCalcAllPage && doc.totalPageCount > before }
        val ch1Big = doc.getPageCount("Text/ch1.xhtml")
        // Computed from the new counts, so totals that were shifted on top of the old ones would
        // fail here.
        assertEquals(listOf(0, ch1Big, ch1Big + doc.getPage("Text/ch2.xhtml", "s2")), doc.toc.map { it.total })
    }

    @Test
    fun scrollViewCountsOnePagePerViewHeight() {
        val doc = TestEpub.open(book(), EpubSetting.SCROLL_VIEW)
        val pages = listOf("Text/ch1.xhtml", "Text/ch2.xhtml").map {
            val height = doc.getContentHeight(it)
            // Each chapter is taller than one view, so it spans at least two pages.
            assertTrue(height > 760)
            (height + 759) / 760
        }
        assertEquals(pages.sum(), doc.totalPageCount)
        // Chapter 2 starts right after chapter 1's pages.
        assertEquals(listOf(0, pages[0]), doc.toc.take(2).map { it.total })
    }

    @Test
    fun protectedBookOpensOnlyWithCertificateAndLicence() {
        val path = book("book.bpub")
        // Without a certificate beside it the book is not opened at all.
        assertFalse(TestEpub.document().openBook(null, path, "AB-CD-EF", null, 0, true))

        File(path.removeSuffix(".bpub") + ".hsc").writeText("device_key=ABCDEF\n")
        // With a certificate present, opening still fails with DrmException, but not with its
        // expiry subtype.
        val e = assertThrows(DrmException::class.java) {
            TestEpub.document().openBook(null, path, "AB-CD-EF", null, 0, true)
        }
        assertFalse(e is ExpireException)
    }

    /** The EPUB and PDF engines refuse every protected format, with a certificate beside the file or nothing. */
    @Test
    fun eachEngineRefusesAProtectedFormatWhateverLiesBesideIt() {
        val cpub = book("a.cpub")
        File(cpub.removeSuffix(".cpub") + ".hsc").writeText("device_key=ABCDEF\n")
        // A .cpub throws DrmException even with a certificate beside it.
        assertThrows(DrmException::class.java) { TestEpub.document().openBook(null, cpub, "AB-CD-EF", null, 0, true) }

        // Writes a one-page PDF with PDFBox under the given name.
        fun pdf(name: String) = folder.newFile(name).also { f -> PDDocument().use { it.addPage(PDPage()); it.save(f) } }.path
        fun player(path: String) = PdfPlayer(path, "P1", "01", "B", null, null, null)
        val cpdf = pdf("b.cpdf")
        File(cpdf.removeSuffix(".cpdf") + ".hsc").writeText("device_key=ABCDEF\n")
        // A .cpdf throws DrmException even with a certificate beside it.
        assertThrows(DrmException::class.java) { player(cpdf).openBook("AB-CD-EF", 0, true) }
        // readFile returns null for .bpdf and .kpdf, and a value for .ppdf.
        assertNull(player(pdf("c.bpdf")).readFile("AB-CD-EF"))
        assertNull(player(pdf("d.kpdf")).readFile("AB-CD-EF"))
        assertNotNull(player(pdf("e.ppdf")).readFile("AB-CD-EF"))
    }
}
