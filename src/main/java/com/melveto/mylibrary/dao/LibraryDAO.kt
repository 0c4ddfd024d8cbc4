/*
 * Looks up and stores rows of the library table by their text key library_id.
 */
package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.dto.LibraryDTO

/**
 * The libraries books are lent from (table library), keyed by library_id.
 */
class LibraryDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "library") {

    fun select(library_id: String?): LibraryDTO? = selectOne(LibraryDTO::class.java, where().eq("library_id", library_id), "")

    fun insert(dto: LibraryDTO) {
        // insertOrThrow throws SQLException when the insert fails, for example on a library_id
        // that is already stored.
        db.insertOrThrow(table, null, values(dto, "library_id", "library_name"))
    }
}
