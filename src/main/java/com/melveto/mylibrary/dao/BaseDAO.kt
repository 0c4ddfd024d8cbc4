package com.melveto.mylibrary.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.Asc
import com.melveto.mylibrary.Sort
import java.util.Locale

/**
 * Shared part of the DAOs: one table of the shared LibraryDatabase. Values always go in as bind
 * arguments; list selects return null when there is no row.
 */
abstract class BaseDAO(
    context: Context?,
    factory: SQLiteDatabase.CursorFactory?,
    protected val table: String
) {
    private val helper = LibraryDatabase.get(context, factory)
    protected val db: SQLiteDatabase
        get() = helper.writableDatabase
    private val columns = LibraryDatabase.columns(table)

    /** Conditions joined by AND. A null value given to [eq] means "any" and adds nothing. */
    protected class Where {
        private val conditions = ArrayList<String>()
        val args = ArrayList<String>()

        fun eq(column: String, value: Any?) = apply {
            if (value != null) add("$column = ?", value)
        }

        fun add(condition: String, vararg values: Any?) = apply {
            conditions.add(condition)
            for (value in values) args.add(value.toString())
        }

        /** column IN (...), or NOT IN; a null collection adds nothing. */
        fun isIn(column: String, values: Collection<*>?, not: Boolean = false) = apply {
            if (values != null) {
                add("$column ${if (not) "NOT IN" else "IN"} (${values.joinToString(",") { "?" }})", *values.toTypedArray())
            }
        }

        val clause: String?
            get() = if (conditions.isEmpty()) null else conditions.joinToString(" AND ")

        override fun toString(): String = clause?.let { " WHERE $it" } ?: ""
    }

    protected fun where() = Where()

    protected fun <T : Any> list(clazz: Class<T>, sql: String, args: List<String>): ArrayList<T>? =
        db.rawQuery(sql, args.toTypedArray()).use { c ->
            if (c.moveToFirst()) ObjectFactory.resultSet2DTOList(clazz, null, c) else null
        }

    /** SELECT * of the rows matching [where]. */
    protected fun <T : Any> select(clazz: Class<T>, where: Where, tail: String = "ORDER BY id"): ArrayList<T>? =
        list(clazz, "SELECT * FROM $table$where $tail", where.args)

    protected fun <T : Any> selectOne(clazz: Class<T>, where: Where, order: String = "ORDER BY id"): T? =
        select(clazz, where, "$order LIMIT 1")?.get(0)

    /** The first column of the first row of a query, as a number (0 without a row). */
    protected fun number(sql: String, where: Where): Long =
        db.rawQuery(sql + where, where.args.toTypedArray()).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    protected fun count(where: Where): Int = number("SELECT COUNT(*) FROM $table", where).toInt()

    protected fun exists(where: Where): Boolean = count(where) > 0

    /**
     * The columns of this table read from [dto] through its get<column> or is<column> accessor
     * (the id left out unless named in [only]).
     */
    protected fun values(dto: Any, vararg only: String): ContentValues {
        val getters = dto.javaClass.methods.filter { it.parameterTypes.isEmpty() }
            .associateBy { it.name.lowercase(Locale.ROOT) }
        val values = ContentValues()
        for (column in if (only.isEmpty()) columns.drop(1) else only.toList()) {
            val getter = getters["get$column"] ?: getters["is$column"] ?: continue
            when (val value = getter.invoke(dto)) {
                null -> values.putNull(column)
                is Int -> values.put(column, value)
                is Long -> values.put(column, value)
                is Boolean -> values.put(column, if (value) 1 else 0)
                else -> values.put(column, value.toString())
            }
        }
        return values
    }

    protected fun values(vararg pairs: Pair<String, Any?>): ContentValues {
        val values = ContentValues()
        for ((column, value) in pairs) {
            when (value) {
                null -> values.putNull(column)
                is Int -> values.put(column, value)
                is Long -> values.put(column, value)
                else -> values.put(column, value.toString())
            }
        }
        return values
    }

    /** Inserts the row of [dto] and returns its new id. */
    protected fun insertRow(dto: Any): Long = db.insertOrThrow(table, null, values(dto))

    protected fun update(values: ContentValues, where: Where): Int =
        db.update(table, values, where.clause, where.args.toTypedArray())

    protected fun updateById(id: Long, values: ContentValues): Int = update(values, where().eq("id", id))

    protected fun delete(where: Where): Int = db.delete(table, where.clause, where.args.toTypedArray())

    /** Runs [block] in one transaction. */
    protected fun <R> transaction(block: () -> R): R {
        db.beginTransaction()
        try {
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /** The ORDER BY of a list; a Sort whose column this table lacks maps through [sortColumn]. */
    protected fun orderBy(sort: Sort, asc: Asc): String = "ORDER BY ${sortColumn(sort)} $asc, id $asc"

    protected open fun sortColumn(sort: Sort): String = sort.toString()

    /** LIMIT and OFFSET of a page, as bind arguments after those of [where]. */
    protected fun page(where: Where, start: Int, limit: Int): String {
        where.args.add(limit.toString())
        where.args.add(start.toString())
        return "LIMIT ? OFFSET ?"
    }

    /**
     * One page of the rows whose [column] is [value]. With [isLastReadBook] the most recently read
     * of those rows gets [markLastRead] true, the others false.
     */
    protected fun <T : Any> selectPage(clazz: Class<T>, column: String, value: Long, sort: Sort, asc: Asc, start: Int, limit: Int,
                                       isLastReadBook: Boolean, idOf: (T) -> Long, markLastRead: (T, Boolean) -> Unit): ArrayList<T>? {
        val where = where().eq(column, value)
        val list = select(clazz, where, orderBy(sort, asc) + " " + page(where, start, limit))
        if (list != null && isLastReadBook) {
            val last = selectOne(clazz, where().eq(column, value).read(), "ORDER BY last_read_time DESC, id DESC")
            for (dto in list) {
                markLastRead(dto, last != null && idOf(dto) == idOf(last))
            }
        }
        return list
    }

    /** Rows whose last_read_time is set. */
    protected fun Where.read() = add("last_read_time IS NOT NULL AND last_read_time <> ?", "")
}
