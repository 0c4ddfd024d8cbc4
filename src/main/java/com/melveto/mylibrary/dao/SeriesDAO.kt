/*
 * Looks up, adds, rewrites and deletes volume rows of the series table. Each finder chains
 * where().eq(...) conditions, sometimes with a raw "split_num < ?" clause or an ORDER BY, and
 * hands them to selectOne, which returns one volume or null. The constructor passes the table name
 * and SeriesDTO to DownloadChildDAO. The idOf, markLastRead and sortColumn overrides give that
 * base class a row's id, its last-read flag and a sort column.
 */
package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.Sort
import com.melveto.mylibrary.dto.SeriesDTO

/**
 * The volumes of series and packages (table series), each under its head download row
 * (download_id).
 */
class SeriesDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    DownloadChildDAO<SeriesDTO>(context, factory, "series", SeriesDTO::class.java) {

    override fun idOf(dto: SeriesDTO): Long = dto.id

    /**
     * Only the in-memory flag changes here; this method writes nothing to the table.
     */
    override fun markLastRead(dto: SeriesDTO, isLastRead: Boolean) {
        dto.isLastRead = isLastRead
    }

    /**
     * SERIAL_ASC and SERIAL_DESC both become series_count, and every other Sort uses its own
     * toString as the column name, so a new Sort constant needs a column of that name or a case
     * here.
     */
    override fun sortColumn(sort: Sort): String = when (sort) {
        Sort.SERIAL_ASC, Sort.SERIAL_DESC -> "series_count"
        else -> sort.toString()
    }

    /**
     * Kotlin picks this overload or the user_num one by the type of the first argument, Long or
     * String.
     */
    fun findSeriesLimit1(download_id: Long, book_num: String?, split_num: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("download_id", download_id).eq("book_num", book_num).eq("split_num", split_num)
            .eq("file_type", file_type))

    /**
     * Without download_id or user_num, a match may belong to any head, and no ORDER BY fixes which
     * of several rows comes back.
     */
    fun findSeriesLimit1(book_num: String?, split_num: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("book_num", book_num).eq("split_num", split_num).eq("file_type", file_type))

    fun findSeriesLimit1(user_num: String?, book_num: String?, split_num: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("user_num", user_num).eq("book_num", book_num).eq("split_num", split_num)
            .eq("file_type", file_type))

    /** The volume [series_count] (audio part [aud_count]) of a head; 0 for either means any. */
    fun findSeriesLimit1(download_id: Long, file_type: String?, series_count: Int, aud_count: Int): SeriesDTO? =
        selectOne(clazz, where().eq("download_id", download_id).eq("file_type", file_type)
            .eq("series_count", series_count.takeIf { it != 0 }).eq("aud_count", aud_count.takeIf { it != 0 }),
            "ORDER BY series_count, aud_count, id")

    fun findSeriesLimit1I(download_id: Long, expire_code: String?, file_code: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("download_id", download_id).eq("expire_code", expire_code).eq("file_code", file_code)
            .eq("file_type", file_type))

    fun findSeriesLimit1I(expire_code: String?, file_code: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("expire_code", expire_code).eq("file_code", file_code).eq("file_type", file_type))

    fun findSeriesLimit1I(user_num: String?, expire_code: String?, file_code: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("user_num", user_num).eq("expire_code", expire_code).eq("file_code", file_code)
            .eq("file_type", file_type))

    /** The split before [split_num] of the same book (split codes "00".."99","A0".. sort as text). */
    fun findSeriesPrevSplit(book_num: String?, split_num: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("book_num", book_num).eq("file_type", file_type).add("split_num < ?", split_num),
            "ORDER BY split_num DESC, id")

    /**
     * split_num is compared as text, ascending, so the nearest later split wins: with "01", "02"
     * and "05" stored, "02" gives "05"; id breaks ties.
     */
    fun findSeriesNextSplit(book_num: String?, split_num: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("book_num", book_num).eq("file_type", file_type).add("split_num > ?", split_num),
            "ORDER BY split_num, id")

    /**
     * The highest split_num of the book, across every head; the First variant below takes the
     * lowest.
     */
    fun findSeriesLastSplit(book_num: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("book_num", book_num).eq("file_type", file_type), "ORDER BY split_num DESC, id")

    fun findSeriesFirstSplit(book_num: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("book_num", book_num).eq("file_type", file_type), "ORDER BY split_num, id")

    /**
     * The volume whose expire_date the head shows: the latest one, where an empty date (never
     * expires) counts as the latest.
     */
    fun findSeriesNearestExpireDate(download_id: Long): SeriesDTO? =
        selectOne(clazz, where().eq("download_id", download_id),
            "ORDER BY LENGTH(expire_date) > 0, expire_date DESC, id")

    /** Whether another volume of the head still uses the split [split_num] of [book_num]. */
    fun hasFileTypeSameSplitNum(download_id: Long, book_num: String?, split_num: String?): Boolean =
        exists(where().eq("download_id", download_id).eq("book_num", book_num).eq("split_num", split_num))

    /**
     * Same test as hasFileTypeSameSplitNum, keyed by expire_code and file_code.
     */
    fun hasFileTypeSameFileCodeI(download_id: Long, expire_code: String?, file_code: String?): Boolean =
        exists(where().eq("download_id", download_id).eq("expire_code", expire_code).eq("file_code", file_code))

    /** Inserts the volume and gives it its new id; returns the same object. */
    fun insert(dto: SeriesDTO): SeriesDTO? {
        // Any id the object held before is overwritten by the one insertRow returns.
        dto.id = insertRow(dto)
        // The result is the argument itself, so it is never null despite the nullable type.
        return dto
    }

    /**
     * The row is chosen by dto.id, so the object must come from this table or from insert.
     */
    fun updateSeries(dto: SeriesDTO) {
        updateById(dto.id, values(dto, "series_count"))
    }

    /**
     * Deletes by id alone, whichever head the volume belongs to.
     */
    fun delete(id: Long) {
        delete(where().eq("id", id))
    }
}
