/*
 * An activity opened from a home-screen shortcut. It reads the shortcut extras, finds the matching
 * book, serial split or series volume in the local library through MyLibraryManager, and sends the
 * user to the right screen. Each branch of init leaves one intent in shortcutIntent. That intent
 * is LoadActivity for a downloaded item, after BookShelfActivity has been started beneath it, or
 * BookShelfActivity carrying lock, depth or toast extras. init then starts that intent and
 * finishes the activity. Most branches also save the owning bookshelf's name into Preference
 * before deciding where to go.
 */
package com.melveto.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Does its work in onCreate and closes itself right after launching the chosen screen, so it never
 * stays on the back stack.
 */
class ExtraShortcutActivity : AppCompatActivity() {
    /**
     * Written by init and by both moveBookshelf helpers; a later write replaces an earlier one,
     * and whatever is stored when init returns is what gets started.
     */
    private var shortcutIntent: Intent? = null

    private lateinit var preference: Preference
    private lateinit var myLibraryManager: MyLibraryManager

    private var bookObject: JSONObject? = null
    /**
     * Picks the branch in init: 1 single book, 2 serial split, 3 or 4 series volume, 5 bookshelf
     * book, 6 bookshelf series; 0 when the extra is absent.
     */
    private var target = 0
    private var bookNum: String? = null
    private var seriesNum: String? = null
    /**
     * When non-empty, lookups go through the findBookI/findSeriesI variants keyed by this code
     * instead of by bookNum.
     */
    private var expireCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both singletons must already be set up; the !! throws if either is null.
        preference = BookPlayer.instance.preference!!
        myLibraryManager = BookPlayer.instance.myLibraryManager!!
        target = intent.getIntExtra("shortcutTarget", 0)
        bookNum = intent.getStringExtra("shortcutBookNum")
        seriesNum = intent.getStringExtra("shortcutSeriesNum")
        expireCode = intent.getStringExtra("shortcutExpireCode")
        try {
            // A malformed JSON extra throws JSONException here, and init rethrows it from its own
            // parsing; both land in the catch below.
            bookObject = JSONObject(intent.getStringExtra("shortcutBookObject"))
            init()
        } catch (je: JSONException) {
            // The parsing failed, so the user goes to the bookshelf with the generic error toast
            // instead of a reader.
            moveBookshelfShortcut(TOAST_SHORTCUT_ERROR, null)
            startActivity(shortcutIntent)
            finish()
        }
    }

    @Throws(JSONException::class)
    private fun init() {
        // Every branch ends by launching the prepared shortcut intent below
        run shortcut@{
            when (target) {
                // single book
                1 -> {
                    // The DTO built from the shortcut JSON only supplies file_code, split_num and
                    // file_type, which are used to match the record stored in the library.
                    val book = myLibraryManager.makeDownloadBookShortcut(bookObject!!)
                    var findBook: DownloadDTO? = if (!expireCode.isNullOrEmpty()) {
                        myLibraryManager.findBookI(
                            expireCode, book.file_code, book.file_type
                        )
                    } else {
                        myLibraryManager.findBook(
                            bookNum, book.split_num, book.file_type
                        )
                    }
                    // The checks run in a fixed order: password lock, B2B expiry, B2C expiry, KPC,
                    // then download state. A locked book takes the lock flow even when it has also
                    // expired.
                    if (findBook != null) {
                        setBookShelfName(findBook)
                        if (hasPassword(findBook)) {
                            moveBookshelfShortcutLock(findBook, null, null)
                            return@shortcut
                        }
                        // For service type 3, expiry comes from the lend record's date. Types 6, 7
                        // and 10 on the next check rely on the DTO's isExpire flag instead.
                        if (findBook.service_type == 3 && isExpiredB2BBook(findBook.id)) {
                            moveBookshelfShortcut(TOAST_EXPIRED_B2B_BOOK, null)
                            return@shortcut
                        }
                        if (((findBook.service_type == 6) || (findBook.service_type == 7) || (findBook.service_type == 10)) && findBook.isExpire) {
                            moveBookshelfShortcut(TOAST_EXPIRED_B2C_BOOK, null)
                            return@shortcut
                        }
                        if (BookPlayer.isB2CKpcBook(findBook)) {
                            moveBookshelfShortcut(TOAST_B2C_KPC_BOOK, null)
                            return@shortcut
                        }
                        if (findBook.isDownloaded) {
                            // The shelf is started first, so the LoadActivity started at the end
                            // of init opens on top of it.
                            startActivity(Intent(this, BookShelfActivity::class.java))
                            shortcutIntent = Intent(this, LoadActivity::class.java)
                            shortcutIntent!!.putExtra("book", findBook)
                        } else moveBookshelfShortcut(TOAST_REQUIRE_DOWNLOAD, null)
                    } else {
                        moveBookshelfShortcut(TOAST_DELETED_BOOK, null)
                    }
                }

                // serial split
                2 -> {
                    // A serial split is found in two steps: the parent by bookNum, then the split
                    // by the parent's id plus the split_num and file_type from the JSON. Both of
                    // those JSON values must be present for the !! to pass.
                    val findDownloadBook = myLibraryManager.findBook(bookNum)
                    if (findDownloadBook != null) {
                        setBookShelfName(findDownloadBook)
                        val serial = myLibraryManager.makeSerialSplitShortcut(bookObject!!)
                        val findBookSerial: SerialSplitDTO? = myLibraryManager.findSerial(
                            findDownloadBook.id, serial.split_num!!, serial.file_type!!
                        )
                        if (findBookSerial != null) {
                            if (hasPassword(findDownloadBook)) {
                                moveBookshelfShortcutLock(findDownloadBook, null, findBookSerial)
                                return@shortcut
                            }
                            if (((findBookSerial.service_type == 6) || (findBookSerial.service_type == 7) || (findBookSerial.service_type == 10)) && findBookSerial.isExpire) {
                                // The parent is passed as the depth object, so the shelf opens
                                // inside that book and shows the toast there.
                                moveBookshelfShortcut(TOAST_EXPIRED_B2C_BOOK, findDownloadBook)
                                return@shortcut
                            }
                            if (findBookSerial.isDownloaded) {
                                val intent = Intent(this, BookShelfActivity::class.java)
                                intent.putExtra("shortcutDepthObject", findDownloadBook)
                                startActivity(intent)
                                shortcutIntent = Intent(this, LoadActivity::class.java)
                                shortcutIntent!!.putExtra("book", findDownloadBook)
                                shortcutIntent!!.putExtra("serial", findBookSerial)
                            } else moveBookshelfShortcut(TOAST_REQUIRE_DOWNLOAD, findDownloadBook)
                        } else {
                            // A locked parent is not passed as the depth object, so the shelf
                            // opens at its top level rather than inside that book.
                            if (hasPassword(findDownloadBook)) {
                                moveBookshelfShortcut(TOAST_DELETED_BOOK, null)
                            } else moveBookshelfShortcut(TOAST_DELETED_BOOK, findDownloadBook)
                        }
                    } else moveBookshelfShortcut(TOAST_DELETED_BOOK, null)
                }

                // series volume
                3, 4 -> {
                    // Lookup priority is expireCode, then seriesNum, then bookNum. For example,
                    // with an empty expireCode and a seriesNum of "12", findDownloadSeries("12")
                    // is used.
                    val findDownloadBook: DownloadDTO? = if (!expireCode.isNullOrEmpty()) {
                        myLibraryManager.findBookI(expireCode)
                    } else if (!seriesNum.isNullOrEmpty()) {
                        myLibraryManager.findDownloadSeries(seriesNum)
                    } else {
                        myLibraryManager.findBook(bookNum)
                    }
                    if (findDownloadBook != null) {
                        setBookShelfName(findDownloadBook)
                        val series = myLibraryManager.makeSeriesShortcut(bookObject!!)
                        // Without an expire code, the volume is matched by bookNum even when the
                        // parent was found through seriesNum.
                        val findBookSerial: SeriesDTO? = if (!expireCode.isNullOrEmpty()) {
                            myLibraryManager.findSeriesI(
                                expireCode, series.file_code, series.file_type
                            )
                        } else {
                            myLibraryManager.findSeries(
                                bookNum, series.split_num, series.file_type
                            )
                        }
                        if (findBookSerial != null) {
                            if (hasPassword(findDownloadBook)) {
                                moveBookshelfShortcutLock(findDownloadBook, findBookSerial, null)
                                return@shortcut
                            }
                            // Because && binds tighter than ||, this is true for type 3 or type 11
                            // whenever the parent's lend has expired. B2B expiry is checked on the
                            // parent, while the B2C checks below use the volume.
                            if (findDownloadBook.service_type == 3 && isExpiredB2BBook(findDownloadBook.id) || findDownloadBook.service_type == 11 && isExpiredB2BBook(findDownloadBook.id)) {
                                // With more than one volume, the shelf opens inside the series.
                                // With a count of 1, a null depth object sends the user to the
                                // shelf's top level instead.
                                if (myLibraryManager.getSeriesCount(findDownloadBook.id) > 1) {
                                    moveBookshelfShortcut(TOAST_EXPIRED_B2B_BOOK, findDownloadBook)
                                    return@shortcut
                                }
                                moveBookshelfShortcut(TOAST_EXPIRED_B2B_BOOK, null)
                                return@shortcut
                            }
                            if (((findBookSerial.service_type == 6) || (findBookSerial.service_type == 7) || (findBookSerial.service_type == 10)) && findBookSerial.isExpire) {
                                if (myLibraryManager.getSeriesCount(findDownloadBook.id) > 1) {
                                    moveBookshelfShortcut(TOAST_EXPIRED_B2C_BOOK, findDownloadBook)
                                    return@shortcut
                                }
                                moveBookshelfShortcut(TOAST_EXPIRED_B2C_BOOK, null)
                                return@shortcut
                            }
                            if (BookPlayer.isB2CKpcBook(findBookSerial)) {
                                if (myLibraryManager.getSeriesCount(findDownloadBook.id) > 1) {
                                    moveBookshelfShortcut(TOAST_B2C_KPC_BOOK, findDownloadBook)
                                    return@shortcut
                                }
                                moveBookshelfShortcut(TOAST_B2C_KPC_BOOK, null)
                                return@shortcut
                            }
                            if (findBookSerial.isDownloaded) {
                                val intent = Intent(this, BookShelfActivity::class.java)
                                // The same count rule decides whether the shelf under the reader
                                // opens inside the series.
                                if (myLibraryManager.getSeriesCount(findDownloadBook.id) > 1) {
                                    intent.putExtra("shortcutDepthObject", findDownloadBook)
                                }
                                startActivity(intent)
                                shortcutIntent = Intent(this, LoadActivity::class.java)
                                shortcutIntent!!.putExtra("book", findDownloadBook)
                                shortcutIntent!!.putExtra("series", findBookSerial)
                            } else if (myLibraryManager.getSeriesCount(findDownloadBook.id) > 1) {
                                moveBookshelfShortcut(TOAST_REQUIRE_DOWNLOAD, findDownloadBook)
                            } else {
                                moveBookshelfShortcut(TOAST_REQUIRE_DOWNLOAD, null)
                            }
                        } else {
                            if (hasPassword(findDownloadBook)) {
                                moveBookshelfShortcut(TOAST_DELETED_BOOK, null)
                            } else if (myLibraryManager.getSeriesCount(findDownloadBook.id) > 1) {
                                moveBookshelfShortcut(TOAST_DELETED_BOOK, findDownloadBook)
                            } else {
                                moveBookshelfShortcut(TOAST_DELETED_BOOK, null)
                            }
                        }
                    } else moveBookshelfShortcut(TOAST_DELETED_BOOK, null)
                }

                // book shown on the bookshelf
                5 -> {
                    // Bookshelf-book shortcuts only open the shelf at the book; no download or
                    // expiry checks are made.
                    val findBookInfo = myLibraryManager.findBook(bookNum)
                    if (findBookInfo != null) {
                        setBookShelfName(findBookInfo)
                        if (hasPassword(findBookInfo)) {
                            moveBookshelfShortcutLock(findBookInfo, null, null)
                            return@shortcut
                        }
                        // TOAST_NONE shows no message and only positions the shelf at this book.
                        moveBookshelfShortcut(TOAST_NONE, findBookInfo)
                    } else moveBookshelfShortcut(TOAST_DELETED_BOOK, null)
                }

                // series shown on the bookshelf
                6 -> {
                    // Uses the same three-way lookup order as the series volume branch.
                    val findDownloadBook: DownloadDTO? = if (!expireCode.isNullOrEmpty()) {
                        myLibraryManager.findBookI(expireCode)
                    } else if (!seriesNum.isNullOrEmpty()) {
                        myLibraryManager.findDownloadSeries(seriesNum)
                    } else {
                        myLibraryManager.findBook(bookNum)
                    }

                    if (findDownloadBook != null) {
                        setBookShelfName(findDownloadBook)
                        if (hasPassword(findDownloadBook)) {
                            moveBookshelfShortcutLock(findDownloadBook, null, null)
                            return@shortcut
                        }
                        moveBookshelfShortcut(TOAST_NONE, findDownloadBook)
                    } else moveBookshelfShortcut(TOAST_DELETED_BOOK, null)
                }
            }
        }
        startActivity(shortcutIntent)
        finish()
    }

    /**
     * Looks up the lend record for the book and parses its expire_time. Any failure, including a
     * missing record caught through the !!, shows the error toast and returns false. The caller
     * then goes on with its later checks, and any later helper call replaces shortcutIntent.
     */
    private fun isExpiredB2BBook(bookId: Long): Boolean {
        val dto = myLibraryManager.findLend(bookId)
        var expireDate: Date? = null
        try {
            expireDate = BookPlayer.parseDate(dto!!.expire_time)
        } catch (pe: Exception) {
            moveBookshelfShortcut(TOAST_SHORTCUT_ERROR, null)
        }
        // Expired only when the date parsed and lies strictly before the current time. An unparsed
        // date counts as not expired.
        return expireDate != null && expireDate.compareTo(Date()) < 0
    }

    private fun setBookShelfName(book: DownloadDTO) {
        // If no bookshelf matches the id, the default shelf name from resources is saved instead.
        val shelfDTO = myLibraryManager.getBookshelf(book.bookshelf_id)
        val shelfName = if (shelfDTO != null) shelfDTO.name else getString(R.string.default_book_shelf)
        preference.bookshelfName = shelfName
        // The name is persisted before any screen is launched, so the screen started at the end of
        // init finds it already saved.
        preference.save()
    }

    private fun moveBookshelfShortcut(depthState: Int, shortcutDepthObject: DownloadDTO?) {
        // Always builds a fresh intent, dropping any extras from an earlier call.
        shortcutIntent = Intent(this, BookShelfActivity::class.java)

        if (shortcutDepthObject != null) {
            shortcutIntent!!.putExtra("shortcutDepthObject", shortcutDepthObject)
        }
        // The toast is shown at once from this activity, before the shelf is started at the end of
        // init.
        if (depthState != TOAST_NONE) {
            // Any code not listed gives a null message, which is passed on to showToast.
            val infoMessage: String? = when (depthState) {
                TOAST_EXPIRED_B2B_BOOK -> getString(R.string.dialog_book_b2b_expired)
                TOAST_EXPIRED_B2C_BOOK -> getString(R.string.dialog_book_b2c_expired)
                TOAST_REQUIRE_DOWNLOAD -> getString(R.string.dialog_book_not_downloaded)
                TOAST_DELETED_BOOK -> getString(R.string.dialog_book_deleted)
                TOAST_SHORTCUT_ERROR -> getString(R.string.dialog_unknown_error)
                TOAST_B2C_KPC_BOOK -> getString(R.string.invalid_kpc_book)
                else -> null
            }
            BookPlayer.showToast(this, infoMessage, Toast.LENGTH_LONG)
        }
    }

    /**
     * Puts all three extras even when a series or serial is null. Target 2 fills lockSerial,
     * targets 3 and 4 fill lockSeries, and the rest pass only the book.
     */
    private fun moveBookshelfShortcutLock(lockBook: DownloadDTO, lockSeries: SeriesDTO?, lockSerial: SerialSplitDTO?) {
        shortcutIntent = Intent(this, BookShelfActivity::class.java)
        shortcutIntent!!.putExtra("lockBook", lockBook)
        shortcutIntent!!.putExtra("lockSeries", lockSeries)
        shortcutIntent!!.putExtra("lockSerial", lockSerial)
    }

    private fun hasPassword(findDownloadBook: DownloadDTO): Boolean {
        // A password counts as set only when it is non-null and not empty.
        return findDownloadBook.lock_password != null && findDownloadBook.lock_password != ""
    }

    companion object {
        /**
         * Values for the depthState argument of moveBookshelfShortcut; each value other than
         * TOAST_NONE maps to one string resource.
         */
        private const val TOAST_NONE = 0
        private const val TOAST_EXPIRED_B2B_BOOK = 1
        private const val TOAST_EXPIRED_B2C_BOOK = 2
        private const val TOAST_REQUIRE_DOWNLOAD = 3
        private const val TOAST_DELETED_BOOK = 4
        private const val TOAST_SHORTCUT_ERROR = 5
        private const val TOAST_B2C_KPC_BOOK = 6
    }
}
