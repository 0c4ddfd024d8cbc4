package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.Sort
import com.melveto.mylibrary.dto.SerialSplitDTO

/**
 * The episodes of serials (table serial_split), each under its serial's download row
 * (download_id). An episode has a name and a serialcount instead of title, author and publisher.
 */
class SerialSplitDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    DownloadChildDAO<SerialSplitDTO>(context, factory, "serial_split", SerialSplitDTO::class.java) {

    override fun idOf(dto: SerialSplitDTO): Long = dto.id

    override fun markLastRead(dto: SerialSplitDTO, isLastRead: Boolean) {
        dto.isLastRead = isLastRead
    }

    override fun sortColumn(sort: Sort): String = when (sort) {
        Sort.TITLE -> "name"
        Sort.AUTHOR, Sort.PUBLISHER, Sort.SERIES_ASC, Sort.SERIES_DESC -> "serialcount"
        else -> sort.toString()
    }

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

    fun delete(download_id: Long, id: Long) {
        delete(where().eq("download_id", download_id).eq("id", id))
    }
}
