/*
 * Defines the schema as the TABLES map from table name to column text and hands out one
 * SQLiteOpenHelper per application context. onCreate runs a CREATE TABLE for each entry, and
 * columns() parses the same text back into column names, so each column is defined in one place
 * only. onUpgrade does nothing. A change to TABLES therefore reaches a database that already
 * exists only if VERSION is raised and onUpgrade carries the change.
 */
package com.melveto.mylibrary.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The library database. Every DAO of the app shares this one helper (and so one connection), so
 * the UI thread, the "management" sync thread and the lend threads can write at the same time.
 *
 * The columns are the property names of the DTOs, because ObjectFactory fills a DTO by calling
 * set<column> for each column of a row. Ids are AUTOINCREMENT so that an id is never reused.
 */
class LibraryDatabase private constructor(context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, NAME, factory, VERSION) {

    /**
     * Runs only when the database file has no tables yet.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // linkedMapOf keeps insertion order, so the tables are created in the order they are
        // listed.
        for ((table, columns) in TABLES) {
            db.execSQL("CREATE TABLE $table ($columns)")
        }
    }

    /**
     * Called only when the stored version is lower than VERSION; its empty body leaves the
     * existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 1 exists.
    }

    companion object {
        const val NAME = "melveto.db"
        const val VERSION = 1

        /**
         * Starts every column list except library's, so columns() returns "id" first. For example,
         * " view_yn TEXT" trims to "view_yn TEXT" and yields "view_yn".
         */
        private const val ID = "id INTEGER PRIMARY KEY AUTOINCREMENT"

        /** Table name to column definitions. */
        val TABLES = linkedMapOf(
            "download" to "$ID, service_type INTEGER DEFAULT 0, user_num TEXT, order_num TEXT, book_num TEXT," +
                " split_num TEXT, file_type TEXT, bookshelf_id INTEGER DEFAULT 0, file_name TEXT, download_time TEXT," +
                " last_read_time TEXT, read_progress TEXT, title TEXT, subtitle TEXT, name TEXT, author TEXT," +
                " publisher TEXT, expire_date TEXT, series_num TEXT, complete_yn INTEGER DEFAULT 0, isbn TEXT," +
                " fixed_price INTEGER DEFAULT 0, reader_type TEXT, order_time TEXT, lock_password TEXT," +
                " before_series_num TEXT, series_title TEXT, cover_book_num TEXT, series_count INTEGER DEFAULT 0," +
                " order_rental_term INTEGER DEFAULT 0, set_yn INTEGER DEFAULT 0, view_yn TEXT, download_yn TEXT," +
                " target_page_url TEXT, preview_url TEXT, expire_code TEXT, file_code TEXT, image_url TEXT," +
                " file_title TEXT, expire_time TEXT",
            "series" to "$ID, download_id INTEGER, service_type INTEGER DEFAULT 0, user_num TEXT, book_num TEXT," +
                " split_num TEXT, file_type TEXT, order_num TEXT, series_count INTEGER DEFAULT 0," +
                " aud_count INTEGER DEFAULT 0, file_name TEXT, download_time TEXT, last_read_time TEXT," +
                " read_progress TEXT, title TEXT, split_name TEXT, author TEXT, publisher TEXT, expire_date TEXT," +
                " isbn TEXT, fixed_price INTEGER DEFAULT 0, reader_type TEXT, order_time TEXT," +
                " order_rental_term INTEGER DEFAULT 0, view_yn TEXT, download_yn TEXT, expire_code TEXT, file_code TEXT",
            "serial_split" to "$ID, download_id INTEGER, split_num TEXT, file_type TEXT, serialcount INTEGER DEFAULT 0," +
                " name TEXT, download_time TEXT, last_read_time TEXT, read_progress TEXT, file_name TEXT, isbn TEXT," +
                " fixed_price INTEGER DEFAULT 0, service_type INTEGER DEFAULT 0, expire_date TEXT, order_time TEXT," +
                " order_rental_term INTEGER DEFAULT 0, view_yn TEXT, download_yn TEXT",
            "lend" to "$ID, download_id INTEGER, series_id INTEGER DEFAULT 0, create_time TEXT, expire_time TEXT," +
                " return_time TEXT, license_path TEXT, contents_path TEXT, lendinfo_path TEXT, mw_view_path TEXT," +
                " return_path TEXT, split_num TEXT",
            "library" to "library_id TEXT PRIMARY KEY, library_name TEXT",
            "bookshelf" to "$ID, name TEXT UNIQUE, sort INTEGER DEFAULT 0",
            "read_info" to "$ID, book_num TEXT, split_num TEXT, file_type TEXT, info_type INTEGER DEFAULT 0," +
                " mark_time TEXT, content TEXT, mark_position INTEGER DEFAULT 0, mark_progress TEXT, mark_string TEXT," +
                " mark_position_end INTEGER DEFAULT 0, color INTEGER DEFAULT 0, deleted_yn TEXT, uploaded_yn TEXT," +
                " upload_id INTEGER DEFAULT 0, old_type INTEGER DEFAULT 0, memo TEXT, content_order INTEGER DEFAULT 0," +
                " page_num INTEGER DEFAULT 0, expire_code TEXT, file_code TEXT",
            "calc_book" to "$ID, book_num TEXT, split_num TEXT, file_type TEXT, calc_type TEXT," +
                " content_count INTEGER DEFAULT 0, complete_yn INTEGER DEFAULT 0, page INTEGER DEFAULT 0," +
                " height INTEGER DEFAULT 0, expire_code TEXT, file_code TEXT",
            "calc_content" to "$ID, calc_id INTEGER, atindex INTEGER DEFAULT 0, page INTEGER DEFAULT 0," +
                " height INTEGER DEFAULT 0",
            "calc_toc" to "$ID, content_id INTEGER, link TEXT, page INTEGER DEFAULT 0, height INTEGER DEFAULT 0",
            "management" to "$ID, insert_time TEXT, will_be_time TEXT, schedule_mode INTEGER DEFAULT 0," +
                " system INTEGER DEFAULT 0, job_id INTEGER DEFAULT 0, sub_id INTEGER DEFAULT 0," +
                " background INTEGER DEFAULT 0, cancel_all_job INTEGER DEFAULT 0, wait_finished INTEGER DEFAULT 0"
        )

        /** Column names of a table, id first. */
        fun columns(table: String): List<String> =
            TABLES[table]!!.split(",").map { it.trim().substringBefore(' ') }

        /**
         * instance and owner are read and written only inside the synchronized get, so two threads
         * cannot build two helpers for one app.
         */
        private var instance: LibraryDatabase? = null
        private var owner: Context? = null

        /** The helper of the application that [context] belongs to. */
        @Synchronized
        fun get(context: Context?, factory: SQLiteDatabase.CursorFactory?): LibraryDatabase {
            // A null context throws NullPointerException here. If applicationContext is null, the
            // given context itself is cached as the owner.
            val app = context!!.applicationContext ?: context
            // A new helper replaces the cached one only when the owner object differs. A later
            // call with another factory for the same app gets the helper built with the first
            // factory.
            if (instance == null || owner !== app) {
                instance = LibraryDatabase(app, factory)
                owner = app
            }
            return instance!!
        }
    }
}
