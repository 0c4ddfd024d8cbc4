/*
 * Keeps the local library database in step with server sync data and the files on disk, through
 * one DAO per table that is built once in init from the BookPlayer passed in. Books are stored as
 * download rows, and a download row can own child rows in the series table or the serial split
 * table. Sync methods turn server JSON into DTOs and decide per item whether to insert it, fold it
 * into a package or series parent, or update dates and flags on the stored row, while collecting
 * the items that still need downloading. Deletion runs the other way: rows are read first so their
 * paths are known, then removed, then content, cover, .hsc and .hul files are deleted. The fields
 * bookList, serialList and seriesList hold the last list a query returned, and checkSerialCount
 * reads bookList, so that field must be assigned before it runs.
 */
package com.melveto.mylibrary

import android.database.sqlite.SQLiteException

import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.dao.BookshelfDAO
import com.melveto.mylibrary.dao.CalcBookDAO
import com.melveto.mylibrary.dao.CalcContentDAO
import com.melveto.mylibrary.dao.CalcTocDAO
import com.melveto.mylibrary.dao.DownloadDAO
import com.melveto.mylibrary.dao.LendDAO
import com.melveto.mylibrary.dao.LibraryDAO
import com.melveto.mylibrary.dao.ReadInfoDAO
import com.melveto.mylibrary.dao.SerialSplitDAO
import com.melveto.mylibrary.dao.SeriesDAO
import com.melveto.mylibrary.dto.BookshelfDTO
import com.melveto.mylibrary.dto.CalcBookDTO
import com.melveto.mylibrary.dto.CalcContentDTO
import com.melveto.mylibrary.dto.CalcTocDTO
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.mylibrary.dto.LibraryDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.ui.control.ListItemParcelable

import java.io.File
import java.sql.SQLException
import java.text.ParseException
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state beyond the DAOs and the three cached result lists; each DAO receives the same
 * BookPlayer and a null second argument.
 */
class MyLibraryManager(bookPlayer: BookPlayer) {

    private var bookshelfDAO: BookshelfDAO
    private var downloadDAO: DownloadDAO
    private var lendDAO: LendDAO
    private var libraryDAO: LibraryDAO
    private var serialSplitDAO: SerialSplitDAO
    private var seriesDAO: SeriesDAO
    /**
     * Last list produced by getBookList, getSearchList, getWidgetBookList or
     * getWidgetLockCoverList; checkSerialCount works on this field rather than on a parameter, and
     * each of those calls overwrites it.
     */
    private var bookList: ArrayList<DownloadDTO>? = null
    /**
     * Last result of getSerialList or getWidgetSerialList; replaced on each call.
     */
    private var serialList: ArrayList<SerialSplitDTO>? = null
    /**
     * Last result of getSeriesList or getWidgetSeriesList; replaced on each call.
     */
    private var seriesList: ArrayList<SeriesDTO>? = null
    private var readInfoDAO: ReadInfoDAO
    private val calcBookDAO: CalcBookDAO
    private val calcContentDAO: CalcContentDAO
    private val calcTocDAO: CalcTocDAO

    /**
     * All DAOs are created eagerly, so building one manager constructs ten DAO objects, one per
     * table it touches.
     */
    init {
        downloadDAO = DownloadDAO(bookPlayer, null)
        lendDAO = LendDAO(bookPlayer, null)
        libraryDAO = LibraryDAO(bookPlayer, null)
        serialSplitDAO = SerialSplitDAO(bookPlayer, null)
        seriesDAO = SeriesDAO(bookPlayer, null)
        bookshelfDAO = BookshelfDAO(bookPlayer, null)
        readInfoDAO = ReadInfoDAO(bookPlayer, null)

        calcBookDAO = CalcBookDAO(bookPlayer, null)
        calcContentDAO = CalcContentDAO(bookPlayer, null)
        calcTocDAO = CalcTocDAO(bookPlayer, null)
    }

	/**
	 * 책장 갯수를 반환한다.
	 * 기본책장은 항목 갯수에 포함되지 않는다.
	 *
	 * @return 갯수
	 */
    fun getBookshelfCount(): Long {
        return bookshelfDAO.count()
    }

	/**
	 * 책장 리스트를 반환한다.
	 * 기본책장은 항목은 포함되지 않는다.
	 *
	 * @param start 시작 인덱스
	 * @param limit 제한 갯수
	 * @return 리스트
	 */
    fun getBookshelfList(start: Int, limit: Int): ArrayList<BookshelfDTO> {
        return bookshelfDAO.selectList(start, limit)
    }

	/**
	 * 책장 정보를 조회한다.
	 *
	 * @param id 책장 식별자
	 * @return BookshelfDTO
	 */
    fun getBookshelf(id: Number): BookshelfDTO? {
        // Number is narrowed with toLong, so a fractional id is truncated, e.g. 3.7 becomes 3.
        return bookshelfDAO.select(id.toLong())
    }

	/**
	 * 책장 정보를 조회한다.
	 *
	 * @param name 책장명
	 * @return BookshelfDTO
	 */
    fun getBookshelf(name: String?): BookshelfDTO? {
        return bookshelfDAO.select(name)
    }

	/**
	 * 책장을 추가한다.
	 *
	 * @param name 책장명
	 */
    fun addBookshelf(name: String?) {
        // The name acts as the uniqueness key: when a shelf with this name already exists the call
        // does nothing and reports nothing, so a caller cannot tell a duplicate from a successful
        // add.
        if (bookshelfDAO.select(name) == null) {
            val maxSort = bookshelfDAO.selectMaxSort()
            val dto = BookshelfDTO()
            dto.name = name
            // New shelves go to the end of the order; with a current maximum sort of 4 the new
            // shelf gets 5.
            dto.sort = maxSort + 1
            bookshelfDAO.insert(dto)
        }
    }

	/**
	 * 책장을 수정한다.
	 *
	 * @param dto 책장
	 */
    fun updateBookshelf(dto: BookshelfDTO?) {
        bookshelfDAO.update(dto)
    }

	/**
	 * 책장을 삭제한다.
	 *
	 * @param id 책장 식별자
	 */
    fun deleteBookshelf(id: Long) {
        // Books on the shelf are reassigned to shelf id 0 before the shelf row is removed, so
        // afterwards none of them refers to the deleted id.
        downloadDAO.updateBookshelf(id, 0L)
        bookshelfDAO.delete(id)
    }

	/**
	 * 책장을 이동한다.
	 *
	 * @param name 책장명
	 * @param list 책 download_id
	 */
    fun moveBookshelf(name: String?, list: ArrayList<Long>?) {
        val bookshelfDTO: BookshelfDTO? = bookshelfDAO.select(name)
        // A name that matches no shelf resolves to id 0, so the books are moved to shelf 0 instead
        // of the call failing.
        val _id = if (bookshelfDTO != null) bookshelfDTO.id else 0L
        downloadDAO.moveBookshelf(_id, list)
    }

	/**
	 * 책 갯수를 조회한다.
	 *
	 * @param bookshelf_id 책장 식별자
	 * @return 갯수
	 */
	fun getBookCount(bookshelf_id: Long): Int {
		return downloadDAO.count(bookshelf_id)
	}

	/**
	 * 책 리스트를 조회한다.
	 *
	 * @param bookshelf_id 책장 식별자
	 * @param sort 정렬 기준
	 * @param asc 정렬 방향
	 * @param start 시작 인덱스
	 * @return DownloadDTO 리스트
	 */
	fun getBookList(
			bookshelf_id: Long,
			sort: Sort,
			asc: Asc,
			start: Int,
			limit: Int,
			selectMask: Boolean,
			selectAll: Boolean,
			isLastReadBook: Boolean
	): ArrayList<DownloadDTO>? {

		// The result goes into the bookList field before anything else because checkSerialCount
		// reads the field, not a local.
		bookList = downloadDAO.selectList(
			bookshelf_id,
			sort,
			asc,
			start,
			limit,
			isLastReadBook
		)

		if (bookList != null) {
			// Fills totalSerialCount on each row before the selection mask is applied.
			checkSerialCount()
		}

		// With selectMask set, every row's isChecked is forced to selectAll; with it unset,
		// isChecked keeps whatever the DAO produced.
		if (selectMask) {
			if (bookList != null) {
				val size = bookList!!.size

				for (i in 0 until size) {
					bookList!![i].isChecked = selectAll
				}
			}
		}

		return bookList
	}

	/**
	 * Walks bookList and stores a child count on each row: for service_type 2 the number of serial
	 * split rows under its id, for 11, 8 and 9 the number of series rows; rows of other types keep
	 * their totalSerialCount. One count query is issued per matching row, so a page of 20 such
	 * rows costs 20 queries. bookList must be non-null when this runs.
	 */
	private fun checkSerialCount() {
		val size = bookList!!.size
		for (i in 0 until size) {
			val sdto: DownloadDTO = bookList!![i]
			when (sdto.service_type) {
				2 -> {
					val serialSplitCount = serialSplitDAO.count(sdto.id)
					sdto.totalSerialCount = serialSplitCount
				}
				11, 8, 9 -> {
					val seriesCount = seriesDAO.count(sdto.id)
					sdto.totalSerialCount = seriesCount
				}
			}
		}
	}

	/**
	 * 위젯에 표시할 책 목록을 조회한다.
	 */
	fun getWidgetBookList(array: IntArray?): ArrayList<DownloadDTO>? {
		// Like the other list queries this replaces bookList, so the next getBookList or
		// getSearchList call reassigns it before counting.
		bookList = downloadDAO.selectUnlockReadListNotInServiceType(array)
		return bookList
	}

	fun getWidgetLockCoverList(array: IntArray?): ArrayList<DownloadDTO>? {
		bookList = downloadDAO.selectLockListInServiceType(array)
		return bookList
	}

	/**
	 * 책 상세 정보를 조회한다.
	 *
	 * @param download_id
	 * @return
	 */
	fun getBook(download_id: Long): DownloadDTO? {
		return downloadDAO.select(download_id)
	}

	fun findBook(book_num: String?): DownloadDTO? {
		// Passes null for split number and file type to the same DAO query the three-argument
		// overload uses.
		return downloadDAO.findBookLimit1(book_num, null, null)
	}

	fun findBookI(expire_code: String?): DownloadDTO? {
		// Same as findBook but keyed on expire_code, with file_code and file_type left null.
		return downloadDAO.findBookLimit1I(expire_code, null, null)
	}

	fun findBook(book_num: String?, split_num: String?, file_type: String?): DownloadDTO? {
		return downloadDAO.findBookLimit1(book_num, split_num, file_type)
	}

	fun findBookI(expire_code: String?, file_code: String?, file_type: String?): DownloadDTO? {
		return downloadDAO.findBookLimit1I(expire_code, file_code, file_type)
	}

	fun findBook(
			user_num: String?,
			book_num: String?,
			split_num: String?,
			file_type: String?
	): DownloadDTO? {
		// Adds user_num as a further key through the four-argument DAO variant.
		return downloadDAO.findBookLimit1(user_num, book_num, split_num, file_type)
	}

	/**
	 * 시리즈일 경우 시리즈 번호로 시리즈 첫번째 책을 가져온다.
	 */
	fun findDownloadSeries(series_num: String?): DownloadDTO? {
		return downloadDAO.findDownloadSeries(series_num)
	}

	fun getSerialCount(download_id: Long): Int {
		return serialSplitDAO.count(download_id)
	}

	fun getSerialList(
			download_id: Long,
			sort: Sort,
			asc: Asc,
			start: Int,
			limit: Int,
			selectMask: Boolean,
			selectAll: Boolean,
			isLastReadBook: Boolean
	): ArrayList<SerialSplitDTO>? {
		// Stored in serialList and returned as the same list object, so later isChecked changes by
		// the caller are visible through the field as well.
		serialList = serialSplitDAO.selectList(
				download_id, sort, asc, start, limit, isLastReadBook
		)
		if (selectMask && serialList != null) {
			val size: Int = serialList!!.size
			for (i in 0 until size) {
				serialList!![i].isChecked = selectAll
			}
		}
		return serialList
	}

	fun getWidgetSerialList(list: ArrayList<DownloadDTO>?): ArrayList<SerialSplitDTO>? {
		// A null input list is passed on as null, not as an empty id list, so the two cases reach
		// the DAO differently.
		var idList: ArrayList<Long?>? = null
		if (list != null) {
			idList = ArrayList<Long?>()
			// Only ids are collected; the other fields of each download row are not used.
			for (dto: DownloadDTO in list) {
				idList.add(dto.id)
			}
		}
		serialList = serialSplitDAO.selectReadListNotInDownloadId(idList)
		return serialList
	}

	fun getSerial(id: Long): SerialSplitDTO? {
		return serialSplitDAO.select(id)
	}

	fun findSerialBySerialCount(
			download_id: Long,
			serialcount: Int,
			file_type: String
	): SerialSplitDTO? {
		return serialSplitDAO.selectSerialCount(download_id, serialcount, file_type)
	}

	fun findSerial(download_id: Long, split_num: String, file_type: String): SerialSplitDTO? {
		return serialSplitDAO.selectSerial(download_id, split_num, file_type)
	}

	fun getSeriesCount(download_id: Long): Int {
		return seriesDAO.count(download_id)
	}

	fun getSeriesList(
			download_id: Long,
			sort: Sort,
			asc: Asc,
			start: Int,
			limit: Int,
			selectMask: Boolean,
			selectAll: Boolean,
			isLastReadBook: Boolean
	): ArrayList<SeriesDTO>? {
		seriesList = seriesDAO.selectList(
				download_id, sort, asc, start, limit, isLastReadBook
		)
		if (selectMask && seriesList != null) {
			val size: Int = seriesList!!.size
			for (i in 0 until size) {
				seriesList!![i].isChecked = selectAll
			}
		}
		return seriesList
	}

	fun getWidgetSeriesList(list: ArrayList<DownloadDTO>?): ArrayList<SeriesDTO>? {
		// Mirrors getWidgetSerialList for the series table, with the same null handling.
		var idList: ArrayList<Long?>? = null
		if (list != null) {
			idList = ArrayList<Long?>()
			for (dto: DownloadDTO in list) {
				idList.add(dto.id)
			}
		}
		seriesList = seriesDAO.selectReadListNotInDownloadId(idList)
		return seriesList
	}

	fun getSeries(id: Long): SeriesDTO? {
		return seriesDAO.select(id)
	}

	fun findSeries(
			download_id: Long,
			book_num: String?,
			split_num: String?,
			file_type: String?
	): SeriesDTO? {
		return seriesDAO.findSeriesLimit1(download_id, book_num, split_num, file_type)
	}

	fun findSeriesI(
			download_id: Long,
			expire_code: String?,
			file_code: String?,
			file_type: String?
	): SeriesDTO? {
		return seriesDAO.findSeriesLimit1I(download_id, expire_code, file_code, file_type)
	}

	fun findSeries(book_num: String?, split_num: String?, file_type: String?): SeriesDTO? {
		return seriesDAO.findSeriesLimit1(book_num, split_num, file_type)
	}

	fun findSeriesI(expire_code: String?, file_code: String?, file_type: String?): SeriesDTO? {
		return seriesDAO.findSeriesLimit1I(expire_code, file_code, file_type)
	}

	/**
	 * Looks up the row at a given series_count and aud_count within one download id;
	 * findSeriesPrevSplit and findSeriesNextSplit call the DAO variant directly with aud_count 0.
	 */
	@Throws(SQLiteException::class)
	fun findSeries(
			download_id: Long,
			file_type: String?,
			series_count: Int,
			aud_count: Int
	): SeriesDTO? {
		return seriesDAO.findSeriesLimit1(download_id, file_type, series_count, aud_count)
	}

	@Throws(SQLiteException::class)
	fun findSeriesPrevSplit(
			download_id: Long,
			book_num: String?, split_num: String?,
			file_type: String?,
			series_count: Int
	): SeriesDTO? {
		// First tries a neighbour within the same book_num by split number; only when there is
		// none does it step back to the previous series_count.
		var seriesDTO: SeriesDTO? = seriesDAO.findSeriesPrevSplit(book_num, split_num, file_type)
		if (seriesDTO != null) {
			return seriesDTO
		}
		// Example: at series_count 3 with no earlier split in the same book, the row at count 2 is
		// found and its last split returned; at series_count 1 the previous count is 0, so the
		// method returns null without a second query.
		val prevSeriesCount = series_count - 1
		if (prevSeriesCount > 0) {
			seriesDTO = seriesDAO.findSeriesLimit1(download_id, file_type, prevSeriesCount, 0)
			if (seriesDTO != null) {
				// The row at the previous count only identifies that book; the result is that
				// book's last split for the same file type, not the row just found.
				return seriesDAO.findSeriesLastSplit(seriesDTO.book_num, seriesDTO.file_type)
			}
		}
		return null
	}

	@Throws(SQLiteException::class)
	fun findSeriesNextSplit(
			download_id: Long,
			book_num: String?, split_num: String?,
			file_type: String?,
			series_count: Int
	): SeriesDTO? {
		// Same two-step search as findSeriesPrevSplit, first within the book, then across to the
		// next series_count.
		var seriesDTO: SeriesDTO? = seriesDAO.findSeriesNextSplit(book_num, split_num, file_type)
		if (seriesDTO != null) {
			return seriesDTO
		}
		// There is no upper bound: at the last volume the count + 1 lookup finds nothing and null
		// is returned.
		val nextSeriesCount = series_count + 1
		seriesDTO = seriesDAO.findSeriesLimit1(download_id, file_type, nextSeriesCount, 0)
		if (seriesDTO != null) {
			// The first split of the next volume is returned, so navigation lands at its start.
			return seriesDAO.findSeriesFirstSplit(seriesDTO.book_num, seriesDTO.file_type)
		}
		return null
	}

	/**
	 * Writes only id, download_time and file_name; other changed fields on dto are not saved by
	 * this call.
	 */
	fun updateDownloadTimeAndFilePath(dto: DownloadDTO) {
		downloadDAO.updateDownloadTimeAndFilePath(
				dto.id, dto.download_time, dto.file_name
		)
	}

	fun updateExpireDate(dto: DownloadDTO) {
		downloadDAO.updateExpireDate(dto.id, dto.expire_date)
	}

	/**
	 * Lets callers store an expire date that differs from dto.expire_date without changing the DTO
	 * itself.
	 */
	fun updateExpireDate(dto: DownloadDTO, expireDate: String) {
		downloadDAO.updateExpireDate(dto.id, expireDate)
	}

	fun updateExpireDate(dto: SerialSplitDTO) {
		serialSplitDAO.updateExpireDate(dto.id, dto.expire_date)
	}

	fun updateExpireDate(dto: SeriesDTO) {
		seriesDAO.updateExpireDate(dto.id, dto.expire_date)
	}

	fun updateSerialDownloadTimeAndFilePath(dto: SerialSplitDTO) {
		serialSplitDAO.updateDownloadTime(
				dto.id,
				dto.download_time, dto.file_name
		)
	}

	fun updateSeriesDownloadTimeAndFilePath(dto: SeriesDTO) {
		seriesDAO.updateDownloadTime(dto.id, dto.download_time, dto.file_name)
	}

	/**
	 * Only id, last_read_time and read_progress reach the database; the serial and series variants
	 * below do the same for their tables.
	 */
	fun updateDownloadLastReadTimeAndReadProgress(dto: DownloadDTO) {
		downloadDAO.updateLastReadTimeAndReadProgress(
				dto.id, dto.last_read_time, dto.read_progress
		)
	}

	fun updateSerialLastReadTimeAndReadProgress(dto: SerialSplitDTO) {
		serialSplitDAO.updateLastReadTimeAndReadProgress(
				dto.id, dto.last_read_time, dto.read_progress
		)
	}

	fun updateSeriesLastReadTimeAndReadProgress(dto: SeriesDTO) {
		seriesDAO.updateLastReadTimeAndReadProgress(
				dto.id, dto.last_read_time, dto.read_progress
		)
	}

	/**
	 * 시리즈 브라우징에서 첫번째 시리즈 북의 이용기간을 가장 가까운 이용기간으로 업데이트한다.
	 * [downloadId] 시리즈 첫번째 책의 downloadId
	 */
	fun updateSeriesFirstBookExpireDateToNearest(downloadId: Long) {
		// Keeps the parent download row's expire date in step with its splits: whichever split the
		// DAO reports as nearest supplies the value.
		val book = getBook(downloadId)
		val seriesSplit = seriesDAO.findSeriesNearestExpireDate(downloadId)
		if (book != null && seriesSplit != null) {
			// Null dates on either side are compared as empty strings, so a null parent date and a
			// null split date count as equal and nothing is written, while a null split date
			// against a set parent date writes an empty string.
			val bookExpireDate = book.expire_date ?: ""
			val seriesExpireDate = seriesSplit.expire_date ?: ""
			if (bookExpireDate != seriesExpireDate) {
				updateExpireDate(book, seriesExpireDate)
			}
		}
	}

	/**
	 * Serial counterpart of updateSeriesFirstBookExpireDateToNearest, with the same null-to-empty
	 * comparison.
	 */
	fun updateSerialFirstBookExpireDateToNearest(downloadId: Long) {
		val book: DownloadDTO? = getBook(downloadId)
		val bookExpire: SerialSplitDTO? = serialSplitDAO.findSerialNearestExpireDate(downloadId)
		if (book != null && bookExpire != null) {
			val bookExpireDate = book.expire_date ?: ""
			val serialExpireDate = bookExpire.expire_date ?: ""
			if (bookExpireDate != serialExpireDate) {
				updateExpireDate(book, serialExpireDate)
			}
		}
	}

	/**
	 * 책장 > 락커 > 책의 비밀번호 업데이트
	 */
	fun updateLockPassword(dto: DownloadDTO) {
		downloadDAO.updateLockPassword(dto)
	}

	fun getLibrary(library_id: String?): LibraryDTO? {
		return libraryDAO.select(library_id)
	}

	@Throws(SQLiteException::class)
	fun updateLend(dto: LendDTO?) {
		lendDAO.update(dto)
	}

	fun findLend(download_id: Long): LendDTO? {
		return lendDAO.selectSeriesLimit1(download_id)
	}

	fun findLendPackage(download_id: Long): ArrayList<LendDTO>? {
		return lendDAO.select(download_id)
	}

	fun findLendPackage(download_id: Long, series_id: Long): LendDTO? {
		return lendDAO.select(download_id, series_id)
	}

	/**
	 * The row is read before it is deleted because the file cleanup below needs its type, codes
	 * and file path.
	 */
	fun deleteBook(id: Long) {
		val bookDTO: DownloadDTO? = downloadDAO.select(id)

		// The database row is deleted even when the select found nothing; a missing row just skips
		// the file cleanup. Child series or serial rows are not touched here, unlike in
		// deleteBookList.
		downloadDAO.delete(id)

		if (bookDTO == null) {
			return
		}
		// Rows of service_type 12 lose their database row but no files are deleted.
		if (bookDTO.service_type == 12) {
			return
		}
		// Rows that isIBook accepts are cleaned up by expire_code and file_code, others by
		// book_num; both paths also delete the cover image for this top-level row.
		if (BookPlayer.Companion.isIBook(bookDTO)) {
			deleteFileI(
					_downloadId = id, expire_code = bookDTO.expire_code, file_code = bookDTO.file_code,
					path = bookDTO.file_name, isBookDto = true
			)
		} else {
			deleteFile(
					_downloadId = id, bookNum = bookDTO.book_num, splitNum = null,
					path = bookDTO.file_name, isDeleteImageFile = true
			)
		}
	}

	fun deleteSeries(id: Long) {
		// Only an existing series row triggers any work; an unknown id is ignored.
		val seriesSplit = seriesDAO.select(id)
		if (seriesSplit != null) {
			// For service_type 3 the lend row tied to this download id and series id is removed as
			// well.
			if (seriesSplit.service_type == 3) {
				lendDAO.delete(seriesSplit.download_id, seriesSplit.id)
			}
			// The series row is deleted before the parent date refresh, so the nearest-date lookup
			// no longer sees it, and before the file step, so the sharing checks there run against
			// the table without this entry.
			seriesDAO.delete(id)
			updateSeriesFirstBookExpireDateToNearest(seriesSplit.download_id)
			if (BookPlayer.Companion.isIBook(seriesSplit)) {
				deleteFileI(
						_downloadId = seriesSplit.download_id, expire_code = seriesSplit.expire_code,
						file_code = seriesSplit.file_code, path = seriesSplit.file_name, isBookDto = false
				)
			} else {
				// A single split removal passes false and leaves the book cover in place; only
				// deleteDownloadSeriesList passes true.
				deleteFile(
						_downloadId = seriesSplit.download_id, bookNum = seriesSplit.book_num,
						splitNum = seriesSplit.split_num, path = seriesSplit.file_name, isDeleteImageFile = false
				)
			}
		}
	}

	fun deleteSerial(id: Long) {
		val serial: SerialSplitDTO? = serialSplitDAO.select(id)
		if (serial != null) {
			// Same order as deleteSeries: row first, then the parent's expire date, then files.
			serialSplitDAO.delete(serial.download_id, id)
			updateSerialFirstBookExpireDateToNearest(serial.download_id)
			deleteSerialFile(serial)
		}
	}

	fun deleteBookList(list: List<Long?>?) {
		// Rows are fetched with selectIn before the bulk delete so their types and paths are still
		// available afterwards.
		val bookList: ArrayList<DownloadDTO>? = downloadDAO.selectIn(list)

		downloadDAO.delete(list)

		// deleteList removes lend rows and files for each top-level row; the loop below then
		// removes the child rows of series and serial parents.
		deleteList(bookList)

		if (bookList != null) {
			val size: Int = bookList.size
			for (i in 0 until size) {
				// service_type 11, 8 and 9 own series rows and 2 owns serial split rows; other
				// types have no children to remove.
				when (bookList[i].service_type) {
					11, 8, 9 -> {
						deleteDownloadSeriesList(bookList[i].id)
					}
					2 -> {
						deleteDownloadSerialList(bookList[i].id)
					}
				}
			}
		}
	}

	fun deleteSerialList(download_id: Long, list: List<Long?>?) {
		// A null or empty id list returns before any query, so the parent's expire date is not
		// recalculated either.
		if (list.isNullOrEmpty()) {
			return
		}
		val serialList: ArrayList<SerialSplitDTO>? = serialSplitDAO.selectIn(list)

		serialSplitDAO.delete(download_id, list)

		// Recalculated once for the whole batch rather than once per row.
		updateSerialFirstBookExpireDateToNearest(download_id)

		deleteSerialList(serialList)
	}

	fun deleteSeriesList(download_id: Long, list: List<Long?>?) {
		if (list.isNullOrEmpty()) {
			return
		}
		val seriesList: ArrayList<SeriesDTO>? = seriesDAO.selectIn(list)

		seriesDAO.delete(download_id, list)
		updateSeriesFirstBookExpireDateToNearest(download_id)

		// false keeps each book cover on disk when individual splits are removed.
		deleteSeriesList(seriesList, false)
	}

	/**
	 * Removes every serial split of one parent: rows are read, deleted in one call, then their
	 * files are deleted one by one.
	 */
	private fun deleteDownloadSerialList(downloadId: Long) {
		val list: ArrayList<SerialSplitDTO>? = serialSplitDAO.selectListByDownloadId(downloadId)
		serialSplitDAO.deleteAll(downloadId)
		deleteSerialList(list)
	}

	/**
	 * Same as deleteDownloadSerialList for series rows, but passes true so covers go too; it is
	 * only reached from deleteBookList, after the parent row has been deleted.
	 */
	private fun deleteDownloadSeriesList(downloadId: Long) {
		val list: ArrayList<SeriesDTO>? = seriesDAO.selectListByDownloadId(downloadId)
		seriesDAO.deleteAll(downloadId)
		deleteSeriesList(list, true)
	}

	/**
	 * S8, S9 단권 파일을 삭제한다.
	 * 단권일시엔 book_num, split_num, file_type 모두 이용하여 삭제, 업데이트 할 수 있다. (1:1 관계이므로)
	 *
	 * @param isDeleteImageFile 커버 이미지 삭제 여부
	 */
	private fun deleteFile(
			`_downloadId`: Long,
			bookNum: String?, splitNum: String?, path: String?,
			isDeleteImageFile: Boolean
	) {
		// Without a book_num neither the cover path nor the key for the sharing check can be
		// built, so nothing is deleted.
		if (bookNum == null) {
			return
		}


		// 책 커버 이미지 삭제
		if (isDeleteImageFile) {
			// The cover is named after book_num alone, e.g. book_num 12345 gives
			// defaultBookImgPath followed by /12345.jpg.
			val bookImagePath: String = BookPlayer.instance.getAppEnvironment()!!.defaultBookImgPath + "/" + bookNum + ".jpg"
			val bookImageFile: File = File(bookImagePath)
			if (bookImageFile.exists()) {
				bookImageFile.delete()
			}
		}
		// The cover is handled before this check, so an entry without a content path can still
		// lose its cover.
		if (path.isNullOrEmpty()) {
			return
		}
		// A path that is a directory is left alone; only a plain file is deleted.
		val file = File(path)
		// 콘텐츠 파일 삭제
		if (file.exists() && !file.isDirectory) {
			file.delete();
		}
		// 같은 split_num을 쓰는 다른 파일이 없으면 연동되는 파일( hsc, hul )을 삭제한다.
		if (splitNum == null || !seriesDAO.hasFileTypeSameSplitNum(`_downloadId`, bookNum, splitNum)) {
			// A null splitNum, which top-level book deletion passes, skips the sharing check and
			// always reaches this step. Companions share the content file's name up to its last
			// dot: /books/abc.epub yields /books/abc.hsc and /books/abc.hul, and a path with no
			// dot has no companions removed.
			val indexOfDot: Int = path.lastIndexOf(".")
			if (indexOfDot != -1) {
				var deleteFilePath: String = path.substring(0, indexOfDot) + ".hsc"
				var tempFile = File(deleteFilePath)
				if (tempFile.exists()) {
					tempFile.delete();
				}
				deleteFilePath = path.substring(0, indexOfDot) + ".hul"
				tempFile = File(deleteFilePath)
				if (tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
	}

	/**
	 * S8, S9 단권 파일을 삭제한다.
	 * 단권일시엔 expire_code, file_code 모두 비교하여 삭제, 업데이트 할 수 있다. (1:1 관계이므로)
	 *
	 * @param isBookDto 책 항목 여부
	 */
	private fun deleteFileI(
			`_downloadId`: Long,
			`expire_code`: String?,
			`file_code`: String?,
			path: String?,
			isBookDto: Boolean
	) {
		// expire_code keys both the cover lookup and the sharing check, so without it nothing is
		// deleted; file_code is asserted non-null in the cover lookup, so a row with expire_code
		// but no file_code throws before any file is touched.
		if (expire_code == null) {
			return
		}
		// 책 커버 이미지 삭제
		val file: File = BookPlayer.Companion.getCoverImageFileI(`expire_code`, `file_code`!!)
		var book: DownloadDTO? = null
		// For a split the cover is only removed when no download row with the same expire_code and
		// file_code remains; for a book row it is removed unconditionally.
		if (!isBookDto) {
			book = findBookI(expire_code, file_code, null)
			if (book == null) {
				if (file.exists()) {
					file.delete()
				}
			}
		} else {
			if (file.exists()) {
				file.delete()
			}
		}
		if (path.isNullOrEmpty()) {
			return
		}

		val file2: File = File(path)
		// 콘텐츠 파일 삭제
		if (file2.exists() && !file2.isDirectory) {
			file2.delete();
		}
		// 같은 file_code를 쓰는 다른 파일이 없으면 연동되는 파일( hsc, hul )을 삭제한다.
		if (!seriesDAO.hasFileTypeSameFileCodeI(`_downloadId`, `expire_code`, `file_code`)) {
			// Unlike deleteFile there is no null shortcut before the sharing check, which is keyed
			// on expire_code and file_code; the companion names are built the same way.
			val indexOfDot = path.lastIndexOf(".")
			if (indexOfDot != -1) {
				var deleteFilePath = path.substring(0, indexOfDot) + ".hsc"
				var tempFile = File(deleteFilePath)
				if (tempFile.exists()) {
					tempFile.delete();
				}
				deleteFilePath = path.substring(0, indexOfDot) + ".hul"
				tempFile = File(deleteFilePath)
				if (tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
	}

	/**
	 * No cover image is touched here; only the content file and, when no other split of the parent
	 * shares the split number, its .hsc and .hul companions.
	 */
	private fun deleteSerialFile(dto: SerialSplitDTO?) {
		if (dto == null) {
			return
		}
		val path = dto.file_name
		if (path.isNullOrEmpty()) {
			return
		}

		val file = File(path)
		// 콘텐츠 파일 삭제
		if (file.exists()) {
			file.delete();
		}
		// 같은 split_num을 쓰는 다른 파일이 없으면 연동되는 파일( hsc, hul )을 삭제한다.
		if (!serialSplitDAO.hasFileTypeSameSplitNum(dto.download_id, dto.split_num)) {
			// The sharing check is scoped to the parent download id and the split number, without
			// file type.
			val indexOfDot = path.lastIndexOf(".")
			if (indexOfDot != -1) {
				var deleteFilePath = path.substring(0, indexOfDot) + ".hsc"
				var tempFile = File(deleteFilePath)
				if (tempFile.exists()) {
					tempFile.delete();
				}
				deleteFilePath = path.substring(0, indexOfDot) + ".hul"
				tempFile = File(deleteFilePath)
				if (tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
	}

	/**
	 * 서재에 포함되지 않은 파일 삭제
	 *
	 * @param path 삭제할 파일의 경로
	 */
	fun deleteBookFileNoLogin(path: String?) {
		// Removes one file by path without reading or changing any database row.
		if (path.isNullOrEmpty()) return

		val file = File(path)
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Per top-level row: lend data is dropped for service_type 3 and 11, rows of type 12 are then
	 * skipped, and the rest have content, companion and cover files deleted.
	 */
	private fun deleteList(list: ArrayList<DownloadDTO>?) {
		if (list != null) {
			for (downloadDTO: DownloadDTO in list) {
				// 대출 도서이면 대출 정보를 삭제한다
				if (downloadDTO.service_type == 3
						|| downloadDTO.service_type == 11) {
					// Series id 0 matches the key mergeB2BLend uses when it looks up a lend row
					// that belongs to a standalone book.
					lendDAO.delete(downloadDTO.id, 0L)
				}

				if (downloadDTO.service_type == 12) {
					continue
				}

				if (BookPlayer.Companion.isIBook(downloadDTO)) {
					deleteFileI(downloadDTO.id, downloadDTO.expire_code, downloadDTO.file_code, downloadDTO.file_name, true)
				} else {
					deleteFile(downloadDTO.id, downloadDTO.book_num, null, downloadDTO.file_name, true)
				}
			}
		}
	}

	private fun deleteSerialList(list: ArrayList<SerialSplitDTO>?) {
		if (list != null) {
			for (serialSplitDTO: SerialSplitDTO in list) {
				deleteSerialFile(serialSplitDTO)
			}
		}
	}

	private fun deleteSeriesList(list: ArrayList<SeriesDTO>?, isDeleteImageFile: Boolean) {
		if (list != null) {
			for (seriesDTO: SeriesDTO in list) {
				// Series rows of service_type 3 also lose their lend row keyed by download id and
				// series id.
				if (seriesDTO.service_type == 3) {
					lendDAO.delete(seriesDTO.download_id, seriesDTO.id)
				}
				if (BookPlayer.Companion.isIBook(seriesDTO)) {
					deleteFileI(seriesDTO.download_id, seriesDTO.expire_code, seriesDTO.file_code, seriesDTO.file_name, false)
				} else {
					deleteFile(seriesDTO.download_id, seriesDTO.book_num, seriesDTO.split_num, seriesDTO.file_name, isDeleteImageFile)
				}
			}
		}
	}

	/**
	 * 책장, 도서검색 > 단행본+시리즈+시리얼 통합 한번에 검색
	 */
	fun getSearchCount(query: String?): Int {
		return downloadDAO.countSearch(query)
	}

	fun getSearchList(
			query: String?,
			sort: Sort,
			asc: Asc,
			start: Int,
			limit: Int,
			mask: Boolean,
			isSelectAll: Boolean
	): ArrayList<DownloadDTO>? {
		// The apply block stores the list in bookList before checkSerialCount, which reads that
		// field; the list returned is that same object.
		return downloadDAO.queryList(
				query, sort, asc, start, limit
		).apply {
			bookList = this
			if (this != null) {
				checkSerialCount()
			}
			if (mask && this != null) {
				for (i in 0 until this.size) {
					this[i].isChecked = isSelectAll
				}
			}
		}
	}

	/**
	 * 서재 목록을 저장한다
	 *
	 * @param arr 서재 목록 JSONArray
	 */
	fun putMyLibraryBook(arr: JSONArray?): ArrayList<DownloadDTO>? {
		// A null array returns null, the same as a failure, so callers cannot tell the two apart.
		if (arr == null) return null

		var list: ArrayList<DownloadDTO>? = null

		// Every element is parsed before anything is written, so a non-object element
		// (optJSONObject gives null and the !! throws) or a missing required key stops the batch
		// before any database change, printing the stack trace and returning null.
		try {
			val downloadDTOList: ArrayList<DownloadDTO> = ArrayList<DownloadDTO>()
			for (i in 0 until arr.length()) {
				downloadDTOList.add(makeDownloadBook(arr.optJSONObject(i)!!))
			}

			// null for the download list means no download candidates are collected.
			list = this.putMyLibraryBook(downloadDTOList, null)
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return list
	}

	fun putMyLibraryBook(
			arr: List<DownloadDTO?>, downloadDtoList: ArrayList<ListItemParcelable>?
	): ArrayList<DownloadDTO>? {
		// Errors from any item are caught here, printed and turned into null, but rows already
		// written for earlier items stay in the database.
		try {
			// 추가된 리스트
			val `add`: ArrayList<DownloadDTO> = ArrayList<DownloadDTO>()
			// 업데이트 이미지 리스트
			val bookImageList: ArrayList<DownloadDTO> = ArrayList<DownloadDTO>()
			// Null entries are dropped. New standalone books are only collected in add during the
			// loop and inserted together by addMyLibrary afterwards, which lets a later item with
			// the same book_num or expire_code turn an earlier one into a package before it is
			// stored.
			for (dto: DownloadDTO in arr.filterNotNull()) {
				if (BookPlayer.Companion.isIBook(dto)) {
					// For rows that isIBook accepts, a non-empty expire_time replaces expire_date
					// and a non-empty file_title replaces name before any comparison.
					if (!dto.expire_time.isNullOrEmpty()) {
						dto.expire_date = dto.expire_time
					}
					if (!dto.file_title.isNullOrEmpty()) {
						dto.name = dto.file_title
					}

					putInterParkBook(dto, downloadDtoList, `add`, bookImageList)
				} else {
					putMelvetoBook(dto, downloadDtoList, `add`, bookImageList)
				}
			}
			// Rows actually inserted are appended to bookImageList, which is what the method
			// returns.
			val packageList = addMyLibrary(`add`)
			if (packageList != null) {
				for (packageDTO: DownloadDTO in packageList) {
					bookImageList.add(packageDTO)
				}
			}
			return bookImageList
		} catch (e: Exception) {
			e.printStackTrace()
			return null
		}
	}

	/**
	 * 시리즈 형태로 인서트 될경우 중복 데이터가 있는지 없는지 검사하고 시리즈 북 서재에 추가한다.
	 */
	private fun putInterParkBook(book: DownloadDTO, downloadDtoList: ArrayList<ListItemParcelable>?,
	                             add: ArrayList<DownloadDTO>, bookImageList: ArrayList<DownloadDTO>) {
		// Case 1: a package already exists for this user, expire_code and file_code. It is
		// normalised by mergePackageToSeriesI, this book becomes one of its splits, and the
		// package's file_code and image_url are updated only on the object placed in the returned
		// list.
		val downloadSeriesBookExist = downloadDAO.findPackageI(book.user_num, book.expire_code, book.file_code)
		if (downloadSeriesBookExist != null) {
			mergePackageToSeriesI(downloadSeriesBookExist)
			val seriesBook = putMyLibraryPackageI(downloadSeriesBookExist.id, book)
			downloadSeriesBookExist.file_code = book.file_code
			downloadSeriesBookExist.image_url = book.image_url
			bookImageList.add(downloadSeriesBookExist)
			if (downloadDtoList != null && seriesBook != null &&
					seriesBook.isDownload && !seriesBook.isDownloaded) {
				downloadDtoList.add(seriesBook)
			}
		} else if (isExistsExpireCode(add, book.expire_code)) {
			// Case 2: an earlier item of this batch has the same expire_code, so the two are
			// combined under a service_type 9 row, newly inserted or reused, and both become its
			// splits.
			val serviceType = book.service_type
			val insertSeriesFirstBook = insertPackageI(book)
			val oldBook = removeExpireCode(add, book)
			// insertPackageI set service_type 9 on the book object; the original value is put back
			// on the returned row so the first split copied from it keeps the book's own type.
			insertSeriesFirstBook.service_type = serviceType
			val seriesBook = putMyLibraryPackageI(insertSeriesFirstBook.id, insertSeriesFirstBook)
			if (downloadDtoList != null && seriesBook != null &&
					seriesBook.isDownload && !seriesBook.isDownloaded) {
				downloadDtoList.add(seriesBook)
			}
			// oldBook is non-null here because isExistsExpireCode has just found a match in add.
			val oldSeriesBook = putMyLibraryPackageI(insertSeriesFirstBook.id, oldBook!!)
			if (downloadDtoList != null && oldSeriesBook != null &&
					oldSeriesBook.isDownload && !oldSeriesBook.isDownloaded) {
				downloadDtoList.add(oldSeriesBook)
			}
			bookImageList.add(insertSeriesFirstBook)
			bookImageList.add(oldBook)
		} else {
			// Case 3: a standalone book. A stored row for the same user and expire_code that
			// isB2CKpcBook accepts but has another file_type is deleted, and the book is then
			// handled as new.
			var downloadBook = downloadDAO.selectBookLimit1I(book.user_num, book.expire_code)
			if (downloadBook != null && BookPlayer.Companion.isB2CKpcBook(downloadBook) && downloadBook.file_type != book.file_type) {
				deleteBook(downloadBook.id)
				downloadBook = null
			}

			// Download candidates: a book with no stored row is always queued; a stored row only
			// when not yet downloaded, after taking the new view and download flags. Dates are not
			// compared on this path.
			if (downloadDtoList != null && book.isDownload) {
				if (downloadBook == null) {
					downloadDtoList.add(book)
				}
				else if (downloadBook != null && !downloadBook.isDownloaded) {
					downloadBook!!.view_yn = book.view_yn
					downloadBook.download_yn = book.download_yn
					downloadDtoList.add(downloadBook)
				}
			}

			// Added to add whether or not a stored row exists; addMyLibrary later skips items
			// equal to stored rows.
			add.add(book)
		}
	}

	/**
	 * Declared to throw so date parse errors from putMyLibrarySeries and the comparisons propagate
	 * to putMyLibraryBook's catch.
	 */
	@Throws(Exception::class)
	private fun putMelvetoBook(
			book: DownloadDTO, downloadDtoList: ArrayList<ListItemParcelable>?,
			add: ArrayList<DownloadDTO>, bookImageList: ArrayList<DownloadDTO>
	) {
		// series_num이 있으면 시리즈이다. 시리즈는 series_num으로 DownloadDTO를 만들고
		// 각 파일 정보는 SeriesDTO로 만든다.
		if (!book.series_num.isNullOrEmpty()) {
			// When a before_series_num is given, the row stored under it is renamed to the new
			// series_num first, so insertSeriesFirstBook finds it instead of creating a second
			// parent.
			if (!book.before_series_num.isNullOrEmpty()) {
				val previousSeries = downloadDAO.findDownloadSeries(book.before_series_num)
				if (previousSeries != null) {
					downloadDAO.updateDownloadSeries_num(previousSeries.id, book.series_num)
				}
			}

			// Parent row for the series_num, created on first sight; the book itself is then
			// stored as a series split under it.
			val insertSeriesFirstBook = insertSeriesFirstBook(book.series_num, book)
			val seriesBook = putMyLibrarySeries(insertSeriesFirstBook, book)
			// Widens the parent's dates to cover this split: earliest order_time, latest
			// expire_date.
			compareDownloadSeriesOrderTimeAndExpireDate(insertSeriesFirstBook, seriesBook)
			bookImageList.add(insertSeriesFirstBook)
			bookImageList.add(book)
			if (downloadDtoList != null && seriesBook != null) {
				if (seriesBook.isDownload) {
					// A downloadable split is queued when not yet downloaded or when its stored
					// expire date changed; isChangedExpireDate is asserted non-null here.
					if (!seriesBook.isDownloaded || seriesBook.isChangedExpireDate!!) {
						downloadDtoList.add(seriesBook)
					}
				}
			}
		} else {
			// Without a series_num the same three cases as putInterParkBook apply, keyed on
			// user_num, book_num and split_num instead of expire_code.
			val packageBook = downloadDAO.findPackage(book.user_num, book.book_num, book.split_num)
			if (packageBook != null) {
				mergePackageToSeries(packageBook)
				val seriesBook = putMyLibraryPackage(packageBook.id, book)
				bookImageList.add(packageBook)
				if (downloadDtoList != null && seriesBook != null) {
					if (seriesBook.isDownload) {
						if (!seriesBook.isDownloaded || seriesBook.isChangedExpireDate!!) {
							downloadDtoList.add(seriesBook)
						}
					}
				}
			} else if (isExistsBookNum(add, book.book_num)) {
				// Case 2 as in putInterParkBook, but putMyLibraryPackage also compares expire
				// dates, and only the parent row is added to bookImageList.
				val serviceType = book.service_type
				val insertSeriesFirstBook = insertPackage(book)
				val oldBook = removeBookNum(add, book)
				insertSeriesFirstBook.service_type = serviceType
				val seriesBook = putMyLibraryPackage(insertSeriesFirstBook.id, insertSeriesFirstBook)
				if (downloadDtoList != null && seriesBook != null) {
					if (seriesBook.isDownload) {
						if (!seriesBook.isDownloaded || seriesBook.isChangedExpireDate!!) {
							downloadDtoList.add(seriesBook)
						}
					}
				}
				val oldSeriesBook = putMyLibraryPackage(insertSeriesFirstBook.id, oldBook!!)
				if (downloadDtoList != null && oldSeriesBook != null) {
					if (oldSeriesBook.isDownload) {
						if (!oldSeriesBook.isDownloaded || oldSeriesBook.isChangedExpireDate!!) {
							downloadDtoList.add(oldSeriesBook)
						}
					}
				}
				bookImageList.add(insertSeriesFirstBook)
			} else {
				var downloadBook = downloadDAO.selectBookLimit1(book.user_num, book.book_num)
				// A stored row that isB2CKpcBook accepts but with another file_type is deleted,
				// and the book is then handled as new.
				if (downloadBook != null && BookPlayer.Companion.isB2CKpcBook(downloadBook) && downloadBook.file_type != book.file_type) {
					deleteBook(downloadBook.id)
					downloadBook = null
				}
				if (downloadDtoList != null && book.isDownload) {
					if (downloadBook == null) {
						downloadDtoList.add(book)
					} else if (BookPlayer.Companion.compareDateTime(downloadBook.expire_date, book.expire_date) != 0) {
						// Stored row with a different expire date: a different service_type
						// deletes the row and queues the book as new; otherwise the row takes the
						// new dates and flags, is written back and queued, and is marked
						// isChangedExpireDate when it was already downloaded.
						if (downloadBook.service_type != book.service_type) {
							deleteBook(downloadBook.id)
							downloadDtoList.add(book)
						} else {
							if (downloadBook.isDownloaded) {
								downloadBook.isChangedExpireDate = true
							}
							downloadBook!!.view_yn = book.view_yn
							downloadBook.download_yn = book.download_yn
							downloadBook.expire_date = book.expire_date
							downloadBook.order_time = book.order_time
							downloadDAO.updateOrderTimeAndExpireDate(downloadBook)
							downloadDtoList.add(downloadBook)
						}
					} else if (!downloadBook.isDownloaded) {
						// Same dates: the stored row is queued only when not yet downloaded, with
						// fresh view and download flags.
						downloadBook.view_yn = book.view_yn
						downloadBook.download_yn = book.download_yn
						downloadDtoList.add(downloadBook)
					}
				}

				add.add(book)
			}
		}
	}

	/**
	 * 서재 목록을 저장한다
	 *
	 * @param arr 서재 목록 JSONArray
	 * @param downloadDtoList 다운로드할 항목이 추가될 리스트
	 */
	fun convertJsonArrayToListItemParcerableAndDownloadImgList(
			arr: JSONArray?, downloadDtoList: ArrayList<ListItemParcelable>
	): ArrayList<DownloadDTO>? {
		// Identical to putMyLibraryBook(JSONArray) except that download candidates are collected
		// into downloadDtoList, which the caller supplies and reads afterwards.
		if (arr == null) return null

		var list: ArrayList<DownloadDTO>? = null

		try {
			val downloadDTOList: ArrayList<DownloadDTO> = ArrayList<DownloadDTO>()
			for (i in 0 until arr.length()) {
				downloadDTOList.add(makeDownloadBook(arr.optJSONObject(i)!!))
			}

			list = this.putMyLibraryBook(downloadDTOList, downloadDtoList)
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return list
	}

	@Throws(ParseException::class, SQLiteException::class)
	private fun putMyLibrarySeries(firstBook: DownloadDTO, download: DownloadDTO): SeriesDTO? {
		// Scans the parent's existing splits; the first one that matches decides the outcome and
		// returns, and a book with no match is inserted as a new split.
		val seriesList = seriesDAO.selectListByDownloadId(firstBook.id)
		if (!seriesList.isNullOrEmpty()) {
			for (index in 0 until seriesList.size) {
				val series = seriesList[index]
				// Same book_num and split_num means the same volume; what happens next depends on
				// file_type, then on service_type.
				if (series.book_num == download.book_num &&
						series.split_num == download.split_num) {
					// book_num, split_num 이 동일하면서 file_type이 다르면 새로 추가한다.
					if (series.file_type != download.file_type) {
						// A split of another file_type is only removed when isB2CKpcBook accepts
						// it; otherwise both file types remain as separate splits.
						if (BookPlayer.Companion.isB2CKpcBook(series)) {
							deleteSeries(series.id)
						}
						val newSeries = SeriesDTO()
						convertDownloadDTO2SeriesDTO(download, newSeries)
						newSeries.download_id = firstBook.id
						return seriesDAO.insert(newSeries)
					}

					if (download.service_type != series.service_type) {
						deleteSeries(series.id)
						val newSeries = SeriesDTO()
						convertDownloadDTO2SeriesDTO(download, newSeries)
						newSeries.download_id = firstBook.id
						return seriesDAO.insert(newSeries)
					}

					series.view_yn = download.view_yn
					series.download_yn = download.download_yn
					// A changed series_count is written through updateSeries; an equal one causes
					// no write.
					if (series.series_count != download.series_count) {
						series.series_count = download.series_count
						seriesDAO.updateSeries(series)
					}

					// expire_date 업데이트
					if (BookPlayer.Companion.compareDateTime(series.expire_date, download.expire_date) != 0) {
						if (series.isDownload) {
							if (series.isDownloaded) {
								series.isChangedExpireDate = true
							}
							series.expire_date = download.expire_date
							series.order_time = download.order_time
							seriesDAO.updateOrderTimeAndExpireDate(series)
						}
					}
					return series
				} else if (series.book_num != download.book_num && series.series_count == download.series_count) {
					// Another book_num at the same series_count is handled as a replacement for
					// that volume: the stored split is deleted and the incoming book inserted in
					// its place.
					deleteSeries(series.id)
					val newSeries = SeriesDTO()
					convertDownloadDTO2SeriesDTO(download, newSeries)
					newSeries.download_id = firstBook.id
					return seriesDAO.insert(newSeries)
				}
			}
			// No split matched, so the book is a new volume of this series.
			val newSeries = SeriesDTO()
			convertDownloadDTO2SeriesDTO(download, newSeries)
			newSeries.download_id = firstBook.id
			return seriesDAO.insert(newSeries)
		} else {
			val newSeries = SeriesDTO()
			convertDownloadDTO2SeriesDTO(download, newSeries)
			newSeries.download_id = firstBook.id
			return seriesDAO.insert(newSeries)
		}
	}

	@Throws(ParseException::class)
	private fun compareDownloadSeriesOrderTimeAndExpireDate(firstBook: DownloadDTO?, series: SeriesDTO?) {
		// firstBook is asserted non-null once series is non-null; an empty parent order_time is
		// always replaced without comparing.
		if (series != null) {
			// 시리즈 첫번째 책의 order_time은 가장 이른 값으로, expire_date는 가장 늦은 값으로 갱신한다.
			if (firstBook!!.order_time.isNullOrEmpty() ||
					BookPlayer.Companion.compareDateTime(firstBook.order_time, series.order_time) > 0) {
				// Example: a parent ordered after the split takes the split's earlier order_time;
				// a parent ordered before it is left alone.
				downloadDAO.updateOrderTime(firstBook.id, series.order_time)
			}
			// expire_date only ever moves later: a parent expiring before the split takes the
			// split's date.
			if (BookPlayer.Companion.compareDateTime(firstBook.expire_date, series.expire_date) < 0) {
				downloadDAO.updateExpireDate(firstBook.id, series.expire_date)
			}
		}
	}

	/**
	 * Returns the stored parent for seriesNum, or inserts one built from the incoming book.
	 */
	private fun insertSeriesFirstBook(seriesNum: String?, downloadDTO: DownloadDTO): DownloadDTO {
		val result = downloadDAO.findDownloadSeries(seriesNum)
		if (result == null) {
			val tempServiceType = downloadDTO.service_type
			val tempTitle = downloadDTO.title
			val tempBookNum = downloadDTO.book_num

			// The book object itself is the insert template: its service_type, title and book_num
			// are overwritten for the insert and restored afterwards, so the caller can still
			// store it as the split. Only these three are restored; every other field is inserted
			// as the book has it.
			downloadDTO.service_type = 8
			// 시리즈 북 타이틀은 시리즈 북의 전체 타이틀로 보여준다.(ex. 해리포터)
			downloadDTO.title = downloadDTO.series_title
			// 시리즈 북 커버이미지는 첫번째 시리즈 커버 이미지로 보여준다.
			downloadDTO.book_num = downloadDTO.cover_book_num
			// 시리즈 북은 세트 구분이 있다.
			downloadDTO.isSet_yn = downloadDTO.isSet_yn

			val inserted = downloadDAO.insert(downloadDTO)

			downloadDTO.service_type = tempServiceType
			downloadDTO.title = tempTitle
			downloadDTO.book_num = tempBookNum

			// The DAO's insert result is asserted non-null.
			return inserted!!
		}

		return result
	}

	private fun insertPackage(dto: DownloadDTO): DownloadDTO {
		// dto.service_type is set to 9 and stays so after return; putMelvetoBook saves the
		// original type beforehand and puts it back on the returned row.
		dto.service_type = 9
		// Looks for a stored row of the same user, book_num and split_num in any file type.
		val findBook = downloadDAO.findBookLimit1(dto.user_num, dto.book_num, dto.split_num, null)
		if (findBook != null) {
			// A stored row of another file_type is removed only if isB2CKpcBook accepts it, yet a
			// new row for dto is inserted either way.
			if (findBook.file_type != dto.file_type) {
				if (BookPlayer.Companion.isB2CKpcBook(findBook)) {
					deleteBook(findBook.id)
				}
				return downloadDAO.insert(dto)!!
			}
			// Same file type: the stored row is reused with only its view and download flags
			// refreshed and written.
			findBook.view_yn = dto.view_yn
			findBook.download_yn = dto.download_yn
			downloadDAO.updatePackage(findBook)
			return findBook
		} else {
			return downloadDAO.insert(dto)!!
		}
	}

	/**
	 * Same as insertPackage, keyed on expire_code and file_code.
	 */
	private fun insertPackageI(dto: DownloadDTO): DownloadDTO {
		dto.service_type = 9
		val findBook = downloadDAO.findBookLimit1I(dto.user_num, dto.expire_code, dto.file_code, null)
		if (findBook != null) {
			if (findBook.file_type != dto.file_type) {
				if (BookPlayer.Companion.isB2CKpcBook(findBook)) {
					deleteBook(findBook.id)
				}
				return downloadDAO.insert(dto)!!
			}
			findBook.view_yn = dto.view_yn
			findBook.download_yn = dto.download_yn
			downloadDAO.updatePackage(findBook)
			return findBook
		} else {
			return downloadDAO.insert(dto)!!
		}
	}

	private fun mergePackageToSeries(downExists: DownloadDTO) {
		// A stored row not yet of type 9 first copies itself in as a split, then becomes the type
		// 9 parent; a type 9 row skips this.
		if (downExists.service_type != 9) {
			putMyLibraryPackage(downExists.id, downExists)
			downExists.service_type = 9
			downloadDAO.updatePackage(downExists)
		}

		// Every other row of the same user and book_num with a different split_num is moved under
		// the parent as a split and its own download row deleted. Example: rows for splits 001 and
		// 002 with the parent at 001 leave only the parent row, with 002 as a series split.
		val serialSplitList = downloadDAO.selectBook(downExists.user_num, downExists.book_num)
		if (serialSplitList != null) {
			val size: Int = serialSplitList.size
			for (i in 0 until size) {
				if (downExists.split_num != serialSplitList[i].split_num) {
					putMyLibraryPackage(downExists.id, serialSplitList[i])
					downloadDAO.delete(serialSplitList[i].id)
				}
			}
		}
	}

	/**
	 * Same as mergePackageToSeries, grouped by expire_code and told apart by file_code.
	 */
	private fun mergePackageToSeriesI(downExists: DownloadDTO) {
		if (downExists.service_type != 9) {
			putMyLibraryPackageI(downExists.id, downExists)
			downExists.service_type = 9
			downloadDAO.updatePackage(downExists)
		}

		val serialSplitList = downloadDAO.selectBookI(downExists.user_num, downExists.expire_code)
		if (serialSplitList != null) {
			val size: Int = serialSplitList.size
			for (i in 0 until size) {
				if (downExists.file_code != serialSplitList[i].file_code) {
					putMyLibraryPackageI(downExists.id, serialSplitList[i])
					downloadDAO.delete(serialSplitList[i].id)
				}
			}
		}
	}

	/**
	 * Builds a split for parent downloadId from book and either inserts it or reconciles it with
	 * the stored split of the same user, book_num and split_num.
	 */
	private fun putMyLibraryPackage(downloadId: Long, book: DownloadDTO): SeriesDTO? {
		val series = SeriesDTO()
		series.download_id = downloadId
		convertDownloadDTO2SeriesDTO(book, series)
		// Unlike putMyLibraryPackageI, series_count is derived from split_num through
		// SplitNum.toInt.
		series.series_count = SplitNum.toInt(book.split_num)
		val findBook = seriesDAO.findSeriesLimit1(book.user_num, book.book_num, book.split_num, null)
		if (findBook == null) {
			return seriesDAO.insert(series)
		} else {
			try {
				// Different file_type: the old split is removed only if isB2CKpcBook accepts it,
				// and the new one is inserted regardless.
				if (findBook.file_type != book.file_type) {
					if (BookPlayer.Companion.isB2CKpcBook(findBook)) {
						deleteSeries(findBook.id)
					}
					return seriesDAO.insert(series)
				}

				// Date changes are applied only to downloadable splits; a changed service_type
				// then replaces the stored split outright.
				if (BookPlayer.Companion.compareDateTime(findBook.expire_date, series.expire_date) != 0) {
					if (series.isDownload) {
						if (findBook.service_type != series.service_type) {
							deleteSeries(findBook.id)
							return seriesDAO.insert(series)
						}
						if (findBook.isDownloaded) {
							findBook.isChangedExpireDate = true
						}
						findBook.expire_date = series.expire_date
						findBook.order_time = series.order_time
						seriesDAO.updateOrderTimeAndExpireDate(findBook)
					}
				}
			} catch (e: ParseException) {

			}

			// A date that cannot be parsed skips the date handling without error; the flags are
			// still refreshed on the returned object.
			findBook!!.view_yn = book.view_yn
			findBook.download_yn = book.download_yn
			return findBook
		}
	}

	/**
	 * Same reconciliation keyed on expire_code and file_code, but with no date comparison, so a
	 * stored split's expire date is never changed here.
	 */
	private fun putMyLibraryPackageI(downloadId: Long, book: DownloadDTO): SeriesDTO? {
		val series = SeriesDTO()
		series.download_id = downloadId
		convertDownloadDTO2SeriesDTO(book, series)
		val findBook = seriesDAO.findSeriesLimit1I(book.user_num, book.expire_code, book.file_code, null)
		if (findBook == null) {
			return seriesDAO.insert(series)
		} else {
			if (findBook.file_type != book.file_type) {
				if (BookPlayer.Companion.isB2CKpcBook(findBook)) {
					deleteSeries(findBook.id)
				}
				return seriesDAO.insert(series)
			}

			findBook.view_yn = book.view_yn
			findBook.download_yn = book.download_yn
			return findBook
		}
	}

	/**
	 * Groups the array into serials by serial_num as it goes: each change of serial_num flushes
	 * the collected splits of the previous serial. Example: serial numbers A, A, B give one call
	 * for A with two splits and one for B; A, B, A gives three calls, two of them for A.
	 */
	fun putMyLibrarySerial(arr: JSONArray?): ArrayList<SerialSplitDTO>? {
		if (arr == null) return null

		var list: ArrayList<SerialSplitDTO>? = null

		try {
			var book: DownloadDTO? = null

			val add: ArrayList<SerialSplitDTO> = ArrayList<SerialSplitDTO>()
			val booksForThisSerial: ArrayList<SerialSplitDTO> = ArrayList<SerialSplitDTO>()

			for (i in 0 until arr.length()) {
				val seirals = arr.optJSONObject(i)
				// book.book_num holds the serial_num because makeDownloadSerial copies it there,
				// which this comparison relies on.
				if (book == null || book!!.book_num != seirals.getString("serial_num")) {
					if (!booksForThisSerial.isEmpty()) {
						val addList: ArrayList<SerialSplitDTO>? = addMyLibrarySerial(book, booksForThisSerial)
						// addMyLibrarySerial returns null only for a null book or an empty list,
						// and neither can reach this point.
						add.addAll(addList!!)
					}
					book = makeDownloadSerial(seirals!!)
					// Clearing the reused list does not affect the split objects
					// addMyLibrarySerial has already taken into its own lists.
					booksForThisSerial.clear()
				}

				booksForThisSerial.add(makeSerialSplit(seirals!!))
			}

			if (!booksForThisSerial.isEmpty()) {
				val addList = addMyLibrarySerial(book, booksForThisSerial)
				add.addAll(addList!!)
			}

			list = add
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return list
	}

	/**
	 * 직접 서재 목록을 저장한다
	 *
	 * @param book 시리얼 북
	 * @param append 추가할 SerialSplitDTO 리스트
	 */
	fun putMyLibrarySerial(book: DownloadDTO?, append: ArrayList<SerialSplitDTO>?): ArrayList<SerialSplitDTO>? {
		try {
			// Caller-built variant: any exception is caught, printed and turned into null.
			return addMyLibrarySerial(book, append)
		} catch (e: Exception) {
			e.printStackTrace()
			return null
		}
	}

	/**
	 * 시리얼 북의 권들을 서재에 추가하고, 다운로드할 권 리스트를 반환한다
	 *
	 * @param _book  SerialSplitDTO의 부모가 되는 DownloadDTO
	 * @param _list  추가해야될 SerialSplitDTO 리스트
	 * @return           다운로드할 SerialSplitDTO 리스트
	 * @throws ParseException 날짜 비교 에러
	 */
	@Throws(ParseException::class)
	private fun addMyLibrarySerial(_book: DownloadDTO?, _list: ArrayList<SerialSplitDTO>?): ArrayList<SerialSplitDTO>? {
		if (_book != null && _list != null && !_list.isEmpty()) {
			// The parent is looked up by user_num and book_num and inserted from _book when
			// absent, so every split gets a stored parent id.
			var book = downloadDAO.selectBookLimit1(
					`_book`.user_num, `_book`.book_num
			)
			if (book == null) {
				book = downloadDAO.insert(`_book`)!!
			}

			// Incoming splits are matched to stored ones with ==, that is SerialSplitDTO.equals.
			val itemList = serialSplitDAO.selectListByDownloadId(book.id)

			// 추가될 새로운 리스트
			val insertItemList = ArrayList<SerialSplitDTO>()

			// 이용기간이 바뀌어 업데이트된 리스트
			val modifyItemList = ArrayList<SerialSplitDTO>()

			// 이용기간이 같아 그대로 둔 리스트
			val unchangedItemList = ArrayList<SerialSplitDTO>()

			val listLen = _list.size

			// 날짜 변경 여부 판단
			var isOrderTimeChanged = false
			var isExpireDateChanged = false

			for (i in 0 until listLen) {
				var isListSerircal = false
				var isDateChanged = false
				val value = _list[i]
				value.download_id = book.id

				var j = 0
				while (itemList != null && j < itemList.size) {
					if (value == itemList[j]) {
						val itemDTO = itemList[j]

						// A matched split whose expire date differs, when downloadable, is either
						// replaced (different service_type) or updated and recorded in
						// modifyItemList.
						if (BookPlayer.Companion.compareDateTime(itemDTO.expire_date, value.expire_date) != 0 && value.isDownload) {
							isDateChanged = true
							if (itemDTO.service_type != value.service_type) {
								// 서비스 타입이 다르면 먼저 저장된 시리얼을 삭제하고 새로 추가한다.
								deleteSerial(itemDTO.id)
								// break leaves isListSerircal false, so the incoming split is
								// inserted below in place of the deleted one.
								break
							}
							if (itemDTO.isDownloaded) {
								itemDTO.isChangedExpireDate = true
							}
							itemDTO.view_yn = value.view_yn
							itemDTO.download_yn = value.download_yn
							itemDTO.expire_date = value.expire_date
							itemDTO.order_time = value.order_time
							serialSplitDAO.updateOrderTimeAndExpireDate(itemDTO)

							modifyItemList.add(itemDTO)
							isListSerircal = true
							break
						}

						// Same date, or not downloadable: only the flags change, and the split
						// counts as unchanged.
						itemDTO.view_yn = value.view_yn
						itemDTO.download_yn = value.download_yn
						unchangedItemList.add(itemDTO)
						isListSerircal = true
						break
					}
					j++
				}

				// 추가되야될 아이템으로 추가
				if (!isListSerircal) {
					// Duplicates within the incoming list are inserted once.
					if (insertItemList.isNotEmpty()) {
						for (k in insertItemList.indices) {
							if (value == insertItemList[k]) {
								isListSerircal = true
								break
							}
						}
					}
				}
				if (!isListSerircal) {
					value.download_id = book.id
					insertItemList.add(value)
				}

				// Parent dates are widened only by matched splits whose expire date differed;
				// brand-new splits do not move them here.
				if (isDateChanged) {
					if (book.order_time.isNullOrEmpty() || (BookPlayer.Companion.compareDateTime(book.order_time, value.order_time) > 0)) {
						book.order_time = value.order_time
						isOrderTimeChanged = true
					}

					if (BookPlayer.Companion.compareDateTime(book.expire_date, value.expire_date) < 0) {
						book.expire_date = value.expire_date
						isExpireDateChanged = true
					}
				}
			}

			// Parent writes happen once after the loop, and only for the field that moved.
			if (isOrderTimeChanged) {
				downloadDAO.updateOrderTime(book.id, book.order_time)
			}

			if (isExpireDateChanged) {
				downloadDAO.updateExpireDate(book.id, book.expire_date)
			}

			// 추가리스트
			val insertAddList: ArrayList<SerialSplitDTO> = serialSplitDAO.insert(insertItemList)
			// New rows come back from the insert; modified splits are always returned, unchanged
			// ones only when not yet downloaded.
			for (item: SerialSplitDTO in modifyItemList) {
				insertAddList.add(item)
			}
			for (item: SerialSplitDTO in unchangedItemList) {
				if (!item.isDownloaded) {
					insertAddList.add(item)
				}
			}

			// 다운로드가 가능한 시리얼만 따로 모읍니다.
			val downloadList = ArrayList<SerialSplitDTO>()
			// The final filter drops anything not flagged downloadable, so the result can be empty
			// even when rows were inserted.
			for (i in 0 until insertAddList.size) {
				if (insertAddList[i].isDownload) {
					downloadList.add(insertAddList[i])
				}
			}

			return downloadList
		} else {
			return null
		}
	}

	/**
	 * 서재동기화, 다운로드를 위한 {@code JSONObject}를 만든다
	 *
	 * <pre class="prettyprint">
	 * {"split_num": "003","file_type": "A"}
	 * </pre>
	 */
	@Throws(JSONException::class)
	fun makeDownloadDTO2JsonShortcut(dto: DownloadDTO): JSONObject {
		// file_code is written too; a null value leaves its key out, since JSONObject.put with a
		// null value removes the mapping.
		val obj = JSONObject()
		obj.put("split_num", dto.split_num)
		obj.put("file_type", dto.file_type)

		obj.put("file_code", dto.file_code);

		return obj
	}

	/** 서재동기화를 통해 넘겨받은 JSONObject를 DTO에 파싱한다 */
	@Throws(JSONException::class)
	fun makeDownloadBookShortcut(obj: JSONObject): DownloadDTO {
		val dto = DownloadDTO()
		dto.split_num = obj.getString("split_num")
		dto.file_type = obj.getString("file_type")
		// file_code is optional on input, while split_num and file_type are required and throw
		// JSONException when missing.
		if (!obj.isNull("file_code")) {
			dto.file_code = obj.getString("file_code")
		}
		return dto
	}

	/**
	 * 서재동기화, 다운로드를 위한 {@code JSONObject}를 만든다
	 *
	 * <pre class="prettyprint">
	 * {"split_num": "003","file_type": "A"}
	 * </pre>
	 */
	@Throws(JSONException::class)
	fun makeSerialSplit2JsonShortcut(dto: SerialSplitDTO): JSONObject {
		// Unlike the download and series variants there is no file_code.
		val obj = JSONObject()
		obj.put("split_num", dto.split_num)
		obj.put("file_type", dto.file_type)
		return obj
	}

	/** 서재동기화를 통해 넘겨받은 JSONObject를 DTO에 파싱한다 */
	@Throws(JSONException::class)
	fun makeSerialSplitShortcut(obj: JSONObject): SerialSplitDTO {
		val dto = SerialSplitDTO()
		dto.split_num = obj.getString("split_num")
		dto.file_type = obj.getString("file_type")
		return dto
	}

	/**
	 * 서재동기화, 다운로드를 위한 {@code JSONObject}를 만든다
	 *
	 * <pre class="prettyprint">
	 * {"split_num": "003","file_type": "A"}
	 * </pre>
	 */
	@Throws(JSONException::class)
	fun makeSeriesDTO2JsonShortcut(dto: SeriesDTO): JSONObject {
		val obj = JSONObject()
		obj.put("split_num", dto.split_num)
		obj.put("file_type", dto.file_type)
		obj.put("file_code", dto.file_code)
		return obj
	}

	/** 서재동기화를 통해 넘겨받은 JSONObject를 DTO에 파싱한다 */
	@Throws(JSONException::class)
	fun makeSeriesShortcut(obj: JSONObject): SeriesDTO {
		val dto = SeriesDTO()
		dto.split_num = obj.getString("split_num")
		dto.file_type = obj.getString("file_type")
		if (!obj.isNull("file_code")) {
			dto.file_code = obj.getString("file_code")
		}
		return dto
	}

	/**
	 * 서재에 없는 item을 추가한다
	 *
	 * @param  append     추가할 item
	 * @return            추가된 item
	 */
	fun addMyLibrary(`append`: ArrayList<DownloadDTO>?): ArrayList<DownloadDTO>? {
		// Null or empty input returns null, not an empty list.
		return if (`append`.isNullOrEmpty()) {
			null
		} else {
			// All stored rows of the first item's user_num form the comparison set, so items of
			// other users are compared against that user's rows.
			val items = downloadDAO.selectList(`append`[0].user_num)
			val insertItems: ArrayList<DownloadDTO> = ArrayList()

			// 현재 등록되어진 구매 및 대출 도서 중, 추가될 도서가 있는지를 판단
			val len: Int = `append`.size
			for (i in 0 until len) {
				val dto = `append`[i]
				var isExist = false
				var j = 0
				while (items != null && j < items.size) {
					// Equality is DownloadDTO.equals, the same test the batch-internal check below
					// uses.
					if (dto == items[j]) {
						isExist = true
						break
					}
					j++
				}
				// 이미 추가 대상에 있는 도서는 한 번만 추가한다
				if (!isExist) {
					for (insertItem: DownloadDTO in insertItems) {
						if (dto == insertItem) {
							isExist = true
							break
						}
					}
				}
				if (!isExist) {
					insertItems.add(dto)
				}
			}

			// Returns what the DAO reports inserted; the result is asserted non-null.
			downloadDAO.insert(insertItems)!!
		}
	}

	/**
	 * 대출도서 정보를 서재에 추가한다
	 *
	 * @return           추가된 DownloadDTO, 추가되지 않았으면 null
	 */
	@Deprecated("since 1.2.0")
	@Throws(SQLException::class)
	fun pubMyLibraryLend(
			library_id: String?,
			library_name: String?,
			book_num: String?,
			split_num: String?,
			title: String?,
			author: String?,
			publisher: String?,
			publish_date: String?,
			create_time: String?,
			expire_time: String?
	): DownloadDTO? {
		// Fixed values: service_type 3, file_type A, and the library id as user_num; publish_date
		// is accepted but not stored.
		val downloadDTO = DownloadDTO()
		downloadDTO.service_type = 3
		downloadDTO.user_num = library_id
		downloadDTO.book_num = book_num
		downloadDTO.title = title
		downloadDTO.split_num = split_num
		downloadDTO.file_type = "A"
		downloadDTO.author = author
		downloadDTO.publisher = publisher
		downloadDTO.expire_date = expire_time

		val libraryDTO = LibraryDTO()
		libraryDTO.library_id = library_id
		libraryDTO.library_name = library_name

		val lendDTO = LendDTO()
		lendDTO.create_time = create_time
		lendDTO.expire_time = expire_time

		return addMyLibraryLend(downloadDTO, libraryDTO, lendDTO)
	}

	/**
	 * 대출도서 정보를 서재에 추가한다
	 *
	 * @param  license_path    라이선스 경로
	 * @param  contents_path   암호화된 파일
	 * @param  lendinfo_path   대출정보
	 * @return           추가된 DownloadDTO, 추가되지 않았으면 null
	 */
	@Throws(SQLException::class)
	fun pubMyLibraryLend(
			library_id: String?,
			library_name: String?,
			book_num: String?,
			split_num: String?,
			title: String?,
			subtitle: String?,
			author: String?,
			publisher: String?,
			publish_date: String?,
			create_time: String?,
			expire_time: String?,
			file_type: String?,
			license_path: String?,
			contents_path: String?,
			lendinfo_path: String?
	): DownloadDTO? {
		// Like the older overload, but with subtitle as name, a caller-chosen file_type, and
		// license, contents and lend info paths on the lend row; publish_date is again unused.
		val downloadDTO = DownloadDTO()
		downloadDTO.service_type = 3
		downloadDTO.user_num = library_id
		downloadDTO.book_num = book_num
		downloadDTO.title = title
		downloadDTO.name = subtitle
		downloadDTO.split_num = split_num
		downloadDTO.file_type = file_type
		downloadDTO.author = author
		downloadDTO.publisher = publisher
		downloadDTO.expire_date = expire_time

		val libraryDTO = LibraryDTO()
		libraryDTO.library_id = library_id
		libraryDTO.library_name = library_name

		val lendDTO = LendDTO()
		lendDTO.create_time = create_time
		lendDTO.expire_time = expire_time
		lendDTO.license_path = license_path
		lendDTO.contents_path = contents_path
		lendDTO.lendinfo_path = lendinfo_path

		return addMyLibraryLend(downloadDTO, libraryDTO, lendDTO)
	}

	/**
	 * 대출도서 정보를 서재에 추가한다
	 * file_type이 없으면 콘텐츠 파일 형식으로 정한다.
	 *
	 * @return           추가된 DownloadDTO, 추가되지 않았으면 null
	 */
	@Throws(SQLException::class)
	fun pubMyLibraryLend(library: LibraryDTO, download: DownloadDTO, lend: LendDTO): DownloadDTO? {
		// Only a null or empty file_type is derived, from the format code
		// FileFormat.getFileFormatByFileName returns for contents_path; codes not listed leave
		// file_type as it was, and codes 4, 6 and 9 set it to an empty string.
		if (download.file_type.isNullOrEmpty()) {
			when (FileFormat.getFileFormatByFileName(lend.contents_path)) {
				0 -> download.file_type = "A"
				3 -> download.file_type = "6"
				4, 6, 9 -> download.file_type = ""
				5 -> download.file_type = "A"
				7 -> download.file_type = "9"
				8 -> download.file_type = "B"
				10 -> download.file_type = "D"
				11 -> download.file_type = "D"
				15 -> download.file_type = "F"
			}
		}

		return addMyLibraryLend(download, library, lend)
	}

	/**
	 * 도서관과 대출 정보를 추가한다
	 *
	 * @return            추가된 item, 추가되지 않았으면 null
	 */
	@Throws(SQLException::class)
	private fun addMyLibraryLend(downloadDTO: DownloadDTO, library: LibraryDTO, lend: LendDTO): DownloadDTO? {
		// The library row is inserted when unknown even if the merge then reports nothing added.
		if (libraryDAO.select(library.library_id) == null) {
			libraryDAO.insert(library)
		}

		// mergeB2BLend returns true when it inserted a new lend row, or for a standalone book
		// already stored whose expire date changed, so null usually means the lend already
		// existed.
		return if (mergeB2BLend(downloadDTO, lend)) {
			downloadDTO
		} else {
			null
		}
	}

	@Throws(SQLException::class)
	private fun mergeB2BLend(book: DownloadDTO, lend: LendDTO): Boolean {
		// Package path: the lend book joins an existing package as a split, and the lend row is
		// tied to that split's series id.
		val packageBook = downloadDAO.findPackage(book.user_num, book.book_num, book.split_num)
		if (packageBook != null) {
			// The lend's expire_time becomes the book's expire_date before putMyLibraryPackage
			// compares dates.
			book.expire_date = lend.expire_time
			mergeB2BToPackage(packageBook)
			val series = putMyLibraryPackage(packageBook.id, book)!!

			lend.download_id = series.download_id
			lend.series_id = series.id

			// An existing lend row is refreshed without touching its expire_time, and the method
			// reports false.
			if (lendDAO.select( lend.download_id, lend.series_id) == null) {
				lendDAO.insert(lend)
				return true
			}
			lendDAO.updateWithoutExpireTime(lend)
			return false
		}
		else {
			var lendBook = book
			// Standalone path: matched by book_num, split_num and file_type without user_num,
			// after which a stored row is moved to this user_num.
			val item = downloadDAO.findBookLimit1(book.book_num, book.split_num, book.file_type)
			if (item == null) {
				// New book: expire_date is taken from the lend before insert, and the inserted row
				// supplies the id for the lend.
				book.expire_date = lend.expire_time
				lendBook = downloadDAO.insert(book)!!
			} else {
				downloadDAO.updateUserNum(book.user_num, item)

				// Existing book: the incoming DTO takes the stored id so the lend row links to it;
				// isChangedExpireDate is set only when the stored copy was already downloaded and
				// the dates differ, and a ParseException is rethrown unchecked.
				book.id = item.id
				try {
					if (item.isDownloaded) {
						if (BookPlayer.Companion.compareDateTime(item.expire_date, book.expire_date) != 0) {
							book.isChangedExpireDate = true
						}
					}
				} catch (e: ParseException) {
					throw RuntimeException(e)
				}
			}

			// Standalone lend rows are keyed by download id with series id 0.
			lend.download_id = lendBook.id
			if (lendDAO.select( lendBook.id, 0L) == null) {
				lendDAO.insert(lend)
				return true
			}
			lendDAO.updateWithoutExpireTime(lend)
			return item != null && lendBook.isChangedExpireDate!!
		}
	}

	/**
	 * A service_type 3 row becomes an 11 package and its existing series-less lend row is
	 * repointed to the new series row. For each sibling split, the lend row is read before its
	 * download row is deleted and is then relinked to the series row and to the package's download
	 * row. Every sibling is expected to have a lend row.
	 */
	private fun mergeB2BToPackage(alreadyExists: DownloadDTO) {
		if (alreadyExists.service_type == 3) {
			val series = putMyLibraryPackage(alreadyExists.id, alreadyExists)
			alreadyExists.service_type = 11
			downloadDAO.updatePackage(alreadyExists)
			// selectDownloadNotSeries finds the lend row attached to the download row alone; it is
			// repointed only when its series id differs from the new split.
			val `_lend`: LendDTO? = lendDAO.selectDownloadNotSeries(alreadyExists.id)
			if (`_lend` != null) {
				if (`_lend`.series_id != series!!.id) {
					`_lend`.series_id = series.id
					lendDAO.updatePackage(`_lend`)
				}
			}
		}

		val serialSplitList = downloadDAO.selectBook(alreadyExists.user_num, alreadyExists.book_num)
		if (serialSplitList != null) {
			for (i in 0 until serialSplitList.size) {
				if (alreadyExists.split_num != serialSplitList[i].split_num) {
					var `_lend`: LendDTO? = lendDAO.selectDownloadNotSeries(serialSplitList[i].id)
					var results: SeriesDTO? = putMyLibraryPackage(alreadyExists.id, serialSplitList[i])
					downloadDAO.delete(serialSplitList[i].id)

					`_lend`!!.series_id = results!!.id
					`_lend`.download_id = alreadyExists.id
					lendDAO.updatePackage(`_lend`)
				}
			}
		}
	}


	/**
	 * 서버에서 받은 대출 정보를 서재에 반영한다
	 *
	 * @param  arr     대출 정보 JSONArray
	 * @return         추가된 DownloadDTO 리스트
	 */
	@Throws(SQLException::class, JSONException::class)
	fun putLend(arr: JSONArray?): ArrayList<DownloadDTO>? {
		if (arr == null) return null

		val lendDTOs: ArrayList<DownloadDTO> = ArrayList<DownloadDTO>()
		var isAdded = false
		for (i in 0 until arr.length()) {
			val item = arr.optJSONObject(i)
			if (!isAdded) {
				// Library data is read from the first element only; library fields of later
				// elements are ignored.
				val library: LibraryDTO = makeLibraryDTO(item!!)
				if (libraryDAO.select(library.library_id) == null) {
					libraryDAO.insert(library)
				}
				isAdded = true
			}

			// Each item yields a service_type 3 download DTO and a lend DTO from the same JSON
			// object; only items whose merge returns true are returned.
			val dto = makeLendBook(item!!)
			if (mergeB2BLend(dto, makeLendDTO(item))) {
				lendDTOs.add(dto)
			}
		}

		return lendDTOs
	}

	/**
	 * 대출 정보를 서재에 반영한다
	 *
	 * @param  library   도서관
	 * @param  packages  대출 도서 리스트
	 * @param  lends     packages와 같은 순서의 대출 정보 리스트
	 * @return         추가된 DownloadDTO 리스트
	 */
	@Throws(SQLException::class)
	fun putLend(library: LibraryDTO, packages: List<DownloadDTO?>?, lends: List<LendDTO?>?): ArrayList<DownloadDTO> {
		val lendDTOs: ArrayList<DownloadDTO> = ArrayList<DownloadDTO>()
		var isAdded = false
		// packages and lends are matched by index; packages is asserted non-null, and lends needs
		// a non-null entry for every index.
		for (i in packages!!.indices) {
			if (!isAdded) {
				if (libraryDAO.select(library.library_id) == null) {
					libraryDAO.insert(library)
				}
				isAdded = true
			}

			val dto = packages[i]!!
			val isMerged = mergeB2BLend(dto, lends!![i]!!)
			if (isMerged) {
				lendDTOs.add(dto)
			}
		}

		return lendDTOs
	}

	/**
	 * 반납된 대출도서를 서재에서 삭제한다
	 *
	 * @param  library_id    도서관 아이디
	 * @param  book_num      책 번호
	 */
	fun lendReturn(library_id: String?, book_num: String?) {
		// Every download row of this library and book_num goes through deleteBookList, so lend
		// rows, child rows and files are removed as with a manual delete; no match still calls it
		// with an empty list.
		val bookList = downloadDAO.selectBook(library_id, book_num)
		val downloadIdList = ArrayList<Long?>()
		if (bookList != null) {
			for (bookDto: DownloadDTO in bookList) {
				downloadIdList.add(bookDto.id)
			}
		}
		deleteBookList(downloadIdList)
	}

	/**
	 * 대출 연장된 도서의 대출 만료시간을 갱신한다
	 *
	 * @param  library_id    도서관 아이디
	 * @param  book_num      책 번호
	 * @param  expire_time   대출 만료시간
	 */
	fun lendExtend(library_id: String?, book_num: String?, expire_time: String?): ArrayList<DownloadDTO>? {
		// Every lend row of every matching download row gets the new expire_time; the download
		// rows keep their expire_date and are returned as read.
		val bookList = downloadDAO.selectBook(library_id, book_num)
		if (bookList != null) {
			for (downloadDto: DownloadDTO in bookList) {
				// lendDAO.select is asserted non-null for each matching row.
				val lendList = lendDAO.select(downloadDto.id)!!
				for (lendDto: LendDTO in lendList) {
					lendDto.expire_time = expire_time
					lendDAO.update(lendDto)
				}
			}
		}
		return bookList
	}

	/*
	 * 북마크, 하이라이트 펜, 독서기록
	 */

	/**
	 * 마지막 읽은 페이지 or book_num + split_num + file_type 검색
	 */
	@Throws(SQLiteException::class)
	fun selectReadInfo(id: Long): ReadInfoDTO? {
		return readInfoDAO.selectReadInfo(id)
	}

	/**
	 * book_num + split_num + file_type 이용하여 모든 북마크, 하이라이트, 필사 select
	 */
	@Throws(SQLiteException::class)
	fun selectReadInfo(book_num: String?, split_num: String?, file_type: String?): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.selectReadInfo(book_num, split_num, file_type)
	}

	/**
	 * 읽은 정보 upload 성공
	 */
	@Throws(SQLiteException::class)
	fun updateReadInfoUploaded(dto: ReadInfoDTO) {
		readInfoDAO.updateUploaded(dto)
	}

	/**
	 * uploaded에 상관없이 업데이트 된 모든 readInfo 삭제한다.
	 * ReadInfoDTO에 download_id 입력해야됨.
	 */
	@Throws(SQLiteException::class)
	fun deleteReadInfo(dto: ReadInfoDTO?) {
		readInfoDAO.deleteReadInfo(dto)
	}

	/**
	 * readInfo를 삭제됨으로 표시한다
	 */
	@Throws(SQLiteException::class)
	fun updateReadInfoDeleted(dto: ReadInfoDTO) {
		readInfoDAO.updateDeleted(dto)
	}

	/**
	 * 1. 서버에 업로드된 기록들 중 서버에서 오지 않고, 업로드 되지 않는 readInfo만 삭제한다.
	 * 2. 서버에 업로드 되었지만 updated=1 된 readInfo만 삭제한다.
	 * 3. bookmark 또는 readInfo 삭제시 리스트가 넘어왔을 때 리스트를 체크해서 삭제한다.
	 */
	@Throws(SQLiteException::class)
	fun deleteReadInfoNotIncludeUploadId(book_num: String?, split_num: String?, file_type: String?,
										 list: List<ReadInfoDTO?>?, deleteLastRead: Boolean): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.deleteReadInfoNotIncludeUploadId(book_num, split_num, file_type,
				list, deleteLastRead)
	}

	@Throws(SQLiteException::class)
	fun insertReadInfo(list: List<ReadInfoDTO?>?) {
		readInfoDAO.insertReadInfo(list)
	}

	@Throws(SQLiteException::class)
	fun updateReadInfo(list: List<ReadInfoDTO?>?) {
		readInfoDAO.updateReadInfo(list)
	}

	/**
	 * 마지막 읽은 정보를 조회한다
	 */
	@Throws(SQLiteException::class)
	fun getLastReadInfo(book_num: String?, split_num: String?, file_type: String?): ReadInfoDTO? {
		return readInfoDAO.selectLastRead(book_num, split_num, file_type)
	}

	@Throws(SQLiteException::class)
	fun getLastReadInfoI(expire_code: String?, file_code: String?, file_type: String?): ReadInfoDTO? {
		return readInfoDAO.selectLastReadI(expire_code, file_code, file_type)
	}

	/**
	 * 마지막 읽은 페이지 추가
	 */
	@Throws(SQLiteException::class)
	fun insertLastReadInfo(dto: ReadInfoDTO?): ReadInfoDTO? {
		return readInfoDAO.insertLastRead(dto)
	}

	/**
	 * 마지막 읽은 페이지 수정
	 */
	@Throws(SQLiteException::class)
	fun updateLastRead(dto: ReadInfoDTO?) {
		readInfoDAO.updateLastRead(dto)
	}

	/*
	 * 북마크
	 */
	@Throws(SQLiteException::class)
	fun addBookmark(dto: ReadInfoDTO?) {
		readInfoDAO.insertBookMark(dto)
	}

	@Throws(SQLiteException::class)
	fun selectBookmark(dto: ReadInfoDTO): ReadInfoDTO? {
		return readInfoDAO.selectBookMark(dto)
	}

	@Throws(SQLiteException::class)
	fun selectBookmarkI(dto: ReadInfoDTO): ReadInfoDTO? {
		return readInfoDAO.selectBookMarkI(dto)
	}

	@Throws(SQLiteException::class)
	fun selectBookmarkTwoPageView(dto: ReadInfoDTO,
								  markPosition: IntArray): ArrayList<ReadInfoDTO>?
	{
		return readInfoDAO.selectBookMarkTwoPageView(dto, markPosition)
	}

	@Throws(SQLiteException::class)
	fun selectBookmarkTwoPageViewI(dto: ReadInfoDTO,
								   markPosition: IntArray): ArrayList<ReadInfoDTO>?
	{
		return readInfoDAO.selectBookMarkTwoPageViewI(dto, markPosition)
	}

	/*
	 * 하이라이트 펜
	 */
	@Throws(SQLiteException::class)
	fun selectHighlighterPenList(book_num: String?, split_num: String?, file_type: String?): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.selectHighlighterPen(book_num, split_num, file_type)
	}

	@Throws(SQLiteException::class)
	fun selectHighlighterPenListI(expire_code: String?, file_code: String?, file_type: String?): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.selectHighlighterPenI(expire_code, file_code, file_type)
	}

	@Throws(SQLiteException::class)
	fun insertHighlighterPen(dto: ReadInfoDTO?): ReadInfoDTO? {
		return readInfoDAO.insertHighlighterPen(dto)
	}

	@Throws(SQLiteException::class)
	fun updateHighlighterPen(dto: ReadInfoDTO) {
		readInfoDAO.updateHighlighterPen(dto)
	}

	@Throws(SQLiteException::class)
	fun selectHighlighterPen(dto: ReadInfoDTO): ReadInfoDTO? {
		return readInfoDAO.selectHighlighterPen(dto)
	}

	@Throws(SQLiteException::class)
	fun selectHighlighterPenI(dto: ReadInfoDTO): ReadInfoDTO? {
		return readInfoDAO.selectHighlighterPenI(dto)
	}

	@Throws(SQLiteException::class)
	fun selectHighlighterPenList(dto: ReadInfoDTO): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.selectHighlighterPenList(dto)
	}

	@Throws(SQLiteException::class)
	fun selectHighlighterPenListI(dto: ReadInfoDTO): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.selectHighlighterPenListI(dto)
	}

	/*
	 * 필사
	 */
	@Throws(SQLiteException::class)
	fun insertMemo(dto: ReadInfoDTO?): ReadInfoDTO? {
		return readInfoDAO.insertMemo(dto)
	}

	@Throws(SQLiteException::class)
	fun migrationMemo(readInfo: ReadInfoDTO?) {
		readInfoDAO.migrationMemo(readInfo)
	}

	@Throws(SQLiteException::class)
	fun updateMemo(readInfo: ReadInfoDTO) {
		readInfoDAO.updateMemo(readInfo)
	}

	@Throws(SQLiteException::class)
	fun selectScrapList(book_num: String?, split_num: String?, file_type: String?): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.selectScrapList(book_num, split_num, file_type)
	}

	@Throws(SQLiteException::class)
	fun selectScrapListI(expire_code: String?, file_code: String?, file_type: String?): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.selectScrapListI(expire_code, file_code, file_type)
	}

	@Throws(SQLiteException::class)
	fun selectScrapList(book_num: String?, split_num: String?, file_type: String?, content: String?): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.selectScrapList(book_num, split_num, file_type, content)
	}

	@Throws(SQLiteException::class)
	fun selectScrapListI(expire_code: String?, file_code: String?, file_type: String?, content: String?): ArrayList<ReadInfoDTO>? {
		return readInfoDAO.selectScrapListI(expire_code, file_code, file_type, content)
	}

	/**
	 * 페이지 계산 북
	 */
	@Throws(SQLiteException::class)
	fun selectCalcBook(book_num: String?, split_num: String?, file_type: String?, calc_type: String?): CalcBookDTO? {
		// Page calculation cache: calc book rows by book and calc_type, content rows by calc_id
		// and index, and TOC rows by content_id and link.
		return calcBookDAO.select(book_num, split_num, file_type, calc_type)
	}

	@Throws(SQLiteException::class)
	fun selectCalcBookI(expire_code: String?, file_code: String?, file_type: String?, calc_type: String?): CalcBookDTO? {
		return calcBookDAO.selectI(expire_code, file_code, file_type, calc_type)
	}

	@Throws(SQLiteException::class)
	fun insertCalcBook(dto: CalcBookDTO?): CalcBookDTO? {
		return calcBookDAO.insert(dto)
	}

	@Throws(SQLiteException::class)
	fun updateCalcBook(dto: CalcBookDTO?) {
		calcBookDAO.update(dto)
	}

	/**
	 * 페이지 계산 콘텐츠
	 */
	@Throws(SQLiteException::class)
	fun selectCalcContent(calc_id: Long, index: Int): CalcContentDTO? {
		return calcContentDAO.select(calc_id, index)
	}

	@Throws(SQLiteException::class)
	fun insertCalcContent(dto: CalcContentDTO?): CalcContentDTO? {
		return calcContentDAO.insert(dto)
	}

	@Throws(SQLiteException::class)
	fun updateCalcContent(dto: CalcContentDTO?) {
		calcContentDAO.update(dto)
	}

	@Throws(SQLiteException::class)
	fun updateCalcContent(calc_id: Long, index: Int, page: Int, height: Int) {
		calcContentDAO.update(calc_id, index, page, height)
	}

	/**
	 * Totals of page and height over all content rows of one calc_id, computed by the DAO.
	 */
	fun sumCalcPage(calc_id: Long): Int {
		return calcContentDAO.sumPage(calc_id)
	}

	fun sumCalcHeight(calc_id: Long): Int {
		return calcContentDAO.sumHeight(calc_id)
	}

	@Throws(SQLiteException::class)
	fun selectCalcContentList(calc_id: Long): ArrayList<CalcContentDTO>? {
		return calcContentDAO.selectList(calc_id)
	}

	fun deleteCalcContent(calc_id: Long, max: Int) {
		calcContentDAO.delete(calc_id, max)
	}

	/**
	 * 목차 계산
	 */
	@Throws(SQLiteException::class)
	fun selectCalcToc(content_id: Long, link: String?): CalcTocDTO? {
		return calcTocDAO.select(content_id, link)
	}

	@Throws(SQLiteException::class)
	fun insertCalcToc(dto: CalcTocDTO?): CalcTocDTO? {
		return calcTocDAO.insert(dto)
	}

	@Throws(SQLiteException::class)
	fun updateCalcToc(dto: CalcTocDTO) {
		calcTocDAO.update(dto)
	}

	@Throws(SQLiteException::class)
	fun updateCalcToc(content_id: Long, link: String?, page: Int) {
		calcTocDAO.update(content_id, link, page)
	}

	@Throws(SQLiteException::class)
	fun selectCalcTocList(content_id: Long): ArrayList<CalcTocDTO>? {
		return calcTocDAO.selectList(content_id)
	}

	/*
	 * 없을 때 초기화용
	 */
	@Throws(SQLiteException::class)
	fun truncateCalcBook() {
		// Each truncate empties one cache table; clearing all three takes three separate calls.
		calcBookDAO.truncate()
	}

	@Throws(SQLiteException::class)
	fun truncateCalcContent() {
		calcContentDAO.truncate()
	}

	@Throws(SQLiteException::class)
	fun truncateCalcToc() {
		calcTocDAO.truncate()
	}

	companion object {
		/**
		 * DownloadDTO를 SeriesDTO로 변환한다
		 */
		fun convertDownloadDTO2SeriesDTO(book: DownloadDTO?, series: SeriesDTO) {
			// A null book throws here; there is no null result path.
			book!!
			series.service_type = book.service_type
			series.user_num = book.user_num
			series.book_num = book.book_num
			series.split_num = book.split_num
			series.order_num = book.order_num
			series.file_type = book.file_type
			series.file_name = book.file_name
			series.download_time = book.download_time
			series.last_read_time = book.last_read_time
			series.read_progress = book.read_progress
			series.title = book.title
			// The download row's name becomes split_name; download_id is not set here, and every
			// caller in this class assigns it separately.
			series.split_name = book.name
			series.author = book.author
			series.publisher = book.publisher
			series.expire_date = book.expire_date
			series.isbn = book.isbn
			series.fixed_price = book.fixed_price
			series.reader_type = book.reader_type
			series.order_time = book.order_time
			series.view_yn = book.view_yn
			series.download_yn = book.download_yn
			series.series_count = book.series_count
			series.order_rental_term = book.order_rental_term
			series.expire_code = book.expire_code
			series.file_code = book.file_code
		}

		/**
		 * Linear scans over the pending add list; a null key matches an item whose key is also
		 * null.
		 */
		private fun isExistsBookNum(`append`: ArrayList<DownloadDTO>, book_num: String?): Boolean {
			val len = `append`.size
			for (i in 0 until len) {
				if (`append`[i].book_num == book_num) {
					return true
				}
			}

			return false
		}

		private fun isExistsExpireCode(`append`: ArrayList<DownloadDTO>, expire_code: String?): Boolean {
			val len = `append`.size
			for (i in 0 until len) {
				if (`append`[i].expire_code == expire_code) {
					return true
				}
			}

			return false
		}

		/**
		 * Only the first match is removed; it takes the incoming book's view and download flags
		 * before being returned.
		 */
		private fun removeBookNum(`append`: ArrayList<DownloadDTO>, book: DownloadDTO): DownloadDTO? {
			val len = `append`.size
			for (i in 0 until len) {
				val item = `append`[i]
				if (item.book_num == book.book_num) {
					item.view_yn = book.view_yn
					item.download_yn = book.download_yn
					`append`.removeAt(i)
					return item
				}
			}

			return null
		}

		private fun removeExpireCode(`append`: ArrayList<DownloadDTO>, book: DownloadDTO): DownloadDTO? {
			val len = `append`.size
			for (i in 0 until len) {
				val item = `append`[i]
				if (item.expire_code == book.expire_code) {
					item.view_yn = book.view_yn
					item.download_yn = book.download_yn
					`append`.removeAt(i)
					return item
				}
			}

			return null
		}

		@Throws(JSONException::class)
		fun makeDownloadBook(obj: JSONObject): DownloadDTO {
			val dto = DownloadDTO()
			// Unknown service_type strings fall back to 1, the same as buy.
			dto.service_type = when (obj.getString("service_type")) {
				"buy" -> 1
				"rental" -> 6
				"rental_10" -> 10
				"freeticket" -> 7
				else -> 1
			}
			// Required keys use getString and throw JSONException when absent; optional ones are
			// guarded by isNull.
			dto.user_num = obj.getString("user_num")
			dto.order_num = obj.getString("order_num")
			dto.book_num = obj.getString("book_num")
			dto.title = obj.getString("title")
			dto.subtitle = obj.getString("subtitle")
			dto.split_num = obj.getString("split_num")
			dto.name = obj.getString("name")
			dto.author = obj.getString("author")
			dto.publisher = obj.getString("publisher")
			val expire_date = obj.getString("expire_date")
			// An empty expire_date leaves the DTO default instead of storing an empty string.
			if (expire_date.isNotEmpty()) {
				dto.expire_date = expire_date
			}
			dto.series_num = obj.getString("series_num")
			dto.file_type = obj.getString("file_type")
			if (!obj.isNull("isbn")) {
				dto.isbn = obj.getString("isbn")
			}
			if (!obj.isNull("fixed_price")) {
				val fixedPrice: String = obj.getString("fixed_price")
				if (fixedPrice.isNotBlank()) {
					// A non-numeric fixed_price throws NumberFormatException, which
					// putMyLibraryBook's catch turns into a failed batch when called from there.
					dto.fixed_price = fixedPrice.toInt()
				}
			}

			if (!obj.isNull("view_yn")) {
				dto.view_yn = obj.getString("view_yn")
			}
			if (!obj.isNull("reader_type")) {
				dto.reader_type = obj.getString("reader_type")
			}
			if (!obj.isNull("order_time")) {
				dto.order_time = obj.getString("order_time")
			}

			if (!obj.isNull("before_series_num")) {
				dto.before_series_num = obj.getString("before_series_num");
			}

			// 시리즈 북
			if (!obj.isNull("series_title")) {
				dto.series_title = obj.getString("series_title");
			}
			if (!obj.isNull("complete_yn")) {
				dto.isComplete_yn = if (obj.getString("complete_yn") == "Y") 1 else 0;
			}
			if (!obj.isNull("cover_book_num")) {
				dto.cover_book_num = obj.getString("cover_book_num");
			}
			if (!obj.isNull("download_yn")) {
				dto.download_yn = obj.getString("download_yn");
			}
			if (!obj.isNull("series_count")) {
				val series_count: String = obj.getString("series_count")
				if (series_count.isNotBlank()) {
					dto.series_count = series_count.toInt()
				}
			}
			if (!obj.isNull("order_rental_term")) {
				val order_rental_term: String = obj.getString("order_rental_term")
				if (order_rental_term.isNotBlank()) {
					dto.order_rental_term = order_rental_term.toInt()
				}
			}

			if (!obj.isNull("set_yn")) {
				dto.isSet_yn = if (obj.getString("set_yn") == "Y") 1 else 0;
			}

			// I 번호인 경우에
			if (!obj.isNull("expire_code")) {
				dto.expire_code = obj.getString("expire_code")
			}
			if (!obj.isNull("file_code")) {
				dto.file_code = obj.getString("file_code")
			}

			if (!obj.isNull("image_url")) {
				dto.image_url = obj.getString("image_url")
			}

			if (!obj.isNull("file_title")) {
				dto.file_title = obj.getString("file_title")
			}

			if (!obj.isNull("expire_time")) {
				dto.expire_time = obj.getString("expire_time")
			}

			return dto
		}

		/**
		 * 서재동기화, 다운로드를 위한 {@code JSONObject}를 만든다
		 */
		@Throws(JSONException::class)
		fun makeDownloadDTO2Json(dto: DownloadDTO): JSONObject {
			val obj = JSONObject()

			// Types other than 1, 6, 10 and 7 get no service_type key, and makeDownloadBook reads
			// that key with getString, which throws JSONException when it is absent.
			when (dto.service_type) {
				1 -> obj.put("service_type", "buy")
				6 -> obj.put("service_type", "rental")
				10 -> obj.put("service_type", "rental_10")
				7 -> obj.put("service_type", "freeticket")
			}

			obj.put("user_num", dto.user_num)
			obj.put("order_num", dto.order_num)
			obj.put("book_num", dto.book_num)
			obj.put("title", dto.title)
			obj.put("subtitle", dto.subtitle)
			obj.put("split_num", dto.split_num)
			obj.put("name", dto.name)
			obj.put("author", dto.author)
			obj.put("publisher", dto.publisher)
			obj.put("expire_date", dto.expire_date)
			obj.put("series_num", dto.series_num)
			obj.put("file_type", dto.file_type)
			obj.put("isbn", dto.isbn)
			obj.put("fixed_price", dto.fixed_price)
			// Flags are written from isView, isDownload and the integer fields isComplete_yn and
			// isSet_yn, mapped to Y or N.
			obj.put("view_yn", if (dto.isView) "Y" else "N")
			obj.put("reader_type", dto.reader_type)
			obj.put("order_time", dto.order_time)

			obj.put("before_series_num", dto.before_series_num);

			// 시리즈 북
			obj.put("series_title", dto.series_title);
			obj.put("complete_yn", if (dto.isComplete_yn == 1) "Y" else "N");
			obj.put("cover_book_num", dto.cover_book_num);

			obj.put("download_yn", if (dto.isDownload) "Y" else "N");
			obj.put("set_yn", if (dto.isSet_yn == 1) "Y" else "N");
			return obj
		}

		/**
		 * JSONObject로 시리즈의 권 정보를 만든다.
		 *
		 * @param obj          SeriesDTO를 만들 JSONObject
		 * @return      완성된 SeriesDTO
		 * @throws JSONException 파싱 에러
		 */
		@Throws(JSONException::class)
		fun makeSeriesBook(obj: JSONObject): SeriesDTO {
			val series = SeriesDTO()
			series.service_type = when (obj.getString("service_type")) {
				"buy" -> 1
				"rental" -> 6
				"rental_10" -> 10
				"freeticket" -> 7
				else -> 1
			}
			series.user_num = obj.getString("user_num")
			series.order_num = obj.getString("order_num")
			series.book_num = obj.getString("book_num")
			series.title = obj.getString("title")
			series.split_num = obj.getString("split_num")
			series.author = obj.getString("author")
			series.publisher = obj.getString("publisher")
			val expire_date = obj.getString("expire_date")
			if (expire_date.isNotEmpty()) {
				series.expire_date = expire_date
			}
			series.file_type = obj.getString("file_type")
			if (!obj.isNull("isbn")) {
				series.isbn = obj.getString("isbn")
			}
			if (!obj.isNull("fixed_price")) {
				val fixedPrice: String = obj.getString("fixed_price")
				if (fixedPrice.isNotBlank()) {
					series.fixed_price = fixedPrice.toInt()
				}
			}
			if (!obj.isNull("series_count")) {
				val seriesCount: String = obj.getString("series_count");
				if (seriesCount.isNotBlank()) {
					series.series_count = seriesCount.toInt();
				}
			}
			if (!obj.isNull("aud_count")) {
				val audioCountString: String = obj.getString("aud_count");
				series.aud_count = audioCountString.toInt();
			}
			if (!obj.isNull("download_time")) {
				series.download_time = obj.getString("download_time")
			}
			if (!obj.isNull("reader_type")) {
				series.reader_type = obj.getString("reader_type")
			}
			if (!obj.isNull("order_time")) {
				series.order_time = obj.getString("order_time")
			}
			if (!obj.isNull("order_rental_term")) {
				val order_rental_term: String = obj.getString("order_rental_term");
				if (order_rental_term.isNotBlank()) {
					series.order_rental_term = order_rental_term.toInt();
				}
			}

			return series
		}


		/**
		 * JSONObject로 시리얼 북의 DownloadDTO를 만든다.
		 *
		 * @param obj          downloadDTO를 만들 JSONObject
		 * @return      완성된 downloadDTO
		 * @throws JSONException 파싱 에러
		 */
		@Throws(JSONException::class)
		fun makeSerialDownloadBook(obj: JSONObject): DownloadDTO {
			val dto = DownloadDTO()

			dto.service_type = when (obj.getString("service_type")) {
				"buy" -> 1
				"rental" -> 6
				"rental_10" -> 10
				"freeticket" -> 7
				else -> 1
			}

			dto.user_num = obj.getString("user_num")
			dto.order_num = obj.getString("order_num")
			// book_num falls back to serial_num when the object has no book_num key.
			dto.book_num = if (obj.has("book_num")) obj.getString("book_num") else obj.getString("serial_num")
			dto.title = obj.getString("title")
			dto.subtitle = obj.getString("subtitle")
			dto.split_num = obj.getString("split_num")
			dto.name = obj.getString("name")
			dto.author = obj.getString("author")
			dto.publisher = obj.getString("publisher")
			val expire_date = obj.getString("expire_date")
			if (expire_date.isNotEmpty()) {
				dto.expire_date = expire_date
			}
			dto.series_num = obj.getString("series_num")
			dto.file_type = obj.getString("file_type")
			if (!obj.isNull("isbn")) {
				dto.isbn = obj.getString("isbn")
			}

			if (!obj.isNull("fixed_price")) {
				val fixedPrice: String = obj.getString("fixed_price")
				if (fixedPrice.isNotBlank()) {
					dto.fixed_price = fixedPrice.toInt()
				}
			}

			if (!obj.isNull("view_yn")) {
				dto.view_yn = obj.getString("view_yn")
			}

			if (!obj.isNull("reader_type")) {
				dto.reader_type = obj.getString("reader_type")
			}

			if (!obj.isNull("order_time")) {
				dto.order_time = obj.getString("order_time")
			}

			if (!obj.isNull("download_yn")) {
				dto.download_yn = obj.getString("download_yn")
			}

			if (!obj.isNull("order_rental_term")) {
				val order_rental_term: String = obj.getString("order_rental_term")
				if (order_rental_term.isNotBlank()) {
					dto.order_rental_term = order_rental_term.toInt()
				}
			}

			return dto
		}

		/**
		 * {@code JSONObject}를 시리얼 북에 대한 {@code DownloadDTO}로 생성한다
		 */
		@Throws(JSONException::class)
		fun makeDownloadSerial(obj: JSONObject): DownloadDTO {
			val book = DownloadDTO()

			// service_type 2 is the type checkSerialCount and deleteBookList treat as owning
			// serial split rows.
			book.service_type = 2

			book.user_num = obj.getString("user_num")
			book.order_num = obj.getString("order_num")
			book.book_num = obj.getString("serial_num")

			// 시리얼 북의 split_num은 "000"으로 고정한다.
			book.split_num = "000"

			// file_type이 없으면 "A"로 한다
			book.file_type = if (obj.isNull("file_type")) "A" else obj.getString("file_type")

			book.title = obj.getString("title")
			book.author = obj.getString("author")
			book.publisher = obj.getString("publisher")

			if (!obj.isNull("isbn")) {
				book.isbn = obj.getString("isbn")
			}
			if (!obj.isNull("fixed_price")) {
				val fixedPrice: String = obj.getString("fixed_price")
				if (fixedPrice.isNotBlank()) {
					book.fixed_price = fixedPrice.toInt()
				}
			}

			if (!obj.isNull("view_yn")) {
				book.view_yn = obj.getString("view_yn")
			}

			if (!obj.isNull("expire_date")) {
				book.expire_date = obj.getString("expire_date")
			}

			if (!obj.isNull("order_time")) {
				book.order_time = obj.getString("order_time")
			}

			if (!obj.isNull("download_yn")) {
				book.download_yn = obj.getString("download_yn")
			}

			return book
		}

		/**
		 * {@code JSONObject}를 시리얼 북의 각각의 권 파일에 대한 {@code SerialSplitDTO}로 생성한다
		 */
		@Throws(JSONException::class)
		fun makeSerialSplit(obj: JSONObject): SerialSplitDTO {
			val item = SerialSplitDTO()
			// serialcount is a required key but may be blank, in which case the DTO default stays.
			var serialCount = obj.getString("serialcount")
			if (serialCount.isNotBlank()) item.serialcount = serialCount.toInt()

			item.split_num = obj.getString("split_num")
			item.file_type = obj.getString("file_type")
			item.name = obj.getString("name")

			if (!obj.isNull("isbn")) {
				item.isbn = obj.getString("isbn")
			}

			val fixedPrice: String
			if (!obj.isNull("fixed_price")) {
				fixedPrice = obj.getString("fixed_price")
				if (fixedPrice.isNotBlank()) {
					item.fixed_price = fixedPrice.toInt()
				}
			}

			if (!obj.isNull("expire_date")) {
				item.expire_date = obj.getString("expire_date")
			}
			if (!obj.isNull("service_type")) {
				// service_type is optional here, and when absent the DTO default stays, unlike
				// makeDownloadBook which requires it.
				item.service_type = when (obj.getString("service_type")) {
					"buy" -> 1
					"rental" -> 6
					"rental_10" -> 10
					"freeticket" -> 7
					else -> 1
				}
			}

			if (!obj.isNull("view_yn")) {
				item.view_yn = obj.getString("view_yn")
			}
			if (!obj.isNull("order_time")) {
				item.order_time = obj.getString("order_time")
			}

			if (!obj.isNull("download_yn")) {
				item.download_yn = obj.getString("download_yn")
			}
			if (!obj.isNull("order_rental_term")) {
				val order_rental_term: String = obj.getString("order_rental_term")
				if (order_rental_term.isNotBlank()) {
					item.order_rental_term = order_rental_term.toInt()
				}
			}
			return item
		}

		@Throws(JSONException::class)
		fun makeSerialSplitDTO2Json(book: DownloadDTO, serial: SerialSplitDTO): JSONObject {
			// Combines parent and split: user, order, title, subtitle, author and publisher come
			// from book, the per-file fields from serial, and book_num is written under serial_num
			// as makeDownloadSerial reads it.
			val obj = JSONObject()

			when (serial.service_type) {
				1 -> obj.put("service_type", "buy")
				6 -> obj.put("service_type", "rental")
				10 -> obj.put("service_type", "rental_10")
				7 -> obj.put("service_type", "freeticket")
			}

			obj.put("user_num", book.user_num)
			obj.put("order_num", book.order_num)
			obj.put("serial_num", book.book_num)
			obj.put("title", book.title)
			obj.put("subtitle", book.subtitle)
			obj.put("split_num", serial.split_num)
			obj.put("name", serial.name)
			obj.put("author", book.author)
			obj.put("publisher", book.publisher)
			obj.put("expire_date", serial.expire_date)
			obj.put("file_type", serial.file_type)
			// serialcount is sent as a string, matching makeSerialSplit, which reads it with
			// getString.
			obj.put("serialcount", "" + serial.serialcount)
			obj.put("isbn", serial.isbn)
			obj.put("fixed_price", serial.fixed_price)
			obj.put("view_yn", if (serial.isView) "Y" else "N")
			obj.put("order_time", serial.order_time)
			obj.put("download_yn", if (serial.isDownload) "Y" else "N")

			return obj
		}

		/**
		 * 대출정보를 서버로부터 파싱하여 DTO를 설정한다
		 *
		 * @param obj downloadDTO를 만들 JSONObject
		 * @return downloadDTO
		 * @throws JSONException 파싱 에러
		 */
		@Throws(JSONException::class)
		private fun makeLendBook(obj: JSONObject): DownloadDTO {
			val dto = DownloadDTO()
			// Every parsed lend book gets service_type 3 and uses library_id as user_num; subtitle
			// fills both name and subtitle.
			dto.service_type = 3
			if (!obj.isNull("library_id")) {
				dto.user_num = obj.getString("library_id")
			}
			if (!obj.isNull("book_num")) {
				dto.book_num = obj.getString("book_num")
			}
			if (!obj.isNull("title")) {
				dto.title = obj.getString("title")
			}

			if (!obj.isNull("split_num")) {
				dto.split_num = obj.getString("split_num")
			}
			if (!obj.isNull("file_type")) {
				dto.file_type = obj.getString("file_type")
			}
			if (!obj.isNull("subtitle")) {
				dto.name = obj.getString("subtitle")
				dto.subtitle = obj.getString("subtitle")
			}
			if (!obj.isNull("author")) {
				dto.author = obj.getString("author")
			}
			if (!obj.isNull("publisher")) {
				dto.publisher = obj.getString("publisher")
			}
			if (!obj.isNull("expire_date")) {
				dto.expire_date = obj.getString("expire_date")
			}
			return dto
		}

		/**
		 * 대출정보를 서버로부터 파싱하여 LibraryDTO를 설정한다
		 *
		 * @param obj 도서관 정보가 담긴 JSONObject
		 * @return LibraryDTO를 리턴
		 */
		@Throws(JSONException::class)
		private fun makeLibraryDTO(obj: JSONObject): LibraryDTO {
			val dto = LibraryDTO()
			if (!obj.isNull("library_id")) {
				dto.library_id = obj.getString("library_id")
			}
			if (!obj.isNull("library_name")) {
				dto.library_name = obj.getString("library_name")
			}
			return dto
		}

		/**
		 * 서버로부터 파싱한 대출정보로 DTO를 설정한다
		 *
		 * @param obj 대출 정보가 담긴 JSONObject
		 * @return LendDTO를 리턴
		 */
		@Throws(JSONException::class)
		private fun makeLendDTO(obj: JSONObject): LendDTO {
			val dto = LendDTO()
			if (!obj.isNull("create_time")) {
				dto.create_time = obj.getString("create_time")
			}
			if (!obj.isNull("expire_time")) {
				dto.expire_time = obj.getString("expire_time")
			}
			if (!obj.isNull("license_path")) {
				dto.license_path = obj.getString("license_path")
			}
			if (!obj.isNull("contents_path")) {
				dto.contents_path = obj.getString("contents_path")
			}
			if (!obj.isNull("lendinfo_path")) {
				dto.lendinfo_path = obj.getString("lendinfo_path")
			}
			return dto
		}

		/**
		 * 시리즈에서 첫번째 파일을 해당 시리즈의 정보를 가진 DownloadDTO로 변환한다.
		 */
		fun convertSeriesDTO2DownloadDTO(sr: SeriesDTO): DownloadDTO {
			val dto = DownloadDTO()

			// id carries the series row id, not a download row id.
			dto.id = sr.id
			dto.service_type = sr.service_type

			dto.user_num = sr.user_num
			dto.book_num = sr.book_num
			dto.split_num = sr.split_num
			dto.file_type = sr.file_type

			dto.order_num = sr.order_num
			dto.file_name = sr.file_name
			dto.download_time = sr.download_time
			dto.last_read_time = sr.last_read_time
			dto.read_progress = sr.read_progress

			dto.title = sr.title
			dto.name = sr.split_name // 부가정보 ( 부가타이틀 )
			dto.author = sr.author
			dto.publisher = sr.publisher
			dto.expire_date = sr.expire_date

			dto.order_time = sr.order_time

			return dto
		}
	}
}
