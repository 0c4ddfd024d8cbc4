/*
 * Shows the books of the current shelf, a serial, a series or a search result as a paged list in a
 * RecyclerView, and runs the per-book actions offered from it: delete, lock and unlock with a
 * password, show info, pin a launcher shortcut and return a lent book. The hosting
 * BookShelfActivity owns the shared listPageInfo, whose state code picks which MyLibraryManager
 * query fills the single bookList that each adapter built here displays. A refresh clears
 * bookList, recomputes paging, appends one page of rows plus loading placeholders, then notifies
 * the adapter. Edit mode, select-all and the select count live in fields that each refresh passes
 * to the queries and reports back to the activity.
 */
package com.melveto.ui

import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Bundle
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melveto.bookplayer.AppEnvironment
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.MelvetoURLUtil
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.DialogBookLockBinding
import com.melveto.bookplayer.databinding.FragmentBookListBinding
import com.melveto.hyoyeon.job.SwipeBookShelf
import com.melveto.mylibrary.Asc
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.Sort
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.PendingDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.ui.control.ListItem
import com.melveto.widget.SafeAlertDialog
import com.melveto.widget.WidgetProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException

/**
 * Fragment that owns the book list view; it must be attached to a BookShelfActivity, because
 * onAttach casts the context to that type and many methods read that activity's listPageInfo.
 */
class BookListFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroy; refreshBookList checks it directly before
     * scrolling, while the other view code goes through the non-null binding getter.
     */
    private var _binding: FragmentBookListBinding? = null

    private lateinit var bookListLayoutManager: RecyclerView.LayoutManager
    /**
     * Replaced on every layout switch and stays null until displayListOrGrid first runs from
     * onCreateView; refreshBookList does nothing while it is null.
     */
    private var bookListAdapter: RecyclerView.Adapter<*>? = null

    /**
     * Fed from the RecyclerView's touch interceptor so swipe gestures on the list reach the
     * SwipeBookShelf handler built in onCreate.
     */
    private lateinit var gestureDetector: GestureDetector

    /**
     * Each refresh method rewrites sort and asc just before it queries MyLibraryManager, so
     * neither carries a stale value into a new query.
     */
    private lateinit var sort: Sort
    private lateinit var asc: Asc
    private lateinit var myLibraryManager: MyLibraryManager
    private lateinit var bookShelfActivity: BookShelfActivity
    /**
     * Single backing list handed by reference to whichever adapter is current; refreshes mutate it
     * in place and then call notifyDataSetChanged, so it must not be replaced with a new list
     * object.
     */
    private lateinit var bookList: ArrayList<ListItem>
    private lateinit var pref: Preference
    /**
     * Shelf whose books the download list shows; 0 when the default shelf is selected or the named
     * shelf is not found.
     */
    private var bookshelfId = 0L
    private var isSelectAll = false
    /**
     * Set for the duration of loadPage so a nested loadPage call made while one is still running
     * returns at once.
     */
    private var isPending = false
    /**
     * Passed through to every list query together with isSelectAll; the select-all actions set it
     * true, while clear, clearEditMode, loadPage and the delete-button path set it false.
     */
    private var mask = false
    /**
     * Running count of checked items that the activity displays; changed only by getSelectCount
     * and resetSelectCount.
     */
    private var editSelectCount = 0
    /**
     * Detail page address for the current serial or series, rebuilt by detailPageMaker on each
     * serial or series refresh and read through getDetailPageUrl.
     */
    private var detailPageUrl = ""
    private lateinit var animation: Animation
    /**
     * 0 means no animation; 1 and 2 pick the slide-in animation for the next refresh, which then
     * resets it to 0.
     */
    private var swipeDirection = 0
    /**
     * Kept so the next layout switch can remove it before adding a new one; without the removal
     * each configuration change would stack another set of item offsets.
     */
    private var bookItemDecoration: BookItemDecoration? = null
    /**
     * Device kind codes passed to listingByDevice and gridListingByDevice.
     */
    private var DEVICE_IS_PHONE = 0
    private val DEVICE_IS_TABLET = 1

    // This property is only valid between onCreateView and
    // onDestroy.
    private val binding get() = _binding!!

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws for any other host activity.
        bookShelfActivity = context as BookShelfActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resets selection flags and creates the shared list before any view exists, so
        // onCreateView can hand bookList to an adapter.
        mask = false
        isSelectAll = false
        // The !! calls throw if BookPlayer has no library manager or preference object yet.
        myLibraryManager = BookPlayer.getInstance().myLibraryManager!!
        bookList = ArrayList()

        pref = BookPlayer.getInstance().preference!!

        val swipeBookShelf = SwipeBookShelf(bookShelfActivity)
        gestureDetector = GestureDetector(swipeBookShelf)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentBookListBinding.inflate(inflater, container, false)

        // The listener only intercepts: when the detector reports an event as handled,
        // RecyclerView stops passing that gesture to item views and routes the rest of it to the
        // empty onTouchEvent below.
        binding.bookListView.addOnItemTouchListener(object :
            RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(e)
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })


        // Builds the layout manager and adapter; this is what makes bookListAdapter non-null so
        // that refreshBookList can run.
        displayListOrGrid(pref.isListOrThumnail)

        val root: View = binding.root

        return root
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Rebuilt from the shelf name saved in preferences; when the name is the default shelf,
        // bookshelfId keeps its current value, which starts at 0.
        val bookshelfName = BookPlayer.getInstance().preference!!.bookshelfName
        if ("기본책장" != bookshelfName) {
            // An unknown shelf name also falls back to 0.
            bookshelfId = myLibraryManager.getBookshelf(bookshelfName)?.id ?: 0
        }
    }


    override fun onResume() {
        super.onResume()
        // Reloads on every return to the fragment so changes made while it was hidden show up, and
        // scrolls back to the top.
        refreshBookList(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    fun refreshBookList(resetPosition: Boolean) {
        // The binding check lets this run from callbacks that arrive after the view is gone
        // without throwing.
        if (resetPosition && _binding != null) {
            binding.bookListView.scrollToPosition(0)
        }

        val listPageInfo = bookShelfActivity.listPageInfo
        // Skipped until the adapter exists, so calls before onCreateView are ignored.
        if (listPageInfo != null && bookListAdapter != null) {
            bookList.clear()
            // 0,1: 다운로드 목록, 2,3: 연재 목록, 4,5: 시리즈 목록, 6,7: 검색 목록 (홀수는 편집 모드)
            when (listPageInfo.state) {
                // Each branch appends to the just-cleared list and passes true, so the total and
                // page bounds are recounted from the database on every refresh.
                0, 1 -> {
                    refreshDownloadList(true)
                }
                2, 3 -> {
                    refreshSerialList(true)
                }
                4, 5 -> {
                    refreshSeriesList(true)
                }
                6, 7 -> {
                    refreshSearchList(true)
                }
            }

            // The animation plays once: swipeDirection is reset to 0 here, so a later refresh
            // without a new swipe is not animated.
            if (swipeDirection == 1) {
                animation = AnimationUtils.loadAnimation(binding.bookListView.context, R.anim.push_left_in)
                binding.bookListView.animation = animation
                swipeDirection = 0
            } else if (swipeDirection == 2) {
                animation = AnimationUtils.loadAnimation(binding.bookListView.context, R.anim.push_right_in)
                binding.bookListView.animation = animation
                swipeDirection = 0
            }

            // A full reload is signalled because rows can change in count, order and checked state
            // at the same time.
            bookListAdapter!!.notifyDataSetChanged()

            bookShelfActivity.onChangedBookShelfName()
        }
    }

    /**
     * Loads one page of the current shelf's downloaded books into bookList.
     */
    private fun refreshDownloadList(isCalcCount: Boolean) {
        val listPageInfo = bookShelfActivity.listPageInfo

        val defaultSort = BookPlayer.getInstance().preference!!.defaultSort
        sort = defaultSort
        // The direction follows the sort kind: download, last-read and order-time sorts run
        // descending, and every other kind, listed or not, runs ascending.
        asc = when (defaultSort) {
            Sort.DOWNLOAD, Sort.LAST_READ, Sort.ORDER_TIME -> Asc.Descending
            Sort.RENTAL, Sort.RENTAL_10, Sort.TITLE, Sort.AUTHOR, Sort.PUBLISHER, Sort.EXPIRE_DATE -> Asc.Asending
            else -> Asc.Asending
        }

        // With isCalcCount false, as when called from loadPage, the stored total and page bounds
        // are reused and only the current start offset is queried.
        if (isCalcCount) {
            listPageInfo.total = myLibraryManager.getBookCount(bookshelfId)
            calcPageVariables(listPageInfo, 0)
        }

        // Requests ITEM_COUNT_PER_PAGE rows beginning at listPageInfo.start; with start 200 this
        // asks for rows 200 to 299. The read-book flag from preferences is passed as the last
        // filter.
        appendPending(
            myLibraryManager.getBookList(
                bookshelfId,
                sort,
                asc,
                listPageInfo.start,
                ITEM_COUNT_PER_PAGE,
                mask,
                isSelectAll,
                pref.isReadBookYn
            )
        )
    }

    /**
     * Loads one page of episodes for the serial held in listPageInfo.serialDTO, which must be set,
     * then rebuilds the detail page address.
     */
    private fun refreshSerialList(isCalcCount: Boolean) {
        val listPageInfo = bookShelfActivity.listPageInfo

        val defaultSerialSort = BookPlayer.getInstance().preference!!.defaultSerialSort
        sort = defaultSerialSort
        // 정렬 항목의 순서(ordinal)에 따라 정렬 방향을 정한다.
        asc = when (defaultSerialSort.ordinal) {
            // Matching on ordinal ties the direction to the declaration order of Sort, so
            // inserting a constant earlier in that enum shifts which sorts run descending.
            // Ordinals 0, 1, 2 and 7 run descending; 3, 6 and 15 are listed as ascending, the same
            // result the else branch gives.
            3, 6, 15 -> Asc.Asending
            0, 1, 2, 7 -> Asc.Descending
            else -> Asc.Asending
        }

        if (isCalcCount) {
            listPageInfo.total = myLibraryManager.getSerialCount(listPageInfo.serialDTO!!.id)
            calcPageVariables(listPageInfo, 0)
        }

        appendPending(
            myLibraryManager.getSerialList(
                listPageInfo.serialDTO!!.id,
                sort,
                asc,
                listPageInfo.start,
                ITEM_COUNT_PER_PAGE,
                mask,
                isSelectAll,
                pref.isReadBookYn
            )
        )

        // Runs after the query so detailPageUrl matches the serial just listed.
        detailPageMaker(listPageInfo)
    }

    /**
     * Loads one page of volumes for the series held in listPageInfo.serialDTO, which must be set,
     * then rebuilds the detail page address.
     */
    private fun refreshSeriesList(isCalcCount: Boolean) {
        val listPageInfo = bookShelfActivity.listPageInfo

        val defaultSeriesSort = BookPlayer.getInstance().preference!!.defaultSeriesSort
        sort = defaultSeriesSort
        // 정렬 항목의 순서(ordinal)에 따라 정렬 방향을 정한다.
        asc = when (defaultSeriesSort.ordinal) {
            // Same ordinal rule as the serial list, but here ordinals 0, 1, 2 and 10 run
            // descending, while 3, 9, 15 and any others run ascending.
            3, 9, 15
            -> Asc.Asending
            0, 1, 2, 10 -> Asc.Descending
            else -> Asc.Asending
        }

        if (isCalcCount) {
            listPageInfo.total = myLibraryManager.getSeriesCount(listPageInfo.serialDTO!!.id)
            calcPageVariables(listPageInfo, 0)
        }

        appendPending(
            myLibraryManager.getSeriesList(
                listPageInfo.serialDTO!!.id,
                sort,
                asc,
                listPageInfo.start,
                ITEM_COUNT_PER_PAGE,
                mask,
                isSelectAll,
                pref.isReadBookYn
            )
        )

        detailPageMaker(listPageInfo)
    }

    /**
     * Wraps a fetched page with loading placeholder rows: id -1 at the front when a previous page
     * exists and id Int.MAX_VALUE at the end when a next page exists, so a page can hold up to
     * ITEM_COUNT_PER_PAGE plus two rows. A null result adds nothing, not even placeholders,
     * leaving bookList empty.
     */
    private fun <T : ListItem> appendPending(list: ArrayList<T>?) {
        val listPageInfo = bookShelfActivity.listPageInfo
        if (list != null) {
            if (listPageInfo.isPendingPrev) {
                bookList.add(0, PendingDTO(-1, "로딩중 입니다."))
            }
            bookList.addAll(list)
            if (listPageInfo.isPendingNext) {
                bookList.add(PendingDTO(Int.MAX_VALUE, "로딩중 입니다."))
            }
        }
    }

    /**
     * Entering a deeper level restarts at page 0 with selection cleared.
     */
    fun intoDepth() {
        clear()
    }

    /**
     * Returning from a deeper level reloads from the top, but only while the activity still has
     * page info.
     */
    fun outDepth() {
        if (bookShelfActivity.listPageInfo != null) {
            refreshBookList(true)
        }
    }

    /**
     * Switches between the even browse state and the odd edit state of the same list kind; a state
     * already in the requested mode stays as it is. The refresh keeps the scroll position.
     */
    fun onChangeEdit(isEdit: Boolean) {
        val listPageInfo = bookShelfActivity.listPageInfo
        if (isEdit) {
            when (listPageInfo.state) {
                0 -> listPageInfo.state = 1
                2 -> listPageInfo.state = 3
                4 -> listPageInfo.state = 5
                6 -> listPageInfo.state = 7
            }
        } else {
            when (listPageInfo.state) {
                1 -> listPageInfo.state = 0
                3 -> listPageInfo.state = 2
                5 -> listPageInfo.state = 4
                7 -> listPageInfo.state = 6
            }
        }
        refreshBookList(false)
    }

    /**
     * Toggles select-all. Turning it on restarts the count at the number of real rows on the page;
     * turning it off leaves the count untouched. mask is set in both cases before the refresh
     * requeries with the new flags.
     */
    fun onClickedSelectAllBtn() {
        isSelectAll = !isSelectAll
        if (isSelectAll) {
            resetSelectCount()
            // The added count leaves out the PendingDTO rows that bookList can also hold, up
            // to two of them.
            getSelectCount(bookList.count { it !is PendingDTO })
        }
        mask = true
        refreshBookList(false)
    }

    /**
     * Clears select-all and the count; editCountReset is called inside resetSelectCount and again
     * here, so the activity receives 0 twice.
     */
    fun onClickedSelectAllCancelBtn() {
        isSelectAll = false
        resetSelectCount()
        bookShelfActivity.editCountReset(editSelectCount)
        mask = true
        refreshBookList(false)
    }

    /**
     * Zeroing pageNum first means the calcPageVariables call inside the refresh starts from page
     * 0, and the recount then sets the placeholder flags for that page.
     */
    fun clear() {
        val listPageInfo = bookShelfActivity.listPageInfo
        listPageInfo.start = 0
        listPageInfo.pageNum = 0
        isSelectAll = false
        mask = false
        refreshBookList(true)
    }

    /**
     * Resets selection state without reloading the list; the caller has to refresh if the rows
     * should lose their checks.
     */
    fun clearEditMode() {
        isSelectAll = false
        mask = false
        resetSelectCount()
    }

    /**
     * Empties the visible list without touching paging or the query; the !! requires that the
     * adapter already exists.
     */
    fun clearSearchList() {
        bookList.clear()
        bookListAdapter!!.notifyDataSetChanged()
    }

    /**
     * Moves pageNum by increase, clamps it into the pages that total allows, then derives start
     * and both placeholder flags from the result. pageSize rounds up: total 250 gives 2 full pages
     * plus 1, so 3. From page 1 with increase 1 the page becomes 2, start 200, isPendingPrev true
     * and isPendingNext false. Returns whether pageNum actually moved.
     */
    private fun calcPageVariables(listInfo: ListPageInfo, increase: Int): Boolean {
        var pageNum = listInfo.pageNum
        pageNum += increase
        val pageSize = listInfo.total / ITEM_COUNT_PER_PAGE + if (listInfo.total % ITEM_COUNT_PER_PAGE != 0) 1 else 0 //잔여몫 +1

        // 1. 범위 제한
        if (pageNum < 0) {
            pageNum = 0
        }
        if (pageNum >= pageSize) {
            pageNum = pageSize - 1
        }
        // Compared against the stored value before it is overwritten.
        val isPageChanged = pageNum != listInfo.pageNum
        listInfo.pageNum = pageNum
        listInfo.start = listInfo.pageNum * ITEM_COUNT_PER_PAGE
        listInfo.isPendingPrev = listInfo.pageNum > 0
        listInfo.isPendingNext = listInfo.pageNum < pageSize - 1
        return isPageChanged
    }

    /**
     * Steps pages by increase while reusing the stored total; selection and mask are cleared first
     * so the new page loads unchecked.
     */
    fun loadPage(increase: Int) {
        val listPageInfo = bookShelfActivity.listPageInfo

        if (isPending) {
            return
        }
        isPending = true

        isSelectAll = false
        mask = false
        // If clamping left the page unchanged, for example increase 1 on the last page, no query
        // runs and the list stays as it is.
        if (calcPageVariables(listPageInfo, increase)) {
            bookList.clear()
            // Same dispatch as refreshBookList, but with false so the total is not recounted and
            // the page just computed is kept.
            when (listPageInfo.state) {
                0, 1 -> {
                    refreshDownloadList(false)
                }
                2, 3 -> {
                    refreshSerialList(false)
                }
                4, 5 -> {
                    refreshSeriesList(false)
                }
                6, 7 -> {
                    refreshSearchList(false)
                }
            }
            bookListAdapter!!.notifyDataSetChanged()
        }
        isPending = false
    }

    /**
     * Deletes every checked row of the current page. Only the edit states 1, 3, 5 and 7 delete
     * anything; in browse states the selection is still reset and the list and widget still
     * refresh.
     */
    fun onClickedDeleteBtn() {
        val listPageInfo = bookShelfActivity.listPageInfo
        val listCheckedItem = ArrayList<Long>()
        for (item in bookList) {
            if (item.isChecked()) {
                listCheckedItem.add(item.getId())
            }
        }
        var isRefreshed = true
        with(myLibraryManager) {
            when (listPageInfo.state) {
                1 -> {
                    deleteBookList(listCheckedItem)
                }
                3 -> {
                    deleteSerialList(listPageInfo.serialDTO!!.id, listCheckedItem)
                    // When the last episode is gone, the parent book is deleted too and the
                    // activity resets its display; the list refresh is skipped because the serial
                    // it would query no longer exists.
                    if (getSerialCount(listPageInfo.serialDTO!!.id) == 0) {
                        deleteBook(listPageInfo.serialDTO!!.id)
                        bookShelfActivity.displayReset()
                        isRefreshed = false
                    }
                }
                5 -> {
                    deleteSeriesList(listPageInfo.serialDTO!!.id, listCheckedItem)
                    // Same rule as the serial case: an emptied series removes its parent book and
                    // skips the refresh.
                    if (getSeriesCount(listPageInfo.serialDTO!!.id) == 0) {
                        deleteBook(listPageInfo.serialDTO!!.id)
                        bookShelfActivity.displayReset()
                        isRefreshed = false
                    }
                }

                7 -> {
                    deleteBookList(listCheckedItem)
                }
            }
        }
        if (isRefreshed) {
            isSelectAll = false
            mask = false
            refreshBookList(false)
        }

        // The widget is refreshed on every path, including the one that skips the list refresh.
        WidgetProvider.refreshWidgetList(bookShelfActivity)
    }

    /**
     * Dispatches a long-press menu choice by comparing text with the localized menu strings, so
     * text must equal one of them exactly or nothing happens. target tells which object is valid:
     * 2 uses seDTO, 3 uses seriesDTO and other values use dto; the !! calls throw if the matching
     * one is null.
     */
    fun openDialogBookLongClick(
        text: String,
        target: Int,
        title: String?,
        book_num: String?,
        dto: DownloadDTO?,
        seDTO: SerialSplitDTO?,
        seriesDTO: SeriesDTO?
    ) {
        val strBookShortCut: String = getString(R.string.dialog_book_add_shortcut)
        val strBookDelete: String = getString(R.string.dialog_bookshelf_book_delete)
        val strBookLock: String = getString(R.string.dialog_book_lock)
        val strBookLockCancel: String = getString(R.string.dialog_book_lock_cancel)
        val strBookInfo: String = getString(R.string.dialog_book_info)

        if (text == strBookShortCut) {
            // A book number selects the shortcut keyed by book number; without one the shortcut is
            // keyed by expire and file codes.
            if (!book_num.isNullOrEmpty())
                addBookShortcut(target, title, book_num, dto, seDTO, seriesDTO)
            else addBookShortcutI(target, title, dto, seriesDTO)
        } else if (text == strBookDelete) {
            val list = arrayListOf<Long>()
            when (target) {
                2 -> list.add(seDTO!!.id)
                3 -> list.add(seriesDTO!!.id)
                else -> list.add(dto!!.id)
            }
            openDialogBookDelete(target, title, list)
        } else if (text == strBookLock) {
            openDialogBookLock(dto)
        } else if (text == strBookLockCancel) {
            openDialogBookUnLock(1, dto, null, null, null)
        } else if (text == strBookInfo) {
            // A locked book asks for its password first; destination 5 then opens the same info
            // dialog once the password matches.
            if (dto != null && hasLockPassword(dto)) {
                openDialogBookUnLock(5, dto, null, null, title)
            } else {
                when (target) {
                    2 -> {
                        // Serial episodes take author and publisher from the serial in
                        // listPageInfo, and ISBN and price from the episode itself.
                        val listPageInfo = bookShelfActivity.listPageInfo
                        openDialogBookInfo(
                            title, listPageInfo.serialDTO!!.author,
                            listPageInfo.serialDTO!!.publisher, seDTO!!.isbn, seDTO.fixed_price
                        )
                    }
                    3, 4 ->
                        openDialogBookInfo(
                            title, seriesDTO!!.author,
                            seriesDTO.publisher, seriesDTO.isbn, seriesDTO.fixed_price
                        )
                    else -> openDialogBookInfo(
                        title,
                        dto!!.author,
                        dto.publisher,
                        dto.isbn,
                        dto.fixed_price
                    )
                }
            }
        }
    }

    /**
     * Pins a launcher shortcut that reopens the app on this book. The icon is the cached cover
     * named by book_num, resized and then scaled to the launcher icon size, or the app icon when
     * no cover file exists. The launch intent carries the target kind, the book number and a JSON
     * form of the matching DTO.
     */
    private fun addBookShortcut(
        direction: Int,
        title: String?,
        book_num: String?,
        bookDTO: DownloadDTO?,
        serialSplitDTO: SerialSplitDTO?,
        seriesDTO: SeriesDTO?
    ) {
        val filePath =
            BookPlayer.getInstance().appEnvironment!!.defaultBookImgPath + "/" + book_num + ".jpg"

        val bitmap: Bitmap
        val iconImageFile = File(filePath)
        if (iconImageFile.exists()) {
            val bitmapOrg = BitmapFactory.decodeFile(iconImageFile.absolutePath)
            val resizedImg = BookPlayer.resizeCoverImg(bitmapOrg)
            val size = bookShelfActivity.resources.getDimension(android.R.dimen.app_icon_size).toInt()
            bitmap = Bitmap.createScaledBitmap(resizedImg, size, size, true)
        } else {
            bitmap = BitmapFactory.decodeResource(
                bookShelfActivity.resources,
                R.drawable.ic_launcher
            )
        }

        val pm = bookShelfActivity.baseContext.packageManager
        val launchIntent = pm.getLaunchIntentForPackage(bookShelfActivity.baseContext.packageName)!!
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        launchIntent.putExtra("shortcutTarget", direction)
        launchIntent.putExtra("shortcutBookNum", book_num)
        // A JSONException only leaves shortcutBookObject unset and the shortcut is still created;
        // directions outside 1 to 6 put a null object.
        try {
            launchIntent.putExtra(
                "shortcutBookObject", when (direction) {
                    2 -> myLibraryManager.makeSerialSplit2JsonShortcut(serialSplitDTO!!).toString()
                    // Series shortcuts also carry the series number of the downloaded book they
                    // belong to, looked up by download_id; a missing book throws.
                    3, 4 -> {
                        val downloadDTO = myLibraryManager.getBook(seriesDTO!!.download_id)
                        launchIntent.putExtra("shortcutSeriesNum", downloadDTO!!.series_num)
                        myLibraryManager.makeSeriesDTO2JsonShortcut(seriesDTO).toString()
                    }
                    6 -> {
                        launchIntent.putExtra("shortcutSeriesNum", bookDTO!!.series_num)
                        myLibraryManager.makeDownloadDTO2JsonShortcut(bookDTO).toString()
                    }
                    1, 5 -> myLibraryManager.makeDownloadDTO2JsonShortcut(bookDTO!!).toString()
                    else -> null
                }
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // When BookPlayer.hasOreo() is true the pinned-shortcut API is used; otherwise the legacy
        // launcher broadcast below is sent.
        if (BookPlayer.hasOreo()) {
            val shortcutManager = bookShelfActivity.getSystemService(ShortcutManager::class.java)!!
            // The current time in milliseconds gives each request a new shortcut id, so pinning
            // the same book twice produces two separate shortcuts.
            val shortcutId = System.currentTimeMillis().toString()
            if (shortcutManager.isRequestPinShortcutSupported) {
                val pinShortcutInfo = ShortcutInfo.Builder(bookShelfActivity, shortcutId)
                    .setShortLabel(title!!)
                    .setLongLabel(title)
                    .setIcon(Icon.createWithBitmap(bitmap))
                    .setIntent(launchIntent)
                    .build()

                // The result intent is wrapped in a broadcast PendingIntent so the system can
                // report a successful pin; request code 0 is used for every request made here.
                val pinnedShortcutCallbackIntent =
                    shortcutManager.createShortcutResultIntent(pinShortcutInfo)
                val successCallback = PendingIntent.getBroadcast(
                    bookShelfActivity, /* request code */0,
                    pinnedShortcutCallbackIntent, /* flags */BookPlayer.getPendingIntentFlag(0, false)
                )
                shortcutManager.requestPinShortcut(
                    pinShortcutInfo,
                    successCallback.intentSender
                )
            } else {
                BookPlayer.showToast(
                    bookShelfActivity,
                    getString(R.string.dialog_not_support_device),
                    Toast.LENGTH_SHORT
                )
            }
        } else {
            // Legacy path: a broadcast to the launcher with the same launch intent, label and
            // bitmap, where duplicate false asks it not to add a second copy.
            val addIntent = Intent()
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent)
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title)
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap)
            addIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
            addIntent.putExtra("duplicate", false)
            bookShelfActivity.sendBroadcast(addIntent)
        }
    }

    /**
     * Shortcut variant for books without a book number: the cover file is found from expire_code
     * and file_code of the series when one is given, otherwise of the book, and the launch intent
     * carries shortcutExpireCode instead of a book number. Only directions 3 and 4 (series) and 1
     * and 6 (download) get a JSON object; others put null. The pinning steps match
     * addBookShortcut.
     */
    private fun addBookShortcutI(
        direction: Int,
        title: String?,
        bookDTO: DownloadDTO?,
        seriesDTO: SeriesDTO?
    ) {
        val expireCode: String?
        val coverImageFileI = if (seriesDTO != null) {
            expireCode = seriesDTO.expire_code
            // Both codes must be non-null here; the !! throws otherwise.
            BookPlayer.getCoverImageFileI(seriesDTO.expire_code!!, seriesDTO.file_code!!)
        } else {
            expireCode = bookDTO!!.expire_code
            BookPlayer.getCoverImageFileI(bookDTO.expire_code!!, bookDTO.file_code!!)
        }

        val bitmap: Bitmap
        if (coverImageFileI.exists()) {
            val bitmapOrg = BitmapFactory.decodeFile(coverImageFileI.absolutePath)
            val resizedImg = BookPlayer.resizeCoverImg(bitmapOrg)
            val size = bookShelfActivity.resources.getDimension(android.R.dimen.app_icon_size).toInt()
            bitmap = Bitmap.createScaledBitmap(resizedImg, size, size, true)
        } else {
            bitmap = BitmapFactory.decodeResource(
                bookShelfActivity.resources,
                R.drawable.ic_launcher
            )
        }

        val pm = bookShelfActivity.baseContext.packageManager
        val launchIntent = pm.getLaunchIntentForPackage(bookShelfActivity.baseContext.packageName)!!
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        launchIntent.putExtra("shortcutTarget", direction)
        launchIntent.putExtra("shortcutExpireCode", expireCode)
        try {
            launchIntent.putExtra(
                "shortcutBookObject", when (direction) {
                    3, 4 ->
                        myLibraryManager.makeSeriesDTO2JsonShortcut(seriesDTO!!).toString()
                    1, 6 ->
                        myLibraryManager.makeDownloadDTO2JsonShortcut(bookDTO!!).toString()
                    else -> null
                }
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (BookPlayer.hasOreo()) {
            val shortcutManager = bookShelfActivity.getSystemService(ShortcutManager::class.java)!!
            val shortcutId = System.currentTimeMillis().toString()
            if (shortcutManager.isRequestPinShortcutSupported) {
                val pinShortcutInfo = ShortcutInfo.Builder(bookShelfActivity, shortcutId)
                    .setShortLabel(title!!)
                    .setLongLabel(title)
                    .setIcon(Icon.createWithBitmap(bitmap))
                    .setIntent(launchIntent)
                    .build()

                val pinnedShortcutCallbackIntent =
                    shortcutManager.createShortcutResultIntent(pinShortcutInfo)
                val successCallback = PendingIntent.getBroadcast(
                    bookShelfActivity, /* request code */0,
                    pinnedShortcutCallbackIntent, /* flags */BookPlayer.getPendingIntentFlag(0, false)
                )
                shortcutManager.requestPinShortcut(
                    pinShortcutInfo,
                    successCallback.intentSender
                )
            } else {
                BookPlayer.showToast(
                    bookShelfActivity,
                    getString(R.string.dialog_not_support_device),
                    Toast.LENGTH_SHORT
                )
            }
        } else {
            val addIntent = Intent()
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent)
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title)
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap)
            addIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
            addIntent.putExtra("duplicate", false)
            bookShelfActivity.sendBroadcast(addIntent)
        }
    }

    /**
     * Asks for confirmation before deleting the given ids; targets 5 and 6 add a second line
     * warning about the whole series. Confirming hands the ids to onLongClickDelete, so which
     * table they leave depends on the list state at that moment, not on target.
     */
    private fun openDialogBookDelete(target: Int, title: String?, list: ArrayList<Long>) {
        var strBookDelete: String = getString(R.string.dialog_request_delete)
        if (target == 5 || target == 6) {
            strBookDelete = strBookDelete + "\n" + getString(R.string.dialog_all_series_delete)
        }

        SafeAlertDialog(bookShelfActivity as AppCompatActivity)
            .setIcon(R.drawable.ic_dialog_delete)
            .setTitle(getString(R.string.dialog_book_delete))
            .setMessage("<$title> $strBookDelete")
            .setPositiveButton(
                getString(com.radaee.viewlib.R.string.confirm)
            ) { dialog, which -> onLongClickDelete(list) }
            .setNegativeButton(
                getString(R.string.cancel)
            ) { dialog, which -> }
            .show()
    }

    /**
     * Collects a new lock password twice and saves it only when both entries are non-empty and
     * equal.
     */
    private fun openDialogBookLock(bookDTO: DownloadDTO?) {
        val dialogBookLockBinding = DialogBookLockBinding.inflate(layoutInflater)
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(bookShelfActivity)
        dialogBuilder.setIcon(R.drawable.ic_dialog_lock)
        dialogBuilder.setTitle(getString(R.string.dialog_book_lock))
        dialogBuilder.setMessage(
            getString(R.string.dialog_input_lock_password) + "\n" +
                    getString(R.string.dialog_input_lock_password2)
        )
        dialogBuilder.setView(dialogBookLockBinding.root)
        dialogBuilder.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialog, which -> }
        dialogBuilder.setNegativeButton(getString(R.string.cancel)) { dialog, which -> }

        /*
         * 다이얼로그가 뜨면 소프트 키보드가 항상 보이도록 한다.
         */
        val dialog = dialogBuilder.create()
        // Requesting focus together with the always-visible input mode brings up the keyboard with
        // the dialog.
        dialogBookLockBinding.inputLockPassword.requestFocus()
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()

        /*
         * Positive Button을 override해서 Dialog가 바로 닫히지 않도록 한다.
         */
        val btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // getButton only returns the button after show(), so the listener is replaced here; a
        // failed check shows a toast and keeps the dialog open for another try.
        btnPositive.setOnClickListener {
            if (compareLockPassword(
                    dialogBookLockBinding.inputLockPassword.text.toString(),
                    dialogBookLockBinding.inputLockPasswordConfirm.text.toString()
                )
            ) {
                saveLockPassword(bookDTO, dialogBookLockBinding.inputLockPassword.text.toString())
                dialog.dismiss()
                // Refreshes after saving so the row is redrawn in its locked state.
                refreshBookList(false)
                BookPlayer.showToast(
                    bookShelfActivity,
                    getString(R.string.dialog_complete_lock_password),
                    Toast.LENGTH_SHORT
                )
            }
        }

        // Done on the confirm field runs the same checks as the positive button.
        dialogBookLockBinding.inputLockPasswordConfirm.setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // 키보드의 완료 버튼은 확인 버튼과 같게 동작한다.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                        return true
                    }
                    return false
                }
            }
        )
    }

    /**
     * Asks for a book's lock password and, when it matches dto.lock_password, continues to the
     * step named by destination. The dialog reuses the lock layout with the confirm row hidden.
     * dto must be non-null for every destination, since the password check dereferences it; series
     * and serial are needed only for destinations 3 and 4.
     */
    fun openDialogBookUnLock(
        destination: Int,
        dto: DownloadDTO?,
        series: SeriesDTO?,
        serial: SerialSplitDTO?,
        title: String?
    ) {
        val dialogBookLockBinding = DialogBookLockBinding.inflate(layoutInflater)
        dialogBookLockBinding.rowLockPasswordConfirm.visibility = View.GONE
        // Done on the single field reaches the positive button through the listener set at the
        // end.
        dialogBookLockBinding.inputLockPassword.imeOptions = EditorInfo.IME_ACTION_DONE
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(bookShelfActivity)
        dialogBuilder.setIcon(R.drawable.ic_dialog_lock)
        if (destination == 1) {
            dialogBuilder.setTitle(getString(R.string.dialog_book_lock_cancel))
            dialogBuilder.setMessage(getString(R.string.dialog_require_lock_password_for_cancel))
        } else {
            dialogBuilder.setTitle(getString(R.string.dialog_lock_password_confirm))
            dialogBuilder.setMessage(getString(R.string.dialog_require_lock_password_for_next))
        }
        dialogBuilder.setView(dialogBookLockBinding.root)
        dialogBuilder.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialog, which -> }
        dialogBuilder.setNegativeButton(getString(R.string.cancel)) { dialog, which -> }

        val dialog = dialogBuilder.create()
        dialogBookLockBinding.inputLockPassword.requestFocus()
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()

        val btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // A wrong or empty entry shows a toast and leaves the dialog open; only a match dismisses
        // it.
        btnPositive.setOnClickListener {
            val password = dialogBookLockBinding.inputLockPassword.text.toString()
            if (availableLockPassword(dto, password)) {
                dialog.dismiss()
                // 다음 과정으로 이동 (1: 잠금 해제, 2: 책, 3: 시리즈, 4: 연재, 5: 책 정보)
                when (destination) {
                    1 -> {
                        // Saving an empty password clears the lock, because hasLockPassword treats
                        // empty as unlocked.
                        saveLockPassword(dto, "")
                        refreshBookList(false)
                        BookPlayer.showToast(
                            bookShelfActivity,
                            getString(
                                R.string.dialog_complete_lock_password_cancel
                            ),
                            Toast.LENGTH_SHORT
                        )
                    }
                    2 -> {
                        bookShelfActivity.onItemClick(dto!!)
                    }
                    3 -> {
                        // A series with more than one volume opens the deeper list first; the item
                        // click for the chosen series entry runs either way.
                        if (myLibraryManager.getSeriesCount(dto!!.id) > 1) bookShelfActivity.intoBookDepth(
                            dto
                        )
                        bookShelfActivity.onItemClick(dto, (series)!!)
                    }
                    4 -> {
                        // Serial episodes always go one level deeper before the episode opens.
                        bookShelfActivity.intoBookDepth(dto!!)
                        bookShelfActivity.onItemClick(dto, (serial)!!)
                    }
                    5 -> {
                        openDialogBookInfo(
                            title,
                            dto!!.author,
                            dto.publisher,
                            dto.isbn,
                            dto.fixed_price
                        )
                    }
                }
            }
        }

        dialogBookLockBinding.inputLockPassword.setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // 키보드의 완료 버튼은 확인 버튼과 같게 동작한다.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                        return true
                    }
                    return false
                }
            }
        )
    }

    /**
     * Checks the two entries in order, empty password, then empty confirmation, then mismatch,
     * showing a toast for the first failure and returning false; returns true only when both are
     * non-empty and equal.
     */
    private fun compareLockPassword(password: String, password_confirm: String): Boolean {
        return if (password.isEmpty()) {
            BookPlayer.showToast(
                bookShelfActivity,
                getString(R.string.dialog_require_lock_password),
                Toast.LENGTH_SHORT
            )
            false
        } else if (password_confirm.isEmpty()) {
            BookPlayer.showToast(
                bookShelfActivity,
                getString(R.string.dialog_require_lock_password_confirm),
                Toast.LENGTH_SHORT
            )
            false
        } else if (password != password_confirm) {
            BookPlayer.showToast(
                bookShelfActivity,
                getString(R.string.dialog_different_lock_password),
                Toast.LENGTH_SHORT
            )
            false
        } else {
            true
        }
    }

    /**
     * Plain string comparison with the stored lock_password; an empty entry is rejected before the
     * comparison, and a null bookDTO throws.
     */
    private fun availableLockPassword(bookDTO: DownloadDTO?, password: String): Boolean {
        return if (password.isEmpty()) {
            BookPlayer.showToast(
                bookShelfActivity,
                getString(R.string.dialog_require_lock_password),
                Toast.LENGTH_SHORT
            )
            false
        } else {
            if (password != bookDTO!!.lock_password) {
                BookPlayer.showToast(
                    bookShelfActivity,
                    getString(R.string.dialog_incorrect_lock_password),
                    Toast.LENGTH_SHORT
                )
                false
            } else {
                true
            }
        }
    }

    /**
     * Null and empty passwords both count as no lock.
     */
    fun hasLockPassword(dto: DownloadDTO): Boolean {
        return !dto.lock_password.isNullOrEmpty()
    }

    /**
     * Masks a locked row: lock thumbnail, title cut to three characters plus an ellipsis, and the
     * author and publisher text blanked.
     */
    fun lockBookInfo(thumbnail: ImageView, title: TextView?, authorPublisher: TextView?) {
        thumbnail.setImageDrawable(
            ContextCompat.getDrawable(
                bookShelfActivity,
                R.drawable.thumbnail_lock
            )
        )
        if (title != null) {
            title.text = ellipseEndText(title.text.toString())
        }
        authorPublisher?.text = ""
    }

    /**
     * Keeps the first three characters: "abcdef" becomes "abc...", while "abc" stays as it is.
     */
    fun ellipseEndText(text: String): String {
        return if (text.length > 3) text.substring(0, 3).toString() + "..." else text
    }

    /**
     * Writes the password to the DTO and the database, then refreshes the widget so its list
     * matches.
     */
    private fun saveLockPassword(bookDTO: DownloadDTO?, password: String) {
        bookDTO!!.lock_password = password
        myLibraryManager.updateLockPassword(bookDTO)

        WidgetProvider.refreshWidgetList(bookShelfActivity)
    }

    /**
     * Returns the text, or an empty string for null, so the info dialog does not show the word
     * null for a missing field.
     */
    private fun isNullWork(_bookinfo: String?): String? {
        var bookinfo: String? = ""
        if (_bookinfo != null) bookinfo = _bookinfo
        return bookinfo
    }

    /**
     * Shows title, author, publisher, ISBN and price as five labelled lines in a dialog with a
     * single confirm button.
     */
    private fun openDialogBookInfo(
        title: String?,
        author: String?,
        publisher: String?,
        isbn: String?,
        price: Int
    ) {
        val dialogMessage = (getString(R.string.dialog_book_title) + " : " + isNullWork(title) + "\n"
                + getString(R.string.dialog_book_author) + " : " + isNullWork(author) + "\n"
                + getString(R.string.dialog_book_publisher) + " : " + isNullWork(publisher) + "\n"
                + getString(R.string.dialog_book_isbn) + " : " + isNullWork(isbn) + "\n"
                + getString(R.string.dialog_book_price) + " : " + price)
        SafeAlertDialog(bookShelfActivity as AppCompatActivity)
            .setIcon(R.drawable.ic_dialog_info)
            .setTitle(getString(R.string.dialog_book_info))
            .setMessage(dialogMessage)
            .setPositiveButton(
                getString(com.radaee.viewlib.R.string.confirm)
            ) { dialog, which -> }
            .show()
    }

    /**
     * Deletes the given ids according to the browse states 0, 2, 4 and 6; edit states delete
     * nothing, though the list and widget still refresh. An emptied serial or series also removes
     * its parent book and skips the refresh, as in onClickedDeleteBtn.
     */
    private fun onLongClickDelete(list: ArrayList<Long>) {
        val listPageInfo = bookShelfActivity.listPageInfo
        var isRefreshed = true
        with(myLibraryManager) {
            when (listPageInfo.state) {
                0 -> {
                    deleteBookList(list)
                }
                2 -> {
                    deleteSerialList(listPageInfo.serialDTO!!.id, list)
                    if (getSerialCount(listPageInfo.serialDTO!!.id) == 0) {
                        deleteBook(listPageInfo.serialDTO!!.id)
                        bookShelfActivity.displayReset()
                        isRefreshed = false
                    }
                }
                4 -> {
                    deleteSeriesList(listPageInfo.serialDTO!!.id, list)
                    if (getSeriesCount(listPageInfo.serialDTO!!.id) == 0) {
                        deleteBook(listPageInfo.serialDTO!!.id)
                        bookShelfActivity.displayReset()
                        isRefreshed = false
                    }
                }
                6 -> {
                    deleteBookList(list)
                }
            }
        }
        if (isRefreshed) {
            refreshBookList(false)
        }

        WidgetProvider.refreshWidgetList(bookShelfActivity)
    }

    /**
     * Stores the query and restarts at page 0; the search list loads only when the state is 6 or
     * 7.
     */
    fun doSearch(query: String?) {
        val listPageInfo = bookShelfActivity.listPageInfo
        listPageInfo.query = query
        clear()
    }

    /**
     * Searches by title in ascending order. A null query loads nothing and leaves the list the
     * caller cleared. Unlike the other lists, no read-book filter is passed.
     */
    private fun refreshSearchList(isCalcCount: Boolean) {
        val listPageInfo = bookShelfActivity.listPageInfo

        if (listPageInfo.query != null) {
            sort = Sort.TITLE
            if (isCalcCount) {
                listPageInfo.total = myLibraryManager.getSearchCount(listPageInfo.query)
                calcPageVariables(listPageInfo, 0)
            }

            appendPending(
                myLibraryManager.getSearchList(
                    listPageInfo.query,
                    sort,
                    Asc.Asending,
                    listPageInfo.start,
                    ITEM_COUNT_PER_PAGE, mask, isSelectAll
                )
            )
        }
    }

    /**
     * In edit states 1 and 7, moves the checked rows to the shelf named in preferences; in every
     * state it then points bookshelfId at that shelf, or at 0 when the name is unknown. The list
     * itself is not reloaded here.
     */
    fun selectBookShelf() {
        val listPageInfo = bookShelfActivity.listPageInfo
        val bookshelfName = BookPlayer.getInstance().preference!!.bookshelfName
        if (listPageInfo.state == 1 || listPageInfo.state == 7) {
            val list = ArrayList<Long>()
            for (item in bookList) {
                if (item.isChecked()) {
                    list.add(item.getId())
                }
            }
            myLibraryManager.moveBookshelf(bookshelfName, list)
        }

        bookshelfId = myLibraryManager.getBookshelf(bookshelfName)?.id ?: 0
    }

    /**
     * True when at least one row is checked in an edit state; browse states return false.
     */
    fun isSelectedItem(): Boolean {
        val listPageInfo = bookShelfActivity.listPageInfo
        val checkedlist = ArrayList<Long>()
        if (listPageInfo.state == 1
            || listPageInfo.state == 7
            || listPageInfo.state == 3
            || listPageInfo.state == 5
        ) {
            for (i in bookList) {
                if (i.isChecked()) {
                    checkedlist.add(i.getId())
                }
            }
        }

        return checkedlist.size != 0
    }

    fun setSelectionPosition(position: Int) {
        // Requires a live view; after onDestroy the binding getter throws.
        binding.bookListView.scrollToPosition(position)
    }

    fun getDetailPageUrl(): String {
        return detailPageUrl
    }

    /**
     * Sets detailPageUrl from the serial's service_type. Type 2 links the serial page by book
     * number, types 8 and 9 link the book page by series number when one exists and by book number
     * otherwise, and type 11 clears it. Any other type keeps the previous value. Each address is
     * passed through appendMemberNum.
     */
    private fun detailPageMaker(listInfo: ListPageInfo) {
        val serialDTO = listInfo.serialDTO
        when (serialDTO!!.service_type) {
            2 -> {
                detailPageUrl = MelvetoURLUtil.appendMemberNum(
                    "https://www.ebookstore.example/mRoute.asp?site=stories&page_type=detail&login=N&serial_num="
                            + serialDTO.book_num
                )
            }
            11 -> {
                detailPageUrl = ""
            }
            8 -> {
                detailPageUrl =
                    if (!serialDTO.series_num.isNullOrEmpty()) MelvetoURLUtil.appendMemberNum("https://www.ebookstore.example/mRoute.asp?site=books&page_type=detail&login=N&series_num=" + serialDTO.series_num)
                    else MelvetoURLUtil.appendMemberNum("https://www.ebookstore.example/mRoute.asp?site=books&page_type=detail&login=N&book_num=" + serialDTO.book_num)
            }
            9 -> {
                detailPageUrl =
                    if (!serialDTO.series_num.isNullOrEmpty()) MelvetoURLUtil.appendMemberNum("https://www.ebookstore.example/mRoute.asp?site=books&page_type=detail&login=N&series_num=" + serialDTO.series_num)
                    else MelvetoURLUtil.appendMemberNum("https://www.ebookstore.example/mRoute.asp?site=books&page_type=detail&login=N&book_num=" + serialDTO.book_num)
            }
        }
    }

    /**
     * Picks the layout from the preference: 0 is a one-column list on phones and a two-column list
     * when the smallest screen width is at least 600dp, and 1 is the cover grid. Any other value
     * leaves the current layout in place. onConfigurationChanged calls this again so a rotation
     * recomputes it.
     */
    fun displayListOrGrid(isListOrGrid: Int) {
        // 0: 목록, 1: 썸네일
        when (isListOrGrid) {
            0 -> {
                if (resources.configuration.smallestScreenWidthDp >= 600) listingByDevice(
                    DEVICE_IS_TABLET
                ) else listingByDevice(DEVICE_IS_PHONE)
            }
            1 -> gridListingByDevice(DEVICE_IS_PHONE)
        }
    }

    /**
     * Installs a new layout manager and adapter over the shared bookList. The phone branch removes
     * any grid decoration and uses a plain linear list; the tablet branch uses a two-column grid
     * with zero spacing, so its decoration adds no offsets.
     */
    private fun listingByDevice(device: Int) {
        if (device == DEVICE_IS_PHONE) {
            if (bookItemDecoration != null) binding.bookListView.removeItemDecoration(
                bookItemDecoration!!
            )
            bookListLayoutManager = LinearLayoutManager(context)
            bookListAdapter = BookListAdapter(bookList, this, bookShelfActivity)
            binding.bookListView.itemAnimator = DefaultItemAnimator()
            binding.bookListView.layoutManager = bookListLayoutManager
            binding.bookListView.adapter = bookListAdapter
            binding.bookListView.invalidate()
        } else if (device == DEVICE_IS_TABLET) {
            if (bookItemDecoration != null) binding.bookListView.removeItemDecoration(
                bookItemDecoration!!
            )
            val spanCount = 2
            bookListLayoutManager = GridLayoutManager(context, spanCount)
            bookListAdapter = BookListForTabletAdapter(bookList, this, bookShelfActivity)
            binding.bookListView.itemAnimator = DefaultItemAnimator()
            binding.bookListView.setHasFixedSize(true)
            binding.bookListView.layoutManager = bookListLayoutManager
            binding.bookListView.adapter = bookListAdapter
            val gridSpacing = 0
            bookItemDecoration = BookItemDecoration(spanCount, gridSpacing)
            binding.bookListView.addItemDecoration(bookItemDecoration!!)
            binding.bookListView.invalidate()
        }
    }

    /**
     * Fits as many cover columns as the width allows. With a 1080-pixel width and density 3,
     * spacing is 36 and a 100dp cover is 300 pixels, so spanCount = (1080 - 36) / (300 + 36) = 3
     * after integer division. When BookPlayer.isTablet() is true, a 130dp cover goes through the
     * same formula. Only the phone device code is handled.
     */
    private fun gridListingByDevice(device: Int) {
        if (device == DEVICE_IS_PHONE) {
            val displayMetrics = resources.displayMetrics
            val deviceWidth = displayMetrics.widthPixels
            val gridSpacing = (12 * displayMetrics.density).toInt()
            val bookCoverWidth = if (BookPlayer.isTablet()) 130 else 100
            val gridItemSize = (bookCoverWidth * displayMetrics.density).toInt()
            val spanCount = (deviceWidth - gridSpacing) / (gridItemSize + gridSpacing)
            if (bookItemDecoration != null) binding.bookListView.removeItemDecoration(
                bookItemDecoration!!
            )
            bookListLayoutManager = GridLayoutManager(context, spanCount)
            bookListAdapter = BookGridAdapter(bookList, this, bookShelfActivity)
            binding.bookListView.itemAnimator = DefaultItemAnimator()
            binding.bookListView.setHasFixedSize(true)
            binding.bookListView.layoutManager = bookListLayoutManager
            binding.bookListView.adapter = bookListAdapter
            bookItemDecoration = BookItemDecoration(spanCount, gridSpacing)
            binding.bookListView.addItemDecoration(bookItemDecoration!!)
            binding.bookListView.invalidate()
        }
    }

    /**
     * Spreads grid spacing so all columns keep the same width and equal gaps. Column c gets left =
     * spacing - c*spacing/spanCount and right = (c+1)*spacing/spanCount. With 3 columns and
     * spacing 36, columns 0, 1 and 2 get left/right of 36/12, 24/24 and 12/36, so each inner gap
     * is 12 + 24 = 36 and both outer edges are 36.
     */
    inner class BookItemDecoration : RecyclerView.ItemDecoration {

        private var spanCount = 0
        private var spacing = 0

        constructor(spanCount: Int, spacing: Int) {
            this.spanCount = spanCount
            this.spacing = spacing
        }

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)

            //1. GridLayoutManager 인 경우에만 적용
            val layoutManager = parent.layoutManager
            // Linear layouts get no offsets, so a leftover decoration does not change the phone
            // list.
            if (layoutManager is GridLayoutManager) {
                val position = parent.getChildAdapterPosition(view)
                val column = position % spanCount
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                // Only the first row gets top spacing; every row gets bottom spacing, so the gap
                // between rows equals spacing.
                if (position < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            }
        }
    }

    /**
     * Returns the live list the adapters use, not a copy.
     */
    fun getBookList(): ArrayList<ListItem> {
        return bookList
    }

    /**
     * Adds checked to the running count and sends the new total to the activity.
     */
    fun getSelectCount(checked: Int) {
        if (editSelectCount >= 0) editSelectCount += checked
        bookShelfActivity.editCountReset(editSelectCount)
    }

    fun resetSelectCount() {
        // Sets the count to 0 and tells the activity.
        editSelectCount = 0
        bookShelfActivity.editCountReset(editSelectCount)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the layout because the smallest width and pixel width can change with the new
        // configuration; the new adapters wrap the same bookList.
        displayListOrGrid(pref.isListOrThumnail)
    }


    fun setSwipeDirection(swipeDirection: Int) {
        // Only 1 and 2 have an effect, and only on the next refreshBookList.
        this.swipeDirection = swipeDirection
    }

    /**
     * 반납하기
     */
    fun openDialogBookReturn(listItem: ListItem) {
        // Only DownloadDTO rows can be returned; the cast throws for any other list item. On
        // confirm, an offline device gets a toast and nothing else. Online, the return request
        // starts in the background when a lend record with a return path exists, and the book is
        // then deleted locally without waiting for that request.
        val downloadDTO = listItem as DownloadDTO

        val strBookDelete: String = getString(R.string.dialog_request_return_lend_book)

        SafeAlertDialog(bookShelfActivity as AppCompatActivity)
            .setTitle(getString(R.string.dialog_return_lend_book))
            .setMessage("<" + downloadDTO.title + "> " + strBookDelete)
            .setPositiveButton(
                getString(com.radaee.viewlib.R.string.confirm)
            ) { dialog, which ->
                val connectedNetwork = BookPlayer.getInstance().isConnectedNetwork
                if(!connectedNetwork){
                    BookPlayer.showToast(bookShelfActivity, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT)
                    return@setPositiveButton
                }
                
                // 대출반납 처리 URL을 뽑아서 요청한다.
                val returnPath = myLibraryManager.findLend(downloadDTO.id)?.return_path
                if (!returnPath.isNullOrEmpty()) {
                    sendReturnBookInfo(returnPath)
                }
                
                val list = ArrayList<Long>()
                list.add(downloadDTO.id)

                // Local deletion goes through the same path as a long-press delete, so the book is
                // only removed while the list is in a browse state.
                onLongClickDelete(list)
            }
            .setNegativeButton(
                getString(R.string.cancel)
            ) { dialog, which -> }
            .show()
    }

    //서버에 대출 반납 가능 처리
    private fun sendReturnBookInfo(returnPath: String) {
        // Wraps one request; the full address is built by AppEnvironment.serverUrl from the return
        // path.
        class ReturnBookInfoService(private val returnPath: String) {
            fun sendInfo() {
                // 네트워크 요청은 별도 스레드에서 보낸다.
                Thread {
                    var connection: HttpURLConnection? = null
                    try {
                        connection = URL(AppEnvironment.serverUrl(returnPath)).openConnection() as HttpURLConnection
                        // Reading responseCode makes the connection send the request and wait for
                        // the reply; the value itself is not used. Any exception is only printed,
                        // so a failed return is not reported to the user.
                        connection.responseCode
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Disconnect runs whether or not the request succeeded.
                        connection?.disconnect()
                    }
                }.start()
            }
        }

        val returnBookService = ReturnBookInfoService(returnPath)
        returnBookService.sendInfo()
    }

    companion object {
        /**
         * Also serves as the query limit, so changing it changes both the rows fetched per page
         * and the page count that calcPageVariables derives from the total.
         */
        const val ITEM_COUNT_PER_PAGE = 100 // 책장 목록 한 페이지의 항목 수
    }
}
