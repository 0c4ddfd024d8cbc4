/*
 * Tests EpubZipReader against small EPUB archives built in a temporary folder. Each test zips a
 * chosen set of entries: a container.xml, an OPF package and a cover page. It then checks the
 * metadata and the cover image path the reader resolves. Missing entries show which lookups must
 * fail softly and return null.
 */
package com.melveto.epub

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Importing an own EPUB reads its title, author, publisher and cover through the container and OPF. */
class EpubZipReaderTest {

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Writes each map entry as one zip entry of UTF-8 text. The file name is fixed, so each test
     * may call this only once.
     */
    private fun epub(entries: Map<String, String>): String {
        val file = folder.newFile("book.epub")
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return file.path
    }

    /**
     * The container points the reader at OEBPS/content.opf.
     */
    private val container = """<?xml version="1.0"?>
        <container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
          <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
        </container>"""

    /**
     * The spine lists the cover page first, and its manifest href is relative to the OPF's folder.
     */
    private val opf = """<?xml version="1.0"?>
        <package xmlns="http://www.idpf.org/2007/opf" version="3.0">
          <metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
            <dc:title>봄날</dc:title><dc:creator>김작가</dc:creator><dc:publisher>멜베토</dc:publisher>
          </metadata>
          <manifest>
            <item id="ch1" href="Text/ch1.xhtml" media-type="application/xhtml+xml"/>
            <item id="cover" href="Text/cover.xhtml" media-type="application/xhtml+xml"/>
          </manifest>
          <spine><itemref idref="cover"/><itemref idref="ch1"/></spine>
        </package>"""

    /**
     * The image path is relative to the cover page's own folder.
     */
    private val cover = """<?xml version="1.0"?>
        <html xmlns="http://www.w3.org/1999/xhtml"><body><div><img src="../Images/cover.jpg"/></div></body></html>"""

    @Test
    fun readsMetadataAndResolvesCoverAgainstOpfAndPageFolders() {
        val reader = EpubZipReader(epub(mapOf(
            "META-INF/container.xml" to container,
            "OEBPS/content.opf" to opf,
            "OEBPS/Text/cover.xhtml" to cover)))
        assertEquals("봄날", reader.title)
        assertEquals("김작가", reader.creator)
        assertEquals("멜베토", reader.publisher)
        // OEBPS plus Text/cover.xhtml gives the page; ../Images/cover.jpg from OEBPS/Text gives
        // OEBPS/Images/cover.jpg. The image entry itself need not exist.
        assertEquals("OEBPS/Images/cover.jpg", reader.coverImage)
    }

    @Test
    fun withoutContainerEveryFieldIsNull() {
        // Without a container, the OPF is never found, even though it is in the archive.
        val reader = EpubZipReader(epub(mapOf("OEBPS/content.opf" to opf)))
        assertNull(reader.title)
        assertNull(reader.coverImage)
    }

    @Test
    fun coverPageMissingFromZipGivesNoCover() {
        // The metadata is still read, though the cover page cannot be opened.
        val reader = EpubZipReader(epub(mapOf(
            "META-INF/container.xml" to container,
            "OEBPS/content.opf" to opf)))
        assertEquals("봄날", reader.title)
        assertNull(reader.coverImage)
    }

    @Test
    fun coverPageAtTheZipRootResolvesAgainstTheRoot() {
        // Everything sits at the archive root, so the result has no folder prefix and no leading
        // slash.
        val reader = EpubZipReader(epub(mapOf(
            "META-INF/container.xml" to container.replace("OEBPS/content.opf", "content.opf"),
            "content.opf" to opf.replace("Text/cover.xhtml", "cover.xhtml"),
            "cover.xhtml" to cover.replace("../Images/cover.jpg", "cover.jpg"))))
        assertEquals("cover.jpg", reader.coverImage)
    }
}
