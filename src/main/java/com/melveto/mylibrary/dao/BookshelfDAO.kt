package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.dto.BookshelfDTO

/**
 * The user's shelves (table bookshelf), shown in the order of sort. The default shelf (id 0) has
 * no row.
 */
class BookshelfDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "bookshelf") {

    private val clazz = BookshelfDTO::class.java

    fun count(): Long = number("SELECT COUNT(*) FROM $table", where())

    fun selectList(start: Int, limit: Int): ArrayList<BookshelfDTO> {
        val where = where()
        return select(clazz, where, "ORDER BY sort, id " + page(where, start, limit)) ?: ArrayList()
    }

    fun select(id: Long): BookshelfDTO? = selectOne(clazz, where().eq("id", id))

    /** The shelf named [name]; null for no name (the default shelf). */
    fun select(name: String?): BookshelfDTO? = if (name == null) null else selectOne(clazz, where().eq("name", name))

    fun selectMaxSort(): Int = number("SELECT MAX(sort) FROM $table", where()).toInt()

    /** Inserts the shelf and gives it its new id. */
    fun insert(dto: BookshelfDTO) {
        dto.id = insertRow(dto)
    }

    /** Writes the name and sort of the shelf, by id. */
    fun update(dto: BookshelfDTO?) {
        updateById(dto!!.id, values(dto))
    }

    fun delete(id: Long) {
        delete(where().eq("id", id))
    }
}
