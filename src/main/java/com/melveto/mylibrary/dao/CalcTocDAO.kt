package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.dto.CalcTocDTO

/**
 * Page and height of each table-of-contents anchor (link) of a calc_content row (table calc_toc).
 */
class CalcTocDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "calc_toc") {

    private val clazz = CalcTocDTO::class.java

    fun select(content_id: Long, link: String?): CalcTocDTO? =
        selectOne(clazz, where().eq("content_id", content_id).eq("link", link))

    /** Inserts the row and gives it its new id; returns the same object. */
    fun insert(dto: CalcTocDTO?): CalcTocDTO? {
        dto!!.id = insertRow(dto)
        return dto
    }

    fun update(dto: CalcTocDTO?) {
        updateById(dto!!.id, values(dto))
    }

    fun update(content_id: Long, link: String?, page: Int) {
        update(values("page" to page), where().eq("content_id", content_id).eq("link", link))
    }

    fun selectList(content_id: Long): ArrayList<CalcTocDTO>? = select(clazz, where().eq("content_id", content_id))

    fun truncate() {
        delete(where())
    }
}
