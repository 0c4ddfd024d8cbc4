package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.dto.CalcContentDTO

/**
 * Page count and height of each spine item (atindex) of a calc_book row (table calc_content).
 */
class CalcContentDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "calc_content") {

    private val clazz = CalcContentDTO::class.java

    fun select(calc_id: Long, index: Int): CalcContentDTO? =
        selectOne(clazz, where().eq("calc_id", calc_id).eq("atindex", index))

    /** Inserts the row and gives it its new id; returns the same object. */
    fun insert(dto: CalcContentDTO?): CalcContentDTO? {
        dto!!.id = insertRow(dto)
        return dto
    }

    fun update(dto: CalcContentDTO?) {
        updateById(dto!!.id, values(dto))
    }

    fun update(calc_id: Long, index: Int, page: Int, height: Int) {
        update(values("page" to page, "height" to height), where().eq("calc_id", calc_id).eq("atindex", index))
    }

    fun sumPage(calc_id: Long): Int = number("SELECT TOTAL(page) FROM $table", where().eq("calc_id", calc_id)).toInt()

    fun sumHeight(calc_id: Long): Int = number("SELECT TOTAL(height) FROM $table", where().eq("calc_id", calc_id)).toInt()

    /** The rows of a calc_book in spine order; null when there is none. */
    fun selectList(calc_id: Long): ArrayList<CalcContentDTO>? = select(clazz, where().eq("calc_id", calc_id), "ORDER BY atindex")

    /** Drops the rows past the spine item [max]. */
    fun delete(calc_id: Long, max: Int) {
        delete(where().eq("calc_id", calc_id).add("atindex > ?", max))
    }

    fun truncate() {
        delete(where())
    }
}
