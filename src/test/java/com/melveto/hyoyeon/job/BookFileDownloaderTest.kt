/*
 * Drives BookFileDownloader against a LocalStore that answers both the certificate page and the
 * file URL named in the certificate. A download first asks for the certificate, sending the
 * member, book, split, order number and device key. It then hands the answer's DownloadDTO to the
 * callback and fetches download_url into the target folder. A device-limit answer raises
 * DeviceCountException instead. All three of the downloader's paths point at the temporary folder,
 * so a test can check which files were written.
 */
package com.melveto.hyoyeon.job

import com.melveto.bookplayer.DeviceCountException
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.ui.BookFileDownloadCallback
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's certificate answer decides whether a bought book's file is fetched. */
@RunWith(RobolectricTestRunner::class)
class BookFileDownloaderTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val store = LocalStore()
    /**
     * Records the expire_date of each DownloadDTO the downloader reports, in call order.
     */
    private val certified = ArrayList<String?>()

    @After
    fun close() = store.close()

    private val callback = object : BookFileDownloadCallback {
        override fun onReceivedDownloadInfo(dto: DownloadDTO) { certified.add(dto.expire_date) }
        override fun onReceivedDownloadInfo(seriesDTO: SeriesDTO) {}
        override fun onReceivedDownloadInfo(seDTO: SerialSplitDTO) {}
    }

    /**
     * user_num becomes the member number in the certificate request and in DeviceCountException.
     */
    private fun book(num: String) = DownloadDTO(user_num = "1001", book_num = num, split_num = "00", file_type = "U")

    /**
     * Replaces the single certificate answer, so a later call sets the answer for the next
     * download.
     */
    private fun certificate(row: String) =
        store.page("/www.ebookstore.example/xml/book_file_certificate.asp", "<root><row $row/></root>")

    @Test
    fun certifiedBookIsDownloaded() {
        val downloader = BookFileDownloader(folder.root.path, folder.root.path, folder.root.path)
        store.page("/files.example/book/12345678900.epub", "EPUB")
        // LocalStore serves the download URL's host under the host-prefixed path set on the line
        // above.
        certificate("""error_num="0" download_url="https://files.example/book/12345678900.epub" expire_date="2030-01-01 00:00:00"""")

        val file = downloader.downloadBookFile(book("123456789"), "ab-cd", callback, null)!!

        // The saved file is 12345678900.epub, which is book number 123456789 followed by split 00,
        // in the downloader's folder.
        assertEquals(File(folder.root, "12345678900.epub"), file)
        assertEquals("EPUB", file.readText())
        assertEquals(listOf<String?>("2030-01-01 00:00:00"), certified)
        // The device key ab-cd is sent as abcd, and order_num is 0 because the book sets none.
        assertTrue(store.requests.any { it.contains("member_num=1001&book_num=123456789&split_num=00&order_num=0&devicekey=abcd") })
    }

    @Test
    fun aBoughtBookAfterALentOneKeepsNoExpiry() {
        val downloader = BookFileDownloader(folder.root.path, folder.root.path, folder.root.path)
        store.page("/files.example/book/12345678900.epub", "EPUB")
        store.page("/files.example/book/98765432100.epub", "EPUB2")
        certificate("""error_num="0" download_url="https://files.example/book/12345678900.epub" expire_date="2030-01-01 00:00:00"""")
        // The same downloader instance serves both books, so any state left by the first call
        // would show in the second.
        downloader.downloadBookFile(book("123456789"), "ab-cd", callback, null)

        certificate("""error_num="0" download_url="https://files.example/book/98765432100.epub"""")
        val file = downloader.downloadBookFile(book("987654321"), "ab-cd", callback, null)!!

        assertEquals("EPUB2", file.readText())
        // The second answer has no expire_date, and the callback receives null rather than the
        // first book's date.
        assertEquals(listOf<String?>("2030-01-01 00:00:00", null), certified)
    }

    @Test
    fun deviceLimitIsReportedWithTheMember() {
        // This test uses error_num 60416 to trigger DeviceCountException.
        certificate("""error_num="60416" user_id="reader"""")
        try {
            BookFileDownloader(folder.root.path, folder.root.path, folder.root.path)
                .downloadBookFile(book("123456789"), "ab-cd", callback, null)
            fail("no DeviceCountException")
        } catch (e: DeviceCountException) {
            assertEquals("1001", e.memberNum())
            assertEquals("reader", e.userId())
        }
        // Nothing is written to the folder when the certificate fails.
        assertEquals(0, folder.root.list()!!.size)
    }
}
