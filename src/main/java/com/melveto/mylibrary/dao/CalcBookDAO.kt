package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.dto.CalcBookDTO

/**
 * Page counts of a book per layout (table calc_book), keyed by the book and calc_type.
 */
class CalcBookDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "calc_book") {

    private val clazz = CalcBookDTO::class.java

    fun select(book_num: String?, split_num: String?, file_type: String?, calc_type: String?): CalcBookDTO? =
        selectOne(clazz, where().eq("book_num", book_num).eq("split_num", split_num).eq("file_type", file_type)
            .eq("calc_type", calc_type))

    fun selectI(expire_code: String?, file_code: String?, file_type: String?, calc_type: String?): CalcBookDTO? =
        selectOne(clazz, where().eq("expire_code", expire_code).eq("file_code", file_code).eq("file_type", file_type)
            .eq("calc_type", calc_type))

    /** Inserts the row and gives it its new id; returns the same object. */
    fun insert(dto: CalcBookDTO?): CalcBookDTO? {
        dto!!.id = insertRow(dto)
        return dto
    }

    fun update(dto: CalcBookDTO?) {
        updateById(dto!!.id, values(dto))
    }

    fun truncate() {
        delete(where())
    }
}
