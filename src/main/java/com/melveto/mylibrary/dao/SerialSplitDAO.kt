package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.Asc
import com.melveto.mylibrary.Sort
import com.melveto.mylibrary.dto.SerialSplitDTO

/**
 * The episodes of serials (table serial_split), each under its serial's download row
 * (download_id). An episode has a name and a serialcount instead of title, author and publisher.
 */
class SerialSplitDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "serial_split") {

    private val clazz = SerialSplitDTO::class.java

    override fun sortColumn(sort: Sort): String = when (sort) {
        Sort.TITLE -> "name"
        Sort.AUTHOR, Sort.PUBLISHER, Sort.SERIES_ASC, Sort.SERIES_DESC -> "serialcount"
        else -> sort.toString()
    }

    fun count(download_id: Long): Int = count(where().eq("download_id", download_id))

    fun selectList(download_id: Long, sort: Sort, asc: Asc, start: Int, limit: Int, isLastReadBook: Boolean): ArrayList<SerialSplitDTO>? {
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

    /** Read episodes whose serial is not in [ids] (null: no such filter). */
    fun selectReadListNotInDownloadId(ids: List<Long?>?): ArrayList<SerialSplitDTO>? =
        select(clazz, where().read().isIn("download_id", ids, not = true), "ORDER BY last_read_time DESC, id")

    fun select(id: Long): SerialSplitDTO? = selectOne(clazz, where().eq("id", id))

    fun selectIn(ids: List<Long?>?): ArrayList<SerialSplitDTO>? = select(clazz, where().isIn("id", ids ?: emptyList<Long>()))

    fun selectListByDownloadId(download_id: Long): ArrayList<SerialSplitDTO>? = select(clazz, where().eq("download_id", download_id))

    fun selectSerialCount(download_id: Long, serialcount: Int, file_type: String?): SerialSplitDTO? =
        selectOne(clazz, where().eq("download_id", download_id).eq("serialcount", serialcount).eq("file_type", file_type))

    fun selectSerial(download_id: Long, split_num: String?, file_type: String?): SerialSplitDTO? =
        selectOne(clazz, where().eq("download_id", download_id).eq("split_num", split_num).eq("file_type", file_type))

    /** The episode whose expire_date the serial shows: the latest, an empty date counting as latest. */
    fun findSerialNearestExpireDate(download_id: Long): SerialSplitDTO? =
        selectOne(clazz, where().eq("download_id", download_id), "ORDER BY LENGTH(expire_date) > 0, expire_date DESC, id")

    /** Whether another episode of the serial still uses the split [split_num]. */
    fun hasFileTypeSameSplitNum(download_id: Long, split_num: String?): Boolean =
        exists(where().eq("download_id", download_id).eq("split_num", split_num))

    /** Inserts every episode of [list] (each gets its id); returns them. */
    fun insert(list: ArrayList<SerialSplitDTO>): ArrayList<SerialSplitDTO> = transaction {
        for (dto in list) dto.id = insertRow(dto)
        list
    }

    fun updateOrderTimeAndExpireDate(dto: SerialSplitDTO) {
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

    fun delete(download_id: Long, id: Long) {
        delete(where().eq("download_id", download_id).eq("id", id))
    }

    fun delete(download_id: Long, ids: List<Long?>?) {
        if (ids.isNullOrEmpty()) return
        delete(where().eq("download_id", download_id).isIn("id", ids))
    }

    fun deleteAll(download_id: Long) {
        delete(where().eq("download_id", download_id))
    }
}
