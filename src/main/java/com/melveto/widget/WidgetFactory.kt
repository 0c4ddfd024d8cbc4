/*
 * Supplies the rows of a home-screen list widget: it gathers library items from MyLibraryManager,
 * sorts them most recently read first, trims them to a per-widget size, and turns each into a
 * RemoteViews row with a cover, title, author, progress and a fill-in intent. onCreate must run
 * first, because it binds the preferences, the manager, and the widget id and theme read from the
 * launching intent. onDataSetChanged rebuilds widgetBookList, and getCount and getViewAt then read
 * that list by position. Each row's fill-in intent carries a target code of 1, 2 or 3 for the item
 * kind, a book number and a JSON form of the item.
 */
package com.melveto.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO

import java.io.File
import java.util.Collections

import org.json.JSONException

class WidgetFactory(private val context: Context, private val widgetIntent: Intent): RemoteViewsService.RemoteViewsFactory {
    private lateinit var pref: SharedPreferences
    private lateinit var myLibraryManager: MyLibraryManager
    /**
     * Passed unchanged to the manager's widget list queries; the values are not interpreted in
     * this class.
     */
    private val coverType = intArrayOf(2, 8, 9, 11)
    /**
     * Holds a mix of DownloadDTO, SerialSplitDTO and SeriesDTO items and stays null until the
     * first onDataSetChanged, so getCount and getViewAt depend on that call having run.
     */
    private var widgetBookList: MutableList<Any?>? = null
    private var widgetId = 0
    private var widgetTheme = 0

    override fun onCreate()
    {
        pref = context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE)
        myLibraryManager = BookPlayer.instance.myLibraryManager!!
        // Becomes -1 when the intent carries no id; the id keys the per-widget list size
        // preference.
        widgetId = widgetIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        // Theme 2 selects the white layouts and placeholder, and any other value, including the
        // default 1, selects the black ones.
        widgetTheme = widgetIntent.getIntExtra("widgetTheme", 1)
    }

    override fun onDestroy()
    {   }

    override fun onDataSetChanged()
    {
        // Reads the row limit stored under "widgetListSize:<id>" and falls back to 5 rows when it
        // is unset.
        loadWidgetBookList(pref.getInt("widgetListSize:$widgetId", 5))
    }

    override fun hasStableIds(): Boolean
    {
        // Ids are plain positions (see getItemId), so they cannot be stable: after a re-sort the
        // same position can hold a different item.
        return false
    }

    override fun getViewAt(position: Int): RemoteViews?
    {
        val itemLayout = if (widgetTheme == 2) {
            R.layout.widget_item_white
        } else {
            R.layout.widget_item_black
        }

        val view = RemoteViews(context.packageName, itemLayout)
        // The position indexes the list built by the most recent loadWidgetBookList call.
        val obj = widgetBookList!![position]
        val itemIntent = Intent()
        try {
            val iconBitmap: Bitmap?
            var book_title: String?
            var book_author: String?
            var book_progress: String?
            if (obj is DownloadDTO) {
                val book = obj
                val book_num = book.book_num
                val expire_code = book.expire_code
                val file_code = book.file_code
                iconBitmap = createWidgetBookIcon(context, book_num, expire_code, file_code)
                book_title = book.title
                if (null != book_title) {
                    // A download with service type 4 gets the widget_item_preview string prefixed
                    // to its title; a null title is left null.
                    if (book.service_type == 4) {
                        book_title = context.getString(R.string.widget_item_preview) + book_title
                    }
                }
                book_author = book.author
                book_progress = book.read_progress
                // Target 1 marks a plain download, sent with its book number, expire code and the
                // item as JSON.
                itemIntent.putExtra("shortcutTarget", 1)
                itemIntent.putExtra("shortcutBookNum", book_num)
                itemIntent.putExtra("shortcutExpireCode", book.expire_code)
                itemIntent.putExtra("shortcutBookObject", myLibraryManager.makeDownloadDTO2JsonShortcut(book).toString())
            } else if (obj is SerialSplitDTO) {
                val serialSplit = obj
                // A serial split has no book number or author of its own, so both come from the
                // parent book looked up by download_id; the null expire and file codes make its
                // cover the default image for that book number.
                val parent_book = myLibraryManager.getBook(serialSplit.download_id)
                val book_num = parent_book!!.book_num
                iconBitmap = createWidgetBookIcon(context, book_num, null, null)
                book_title = serialSplit.name
                book_author = parent_book.author
                book_progress = serialSplit.read_progress
                itemIntent.putExtra("shortcutTarget", 2)
                itemIntent.putExtra("shortcutBookNum", book_num)
                itemIntent.putExtra("shortcutBookObject", myLibraryManager.makeSerialSplit2JsonShortcut(serialSplit).toString())
            } else if (obj is SeriesDTO) {
                val series = obj
                val book = myLibraryManager.getBook(series.download_id)
                val book_num = series.book_num
                val expire_code = series.expire_code
                val file_code = series.file_code
                iconBitmap = createWidgetBookIcon(context, book_num, expire_code, file_code)
                // A non-empty split name becomes the title as it is, with no preview prefix;
                // otherwise the series title is used under the same service type 4 prefix rule as
                // downloads.
                if (!series.split_name.isNullOrEmpty()) {
                    book_title = series.split_name
                } else {
                    book_title = series.title
                    if (null != book_title) {
                        if (series.service_type == 4) {
                            book_title = context.getString(R.string.widget_item_preview) + book_title
                        }
                    }
                }
                book_author = series.author
                book_progress = series.read_progress
                itemIntent.putExtra("shortcutTarget", 3)
                itemIntent.putExtra("shortcutBookNum", book_num)
                // The series number comes from the owning book fetched by download_id, while the
                // book number comes from the series item itself.
                itemIntent.putExtra("shortcutSeriesNum", book!!.series_num)
                itemIntent.putExtra("shortcutExpireCode", series.expire_code)
                itemIntent.putExtra("shortcutBookObject", myLibraryManager.makeSeriesDTO2JsonShortcut(series).toString())
            } else {
                iconBitmap = null
                book_title = ""
                book_author = ""
                book_progress = ""
            }
            setWidgetItemInfo(view, iconBitmap, book_title, book_author, book_progress, itemIntent)
        } catch (e: JSONException) {
            return null
        }

        return view
    }

    // Orders items by last read time, most recent first
    private class DescendingLastReadTime: Comparator<Any?> {
        /**
         * The arguments are swapped, so the later string sorts first: for "0930" and "1015" the
         * result is "1015".compareTo("0930") > 0, which places "1015" ahead. Times compare as
         * strings, not as numbers, and a null time or a non-DTO object becomes an empty string,
         * which sorts last.
         */
        override fun compare(object1: Any?, object2: Any?): Int
        {
            var obj1_last_read_time = ""
            var obj2_last_read_time = ""
            if (object1 is DownloadDTO) {
                obj1_last_read_time = object1.last_read_time.orEmpty()
            } else if (object1 is SerialSplitDTO) {
                obj1_last_read_time = object1.last_read_time.orEmpty()
            } else if (object1 is SeriesDTO) {
                obj1_last_read_time = object1.last_read_time.orEmpty()
            }
            if (object2 is DownloadDTO) {
                obj2_last_read_time = object2.last_read_time.orEmpty()
            } else if (object2 is SerialSplitDTO) {
                obj2_last_read_time = object2.last_read_time.orEmpty()
            } else if (object2 is SeriesDTO) {
                obj2_last_read_time = object2.last_read_time.orEmpty()
            }
            return obj2_last_read_time.compareTo(obj1_last_read_time)
        }
    }

    /**
     * Merges plain books with serial and series items and keeps the first listSize entries after
     * sorting. The lock-cover list is never shown itself; it only feeds the serial and series
     * queries. Example: 12 items with listSize 5 keep the five most recently read, while 3 items
     * with listSize 5 keep all 3.
     */
    private fun loadWidgetBookList(listSize: Int)
    {
        widgetBookList?.clear()
        val tempBookList = mutableListOf<Any?>()
        val myBookList = myLibraryManager.getWidgetBookList(coverType)
        val myExpireList = myLibraryManager.getWidgetLockCoverList(coverType)
        val myLockCoverSerialList = myLibraryManager.getWidgetSerialList(myExpireList)
        val myLockCoverSeriesList = myLibraryManager.getWidgetSeriesList(myExpireList)
        // A null result from any query is skipped, so the merge continues with the other lists.
        myBookList?.let {tempBookList.addAll(it)}
        myLockCoverSerialList?.let { tempBookList.addAll(it) }
        myLockCoverSeriesList?.let { tempBookList.addAll(it) }
        Collections.sort(tempBookList, DescendingLastReadTime())
        widgetBookList = if (listSize > tempBookList.size) {
            tempBookList.subList(0, tempBookList.size)
        } else {
            tempBookList.subList(0, listSize)
        }
    }

    override fun getCount(): Int
    {
        return widgetBookList!!.size
    }

    override fun getViewTypeCount(): Int
    {
        return 1
    }

    override fun getItemId(position: Int): Long
    {
        return position.toLong()
    }

    override fun getLoadingView(): RemoteViews?
    {
        // Null lets the host show its default loading view while rows are built.
        return null
    }

    private fun setWidgetItemInfo(remoteView: RemoteViews, iconBitmap: Bitmap?, title: String?, author: String?, progress: String?, itemIntent: Intent)
    {
        // Progress arrives as a decimal string and is truncated toward zero, so "42.9" shows as 42
        // on the 0–100 bar and as the text "42%".
        val book_progress = progress!!.toFloat().toInt()
        remoteView.setImageViewBitmap(R.id.widget_item_thumbnail, iconBitmap)
        remoteView.setTextViewText(R.id.widget_item_title, title)
        remoteView.setTextViewText(R.id.widget_item_author, author)
        remoteView.setProgressBar(R.id.widget_item_progress, 100, book_progress, false)
        remoteView.setTextViewText(R.id.widget_item_progress_text, "$book_progress%")
        // When the row is tapped, the extras of this fill-in intent are merged into the list's
        // pending intent template.
        remoteView.setOnClickFillInIntent(R.id.widget_item_frame, itemIntent)
    }

    /**
     * With a non-empty expire code, the cover comes from BookPlayer's cover file lookup, which
     * then requires a non-null file_code; otherwise the path is
     * <defaultBookImgPath>/<book_num>.jpg. The result is scaled to the platform app icon size on
     * both axes, so a non-square cover is stretched into a square.
     */
    private fun createWidgetBookIcon(context: Context, book_num: String?, expire_code: String?, file_code: String?): Bitmap
    {
        val cover_image: File = if (!expire_code.isNullOrEmpty()) {
            BookPlayer.getCoverImageFileI(expire_code, file_code!!)
        } else {
            val appEnvironment = BookPlayer.instance.appEnvironment!!
            val defaultBookImg = appEnvironment.defaultBookImgPath +"/"+ book_num +".jpg"
            File(defaultBookImg)
        }

        // A missing or unreadable cover file falls back to a placeholder that matches the widget theme.
        val decoded = if (cover_image.exists()) BitmapFactory.decodeFile(cover_image.absolutePath) else null
        val bitmap = if (decoded != null) {
            decoded
        } else {
            val thumbnail = if (widgetTheme == 2) {
                R.drawable.widget_preview_thumbnail2
            } else {
                R.drawable.widget_preview_thumbnail1
            }
            BitmapFactory.decodeResource(context.resources, thumbnail)!!
        }

        val iconSize = context.resources.getDimension(android.R.dimen.app_icon_size).toInt()
        return Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true)
    }
}
