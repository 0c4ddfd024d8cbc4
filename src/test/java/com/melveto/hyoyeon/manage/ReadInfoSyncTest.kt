/*
 * Runs the read-info and lend jobs against a LocalStore and checks what they leave in the library
 * database. UploadReadInfo sends a local bookmark or its deletion, and DownloadReadInfo stores the
 * marks the server lists. UpdateLendInfo reads a lend's info page and expires the book when that
 * page reports a return. Each job runs on the test thread before the library is queried.
 */
package com.melveto.hyoyeon.manage

import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.job.LocalStore
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.mylibrary.dto.LibraryDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadInfoSyncTest {
    private val app = BookPlayer.instance
    private val lib = app.myLibraryManager!!
    private val store = LocalStore()

    init {
        // The jobs send this key with its hyphen removed, as dev1 in the checked requests.
        app.preference!!.device_key = "dev-1"
    }

    @After
    fun close() = store.close()

    /**
     * Adds one downloaded book B1/01 with the given file type and returns the stored row, whose id
     * the jobs take.
     */
    private fun book(fileType: String) = lib.addMyLibrary(arrayListOf(
        DownloadDTO(service_type = 1, user_num = "m1", book_num = "B1", split_num = "01", file_type = fileType)))!![0]

    @Test
    fun aBookmarkIsUploadedAndADeletionRemovesIt() {
        val book = book("A")
        val mark = ReadInfoDTO(book_num = "B1", split_num = "01", file_type = "A", content = "c.xhtml", mark_position = 3,
            mark_time = "2024-01-01 10:00:00")
        // A bookmark that is not yet uploaded makes the job call the input page.
        mark.uploaded = false
        lib.addBookmark(mark)

        store.page("/www.shop.example/xml/member_book_file_input.asp", "<root><row error_num=\"0\" num=\"77\"/></root>")
        // The num in the answer becomes the record's upload_id, and the record is marked as
        // uploaded.
        assertTrue(UploadReadInfo(mark.id, book.id).apply { process() }.isSuccess)
        assertTrue(lib.selectReadInfo(mark.id)!!.isUploaded)
        assertEquals(77L, lib.selectReadInfo(mark.id)!!.upload_id)

        val stored = lib.selectReadInfo(mark.id)!!
        stored.isDeleted = true
        // Once the record is flagged as deleted, the same job calls the delete page instead and
        // then removes the row locally.
        lib.updateReadInfoDeleted(stored)
        store.page("/www.shop.example/xml/member_book_file_delete.asp", "<root><row error_num=\"0\"/></root>")
        assertTrue(UploadReadInfo(mark.id, book.id).apply { process() }.isSuccess)
        assertNull(lib.selectReadInfo(mark.id))
        assertTrue(store.requests.last().contains("deviceKey=dev1"))
    }

    @Test
    fun audioMarksFromTheServerAreStoredInMilliseconds() {
        val book = book("D")
        // For file type D the server's start_index of 65 is stored as 65000, multiplied by 1000
        // into milliseconds.
        store.page("/www.melveto.com/xml/member_book_file_list.asp",
            "<root><row num=\"5\" scrap_date=\"2024-01-02T13:40:57\" scrapFlag=\"1\" start_index=\"65\"/></root>")
        val job = DownloadReadInfo(book.id, 0).apply { process() }
        assertTrue(job.isSuccess)
        val mark = lib.selectScrapList("B1", "01", "D")!!.single()
        assertEquals(65000L, mark.mark_position)
        assertEquals(5L, mark.upload_id)
        assertTrue(mark.isUploaded)
    }

    @Test
    fun aLendReturnedAtTheLibraryIsExpired() {
        // The lend is registered with an expiry far in the future, so the book starts out
        // unexpired.
        val book = lib.pubMyLibraryLend(LibraryDTO("L1", "Library"),
            DownloadDTO(service_type = 3, user_num = "L1", book_num = "K", split_num = "01", file_type = "A"),
            LendDTO(expire_time = "2099-01-01 00:00:00", lendinfo_path = "https://lend.example/info.asp?id=1"))!!
        assertFalse(lib.getBook(book.id)!!.isExpire)

        store.page("/lend.example/info.asp", "<lendInfo><expire_yn>Y</expire_yn><return_time>2024-01-02 09:00:00</return_time></lendInfo>")
        // run is called directly, so the job finishes on the test thread and reports any failure
        // through excepiton.
        val job = UpdateLendInfo(book.id, 0L, null).apply { run() }
        assertNull(job.excepiton)
        // The job appends the device key and a bcdmm parameter to the lend's info URL.
        assertTrue(store.requests.last().endsWith("id=1&devicekey=dev1&bcdmm=2"))
        val expired = lib.getBook(book.id)!!
        // The reported return time replaces the expiry on both the book and its lend.
        assertEquals("2024-01-02 09:00:00", expired.expire_date)
        assertEquals(expired.expire_date, lib.findLend(book.id)!!.expire_time)
        assertTrue(lib.getBook(book.id)!!.isExpire)
    }
}
