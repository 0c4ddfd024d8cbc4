/*
 * Exercises MyLibraryManager on the app's database through its public calls. The areas covered are
 * store sync of bought books, series and serials; shelf listing with paging, sort and search;
 * bookshelves and locks; deletion with files; reading positions and bookmarks; lends and lend
 * packages; and the page-count cache. The counts assume each test starts from an empty library,
 * and most rows are built through the manager. One test writes with the DAOs directly to set up
 * separate rows that the manager would otherwise merge. The shelf service types seen here are 2
 * for a serial head, 8 for a series head, 9 for a package and 11 for a lend package.
 */
package com.melveto.mylibrary

import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.dao.DownloadDAO
import com.melveto.mylibrary.dao.LendDAO
import com.melveto.mylibrary.dto.CalcBookDTO
import com.melveto.mylibrary.dto.CalcContentDTO
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.mylibrary.dto.LibraryDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyLibraryManagerTest {
    private val app = BookPlayer.instance
    private val lib = app.myLibraryManager!!

    /** A purchased book as the store's library sync sends it. */
    private fun bought(book: String, split: String = "01", vararg more: Pair<String, String>) = JSONObject(
        mapOf("service_type" to "buy", "user_num" to "u1", "order_num" to "o1", "book_num" to book, "title" to "T$book",
            "subtitle" to "", "split_num" to split, "name" to "", "author" to "A$book", "publisher" to "P",
            "expire_date" to "", "series_num" to "", "file_type" to "A", "download_yn" to "Y", "view_yn" to "Y",
            "order_time" to "2024-01-01 10:00:00") + more
    )

    /**
     * Maps a list result to titles, and the !! makes a null result fail the test.
     */
    private fun titles(list: List<DownloadDTO>?) = list!!.map { it.title }

    /**
     * Lists shelf 0 by title, ascending, from index 0 for up to 100 rows, with the three flags
     * off.
     */
    private fun shelf() = lib.getBookList(0, Sort.TITLE, Asc.Asending, 0, 100, false, false, false)!!

    @Test
    fun purchasedBooksSeriesAndPackagesAreListedByShelfPageAndSort() {
        // Four rows: one single book, two splits of B2, and V1 as the only volume of series S1.
        val sync = JSONArray(listOf(bought("B1"), bought("B2", "01"), bought("B2", "02"),
            bought("V1", "01", "series_num" to "S1", "series_title" to "Series", "cover_book_num" to "V1", "series_count" to "1")))
        // The same sync is applied twice, and the count of 3 below shows that the second pass adds
        // no rows.
        assertNotNull(lib.putMyLibraryBook(sync))
        lib.putMyLibraryBook(sync)

        // Two splits of one book become a package (9) with both as volumes; a series gets a head (8).
        assertEquals(3, lib.getBookCount(0))
        // The series head comes first because Series sorts before TB1 and TB2.
        assertEquals(listOf("Series", "TB1", "TB2"), titles(shelf()))
        val pack = shelf()[2]
        assertEquals(9, pack.service_type)
        assertEquals(2, pack.totalSerialCount)
        assertEquals(8, shelf()[0].service_type)
        // Starting at index 1 with one row gives only the second title.
        assertEquals(listOf("TB1"), titles(lib.getBookList(0, Sort.TITLE, Asc.Asending, 1, 1, false, false, false)))
        // A sort on a column the table lacks (serialcount) is mapped, not an SQL error.
        assertEquals(3, lib.getBookList(0, Sort.SERIAL_DESC, Asc.Descending, 0, 100, true, true, false)!!.count { it.isChecked })
        // The package's volumes are listed by split number, here in descending order.
        assertEquals(listOf("02", "01"),
            lib.getSeriesList(pack.id, Sort.SERIES_DESC, Asc.Descending, 0, 100, false, false, false)!!.map { it.split_num })

        // Search looks into the books and into their volumes.
        assertEquals(2, lib.getSearchCount("TB"))
        // V1's title TV1 is found inside the series, and the match is reported as the series head.
        assertEquals(listOf("Series"), titles(lib.getSearchList("TV1", Sort.TITLE, Asc.Asending, 0, 100, false, false)))
        // No match gives null, not an empty list.
        assertNull(lib.getSearchList("nothing", Sort.TITLE, Asc.Asending, 0, 100, false, false))
    }

    @Test
    fun serialEpisodesAreListedAndTheHeadKeepsTheLatestExpiry() {
        // Every episode shares serial SR. Its count n sets split 00n and name En, so the three
        // episodes are splits 001 to 003.
        fun episode(count: Int, expire: String) = JSONObject(mapOf("serial_num" to "SR", "user_num" to "u1", "order_num" to "o",
            "title" to "Serial", "author" to "A", "publisher" to "P", "serialcount" to "$count", "split_num" to "00$count",
            "file_type" to "A", "name" to "E$count", "expire_date" to expire, "download_yn" to "Y"))
        val sync = listOf(episode(1, "2030-01-01 00:00:00"), episode(2, "2031-01-01 00:00:00"), episode(3, "2032-01-01 00:00:00"))
        assertEquals(3, lib.putMyLibrarySerial(JSONArray(sync))!!.size)

        // The head row has split 000 and service type 2.
        val head = lib.findBook("u1", "SR", "000", "A")!!
        assertEquals(2, head.service_type)
        assertEquals(3, shelf()[0].totalSerialCount)
        // Descending serial order lists the highest count first.
        val episodes = lib.getSerialList(head.id, Sort.SERIAL_DESC, Asc.Descending, 0, 100, false, false, false)!!
        assertEquals(listOf("E3", "E2", "E1"), episodes.map { it.name })
        assertEquals(listOf("E1", "E2", "E3"), lib.getSerialList(head.id, Sort.TITLE, Asc.Asending, 0, 100, false, false, false)!!.map { it.name })
        // Search also matches episode names.
        assertEquals(1, lib.getSearchCount("E2"))

        // Deleting E3, the episode with the latest expiry, leaves the head with the latest expiry
        // that remains, which is 2031.
        lib.deleteSerial(episodes[0].id)
        assertEquals(2, lib.getSerialCount(head.id))
        assertEquals("2031-01-01 00:00:00", lib.getBook(head.id)!!.expire_date)
    }

    @Test
    fun shelvesLocksAndDeleteWithFiles() {
        // Yields TB1 and the TB2 package, which the destructuring below takes in title order.
        lib.putMyLibraryBook(JSONArray(listOf(bought("B1"), bought("B2", "01"), bought("B2", "02"))))
        val (b1, pack) = shelf()
        lib.addBookshelf("A")
        lib.addBookshelf("B")
        // Adding A a second time creates no new shelf, and the sort values follow creation order.
        lib.addBookshelf("A")
        assertEquals(listOf("A" to 1, "B" to 2), lib.getBookshelfList(0, 10).map { it.name to it.sort })
        val a = lib.getBookshelf("A")!!
        // Moving B1 to shelf A takes it off shelf 0.
        lib.moveBookshelf("A", arrayListOf(b1.id))
        assertEquals(1, lib.getBookCount(a.id))
        assertEquals(listOf("TB2"), titles(shelf()))
        // Deleting the shelf puts its book back on shelf 0 instead of deleting the book.
        lib.deleteBookshelf(a.id)
        assertEquals(2, lib.getBookCount(0))

        // A locked package stays out of the widget's reading list.
        b1.last_read_time = "2024-02-01 00:00:00"
        b1.read_progress = "10"
        // Gives B1 a read time and progress so that it can appear in the widget reading list.
        lib.updateDownloadLastReadTimeAndReadProgress(b1)
        pack.lock_password = "1234"
        lib.updateLockPassword(pack)
        // With the package locked, the widget list keeps only TB1, and the locked TB2 goes to the
        // lock-cover list.
        assertEquals(listOf("TB1"), titles(lib.getWidgetBookList(intArrayOf(2, 8, 9, 11))))
        assertEquals(listOf("TB2"), titles(lib.getWidgetLockCoverList(intArrayOf(2, 8, 9, 11))))
        assertEquals("1234", lib.getBook(pack.id)!!.lock_password)

        // Deleting removes the rows, the volumes, the content file with its .hsc and the cover.
        val dir = File(app.filesDir, "books").apply { mkdirs() }
        // The content file and its .hsc share the base name B1 in one folder, and the cover sits
        // under the default book image path.
        val content = File(dir, "B1.epub").apply { writeText("x") }
        val hsc = File(dir, "B1.hsc").apply { writeText("x") }
        val cover = File(app.getAppEnvironment()!!.defaultBookImgPath, "B1.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        b1.download_time = "2024-02-01 00:00:00"
        b1.file_name = content.path
        // Stores the content path so that the delete can find the file and the .hsc beside it.
        lib.updateDownloadTimeAndFilePath(b1)
        lib.deleteBookList(arrayListOf(b1.id, pack.id))
        assertEquals(0, lib.getBookCount(0))
        // The package's volumes are removed together with it.
        assertEquals(0, lib.getSeriesCount(pack.id))
        assertFalse(content.exists() || hsc.exists() || cover.exists())
    }

    @Test
    fun readingPositionBookmarksAndServerCleanup() {
        // insertLastReadInfo sets the new row's id, which updateLastRead then uses.
        val last = ReadInfoDTO(book_num = "B1", split_num = "01", file_type = "A", content = "c1.xhtml", mark_position = 5)
        last.uploaded = false
        lib.insertLastReadInfo(last)
        assertTrue(last.id > 0)
        last.mark_position = 9
        lib.updateLastRead(last)
        assertEquals(9L, lib.getLastReadInfo("B1", "01", "A")!!.mark_position)

        val mark = ReadInfoDTO(book_num = "B1", split_num = "01", file_type = "A", content = "c2.xhtml", mark_position = 3)
        lib.addBookmark(mark)
        // A copy with id 0 is still found, so the lookup matches on the record's fields rather
        // than on its id.
        assertEquals(mark.id, lib.selectBookmark(mark.copy(id = 0))!!.id)
        mark.isDeleted = true
        // Deletion only sets a flag. The bookmark and scrap queries skip the row, while
        // selectReadInfo still returns it.
        lib.updateReadInfoDeleted(mark)
        assertNull(lib.selectBookmark(mark))
        assertNull(lib.selectScrapList("B1", "01", "A"))
        assertEquals(mark.id, lib.selectReadInfo(mark.id)!!.id)

        // Uploaded records the server no longer lists are removed; the last read position stays.
        val kept = ReadInfoDTO(book_num = "B1", split_num = "01", file_type = "A", content = "k", upload_id = 7, uploaded_yn = "Y")
        val gone = ReadInfoDTO(book_num = "B1", split_num = "01", file_type = "A", content = "g", upload_id = 8, uploaded_yn = "Y")
        // Both highlighter records are uploaded, with upload ids 7 and 8.
        lib.insertHighlighterPen(kept)
        lib.insertHighlighterPen(gone)
        last.upload_id = 9
        last.uploaded = true
        // The last read position is uploaded too, with id 9, which the server list below leaves
        // out.
        lib.updateReadInfoUploaded(last)
        // The server lists only upload id 7, so record 8 is removed and returned, while the last
        // read position with id 9 stays.
        val deleted = lib.deleteReadInfoNotIncludeUploadId("B1", "01", "A", arrayListOf(ReadInfoDTO(upload_id = 7)), false)
        assertEquals(listOf(gone.id), deleted!!.map { it.id })
        assertEquals(listOf(kept.id), lib.selectHighlighterPenList("B1", "01", "A")!!.map { it.id })
        assertNotNull(lib.getLastReadInfo("B1", "01", "A"))
    }

    /**
     * Lends a split of book K from library L1 by default. The info path ends with the split, so
     * each lend can be told apart.
     */
    private fun lend(book: String, split: String, library: String = "L1") = lib.pubMyLibraryLend(
        LibraryDTO(library, "Library $library"),
        DownloadDTO(service_type = 3, user_num = library, book_num = book, split_num = split, file_type = "A", title = "Lent"),
        LendDTO(create_time = "2024-01-01 00:00:00", expire_time = "2024-01-15 00:00:00", lendinfo_path = "https://lend.example/$split"))

    @Test
    fun lendsAreRegisteredExtendedMergedIntoPackagesAndReturned() {
        val first = lend("K", "01")!!
        assertEquals("Library L1", lib.getLibrary("L1")!!.library_name)
        assertEquals("https://lend.example/01", lib.findLend(first.id)!!.lendinfo_path)
        // Lending the same split again returns null.
        assertNull(lend("K", "01"))

        // A second split of the lent book turns the row into a lend package (11).
        lend("K", "02")
        // The first lend's row has become the package head.
        val head = lib.getBook(first.id)!!
        assertEquals(11, head.service_type)
        assertEquals(2, lib.findLendPackage(head.id)!!.size)
        val volume2 = lib.findSeries(head.id, "K", "02", "A")!!
        assertEquals("https://lend.example/02", lib.findLendPackage(head.id, volume2.id)!!.lendinfo_path)

        // Extending by library and book sets the new expiry on the lends of every split.
        lib.lendExtend("L1", "K", "2024-02-01 00:00:00")
        assertEquals(listOf("2024-02-01 00:00:00", "2024-02-01 00:00:00"), lib.findLendPackage(head.id)!!.map { it.expire_time })
        // Returning the book removes its row and leaves an empty lend list, not null.
        lib.lendReturn("L1", "K")
        assertNull(lib.getBook(head.id))
        assertTrue(lib.findLendPackage(head.id)!!.isEmpty())
    }

    @Test
    fun aSiblingLendFollowsItsVolumeIntoThePackage() {
        // Two lent splits stored as separate books, each with its lend.
        val downloads = DownloadDAO(app, null)
        // The DAOs write the rows directly, so the two splits stay as separate books with no
        // merge.
        val lends = LendDAO(app, null)
        val rows = listOf("01", "02").map { split ->
            downloads.insert(DownloadDTO(service_type = 3, user_num = "L1", book_num = "K", split_num = split, file_type = "A"))!!
                .also { lends.insert(LendDTO(download_id = it.id, lendinfo_path = "p$split")) }
        }
        // Lending a third split merges all three: the first row becomes the head and the second
        // row becomes a volume.
        lend("K", "03")

        val head = rows[0].id
        // The second book row is gone, but its lend is kept and now belongs to its volume.
        assertNull(lib.getBook(rows[1].id))
        val volume2 = lib.findSeries(head, "K", "02", "A")!!
        assertEquals("p02", lib.findLendPackage(head, volume2.id)!!.lendinfo_path)
        assertEquals(3, lib.findLendPackage(head)!!.size)
    }

    @Test
    fun pageCountCacheSumsItsContentAndDropsRemovedSpineItems() {
        // The cache key is book, split, file type and calc_type, which here is a layout string.
        val book = CalcBookDTO().apply { book_num = "B1"; split_num = "01"; file_type = "A"; calc_type = "1080x1700"; content_count = 3 }
        lib.insertCalcBook(book)
        // A new record starts incomplete and with no content rows.
        assertFalse(lib.selectCalcBook("B1", "01", "A", "1080x1700")!!.isComplete_yn)
        assertNull(lib.selectCalcContentList(book.id))
        for (i in 0..2) {
            lib.insertCalcContent(CalcContentDTO().apply { calc_id = book.id; atindex = i; page = 10 + i; height = 100 })
        }
        // Index 1 now holds 20 pages and a height of 200.
        lib.updateCalcContent(book.id, 1, 20, 200)
        // The page sum is 10 + 20 + 12 = 42.
        assertEquals(10 + 20 + 12, lib.sumCalcPage(book.id))
        // The height sum is 100 + 200 + 100 = 400.
        assertEquals(400, lib.sumCalcHeight(book.id))
        lib.deleteCalcContent(book.id, 1)
        // Passing 1 leaves indices 0 and 1, so only index 2 is dropped.
        assertEquals(listOf(0, 1), lib.selectCalcContentList(book.id)!!.map { it.atindex })

        book.setComplete_yn(1)
        lib.updateCalcBook(book)
        assertTrue(lib.selectCalcBook("B1", "01", "A", "1080x1700")!!.isComplete_yn)
        // Another calc_type is another record, so none is found for it.
        assertNull(lib.selectCalcBook("B1", "01", "A", "other"))
    }
}
