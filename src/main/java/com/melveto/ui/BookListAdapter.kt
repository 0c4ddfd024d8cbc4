/*
 * Binds bookshelf entries (downloads, serial episodes, series volumes and page placeholders) into
 * RecyclerView rows and handles their taps and long presses. Each bind resets the row's optional
 * views, then picks a drawing path by the item's runtime type and service_type, writing the title,
 * author line, badges, cover and reading progress through small draw helpers. Behaviour depends on
 * bookShelfActivity.listPageInfo.state, which the activity owns: states 1, 3, 5 and 7 show check
 * icons and turn taps into selection toggles counted by bookListFragment.getSelectCount, while
 * other states open books, unlock dialogs or page loads. Long presses build a SimpleAdapter menu
 * from paired icon and text resource arrays and hand the chosen label and the item to
 * bookListFragment.openDialogBookLongClick.
 */
package com.melveto.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.BookListRowBinding
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.PendingDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.ui.control.ListItem
import com.melveto.widget.SafeAlertDialog
import com.bumptech.glide.Glide
import java.io.File

/**
 * bookList is read by reference, so whoever changes it must notify the adapter. The fragment and
 * activity supply lock checks, dialogs, page loading and the shared listPageInfo that every bind
 * and click reads.
 */
class BookListAdapter(private val bookList: ArrayList<ListItem>, private val bookListFragment: BookListFragment, private val bookShelfActivity: BookShelfActivity) :
    RecyclerView.Adapter<BookListAdapter.BookListViewHolder>() {

    /**
     * Holds the last DownloadDTO opened by a tap in states 0 or 6. Only onListItemClick writes it;
     * the long-press handler uses its own local of the same name instead.
     */
    private var downloadDTO: DownloadDTO? = null
    /**
     * Both singletons are read once, when the adapter is built. Because of the !!, construction
     * throws NullPointerException if BookPlayer has not set them up yet.
     */
    private val pref: Preference = BookPlayer.getInstance().preference!!
    private val myLibraryManager: MyLibraryManager = BookPlayer.getInstance().myLibraryManager!!

    /**
     * Each row inflates a fresh binding without attaching it to the parent, since RecyclerView
     * does the attaching itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookListViewHolder {
        return BookListViewHolder(BookListRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    /**
     * All per-row state, click listeners included, is rebuilt in bindItem on every bind, because
     * view holders are reused for other positions.
     */
    override fun onBindViewHolder(holder: BookListViewHolder, position: Int) {
        (bookList[position]).let { holder.bindItem(it, position) }
    }

    override fun getItemCount(): Int {
        return bookList.size
    }

    /**
     * Returns true only for a series item (service_type 8) that holds exactly one volume. Such
     * rows are drawn and opened as that single SeriesDTO rather than as a series list. Passing
     * null throws at the !!.
     */
    private fun hasSeriesOne(downloadDTO: DownloadDTO?): Boolean {
        return downloadDTO!!.service_type == 8 && downloadDTO.totalSerialCount == 1
    }

    /**
     * Holds one row's binding. As an inner class it can reach the adapter's helpers and the shared
     * activity state.
     */
    inner class BookListViewHolder(private val itemBinding: BookListRowBinding) : RecyclerView.ViewHolder(itemBinding.root) {

        @SuppressLint("SetTextI18n")
        fun bindItem(listItem: ListItem, position: Int) {
            itemBinding.root.setOnClickListener {
                onListItemClick(listItem)
            }

            itemBinding.root.setOnLongClickListener(object : View.OnLongClickListener {

                // Resource IDs of the menu's icon and text arrays, set per item type below. They
                // live on the listener object, so each long press overwrites the previous choice.
                var iconArray = 0
                var textArray = 0
                // Keys that tie each menu map entry to the icon view and the text view in the
                // SimpleAdapter row layout.
                val ADAPTER_ICON = "icon"
                val ADAPTER_TEXT = "text"

                override fun onLongClick(v: View): Boolean {
                    // In the selection states the long press is consumed by returning true and no
                    // menu opens, so the row's click does not fire afterwards either.
                    if (bookShelfActivity.listPageInfo.state == 1 || bookShelfActivity.listPageInfo.state == 3
                        || bookShelfActivity.listPageInfo.state == 5 || bookShelfActivity.listPageInfo.state == 7
                    ) {
                        return true
                    }
                    // Pending page rows have no context menu.
                    if (listItem is PendingDTO) {
                        return true
                    }
                    // dialogType tells openDialogBookLongClick what kind of item the menu belongs
                    // to. The nullable DTO locals carry whichever item applies and stay null for
                    // the others.
                    val dialog = SafeAlertDialog(bookShelfActivity as AppCompatActivity)
                    val list: MutableList<Map<String, Any>> = ArrayList()
                    var title: String? = null
                    var bookNum: String? = null
                    var dialogType = 0
                    var downloadDTO: DownloadDTO? = null
                    var serialSplitDTO: SerialSplitDTO? = null
                    var seriesDTO: SeriesDTO? = null
                    if (listItem is DownloadDTO) {
                        downloadDTO = listItem
                        title = downloadDTO.title
                        bookNum = downloadDTO.book_num
                        // Example: service_type 8 with totalSerialCount 1 becomes dialogType 4 and
                        // takes its title from the one volume. With 3 volumes it becomes 6. An
                        // unlisted type such as 1 falls to the else branch and becomes 1.
                        when (downloadDTO.service_type) {
                            2 ->                        //연재
                                dialogType = 5
                            11 ->
                                dialogType = 6
                            8 ->                         //시리즈
                                if (hasSeriesOne(downloadDTO)) {
                                    //시리즈 인데 1권밖에 없을경우
                                    seriesDTO = myLibraryManager.findSeries(downloadDTO.id, null, 0, 0)!!
                                    // The volume's split_name is preferred; the series title is
                                    // used when split_name is null or empty.
                                    title = if (!seriesDTO.split_name.isNullOrEmpty()) {
                                        seriesDTO.split_name
                                    } else {
                                        seriesDTO.title
                                    }
                                    bookNum = seriesDTO.book_num
                                    dialogType = 4
                                } else {
                                    //시리즈 인데 2권이상일 경우
                                    dialogType = 6
                                }
                            9 ->
                                dialogType = 6
                            else -> dialogType = 1
                        }
                        // Single books normally get the first pair of arrays, but service_type 3
                        // joins dialogTypes 5 and 6 on the second pair. Each pair has a lock
                        // variant chosen by hasLockPassword. Example: service_type 3 yields
                        // dialogType 1 yet uses the second pair.
                        if (dialogType != 5 && dialogType != 6 && downloadDTO.service_type != 3) {
                            if (bookListFragment.hasLockPassword(downloadDTO)) {
                                iconArray = R.array.array_dialog_bookshelf_icon_1_lock
                                textArray = R.array.array_dialog_bookshelf_text_1_lock
                            } else {
                                iconArray = R.array.array_dialog_bookshelf_icon_1
                                textArray = R.array.array_dialog_bookshelf_text_1
                            }
                        } else {
                            if (bookListFragment.hasLockPassword(downloadDTO)) {
                                iconArray = R.array.array_dialog_bookshelf_icon_2_lock
                                textArray = R.array.array_dialog_bookshelf_text_2_lock
                            } else {
                                iconArray = R.array.array_dialog_bookshelf_icon_2
                                textArray = R.array.array_dialog_bookshelf_text_2
                            }
                        }
                    } else if (listItem is SerialSplitDTO) {
                        serialSplitDTO = listItem
                        title = serialSplitDTO.name
                        // Episodes take the parent serial's book_num from listPageInfo, so
                        // serialDTO must be set while episodes are listed, or the !! throws.
                        bookNum = bookShelfActivity.listPageInfo.serialDTO!!.book_num
                        dialogType = 2
                        iconArray = R.array.array_dialog_bookshelf_icon_3
                        textArray = R.array.array_dialog_bookshelf_text_3
                    } else if (listItem is SeriesDTO) {
                        seriesDTO = listItem
                        // Same title rule as the one-volume series case: a non-empty split_name
                        // wins over title.
                        title = if (!seriesDTO.split_name.isNullOrEmpty()) {
                            seriesDTO.split_name
                        } else {
                            seriesDTO.title
                        }
                        bookNum = seriesDTO.book_num
                        dialogType = 3
                        // Volumes with service_type 3 get their own menu arrays. All other volumes
                        // share the arrays used for episodes.
                        if (seriesDTO.service_type == 3) { //대출
                            iconArray = R.array.array_dialog_bookshelf_icon_4
                            textArray = R.array.array_dialog_bookshelf_text_4
                        } else {
                            iconArray = R.array.array_dialog_bookshelf_icon_3
                            textArray = R.array.array_dialog_bookshelf_text_3
                        }
                    }
                    // Icons and labels are paired by index: entry i gets icon i and text i.
                    // getResourceId returns -1 if the icon array is shorter than the text array.
                    val icons = bookShelfActivity.resources.obtainTypedArray(iconArray)
                    val itemText = bookShelfActivity.resources.getStringArray(textArray)
                    for (i in itemText.indices) {
                        val item = HashMap<String, Any>()
                        item[ADAPTER_ICON] = icons.getResourceId(i, -1)
                        item[ADAPTER_TEXT] = (itemText)[i]
                        list.add(item)
                    }
                    // A TypedArray must be recycled after use. Every icon ID has already been
                    // copied into the maps above.
                    icons.recycle()
                    val listAdapter: SimpleAdapter = SimpleAdapter(
                        bookShelfActivity,
                        list,
                        R.layout.adpter_row_dialog_bookshelf,
                        arrayOf(ADAPTER_ICON, ADAPTER_TEXT),
                        intArrayOf(R.id.dialog_bookshelf_icon, R.id.dialog_bookshelf_text)
                    )


                    // Snapshots for the click callback. title in particular is reassigned below
                    // for the dialog header, and the callback must still receive the item's own
                    // title.
                    val finalDialogType = dialogType
                    val finalTitle = title
                    val finalBookNum = bookNum
                    val finalDownloadDTO = downloadDTO
                    val finalSerialSplitDTO = serialSplitDTO
                    val finalSeriesDTO = seriesDTO
                    // The tapped label string, not its index, is passed on, so the fragment tells
                    // actions apart by the text taken from textArray.
                    dialog.setAdapter(listAdapter) { _, which ->
                        bookListFragment.openDialogBookLongClick(itemText[which], finalDialogType, finalTitle, finalBookNum, finalDownloadDTO, finalSerialSplitDTO, finalSeriesDTO)
                    }

                    // For locked books the header uses whatever rowText currently shows, not the
                    // real title. For locked rows, bindItem handed rowText to lockBookInfo.
                    if (downloadDTO != null && bookListFragment.hasLockPassword(downloadDTO)) {
                        title = itemBinding.rowText.text.toString()
                    }
                    dialog.setTitle(title)
                    dialog.create()
                    dialog.show()
                    return true
                }
            })
            // Reset the optional views to their defaults first. A reused holder may still show
            // another item's state, and the branches below only switch on what they need.
            itemBinding.bookListLayout.visibility = View.VISIBLE
            itemBinding.bookListLayoutPendding.visibility = View.GONE
            itemBinding.rowText4.visibility = View.INVISIBLE
            itemBinding.listIBookIcon.visibility = View.GONE
            itemBinding.returnLendBook.visibility = View.GONE
            if (listItem is DownloadDTO) {
                val downloadDTO = listItem
                // A one-volume series is looked up as its SeriesDTO and drawn through
                // drawAdapterSeries. Passing downloadDTO lets that path apply the lock check.
                if (hasSeriesOne(downloadDTO)) {
                    // 시리즈가 1권뿐이면 그 권의 정보로 표시
                    val seriesDTO = myLibraryManager.findSeries(downloadDTO.id, null, 0, 0)
                    drawAdapterSeries(itemBinding, seriesDTO, downloadDTO)
                    drawCheckedImage(itemBinding.listCheckIcon, downloadDTO)
                    if (pref.isReadBookYn && downloadDTO.isLastRead == true) {
                        itemBinding.readBookImg.visibility = View.VISIBLE
                    } else {
                        itemBinding.readBookImg.visibility = View.INVISIBLE
                    }
                } else {
                    // Both text lines start as the title. The service_type branch below overwrites
                    // the second line with author and publisher.
                    itemBinding.rowText.text = downloadDTO.title
                    itemBinding.rowText2.text = downloadDTO.title
                    drawCheckedImage(itemBinding.listCheckIcon, downloadDTO)
                    // Called before drawReadingProgressInfo, which later sets the final visibility
                    // and text of rowText3 for each service type.
                    drawDownloadImage(itemBinding.listImgDownIcon, itemBinding.downBackColor, itemBinding.rowText3, downloadDTO)
                    drawRibbonImage(itemBinding.listImgRibbonIcon, downloadDTO)
                    drawDownloadIconImage(itemBinding.listFileTypeIcon, downloadDTO)
                    drawDownloadIBookImage(itemBinding.listIBookIcon, downloadDTO)
                    // Chooses the text layout by service_type. The serial and series branches also
                    // hide the ribbon and format label that were drawn just above.
                    when (downloadDTO.service_type) {
                        1, 4, 5
                            -> drawNormalBookInfo(itemBinding.rowText, itemBinding.rowText2, downloadDTO)

                        2 -> {                         // 연재물 이면
                            itemBinding.listImgRibbonIcon.visibility = View.GONE
                            itemBinding.listFileTypeIcon.visibility = View.GONE
                            drawSerialBookInfo(itemBinding.rowText, itemBinding.rowText2, downloadDTO)
                        }

                        3, 11        // 대출 도서
                            -> {
                            itemBinding.returnLendBook.visibility = View.VISIBLE
                            drawB2BBookInfo(itemBinding.rowText, itemBinding.rowText2, itemBinding.rowText4, downloadDTO)
                        }

                        6, 7, 10     //대여도서
                            -> drawRentalFreeTicketBookInfo(itemBinding.rowText, itemBinding.rowText2, downloadDTO)

                        8, 9 -> {                          //시리즈
                            itemBinding.listImgRibbonIcon.visibility = View.GONE
                            itemBinding.listFileTypeIcon.visibility = View.GONE
                            drawSeriesBookInfo(itemBinding.rowText, itemBinding.rowText2, downloadDTO)
                        }

                        else -> drawNormalBookInfo(itemBinding.rowText, itemBinding.rowText2, downloadDTO)
                    }
                    // Runs after the type-specific text, so its settings for rowText3 and the
                    // next-info layout are the ones that remain.
                    drawReadingProgressInfo(itemBinding.progressBar, itemBinding.downProgressText, itemBinding.rowText3, itemBinding.serialNextLayout, itemBinding.serialCountText, downloadDTO)
                    // The last-read marker shows only when the isReadBookYn preference is on and
                    // this item's isLastRead is true. A null flag counts as false because of the
                    // == true comparison.
                    if (pref.isReadBookYn && downloadDTO.isLastRead == true) {
                        itemBinding.readBookImg.visibility = View.VISIBLE
                    } else {
                        itemBinding.readBookImg.visibility = View.INVISIBLE
                    }
                    // Locked books never load a cover. iBook items take their cover from
                    // expire_code and file_code; all others use book_num.
                    if (bookListFragment.hasLockPassword(downloadDTO)) {   //암호가 걸린 도서 이면..
                        bookListFragment.lockBookInfo(itemBinding.listImg, itemBinding.rowText, itemBinding.rowText2)
                    } else if (BookPlayer.isIBook(downloadDTO)) {
                        loadBookImgI(downloadDTO.expire_code, downloadDTO.file_code, itemBinding.listImg, itemBinding)
                    } else {
                        loadBookImg(downloadDTO.book_num, itemBinding.listImg, itemBinding)
                    }
                }
            } else if (listItem is SerialSplitDTO) {
                val serialSplitDTO = listItem
                drawCheckedImage(itemBinding.listCheckIcon, serialSplitDTO)
                val serialDTO = bookShelfActivity.listPageInfo.serialDTO!!
                // Every episode row shows the parent serial's cover, looked up by the serialDTO's
                // book_num.
                loadBookImg(serialDTO.book_num, itemBinding.listImg, itemBinding)
                drawDownloadImage(itemBinding.listImgDownIcon, itemBinding.downBackColor, serialSplitDTO)
                drawRibbonImage(itemBinding.listImgRibbonIcon, serialSplitDTO)
                drawSerialIconImage(itemBinding.listFileTypeIcon, serialSplitDTO)
                drawSerialSplitInfo(itemBinding.rowText, itemBinding.rowText2, serialSplitDTO)
                drawReadingProgressInfo(itemBinding.progressBar, itemBinding.downProgressText, itemBinding.rowText3, itemBinding.serialNextLayout, serialSplitDTO)
                if (pref.isReadBookYn && serialSplitDTO.isLastRead!!) {
                    itemBinding.readBookImg.visibility = View.VISIBLE
                } else {
                    itemBinding.readBookImg.visibility = View.INVISIBLE
                }
            } else if (listItem is SeriesDTO) {
                val seriesDTO = listItem
                drawAdapterSeries(itemBinding, seriesDTO, null)
                drawCheckedImage(itemBinding.listCheckIcon, seriesDTO)
                if (pref.isReadBookYn && seriesDTO.isLastRead!!) {
                    itemBinding.readBookImg.visibility = View.VISIBLE
                } else {
                    itemBinding.readBookImg.visibility = View.INVISIBLE
                }
            } else if (listItem is PendingDTO) {
                // Placeholder rows hide the normal layout and show a page label. Position 0 names
                // pageNum, and any other position names pageNum + 2. Example: with pageNum 3 the
                // first row says 3 and a later row says 5.
                val listPageInfo = bookShelfActivity.listPageInfo
                itemBinding.bookListLayout.visibility = View.GONE
                if (position == 0) {
                    itemBinding.bookListLayoutPenddingText.text =
                        listPageInfo.pageNum.toString() + "페이지 " + bookShelfActivity.getString(R.string.list_pending)
                } else {
                    itemBinding.bookListLayoutPenddingText.text =
                        (listPageInfo.pageNum + 2).toString() + "페이지 " + bookShelfActivity.getString(R.string.list_pending)
                }
                itemBinding.bookListLayoutPendding.visibility = View.VISIBLE
            }
            // The return button is visible only for service types 3 and 11, but every row gets
            // this listener. Taps are ignored in states 1 and 7.
            itemBinding.returnLendBook.setOnClickListener {
                val pageInfo = bookShelfActivity.listPageInfo
                if (pageInfo.state != 1 && pageInfo.state != 7) {
                    bookListFragment.openDialogBookReturn(listItem)
                }
            }
        }

    }

    /**
     * Dispatches a tap by listPageInfo.state and by the item's type. Any combination not listed
     * here does nothing.
     */
    private fun onListItemClick(clickedItem: ListItem) {
        if (clickedItem is PendingDTO) {
            // Placeholder taps are ignored in states 1, 3 and 5. Otherwise the id picks the
            // argument for loadPage: Int.MAX_VALUE passes 1, -1 passes -1, and any other id does
            // nothing. After a load the selection moves to position 1.
            if (bookShelfActivity.listPageInfo.state == 1 || bookShelfActivity.listPageInfo.state == 3
                || bookShelfActivity.listPageInfo.state == 5
            ) {
                return
            }
            if (clickedItem.id == Int.MAX_VALUE.toLong()) {
                bookListFragment.loadPage(1)
                bookListFragment.setSelectionPosition(1)
            } else if (clickedItem.id == -1L) {
                bookListFragment.loadPage(-1)
                bookListFragment.setSelectionPosition(1)
            }
        } else {
            when (bookShelfActivity.listPageInfo.state) {
                // States 0 and 6 open books. A one-volume series opens as its SeriesDTO. Locked
                // items first go through openDialogBookUnLock, with 3 on the series path and 2 for
                // plain books.
                0, 6 -> {
                    if (clickedItem is DownloadDTO) {
                        downloadDTO = clickedItem
                        if (hasSeriesOne(clickedItem)) {
                            val seriesDTO = myLibraryManager.findSeries(downloadDTO!!.id, null, 0, 0)
                            if (bookListFragment.hasLockPassword(downloadDTO!!)) { //암호가 걸린 도서 이면..
                                bookListFragment.openDialogBookUnLock(3, downloadDTO, seriesDTO, null, null)
                            } else {
                                bookShelfActivity.onItemClick(downloadDTO!!, seriesDTO!!)
                            }
                        } else if (bookListFragment.hasLockPassword(downloadDTO!!)) { //암호가 걸린 도서 이면..
                            bookListFragment.openDialogBookUnLock(2, downloadDTO, null, null, null)
                        } else {
                            bookShelfActivity.onItemClick(downloadDTO!!)
                        }
                    }
                }
                // States 1 and 7 toggle the check on a DownloadDTO and report +1 or -1 to
                // getSelectCount, keeping the fragment's count in step. notifyDataSetChanged then
                // redraws every check icon.
                1, 7 -> {
                    if (clickedItem is DownloadDTO) {    // 책장 선택
                        if (clickedItem.isChecked) {
                            clickedItem.isChecked = false
                            bookListFragment.getSelectCount(-1)
                        } else {
                            clickedItem.isChecked = true
                            bookListFragment.getSelectCount(1)
                        }
                        notifyDataSetChanged()
                    }
                }
                // Episodes open together with the parent serialDTO held in listPageInfo.
                2 -> {     // 연재 도서 리스트
                    if (clickedItem is SerialSplitDTO) {
                        val serialSplitDTO = clickedItem
                        bookShelfActivity.onItemClick(bookShelfActivity.listPageInfo.serialDTO!!, serialSplitDTO)
                    }
                }
                // Same toggle-and-count as states 1 and 7, applied to episodes.
                3 -> {     //연재 도서 선택
                    if (clickedItem is SerialSplitDTO) {
                        if (clickedItem.isChecked) {
                            clickedItem.isChecked = false
                            bookListFragment.getSelectCount(-1)
                        } else {
                            clickedItem.isChecked = true
                            bookListFragment.getSelectCount(1)
                        }
                        notifyDataSetChanged()
                    }
                }
                // Volumes open with listPageInfo.serialDTO as their parent, so serialDTO must be
                // set in this state.
                4 -> {
                    if (clickedItem is SeriesDTO) {
                        bookShelfActivity.onItemClick(bookShelfActivity.listPageInfo.serialDTO!!, clickedItem)
                    }
                }
                // Same toggle-and-count, applied to series volumes.
                5 -> {
                    if (clickedItem is SeriesDTO) {
                        if (clickedItem.isChecked) {
                            clickedItem.isChecked = false
                            bookListFragment.getSelectCount(-1)
                        } else {
                            clickedItem.isChecked = true
                            bookListFragment.getSelectCount(1)
                        }
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * The check icon shows only in states 1, 3, 5 and 7, using on or off art according to
     * isChecked. In every other state it is removed from layout. The two overloads below repeat
     * this for episodes and volumes.
     */
    private fun drawCheckedImage(checkBox: ImageView?, obj: DownloadDTO) {
        val state = bookShelfActivity.listPageInfo.state
        if (state == 1 || state == 3
            || state == 5 || state == 7
        ) {
            if (obj.isChecked) {
                checkBox!!.setImageResource(R.drawable.book_select_on_icon)
            } else {
                checkBox!!.setImageResource(R.drawable.book_select_off_icon)
            }
            checkBox.visibility = View.VISIBLE
        } else {
            checkBox!!.visibility = View.GONE
        }
    }

    private fun drawCheckedImage(checkBox: ImageView?, obj: SerialSplitDTO) {
        val state = bookShelfActivity.listPageInfo.state
        if (state == 1 || state == 3
            || state == 5 || state == 7
        ) {
            if (obj.isChecked) {
                checkBox!!.setImageResource(R.drawable.book_select_on_icon)
            } else {
                checkBox!!.setImageResource(R.drawable.book_select_off_icon)
            }
            checkBox.visibility = View.VISIBLE
        } else {
            checkBox!!.visibility = View.GONE
        }
    }

    private fun drawCheckedImage(checkBox: ImageView?, obj: SeriesDTO) {
        val state = bookShelfActivity.listPageInfo.state
        if (state == 1 || state == 3
            || state == 5 || state == 7
        ) {
            if (obj.isChecked) {
                checkBox!!.setImageResource(R.drawable.book_select_on_icon)
            } else {
                checkBox!!.setImageResource(R.drawable.book_select_off_icon)
            }
            checkBox.visibility = View.VISIBLE
        } else {
            checkBox!!.visibility = View.GONE
        }
    }

    /**
     * Types 2, 8 and 9 never show the overlay. For all others, expiry takes precedence over
     * not-downloaded, so an expired book that was never downloaded shows the expiry icon. Types 2,
     * 8 and 9 also make expireText visible, which drawReadingProgressInfo later overrides.
     */
    private fun drawDownloadImage(downloadImage: ImageView, download_back: ImageView, expireText: TextView, dto: DownloadDTO) {
        val service_type = dto.service_type
        if (service_type == 2
            || service_type == 8
            || service_type == 9
        ) {
            downloadImage.visibility = View.INVISIBLE
            download_back.visibility = View.INVISIBLE
            expireText.visibility = View.VISIBLE
        } else if (dto.isExpire) {
            downloadImage.setImageResource(R.drawable.book_expiration_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE
        } else if (!dto.isDownloaded) {
            downloadImage.setImageResource(R.drawable.book_download_icon)
            download_back.visibility = View.VISIBLE
            downloadImage.visibility = View.VISIBLE
        } else {
            downloadImage.visibility = View.INVISIBLE
            download_back.visibility = View.INVISIBLE
        }
    }

    /**
     * Same expiry-first order as for downloads, but with no service_type exemption.
     */
    private fun drawDownloadImage(downloadImage: ImageView, download_back: ImageView, seDTO: SerialSplitDTO) {
        if (seDTO.isExpire) {
            downloadImage.setImageResource(R.drawable.book_expiration_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE
        } else if (!seDTO.isDownloaded) {
            downloadImage.setImageResource(R.drawable.book_download_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE
        } else {
            download_back.visibility = View.INVISIBLE
            downloadImage.visibility = View.INVISIBLE
        }
    }

    /**
     * Volume variant of the overlay. dto must not be null.
     */
    private fun drawDownloadImage(downloadImage: ImageView, download_back: ImageView, dto: SeriesDTO?) {

        if (dto!!.isExpire) {
            downloadImage.setImageResource(R.drawable.book_expiration_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE
        } else if (!dto.isDownloaded) {
            downloadImage.setImageResource(R.drawable.book_download_icon)
            downloadImage.visibility = View.VISIBLE
            download_back.visibility = View.VISIBLE
        } else {
            downloadImage.visibility = View.INVISIBLE
            download_back.visibility = View.INVISIBLE
        }
    }

    /**
     * The new label shows when download_time is set and last_read_time is null; otherwise it is
     * removed from layout.
     */
    private fun drawRibbonImage(ribbonImage: ImageView?, dto: DownloadDTO) {
        if (dto.download_time != null && dto.last_read_time == null) {
            ribbonImage!!.setImageResource(R.drawable.label_new_icon)
            ribbonImage.visibility = View.VISIBLE
        } else {
            ribbonImage!!.visibility = View.GONE
        }
    }

    private fun drawRibbonImage(ribbonImage: ImageView?, seDTO: SerialSplitDTO) {
        if (seDTO.download_time != null && seDTO.last_read_time == null) {
            ribbonImage!!.setImageResource(R.drawable.label_new_icon)
            ribbonImage.visibility = View.VISIBLE
        } else {
            ribbonImage!!.visibility = View.GONE
        }
    }

    private fun drawRibbonImage(ribbonImage: ImageView?, dto: SeriesDTO?) {
        if (dto!!.download_time != null && dto.last_read_time == null) {
            ribbonImage!!.setImageResource(R.drawable.label_new_icon)
            ribbonImage.visibility = View.VISIBLE
        } else {
            ribbonImage!!.visibility = View.GONE
        }
    }

    /**
     * The format label is hidden under the same condition that shows the new label, so the two
     * never show together. Otherwise FileFormat.getFileFormat maps file_type to a code: 3, 5 and 7
     * show the epub label, 8 and 15 the pdf label, 12 the image label, 10 the mp3 label, and any
     * other code hides it.
     */
    private fun drawDownloadIconImage(seriesImage: ImageView?, dto: DownloadDTO) {
        if (dto.download_time != null && dto.last_read_time == null) {
            seriesImage!!.visibility = View.GONE
            return
        }
        when (FileFormat.getFileFormat(dto.file_type)) {
            3, 5, 7 -> {
                seriesImage!!.setImageResource(R.drawable.label_epub_icon)
                seriesImage.visibility = View.VISIBLE
            }
            15 -> {
                seriesImage!!.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            }
            8 -> {
                seriesImage!!.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            }
            12 -> {
                seriesImage!!.setImageResource(R.drawable.label_img_icon)
                seriesImage.visibility = View.VISIBLE
            }
            10 -> {
                seriesImage!!.setImageResource(R.drawable.label_mp3_icon)
                seriesImage.visibility = View.VISIBLE
            }
            else -> {
                seriesImage!!.visibility = View.GONE
            }
        }
    }

    /**
     * Volume version of the same label rules. dto must not be null.
     */
    private fun drawSeriesIconImage(seriesImage: ImageView?, dto: SeriesDTO?) {
        if (dto!!.download_time != null && dto.last_read_time == null) {
            seriesImage!!.visibility = View.GONE
            return
        }
        when (FileFormat.getFileFormat(dto.file_type)) {
            3, 5, 7 -> {
                seriesImage!!.setImageResource(R.drawable.label_epub_icon)
                seriesImage.visibility = View.VISIBLE
            }
            15 -> {
                seriesImage!!.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            }
            8 -> {
                seriesImage!!.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            }
            12 -> {
                seriesImage!!.setImageResource(R.drawable.label_img_icon)
                seriesImage.visibility = View.VISIBLE
            }
            10 -> {
                seriesImage!!.setImageResource(R.drawable.label_mp3_icon)
                seriesImage.visibility = View.VISIBLE
            }
            else -> {
                seriesImage!!.visibility = View.GONE
            }
        }
    }

    /**
     * Episode version of the same label rules.
     */
    private fun drawSerialIconImage(seriesImage: ImageView?, dto: SerialSplitDTO) {
        if (dto.download_time != null && dto.last_read_time == null) {
            seriesImage!!.visibility = View.GONE
            return
        }
        when (FileFormat.getFileFormat(dto.file_type)) {
            3, 5, 7 -> {
                seriesImage!!.setImageResource(R.drawable.label_epub_icon)
                seriesImage.visibility = View.VISIBLE
            }
            15 -> {
                seriesImage!!.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            }
            8 -> {
                seriesImage!!.setImageResource(R.drawable.label_pdf_icon)
                seriesImage.visibility = View.VISIBLE
            }
            12 -> {
                seriesImage!!.setImageResource(R.drawable.label_img_icon)
                seriesImage.visibility = View.VISIBLE
            }
            10 -> {
                seriesImage!!.setImageResource(R.drawable.label_mp3_icon)
                seriesImage.visibility = View.VISIBLE
            }
            else -> {
                seriesImage!!.visibility = View.GONE
            }
        }
    }

    /**
     * For iBook items only service types 1 and 6 set the badge. Other iBook types leave it as
     * bindItem reset it, which is hidden.
     */
    private fun drawDownloadIBookImage(iBookImage: ImageView?, dto: DownloadDTO) {
        if (BookPlayer.isIBook(dto)) {
            when (dto.service_type) {
                1, 6 -> {
                    iBookImage!!.setImageResource(R.drawable.label_i_book_icon)
                    iBookImage.visibility = View.VISIBLE
                }
            }
        } else {
            iBookImage!!.visibility = View.GONE
        }
    }

    /**
     * Volumes show the iBook badge for every iBook item, whatever their service_type.
     */
    private fun drawSeriesIBookImage(iBookImage: ImageView?, dto: SeriesDTO?) {
        if (BookPlayer.isIBook(dto!!)) {
            iBookImage!!.setImageResource(R.drawable.label_i_book_icon)
            iBookImage.visibility = View.VISIBLE
        } else {
            iBookImage!!.visibility = View.GONE
        }
    }

    /**
     * Draws a row from a SeriesDTO, both for volume lists and for one-volume series downloads.
     * Title and author text are written only for service types 1, 3, 4, 5, 6, 7 and 10. The lock
     * check needs the DownloadDTO, so a row drawn from a plain volume (dto null) always loads the
     * cover.
     */
    private fun drawAdapterSeries(itemBinding: BookListRowBinding, seriesDTO: SeriesDTO?, dto: DownloadDTO?) {
        drawDownloadImage(itemBinding.listImgDownIcon, itemBinding.downBackColor, seriesDTO)
        drawRibbonImage(itemBinding.listImgRibbonIcon, seriesDTO)
        drawSeriesIconImage(itemBinding.listFileTypeIcon, seriesDTO)
        drawSeriesIBookImage(itemBinding.listIBookIcon, seriesDTO)
        if (seriesDTO!!.service_type == 1
            || seriesDTO.service_type == 10
            || seriesDTO.service_type == 3
            || seriesDTO.service_type == 4
            || seriesDTO.service_type == 5
            || seriesDTO.service_type == 6
            || seriesDTO.service_type == 7
        ) {
            drawSeriesInfo(itemBinding.rowText, itemBinding.rowText2, seriesDTO)
            itemBinding.rowText.visibility = View.VISIBLE
            itemBinding.rowText2.visibility = View.VISIBLE
        }
        // Items whose file_type is "C" get no progress, next-info or date text. drawSeriesInfo
        // gives them a fixed label instead of author and publisher.
        if ("C" != seriesDTO.file_type) {
            drawReadingProgressInfo(itemBinding.progressBar, itemBinding.downProgressText, itemBinding.rowText3, itemBinding.serialNextLayout, seriesDTO)
        } else {
            itemBinding.progressBar.visibility = View.GONE
            itemBinding.serialNextLayout.visibility = View.GONE
            itemBinding.downProgressText.visibility = View.INVISIBLE
            itemBinding.rowText3.visibility = View.INVISIBLE
        }
        if (dto != null && bookListFragment.hasLockPassword(dto)) {
            bookListFragment.lockBookInfo(itemBinding.listImg, itemBinding.rowText, itemBinding.rowText2)
        } else {
            if (BookPlayer.isIBook(seriesDTO)) {
                loadBookImgI(seriesDTO.expire_code, seriesDTO.file_code, itemBinding.listImg, itemBinding)
            } else {
                loadBookImg(seriesDTO.book_num, itemBinding.listImg, itemBinding)
            }
        }
    }

    /**
     * Cover files live at <defaultBookImgPath>/<book_num>.jpg. If the file is missing, the method
     * clears any earlier image and returns.
     */
    private fun loadBookImg(book_num: String?, imageView: ImageView, itemBinding: BookListRowBinding) {
        val filepath = BookPlayer.getInstance().appEnvironment!!.defaultBookImgPath + "/" + book_num + ".jpg"
        val img = File(filepath)
        if (!img.exists()) {
            Glide.with(itemBinding.root.context).clear(imageView)
            return
        }
        Glide.with(itemBinding.root.context).load(img).into(imageView)
    }

    /**
     * Works like loadBookImg, but the cover file comes from BookPlayer.getCoverImageFileI. Both
     * codes must be non-null, or the !! throws.
     */
    private fun loadBookImgI(expire_code: String?, file_code: String?, imageView: ImageView, itemBinding: BookListRowBinding) {
        val img: File = BookPlayer.getCoverImageFileI(expire_code!!, file_code!!)
        if (!img.exists()) {
            Glide.with(itemBinding.root.context).clear(imageView)
            return
        }
        Glide.with(itemBinding.root.context).load(img).into(imageView)
    }

    /**
     * Only strings longer than 16 characters are parsed with BookPlayer.dateFormat and reformatted
     * with BookPlayer.newDateFormat. Shorter or null values are returned unchanged, and a parse
     * failure returns an empty string.
     */
    private fun expireTimeFormatter(expire_time: String?): String? {
        var expire_time = expire_time
        if (expire_time != null && expire_time.isNotEmpty() && expire_time.length > 16) {
            val oDateFormat = BookPlayer.dateFormat
            val nDateFormat = BookPlayer.newDateFormat
            try {
                val tmpDate = oDateFormat.parse(expire_time)
                expire_time = nDateFormat.format(tmpDate!!)
            } catch (e: Exception) {
                expire_time = ""
            }
        }
        return expire_time
    }

    /**
     * Preview items (service_type 4) get a fixed prefix before the title. A null title leaves the
     * TextView's earlier text in place. The author line is always rewritten as author, a bar, then
     * publisher.
     */
    private fun drawNormalBookInfo(title: TextView?, authorPublisher: TextView?, dto: DownloadDTO) {
        var fileTitle: String? = null

        fileTitle = dto.title
        if (fileTitle != null && dto.service_type == 4) {
            fileTitle = "[미리보기]" + fileTitle
        }
        if (fileTitle != null) {
            title!!.text = fileTitle
        }
        authorPublisher!!.text = dto.author + " | " + dto.publisher
    }

    /**
     * Writes the title only when it is non-null, and always rewrites the author and publisher
     * line.
     */
    private fun drawSerialBookInfo(title: TextView?, authorPublisher: TextView?, dto: DownloadDTO) {
        if (dto.title != null) {
            title!!.text = dto.title
        }
        authorPublisher!!.text = dto.author + " | " + dto.publisher
    }

    /**
     * Same text rule as serial rows; the series total is added later by drawReadingProgressInfo.
     */
    private fun drawSeriesBookInfo(title: TextView?, authorPublisher: TextView?, dto: DownloadDTO) {
        if (dto.title != null) {
            title!!.text = dto.title
        }
        authorPublisher!!.text = dto.author + " | " + dto.publisher
    }

    /**
     * Lend items also show their library's name in rowText4, looked up by user_num. The library
     * record must exist, or the !! throws. The field stays invisible, as bindItem left it, when
     * the name is null.
     */
    private fun drawB2BBookInfo(title: TextView?, authorPublisher: TextView?, libraryName: TextView, dto: DownloadDTO) {
        if (dto.title != null) {
            title!!.text = dto.title
        }
        authorPublisher!!.text = dto.author + " | " + dto.publisher
        val library = myLibraryManager.getLibrary(dto.user_num)
        if (library!!.library_name != null) {
            libraryName.visibility = View.VISIBLE
            libraryName.text = library.library_name
        }
    }

    /**
     * Rental rows use the same title and author line. Their expiry text comes from
     * drawReadingProgressInfo.
     */
    private fun drawRentalFreeTicketBookInfo(title: TextView?, authorPublisher: TextView?, dto: DownloadDTO?) {
        if (dto!!.title != null) {
            title!!.text = dto.title
        }
        authorPublisher!!.text = dto.author + " | " + dto.publisher
    }

    /**
     * The episode name falls back to an empty string. The second line shows the episode count with
     * a 화 suffix, so serialcount 12 gives 12화; it is blank for 0 or less.
     */
    private fun drawSerialSplitInfo(title: TextView?, authorPublisher: TextView?, seDTO: SerialSplitDTO?) {
        if (seDTO!!.name != null) {
            title!!.text = seDTO.name
        } else {
            title!!.text = ""
        }
        if (seDTO.serialcount > 0) {
            authorPublisher!!.text = seDTO.serialcount.toString() + "화"
        } else {
            authorPublisher!!.text = ""
        }
    }

    /**
     * A non-empty split_name replaces the title, so the preview prefix appears only when the title
     * itself is shown. Example: service_type 4, title T and an empty split_name show the prefix
     * plus T, while split_name S shows just S.
     */
    private fun drawSeriesInfo(title: TextView?, authorPublisher: TextView?, dto: SeriesDTO?) {
        var fileTitle: String? = null

        fileTitle = dto!!.title
        val splitTitle = dto.split_name
        if (fileTitle != null && dto.service_type == 4) {
            fileTitle = "[미리보기]" + fileTitle
        }
        if (splitTitle == null || splitTitle.isEmpty()) {
            if (fileTitle != null) {
                title!!.text = fileTitle
            }
        } else {
            title!!.text = splitTitle
        }
        if ("C" != dto.file_type) {
            authorPublisher!!.text = dto.author + " | " + dto.publisher + ""
        } else {
            authorPublisher!!.text = "이미지팩(부가콘텐츠)"
        }
    }

    /**
     * Serial rows show a total counted in episodes. Example: totalSerialCount 24 gives 총 24화.
     */
    private fun drawSerialNextInfo(nextInfoLayout: LinearLayout, nextInfoText: TextView, dto: DownloadDTO) {
        nextInfoLayout.visibility = View.VISIBLE
        val serial = "총 " + dto.totalSerialCount + "화"
        nextInfoText.text = serial
    }

    /**
     * Series rows show the same total counted in volumes, with a 권 suffix.
     */
    private fun drawSeriesNextInfo(nextInfoLayout: LinearLayout, nextInfoText: TextView, dto: DownloadDTO) {
        nextInfoLayout.visibility = View.VISIBLE
        val serial = "총 " + dto.totalSerialCount + "권"
        nextInfoText.text = serial
    }

    /**
     * Chooses, by service_type, among the progress bar with a percentage, the next-info total and
     * the expiry line. read_progress is a string parsed by Float.valueOf. Null is replaced by
     * "0.0F", which Java's float parser accepts as 0. toInt truncates the value, so "42.9" shows
     * 42%.
     */
    private fun drawReadingProgressInfo(readingProgress: ProgressBar?, progress: TextView?, infoText: TextView?, nextInfoLayout: LinearLayout, nextInfoText: TextView,
                                        dto: DownloadDTO) {
        when (dto.service_type) {
            8, 9 -> {              //시리즈
                readingProgress!!.visibility = View.GONE
                progress!!.visibility = View.GONE
                infoText!!.visibility = View.INVISIBLE
                drawSeriesNextInfo(nextInfoLayout, nextInfoText, dto)
            }
            // Type 11 shows the volume total and, if findLend finds a lend record, the expiry
            // date. The rental term is passed as 0, so only the date can produce text.
            11 -> {          //대출도서
                readingProgress!!.visibility = View.GONE
                progress!!.visibility = View.GONE
                val lend = myLibraryManager.findLend(dto.id)
                nextInfoLayout.visibility = View.VISIBLE
                if (lend != null) {
                    val expireText = setExpireText(0, dto.expire_date)
                    infoText!!.text = expireText
                    infoText.visibility = View.VISIBLE
                }
                drawSeriesNextInfo(nextInfoLayout, nextInfoText, dto)
            }
            // Type 3 hides the next-info layout and shows progress and expiry only when a lend
            // record exists for the item's id.
            3 -> {    //대출도서
                val lend = myLibraryManager.findLend(dto.id)
                nextInfoLayout.visibility = View.GONE
                if (lend != null) {
                    java.lang.Float.valueOf(if (dto.read_progress != null) dto.read_progress else "0.0F")?.let { rProgress ->
                        readingProgress!!.progress = rProgress.toInt().also {
                            readingProgress.visibility = View.VISIBLE
                            progress!!.text = "$it%"
                            progress.visibility = View.VISIBLE
                            val expireText = setExpireText(0, dto.expire_date)
                            infoText!!.text = expireText
                            infoText.visibility = View.VISIBLE
                        }
                    }
                }
            }
            1, 4, 5 -> {
                java.lang.Float.valueOf(if (dto.read_progress != null) dto.read_progress else "0.0F")?.let { rProgress ->
                    readingProgress!!.progress = rProgress.toInt().also {
                        readingProgress.visibility = View.VISIBLE
                        progress!!.text = "$it%"
                        progress.visibility = View.VISIBLE
                        infoText!!.visibility = View.INVISIBLE
                        nextInfoLayout.visibility = View.GONE
                    }
                }
            }
            // Rental types show the expiry from expire_date, or the rental-term text when no date
            // is set.
            6, 7, 10 -> {            //대여도서
                java.lang.Float.valueOf(if (dto.read_progress != null) dto.read_progress else "0.0F")?.let { rProgress ->
                    readingProgress!!.progress = rProgress.toInt().also {
                        readingProgress.visibility = View.VISIBLE
                        progress!!.text = "$it%"
                        progress.visibility = View.VISIBLE
                        val expireText = setExpireText(dto.order_rental_term, dto.expire_date)
                        infoText!!.text = expireText
                        infoText.visibility = View.VISIBLE
                        nextInfoLayout.visibility = View.GONE
                    }
                }
            }
            // Serials show the episode total instead of progress.
            2 -> {                     //연재
                readingProgress!!.visibility = View.GONE
                progress!!.visibility = View.GONE
                infoText!!.visibility = View.INVISIBLE
                drawSerialNextInfo(nextInfoLayout, nextInfoText, dto)
            }
            else -> {
                java.lang.Float.valueOf(if (dto.read_progress != null) dto.read_progress else "0.0F")?.let { rProgress ->
                    readingProgress!!.progress = rProgress.toInt().also {
                        readingProgress.visibility = View.VISIBLE
                        progress!!.text = "$it%"
                        progress.visibility = View.VISIBLE
                        nextInfoLayout.visibility = View.GONE
                        infoText!!.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Episode variant. Rental types 6, 7 and 10 add the expiry line; all other types show progress
     * with the date hidden.
     */
    private fun drawReadingProgressInfo(readingProgress: ProgressBar, progress: TextView, returnDate: TextView?, nextInfoLayout: LinearLayout, seDTO: SerialSplitDTO) {
        if (seDTO.service_type == 6
            || seDTO.service_type == 7
            || seDTO.service_type == 10
        ) {            //대여도서
            java.lang.Float.valueOf(if (seDTO.read_progress != null) seDTO.read_progress else "0.0F")?.let { rProgress ->
                readingProgress.progress = rProgress.toInt().also {
                    progress.text = "$it%"
                    readingProgress.visibility = View.VISIBLE
                    progress.visibility = View.VISIBLE
                    nextInfoLayout.visibility = View.GONE
                    val expireText = setExpireText(seDTO.order_rental_term, seDTO.expire_date)
                    returnDate!!.text = expireText
                    returnDate.visibility = View.VISIBLE
                }
            }
        } else {
            java.lang.Float.valueOf(if (seDTO.read_progress != null) seDTO.read_progress else "0.0F")?.let { rProgress ->
                readingProgress.progress = rProgress.toInt().also {
                    progress.text = "$it%"
                    readingProgress.visibility = View.VISIBLE
                    progress.visibility = View.VISIBLE
                    nextInfoLayout.visibility = View.GONE
                    returnDate!!.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Volume variant. Type 3 reads its expiry from the lend package found by download_id and id,
     * not from the volume itself. Types without their own branch hide every progress view.
     */
    private fun drawReadingProgressInfo(readingProgress: ProgressBar, progress: TextView, returnDate: TextView, nextInfoLayout: LinearLayout, dto: SeriesDTO?) {
        when (dto!!.service_type) {
            3 -> {
                java.lang.Float.valueOf(if (dto.read_progress != null) dto.read_progress else "0.0F")?.let { rProgress ->
                    readingProgress.progress = rProgress.toInt().also {
                        progress.text = "$it%"
                        readingProgress.visibility = View.VISIBLE
                        progress.visibility = View.VISIBLE
                        nextInfoLayout.visibility = View.GONE
                        val lend = myLibraryManager.findLendPackage(dto.download_id, dto.id)
                        if (lend != null) {
                            val expireText = setExpireText(0, lend.expire_time)
                            returnDate.text = expireText
                            returnDate.visibility = View.VISIBLE
                        }
                    }
                }
            }
            6, 7, 10 -> {            //대여도서
                java.lang.Float.valueOf(if (dto.read_progress != null) dto.read_progress else "0.0F")?.let { rProgress ->
                    readingProgress.progress = rProgress.toInt().also {
                        progress.text = "$it%"
                        readingProgress.visibility = View.VISIBLE
                        progress.visibility = View.VISIBLE
                        nextInfoLayout.visibility = View.GONE
                        val expireText = setExpireText(dto.order_rental_term, dto.expire_date)
                        returnDate.text = expireText
                        returnDate.visibility = View.VISIBLE
                    }
                }
            }
            1, 4, 5 -> {
                java.lang.Float.valueOf(if (dto.read_progress != null) dto.read_progress else "0.0F")?.let { rProgress ->
                    readingProgress.progress = rProgress.toInt().also {
                        readingProgress.progress = it
                        progress.text = "$it%"
                        readingProgress.visibility = View.VISIBLE
                        progress.visibility = View.VISIBLE
                        readingProgress.visibility = View.VISIBLE
                        nextInfoLayout.visibility = View.GONE
                        returnDate.visibility = View.INVISIBLE
                    }
                }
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
     * A date always wins over the term. Example: a non-empty expire_time gives the formatted date
     * plus the expire string. With no date and term 7, the order_term_rental string is filled with
     * 7. With neither, the result is an empty string.
     */
    private fun setExpireText(order_rental_term: Int, expire_time: String?): String {
        if (expire_time != null && expire_time.isNotEmpty()) {
            return expireTimeFormatter(expire_time) + " " + bookShelfActivity.getString(R.string.expire)
        } else if (order_rental_term != 0) {
            return bookShelfActivity.getString(R.string.order_term_rental, order_rental_term.toString())
        }
        return ""
    }
}
