package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.dto.LendDTO

/**
 * B2B lends (table lend): series_id 0 for a lent book, the series row for a volume of a lend
 * package.
 */
class LendDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "lend") {

    private val clazz = LendDTO::class.java

    /** Every lend of a book; an empty list when there is none. */
    fun select(download_id: Long): ArrayList<LendDTO> = select(clazz, where().eq("download_id", download_id)) ?: ArrayList()

    fun select(download_id: Long, series_id: Long): LendDTO? =
        selectOne(clazz, where().eq("download_id", download_id).eq("series_id", series_id))

    /** The first lend of a book, of whichever volume. */
    fun selectSeriesLimit1(download_id: Long): LendDTO? = selectOne(clazz, where().eq("download_id", download_id))

    /** The lend of the book itself (series_id 0). */
    fun selectDownloadNotSeries(download_id: Long): LendDTO? = select(download_id, 0L)

    /** Inserts the lend and gives it its new id. */
    fun insert(lend: LendDTO) {
        lend.id = insertRow(lend)
    }

    /** Writes every field of the lend, by id. */
    fun update(lend: LendDTO?) {
        updateById(lend!!.id, values(lend))
    }

    /** Writes the fields other than expire_time, by download_id and series_id. */
    fun updateWithoutExpireTime(lend: LendDTO) {
        update(values(lend, "create_time", "return_time", "license_path", "contents_path", "lendinfo_path",
            "mw_view_path", "return_path", "split_num"),
            where().eq("download_id", lend.download_id).eq("series_id", lend.series_id))
    }

    /** Moves the lend to its package: download_id and series_id, by id. */
    fun updatePackage(lend: LendDTO) {
        updateById(lend.id, values(lend, "download_id", "series_id"))
    }

    fun delete(download_id: Long, series_id: Long) {
        delete(where().eq("download_id", download_id).eq("series_id", series_id))
    }
}
