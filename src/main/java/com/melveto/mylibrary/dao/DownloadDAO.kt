package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.Asc
import com.melveto.mylibrary.Sort
import com.melveto.mylibrary.dto.DownloadDTO

/**
 * The books of the library (table download): single books, the heads of series (service_type 8),
 * packages (9, 11) and serials (2). bookshelf_id 0 is the default shelf.
 */
class DownloadDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "download") {

    private val clazz = DownloadDTO::class.java

    /**
     * Both serial sort values sort on series_count. Any other Sort uses its toString as the column
     * name, so that string must match a download column.
     */
    override fun sortColumn(sort: Sort): String = when (sort) {
        Sort.SERIAL_ASC, Sort.SERIAL_DESC -> "series_count"
        else -> sort.toString()
    }

    /**
     * Counts the books on one shelf; bookshelf_id 0 counts the default shelf.
     */
    fun count(bookshelf_id: Long): Int = count(where().eq("bookshelf_id", bookshelf_id))

    /**
     * One page of a shelf. With [isLastReadBook] the most recently read book of the shelf gets
     * isLastRead.
     */
    fun selectList(bookshelf_id: Long, sort: Sort, asc: Asc, start: Int, limit: Int, isLastReadBook: Boolean): ArrayList<DownloadDTO>? =
        selectPage(clazz, "bookshelf_id", bookshelf_id, sort, asc, start, limit, isLastReadBook, { it.id }, { dto, last -> dto.isLastRead = last })

    /** Every book of a user. */
    fun selectList(user_num: String?): ArrayList<DownloadDTO>? = select(clazz, where().eq("user_num", user_num))

    fun select(id: Long): DownloadDTO? = selectOne(clazz, where().eq("id", id))

    /**
     * A null list is turned into an empty one before it reaches isIn.
     */
    fun selectIn(ids: List<Long?>?): ArrayList<DownloadDTO>? = select(clazz, where().isIn("id", ids ?: emptyList<Long>()))

    /** Read books, not locked, whose service_type is not in [types] (the heads of lists). */
    fun selectUnlockReadListNotInServiceType(types: IntArray?): ArrayList<DownloadDTO>? =
        select(clazz, where().read().add("(lock_password IS NULL OR lock_password = ?)", "")
            .isIn("service_type", types?.toList(), not = true), "ORDER BY last_read_time DESC, id")

    /** Locked books whose service_type is in [types]. */
    fun selectLockListInServiceType(types: IntArray?): ArrayList<DownloadDTO>? =
        select(clazz, where().add("lock_password IS NOT NULL AND lock_password <> ?", "")
            .isIn("service_type", types?.toList()))

    /**
     * No user_num condition, so this can return another user's copy of the same book; the
     * four-argument form limits the match to one user.
     */
    fun findBookLimit1(book_num: String?, split_num: String?, file_type: String?): DownloadDTO? =
        selectOne(clazz, where().eq("book_num", book_num).eq("split_num", split_num).eq("file_type", file_type))

    fun findBookLimit1(user_num: String?, book_num: String?, split_num: String?, file_type: String?): DownloadDTO? =
        selectOne(clazz, where().eq("user_num", user_num).eq("book_num", book_num).eq("split_num", split_num)
            .eq("file_type", file_type))

    fun findBookLimit1I(expire_code: String?, file_code: String?, file_type: String?): DownloadDTO? =
        selectOne(clazz, where().eq("expire_code", expire_code).eq("file_code", file_code).eq("file_type", file_type))

    fun findBookLimit1I(user_num: String?, expire_code: String?, file_code: String?, file_type: String?): DownloadDTO? =
        selectOne(clazz, where().eq("user_num", user_num).eq("expire_code", expire_code).eq("file_code", file_code)
            .eq("file_type", file_type))

    /** The head (service_type 8) of the series [series_num]. */
    fun findDownloadSeries(series_num: String?): DownloadDTO? =
        selectOne(clazz, where().eq("service_type", 8).eq("series_num", series_num))

    /**
     * A stored book that makes a package with the split [split_num] of [book_num]: a package row
     * (9, 11) or another split of the same book.
     */
    fun findPackage(user_num: String?, book_num: String?, split_num: String?): DownloadDTO? {
        // Serials (2) and series heads (8) never count as package partners.
        val where = where().eq("user_num", user_num).eq("book_num", book_num).add("service_type NOT IN (?, ?)", 2, 8)
        // With a split given, a row qualifies if it is a package (9 or 11) or another split. For
        // split "2", a type-0 row with split "1" matches, and a type-0 row with split "2" does
        // not. A row whose split_num is NULL makes "<>" NULL, so it matches only as a package.
        // Without a split, any other row of the book matches.
        if (split_num != null) where.add("(service_type IN (?, ?) OR split_num <> ?)", 9, 11, split_num)
        return selectOne(clazz, where)
    }

    fun findPackageI(user_num: String?, expire_code: String?, file_code: String?): DownloadDTO? {
        val where = where().eq("user_num", user_num).eq("expire_code", expire_code).add("service_type NOT IN (?, ?)", 2, 8)
        // Same rule as findPackage, with file_code in place of split_num.
        if (file_code != null) where.add("(service_type IN (?, ?) OR file_code <> ?)", 9, 11, file_code)
        return selectOne(clazz, where)
    }

    /**
     * Matches on user and book only, so any split or file type of the book can be returned.
     */
    fun selectBookLimit1(user_num: String?, book_num: String?): DownloadDTO? =
        selectOne(clazz, where().eq("user_num", user_num).eq("book_num", book_num))

    fun selectBookLimit1I(user_num: String?, expire_code: String?): DownloadDTO? =
        selectOne(clazz, where().eq("user_num", user_num).eq("expire_code", expire_code))

    fun selectBook(user_num: String?, book_num: String?): ArrayList<DownloadDTO>? =
        select(clazz, where().eq("user_num", user_num).eq("book_num", book_num))

    fun selectBookI(user_num: String?, expire_code: String?): ArrayList<DownloadDTO>? =
        select(clazz, where().eq("user_num", user_num).eq("expire_code", expire_code))

    /**
     * Books whose title, author or publisher holds [query], or that hold a series volume (title,
     * split_name, author) or serial episode (name) that does. A null query matches every book.
     */
    private fun search(query: String?): Where {
        val where = where()
        if (query != null) {
            // Percent signs on both sides match the query anywhere in a column; % or _ inside the
            // query still act as LIKE wildcards.
            val like = "%$query%"
            where.add(
                "(title LIKE ? OR author LIKE ? OR publisher LIKE ?" +
                    " OR id IN (SELECT download_id FROM series WHERE title LIKE ? OR split_name LIKE ? OR author LIKE ?)" +
                    " OR id IN (SELECT download_id FROM serial_split WHERE name LIKE ?))",
                like, like, like, like, like, like, like
            )
        }
        return where
    }

    /**
     * Uses the same search Where as queryList, so the count agrees with the pages it returns.
     */
    fun countSearch(query: String?): Int = count(search(query))

    fun queryList(query: String?, sort: Sort, asc: Asc, start: Int, limit: Int): ArrayList<DownloadDTO>? {
        val where = search(query)
        // The order clause comes first and the page clause after it; page gets the same Where
        // together with start and limit.
        return select(clazz, where, orderBy(sort, asc) + " " + page(where, start, limit))
    }

    /** Inserts the book and gives it its new id; returns the same object. */
    fun insert(dto: DownloadDTO): DownloadDTO? {
        // Overwrites any id the DTO held with the id insertRow returns.
        dto.id = insertRow(dto)
        return dto
    }

    /** Inserts every book of [list] (each gets its id); returns them. */
    fun insert(list: ArrayList<DownloadDTO>): ArrayList<DownloadDTO>? = transaction {
        // Each DTO gets its id in place, so the returned list is the caller's own list, now with
        // ids.
        for (dto in list) insert(dto)
        list
    }

    fun updateBookshelf(fromShelf: Long, toShelf: Long) {
        // Moves every book of fromShelf onto toShelf in one statement.
        update(values("bookshelf_id" to toShelf), where().eq("bookshelf_id", fromShelf))
    }

    fun moveBookshelf(bookshelf_id: Long, ids: List<Long>?) {
        // With no ids nothing is updated.
        if (ids.isNullOrEmpty()) return
        update(values("bookshelf_id" to bookshelf_id), where().isIn("id", ids))
    }

    fun updateDownloadTimeAndFilePath(id: Long, download_time: String?, file_name: String?) {
        updateById(id, values("download_time" to download_time, "file_name" to file_name))
    }

    fun updateExpireDate(id: Long, expire_date: String?) {
        updateById(id, values("expire_date" to expire_date))
    }

    fun updateLastReadTimeAndReadProgress(id: Long, last_read_time: String?, read_progress: String?) {
        updateById(id, values("last_read_time" to last_read_time, "read_progress" to read_progress))
    }

    fun updateLockPassword(dto: DownloadDTO) {
        // Only lock_password is read from the DTO; its other fields are not written.
        updateById(dto.id, values(dto, "lock_password"))
    }

    fun updateOrderTime(id: Long, order_time: String?) {
        updateById(id, values("order_time" to order_time))
    }

    fun updateOrderTimeAndExpireDate(dto: DownloadDTO) {
        updateById(dto.id, values(dto, "order_time", "expire_date"))
    }

    fun updatePackage(dto: DownloadDTO) {
        // Writes only service_type, view_yn and download_yn.
        updateById(dto.id, values(dto, "service_type", "view_yn", "download_yn"))
    }

    fun updateDownloadSeries_num(id: Long, series_num: String?) {
        updateById(id, values("series_num" to series_num))
    }

    fun updateUserNum(user_num: String?, item: DownloadDTO) {
        // Sets the field on the object as well, so the caller's DTO matches the row without a
        // reload.
        item.user_num = user_num
        updateById(item.id, values("user_num" to user_num))
    }

    fun delete(id: Long) {
        delete(where().eq("id", id))
    }

    fun delete(ids: List<Long?>?) {
        // With no ids nothing is deleted, rather than the delete running with an empty id list.
        if (ids.isNullOrEmpty()) return
        delete(where().isIn("id", ids))
    }
}
