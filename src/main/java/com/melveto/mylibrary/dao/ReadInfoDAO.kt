package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.melveto.mylibrary.dto.ReadInfoDTO

/**
 * Reading records (table read_info) of a book, keyed by book_num, split_num and file_type, or for
 * an I-book (no book_num) by expire_code, file_code and file_type (the ...I methods). info_type 0
 * is the last read position, 1 a bookmark, 2 a highlight, 3 a memo. A row flagged deleted_yn 'Y'
 * waits for its deletion to reach the server and is left out of the lookups.
 */
class ReadInfoDAO(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDAO(context, factory, "read_info") {

    private val clazz = ReadInfoDTO::class.java

    private fun key(book_num: String?, split_num: String?, file_type: String?) =
        where().eq("book_num", book_num).eq("split_num", split_num).eq("file_type", file_type)

    private fun keyI(expire_code: String?, file_code: String?, file_type: String?) =
        where().eq("expire_code", expire_code).eq("file_code", file_code).eq("file_type", file_type)

    private fun Where.live() = add("(deleted_yn IS NULL OR deleted_yn <> ?)", "Y")

    private fun Where.types(vararg types: Int) = isIn("info_type", types.toList())

    /** The row, deleted or not. */
    fun selectReadInfo(id: Long): ReadInfoDTO? = selectOne(clazz, where().eq("id", id))

    /** Every record of a book, the ones waiting for deletion included. */
    fun selectReadInfo(book_num: String?, split_num: String?, file_type: String?): ArrayList<ReadInfoDTO>? =
        select(clazz, key(book_num, split_num, file_type))

    private val latest = "ORDER BY mark_time DESC, id DESC"

    fun selectLastRead(book_num: String?, split_num: String?, file_type: String?): ReadInfoDTO? =
        selectOne(clazz, key(book_num, split_num, file_type).eq("info_type", ReadInfoDTO.LAST_READ).live(), latest)

    fun selectLastReadI(expire_code: String?, file_code: String?, file_type: String?): ReadInfoDTO? =
        selectOne(clazz, keyI(expire_code, file_code, file_type).eq("info_type", ReadInfoDTO.LAST_READ).live(), latest)

    private fun insert(dto: ReadInfoDTO?, info_type: Int): ReadInfoDTO? {
        dto!!.info_type = info_type
        dto.id = insertRow(dto)
        return dto
    }

    fun insertLastRead(dto: ReadInfoDTO?): ReadInfoDTO? = insert(dto, ReadInfoDTO.LAST_READ)

    /** Writes a new last read position: by id, or for a row from the server (id 0) by its key. */
    fun updateLastRead(dto: ReadInfoDTO?) {
        val values = values(dto!!, "content", "mark_position", "mark_position_end", "mark_time", "mark_progress",
            "mark_string", "uploaded_yn", "deleted_yn", "upload_id")
        if (dto.id > 0) {
            updateById(dto.id, values)
        } else {
            update(values, key(dto.book_num, dto.split_num, dto.file_type).eq("info_type", ReadInfoDTO.LAST_READ))
        }
    }

    fun insertBookMark(dto: ReadInfoDTO?): ReadInfoDTO? = insert(dto, ReadInfoDTO.BOOKMARK)

    /** The bookmark at the content and position of [dto]. */
    fun selectBookMark(dto: ReadInfoDTO): ReadInfoDTO? =
        selectOne(clazz, key(dto.book_num, dto.split_num, dto.file_type).eq("info_type", ReadInfoDTO.BOOKMARK)
            .eq("content", dto.content).eq("mark_position", dto.mark_position).live())

    fun selectBookMarkI(dto: ReadInfoDTO): ReadInfoDTO? =
        selectOne(clazz, keyI(dto.expire_code, dto.file_code, dto.file_type).eq("info_type", ReadInfoDTO.BOOKMARK)
            .eq("content", dto.content).eq("mark_position", dto.mark_position).live())

    /** The bookmarks between the lowest and highest of [markPosition] (the two pages shown). */
    fun selectBookMarkTwoPageView(dto: ReadInfoDTO, markPosition: IntArray): ArrayList<ReadInfoDTO>? =
        select(clazz, key(dto.book_num, dto.split_num, dto.file_type).eq("info_type", ReadInfoDTO.BOOKMARK)
            .add("mark_position BETWEEN ? AND ?", markPosition.minOrNull(), markPosition.maxOrNull()).live())

    fun selectBookMarkTwoPageViewI(dto: ReadInfoDTO, markPosition: IntArray): ArrayList<ReadInfoDTO>? =
        select(clazz, keyI(dto.expire_code, dto.file_code, dto.file_type).eq("info_type", ReadInfoDTO.BOOKMARK)
            .add("mark_position BETWEEN ? AND ?", markPosition.minOrNull(), markPosition.maxOrNull()).live())

    /** Highlights and memos of a book. */
    fun selectHighlighterPen(book_num: String?, split_num: String?, file_type: String?): ArrayList<ReadInfoDTO>? =
        select(clazz, key(book_num, split_num, file_type).types(ReadInfoDTO.HIGHLIGHTER_PEN, ReadInfoDTO.MEMO).live())

    fun selectHighlighterPenI(expire_code: String?, file_code: String?, file_type: String?): ArrayList<ReadInfoDTO>? =
        select(clazz, keyI(expire_code, file_code, file_type).types(ReadInfoDTO.HIGHLIGHTER_PEN, ReadInfoDTO.MEMO).live())

    /** The highlight or memo over exactly the range of [dto]. */
    fun selectHighlighterPen(dto: ReadInfoDTO): ReadInfoDTO? =
        selectOne(clazz, key(dto.book_num, dto.split_num, dto.file_type).types(ReadInfoDTO.HIGHLIGHTER_PEN, ReadInfoDTO.MEMO)
            .eq("content", dto.content).eq("mark_position", dto.mark_position)
            .eq("mark_position_end", dto.mark_position_end).live())

    fun selectHighlighterPenI(dto: ReadInfoDTO): ReadInfoDTO? =
        selectOne(clazz, keyI(dto.expire_code, dto.file_code, dto.file_type).types(ReadInfoDTO.HIGHLIGHTER_PEN, ReadInfoDTO.MEMO)
            .eq("content", dto.content).eq("mark_position", dto.mark_position)
            .eq("mark_position_end", dto.mark_position_end).live())

    /** The highlights and memos in the content of [dto] that overlap its range. */
    fun selectHighlighterPenList(dto: ReadInfoDTO): ArrayList<ReadInfoDTO>? =
        select(clazz, key(dto.book_num, dto.split_num, dto.file_type).types(ReadInfoDTO.HIGHLIGHTER_PEN, ReadInfoDTO.MEMO)
            .eq("content", dto.content).add("mark_position <= ? AND mark_position_end >= ?", dto.mark_position_end, dto.mark_position)
            .live())

    fun selectHighlighterPenListI(dto: ReadInfoDTO): ArrayList<ReadInfoDTO>? =
        select(clazz, keyI(dto.expire_code, dto.file_code, dto.file_type).types(ReadInfoDTO.HIGHLIGHTER_PEN, ReadInfoDTO.MEMO)
            .eq("content", dto.content).add("mark_position <= ? AND mark_position_end >= ?", dto.mark_position_end, dto.mark_position)
            .live())

    fun insertHighlighterPen(dto: ReadInfoDTO?): ReadInfoDTO? = insert(dto, ReadInfoDTO.HIGHLIGHTER_PEN)

    fun updateHighlighterPen(dto: ReadInfoDTO) {
        updateById(dto.id, values(dto, "color", "mark_time", "memo", "info_type"))
    }

    fun insertMemo(dto: ReadInfoDTO?): ReadInfoDTO? = insert(dto, ReadInfoDTO.MEMO)

    fun updateMemo(dto: ReadInfoDTO) {
        updateById(dto.id, values(dto, "memo", "mark_time", "color", "uploaded_yn"))
    }

    /** Turns a highlight into a memo; it must be uploaded again. */
    fun migrationMemo(dto: ReadInfoDTO?) {
        dto!!.old_type = ReadInfoDTO.HIGHLIGHTER_PEN
        dto.info_type = ReadInfoDTO.MEMO
        dto.isUploaded = false
        updateById(dto.id, values(dto, "old_type", "info_type", "memo", "mark_time", "uploaded_yn"))
    }

    /** Bookmarks, highlights and memos of a book, in reading order. */
    fun selectScrapList(book_num: String?, split_num: String?, file_type: String?): ArrayList<ReadInfoDTO>? =
        select(clazz, key(book_num, split_num, file_type).types(1, 2, 3).live(), scrapOrder)

    fun selectScrapListI(expire_code: String?, file_code: String?, file_type: String?): ArrayList<ReadInfoDTO>? =
        select(clazz, keyI(expire_code, file_code, file_type).types(1, 2, 3).live(), scrapOrder)

    /** The same, of one content file. */
    fun selectScrapList(book_num: String?, split_num: String?, file_type: String?, content: String?): ArrayList<ReadInfoDTO>? =
        select(clazz, key(book_num, split_num, file_type).types(1, 2, 3).eq("content", content).live(), scrapOrder)

    fun selectScrapListI(expire_code: String?, file_code: String?, file_type: String?, content: String?): ArrayList<ReadInfoDTO>? =
        select(clazz, keyI(expire_code, file_code, file_type).types(1, 2, 3).eq("content", content).live(), scrapOrder)

    private val scrapOrder = "ORDER BY content_order, mark_position, id"

    fun updateUploaded(dto: ReadInfoDTO) {
        updateById(dto.id, values(dto, "uploaded_yn", "upload_id", "old_type"))
    }

    fun updateDeleted(dto: ReadInfoDTO) {
        updateById(dto.id, values(dto, "deleted_yn"))
    }

    fun deleteReadInfo(dto: ReadInfoDTO?) {
        delete(where().eq("id", dto!!.id))
    }

    /** Inserts each record (each gets its id). */
    fun insertReadInfo(list: List<ReadInfoDTO?>?) {
        if (list.isNullOrEmpty()) return
        transaction {
            for (dto in list) if (dto != null) dto.id = insertRow(dto)
        }
    }

    /** Writes every field of each record, by id. */
    fun updateReadInfo(list: List<ReadInfoDTO?>?) {
        if (list.isNullOrEmpty()) return
        transaction {
            for (dto in list) if (dto != null) updateById(dto.id, values(dto))
        }
    }

    /**
     * Deletes the records of a book that were uploaded (uploaded_yn 'Y', upload_id > 0) but whose
     * upload_id is not among those of [list] (the server's), the last read position only with
     * [deleteLastRead]. Returns the deleted rows.
     */
    fun deleteReadInfoNotIncludeUploadId(book_num: String?, split_num: String?, file_type: String?,
                                         list: List<ReadInfoDTO?>?, deleteLastRead: Boolean): ArrayList<ReadInfoDTO>? {
        val where = key(book_num, split_num, file_type).eq("uploaded_yn", "Y").add("upload_id > ?", 0)
            .isIn("upload_id", list?.mapNotNull { it?.upload_id } ?: emptyList<Long>(), not = true)
        if (!deleteLastRead) where.add("info_type <> ?", ReadInfoDTO.LAST_READ)
        return transaction {
            val rows = select(clazz, where)
            if (rows != null) delete(where().isIn("id", rows.map { it.id }))
            rows
        }
    }
}
