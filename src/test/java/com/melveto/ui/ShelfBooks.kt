package com.melveto.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.AbsSpinner
import com.melveto.bookplayer.AppEnvironment
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.stub.server.StubServer
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAdapterView
import org.robolectric.shadows.ShadowDialog

/** A book on the shelf and the way the shelf opens it, for the viewer tests. */
object ShelfBooks {
    /**
     * A bought book on the shelf as the app keeps it: the library row from the store's sync, its file
     * fetched from the local server's file host into the book folder, download time and path stored.
     */
    fun shelfBook(server: StubServer, bookNum: String, fileType: String, ext: String, series: String = "", download: Boolean = true): DownloadDTO {
        System.setProperty("melveto.server", server.baseUrl())
        val app = BookPlayer.instance
        app.preference!!.device_key = "AB-CD-EF"
        val lib = app.myLibraryManager!!
        lib.putMyLibraryBook(JSONArray(listOf(JSONObject(mapOf("service_type" to "buy", "user_num" to "1001",
            "order_num" to "o1", "book_num" to bookNum, "title" to "T$bookNum", "subtitle" to "", "split_num" to "00",
            "name" to "", "author" to "A", "publisher" to "P", "expire_date" to "", "series_num" to series, "series_title" to "S$series",
            "cover_book_num" to bookNum, "series_count" to bookNum.takeLast(1),
            "file_type" to fileType, "download_yn" to "Y", "view_yn" to "Y", "order_time" to "2024-01-01 10:00:00")))))
        val file = File(RuntimeEnvironment.getApplication().filesDir, "$bookNum" + "00$ext")
        if (download) URL(AppEnvironment.serverUrl("https://files.example/book/$bookNum" + "00$ext")).openStream().use { s ->
            file.outputStream().use { s.copyTo(it) }
        }
        // A volume of a series is stored under the series head; its file is the caller's to store.
        val dto = lib.findBook("1001", bookNum, "00", fileType) ?: return DownloadDTO(file_name = file.path, download_time = "2024-01-02 10:00:00")
        dto.file_name = file.path
        dto.download_time = "2024-01-02 10:00:00"
        lib.updateDownloadTimeAndFilePath(dto)
        return lib.getBook(dto.id)!!
    }

    /** LoadActivity with the intent the shelf builds; returns the viewer it starts, or null when it shows an error. */
    fun openFromShelf(book: DownloadDTO): Pair<Activity, Intent?> {
        val load = Robolectric.buildActivity(LoadActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), LoadActivity::class.java).putExtra("book", book)).setup().get()
        var next: Intent? = null
        settle {
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            next ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        }
        return load to next
    }

    /**
     * The shelf as the user opens a book on it: a tap on the row with [title] starts
     * ViewNextBookActivity, which opens the stored file; returns the viewer's intent.
     */
    fun tapOnShelf(title: String): Intent? {
        val pref = BookPlayer.instance.preference!!
        pref.setCheckedMainPageSetting(true)
        pref.setDontShowB2BDialog(true)
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        val list = shelf.findViewById<androidx.recyclerview.widget.RecyclerView>(com.melveto.booklive.R.id.book_list_view)!!
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        val books = shelf.supportFragmentManager.fragments.filterIsInstance<BookListFragment>().single().getBookList()
        list.findViewHolderForAdapterPosition(books.indexOfFirst { (it as? DownloadDTO)?.title == title })!!.itemView.performClick()
        val next = Robolectric.buildActivity(ViewNextBookActivity::class.java, shadowOf(shelf).nextStartedActivity).setup().get()
        return settle { shadowOf(next).nextStartedActivity }
    }

    /** Idles the main looper (background tasks post back to it) until [done] answers, or 20 s. */
    fun <T> settle(done: () -> T?): T? {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            done()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }
}

/**
 * The spinner as Android runs it: a selection is reported once the spinner is laid out, with its
 * selected view (Robolectric's default shadow reports it at once with no view).
 */
@Implements(AbsSpinner::class)
class LaidOutSpinner : ShadowAdapterView<android.widget.SpinnerAdapter>()
