/*
 * Shared base for the tables whose rows hang under one download row through download_id, with one
 * row per series volume or serial episode. A subclass supplies the table, the DTO class and two
 * hooks: idOf reads a row's id and markLastRead sets its last-read flag. The paging query and the
 * by-DTO update use these hooks, so the base never touches T's fields itself. Every query is a
 * where() chain handed to BaseDAO's select, selectOne, update or delete.
 */
package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.Asc
import com.melveto.mylibrary.Sort

/**
 * Rows that stand under a download row (download_id) and are read one by one: the volumes of
 * series (SeriesDAO) and the episodes of serials (SerialSplitDAO).
 */
abstract class DownloadChildDAO<T : Any>(
    context: Context?,
    factory: SQLiteDatabase.CursorFactory?,
    table: String,
    protected val clazz: Class<T>,
) : BaseDAO(context, factory, table) {

    /**
     * Gives the row id of a DTO; updateOrderTimeAndExpireDate uses it to find the row, and
     * selectList hands it to selectPage.
     */
    protected abstract fun idOf(dto: T): Long

    /**
     * Handed to selectPage, which decides which rows of a page get true when isLastReadBook is
     * set.
     */
    protected abstract fun markLastRead(dto: T, isLastRead: Boolean)

    fun count(download_id: Long): Int = count(where().eq("download_id", download_id))

    /**
     * Filters on the fixed column download_id, so one page holds only the children of a single
     * download row.
     */
    fun selectList(download_id: Long, sort: Sort, asc: Asc, start: Int, limit: Int, isLastReadBook: Boolean): ArrayList<T>? =
        selectPage(clazz, "download_id", download_id, sort, asc, start, limit, isLastReadBook, ::idOf, ::markLastRead)

    /** Read rows whose download row is not in [ids] (null: no such filter). */
    fun selectReadListNotInDownloadId(ids: List<Long?>?): ArrayList<T>? =
        select(clazz, where().read().isIn("download_id", ids, not = true), "ORDER BY last_read_time DESC, id")

    fun select(id: Long): T? = selectOne(clazz, where().eq("id", id))

    /**
     * A null list is turned into an empty one before it reaches isIn.
     */
    fun selectIn(ids: List<Long?>?): ArrayList<T>? = select(clazz, where().isIn("id", ids ?: emptyList<Long>()))

    fun selectListByDownloadId(download_id: Long): ArrayList<T>? = select(clazz, where().eq("download_id", download_id))

    fun updateOrderTimeAndExpireDate(dto: T) {
        // Writes only order_time and expire_date from the DTO; its other fields are not saved.
        updateById(idOf(dto), values(dto, "order_time", "expire_date"))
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

    fun delete(download_id: Long, ids: List<Long?>?) {
        // With no ids nothing is deleted. The download_id condition also keeps ids that belong to
        // another download's children.
        if (ids.isNullOrEmpty()) return
        delete(where().eq("download_id", download_id).isIn("id", ids))
    }

    /**
     * Removes every child row of the download row, whatever its read or download state.
     */
    fun deleteAll(download_id: Long) {
        delete(where().eq("download_id", download_id))
    }
}
