/*
 * Builds small EPUB 2 archives for the reader tests and opens them in an EpubDocument with a fixed
 * 480x800 layout. write takes the chapter bodies and the table-of-contents entries, builds the
 * container, package and NCX files from them, and zips everything. open calls document, opens the
 * book and then blocks in await until the engine reports that every page is counted. document also
 * registers the new document on the BookPlayer singleton, so each call replaces the document that
 * an earlier test or step left there.
 */
package com.melveto.epubreader

import android.graphics.Rect
import android.util.DisplayMetrics
import com.melveto.bookplayer.BookPlayer
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue

/** A small plain EPUB (NCX table of contents) and a document opened on the EPUB engine stand-in. */
object TestEpub {
    /**
     * Wraps a chapter body in a minimal XHTML page whose title is the chapter's manifest id.
     */
    private fun page(id: String, body: String) = """<?xml version="1.0" encoding="UTF-8"?>
        <html xmlns="http://www.w3.org/1999/xhtml"><head><title>$id</title></head><body>$body</body></html>"""

    /** Writes the book; chapters are the bodies of Text/ch1.xhtml, Text/ch2.xhtml ... */
    fun write(file: File, nav: List<Triple<Int, String, String>>, vararg chapters: String): String {
        // Manifest ids and hrefs follow each chapter's position, so the third body becomes ch3 at
        // Text/ch3.xhtml, which matches the entry names written below.
        val manifest = chapters.indices.joinToString("") {
            """<item id="ch${it + 1}" href="Text/ch${it + 1}.xhtml" media-type="application/xhtml+xml"/>"""
        }
        val spine = chapters.indices.joinToString("") { """<itemref idref="ch${it + 1}"/>""" }
        // An entry one level deeper is nested in the entry before it.
        val nested = StringBuilder()
        nav.forEachIndexed { i, (depth, label, src) ->
            val point = "<navPoint id=\"n$i\" playOrder=\"$i\"><navLabel><text>$label</text></navLabel><content src=\"$src\"/>"
            nested.append(point)
            // After the last entry the target depth is 0, so every navPoint still open is closed
            // at the end.
            val nextDepth = if (i + 1 < nav.size) nav[i + 1].first else 0
            // Closes this entry and one more level for each step the depth drops. For depths 0, 1,
            // 0 the first entry stays open, the second closes 1 - 0 + 1 = 2 levels, and the third
            // closes 1.
            if (nextDepth <= depth) nested.append("</navPoint>".repeat(depth - nextDepth + 1))
        }
        // A linked map keeps insertion order, so the zip gets the container file first, then the
        // package, the NCX and the chapters added below.
        val entries = linkedMapOf(
            "META-INF/container.xml" to """<?xml version="1.0"?>
                <container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
                <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
            "OEBPS/content.opf" to """<?xml version="1.0"?>
                <package xmlns="http://www.idpf.org/2007/opf" version="2.0">
                <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>봄날</dc:title><dc:creator>김작가</dc:creator></metadata>
                <manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>$manifest</manifest>
                <spine toc="ncx">$spine</spine></package>""",
            "OEBPS/toc.ncx" to """<?xml version="1.0"?>
                <ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><navMap>$nested</navMap></ncx>""")
        chapters.forEachIndexed { i, body -> entries["OEBPS/Text/ch${i + 1}.xhtml"] = page("ch${i + 1}", body) }
        // use closes the stream even if a write fails, and the archive is only complete once the
        // stream is closed.
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                // toByteArray encodes as UTF-8, which matches the XML declarations and the
                // non-ASCII titles.
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return file.path
    }

    /** A document with a 480x800 view, not yet opened. */
    fun document(pageView: Int = EpubSetting.ONE_PAGE_VIEW): EpubDocument {
        // Density 1 keeps dp and pixel values equal.
        val dm = DisplayMetrics().apply { widthPixels = 480; heightPixels = 800; density = 1f }
        val setting = EpubSetting(dm).apply { fontSize = "16pt"; lineHeight = "1.5em"; this.pageView = pageView }
        val doc = EpubDocument(setting, BookPlayer.instance.assets)
        // The second rectangle is the first one inset by 20 pixels on each side, which leaves a
        // 440x760 area.
        doc.setViewRect(Rect(0, 0, 480, 800), Rect(20, 20, 460, 780))
        doc.setBookNumInfo("B1", "01", "A", null, null, null)
        BookPlayer.instance.epubDocument = doc
        return doc
    }

    /** Opens the book at its start and waits until the engine has counted every page. */
    fun open(path: String, pageView: Int = EpubSetting.ONE_PAGE_VIEW): EpubDocument {
        // The layout is fixed in document before openBook runs, so the first count already uses
        // it.
        val doc = document(pageView)
        assertTrue(doc.openBook(null, path, "AB-CD-EF", null, 0, true))
        // Returns only after the whole book is paged, so totalPageCount and the per-chapter counts
        // are final for the caller.
        await { doc.isCalcAllPage }
        return doc
    }

    /**
     * Polls the condition every 20 ms on the calling thread for up to 20 seconds. It returns at
     * once if the condition already holds, and otherwise check throws an IllegalStateException
     * reading timed out. Work on other threads must make the condition true.
     */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
