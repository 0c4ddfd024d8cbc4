/*
 * Binds a shelf list of ListItem entries (DownloadDTO, SerialSplitDTO, SeriesDTO and PendingDTO
 * placeholders) to book-list rows in a RecyclerView, and adds one empty cell when the list size is
 * odd. bindItem resets each reused row, branches on the item's type and calls the private draw
 * helpers, which pick icons, texts and progress from service_type and from the activity's
 * listPageInfo.state. Taps go through onListItemClick, which opens a book through
 * BookShelfActivity, asks BookListFragment to unlock or change page, or toggles isChecked in the
 * selection states and redraws every row. Long presses build a menu dialog and hand the chosen
 * entry to BookListFragment.openDialogBookLongClick. Cover images are loaded with Glide from local
 * files.
 */
package com.melveto.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.BookListRowBinding
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.mylibrary.dto.PendingDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.ui.control.ListItem
import com.melveto.widget.SafeAlertDialog
import com.bumptech.glide.Glide

import java.io.File

/**
 * The list is used as given, not copied, so changes made to it elsewhere appear only after a
 * notify call on this adapter. bookListFragment handles lock checks, paging, selection counts and
 * dialogs. bookShelfActivity supplies listPageInfo and opens books.
 */
class BookListForTabletAdapter(
    private val bookList: ArrayList<ListItem>,
    val bookListFragment: BookListFragment,
    val bookShelfActivity: BookShelfActivity
) : RecyclerView.Adapter<BookListForTabletAdapter.BookListForTabletViewHolder>() {
    /**
     * This value and myLibraryManager below are forced non-null when the adapter is built. The
     * adapter must therefore be created only after BookPlayer.instance holds both, or construction
     * throws.
     */
    private val pref: Preference = BookPlayer.instance.preference!!
    /**
     * Holds the last DownloadDTO tapped while listPageInfo.state is 0 or 6. Only onListItemClick
     * writes and reads it.
     */
    private var downloadDTO: DownloadDTO? = null
    val myLibraryManager = BookPlayer.instance.myLibraryManager!!

    /**
     * One holder wraps one inflated row binding. The same binding is reused for different
     * positions, so bindItem must set every view whose state differs between item kinds.
     */
    inner class BookListForTabletViewHolder(val itemBinding: BookListRowBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        @Suppress("DEPRECATION")
        fun bindItem(position: Int) {
            val bookListRow = itemBinding
            // Empty view일 경우
            var count = 0
            // Odd list sizes get one extra trailing cell. For size 5, 5 % 2 is 1, so getItemCount
            // reports 6 and position 5 is the empty cell. Size 4 gives 0 and no extra cell. Size 1
            // takes the second branch and also gets one. This rule must stay identical to the one
            // in getItemCount.
            if (bookList.size >= 2) {
                count = bookList.size % 2
            } else if (bookList.size == 1) {
                count = 1
            }
            if (count == 1) {
                // position equals bookList.size only for the padded cell, which has no item. The
                // method must return here, before bookList[position] would index past the end.
                if (position == bookList.size) {
                    // bookListEmpty is a nullable binding field, so the safe call does nothing
                    // when it is null.
                    bookListRow.bookListEmpty?.visibility = View.VISIBLE
                    // 리스트 레이아웃 안보이게
                    bookListRow.bookListLayout.visibility = View.GONE
                    bookListRow.bookListLayoutPendding.visibility = View.GONE
                    bookListRow.rowText4.visibility = View.INVISIBLE
                    // Removes listeners left by an earlier binding of this holder, so the empty
                    // cell ignores taps and long presses.
                    bookListRow.root.setOnClickListener(null)
                    bookListRow.root.setOnLongClickListener(null)
                    return
                }
            }

            // 리스트 레이아웃 보이게
            bookListRow.bookListLayout.visibility = View.VISIBLE
            // Undoes what an earlier binding (an empty cell or a pending row) may have left on
            // this reused row before the item is drawn.
            bookListRow.bookListLayoutPendding.visibility = View.GONE
            bookListRow.bookListEmpty?.visibility = View.GONE
            bookListRow.rowText4.visibility = View.INVISIBLE
            val item = bookList[position]
            // 리스트 클릭 시 콜백
            bookListRow.root.setOnClickListener { onListItemClick(item) }
            // Explicit handle on the outer adapter. Inside the long-click listener below, a local
            // SimpleAdapter also named adapter shadows it. The draw calls after the listener go
            // through this reference.
            val adapter: BookListForTabletAdapter = this@BookListForTabletAdapter
            // 리스트 롱 클릭
            bookListRow.root.setOnLongClickListener(object : View.OnLongClickListener {
                // These keys are shared by each row map and the SimpleAdapter from-array, so a
                // map's icon and text land in the matching dialog views.
                val ADAPTER_ICON = "icon"
                val ADAPTER_TEXT = "text"
                // Both ids are fields of a listener object created anew on every bind. A press on
                // a book row overwrites both, and for other item types they stay 0.
                var iconArray = 0
                var textArray = 0
                override fun onLongClick(v: View): Boolean {
                    val listPageInfo = bookShelfActivity.listPageInfo
                    // States 1, 3, 5 and 7 are the same states in which drawCheckedImage shows
                    // check boxes and taps toggle selection. In them the press is consumed and no
                    // dialog opens.
                    if (listPageInfo.state == 1 || listPageInfo.state == 3 || listPageInfo.state == 5 || listPageInfo.state == 7) { // EDIT 중에는 다이얼로그 안나타남
                        return true
                    }
                    val dialog = SafeAlertDialog(bookShelfActivity)
                    val list = ArrayList<HashMap<String, Any>>()
                    // Passed to openDialogBookLongClick with the chosen label. A DownloadDTO gets
                    // 1 by default, 5 for service type 2, 4 for a single-volume series, and 6 for
                    // other type 8 entries and for types 9 and 11. A SerialSplitDTO gets 2 and a
                    // SeriesDTO gets 3.
                    var dialogType = 0

                    var dialogTitle: String? = null
                    var dialogBookNum: String? = null
                    var downloadDto: DownloadDTO? = null
                    var serialSplitDto: SerialSplitDTO? = null
                    var seriesDto: SeriesDTO? = null
                    if (item is DownloadDTO) {
                        downloadDto = item
                        dialogTitle = downloadDto.title
                        dialogBookNum = downloadDto.book_num
                        dialogType = 1
                        // Service types other than 2, 8, 9 and 11 keep dialogType 1.
                        when (downloadDto.service_type) {
                            2 -> {
                                dialogType = 5
                            }

                            8 -> {
                                // A type 8 download with exactly one volume is treated as its
                                // series, so the menu title and book number come from the series
                                // record. findSeries must return a series here, or the !! throws.
                                if (hasSeriesOne(downloadDto)) {
                                    seriesDto = myLibraryManager.findSeries(
                                        downloadDto.id,
                                        null,
                                        0,
                                        0
                                    )!!
                                    // A non-empty split_name takes priority over the series title,
                                    // the same rule drawSeriesInfo applies to the row text.
                                    dialogTitle =
                                        if (seriesDto.split_name != null && seriesDto.split_name!!.isNotEmpty()) {
                                            seriesDto.split_name
                                        } else {
                                            seriesDto.title
                                        }
                                    dialogBookNum = seriesDto.book_num
                                    dialogType = 4
                                } else {
                                    dialogType = 6
                                }
                            }

                            9 -> {
                                dialogType = 6
                            }

                            11 -> {
                                dialogType = 6
                            }
                        }
                        // Menu set 2 is used for dialog types 5 and 6 and for service type 3;
                        // every other download gets set 1. Each set has a lock variant chosen when
                        // the book has a lock password. For example, a locked type 9 book gets the
                        // _2_lock arrays.
                        if (dialogType == 5 || dialogType == 6 || downloadDto.service_type == 3) {
                            if (bookListFragment.hasLockPassword(downloadDto)) {
                                iconArray = R.array.array_dialog_bookshelf_icon_2_lock
                                textArray = R.array.array_dialog_bookshelf_text_2_lock
                            } else {
                                iconArray = R.array.array_dialog_bookshelf_icon_2
                                textArray = R.array.array_dialog_bookshelf_text_2
                            }
                        } else {
                            if (bookListFragment.hasLockPassword(downloadDto)) {
                                iconArray = R.array.array_dialog_bookshelf_icon_1_lock
                                textArray = R.array.array_dialog_bookshelf_text_1_lock
                            } else {
                                iconArray = R.array.array_dialog_bookshelf_icon_1
                                textArray = R.array.array_dialog_bookshelf_text_1
                            }
                        }
                    } else if (item is SerialSplitDTO) {
                        serialSplitDto = item
                        dialogTitle = serialSplitDto.name
                        // A split row has no book number of its own here, so the parent serial in
                        // listPageInfo supplies it. That serialDTO must be set whenever split rows
                        // are listed.
                        val serialDTO = bookShelfActivity.listPageInfo.serialDTO
                        dialogBookNum = serialDTO!!.book_num
                        dialogType = 2
                        iconArray = R.array.array_dialog_bookshelf_icon_3
                        textArray = R.array.array_dialog_bookshelf_text_3
                    } else if (item is SeriesDTO) {
                        seriesDto = item
                        dialogTitle = if (seriesDto.split_name != null && seriesDto.split_name!!.isNotEmpty()) {
                            seriesDto.split_name
                        } else {
                            seriesDto.title
                        }
                        dialogBookNum = seriesDto.book_num
                        dialogType = 3
                        // Series of service type 3 get menu set 4. All other series share set 3
                        // with serial splits.
                        if (seriesDto.service_type == 3) {
                            iconArray = R.array.array_dialog_bookshelf_icon_4
                            textArray = R.array.array_dialog_bookshelf_text_4
                        } else {
                            iconArray = R.array.array_dialog_bookshelf_icon_3
                            textArray = R.array.array_dialog_bookshelf_text_3
                        }
                    }
                    // PendingDTO and any other item type leave iconArray at 0. The press is then
                    // consumed without showing a dialog.
                    if (iconArray == 0) {
                        return true
                    }
                    // Icons and texts are paired by index, so entry i of the icon array goes with
                    // entry i of the string array. The text array's length sets the number of menu
                    // rows, so the two resources must list their entries in the same order.
                    val typedArray = bookShelfActivity.resources.obtainTypedArray(iconArray)
                    val stringArray = bookShelfActivity.resources.getStringArray(textArray)
                    val length = stringArray.size
                    for (i in 0 until length) {
                        val map = HashMap<String, Any>()
                        map[ADAPTER_ICON] = typedArray.getResourceId(i, -1)
                        map[ADAPTER_TEXT] = stringArray[i]
                        list.add(map)
                    }
                    // A TypedArray must be recycled after use. It is released here, once every
                    // resource id has been copied into the maps.
                    typedArray.recycle()
                    // Each map's icon key feeds dialog_bookshelf_icon and its text key feeds
                    // dialog_bookshelf_text in adpter_row_dialog_bookshelf.
                    val adapter = SimpleAdapter(
                        bookShelfActivity,
                        list,
                        R.layout.adpter_row_dialog_bookshelf,
                        arrayOf(ADAPTER_ICON, ADAPTER_TEXT),
                        intArrayOf(R.id.dialog_bookshelf_icon, R.id.dialog_bookshelf_text)
                    )
                    // These copies are captured by the click callback before dialogTitle may be
                    // replaced below. A locked book therefore still passes its real title or
                    // series name to openDialogBookLongClick, while the dialog header shows the
                    // row text.
                    val finalDialogType = dialogType
                    val finalDialogTitle = dialogTitle
                    val finalDialogBookNum = dialogBookNum
                    val finalDownLoadDTO = downloadDto
                    val finalSerialSplitDTO = serialSplitDto
                    val finalDialogSeriesDto = seriesDto
                    // which is the index of the tapped menu row, so stringArray[which] is the
                    // chosen label the fragment receives.
                    dialog.setAdapter(
                        adapter
                    ) { _, which ->
                        bookListFragment.openDialogBookLongClick(
                            stringArray[which],
                            finalDialogType,
                            finalDialogTitle, finalDialogBookNum, finalDownLoadDTO, finalSerialSplitDTO, finalDialogSeriesDto
                        )
                    }
                    if (downloadDto != null) {
                        if (bookListFragment.hasLockPassword(downloadDto)) {
                            // For a locked book, the header uses whatever rowText is currently
                            // showing. lockBookInfo set that text during bind, so it replaces the
                            // book's title here.
                            dialogTitle = bookListRow.rowText.text.toString()
                        }
                    }
                    dialog.setTitle(dialogTitle)
                    dialog.create()
                    dialog.show()
                    return true
                }
            })
            // Both views are hidden up front because only some branches below turn them on.
            // Without this, a recycled row could keep an i-book label or a return button from
            // another item.
            bookListRow.listIBookIcon.visibility = View.GONE
            bookListRow.returnLendBook.visibility = View.GONE
            if (item is DownloadDTO) {
                val dto = item
                // A single-volume series download is drawn from its series record, including
                // progress, lock handling and cover. findSeries can return null, but
                // drawAdapterSeries requires a non-null series.
                if (hasSeriesOne(dto)) {
                    // 시리즈 1권만 있는 시리즈
                    val seriesDTO = myLibraryManager.findSeries(
                        dto.id, null, 0, 0
                    )
                    adapter.drawAdapterSeries(bookListRow, seriesDTO, dto)
                    adapter.drawCheckedImage(bookListRow.listCheckIcon, dto)
                    if (pref.isReadBookYn && dto.isLastRead) {
                        bookListRow.readBookImg.visibility = View.VISIBLE
                    } else {
                        bookListRow.readBookImg.visibility = View.INVISIBLE
                    }
                } else {
                    // rowText2 also starts with the title. A service-type helper below replaces it
                    // with author and publisher; service types with no branch below keep the title
                    // there.
                    bookListRow.rowText.text = dto.title
                    bookListRow.rowText2.text = dto.title
                    adapter.drawCheckedImage(bookListRow.listCheckIcon, dto)
                    // rowText3 is passed as the expire text. For service types 2, 8 and 9,
                    // drawDownloadImage makes it visible, but drawReadingProgressInfo later sets
                    // it INVISIBLE for those types, so the later call decides.
                    adapter.drawDownloadImage(
                        bookListRow.listImgDownIcon,
                        bookListRow.downBackColor,
                        bookListRow.rowText3,
                        dto
                    )
                    // The ribbon and file-type labels drawn here are hidden again below for
                    // service types 2, 8 and 9.
                    adapter.drawRibbonImage(bookListRow.listImgRibbonIcon, dto)
                    adapter.drawDownloadIconImage(bookListRow.listFileTypeIcon, dto)
                    adapter.drawDownloadIBookImage(bookListRow.listIBookIcon, dto)
                    when (dto.service_type) {
                        1, 4, 5 -> {
                            adapter.drawNormalBookInfo(
                                bookListRow.rowText,
                                bookListRow.rowText2,
                                dto
                            )
                        }

                        2 -> {
                            bookListRow.listImgRibbonIcon.visibility = View.GONE
                            bookListRow.listFileTypeIcon.visibility = View.GONE
                            adapter.drawSerialBookInfo(
                                bookListRow.rowText,
                                bookListRow.rowText2,
                                dto
                            )
                        }

                        8, 9 -> {
                            bookListRow.listImgRibbonIcon.visibility = View.GONE
                            bookListRow.listFileTypeIcon.visibility = View.GONE
                            adapter.drawSeriesBookInfo(
                                bookListRow.rowText,
                                bookListRow.rowText2,
                                dto
                            )
                        }

                        // Service types 3 and 11 are the only DownloadDTO rows that show the
                        // return button. drawB2BBookInfo may also reveal the library name in
                        // rowText4, which was set INVISIBLE earlier in bind.
                        3, 11 -> {
                            bookListRow.returnLendBook.visibility = View.VISIBLE
                            adapter.drawB2BBookInfo(
                                bookListRow.rowText,
                                bookListRow.rowText2,
                                bookListRow.rowText4,
                                dto
                            )
                        }

                        6, 7, 10 -> {
                            adapter.drawRentalFreeTicketBookInfo(
                                bookListRow.rowText,
                                bookListRow.rowText2,
                                dto
                            )
                        }
                    }
                    // Runs after the text helpers, so its visibility choices for rowText3 and the
                    // serial count layout are the final ones.
                    adapter.drawReadingProgressInfo(
                        bookListRow.progressBar,
                        bookListRow.downProgressText,
                        bookListRow.rowText3,
                        bookListRow.serialNextLayout,
                        bookListRow.serialCountText,
                        dto
                    )
                    if (pref.isReadBookYn && dto.isLastRead) {
                        bookListRow.readBookImg.visibility = View.VISIBLE
                    } else {
                        bookListRow.readBookImg.visibility = View.INVISIBLE
                    }

                    // 북락이 걸려잇으면 책정보가 나오면 안됨
                    if (bookListFragment.hasLockPassword(dto)) {
                        // Lock handling comes last, so lockBookInfo overwrites the cover and title
                        // texts that were just drawn, and no cover is loaded for a locked book.
                        bookListFragment.lockBookInfo(
                            bookListRow.listImg,
                            bookListRow.rowText,
                            bookListRow.rowText2
                        )
                    } else if (BookPlayer.isIBook(dto)) {
                        // The i-book cover file is located from the record's expire_code and
                        // file_code rather than from its book number.
                        adapter.loadBookImgI(
                            dto.expire_code,
                            dto.file_code,
                            bookListRow.listImg,
                            bookListRow
                        )
                    } else {
                        adapter.loadBookImg(dto.book_num, bookListRow.listImg, bookListRow)
                    }
                }
            } else if (item is SerialSplitDTO) {
                val dto = item
                adapter.drawCheckedImage(bookListRow.listCheckIcon, dto)
                val serialDTO = bookShelfActivity.listPageInfo.serialDTO
                // Split rows show the parent serial's cover, so every split of one serial shows
                // the same image.
                adapter.loadBookImg(serialDTO!!.book_num, bookListRow.listImg, bookListRow)
                adapter.drawDownloadImage(
                    bookListRow.listImgDownIcon,
                    bookListRow.downBackColor,
                    dto
                )
                adapter.drawRibbonImage(bookListRow.listImgRibbonIcon, dto)
                adapter.drawSerialIconImage(bookListRow.listFileTypeIcon, dto)
                adapter.drawSerialSplitInfo(bookListRow.rowText, bookListRow.rowText2, dto)
                // This overload takes no count text. The serial count layout is only hidden here.
                adapter.drawReadingProgressInfo(
                    bookListRow.progressBar,
                    bookListRow.downProgressText,
                    bookListRow.rowText3,
                    bookListRow.serialNextLayout,
                    dto
                )
                // isLastRead is nullable on this type and forced non-null. It is evaluated only
                // when pref.isReadBookYn is true, because && short-circuits.
                if (pref.isReadBookYn && dto.isLastRead!!) {
                    bookListRow.readBookImg.visibility = View.VISIBLE
                } else {
                    bookListRow.readBookImg.visibility = View.INVISIBLE
                }
            } else if (item is SeriesDTO) {
                val dto = item
                // Passing null for the download skips the lock check in drawAdapterSeries.
                adapter.drawAdapterSeries(bookListRow, dto, null)
                adapter.drawCheckedImage(bookListRow.listCheckIcon, dto)
                if (pref.isReadBookYn && dto.isLastRead!!) {
                    bookListRow.readBookImg.visibility = View.VISIBLE
                } else {
                    bookListRow.readBookImg.visibility = View.INVISIBLE
                }
            } else if (item is PendingDTO) {
                // A pending row hides the book layout and shows only a page label with the
                // list_pending string.
                val listPageInfo = bookShelfActivity.listPageInfo
                bookListRow.bookListLayout.visibility = View.GONE
                // Position 0 shows pageNum, and any other position shows pageNum + 2. For example,
                // pageNum 3 labels the top placeholder 3 and the other one 5.
                if (position == 0) {
                    bookListRow.bookListLayoutPenddingText.text =
                        listPageInfo.pageNum.toString() + "페이지 " + bookShelfActivity.getString(
                            R.string.list_pending
                        )
                } else {
                    bookListRow.bookListLayoutPenddingText.text =
                        (listPageInfo.pageNum + 2).toString() + "페이지 " + bookShelfActivity.getString(
                            R.string.list_pending
                        )
                }
                bookListRow.bookListLayoutPendding.visibility = View.VISIBLE
            }
            val returnLendBook = bookListRow.returnLendBook
            // Set on every bound row, pending rows included, but the button is visible only for
            // service types 3 and 11. Taps are ignored in states 1 and 7.
            returnLendBook.setOnClickListener {
                val listPageInfo = bookShelfActivity.listPageInfo
                if (listPageInfo.state != 1 && listPageInfo.state != 7) {
                    bookListFragment.openDialogBookReturn(item)
                }
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookListForTabletViewHolder {
        val binding = BookListRowBinding.inflate(
            LayoutInflater.from(
                parent.context
            ), parent, false
        )

        return BookListForTabletViewHolder(binding)
    }

    /**
     * All binding work, including the padded empty cell, happens in bindItem.
     */
    override fun onBindViewHolder(itemViewHolder: BookListForTabletViewHolder, position: Int) {
        itemViewHolder.bindItem(position)
    }

    /**
     * Must apply the same odd-size rule as bindItem. For example, 3 items report 4 positions, 2
     * report 2, and 0 report 0.
     */
    override fun getItemCount(): Int {
        var count = 0
        if (bookList.size >= 2) {
            count = bookList.size % 2
        } else if (bookList.size == 1) {
            count = 1
        }
        if (count == 1) {
            return bookList.size + 1
        }
        return bookList.size
    }

    /**
     * True only for service type 8 with totalSerialCount exactly 1. Such downloads are drawn,
     * opened and long-pressed as their series. A null argument throws at the !!.
     */
    fun hasSeriesOne(downloadDTO: DownloadDTO?): Boolean {
        return (downloadDTO!!.service_type == 8 && downloadDTO.totalSerialCount == 1)
    }

    /**
     * Draws a series-based row in a fixed order: status icons, texts, progress, then lock or
     * cover. dto is the download that stands for the series, or null for a SeriesDTO row, and the
     * lock check is made only on it. seriesDTO must not be null, because the first helper already
     * forces it.
     */
    private fun drawAdapterSeries(itemBinding: BookListRowBinding, seriesDTO: SeriesDTO?, dto: DownloadDTO?) {
        drawDownloadImage(itemBinding.listImgDownIcon, itemBinding.downBackColor, seriesDTO)
        drawRibbonImage(itemBinding.listImgRibbonIcon, seriesDTO)
        drawSeriesIconImage(itemBinding.listFileTypeIcon, seriesDTO)
        drawSeriesIBookImage(itemBinding.listIBookIcon, seriesDTO)
        // Only these service types fill and show the two title texts. For any other type, such as
        // 8 or 9, both TextViews keep whatever the row already had.
        when (seriesDTO!!.service_type) {
            1, 10, 3, 4, 5, 6, 7 -> {
                drawSeriesInfo(itemBinding.rowText, itemBinding.rowText2, seriesDTO)
                itemBinding.rowText.visibility = View.VISIBLE
                itemBinding.rowText2.visibility = View.VISIBLE
            }
        }
        // 이미지팩(C)이 아닌 경우 읽기 진행 정보 표시
        if ("C" != seriesDTO.file_type) {
            drawReadingProgressInfo(
                itemBinding.progressBar,
                itemBinding.downProgressText,
                itemBinding.rowText3,
                itemBinding.serialNextLayout,
                seriesDTO
            )
        } else {
            itemBinding.progressBar.visibility = View.GONE
            itemBinding.serialNextLayout.visibility = View.GONE
            itemBinding.downProgressText.visibility = View.INVISIBLE
            itemBinding.rowText3.visibility = View.INVISIBLE
        }

        // 북락이 걸려잇으면 책정보가 나오면 안됨
        if (dto != null) {
            // A locked download returns before the cover load. The cover and texts are left as
            // lockBookInfo set them, while the icons and progress drawn above remain.
            if (bookListFragment.hasLockPassword(dto)) {
                bookListFragment.lockBookInfo(itemBinding.listImg, itemBinding.rowText, itemBinding.rowText2)
                return
            }
        }
        if (BookPlayer.isIBook(seriesDTO)) {
            loadBookImgI(seriesDTO.expire_code, seriesDTO.file_code, itemBinding.listImg, itemBinding)
        } else {
            loadBookImg(seriesDTO.book_num, itemBinding.listImg, itemBinding)
        }
    }

    /**
     * The cover path is defaultBookImgPath + "/" + book_num + ".jpg". For example, book_num "123"
     * gives ".../123.jpg". If the file is missing, any earlier image on the ImageView is cleared.
     */
    private fun loadBookImg(book_num: String?, imageView: ImageView, itemBinding: BookListRowBinding) {
        val coverImagePath: String =
            BookPlayer.instance.appEnvironment!!.defaultBookImgPath + "/" + book_num + ".jpg"
        val imgFile = File(coverImagePath)
        if (imgFile.exists() == false) {
            // Rows are reused, so without the clear a missing file would leave another book's
            // cover in place.
            Glide.with(itemBinding.root.context).clear(imageView)
            return
        }
        Glide.with(itemBinding.root.context).load(imgFile).into(imageView)
    }

    /**
     * Both codes must be non-null. A missing cover file clears any earlier image on the ImageView.
     */
    private fun loadBookImgI(expire_code: String?, file_code: String?, imageView: ImageView, itemBinding: BookListRowBinding) {
        // Unlike loadBookImg, the file comes from BookPlayer.getCoverImageFileI rather than a path
        // built here.
        val imgFile = BookPlayer.getCoverImageFileI(expire_code!!, file_code!!)
        if (imgFile.exists() == false) {
            Glide.with(itemBinding.root.context).clear(imageView)
            return
        }
        Glide.with(itemBinding.root.context).load(imgFile).into(imageView)
    }

    /** 만료기간 포멧 변경 */
    private fun expireTimeFormatter(expire_time: String?): String? {
        // Shadows the parameter so the result can be reassigned. Null and empty input come back
        // unchanged, and strings of 16 characters or fewer are returned as they are. Longer
        // strings are parsed with BookPlayer.dateFormat and rewritten with
        // BookPlayer.newDateFormat. If parsing fails, the result is an empty string, which
        // setExpireText still joins with the expire label.
        var expire_time = expire_time
        if (expire_time == null || expire_time.length == 0) {
            return expire_time
        }
        // 16보다 크면 포멧을 변경해서 반환
        if (expire_time.length > 16) {
            val dateFormat = BookPlayer.dateFormat
            val newDateFormat = BookPlayer.newDateFormat
            try {
                val date = dateFormat.parse(expire_time)
                expire_time = newDateFormat.format(date)
            } catch (e: Exception) { // 시간 포멧 오류 시 시간을 지워버린다..
                expire_time = ""
            }
        }
        return expire_time
    }

    /**
     * 리스트 아이템 클릭 시<br></br>
     * bookshelf 각 상태별로 콜백함수를 던진다.
     */
    private fun onListItemClick(listItem: ListItem) {
        // pending 클릭 시 콜백
        if (listItem is PendingDTO) {
            // Pending placeholders respond only outside states 1, 3 and 5, so state 7 still allows
            // paging.
            val listPageInfo = bookShelfActivity.listPageInfo
            if (listPageInfo.state != 1 && listPageInfo.state != 3 && listPageInfo.state != 5) {
                // Id Int.MAX_VALUE calls loadPage(1) and id -1 calls loadPage(-1). Both then move
                // the selection to position 1. Any other pending id does nothing.
                if (((listItem as PendingDTO).id) == Int.MAX_VALUE.toLong()) { // 위로 갔을 경우
                    bookListFragment.loadPage(1)
                    bookListFragment.setSelectionPosition(1)
                } else if ((listItem.id) == -1L) { // 아래로 갔을 경우
                    bookListFragment.loadPage(-1)
                    bookListFragment.setSelectionPosition(1)
                }
            }
        } else { // pendding이 아니면 클릭 시 콜백
            // States 0 and 6 open DownloadDTO rows, and states 2 and 4 open splits and series of
            // the serial held in listPageInfo. States 1 and 7 toggle DownloadDTO rows, 3 toggles
            // SerialSplitDTO rows and 5 toggles SeriesDTO rows. An item whose type does not match
            // the state is ignored.
            when (bookShelfActivity.listPageInfo.state) {
                0, 6 -> {
                    if (listItem is DownloadDTO) {
                        downloadDTO = listItem
                        // A locked book goes to openDialogBookUnLock with mode 3 and its series
                        // when it is a single-volume series, or with mode 2 otherwise. An unlocked
                        // book opens at once through onItemClick, and the series form needs
                        // findSeries to have found the series.
                        if (hasSeriesOne(downloadDTO!!)) {
                            val seriesDTO =
                                myLibraryManager.findSeries(downloadDTO!!.id, null, 0, 0)
                            if (bookListFragment.hasLockPassword(downloadDTO!!)) {
                                bookListFragment.openDialogBookUnLock(
                                    3, downloadDTO, seriesDTO, null,
                                    null
                                )
                            } else { // 북락이 걸려잇지 않으면 바로 실행
                                bookShelfActivity.onItemClick(downloadDTO!!, seriesDTO!!)
                            }
                        } else {
                            if (bookListFragment.hasLockPassword(downloadDTO!!)) {
                                bookListFragment.openDialogBookUnLock(
                                    2, downloadDTO, null,
                                    null,
                                    null
                                )
                            } else {
                                bookShelfActivity.onItemClick(downloadDTO!!)
                            }
                        }
                    }
                }

                1, 7 -> {
                    if (listItem is DownloadDTO) {
                        val dto = listItem
                        // Flips isChecked and reports +1 or -1 to getSelectCount. It then redraws
                        // all rows so drawCheckedImage shows the new mark.
                        if (dto.isChecked) {
                            dto.isChecked = false
                            bookListFragment.getSelectCount(-1)
                        } else {
                            dto.isChecked = true
                            bookListFragment.getSelectCount(1)
                        }
                        notifyDataSetChanged()
                    }
                }

                2 -> {
                    if (listItem is SerialSplitDTO) {
                        val serialDTO = bookShelfActivity.listPageInfo.serialDTO
                        // listPageInfo.serialDTO must be set whenever state 2 is active, or the !!
                        // throws.
                        bookShelfActivity.onItemClick(serialDTO!!, listItem)
                    }
                }

                3 -> {
                    if (listItem is SerialSplitDTO) {
                        val dto = listItem
                        if (dto.isChecked) {
                            dto.isChecked = false
                            bookListFragment.getSelectCount(-1)
                        } else {
                            dto.isChecked = true
                            bookListFragment.getSelectCount(1)
                        }
                        notifyDataSetChanged()
                    }
                }

                4 -> {
                    if (listItem is SeriesDTO) {
                        val serialDTO = bookShelfActivity.listPageInfo.serialDTO
                        // As in state 2, the parent serialDTO must be set while state 4 is active.
                        bookShelfActivity.onItemClick(serialDTO!!, listItem)
                    }
                }

                5 -> {
                    if (listItem is SeriesDTO) {
                        val dto = listItem
                        if (dto.isChecked) {
                            dto.isChecked = false
                            bookListFragment.getSelectCount(-1)
                        } else {
                            dto.isChecked = true
                            bookListFragment.getSelectCount(1)
                        }
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Check boxes appear only in states 1, 3, 5 and 7, the states in which taps toggle isChecked.
     * In every other state the icon is removed from layout.
     */
    private fun drawCheckedImage(checkBox: ImageView, dto: DownloadDTO) {
        val listPageInfo = bookShelfActivity.listPageInfo
        if (listPageInfo.state == 1 || listPageInfo.state == 3 || listPageInfo.state == 5 || listPageInfo.state == 7) { // EDIT 상태의 리스트만 appear 해준다.
            if (dto.isChecked) {
                checkBox.setImageResource(R.drawable.book_select_on_icon)
            } else {
                checkBox.setImageResource(R.drawable.book_select_off_icon)
            }
            checkBox.visibility = View.VISIBLE
        } else {
            checkBox.visibility = View.GONE
        }
    }

    /**
     * Same rule as the DownloadDTO overload, applied to serial splits.
     */
    private fun drawCheckedImage(checkBox: ImageView, dto: SerialSplitDTO) {
        val listPageInfo = bookShelfActivity.listPageInfo
        if (listPageInfo.state == 1 || listPageInfo.state == 3 || listPageInfo.state == 5 || listPageInfo.state == 7) { // EDIT 상태의 리스트만 appear 해준다.
            if (dto.isChecked) {
                checkBox.setImageResource(R.drawable.book_select_on_icon)
            } else {
                checkBox.setImageResource(R.drawable.book_select_off_icon)
            }
            checkBox.visibility = View.VISIBLE
        } else {
            checkBox.visibility = View.GONE
        }
    }

    /**
     * Same rule as the DownloadDTO overload, applied to series rows.
     */
    private fun drawCheckedImage(checkBox: ImageView, dto: SeriesDTO) {
        val listPageInfo = bookShelfActivity.listPageInfo
        if (listPageInfo.state == 1 || listPageInfo.state == 3 || listPageInfo.state == 5 || listPageInfo.state == 7) { // EDIT 상태의 리스트만 appear 해준다.
            if (dto.isChecked) {
                checkBox.setImageResource(R.drawable.book_select_on_icon)
            } else {
                checkBox.setImageResource(R.drawable.book_select_off_icon)
            }
            checkBox.visibility = View.VISIBLE
        } else {
            checkBox.visibility = View.GONE
        }
    }

    /**
     * For service types 2, 8 and 9, the icon and its background are hidden and expireText is
     * shown. Otherwise expiry takes precedence: an expired book shows the expiration icon even if
     * downloaded, and an unexpired one shows the download icon only when not yet downloaded.
     */
    private fun drawDownloadImage(downloadImage: ImageView, download_back: ImageView, expireText: TextView, dto: DownloadDTO) {
        // 연재나 시리즈는 다운로드 상태가 필요하지 않음
        if (dto.service_type == 2 || dto.service_type == 8 || dto.service_type == 9) {
            downloadImage.visibility = View.INVISIBLE
            download_back.visibility = View.INVISIBLE
            expireText.visibility = View.VISIBLE
            return
        }
        // 만료 된 도서
        if (dto.isExpire) {
            downloadImage.setImageResource(R.drawable.book_expiration_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE
        } else {
            // 다운로드 된 도서
            if (dto.isDownloaded) {
                downloadImage.visibility = View.INVISIBLE
                download_back.visibility = View.INVISIBLE
            } else { // 다운로드 안된도서
                downloadImage.setImageResource(R.drawable.book_download_icon)
                download_back.visibility = View.VISIBLE
                downloadImage.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same expiry-first rule as the DownloadDTO overload, with no service-type exemption.
     */
    private fun drawDownloadImage(downloadImage: ImageView, download_back: ImageView, seDTO: SerialSplitDTO) {
        // 만료 된 도서
        if (seDTO.isExpire) {
            downloadImage.setImageResource(R.drawable.book_expiration_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE
        } else {
            // 다운로드 된 도서
            if (seDTO.isDownloaded) {
                download_back.visibility = View.INVISIBLE
                downloadImage.visibility = View.INVISIBLE
            } else { // 다운로드 안된도서
                downloadImage.setImageResource(R.drawable.book_download_icon)
                downloadImage.visibility = View.VISIBLE
                download_back.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same expiry-first rule for series. A null series throws on the first field access.
     */
    private fun drawDownloadImage(downloadImage: ImageView, download_back: ImageView, dto: SeriesDTO?) {
        // 만료 된 도서
        if (dto!!.isExpire) {
            downloadImage.setImageResource(R.drawable.book_expiration_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE
        } else {
            // 다운로드 된 도서
            if (dto.isDownloaded) {
                download_back.visibility = View.INVISIBLE
                downloadImage.visibility = View.INVISIBLE
            } else { // 다운로드 안된도서
                downloadImage.setImageResource(R.drawable.book_download_icon)
                downloadImage.visibility = View.VISIBLE
                download_back.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Checks only the two timestamps: any last_read_time, or a null download_time, hides the
     * label.
     */
    private fun drawRibbonImage(ribbonImage: ImageView, dto: DownloadDTO) {
        // 다운로드가 되었지만 읽기를 시작하지 않은 도서
        if (dto.download_time != null && dto.last_read_time == null) {
            ribbonImage.setImageResource(R.drawable.label_new_icon)
            ribbonImage.visibility = View.VISIBLE
        } else {
            ribbonImage.visibility = View.GONE
        }
    }

    /**
     * Same timestamp rule as the DownloadDTO overload, applied to splits.
     */
    private fun drawRibbonImage(ribbonImage: ImageView, seDTO: SerialSplitDTO) {
        // 다운로드가 되었지만 읽기를 시작하지 않은 도서
        if (seDTO.download_time != null && seDTO.last_read_time == null) {
            ribbonImage.setImageResource(R.drawable.label_new_icon)
            ribbonImage.visibility = View.VISIBLE
        } else {
            ribbonImage.visibility = View.GONE
        }
    }

    /**
     * Same timestamp rule for series. A null series throws.
     */
    private fun drawRibbonImage(ribbonImage: ImageView, dto: SeriesDTO?) {
        // 다운로드가 되었지만 읽기를 시작하지 않은 도서
        if (dto!!.download_time != null && dto.last_read_time == null) {
            ribbonImage.setImageResource(R.drawable.label_new_icon)
            ribbonImage.visibility = View.VISIBLE
        } else {
            ribbonImage.visibility = View.GONE
        }
    }

    /**
     * Hidden whenever the new ribbon would show, so the two labels never appear together.
     * Otherwise FileFormat.getFileFormat maps file_type to a code: 3, 5 and 7 show the epub label,
     * 10 the mp3 label, 12 the image label, and 15 and 8 the pdf label. Any other code hides the
     * view.
     */
    private fun drawDownloadIconImage(seriesImage: ImageView, dto: DownloadDTO) {
        // 다운로드가 되었지만 읽기를 시작하지 않은 도서
        if (dto.download_time != null && dto.last_read_time == null) {
            seriesImage.visibility = View.GONE
        } else {
            val fileFormat = FileFormat.getFileFormat(dto.file_type)
            if (fileFormat == 3 || fileFormat == 5 || fileFormat == 7) {
                seriesImage.setImageResource(R.drawable.label_epub_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 10) {
                seriesImage.setImageResource(R.drawable.label_mp3_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 12) {
                seriesImage.setImageResource(R.drawable.label_img_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 15) {
                seriesImage.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 8) {
                seriesImage.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            } else {
                seriesImage.visibility = View.GONE
            }
        }
    }

    /**
     * Same ribbon exclusion and format-to-label mapping as drawDownloadIconImage, applied to a
     * series.
     */
    private fun drawSeriesIconImage(seriesImage: ImageView, dto: SeriesDTO?) {
        // 다운로드가 되었지만 읽기 시작하지 않은 경우
        if (dto!!.download_time != null && dto.last_read_time == null) {
            seriesImage.visibility = View.GONE
        } else {
            val fileFormat = FileFormat.getFileFormat(dto.file_type)
            if (fileFormat == 3 || fileFormat == 5 || fileFormat == 7) {
                seriesImage.setImageResource(R.drawable.label_epub_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 10) {
                seriesImage.setImageResource(R.drawable.label_mp3_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 12) {
                seriesImage.setImageResource(R.drawable.label_img_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 15) {
                seriesImage.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 8) {
                seriesImage.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            } else {
                seriesImage.visibility = View.GONE
            }
        }
    }

    /**
     * Same ribbon exclusion and format-to-label mapping as drawDownloadIconImage, applied to a
     * split.
     */
    private fun drawSerialIconImage(seriesImage: ImageView, dto: SerialSplitDTO) {
        // 다운로드가 되었지만 읽기 시작하지 않은 경우
        if (dto.download_time != null && dto.last_read_time == null) {
            seriesImage.visibility = View.GONE
        } else {
            val fileFormat = FileFormat.getFileFormat(dto.file_type)
            if (fileFormat == 3 || fileFormat == 5 || fileFormat == 7) {
                seriesImage.setImageResource(R.drawable.label_epub_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 10) {
                seriesImage.setImageResource(R.drawable.label_mp3_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 12) {
                seriesImage.setImageResource(R.drawable.label_img_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 15) {
                seriesImage.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            } else if (fileFormat == 8) {
                seriesImage.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            } else {
                seriesImage.visibility = View.GONE
            }
        }
    }

    /**
     * The label shows only for i-books with service type 1 or 6. An i-book of another service type
     * leaves the view untouched, and it stays GONE because bindItem hid it before drawing.
     */
    private fun drawDownloadIBookImage(iBookImage: ImageView, dto: DownloadDTO) {
        // i북 도서 인 경우
        if (BookPlayer.isIBook(dto)) {
            when (dto.service_type) {
                1, 6 -> {
                    iBookImage.setImageResource(R.drawable.label_i_book_icon)
                    iBookImage.visibility = View.VISIBLE
                }
            }
        } else {
            iBookImage.visibility = View.GONE
        }
    }

    /**
     * Unlike the download version, an i-book series shows the label whatever its service type.
     */
    private fun drawSeriesIBookImage(iBookImage: ImageView, dto: SeriesDTO?) {
        // i북 도서 인 경우
        if (BookPlayer.isIBook(dto!!)) {
            iBookImage.setImageResource(R.drawable.label_i_book_icon)
            iBookImage.visibility = View.VISIBLE
        } else {
            iBookImage.visibility = View.GONE
        }
    }

    /**
     * Service type 4 titles get the [미리보기] prefix, so a title T becomes [미리보기]T. A null title
     * leaves the TextView as the caller set it. The second line joins author and publisher with "
     * | ".
     */
    private fun drawNormalBookInfo(title: TextView, authorPublisher: TextView, dto: DownloadDTO) {
        var title_str = dto.title
        if (title_str != null) {
            if (dto.service_type == 4) {
                title_str = "[미리보기]$title_str"
            }
            title.text = title_str
        }
        authorPublisher.text = dto.author + " | " + dto.publisher
    }

    /**
     * Sets the title when present and joins author and publisher with " | ".
     */
    private fun drawSerialBookInfo(title: TextView, authorPublisher: TextView, dto: DownloadDTO) {
        if (dto.title != null) {
            title.text = dto.title
        }
        authorPublisher.text = dto.author + " | " + dto.publisher
    }

    /**
     * Same output as drawSerialBookInfo, used for service types 8 and 9.
     */
    private fun drawSeriesBookInfo(title: TextView, authorPublisher: TextView, dto: DownloadDTO) {
        if (dto.title != null) {
            title.text = dto.title
        }
        authorPublisher.text = dto.author + " | " + dto.publisher
    }

    private fun drawB2BBookInfo(title: TextView, authorPublisher: TextView, libraryName: TextView, dto: DownloadDTO) {
        if (dto.title != null) {
            title.text = dto.title
        }
        authorPublisher.text = dto.author + " | " + dto.publisher
        // getLibrary must find a library for dto.user_num, or the !! throws. rowText4 becomes
        // visible only when that library has a name.
        val library = myLibraryManager.getLibrary(dto.user_num)!!
        val library_name = library.library_name
        if (library_name != null) {
            libraryName.visibility = View.VISIBLE
            libraryName.text = library_name
        }
    }

    /**
     * Same text as drawSerialBookInfo. The rental expiry is drawn later by
     * drawReadingProgressInfo.
     */
    private fun drawRentalFreeTicketBookInfo(title: TextView, authorPublisher: TextView, dto: DownloadDTO) {
        if (dto.title != null) {
            title.text = dto.title
        }
        authorPublisher.text = dto.author + " | " + dto.publisher
    }

    /**
     * A null name gives an empty title. A serialcount of 12 gives "12화", and zero or less gives an
     * empty second line.
     */
    private fun drawSerialSplitInfo(title: TextView, authorPublisher: TextView, seDTO: SerialSplitDTO) {
        if (seDTO.name != null) {
            title.text = seDTO.name
        } else {
            title.text = ""
        }
        if (seDTO.serialcount > 0) {
            authorPublisher.text = seDTO.serialcount.toString() + "화"
        } else {
            authorPublisher.text = ""
        }
    }

    /**
     * 분권명이 있으면 분권명, 없으면 제목을 표시
     */
    private fun drawSeriesInfo(title: TextView, authorPublisher: TextView, dto: SeriesDTO?) {
        // Service type 4 adds the prefix to title_str before the split check. A non-empty
        // split_name replaces the title entirely, so the prefix appears only when the title itself
        // is shown.
        var title_str = dto!!.title
        val split_name = dto.split_name
        if (title_str != null) {
            if (dto.service_type == 4) {
                title_str = "[미리보기]$title_str"
            }
        }
        if (split_name != null && split_name.isNotEmpty()) {
            title.text = split_name
        } else {
            if (title_str != null) {
                title.text = title_str
            }
        }
        // 이미지팩(C)은 부가콘텐츠로 표시
        if ("C" != dto.file_type) {
            authorPublisher.text = dto.author + " | " + dto.publisher
        } else {
            authorPublisher.text = "이미지팩(부가콘텐츠)"
        }
    }

    /**
     * Shows the layout with totalSerialCount followed by 화, while drawSerieseNextInfo below uses
     * 권. For example, a count of 5 gives "총 5화" here and "총 5권" there.
     */
    private fun drawSerialNextInfo(nextInfoLayout: LinearLayout, nextInfoText: TextView, dto: DownloadDTO) {
        nextInfoLayout.visibility = View.VISIBLE
        nextInfoText.text = "총 " + dto.totalSerialCount + "화"
    }

    private fun drawSerieseNextInfo(nextInfoLayout: LinearLayout, nextInfoText: TextView, dto: DownloadDTO) {
        nextInfoLayout.visibility = View.VISIBLE
        nextInfoText.text = "총 " + dto.totalSerialCount + "권"
    }

    /**
     * Chooses the progress bar, percent text, info text and count layout by service type. Progress
     * is read_progress converted through Float and truncated toward zero, with null counting as 0.
     * For example, 42.7 becomes 42 and shows 42%.
     */
    private fun drawReadingProgressInfo(readingProgress: ProgressBar, progress: TextView, infoText: TextView, nextInfoLayout: LinearLayout, nextInfoText: TextView, dto: DownloadDTO) {
        val read_progress: Int
        when (dto.service_type) {
            1, 4, 5 -> {
                read_progress = (if ((dto.read_progress != null)) dto.read_progress!!.toFloat() else 0f).toInt()
                readingProgress.progress = read_progress
                readingProgress.visibility = View.VISIBLE
                progress.text = read_progress.toString() + "%"
                progress.visibility = View.VISIBLE
                infoText.visibility = View.INVISIBLE
                nextInfoLayout.visibility = View.GONE
            }

            2 -> {
                readingProgress.visibility = View.GONE
                progress.visibility = View.GONE
                infoText.visibility = View.INVISIBLE
                drawSerialNextInfo(nextInfoLayout, nextInfoText, dto)
            }

            8, 9 -> {
                readingProgress.visibility = View.GONE
                progress.visibility = View.GONE
                infoText.visibility = View.INVISIBLE
                drawSerieseNextInfo(nextInfoLayout, nextInfoText, dto)
            }

            // Service type 3 shows progress and the expiry only when findLend has a record for
            // dto.id. Without one, those views keep whatever visibility they already had.
            3 -> {
                val lendDTO: LendDTO? = myLibraryManager.findLend(dto.id)
                nextInfoLayout.visibility = View.GONE
                if (lendDTO != null) {
                    read_progress = (if ((dto.read_progress != null)) dto.read_progress!!.toFloat() else 0f).toInt()
                    readingProgress.progress = read_progress
                    readingProgress.visibility = View.VISIBLE
                    progress.text = read_progress.toString() + "%"
                    progress.visibility = View.VISIBLE
                    infoText.text = setExpireText(0, dto.expire_date)
                    infoText.visibility = View.VISIBLE
                }
            }

            // Service type 11 shows the volume count, and adds the expiry when a lend record
            // exists.
            11 -> {
                readingProgress.visibility = View.GONE
                progress.visibility = View.GONE
                val lendDTO: LendDTO? = myLibraryManager.findLend(dto.id)
                nextInfoLayout.visibility = View.VISIBLE
                if (lendDTO != null) {
                    infoText.text = setExpireText(0, dto.expire_date)
                    infoText.visibility = View.VISIBLE
                }
                drawSerieseNextInfo(nextInfoLayout, nextInfoText, dto)
            }

            // These types pass order_rental_term, so setExpireText can fall back to the term when
            // expire_date is empty.
            6, 7, 10 -> {
                read_progress = (if ((dto.read_progress != null)) dto.read_progress!!.toFloat() else 0f).toInt()
                readingProgress.progress = read_progress
                readingProgress.visibility = View.VISIBLE
                progress.text = read_progress.toString() + "%"
                progress.visibility = View.VISIBLE
                infoText.text = setExpireText(dto.order_rental_term, dto.expire_date)
                infoText.visibility = View.VISIBLE
                nextInfoLayout.visibility = View.GONE
            }

            else -> {
                // Service types not listed above show plain progress and remove the info text from
                // layout.
                read_progress = (if ((dto.read_progress != null)) dto.read_progress!!.toFloat() else 0f).toInt()
                readingProgress.progress = read_progress
                readingProgress.visibility = View.VISIBLE
                progress.text = read_progress.toString() + "%"
                progress.visibility = View.VISIBLE
                nextInfoLayout.visibility = View.GONE
                infoText.visibility = View.GONE
            }
        }
    }

    /**
     * Split rows show progress in every case. Only service types 6, 7 and 10 also show the rental
     * expiry in returnDate.
     */
    private fun drawReadingProgressInfo(readingProgress: ProgressBar, progress: TextView, returnDate: TextView, nextInfoLayout: LinearLayout, seDTO: SerialSplitDTO) {
        when (seDTO.service_type) {
            6, 7, 10 -> {
                val read_progress = (if ((seDTO.read_progress != null)) seDTO.read_progress!!.toFloat() else 0f).toInt()
                readingProgress.progress = read_progress
                progress.text = read_progress.toString() + "%"
                readingProgress.visibility = View.VISIBLE
                progress.visibility = View.VISIBLE
                nextInfoLayout.visibility = View.GONE
                returnDate.text = setExpireText(seDTO.order_rental_term, seDTO.expire_date)
                returnDate.visibility = View.VISIBLE
            }

            else -> {
                val read_progress = (if ((seDTO.read_progress != null)) seDTO.read_progress!!.toFloat() else 0f).toInt()
                readingProgress.progress = read_progress
                progress.text = read_progress.toString() + "%"
                readingProgress.visibility = View.VISIBLE
                progress.visibility = View.VISIBLE
                nextInfoLayout.visibility = View.GONE
                returnDate.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Series rows show progress only for service types 1, 3, 4, 5, 6, 7 and 10; any other type
     * hides it.
     */
    private fun drawReadingProgressInfo(readingProgress: ProgressBar, progress: TextView, returnDate: TextView, nextInfoLayout: LinearLayout, dto: SeriesDTO?) {
        when (dto!!.service_type) {
            1, 4, 5 -> {
                val read_progress = (if ((dto.read_progress != null)) dto.read_progress!!.toFloat() else 0f).toInt()
                readingProgress.progress = read_progress
                readingProgress.visibility = View.VISIBLE
                progress.text = read_progress.toString() + "%"
                progress.visibility = View.VISIBLE
                readingProgress.visibility = View.VISIBLE
                nextInfoLayout.visibility = View.GONE
                returnDate.visibility = View.INVISIBLE
            }

            3 -> {
                val read_progress = (if ((dto.read_progress != null)) dto.read_progress!!.toFloat() else 0f).toInt()
                readingProgress.progress = read_progress
                progress.text = read_progress.toString() + "%"
                readingProgress.visibility = View.VISIBLE
                progress.visibility = View.VISIBLE
                nextInfoLayout.visibility = View.GONE
                // Lend data for a series comes from findLendPackage, keyed by download_id and id.
                // Its expire_time is used rather than the series' own expire_date.
                val lend = myLibraryManager.findLendPackage(dto.download_id, dto.id)
                if (lend != null) {
                    returnDate.text = setExpireText(0, lend.expire_time)
                    returnDate.visibility = View.VISIBLE
                }
            }

            6, 7, 10 -> {
                val read_progress = (if ((dto.read_progress != null)) dto.read_progress!!.toFloat() else 0f).toInt()
                readingProgress.progress = read_progress
                progress.text = read_progress.toString() + "%"
                readingProgress.visibility = View.VISIBLE
                progress.visibility = View.VISIBLE
                nextInfoLayout.visibility = View.GONE
                returnDate.text = setExpireText(dto.order_rental_term, dto.expire_date)
                returnDate.visibility = View.VISIBLE
            }

            else -> {
                readingProgress.visibility = View.GONE
                progress.visibility = View.GONE
                nextInfoLayout.visibility = View.GONE
                returnDate.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * A non-empty expire_time takes priority: it is reformatted and followed by a space and the
     * expire string. Without it, a non-zero term is passed as text into order_term_rental, so 7
     * becomes "7". With neither, the result is empty, which is what callers passing 0 get when no
     * date is set.
     */
    private fun setExpireText(orderRentalTerm: Int, expire_time: String?): String {
        if (expire_time != null && expire_time.isNotEmpty()) {
            return expireTimeFormatter(expire_time) + " " + bookShelfActivity.getString(R.string.expire)
        }
        if (orderRentalTerm != 0) {
            return bookShelfActivity.getString(R.string.order_term_rental, orderRentalTerm.toString())
        }
        return ""
    }
}
