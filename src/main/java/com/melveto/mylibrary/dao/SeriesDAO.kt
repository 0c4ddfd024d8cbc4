package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.Asc
import com.melveto.mylibrary.Sort
import com.melveto.mylibrary.dto.SeriesDTO

/**
 * The volumes of series and packages (table series), each under its head download row
 * (download_id).
 */
class SeriesDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "series") {

    private val clazz = SeriesDTO::class.java

    override fun sortColumn(sort: Sort): String = when (sort) {
        Sort.SERIAL_ASC, Sort.SERIAL_DESC -> "series_count"
        else -> sort.toString()
    }

    fun count(download_id: Long): Int = count(where().eq("download_id", download_id))

    fun selectList(download_id: Long, sort: Sort, asc: Asc, start: Int, limit: Int, isLastReadBook: Boolean): ArrayList<SeriesDTO>? {
        val where = where().eq("download_id", download_id)
        val list = select(clazz, where, orderBy(sort, asc) + " " + page(where, start, limit))
        if (list != null && isLastReadBook) {
            val last = selectOne(clazz, where().eq("download_id", download_id).read(), "ORDER BY last_read_time DESC, id DESC")
            for (dto in list) {
                dto.isLastRead = dto.id == last?.id
            }
        }
        return list
    }

    /** Read volumes whose head is not in [ids] (null: no such filter). */
    fun selectReadListNotInDownloadId(ids: List<Long?>?): ArrayList<SeriesDTO>? =
        select(clazz, where().read().isIn("download_id", ids, not = true), "ORDER BY last_read_time DESC, id")

    fun select(id: Long): SeriesDTO? = selectOne(clazz, where().eq("id", id))

    fun selectIn(ids: List<Long?>?): ArrayList<SeriesDTO>? = select(clazz, where().isIn("id", ids ?: emptyList<Long>()))

    fun selectListByDownloadId(download_id: Long): ArrayList<SeriesDTO>? = select(clazz, where().eq("download_id", download_id))

    fun findSeriesLimit1(download_id: Long, book_num: String?, split_num: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("download_id", download_id).eq("book_num", book_num).eq("split_num", split_num)
            .eq("file_type", file_type))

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

    fun findSeriesNextSplit(book_num: String?, split_num: String?, file_type: String?): SeriesDTO? =
        selectOne(clazz, where().eq("book_num", book_num).eq("file_type", file_type).add("split_num > ?", split_num),
            "ORDER BY split_num, id")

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

    fun hasFileTypeSameFileCodeI(download_id: Long, expire_code: String?, file_code: String?): Boolean =
        exists(where().eq("download_id", download_id).eq("expire_code", expire_code).eq("file_code", file_code))

    /** Inserts the volume and gives it its new id; returns the same object. */
    fun insert(dto: SeriesDTO): SeriesDTO? {
        dto.id = insertRow(dto)
        return dto
    }

    fun updateSeries(dto: SeriesDTO) {
        updateById(dto.id, values(dto, "series_count"))
    }

    fun updateOrderTimeAndExpireDate(dto: SeriesDTO) {
        updateById(dto.id, values(dto, "order_time", "expire_date"))
    }

    fun updateExpireDate(id: Long, expire_date: String?) {
        updateById(id, values("expire_date" to expire_date))
    }

    fun updateDownloadTime(id: Long, download_time: String?, file_name: String?) {
        updateById(id, values("download_time" to download_time, "file_name" to file_name))
    }

    fun updateLastReadTimeAndReadProgress(id: Long, last_read_time: String?, read_progress: String?) {
        updateById(id, values("last_read_time" to last_read_time, "read_progress" to read_progress))
    }

    fun delete(id: Long) {
        delete(where().eq("id", id))
    }

    fun delete(download_id: Long, ids: List<Long?>?) {
        if (ids.isNullOrEmpty()) return
        delete(where().eq("download_id", download_id).isIn("id", ids))
    }

    fun deleteAll(download_id: Long) {
        delete(where().eq("download_id", download_id))
    }
}
