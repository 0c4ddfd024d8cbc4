/*
 * Checks BookImgDownloader and Downloader against a LocalStore that serves each registered byte
 * array under a host-and-path key. A test registers content, downloads into a TemporaryFolder and
 * compares the resulting files. An unregistered key gives a 404, and the store is closed after
 * each test.
 */
package com.melveto.util

import com.melveto.hyoyeon.job.BookImgDownloader
import com.melveto.hyoyeon.job.LocalStore
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DownloaderTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val store = LocalStore()

    @After
    fun close() = store.close()

    /** A cover goes from the (stand-in) cover host into the shelf's image folder. */
    @Test
    fun bookCoverIsDownloadedIntoTheImageFolder() {
        val jpg = ByteArray(20000) { it.toByte() }
        // The key is the cover host followed by the image path that the downloader requests for
        // this book number.
        store.pages["/bookimg.ebookstore.example/150/1234/123456789.jpg"] = jpg
        val covers = folder.newFolder("bookimg")

        BookImgDownloader(covers.path, folder.newFolder("bookimgI").path).downloadBookImg("123456789", 2f, null)

        // The image folder must hold the exact bytes served, named by book number with .jpg.
        assertArrayEquals(jpg, File(covers, "123456789.jpg").readBytes())
    }

    @Test
    fun cancelLeavesNoFile() {
        store.pages["/files.example/big.zip"] = ByteArray(100000)
        val file = File(folder.root, "big.zip")
        val seen = ArrayList<Long>()
        // The callback asserts the full size on every report and returns false, so download stops
        // after the first report.
        val downloader = Downloader("https://files.example/big.zip", file, object : CallbackIndicator {
            override fun setIndicator(max: Long, curr: Long): Boolean {
                assertEquals(100000L, max)
                seen.add(curr)
                return false
            }
        })
        downloader.connect()

        assertFalse(downloader.download())
        downloader.disconnect()
        // A second disconnect must not throw.
        downloader.disconnect()

        assertEquals(1, seen.size)
        assertFalse(file.exists())
        // Neither the target file nor any partial file is left in the folder.
        assertEquals(0, folder.root.list()!!.size)
    }

    @Test
    fun missingFileIsAnError() {
        val file = File(folder.root, "none.epub")
        // No page is registered for this key, so connect gets a 404.
        val downloader = Downloader("https://files.example/none.epub", file, null)
        try {
            downloader.connect()
            throw AssertionError("no IOException")
        } catch (e: IOException) {
            assertTrue(e.message!!.contains("404"))
        } finally {
            downloader.disconnect()
        }
        assertFalse(file.exists())
    }

    @Test(expected = IOException::class)
    fun noUrlIsAnError() {
        // A null address must fail in connect with an IOException.
        Downloader(null, File(folder.root, "x"), null).connect()
    }
}
